/*
 * Tests expr matching of a two-element message, the string foo followed by the number 7, against
 * patterns of literals, anonymous symbols and a signature verification, in both ordered and
 * unordered mode. Anonymous symbols come from the context's symbol table, so each test reads the
 * bindings back from that table after match. A failed unordered match must leave those symbols as
 * they were before.
 */
package matcher;

import format.FormatBase;

import java.math.BigInteger;

import lang.SimpleContext;
import lang.Symbol;
import lang.SymbolList;
import lang.SymbolTable;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExprTest
{
	/**
	 * Builds an unnamed symbol carrying a value and a type property, which is the form both
	 * message elements and pattern literals take here.
	 */
	private static Symbol literal(Object value, String type)
	{
		Symbol s = new Symbol(null, value);
		s.setProperty("type", type);
		return s;
	}

	/**
	 * Builds the message with two typed elements: the string foo, then the number 7.
	 */
	private static SymbolList message()
	{
		return SymbolList.buildSymbolList(new Object[] {
			literal("foo", "string"), literal(new BigInteger("7"), "number")});
	}

	@Test
	public void orderedAndUnorderedMatchAssignAnonymousSymbols() throws Exception
	{
		SimpleContext ctx = new SimpleContext(FormatBase.getInstance("serialization"));
		SymbolTable table = ctx.getSymbolTable();

		expr ordered = new expr();
		ordered.addSymbolMatch(literal("foo", "string"));
		ordered.addAnonymousMatchOrAssign(table.getSymbol("*n"));
		// In ordered mode the literal consumes foo and *n receives 7.
		assertTrue(ordered.match(message(), ctx));
		assertEquals(new BigInteger("7"), table.getSymbol("*n").getValue());

		// the literal stands second in the pattern, first in the message
		expr unordered = new expr();
		unordered.addAnonymousMatchOrAssign(table.getSymbol("*m"));
		unordered.addSymbolMatch(literal("foo", "string"));
		// With ordering off, the match succeeds even though the pattern and the message put the
		// elements in different positions.
		unordered.setOrderedMatchState(false);
		assertTrue(unordered.match(message(), ctx));
		assertEquals(new BigInteger("7"), table.getSymbol("*m").getValue());
	}

	@Test
	public void failedUnorderedMatchLeavesNoValueBehind() throws Exception
	{
		SimpleContext ctx = new SimpleContext(FormatBase.getInstance("serialization"));
		SymbolTable table = ctx.getSymbolTable();
		expr e = new expr();
		Symbol bound = table.getSymbol("*y");
		bound.setValue("zzz");
		bound.setProperty("type", "string");
		// *x is assigned in each ordering before *y fails to match
		e.addAnonymousMatchOrAssign(table.getSymbol("*x"));
		e.addAnonymousMatchOrAssign(bound);
		e.setOrderedMatchState(false);
		// *y is bound to zzz, which neither element equals, so every pairing fails.
		assertFalse(e.match(message(), ctx));
		assertNull(table.getSymbol("*x").getValue());
		// Both the value and the type of *x must be cleared, not only the value.
		assertNull(table.getSymbol("*x").getType());
	}

	@Test
	public void unorderedAnonymousTakesTheElementBesideTheSignature() throws Exception
	{
		FormatBase f = (FormatBase) FormatBase.getInstance("serialization");
		SimpleContext ctx = new SimpleContext(f);
		// Generates a 128-bit AES shared key through the format, then signs a one-element list
		// holding foo with it.
		Symbol k = (Symbol) f.generate(new Object[] {"shared-key", "AES", new BigInteger("128")}, ctx, true)[0];
		byte[] sig = f.sign(k, SymbolList.buildSymbolList(new Object[] {literal("foo", "string")}));
		// *a (verify k "foo") against (signature "bar"): *a must take "bar", not the signature
		expr e = new expr();
		e.addAnonymousMatchOrAssign(ctx.getSymbolTable().getSymbol("*a"));
		e.addVerification(null, k, SymbolList.buildSymbolList(new Object[] {literal("foo", "string")}));
		e.setOrderedMatchState(false);
		// The message holds the signature, typed binary, followed by bar; the verification
		// consumes the signature, which leaves bar for *a.
		assertTrue(e.match(SymbolList.buildSymbolList(new Object[] {literal(sig, "binary"), literal("bar", "string")}), ctx));
		assertEquals("bar", ctx.getSymbolTable().getSymbol("*a").getValue());
	}
}
