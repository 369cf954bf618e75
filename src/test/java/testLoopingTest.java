/*
 * Starts testLooping's main on a daemon thread, waits for a listener on port 1234, then runs the
 * echo client script once per message and checks that its last line shows that message echoed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * testLooping through its own main, answered twice by the client of stubs/echo-client.obol run by
 * testScript in a JVM of its own (a client in this JVM would share the service's MessagePool).
 */
public class testLoopingTest
{
	@Test(timeout = 60000)
	public void testLoopingEchoesEachMessageWithAFreshInstance() throws Exception
	{
		Thread service = new Thread(() -> {
			try {
				testLooping.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so the service thread cannot keep the test JVM alive after the test ends.
		service.setDaemon(true);
		service.start();
		ProgramsTest.waitForListener(1234);

		String[] messages = {"hi", "there"};
		for (int i = 0; i < messages.length; i++) {
			String printed = ProgramsTest.testScript("", "stubs/echo-client.obol", "MSG=" + messages[i]);
			assertTrue(printed, printed.endsWith("1 ReturnValue \"*echo\" = \"" + messages[i] + "\"\n"));
		}
	}
}
