package format;

import java.io.EOFException;

import tools.Debug;

/** SKELETON: filled by the network work */
public abstract class FormatThreadBase extends Thread
{
	protected Debug log = new Debug(getClass().getName());

	public FormatThreadBase(ThreadGroup group) {super(group, (Runnable) null);}
	protected String getThreadContextDescription() {return getName();}
	protected boolean handleIteration() {return false;}
	protected boolean handleEOFException(EOFException e) {return false;}
	protected abstract void process() throws Exception;
}
