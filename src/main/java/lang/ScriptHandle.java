package lang;

import java.util.Map;
import java.util.Set;

/** SKELETON: filled by the runtime work */
public class ScriptHandle
{
	public Map getInputRequirements() {return null;}
	public Map getResultSpecification() {return null;}
	public void setSymbol(String name, Object value, String type) throws ObolException {}
	public Symbol getSymbol(String name) {return null;}
	public Set getMissingInputRequirements() {return null;}
	public boolean setMissingInputRequirements(Map inputs) throws ObolException {return false;}
	public void startExecution() {}
	public void continueExecution() {}
	public int getStatus() {return 0;}
	public int waitForStatus(int mask) {return 0;}
	public int[] getCurrentPosition() {return null;}
	public LoadedScriptInfo getScriptInfo() {return null;}
	/** called by the parser at an [input X] whose X has no value, after setRunningStatus(false) */
	public void inputRequired() {}
}
