/*
 * Runs three command-line programs end to end on valid scripts and checks what they print.
 * output() swaps System.out for an in-memory stream. testScript() starts a separate JVM and feeds
 * its standard input. waitForListener() polls a local port until a started peer script accepts
 * connections.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** testScript, testParser and testAPI through their own main, on good input. */
public class ProgramsTest
{
	/** what the call printed to System.out */
	static String output(Callable call) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush is on, so everything printed is in bytes once the call returns; the old stream
		// is restored even if the call throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			call.call();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/** what testScript prints, run as the README runs it in a JVM of its own, with this standard input */
	static String testScript(String input, String... args) throws Exception
	{
		List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", "target/classes:target/lib/*", "testScript"));
		command.addAll(Arrays.asList(args));
		// Standard error is discarded so only standard output is compared.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		process.getOutputStream().write(input.getBytes());
		// Closing standard input gives the child end of input, so its read loop can finish.
		process.getOutputStream().close();
		String printed = new String(process.getInputStream().readAllBytes());
		// A failing run shows up as a nonzero exit code.
		assertEquals(0, process.waitFor());
		return printed;
	}

	/** waits until the port of localhost takes connections */
	static void waitForListener(int port) throws Exception
	{
		// Retries every 50 ms for up to ten seconds, then rethrows the last refused connection.
		for (long stop = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (java.net.ConnectException notYet) {
				if (System.currentTimeMillis() > stop)
					throw notYet;
			}
		}
	}

	@Test(timeout = 20000)
	public void testScriptRunsTheChosenVersionWithItsInputs() throws Exception
	{
		// The -r 1.0 option picks the second of the two demo scripts; inputs follow as NAME=value
		// pairs, with KEY given in base64 between bars.
		String printed = testScript("(script \"demo\" \"0.9\" \"old\" [returns greeting] (believe greeting \"old\"))\n"
			+ "(script \"demo\" \"1.0\" \"greets\" [input NAME string] [input KEY binary] [returns greeting KEY]\n"
			+ " (believe greeting NAME))\n", "-r", "1.0", "/dev/stdin", "NAME=Ann", "KEY='|aGVsbG8=|'");
		assertTrue(printed, printed.endsWith("returned 2 values: \n   1 ReturnValue \"greeting\" = \"Ann\"\n"
			+ "   2 ReturnValue \"KEY\" = 0000000: 6865 6c6c 6f                             hello\n"));
	}

	@Test
	public void testParserRunsEveryScriptOfItsInput() throws Exception
	{
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("(script \"a\" [print \"one\"]) (script \"b\" [print \"two\"])".getBytes()));
		try {
			String printed = output(() -> {
				testParser.main(new String[0]);
				return null;
			});
			// Both printed values must appear in order, each under a name made of G: and digits;
			// (?s) lets .* cross line ends.
			assertTrue(printed, printed.matches("(?s)\"G:\\d+\" = \"one\".*\"G:\\d+\" = \"two\".*"));
		} finally {
			System.setIn(in);
		}
	}

	@Test(timeout = 30000)
	public void testAPIGetsItsAnswerFromThePeer() throws Exception
	{
		// The peer is loaded and started in this JVM's runtime, and the test waits for port 9000
		// before testAPI runs.
		lang.Runtime.getInstance().loadScripts("stubs/foo-peer.obol");
		lang.Runtime.getInstance().getScriptInstance("foo-peer").startExecution();
		waitForListener(9000);
		String printed = output(() -> {
			testAPI.main(new String[0]);
			return null;
		});
		assertTrue(printed, printed.endsWith("ReturnValue \"*\" = null\n"
			+ "ReturnValue \"*1\" = \"input from script\"\nReturnValue \"*2\" = \"input from script\"\n"));
	}
}
