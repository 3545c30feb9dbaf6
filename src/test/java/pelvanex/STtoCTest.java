/*
 * Tests a translator from Structured Text to C by feeding it source as an in-memory stream or as a
 * file in a temporary folder, then comparing the C it produces with the expected text. Tests that
 * run a program's main capture standard output through reflection, so a program's printed output
 * can be compared directly. The cases cover the built-in sample, every statement form, writing to
 * a file, repeated translation, syntax errors, case ranges, declarations and the tree printout of
 * ST2AST.
 */
package pelvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STtoCTest
{
	/**
	 * Each test gets a fresh folder, so file can create program.st once per test without clashing
	 * with another test's file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The tests show that with meMode true, undeclared names gain a "me->" prefix, and with false
	 * they are left bare.
	 */
	static STtoC translator(String st, boolean meMode) throws Exception
	{
		return new STtoC(new ByteArrayInputStream(st.getBytes(StandardCharsets.UTF_8)), meMode);
	}

	// Runs a program's main and returns what it printed.
	static String printed(Class<?> program, String... args) throws Exception
	{
		// The real stream is kept so the finally block can restore it even when main throws, which
		// would otherwise leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush pushes every print into the buffer, and the UTF-8 encoding matches the
		// decoding on return.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try
		{
			// The cast makes the array the single argument to the static main; otherwise invoke
			// would spread it as varargs.
			program.getMethod("main", String[].class).invoke(null, (Object) args);
		}
		finally
		{
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	File file(String st) throws Exception
	{
		File file = folder.newFile("program.st");
		Files.write(file.toPath(), st.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void translatesTheBuiltInSample() throws Exception
	{
		// With no arguments, main translates its built-in sample.
		String c = printed(STtoC.class);
		assertTrue(c, c.startsWith("for(me->bagPtr=(me->ModelTailPtr); me->bagPtr <= me->upperBound;me->bagPtr+=1)\n"));
		assertTrue(c, c.contains("\tif(((me->BagModelBagUSOrd[me->bagPtr % 20] >= me->tempOrd) && "));
		assertTrue(c, c.contains("\t\tbreak;\n\t\t/* assume only one bag */\n"));
		assertTrue(c, c.contains("short bagPtr;\nshort upperLimit;\n"));
		assertTrue(c, c.contains("int tempOrd;\n"));
	}

	@Test
	public void translatesAFileWithEveryConstruct() throws Exception
	{
		String st = "VAR\nn : INT;\np : MyType;\nEND_VAR\n"
			+ "x := -a + 1 * (b - 2) MOD 3;\n"
			+ "IF a = 1 AND NOT b OR c <> d & e THEN s := 'abc';\n"
			+ "ELSIF a <= 2 THEN b := TRUE;\nELSE b := FALSE;\nEND_IF;\n"
			+ "CASE n OF 1: y := 1;\n4, 6..7: y := 2;\nELSE RETURN;\nEND_CASE;\n"
			+ "FOR i := 1 TO 10 BY 2 DO arr[i] := f(i, 2.5);\nEND_FOR;\n"
			+ "FOR n := 0 TO 9 DO EXIT;\nEND_FOR;\n"
			+ "WHILE x > 0 DO g(x);\nEND_WHILE;\n"
			+ "REPEAT x := x + 1;\nUNTIL x >= 10 END_REPEAT;\n"
			+ "(* note *)\n(*(C) puts(\"C\"); *)\n";
		// Declared names such as n and p stay bare, and INT becomes short; string assignment
		// becomes strcpy, and a (*(C) ... *) comment passes its text through as raw C.
		String c = "short n;\nMyType p;\n"
			+ "me->x=-me->a + 1 * (me->b -2) % 3;\n"
			+ "if(me->a == 1 && !me->b || me->c != me->d && me->e)\n{\n\tstrcpy(&me->s,\"abc\");\n}\n"
			+ "else if(me->a <= 2)\n{\n\tme->b=true;\n}\nelse\n{\n\tme->b=false;\n}\n;\n"
			+ "switch(n){\n\tcase 1:\n\t\tme->y=1;\n\t\tbreak;\n\tcase 4:\n\tcase 6:\n\tcase 7:\n\t\tme->y=2;\n\t\tbreak;\n"
			+ "\tdefault:\n\t\treturn;\n\t\tbreak;\n}\n;\n"
			+ "for(me->i=1; me->i <= 10;me->i+=2)\n{\n\tme->arr[me->i]=f(me->i,2.5);\n}\n;\n"
			+ "for(n=0; n <= 9;n+=1)\n{\n\tbreak;\n}\n;\n"
			+ "while(me->x > 0)\n{\n\tg(me->x);\n}\n;\n"
			+ "do\n{\n\tme->x=me->x + 1;\n} while( !(me->x >= 10) ); // Yes a lazy !(condition) instead of reversing each conditional op\n;\n"
			+ "/* note */\n puts(\"C\"); \n\n";
		assertEquals(c, printed(STtoC.class, file(st).getPath()));
	}

	@Test
	public void libraryCallWritesTheFileWithoutMe() throws Exception
	{
		File out = new File(folder.getRoot(), "out.c");
		translator("x := y;\n", false).printC(out.getPath());
		assertEquals("x=y;\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		// A failing translation still leaves what was written before it in the file.
		try
		{
			// The range bound exceeds int, so parsing it throws only after x=y; has already been
			// written.
			translator("x := y;\nCASE n OF 1..99999999999: y := 1; END_CASE;", false).printC(out.getPath());
		}
		catch(NumberFormatException e)
		{
			assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("x=y;\n"));
			return;
		}
		// Reached only when no exception was thrown.
		fail();
	}

	@Test
	public void translatingTwiceGivesTheSameC() throws Exception
	{
		// The declaration follows the statements, and a second getC call must not differ from the
		// first, so no state may build up between calls.
		STtoC twice = translator("REPEAT x := x + 1; UNTIL x >= 10 END_REPEAT; VAR x : INT; END_VAR", true);
		assertEquals(twice.getC(), twice.getC());
	}

	@Test
	public void printsTheTree() throws Exception
	{
		assertEquals("Tree: null\n\tN: :=\n\t\tChildren:\n\t\tN: x\n\t\tN: +\n\t\t\tChildren:\n\t\t\tN: a\n\t\t\tN: 1\n\tN: ;\n",
			printed(ST2AST.class, file("x := a + 1;").getPath()));
	}

	@Test
	public void aSyntaxErrorGivesNoC() throws Exception
	{
		// The inputs have, in order, a missing expression, a missing END_IF and a missing
		// semicolon, and each yields null rather than partial C.
		assertNull(translator("x := ;\n", true).getC());
		assertNull(translator("IF a THEN x := 1;\n", true).getC());
		assertNull(translator("x := 1 y := 2;\n", true).getC());
	}

	@Test
	public void aRangeAsFirstCaseLabelGivesEachValue() throws Exception
	{
		// A range label such as 1..3 expands into one case label per value.
		assertEquals("switch(me->n){\n\tcase 1:\n\tcase 2:\n\tcase 3:\n\t\tme->y=1;\n\t\tbreak;\n}\n;\n",
			translator("CASE n OF 1..3: y := 1; END_CASE;", true).getC());
	}

	@Test
	public void anInitialisedDeclarationEndsItsStatement() throws Exception
	{
		// The initialiser is emitted as an assignment right after its declaration, and the ST
		// comment becomes a C comment.
		assertEquals("short x;x=5;\nbool b;\n/* flag */\nx=me->y;\n",
			translator("VAR x : INT := 5; b : BOOL; (* flag *) END_VAR; x := y;", true).getC());
	}
}
