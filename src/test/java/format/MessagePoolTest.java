package format;

import lang.SimpleContext;
import lang.Symbol;
import lang.SymbolList;

import matcher.expr;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class MessagePoolTest
{
	@Test
	public void identicalMessagesAreEachReceivedOnce() throws Exception
	{
		Format fmt = FormatBase.getInstance("serialization");
		SimpleContext ctx = new SimpleContext(fmt);
		MessagePool pool = new MessagePool();
		for (int i = 0; i < 2; i++)
			pool.add(SymbolList.buildSymbolList(new Object[] {"ping"}), fmt,
				PeerHandle.getInstance(fmt, null, null), "localhost:" + i, i);
		Map options = new HashMap();
		options.put("timeout", "500");
		for (int i = 0; i < 2; i++) {
			Symbol x = ctx.getSymbolTable().getSymbol("*x" + i);
			expr e = new expr();
			e.addAnonymousMatchOrAssign(x);
			// the ambiguity check of the first receive must not claim the second message
			assertTrue(pool.waitFor(e, ctx, options));
			assertEquals("ping", x.getValue());
		}
	}
}
