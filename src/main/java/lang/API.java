package lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * What a program sees of the Obol runtime: load scripts, look at them, and
 * get fresh instances of them to run.
 */
public interface API
{
	/**
	 * loads the scripts of the stream
	 * @return the name of the first script loaded
	 */
	public String loadScript(InputStream in) throws IOException, ObolException;

	/**
	 * loads every script of the file
	 * @return their infos, or null when the file holds no script
	 */
	public LoadedScriptInfo[] loadScripts(String file) throws IOException, ObolException;

	/**
	 * @return an Iterator over the LoadedScriptInfo of every loaded script
	 */
	public Iterator getInfoIterator();

	/**
	 * @return a fresh instance of the first script loaded under that name, or null
	 */
	public ScriptHandle getScriptInstance(String name);

	/**
	 * @return a fresh instance of the script of that name and version (null: the
	 * first loaded), or null
	 */
	public ScriptHandle getScriptInstance(String name, String version);
}
