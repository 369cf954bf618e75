/*
 * Runs real TCP connections and stream handlers against the runtime's shared MessagePool. A
 * FormatListener accepts on a free local port and a client-side MessageFormatHandler reads
 * replies. Messages written as raw format bytes must come out of the pool bound to anonymous
 * symbols, carrying the sender's peer handle so that a reply goes back over the same connection.
 * Handler threads are found by their thread group name, which lets the test check that closing the
 * connection ends exactly the handlers it started while the listener keeps running. Other tests
 * cover stream and accepted-socket handlers, a refused pool-type option and a receive that times
 * out.
 */
package format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lang.ScriptHandle;
import lang.SimpleContext;
import lang.Symbol;
import lang.SymbolList;

import matcher.expr;

import org.junit.Test;

import static org.junit.Assert.*;

public class NetworkTest
{
	/**
	 * Reads a bound value as a string in whichever form the handler delivered it: byte arrays are
	 * decoded with the platform charset, and anything else must already be a String or the cast
	 * throws.
	 */
	private static String text(Symbol s)
	{
		Object v = s.getValue();
		return v instanceof byte[] ? new String((byte[]) v) : (String) v;
	}

	private static SymbolList strings(String[] values)
	{
		SymbolList list = new SymbolList();
		for (int i = 0; i < values.length; i++) {
			Symbol s = new Symbol(null, values[i]);
			s.setProperty("type", "string");
			list.add(s);
		}
		return list;
	}

	/** Waits in the pool for a message of size elements, bound to *0, *1 ... of ctx. */
	private static expr waitFor(MessagePool pool, SimpleContext ctx, int size) throws Exception
	{
		// Builds a pattern of size anonymous match-or-assign symbols and waits up to 5000 ms; the
		// returned expr keeps the from hint of the matched message.
		expr e = new expr();
		for (int i = 0; i < size; i++)
			e.addAnonymousMatchOrAssign(ctx.getSymbolTable().getSymbol("*" + i));
		Map options = new HashMap();
		options.put("timeout", "5000");
		assertTrue(pool.waitFor(e, ctx, options));
		return e;
	}

	/**
	 * Asks the system for an unused port by binding port 0 and closing the socket again, so the
	 * listener can bind that number next.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The null check is needed because a thread that has terminated reports no thread group.
	 */
	private static Set liveHandlers()
	{
		Set live = new HashSet();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && null != t.getThreadGroup() && "MessageHandler".equals(t.getThreadGroup().getName()))
				live.add(t);
		return live;
	}

	/**
	 * Runs the whole round trip for one format name; each call uses its own port and listener, but
	 * all calls share the runtime's pool.
	 */
	private void connection(String formatName) throws Exception
	{
		MessagePool pool = lang.Runtime.getInstance().getMessagePoolInstance();
		Format fmt = FormatBase.getInstance(formatName);
		int port = freePort();
		FormatListener listener = new FormatListener("127.0.0.1:" + port, formatName, null);
		// With a 100 ms incoming timeout, the 350 ms sleep below spans about three accept
		// timeouts.
		listener.setIncommingTimeout(100);
		listener.start();
		// the listener must live through several accept timeouts
		Thread.sleep(350);
		assertTrue(listener.isAlive());

		// Taken before connecting, so the handlers this connection starts can be isolated later by
		// set difference.
		Set before = liveHandlers();
		Symbol host = new Symbol("peer", "127.0.0.1:" + port);
		Socket socket = new Socket("127.0.0.1", port);
		// host is the named peer symbol for the client side; the reply pooled later must carry
		// this very object as its from hint.
		PeerHandle client = PeerHandle.getInstance(host, fmt, socket);
		new MessageFormatHandler(formatName, client, socket).start();

		// three messages in one write, so the reader gets them in one buffer fill
		ByteArrayOutputStream batch = new ByteArrayOutputStream();
		// A peer handle on a byte buffer serializes the one-letter messages "a", "b" and "c"
		// (substring i to i+1 of "abc") without a network, so all three can be written to the
		// socket together.
		PeerHandle batcher = PeerHandle.getInstance(fmt, null, batch);
		for (int i = 0; i < 3; i++)
			batcher.send(strings(new String[] {"abc".substring(i, i + 1)}));
		client.getOutputStream().write(batch.toByteArray());
		client.getOutputStream().flush();

		Set got = new HashSet();
		expr last = null;
		// Each receive uses a fresh context so that *0 starts unbound; arrival order is not
		// checked, only that the three letters each come out once.
		for (int i = 0; i < 3; i++) {
			SimpleContext ctx = new SimpleContext(fmt);
			last = waitFor(pool, ctx, 1);
			got.add(text(ctx.getSymbolTable().getSymbol("*0")));
		}
		assertEquals(new HashSet(Arrays.asList(new String[] {"a", "b", "c"})), got);

		// the anonymous sender answers over the connection the message came in on
		Symbol from = last.getFromHint();
		assertTrue(from.getValue().toString().startsWith("127.0.0.1:"));
		((PeerHandle) from.getProperty("peerhandle")).send(strings(new String[] {"pong", "x"}));
		SimpleContext ctx = new SimpleContext(fmt);
		expr answer = waitFor(pool, ctx, 2);
		assertEquals("pong", text(ctx.getSymbolTable().getSymbol("*0")));
		// assertSame rather than assertEquals: the reply must be attributed to the exact host
		// symbol given to PeerHandle.getInstance.
		assertSame(host, answer.getFromHint());

		// both handlers end once the connection is gone, the listener goes on
		Set mine = liveHandlers();
		mine.removeAll(before);
		// The connection added two handler threads: the one started above and one on the listener
		// side.
		assertEquals(2, mine.size());
		client.closeAll();
		// Polls every 50 ms for up to 3 s, dropping threads that have ended; any still left fail
		// the equality check.
		long stop = System.currentTimeMillis() + 3000;
		while (!mine.isEmpty() && System.currentTimeMillis() < stop) {
			Thread.sleep(50);
			mine.retainAll(liveHandlers());
		}
		assertEquals(new HashSet(), mine);
		assertTrue(listener.isAlive());
	}

	@Test
	public void messagesInARowOverOneConnectionInBothFormats() throws Exception
	{
		// The same scenario must hold for both the serialization and the spki format.
		connection("serialization");
		connection("spki");
	}

	@Test
	public void handlersOnAStreamAndOnAnAcceptedSocketDeliverToThePool() throws Exception
	{
		MessagePool pool = lang.Runtime.getInstance().getMessagePoolInstance();
		Format fmt = FormatBase.getInstance("serialization");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serializes one message into bytes, which the stream-based handler below then reads as if
		// they had arrived over a connection.
		PeerHandle.getInstance(fmt, null, bytes).send(strings(new String[] {"streamed"}));
		new MessageFormatHandler("serialization", "a stream", new ByteArrayInputStream(bytes.toByteArray()), null).start();
		SimpleContext ctx = new SimpleContext(fmt);
		waitFor(pool, ctx, 1);
		assertEquals("streamed", text(ctx.getSymbolTable().getSymbol("*0")));

		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		// The handler built on the accepted socket is the receiving side; the client socket only
		// sends, through a peer handle that has no host symbol.
		new MessageFormatHandler("serialization", server.accept()).start();
		PeerHandle.getInstance(null, fmt, client).send(strings(new String[] {"over a socket"}));
		ctx = new SimpleContext(fmt);
		waitFor(pool, ctx, 1);
		assertEquals("over a socket", text(ctx.getSymbolTable().getSymbol("*0")));
		client.close();
		server.close();
	}

	@Test
	public void aListenerWithNoHandlerForItsPoolTypeIsRefused() throws Exception
	{
		Map options = new HashMap();
		// A serialization listener given pool-type symbol must throw IllegalArgumentException from
		// its constructor.
		options.put("pool-type", "symbol");
		try {
			new FormatListener("127.0.0.1:" + freePort(), "serialization", options);
			fail("symbol pool-type accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void receiveWithoutSenderEndsInError() throws Exception
	{
		// The script's use option sets a 500 ms timeout on a receive that no message will satisfy.
		lang.Runtime.getInstance().loadScript(new ByteArrayInputStream(
			"(script \"net-wait\" [use ((timeout \"500\"))] (receive *s *r))".getBytes()));
		long start = System.currentTimeMillis();
		ScriptHandle h = lang.Runtime.getInstance().getScriptInstance("net-wait");
		h.startExecution();
		assertEquals(0x80000004, h.waitForStatus(4));
		long took = System.currentTimeMillis() - start;
		// The bounds check that the run waited about the 500 ms timeout, with 50 ms of slack
		// below, and did not hang.
		assertTrue("took " + took, 450 <= took && took < 3000);
	}
}
