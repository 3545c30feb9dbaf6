package pelvanex;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

import pelvanex.parser.PLCOpen_STLexer;
import pelvanex.parser.PLCOpen_STParser;
import pelvanex.printer.CPrinter;

public class STtoC {

	CPrinter printer;
	
	/**
	 * If parsing throws RecognitionException, the trace is printed and printer stays null, so getC
	 * returns null and printC writes nothing.
	 */
	public STtoC(InputStream st, boolean meMode) throws IOException
	{
		// Get input from specified input stream
		ANTLRInputStream input = new ANTLRInputStream (st);
		// Create lexer
		PLCOpen_STLexer lexer = new PLCOpen_STLexer (input);
		// Create token stream
		CommonTokenStream tokens = new CommonTokenStream (lexer);
		// Create parser
		PLCOpen_STParser parser = new PLCOpen_STParser (tokens);
		try 
		{
			// Parse the input string... and produce an AST
			CommonTree t = (CommonTree) parser.translation_unit().getTree();
			// Create the printer and pass it the AST
	         printer = new CPrinter(t, meMode);
		}
		catch (RecognitionException e) 
		{ 	
			// Generic exception handler
			e.printStackTrace(); 
		}
	}

	/**
	 * Returns null, not an empty string, when parsing failed.
	 */
	public String getC() throws IOException
	{
		if(printer != null)
			return printer.generateCode();
		else
			return null;
	}
	
	public void printC(String filename) throws IOException
	{
		if(printer != null)
			printer.generateCode(filename);
	}

	/**
	 * With no arguments, translates a built-in sample; otherwise reads the file in args[0]. Me
	 * mode is always on here.
	 */
	public static void main(String[] args) throws Exception {

		
		InputStream stream;
		// If no args given dummy or demo a test case
		if(args.length == 0)
		{
			StringBuilder text = new StringBuilder();
			// FOR and IF blocks of code
			text.append("FOR bagPtr := (ModelTailPtr) TO upperBound DO\n");
			text.append("IF( (BagModelBagUSOrd[bagPtr  MOD  20] >= tempOrd) AND (BagModelBagDSOrd[bagPtr  MOD  20] <= tempOrd) ) THEN\n"); 
			text.append(" BagDiverted := 1;\n");
			text.append("EXIT; (* assume only one bag *)\n");
			text.append("END_IF;\n");
			text.append("END_FOR;\n");
			// Some variable declaration blocks
			text.append("VAR\n");
			text.append("index : INT;\n");
			text.append("bagPtr : INT;\n");
			text.append("upperLimit : INT;\n");
			text.append("pePtr : INT;\n");
			text.append("tempOrd : DINT; (* ULINTtemp Ordinate of 'current' PE or diverter (EncCount - Position) (see CheckDivert for explination) *)\n");
			text.append("CopySourcePtr : INT;\n");
			text.append("CopyDestPtr : INT;\n");
			text.append("END_VAR;\n");
			try 
			{
				// UTF-8 is a charset every Java platform must support, so this catch only guards
				// the checked exception.
				stream = new ByteArrayInputStream(text.toString().getBytes("UTF-8"));
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				return;
			}		
		}
		// Assume the file specified in arg[0] contains ST	
		else 
		{
			try 
			{
				// Use the ST file in arg[0]
				stream = new FileInputStream(args[0]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
        STtoC converter = new STtoC(stream, true);
        System.out.println(converter.getC());
	}
}
