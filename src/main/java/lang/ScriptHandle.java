/*
 * Runs one loaded script as its own instance. The constructor gives the instance a fresh context
 * in the serialization format, callers set inputs through its symbol table, and startExecution()
 * runs it on a daemon thread. Progress goes out as status bits guarded by this object's monitor.
 * setStatus() changes the bits and wakes threads blocked in waitForStatus(). The parser reports a
 * pause through inputRequired(), and continueExecution() resumes the run.
 */
package lang;

import format.FormatBase;
import format.FormatException;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import parser.ObolParser;
import parser.generatedObolParser;
import parser.Parser;

import tools.Debug;

/**
 * A fresh instance of a loaded script, run on its own thread in its own
 * context. Callers watch its status bits: 1 input required, 2 running,
 * 4 terminated, 0x20 results available, 0x80000000 error.
 */
public class ScriptHandle
{
	private static final String className = "lang.ScriptHandle";

	public static final int INPUT_REQUIRED = 1;
	public static final int RUNNING = 2;
	public static final int TERMINATED = 4;
	public static final int RESULTS = 0x20;
	/**
	 * This is the sign bit, so a status that carries an error is negative as an int.
	 */
	public static final int ERROR = 0x80000000;

	private Debug log = new Debug(className);
	private Runtime runtime;
	private LoadedScriptInfo info;
	private SimpleContext context;
	private Parser parser = null;
	private int status = 0;
	/**
	 * Line and column of a failure; stays null unless the run threw.
	 */
	private int[] position = null;

	ScriptHandle(Runtime runtime, LoadedScriptInfo info)
	{
		this.runtime = runtime;
		this.info = info;
		try {
			context = new SimpleContext(FormatBase.getInstance("serialization"));
		} catch (FormatException e) {
			throw new RuntimeException(className + "(): caught " + e);
		}
	}

	public Map getInputRequirements()
		{return new LinkedHashMap(info.getInputs());}

	public Map getResultSpecification()
		{return new LinkedHashMap(info.getReturns());}

	/**
	 * sets the value of the named symbol; with a type (null: the declared
	 * one) the value is converted by the context's format
	 */
	public void setSymbol(String name, Object value, String type) throws ObolException
	{
		// Interns the symbol, creating it in the table when the script has none yet.
		Symbol symbol = context.getSymbolTable().getSymbol(name);
		symbol.setValue(value);
		// Example: for NAME declared string, the raw value is believed as a string and the
		// result's value and properties are copied back.
		if (null == type)
			type = (String) info.getInputs().get(name);
		if (null != type) {
			Symbol converted = context.getCurrentFormat().believe(context, symbol, new Object[] {type});
			symbol.setValue(converted.getValue());
			converted.copyPropertiesTo(symbol);
		}
	}

	/**
	 * @return the symbol of that name, or null when the script has none
	 */
	public Symbol getSymbol(String name)
	{
		SymbolTable table = context.getSymbolTable();
		// Checks exists() first, since getSymbol(String) would add the name to the table.
		Symbol symbol = new Symbol(name);
		return table.exists(symbol) ? table.getSymbol(symbol) : null;
	}

	/**
	 * @return the declared inputs that have no value and no default
	 */
	public Set getMissingInputRequirements()
	{
		Set missing = new LinkedHashSet();
		for (Iterator i = info.getInputs().keySet().iterator(); i.hasNext(); ) {
			String name = (String) i.next();
			Symbol symbol = getSymbol(name);
			if ((null == symbol || null == symbol.getValue())
					&& false == info.getInputsWithDefaults().contains(name))
				missing.add(name);
		}
		return missing;
	}

	/**
	 * sets each missing input the map holds
	 * @return true when no input is missing afterwards
	 */
	public boolean setMissingInputRequirements(Map inputs) throws ObolException
	{
		for (Iterator i = getMissingInputRequirements().iterator(); i.hasNext(); ) {
			String name = (String) i.next();
			if (inputs.containsKey(name))
				setSymbol(name, inputs.get(name), null);
		}
		// Example: with NAME and KEY missing and only NAME in the map, KEY stays missing and false
		// is returned.
		return getMissingInputRequirements().isEmpty();
	}

	public void startExecution()
	{
		Thread thread = new Thread(new Runnable() {
				public void run() {execute();}
			}, "script " + info.getName());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * parses the source up to this script without running anything, then runs it
	 */
	private void execute()
	{
		Parser p = ObolParser.getInstance(new ByteArrayInputStream(info.getSource()));
		// The parser is published under the monitor so getCurrentPosition() and
		// continueExecution() see it.
		synchronized (this) {
			parser = p;
		}
		try {
			p.setCurrentContext(context);
			p.setParseOnly(true);
			// Skipping the scripts before this one in parse-only mode brings the parser to this
			// script's start.
			for (int i = 0; i < info.getIndex(); i++)
				p.parse("script");
			p.setRuntime(runtime);
			p.setParseOnly(false);
			((generatedObolParser) p).setScriptHandle(this);
			setStatus(RUNNING, 0);
			p.setRunningStatus(true);
			p.parse("script");
			// Results are flagged only when the script declares returns; running and
			// input-required are cleared.
			setStatus(TERMINATED | (info.getReturns().isEmpty() ? 0 : RESULTS), RUNNING | INPUT_REQUIRED);
		} catch (Throwable t) {
			synchronized (this) {
				// The position is taken from the parser before the status changes, so waiters
				// woken by ERROR find it set.
				position = new int[] {p.getCurrentInputLine(), p.getCurrentInputColumn()};
			}
			log.error(".execute(): script \"" + info.getName() + "\" failed at "
				+ position[0] + ":" + position[1] + ": " + t);
			setStatus(ERROR | TERMINATED, RUNNING | INPUT_REQUIRED);
		}
	}

	/**
	 * called by the parser at an [input X] whose X has no value, after setRunningStatus(false)
	 */
	public void inputRequired()
		{setStatus(INPUT_REQUIRED, RUNNING);}

	/**
	 * Needs the run thread to have set parser at the start of execute(); the status turns to
	 * running before the parser resumes.
	 */
	public void continueExecution()
	{
		Parser p;
		synchronized (this) {
			p = parser;
		}
		setStatus(RUNNING, INPUT_REQUIRED);
		p.continueExecution();
	}

	private synchronized void setStatus(int set, int clear)
	{
		// Bits are cleared before they are set, so a bit named in both arguments ends up set.
		status = (status & ~clear) | set;
		notifyAll();
	}

	public synchronized int getStatus()
		{return status;}

	/**
	 * blocks until a bit of mask, terminated or error is set
	 * @return the status
	 */
	public synchronized int waitForStatus(int mask)
	{
		// Termination and error always end the wait, whatever mask is given.
		mask |= TERMINATED | ERROR;
		while (0 == (status & mask)) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return status;
	}

	/**
	 * @return line and column where the run stopped with an error, else where the parser is now
	 */
	public synchronized int[] getCurrentPosition()
	{
		if (null != position)
			return position;
		if (null == parser)
			return new int[] {-1, -1};
		return new int[] {parser.getCurrentInputLine(), parser.getCurrentInputColumn()};
	}

	public LoadedScriptInfo getScriptInfo()
		{return info;}
}
