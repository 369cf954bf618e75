/*
 * Runs scripts through ObolParser from strings, each with a fresh serialization context and with
 * standard output captured. The tests then check the symbols, parser metadata and printed text the
 * scripts leave behind. A failing script must raise ObolException and leave the parser's current
 * line and column at an expected spot, which the fails helper compares as a line:column pair.
 * Tests cover believe forms and crypto values, meta forms, cond with null and not, nested loop and
 * endloop, terminate called from a timer thread, and parse errors.
 */
package parser;

import static org.junit.Assert.*;

import format.FormatBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import lang.ObolException;
import lang.SimpleContext;
import lang.Symbol;

import org.junit.Test;

/** Scripts run as testParser runs them: one test per family of forms, and the error positions. */
public class ScriptTest
{
	/**
	 * Kept in fields so that assertions after run can inspect the last parser's context and
	 * whatever it printed.
	 */
	private Parser parser;
	private String output;

	private void run(String source, boolean parseOnly) throws Exception
	{
		parser = ObolParser.getInstance(new ByteArrayInputStream(source.getBytes()));
		parser.setCurrentContext(new SimpleContext(FormatBase.getInstance("serialization")));
		parser.setParseOnly(parseOnly);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is swapped for a buffer during the parse and restored in finally, so output
		// is kept even when parsing throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			parser.parse("toplevel");
		} finally {
			System.setOut(out);
			output = bytes.toString();
		}
	}

	private Symbol symbol(String name)
		{return parser.getCurrentContext().getSymbolTable().getSymbol(name);}

	/**
	 * The failure must be an ObolException; any other exception propagates and fails the test.
	 */
	private void fails(String source, int line, int column) throws Exception
	{
		try {
			run(source, false);
			fail("no error in " + source);
		} catch (ObolException e) {
			assertEquals(line + ":" + column, parser.getCurrentInputLine() + ":" + parser.getCurrentInputColumn());
		}
	}

	@Test
	public void valuesAndBelieve() throws Exception
	{
		// One script covers string escapes, numbers, addresses, a binary literal, a host with a
		// property list, type conversion, a get on a host property, and an encrypt and decrypt
		// round trip through anonymous symbols.
		run("(script \"v\" (believe s \"a\\\"b\") (believe n 42) (believe ip 127.0.0.1:9000) (believe b |aGk=|)\n"
			+ " (believe h \"localhost:1\" host ((print \"v\") :flag)) (believe c n string) (believe t (get h print))\n"
			+ " (generate key shared-key AES 128) (believe *x (encrypt key s n)) (decrypt (key *x) *y *z)\n"
			+ " (believe * *z))", false);
		assertEquals("a\"b", symbol("s").getValue());
		assertEquals(BigInteger.valueOf(42), symbol("n").getValue());
		assertEquals("number", symbol("n").getType());
		assertEquals("127.0.0.1:9000", symbol("ip").getValue());
		assertEquals("[104, 105]", Arrays.toString((byte[]) symbol("b").getValue()));
		assertEquals("host", symbol("h").getType());
		assertEquals(":flag", symbol("h").getProperty(":flag"));
		// believe c n string turns the number 42 into the string "42".
		assertEquals("42", symbol("c").getValue());
		assertEquals("v", symbol("t").getValue());
		assertEquals("binary", symbol("*x").getType());
		assertEquals("a\"b", symbol("*y").getValue());
		assertEquals(BigInteger.valueOf(42), symbol("*z").getValue());
		// (believe * *z) leaves *z forced.
		assertTrue(symbol("*z").getForcedState());
	}

	@Test
	public void metaForms() throws Exception
	{
		String source = "(script \"m\" \"1.0\" \"doc\" [input A string \"x\"] [input B] [returns A C]\n"
			+ " [format spki] [format serialization] [use ((format \"f\") (timeout 5))] [debuglevel parser.ScriptTest WARN]\n"
			+ " [print A] [assert A \"x\"] [assert A #\"[x-z]\"] [printpool])";
		// Parse-only mode prints nothing despite the print and printpool forms, yet the version is
		// already read.
		run(source, true);
		assertEquals("", output);
		assertEquals("1.0", parser.getScriptVersion());
		run(source, false);
		assertEquals("m", parser.getScriptName());
		assertEquals("doc", parser.getScriptDocumentation());
		// B was declared without a type, and only A has a default.
		assertEquals("{A=string, B=null}", parser.getInputSymbols().toString());
		assertEquals("[A]", parser.getInputSymbolsWithDefaults().toString());
		assertEquals("[A, C]", parser.getReturnSymbols().keySet().toString());
		assertTrue(output, output.startsWith("\"A\" = \"x\", ((\"type\" \"string\"))\n"));
		assertTrue(output, output.contains("pool!"));
		fails("(script \"m\"\n [assert \"a\" \"b\"])", 2, 2);
		fails("(script \"m\" [assert \"ab\" #\"a\"])", 1, 13);
	}

	@Test
	public void condNullAndNot() throws Exception
	{
		run("(script \"c\" (believe a \"1\")\n"
			+ " (cond ((null a) (believe r \"null\"))\n"
			+ "  ((not (null a)) (believe r \"set\") (cond (zz (believe q \"zz\")) (\"t\" (believe q \"inner\"))))\n"
			+ "  (a (believe r \"third\")))\n"
			+ " (cond ((not a) (believe u \"no\"))))", false);
		// Only the second branch of the first cond runs; inside it zz is unset, so the branch with
		// the literal "t" fires.
		assertEquals("set", symbol("r").getValue());
		assertEquals("inner", symbol("q").getValue());
		// a is set, so (not a) is false and u stays unbound.
		assertNull(symbol("u").getValue());
	}

	@Test(timeout = 10000)
	public void loopRewindsToJustAfterItsLoop() throws Exception
	{
		run("(script \"l\" [print \"start\"] (loop) [print \"pass\"]\n"
			+ " (cond ((null *a) (believe *a \"1\") (endloop)) ((null *b) (believe *b \"2\") (endloop)))\n"
			+ " (loop) [print \"outer\"] (cond ((null *c) (believe *c \"3\")\n"
			+ "  (cond (\"t\" (loop) [print \"inner\"] (cond ((null *d) (believe *d \"4\") (endloop)))))\n"
			+ "  (endloop)))\n"
			+ " [print \"end\"])", false);
		// The regex reduces each dump of a G:n symbol to its printed word. Trace: *a and then *b
		// are set, each followed by an endloop back to just after the first loop, giving three
		// passes. The outer branch sets *c, the inner loop runs twice until *d is set, the outer
		// endloop prints outer again, and then end.
		assertEquals("start pass pass pass outer inner inner outer end",
			output.replaceAll("\"G:\\d+\" = \"(\\w+)\", \\(\\(\"type\" \"string\"\\)\\)\n", "$1 ").trim());
		fails("(script \"l\" (cond (\"t\" (loop)))\n  (endloop))", 2, 3);
		// A daemon timer calls terminate after 300 ms to end the endless loop; the empty output
		// shows that the print after it never ran.
		new Timer(true).schedule(new TimerTask() {
			public void run() {parser.terminate();}
		}, 300);
		run("(script \"t\" (loop) (endloop) [print \"x\"])", false);
		assertEquals("", output);
	}

	@Test
	public void parseErrorsTellWhere() throws Exception
	{
		fails("(script \"x\"\n  (believe a \"b\")\n  [print a]\n", 4, 1);
		fails("(script \"x\"\n\t(believe a \"b\" 5 6))", 2, 24);
		fails("(script \"x\" [print \"a\" ~])", 1, 24);
		fails("(script \"x\" (believe))\n", 1, 21);
	}
}
