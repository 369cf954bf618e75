package lang;

import format.FormatListener;
import format.MessagePool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import parser.Parser;

/** SKELETON: filled by the runtime work */
public class Runtime implements API
{
	public static Runtime getInstance() {return null;}
	public MessagePool getMessagePoolInstance() {return null;}
	/** the running listener of that bind address, started on first use */
	public FormatListener startListener(String bindAddress, String formatName, Map options)
		throws IOException, ObolException {return null;}
	/** called by the parser at the end of each script parsed in parse-only mode */
	public void registerScript(Parser parser) {}
	public String loadScript(InputStream in) throws IOException, ObolException {return null;}
	public LoadedScriptInfo[] loadScripts(String file) throws IOException, ObolException {return null;}
	public Iterator getInfoIterator() {return null;}
	public ScriptHandle getScriptInstance(String name) {return null;}
	public ScriptHandle getScriptInstance(String name, String version) {return null;}
}
