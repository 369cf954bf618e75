/*
 * Covers two things. PermutableList must step through every ordering of its elements exactly once.
 * SymbolTable must restore symbol values, properties and forced state when nested transactions are
 * aborted.
 */
package lang;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class PermutableListTest
{
	@Test
	public void walksEveryOrderingOnceStartingWithTheOriginal()
	{
		PermutableList list = new PermutableList(Arrays.asList(new Object[] {"c", "a", "b"}));
		// Permutation has to be enabled first; the first nextPermutation then yields the original
		// order c, a, b unchanged.
		list.enablePermutation();
		Set seen = new HashSet();
		assertTrue(list.nextPermutation());
		assertEquals(Arrays.asList(new Object[] {"c", "a", "b"}), list);
		seen.add(list.toString());
		while (list.hasNextPermutation()) {
			assertTrue(list.nextPermutation());
			assertTrue("repeated " + list, seen.add(list.toString()));
		}
		// Three elements give 3! = 6 distinct orderings; once these are used up, nextPermutation
		// returns false.
		assertEquals(6, seen.size());
		assertFalse(list.nextPermutation());
	}

	@Test
	public void nestedAbortRestoresValuePropertiesAndForcedState()
	{
		SymbolTable table = new SymbolTable();
		Symbol a = table.getSymbol("*a");
		a.setValue("old");
		table.force(a);
		table.transactionInit();
		a.setValue("outer");
		a.setForcedState(false);
		table.transactionInit();
		a.setValue("inner");
		a.setProperty("type", "string");
		// The inner abort undoes only the inner value and the type property, and keeps the outer
		// value.
		table.transactionAbort();
		assertEquals("outer", a.getValue());
		assertNull(a.getType());
		table.transactionAbort();
		assertEquals("old", a.getValue());
		// The outer abort restores the value and forced state from before the first
		// transactionInit, and the table still hands out the same symbol for *a.
		assertTrue(a.getForcedState());
		assertSame(a, table.getSymbol(new Symbol("*a")));
	}
}
