/*
 * Runtime.registerScript() builds these and package-private getters read them, so code outside
 * lang sees only the name and the dump; a ScriptHandle reruns the script from the kept source at
 * the kept index.
 */
package lang;

import java.util.Map;
import java.util.Set;

/**
 * What the runtime keeps of one loaded script: its name, version, documentation,
 * inputs and returns as read in parse-only mode, and the source bytes it came
 * from with its index among the scripts of that source.
 */
public class LoadedScriptInfo
{
	private String name;
	private String version;
	private String documentation;
	/** input name -> declared type (null if none), in script order */
	private Map inputs;
	/** names of the inputs that have a default */
	private Set inputsWithDefaults;
	/** return name -> name, in script order */
	private Map returns;
	/**
	 * Whole text of the load this script came from, shared by every script of that load.
	 */
	private byte[] source;
	/**
	 * Zero-based position of this script within source, so 0 is the first script of that text.
	 */
	private int index;

	LoadedScriptInfo(String name, String version, String documentation,
		Map inputs, Set inputsWithDefaults, Map returns, byte[] source, int index)
	{
		this.name = name;
		this.version = version;
		this.documentation = documentation;
		this.inputs = inputs;
		this.inputsWithDefaults = inputsWithDefaults;
		this.returns = returns;
		this.source = source;
		this.index = index;
	}

	public String getName()
		{return name;}

	String getVersion()
		{return version;}

	Map getInputs()
		{return inputs;}

	Set getInputsWithDefaults()
		{return inputsWithDefaults;}

	Map getReturns()
		{return returns;}

	byte[] getSource()
		{return source;}

	int getIndex()
		{return index;}

	/**
	 * @return name, version, documentation, inputs and returns, one per line
	 */
	public String dumpAll()
	{
		// Inputs print with their types, returns only by name through keySet().
		return "name: " + name
			+ "\nversion: " + version
			+ "\ndocumentation: " + documentation
			+ "\ninputs: " + inputs
			+ "\nreturns: " + returns.keySet();
	}
}
