package lang;

import static org.junit.Assert.*;

import format.Format;
import format.FormatBase;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import org.junit.Test;

/** SymbolPool with the Axion driver: add, getCloseTo and remove. */
public class SymbolPoolTest
{
	@Test
	public void closeToReturnsOnePeerWithinDistances() throws Exception
	{
		Format format = FormatBase.getInstance("serialization");
		SymbolPool pool = new SymbolPool();
		Symbol[] a = new Symbol[4], b = new Symbol[2];
		for (int i = 0; i < a.length; i++) {
			a[i] = new Symbol("a" + i, "x");
			pool.add(a[i], format, "localhost:9001");
			pool.add(a[i], format, "localhost:9001", i);
		}
		for (int i = 0; i < b.length; i++) {
			b[i] = new Symbol("b" + i, "y");
			pool.add(b[i], format, "localhost:9002", i);
		}
		PreparedStatement count = DriverManager.getConnection("jdbc:axiondb:symbolpool")
			.prepareStatement("select count(*) from COMPONENTS where PEERHOST = ?");
		count.setString(1, "localhost:9001");
		ResultSet rows = count.executeQuery();
		rows.next();
		assertEquals(a.length, rows.getInt(1));

		SymbolPoolEntry ref = pool.get(a[0]);
		SymbolList close = pool.getCloseTo(ref, null, "localhost:9001", null, 2, 1, 60000);
		assertEquals(2, close.size());
		assertTrue(close.contains(a[0]) && close.contains(a[1]));
		close = pool.getCloseTo(ref, null, null, Pattern.compile("localhost:.*"), 10, 10, 60000);
		assertEquals(6, close.size());
		assertNull(pool.getCloseTo(ref, null, "localhost:9001", null, 2, 1, 0));

		assertTrue(pool.remove(a[1]));
		assertFalse(pool.remove(a[1]));
		assertEquals(1, pool.getCloseTo(ref, null, "localhost:9001", null, 2, 1, 60000).size());
	}
}
