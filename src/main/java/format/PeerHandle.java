/*
 * Wraps one peer connection for exchanging messages in a given Format: send() serializes a
 * SymbolList to the output and flushes it, and receive() parses the next one from the input. A
 * pool-mode handle has no streams; it binds a server socket on its first accept() and hands back
 * each inbound Socket, which getInstance(String, Object) turns into its own handle. closeAll()
 * shuts everything and marks the handle closed for isStream().
 */
package format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lang.ObolException;
import lang.Symbol;
import lang.SymbolList;

import tools.Debug;

/**
 * One connection (a socket or an in-/output stream pair) carrying messages in one format. In pool
 * mode the handle is a listener's end: accept() hands out the inbound sockets.
 */
public class PeerHandle
{
	static private final String CLASS_NAME = "format.PeerHandle";

	protected Debug log = new Debug(CLASS_NAME);

	protected Symbol symbol = null;
	protected Format format = null;
	protected InputStream input = null;
	protected OutputStream output = null;
	protected boolean inPoolMode = false;

	/** The connection of a socket handle; null for a stream handle. */
	protected Socket socket = null;
	/** Bound by the first accept() of a pool mode handle and kept for later ones. */
	protected ServerSocket serverSocket = null;
	protected int receiveTimeout = 0;
	/** "host:port" of the peer last accepted. */
	protected String remoteID = null;
	protected volatile boolean closed = false;

	public PeerHandle(Symbol symbol, Format format, InputStream in, OutputStream out) throws IOException
	{
		this.symbol = symbol;
		this.format = format;
		setInputStream(in);
		setOutputStream(out);
	}

	public static PeerHandle getInstance(Symbol symbol, Format format, Socket socket) throws IOException
	{
		// Only the output is buffered here, while the constructor buffers the input through
		// setInputStream(); this is why send() must flush.
		PeerHandle handle = new PeerHandle(symbol, format, socket.getInputStream(),
			FormatBase.makeBuffered(socket.getOutputStream()));
		handle.socket = socket;
		return handle;
	}

	public static PeerHandle getInstance(Format format, InputStream in, OutputStream out) throws IOException
		{return new PeerHandle(null, format, in, out);}

	/**
	 * The handle for an inbound peer as accept() returned it.
	 */
	public static PeerHandle getInstance(String formatName, Object inbound) throws IOException, FormatException
		{return getInstance(null, FormatBase.getInstance(formatName), (Socket) inbound);}

	public static PeerHandle getInstancePoolMode(Symbol self, Format format) throws IOException
	{
		// No streams: a pool-mode handle only accepts, and isStream() is false for it.
		PeerHandle handle = new PeerHandle(self, format, null, null);
		handle.inPoolMode = true;
		return handle;
	}

	/** Writes the message in this handle's format and flushes it. */
	public void send(SymbolList message) throws ObolException, IOException
	{
		// Locking the handle keeps messages from concurrent senders from interleaving; flushing
		// inside the lock pushes out the whole message.
		synchronized (this) {
			format.convert(message, output);
			output.flush();
		}
	}

	/** Reads the next message in this handle's format. */
	public SymbolList receive() throws ObolException, IOException
		{return format.convert(input);}

	/**
	 * Reads the next message from the inbound peer, which is this handle's own socket.
	 */
	public SymbolList receive(Object inbound) throws ObolException, IOException
		{return receive();}

	/**
	 * Waits for the next inbound connection at bindAddress ("host:port"), bound once on the first call.
	 * A receive timeout set before ends the wait with a SocketTimeoutException.
	 */
	public Object accept(String bindAddress) throws IOException
	{
		// Binding happens once; later calls reuse the socket and only refresh the timeout.
		if (null == serverSocket) {
			InetSocketAddress address = splitHostPort(bindAddress);
			ServerSocket server = new ServerSocket();
			// Set before bind(), where it takes effect, so a restart can rebind a port still in
			// TIME_WAIT.
			server.setReuseAddress(true);
			try {
				// An empty host, as in ":9000", binds the wildcard address on that port; otherwise
				// the named host's address is used.
				server.bind(0 == address.getHostString().length() ? new InetSocketAddress(address.getPort())
					: new InetSocketAddress(address.getHostString(), address.getPort()));
			} catch (IOException e) {
				// The unbound socket is closed on failure, and serverSocket stays null, so the
				// next call tries to bind again.
				server.close();
				throw e;
			}
			serverSocket = server;
			log.debug(CLASS_NAME + ".accept(): bound to " + serverSocket.getLocalSocketAddress());
		}
		// Applied on every call, so a timeout set after binding still counts; 0 waits without
		// limit.
		serverSocket.setSoTimeout(receiveTimeout);
		Socket inbound = serverSocket.accept();
		remoteID = hostPort(inbound);
		return inbound;
	}

	public void setReceiveTimeout(int ms) {receiveTimeout = ms;}

	/**
	 * "host:port" split at its last colon, unresolved; the host may be empty.
	 * @throws IllegalArgumentException when there is no colon or the port is out of range
	 * @throws NumberFormatException when the port is no number
	 */
	public static InetSocketAddress splitHostPort(String hostPort)
	{
		// The last colon splits, so "::1:8080" gives host "::1" and port 8080.
		int colon = hostPort.lastIndexOf(':');
		if (colon < 0)
			throw new IllegalArgumentException(CLASS_NAME + ": \"" + hostPort + "\" is not host:port!");
		// createUnresolved does no lookup; it throws IllegalArgumentException for a port outside 0
		// to 65535.
		return InetSocketAddress.createUnresolved(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}

	private static String hostPort(Socket s)
		{return s.getInetAddress().getHostAddress() + ":" + s.getPort();}

	/** "host:port" of the remote end, or of the peer last accepted in pool mode. */
	public String getRemoteID()
		{return null != socket ? hostPort(socket) : remoteID;}

	public Symbol getSymbol() {return symbol;}
	public Format getFormat() {return format;}
	public InputStream getInputStream() {return input;}
	public OutputStream getOutputStream() {return output;}

	/** The stream is buffered here (unless it is already), so it must be set once per connection. */
	public void setInputStream(InputStream in)
		{input = (null == in) ? null : FormatBase.makeBuffered(in);}

	public void setOutputStream(OutputStream out) {output = out;}

	/**
	 * True only for a live stream handle: not pooled, not closed, with input, and any socket still
	 * open.
	 */
	public boolean isStream()
	{
		return !inPoolMode && !closed && null != input
			&& (null == socket || !socket.isClosed());
	}

	public void closeAll()
	{
		// Set first, so threads reading the volatile flag see the handle as closed while its
		// streams shut.
		closed = true;
		// Output comes first so its buffer is flushed before the socket closes; a failure is
		// logged and the remaining ones still close.
		Object[] all = {output, input, socket, serverSocket};
		for (int i = 0; i < all.length; i++) {
			if (null == all[i])
				continue;
			try {
				((java.io.Closeable) all[i]).close();
			} catch (IOException e) {
				log.debug(CLASS_NAME + ".closeAll(): " + e);
			}
		}
	}
}
//eof
