/*
 * Loads scripts from source strings through the shared Runtime and checks the ScriptHandle states
 * that follow: which inputs are still required, a run that stops at a later input declaration and
 * resumes once it is supplied, and the status code and source position left by a send that fails.
 */
package lang;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/** Runtime and ScriptHandle: missing inputs, a pause for input, a failing run. */
public class RuntimeTest
{
	/**
	 * The process-wide Runtime; load returns the name under which a script was registered, which
	 * getScriptInstance then takes.
	 */
	private static Runtime runtime = Runtime.getInstance();

	private static String load(String source) throws Exception
		{return runtime.loadScript(new ByteArrayInputStream(source.getBytes()));}

	@Test
	public void listsMissingInputsButNotDefaulted() throws Exception
	{
		String name = load("(script \"need\" [input NAME string] [input SALUTE string \"hi\"]"
			+ " [returns greeting] (believe greeting NAME))");
		ScriptHandle handle = runtime.getScriptInstance(name);
		// Inputs are listed in declaration order, but SALUTE has the default "hi", so after an
		// empty map only NAME is missing and setMissingInputRequirements returns false.
		assertEquals(Arrays.asList("NAME", "SALUTE"), Arrays.asList(handle.getInputRequirements().keySet().toArray()));
		assertFalse(handle.setMissingInputRequirements(new HashMap()));
		assertEquals(Collections.singleton("NAME"), handle.getMissingInputRequirements());
		// Nothing has run yet, so the return symbol greeting does not exist.
		assertNull(handle.getSymbol("greeting"));
	}

	@Test(timeout = 20000)
	public void pausesForInputAndContinues() throws Exception
	{
		ScriptHandle handle = runtime.getScriptInstance(load("(script \"pause\" [input A string]"
			+ " [returns B] (believe B A) [input Q string] (believe B Q))"));
		handle.setSymbol("A", "a", null);
		handle.startExecution();
		// With A set, the script runs its first believe and stops at the second input declaration,
		// so B already holds "a".
		assertEquals(1, handle.waitForStatus(1));
		assertEquals(Collections.singleton("Q"), handle.getMissingInputRequirements());
		assertEquals("a", handle.getSymbol("B").getValue());
		handle.setSymbol("Q", "q", null);
		handle.continueExecution();
		// Once Q is supplied and execution continues, waitForStatus(0x20) must return 0x24, and Q
		// takes its declared type string.
		assertEquals(0x24, handle.waitForStatus(0x20));
		assertEquals("q", handle.getSymbol("B").getValue());
		assertEquals("string", handle.getSymbol("Q").getType());
	}

	@Test(timeout = 20000)
	public void failingRunSetsErrorStatusAndPosition() throws Exception
	{
		// The server socket is opened and closed only to get a port number with no listener behind
		// it, so the send to it fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ScriptHandle handle = runtime.getScriptInstance(load("(script \"fails\"\n"
			+ " (believe b \"localhost:" + closed.getLocalPort() + "\" host)\n"
			+ " (send b \"x\"))"));
		handle.startExecution();
		assertEquals(0x80000004, handle.waitForStatus(0x21));
		assertEquals(3, handle.getCurrentPosition()[0]);
	}
}
