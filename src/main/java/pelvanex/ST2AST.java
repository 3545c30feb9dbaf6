package pelvanex;

import java.io.FileInputStream;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

import pelvanex.parser.PLCOpen_STLexer;
import pelvanex.parser.PLCOpen_STParser;

/**
 * Prints the parse tree of the Structured Text file named in args[0], one node per line, with tabs
 * showing depth.
 */
public class ST2AST 
{

	/**
	 * Shared depth counter; every increment below has a matching decrement, so it returns to 0
	 * after each subtree.
	 */
	public static int indent = 0;
	
	public static void main(String[] args) throws Exception {
		// Get input from file specified in args[0]
        ANTLRInputStream input = new ANTLRInputStream (new FileInputStream(args[0]));
        // Create lexer
        PLCOpen_STLexer lexer = new PLCOpen_STLexer (input);
        // Create token stream
        CommonTokenStream tokens = new CommonTokenStream (lexer);
        // Create parser
        PLCOpen_STParser parser = new PLCOpen_STParser (tokens);
        // translation_unit is the rule in our grammar instructing
        // ANTLR (the parser) what to look for in an input stream
        CommonTree t = (CommonTree) parser.translation_unit().getTree();
        System.out.println("Tree: " + t.getText());
        // The root's text is printed unindented, so its children start one tab in.
        indent++;
        for(int c = 0; c < t.getChildCount(); c++)
        {
        	printNode(t.getChild(c));
        }
        indent--;

	}
	
	/**
	 * A node with null text prints no "N:" line, but its children are still pushed one level
	 * deeper.
	 */
	private static void printNode(Tree node)
	{
		// Don't print empty or null nodes
		if(node.getText() != null)
		{
			for(int i = 0; i<indent; i++)
			{
				System.out.print("\t");
			}
			System.out.println("N: " + node.getText());
		}
		// Raised before the "Children:" header, so the header sits one tab deeper than its node.
		indent++;
		if(node.getChildCount() > 0)
		{
			for(int i = 0; i<indent; i++)
			{
				System.out.print("\t");
			}
			System.out.println("Children:");
			
    		for(int c = 0; c < node.getChildCount(); c++)
    		{
    			printNode(node.getChild(c));
    		}
		}
		indent--;
	}

}
