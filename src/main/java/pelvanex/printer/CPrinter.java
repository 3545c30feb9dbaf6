package pelvanex.printer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

import pelvanex.parser.PLCOpen_STParser;

/**
 * Prints the given Tree as C code
 */

public class CPrinter {

    /**
     * When true, identifiers not yet recorded in localVars are written as me->name.
     */
    boolean addMeDeRef = false;
	CommonTree tree;
    Writer output;
    boolean newline = false;
    int indent = 0;
        
    /**
     * Filled only as declaration blocks are printed, so a variable used before its VAR block
     * counts as non-local.
     */
    ArrayList<String> localVars = new ArrayList<String>();
    
    /**
     * @param ast the Abstract Syntax Tree
     */
    public  CPrinter(CommonTree ast) {
        tree = ast;
    }

    /**
     * @param ast the Abstract Syntax Tree
     * @param meMode if a variable is not local (exists in globals) make it me->var
     */
        public  CPrinter(CommonTree ast, boolean meMode) {
            tree = ast;
            addMeDeRef = meMode;
        }
            
    /**
     * Matching ignores case ("dint" gives "int"); an unknown type name is returned unchanged.
     */
    static public String getCDataType(String stType)
    {
    	String cType = stType;
    	if(stType.equalsIgnoreCase("BOOL"))
    		cType = "bool";
    	else if(stType.equalsIgnoreCase("SINT"))
    		cType = "char";
    	else if(stType.equalsIgnoreCase("INT"))
    		cType = "short";
    	else if(stType.equalsIgnoreCase("DINT"))
    		cType = "int";
    	else if(stType.equalsIgnoreCase("LINT"))
    		cType = "long long";
    	else if(stType.equalsIgnoreCase("USINT"))
    		cType = "unsigned char";
    	else if(stType.equalsIgnoreCase("UINT"))
    		cType = "unsigned short";
    	else if(stType.equalsIgnoreCase("UDINT"))
    		cType = "unsigned int";
    	else if(stType.equalsIgnoreCase("ULINT"))
    		cType = "unsigned long long";
    	else if(stType.equalsIgnoreCase("REAL"))
    		cType = "float";
    	else if(stType.equalsIgnoreCase("LREAL"))
    		cType = "double";
    	else if(stType.equalsIgnoreCase("STRING") || stType.equalsIgnoreCase("WSTRING"))
    		cType = "FBstring";
    	else if(stType.equalsIgnoreCase("BYTE"))
    		cType = "unsigned char";
    	else if(stType.equalsIgnoreCase("WORD"))
    		cType = "unsigned short";
    	else if(stType.equalsIgnoreCase("DWORD"))
    		cType = "unsigned int";
    	else if(stType.equalsIgnoreCase("LWORD"))
    		cType = "unsigned long long";
    	else if(stType.equalsIgnoreCase("DATE_AND_TIME"))
    		cType = "struct timeval";
    	else if(stType.equalsIgnoreCase("TIME"))
    		cType = "long long";
    	return cType;

    }
    
    /**
     * Generates the C code and writes it to a file
     * 
     * @param filename the outputfile to write the C code to
     */
    public void generateCode(String filename) throws IOException {
        output = new FileWriter(filename);
        localVars.clear();
        try
        {
            printNode(tree);
        }
        finally
        {
            output.close();
        }
    }

    /**
     * Generates the C code and returns the output as String
     * 
     * @return the generated C code
     */
    public String generateCode() throws IOException {
        output = new StringWriter();
        localVars.clear();
        // A null tree gives an empty string.
        if(tree != null)
            	printNode(tree);
        return output.toString();
    }

    
    private void printNode(Tree node) throws IOException {
        int childIndex = 0;
        
        // Case labels are the parser's token types.
        switch (node.getType()) {
        // Child 0 is the condition and the rest form the body; ELSE and ELSIF children close and
        // reopen the brace inside printStatementList.
        case PLCOpen_STParser.IF:
            outputWrite("if(");
            printNode(node.getChild(0));
            outputPrintln(")");
            outputPrintln("{");
            indent++;
            printStatementList(node, 1);
            indent--;
            outputPrintln("}");
            break;
        case PLCOpen_STParser.CASE:
            // Child 0 is the selector; printCases therefore starts from child 1.
            outputWrite("switch(");
            printNode(node.getChild(0));
            outputWrite(")");
            outputPrintln("{");
            indent++;
            printCases(node);
            indent--;
            outputPrintln("}");
            break;
        case PLCOpen_STParser.FOR:
        {
            // Child 0 is the start assignment, child 1 the upper bound, and child 2 the step if it
            // is an INTEGER. Example: i := 1 TO 10 BY 2 gives "for(i=1; i <= 10;i+=2)".
            outputWrite("for(");
            printNode(node.getChild(0));
            // name of the loop iterator incase we use me and need variable dereferencing
            String name = node.getChild(0).getChild(0).getText();
            
            // If this is a variable that is not in localVars then it must be in globals, use me->
            if(node.getChild(0).getChild(0).getType() == PLCOpen_STParser.IDENTIFIER && addMeDeRef && !localVars.contains(name))
            	name = "me->" +name;

            String increment;
            if(node.getChild(2).getType() == PLCOpen_STParser.INTEGER)
            {
                // Output + increment
                increment = node.getChild(2).getText();
                // The body starts after the step when one is given, otherwise right after the
                // bound.
                childIndex = 3;
            }
            else
            {
                increment = "1";
                childIndex = 2;
            }
                
            outputWrite("; ");
            outputWrite(name +" <= ");
            printNode(node.getChild(1));
            outputWrite(";" + name + "+=" + increment);
            outputPrintln(")");
            outputPrintln("{");
            indent++;
            printStatementList(node, childIndex);
            indent--;
            outputPrintln("}");
            break;
        }
        case PLCOpen_STParser.WHILE:
            outputWrite("while(");
            printNode(node.getChild(0));
            outputPrintln(")");
            outputPrintln("{");
            indent++;
            printStatementList(node, 1);
            indent--;
            outputPrintln("}");
            break;
        case PLCOpen_STParser.REPEAT:
        	// Repeat until is a do {} while( !(<expr>) )
        	// So last child is the condition
        	Tree condition = node.getChild(node.getChildCount()-1);
        	// Detach the last child while the body prints, we don't want it to be part of the loop
        	node.deleteChild(node.getChildCount()-1);
            outputPrintln("do");
            outputPrintln("{");
            indent++;
            printStatementList(node, 0);
            node.addChild(condition);
            indent--;
            outputWrite("} while( !(");
            printNode(condition);
            outputPrintln(") ); // Yes a lazy !(condition) instead of reversing each conditional op");
        	break;
        case PLCOpen_STParser.EXIT:
            outputWrite("break");
            break;
        case PLCOpen_STParser.RETURN:
            outputWrite("return");
            break;
        case PLCOpen_STParser.ASSIGN:
        	// If we are assigning a string we need to use strcpy
            if(node.getChild(1).getType() == PLCOpen_STParser.STRING_LITERAL)
            {
                // Forces indentation before "strcpy", even if something was already written on
                // this line.
                newline = true;
            	outputWrite("strcpy(&");
            	printNode(node.getChild(0));
            	outputWrite(",");
            	String literal = node.getChild(1).getText();
            	// Since its a string constant and C uses " instead of '
            	// we must replace the quotes
            	if(literal.startsWith("'"))
            		literal = literal.replace('\'','"');
            	outputWrite(literal +")");
            }
            else
            {
            	// Otherwise just print the two terms separated by =
                printNode(node.getChild(0));
                outputWrite("=");
                printNode(node.getChild(1));
            }
            break;
        case PLCOpen_STParser.NOT:
            outputWrite("!");
            for(int c=0; c<node.getChildCount(); c++)
            	printNode(node.getChild(c));
            break;
        case PLCOpen_STParser.TRUE:
        	// Instead of putting 1 here use true because it fits better
        	outputWrite("true");
        	break;
        case PLCOpen_STParser.FALSE:
        	// Instead of putting 0 here use false because it fits better
        	outputWrite("false");
        	break;
        case PLCOpen_STParser.LPAREN:
        case PLCOpen_STParser.LBRACKET:
        	outputWrite(node.getText());
            for(int c=0; c<node.getChildCount(); c++)
                printNode(node.getChild(c));
            break;
        case PLCOpen_STParser.VAR:
            // Each child's text is the ST type and child 0 is the name; "INT x" becomes "short
            // x;", and an optional initializer in child 1 follows it as "x=5;".
            for(int c=0; c<node.getChildCount(); c++)
            {
            	Tree decl = node.getChild(c);
            	// variable datatype
            	outputWrite(getCDataType(decl.getText()));
            	// variable name
            	outputWrite(" " + decl.getChild(0).getText() +";");
            	// Recording the name here stops me-> being added to any later use of it.
            	localVars.add(decl.getChild(0).getText()); // Keep track of all our local variables
            	if(decl.getChildCount()>1) // Do we have an assignement (variable initialization)
            		printNode(decl.getChild(1));
            	// end the declaration line, and the initializer's statement if there is one
            	outputPrintln(decl.getChildCount()>1 ? ";" : "");
            }
            break;
        case PLCOpen_STParser.IDENTIFIER:
        	// If we are using me mode, and the variable is not in the local variables and it is not a defined enum valuec
        	// pre pend me->
        	if(addMeDeRef && !(node.getChildCount() == 1 && node.getChild(0).getType() == PLCOpen_STParser.LPAREN ) &&!localVars.contains(node.getText()))
        		outputWrite("me->");
        // IDENTIFIER has no break on purpose: after the optional me-> prefix, the name itself is
        // printed by the default branch.
        default:
            // Three or less character text means this is an operator of some kind
            if (node.getText() != null && node.getText().length() <= 3 && node.getChildCount() == 2) 
            {
                printNode(node.getChild(0));
                outputWrite(getCOperator(node.getType(), node.getText()));
                printNode(node.getChild(1));
            } 
            else 
            {
                if (node.getChildCount() > 1) 
                {
                    // Not a binary or unary operator (identifiers are sometimes leaf nodes with 0 children)
                    if (node.getText() != null)        
                    	outputWrite(node.getText());
                    
                    for (int c = 0; c < node.getChildCount(); c++) 
                        printNode(node.getChild(c));
                        
                }
                else 
                {
                	// Means we have a leaf or a single child look at text and print out the value/name
                    outputWrite(node.getText());
                    if (node.getChildCount() == 1)
                    	printNode(node.getChild(0));
                    	
                }
            }
            break;
        case PLCOpen_STParser.COMMENT:
        	if(node.getText().substring(2,4).equals("(C"))
        		outputWrite(node.getText().substring(5,(node.getText().length() -2))+'\n');
        	else
        		outputWrite("/*" + node.getText().substring(2,(node.getText().length() -2))+ "*/\n");
        	break;
        case PLCOpen_STParser.SEMI:
        	outputPrintln(";");
        	break;
        }
    }

    /**
     * ELSE and ELSIF children close the open brace and open a new one; the caller prints the final
     * "}".
     */
    private void printStatementList(Tree node, int firstChild) throws IOException {
        for (int c = firstChild; c < node.getChildCount(); c++) {
            Tree child = node.getChild(c);
            switch (child.getType()) {
            case PLCOpen_STParser.ELSE:
            	// Since printNode puts a newline after every ; we should unindent, 
            	// put the bracket and carriage return, then indent again.
               	indent--;
                outputPrintln("}");
                outputPrintln("else");
                outputPrintln("{");
                indent++;
                printStatementList(child, 0);
                break;
            case PLCOpen_STParser.ELSIF:
            	// Since printNode puts a newline after every ; we should unindent, 
            	// put the bracket and carriage return, then indent again.
               	indent--;
            	outputPrintln("}");
                outputWrite("else if(");
                printNode(child.getChild(0));
                outputPrintln(")");
                outputPrintln("{");
                indent++;
                printStatementList(child, 1);
                break;
            default:
                printNode(child);
                break;
            }
        }
    }
	
    private void printCases(Tree node) throws IOException {
        // Child 0 is the selector, already printed by the caller.
        for (int c = 1; c < node.getChildCount(); c++) 
        {
            Tree child = node.getChild(c);
            switch (child.getType()) 
            {
            case PLCOpen_STParser.CASE_ELEMENT:
            	// Child 0 is the first label and its children the further labels of the list
            	{
            		Tree expList = child.getChild(0);
            		// the first label (e = -1), then several case's (or ranges)
            		for( int e = -1; e<expList.getChildCount(); e++)
            		{
            			Tree label = e < 0 ? expList : expList.getChild(e);
            			// Check for Ranges and print out separate cases for each value
            			if(label.getType() == PLCOpen_STParser.RANGE)
            			{
            				int first;
            				int last;
            				String range = label.getText();
            				// Bounds must be plain integers or valueOf throws. "1..3" gives case
            				// 1, case 2 and case 3; if first is greater than last, no labels are
            				// printed.
            				first = Integer.valueOf(range.substring(0, range.indexOf("..")));
            				last = Integer.valueOf(range.substring(range.indexOf("..")+2));
            				
            				for( int r = first; r<=last; r++)
            				{
            					outputPrintln("case " + r + ":");
            				}
            			}
            			else
            			{
            				outputPrintln("case " + label.getText() + ":");
            			}
            		}
            	}
            		
            	indent++;
                printStatementList(child, 1);
                outputPrintln("break;");
            	indent--;
            	break;
            case PLCOpen_STParser.ELSE:
            	// The ELSE branch of a CASE becomes the default label
            	outputPrintln("default:");
            	indent++;
                printStatementList(child, 0);
                outputPrintln("break;");
            	indent--;
                break;
            }
        }
    }
    
    /**
     * Unmapped types fall back to the operator text with a space on each side; "<" gives " < ".
     */
    private String getCOperator(int type, String operator) {
        switch (type) {
        case PLCOpen_STParser.ASSIGN:
            return " = ";
        case PLCOpen_STParser.OR:
        case 49:
            return " || ";
        case PLCOpen_STParser.AND:
        case PLCOpen_STParser.AMPERSAND:
            return " && ";
        case PLCOpen_STParser.EQ:
            return " == ";
        case PLCOpen_STParser.NE:
        	return " != ";
        case PLCOpen_STParser.MINUS:
            return " -";
        case PLCOpen_STParser.MOD:
            return " % ";
        case PLCOpen_STParser.LPAREN:
            return "(";
        default:
            return " " + operator + " ";
        }
    }
    
    /**
     * Indentation is written only at the start of a line, using the indent value at that moment.
     */
    void outputWrite(String text) throws IOException {
    	  // If we are at the start of a new line, write the appropriate amount of indentation
    	  if(newline)
    	  {
    		  int indentCount = 0;
    		  while(indentCount<indent)
    		  {
    			  output.write("\t");
    			  indentCount++;
    		  }
    		  // Reset newline back off
    		  newline = false;
    	  }
    	  output.write(text);
      }

      /**
       * Indents at the current level before writing, which is why callers lower indent before
       * printing a closing brace.
       */
      void outputPrintln(String text) throws IOException {
    	  // If we are at the start of a new line, write the appropriate amount of indentation
    	  if(newline)
    	  {
    		  int indentCount = 0;
    		  while(indentCount<indent)
    		  {
    			  output.write("\t");
    			  indentCount++;
    		  }
    	  }
    	  output.write(text+'\n');
    	  newline = true;
      }
}
