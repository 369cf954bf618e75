/*
 * Keeps the registry of loaded scripts and the shared networking objects behind one lazily created
 * singleton. load() reads a whole source into memory and parses it without executing it. The
 * parser calls registerScript() once per script, which collects the infos into the in-progress
 * list; these are appended to the registry only after the whole parse succeeds.
 * getScriptInstance() then searches the registry in load order and wraps a match in a new
 * ScriptHandle.
 */
package lang;

import format.FormatListener;
import format.MessagePool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import parser.ObolParser;
import parser.Parser;

import tools.Debug;

/**
 * The Obol runtime of this JVM: the loaded scripts, the one MessagePool and
 * one running FormatListener per bind address. Scripts are loaded by parsing
 * them in parse-only mode; the parser registers each one it reads.
 */
public class Runtime implements API
{
	private static final String className = "lang.Runtime";
	private static Runtime instance = null;

	private Debug log = new Debug(className);
	/**
	 * One pool for the whole runtime, handed to every caller.
	 */
	private MessagePool messagePool = new MessagePool();
	/** bind address -> running FormatListener */
	private Map listeners = new HashMap();
	/** every LoadedScriptInfo, in load order */
	private List scripts = new ArrayList();

	/** source and infos of the load in progress */
	private byte[] loadingSource = null;
	/**
	 * Both are set only while load() runs, and its finally block resets them.
	 */
	private List loading = null;

	public static synchronized Runtime getInstance()
	{
		if (null == instance)
			instance = new Runtime();
		return instance;
	}

	public MessagePool getMessagePoolInstance()
		{return messagePool;}

	/**
	 * the running listener of that bind address, started on first use
	 */
	public synchronized FormatListener startListener(String bindAddress, String formatName, Map options)
		throws IOException, ObolException
	{
		FormatListener listener = (FormatListener) listeners.get(bindAddress);
		// A later call for the same address returns the running listener and ignores the format
		// name and options it passes.
		if (null == listener) {
			listener = new FormatListener(bindAddress, formatName, options);
			listener.start();
			listeners.put(bindAddress, listener);
		}
		return listener;
	}

	/**
	 * called by the parser at the end of each script parsed in parse-only mode
	 */
	public void registerScript(Parser parser)
	{
		// The index is the number of scripts registered so far in this load, so the third script
		// of a text gets 2; the maps are copied, so each info keeps its own.
		LoadedScriptInfo info = new LoadedScriptInfo(parser.getScriptName(),
			parser.getScriptVersion(), parser.getScriptDocumentation(),
			new LinkedHashMap(parser.getInputSymbols()),
			new LinkedHashSet(parser.getInputSymbolsWithDefaults()),
			new LinkedHashMap(parser.getReturnSymbols()),
			loadingSource, loading.size());
		log.debug(".registerScript(): " + info.getName());
		loading.add(info);
	}

	/**
	 * parses the whole stream in parse-only mode
	 * @return the infos of its scripts
	 */
	private synchronized List load(InputStream in) throws IOException, ObolException
	{
		// a plain read loop: FileInputStream.readAllBytes asks for the file position, which a
		// pipe such as /dev/stdin does not have
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; -1 != (n = in.read(chunk)); )
			buf.write(chunk, 0, n);
		loadingSource = buf.toByteArray();
		loading = new ArrayList();
		// A failed parse adds none of its scripts to the registry, and the finally block clears
		// the in-progress state.
		try {
			Parser parser = ObolParser.getInstance(new ByteArrayInputStream(loadingSource));
			parser.setRuntime(this);
			parser.setParseOnly(true);
			parser.parse("toplevel");
			scripts.addAll(loading);
			return loading;
		} finally {
			loadingSource = null;
			loading = null;
		}
	}

	public String loadScript(InputStream in) throws IOException, ObolException
	{
		List loaded = load(in);
		return loaded.isEmpty() ? null : ((LoadedScriptInfo) loaded.get(0)).getName();
	}

	public LoadedScriptInfo[] loadScripts(String file) throws IOException, ObolException
	{
		InputStream in = new FileInputStream(file);
		try {
			List loaded = load(in);
			return loaded.isEmpty() ? null
				: (LoadedScriptInfo[]) loaded.toArray(new LoadedScriptInfo[loaded.size()]);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns an iterator over a copy, so a load during iteration cannot disturb it.
	 */
	public synchronized Iterator getInfoIterator()
		{return new ArrayList(scripts).iterator();}

	public ScriptHandle getScriptInstance(String name)
		{return getScriptInstance(name, null);}

	public synchronized ScriptHandle getScriptInstance(String name, String version)
	{
		// The first match in load order wins: with versions 0.9 and 1.0 of one name loaded in that
		// order, a null version gives 0.9.
		for (Iterator i = scripts.iterator(); i.hasNext(); ) {
			LoadedScriptInfo info = (LoadedScriptInfo) i.next();
			if (info.getName().equals(name)
					&& (null == version || version.equals(info.getVersion())))
				return new ScriptHandle(this, info);
		}
		return null;
	}
}
