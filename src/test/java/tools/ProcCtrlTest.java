/*
 * Exercises ProcCtrl, which starts commands as child processes and reads their output up to a
 * prompt pattern: its main run against abcl, refusal of an unregistered command, and line reading
 * from a bash child that is silent at first.
 */
package tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;

/** ProcCtrl against the abcl launcher installed at /usr/local/bin/abcl. */
public class ProcCtrlTest
{
	@Test(timeout = 120000)
	public void mainEvaluatesInAbcl() throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captures what main prints; the finally restores System.out so a failure cannot leave it
		// redirected for later tests.
		System.setOut(new PrintStream(buf, true));
		try {
			ProcCtrl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		assertEquals("Eval returned", lines[0]);
		assertEquals("\t340282366920938463463374607431768211456", lines[1]);
		String last = lines[lines.length - 1];
		assertTrue(last.startsWith("Last prompt was: \""));
		// Offset 18 skips the Last prompt was: prefix with its opening quote, and the -1 drops the
		// closing quote.
		assertTrue(last.substring(18, last.length() - 1).matches(ProcCtrl.ARMEDBEAR_PROMPT_PATTERN));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unregisteredCommandIsRefused() throws Exception
	{
		new ProcCtrl().startProc("x", new String[] {"sh"}, null, null);
	}

	@Test(timeout = 60000)
	public void readAllUntilMatchKeepsEmptyLinesButNoIdleSpins() throws Exception
	{
		ProcCtrl.registerAllowedCommands("bash", "/bin/bash", "> ");
		ProcCtrl p = new ProcCtrl();
		// the process is silent for a second before it writes its lines and prompt
		p.startProc("t", new String[] {"bash", "-c", "sleep 1; printf 'a\\n\\nb\\n> '"}, null, null);
		assertEquals(Arrays.asList("a", "", "b", "> "), p.readAllUntilMatch("t", Pattern.compile("> "), false));
	}
}
