/*
 * Hands running script code its symbol table and current value format.
 */
package lang;

import format.Format;

/**
 * What a script runs in: its symbols and the format its values are read and
 * written in.
 */
public interface Context
{
	public SymbolTable getSymbolTable();

	public Format getCurrentFormat();
}
