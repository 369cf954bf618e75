/*
 * Pairs a match-kind code with its arguments; the typed getters cast the argument at an index, so
 * a wrong kind there throws ClassCastException.
 */
package matcher;

import lang.Symbol;
import lang.SymbolList;

/**
 * One item of a match expression: its type (expr.MATCH_*) and its arguments.
 */
class MatchItem
{
	public short type;
	private Object[] args;

	public MatchItem(short type, Object[] args)
	{
		this.type = type;
		this.args = args;
	}

	public Symbol getSymbol()
		{return getSymbol(0);}

	public Symbol getSymbol(int index)
		{return (Symbol) args[index];}

	public expr getExpr(int index)
		{return (expr) args[index];}

	public SymbolList getList(int index)
		{return (SymbolList) args[index];}
}
