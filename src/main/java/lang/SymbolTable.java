/*
 * Interns symbols by name in creation order and supports nested rollback. transactionInit() pushes
 * a snapshot, and each init must be closed by exactly one commit or abort, in last-in first-out
 * order.
 */
package lang;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The symbols of one script, by name. Matching sets values straight on the
 * Symbol objects, so a transaction records value, properties and forced
 * state of every symbol at transactionInit(); transactionAbort() puts them
 * back, transactionCommit() keeps them. Transactions nest.
 */
public class SymbolTable
{
	private Map symbols = new LinkedHashMap();
	/** one saved state (Symbol -> Object[]) per open transaction */
	private Stack transactions = new Stack();

	/**
	 * @return the symbol of that name, interned on first use
	 */
	public synchronized Symbol getSymbol(String name)
	{
		// Every lookup of a name creates the symbol, even a read; use exists() to test without
		// adding.
		Symbol symbol = (Symbol) symbols.get(name);
		if (null == symbol) {
			symbol = new Symbol(name);
			symbols.put(name, symbol);
		}
		return symbol;
	}

	/**
	 * @return the table's symbol of the same name
	 */
	public Symbol getSymbol(Symbol symbol)
		{return getSymbol(symbol.getName());}

	public synchronized boolean exists(Symbol symbol)
		{return symbols.containsKey(symbol.getName());}

	/**
	 * force a symbol: an anonymous one may be assigned again by the next match
	 */
	public void force(Symbol symbol)
	{
		symbol.setForcedState(true);
		symbol.incrementForcedCount();
	}

	public synchronized void transactionInit()
	{
		Map saved = new HashMap();
		// Only symbols that exist now are saved; an abort leaves alone any symbol interned later.
		for (Iterator i = symbols.values().iterator(); i.hasNext(); ) {
			Symbol s = (Symbol) i.next();
			// Properties are copied into a new Hashtable, so later changes to the symbol do not
			// alter the snapshot.
			Map props = s.getProperties();
			saved.put(s, new Object[] {s.getValue(),
				null == props ? null : new Hashtable(props),
				Boolean.valueOf(s.getForcedState())});
		}
		transactions.push(saved);
	}

	/**
	 * Discards the newest snapshot and keeps the current values; an enclosing abort still restores
	 * its own, older snapshot.
	 */
	public synchronized void transactionCommit()
		{transactions.pop();}

	public synchronized void transactionAbort()
	{
		Map saved = (Map) transactions.pop();
		for (Iterator i = saved.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			Symbol s = (Symbol) e.getKey();
			Object[] state = (Object[]) e.getValue();
			s.setValue(state[0]);
			// Properties are emptied first so any added during the transaction are dropped; a null
			// snapshot leaves them empty.
			s.deleteAllProperties(true);
			if (null != state[1])
				s.getProperties().putAll((Map) state[1]);
			s.setForcedState(((Boolean) state[2]).booleanValue());
		}
	}
}
