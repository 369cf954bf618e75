package lang;

/** SKELETON: filled by the runtime work */
public class LoadedScriptInfo
{
	public String getName() {return null;}
	public String dumpAll() {return null;}
}
