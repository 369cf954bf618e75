/*
 * Base for looping worker threads: run() repeats the subclass's process(), with handleIteration()
 * deciding whether to go on and handleEOFException() whether end of input ends the loop.
 */
package format;

import java.io.EOFException;
import java.io.InterruptedIOException;

import tools.Debug;

/**
 * Daemon thread that calls process() while handleIteration() holds. A timeout (an
 * InterruptedIOException such as SocketTimeoutException) ends only that process() call; an
 * EOFException goes to handleEOFException(); any other exception ends the thread.
 */
public abstract class FormatThreadBase extends Thread
{
	protected Debug log = new Debug(getClass().getName());

	public FormatThreadBase(ThreadGroup group)
	{
		// A null Runnable makes the overridden run() the body; as a daemon, the thread does not
		// keep the JVM alive.
		super(group, (Runnable) null);
		setDaemon(true);
	}

	protected String getThreadContextDescription()
		{return getName();}

	/** Whether to call process() again. */
	protected boolean handleIteration()
		{return !isInterrupted();}

	/** Called when process() ends at end of input; true goes on with the next iteration. */
	protected boolean handleEOFException(EOFException e)
		{return false;}

	protected abstract void process() throws Exception;

	@Override
	public void run()
	{
		log.debug(getThreadContextDescription() + ": started");
		while (handleIteration()) {
			try {
				process();
			} catch (EOFException e) {
				log.debug(getThreadContextDescription() + ": end of input: " + e);
				if (!handleEOFException(e))
					break;
			} catch (InterruptedIOException e) {
				log.debug(getThreadContextDescription() + ": timeout: " + e);
			} catch (Exception e) {
				// Checked again, so a stop caused by interruption or closing is logged quietly and
				// only an unexpected failure is logged as an error.
				if (handleIteration())
					log.error(getThreadContextDescription() + ": stopping on exception", e);
				else
					log.debug(getThreadContextDescription() + ": stopping (closed): " + e);
				break;
			}
		}
		log.debug(getThreadContextDescription() + ": ended");
	}
}
//eof
