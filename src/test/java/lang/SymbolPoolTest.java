/*
 * Exercises SymbolPool on a JDBC database and counts rows in its COMPONENTS table by PEERHOST to
 * see what each add stores. The pool's query for entries near a reference entry is checked with a
 * peer name, with a peer pattern, with count limits and with a time window, and again after a
 * removal. A second test shows that two pools share one table.
 */
package lang;

import static org.junit.Assert.*;

import format.Format;
import format.FormatBase;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import org.junit.Test;

/** SymbolPool with the Axion driver: add, getCloseTo and remove, and pools sharing the database. */
public class SymbolPoolTest
{
	/**
	 * Opens its own connection to the same database URL, so it sees rows written by any pool in
	 * this JVM.
	 */
	private static int rows(String peer) throws Exception
	{
		PreparedStatement count = DriverManager.getConnection("jdbc:axiondb:symbolpool")
			.prepareStatement("select count(*) from COMPONENTS where PEERHOST = ?");
		count.setString(1, peer);
		ResultSet rows = count.executeQuery();
		rows.next();
		return rows.getInt(1);
	}

	@Test
	public void closeToReturnsOnePeerWithinDistances() throws Exception
	{
		Format format = FormatBase.getInstance("serialization");
		SymbolPool pool = new SymbolPool();
		Symbol[] a = new Symbol[4], b = new Symbol[2];
		for (int i = 0; i < a.length; i++) {
			a[i] = new Symbol("a" + i, "x");
			pool.add(a[i], format, "localhost:9001");
			// Each a symbol is added twice, once without an index and once with one, yet the count
			// below stays at four, one row per symbol.
			pool.add(a[i], format, "localhost:9001", i);
		}
		for (int i = 0; i < b.length; i++) {
			b[i] = new Symbol("b" + i, "y");
			pool.add(b[i], format, "localhost:9002", i);
		}
		assertEquals(a.length, rows("localhost:9001"));

		SymbolPoolEntry ref = pool.get(a[0]);
		// For peer localhost:9001 with arguments 2 and 1 and a 60000 window, exactly a0 and a1
		// come back.
		SymbolList close = pool.getCloseTo(ref, null, "localhost:9001", null, 2, 1, 60000);
		assertEquals(2, close.size());
		assertTrue(close.contains(a[0]) && close.contains(a[1]));
		// A pattern covering both peers, with limits of 10, returns all six symbols: four from
		// 9001 and two from 9002.
		close = pool.getCloseTo(ref, null, null, Pattern.compile("localhost:.*"), 10, 10, 60000);
		assertEquals(6, close.size());
		// A window of 0 yields null rather than an empty list.
		assertNull(pool.getCloseTo(ref, null, "localhost:9001", null, 2, 1, 0));

		assertTrue(pool.remove(a[1]));
		// A second remove of the same symbol returns false, and the same query then finds only one
		// entry.
		assertFalse(pool.remove(a[1]));
		assertEquals(1, pool.getCloseTo(ref, null, "localhost:9001", null, 2, 1, 60000).size());
	}

	@Test
	public void poolsOfOneJvmShareTheTable() throws Exception
	{
		Format format = FormatBase.getInstance("serialization");
		new SymbolPool().add(new Symbol("c", "x"), format, "localhost:9003");
		new SymbolPool().add(new Symbol("d", "x"), format, "localhost:9003");
		assertEquals(2, rows("localhost:9003"));
	}
}
