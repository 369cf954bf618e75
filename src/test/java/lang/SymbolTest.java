/*
 * Checks Symbol's clone, eql and equalp on null, array and big-number values, and the text its
 * dumps produce.
 */
package lang;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

/** Symbol's copy, comparisons and dumps on values other than strings and bytes. */
public class SymbolTest
{
	private static Symbol typed(String name, Object value)
	{
		Symbol symbol = new Symbol(name, value);
		symbol.setProperty("type", "string");
		return symbol;
	}

	@Test
	public void nullValueClonesAndCompares() throws Exception
	{
		Symbol copy = (Symbol) new Symbol("x").clone();
		assertEquals("x", copy.getName());
		assertNull(copy.getValue());
		assertFalse(typed("x", null).eql(typed("y", "v")));
		assertTrue(typed("x", null).eql(typed("y", null)));
	}

	@Test
	public void dumpsArraysOfAnyType()
	{
		// Each int is dumped as eight hex digits: 1 gives 00000001 and 258 gives 00000102.
		assertEquals("\"x\" = 0000000100000102, ()", new Symbol("x", new int[] {1, 258}).dumpAll());
		assertEquals("abc", new Symbol("x", new String[] {"ab", "c"}).dumpValue());
	}

	@Test
	public void equalpComparesBigNumbersByValue()
	{
		// Scale does not count: 2.50 equals 2.5, and integer 3 equals double 3.0.
		assertTrue(new Symbol("x", new BigDecimal("2.50")).equalp(new Symbol("y", new BigDecimal("2.5"))));
		assertTrue(new Symbol("x", BigInteger.valueOf(3)).equalp(new Symbol("y", Double.valueOf(3.0))));
		assertFalse(new Symbol("x", BigInteger.valueOf(3)).equalp(new Symbol("y", new BigDecimal("3.1"))));
	}
}
