/*
 * Holds one script run's symbols and the format in use; each context starts with its own empty
 * table.
 */
package lang;

import format.Format;

/**
 * A Context with its own SymbolTable; the current format changes with the
 * script's [format NAME].
 */
public class SimpleContext implements Context
{
	private SymbolTable symbolTable = new SymbolTable();
	private Format currentFormat;

	public SimpleContext(Format format)
		{currentFormat = format;}

	public SymbolTable getSymbolTable()
		{return symbolTable;}

	public Format getCurrentFormat()
		{return currentFormat;}

	/**
	 * Replaces the format used by later conversions.
	 */
	public void setCurrentFormat(Format format)
		{currentFormat = format;}
}
