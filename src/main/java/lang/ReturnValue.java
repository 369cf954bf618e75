package lang;

/**
 * A value handed back to the caller of a script (see ScriptHandle.getSymbol()).
 */
public interface ReturnValue
{
	/** the value itself */
	public Object getValue();

	/** printable form of the value */
	public String dumpValue();
}
