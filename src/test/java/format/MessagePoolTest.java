/*
 * Exercises how MessagePool matches pooled messages against an expr pattern under a
 * SimpleContext's symbol table. A receive that fails partway through a message must leave no
 * binding behind. Candidates gathered for a pattern are chosen one at a time, and the rest go back
 * to the pool. Equal messages must each be delivered to exactly one receive. Each test fills a
 * fresh pool through add, then drives either waitFor or the gatherCandidates and chooseCandidate
 * pair.
 */
package format;

import lang.SimpleContext;
import lang.Symbol;
import lang.SymbolList;
import lang.SymbolTable;

import matcher.expr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class MessagePoolTest
{
	/**
	 * Pools a message built from the given objects with a peer handle made from the format alone
	 * and the sender string "localhost:<i>", so every added message has a distinct origin; i is
	 * also passed as the last argument.
	 */
	private static void add(MessagePool pool, Format fmt, Object[] message, int i) throws Exception
	{
		pool.add(SymbolList.buildSymbolList(message), fmt, PeerHandle.getInstance(fmt, null, null), "localhost:" + i, i);
	}

	@Test
	public void aMessageThatFailsHalfwayBindsNothing() throws Exception
	{
		Format fmt = FormatBase.getInstance("serialization");
		SimpleContext ctx = new SimpleContext(fmt);
		MessagePool pool = new MessagePool();
		add(pool, fmt, new Object[] {"a", "bar"}, 0);
		add(pool, fmt, new Object[] {"b", "foo"}, 1);
		Symbol x = ctx.getSymbolTable().getSymbol("*x");
		Symbol foo = new Symbol(null, "foo");
		foo.setProperty("type", "string");
		// (receive from *x "foo"): *x took "a" from the first message before "bar" failed
		expr e = new expr();
		e.addAnonymousMatchOrAssign(x);
		e.addSymbolMatch(foo);
		Map options = new HashMap();
		options.put("timeout", "500");
		// Passes only if the assignment made while trying the first message is undone, so that *x
		// can take "b" from the second message instead.
		assertTrue(pool.waitFor(e, ctx, options));
		assertEquals("b", x.getValue());
	}

	@Test
	public void gatheredCandidatesAreChosenAndTheRestReleased() throws Exception
	{
		Format fmt = FormatBase.getInstance("serialization");
		SimpleContext ctx = new SimpleContext(fmt);
		SymbolTable table = ctx.getSymbolTable();
		MessagePool pool = new MessagePool();
		for (int i = 0; i < 3; i++)
			add(pool, fmt, new Object[] {"ping"}, i);
		Symbol x = table.getSymbol("*x");
		Symbol y = table.getSymbol("y");
		expr e = new expr();
		e.addAnonymousMatchOrAssign(x);

		// a caller's own transaction is the one its abort undoes
		table.transactionInit();
		y.setValue("set after init");
		// Gathering must leave *x unbound, because binding happens only when chooseCandidate picks
		// index 1 of the three candidates.
		List candidates = pool.gatherCandidates(e, ctx);
		assertEquals(3, candidates.size());
		assertNull(x.getValue());
		assertTrue(pool.chooseCandidate(e, ctx, candidates, 1));
		assertEquals("ping", x.getValue());
		// Aborting the caller's transaction must undo both y, set after init, and the *x binding
		// made by chooseCandidate, so the choice did not commit its binding on its own.
		table.transactionAbort();
		assertNull(y.getValue());
		assertNull(x.getValue());

		// the two released are in the pool again, the chosen one is gone
		assertEquals(2, pool.gatherCandidates(e, ctx).size());
	}

	@Test
	public void identicalMessagesAreEachReceivedOnce() throws Exception
	{
		Format fmt = FormatBase.getInstance("serialization");
		SimpleContext ctx = new SimpleContext(fmt);
		MessagePool pool = new MessagePool();
		for (int i = 0; i < 2; i++)
			add(pool, fmt, new Object[] {"ping"}, i);
		Map options = new HashMap();
		options.put("timeout", "500");
		// Each pass uses a new anonymous symbol, *x0 and then *x1, so the second receive starts
		// unbound and can only succeed if one message is still in the pool.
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
