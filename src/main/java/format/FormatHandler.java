/*
 * Abstract base for threads that handle data of one format from a remote party. The data arrives
 * through a socket, through an input/output stream pair, or through a peer handle together with
 * already received data. Each constructor checks that a source is given and, for sockets and
 * streams, that the two are not mixed. The stream and socket constructors resolve the Format
 * instance from the spec. They fill in the streams, and fill in the originator when it is missing.
 * That originator ends up in the thread's context description.
 */
package format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Base for threads handling data of a format, read from a socket, an in-/output stream pair or a peer.
 */
public abstract class FormatHandler extends FormatThreadBase
{
//---------------------------------------------------------------
// Members

	static private final String CLASS_NAME = "format.FormatHandler";

	/** This is the socket parsed from. */
	protected java.net.Socket socket = null;
	/**
	 * Name of the format; the stream and socket constructor resolves it into currentFormat, while
	 * the peer constructor only stores it.
	 */
	protected String formatSpec = null;
	/** "originator" is the remote party whose data is handled. */
	protected String originatorSpec = null;
	protected InputStream in = null;
	protected OutputStream out = null;

	protected Format currentFormat = null;
	protected long symbolCounter = 0;
	
	protected PeerHandle peerhandle = null;
	/**
	 * Incoming data handed in with a peer; only the peer constructor sets it.
	 */
	protected Object peerIncomming = null;

//---------------------------------------------------------------
// Constructors
	
	public FormatHandler(ThreadGroup group, String formatSpec, String originatorSpec, InputStream in, OutputStream out, Socket socket)
		throws IOException, FormatException
	{
		super(group);
		// At least one of in, out or socket is required, so a handler with a single stream
		// direction is accepted.
		if (null == in && null == out && null == socket)
			throw new IllegalArgumentException(CLASS_NAME + "(): no data streams nor socket set!");
		if (null == formatSpec)
			throw new IllegalArgumentException(CLASS_NAME + "(): null formatSpec!");
		// A socket and explicit streams exclude each other, so the streams always come from a
		// single source.
		if (null != socket && (null != in || null != out))
			throw new IllegalArgumentException(CLASS_NAME + "(): ambigous parameters: both socket and in-/output streams given!");
		this.formatSpec = formatSpec;
		currentFormat = FormatBase.getInstance(this.formatSpec);
		
		this.originatorSpec = originatorSpec;

		if (null != socket)
		{
			// Socket streams are taken from the PeerHandle built for this socket and format, not
			// from the socket itself.
			peerhandle = PeerHandle.getInstance(null, currentFormat, socket);
			if (null == in)
			{
				this.in = peerhandle.getInputStream();
				if (null == this.in)
					throw new IllegalArgumentException(CLASS_NAME + "(): socket has no inputstream!");
			}
			if (null == out)
			{
				this.out = peerhandle.getOutputStream();
				if (null == this.out)
					throw new IllegalArgumentException(CLASS_NAME + "(): socket has no inputstream!");
			}
			if (null == this.originatorSpec)
			{
				// Deduce the originator from the socket's remote address
				this.originatorSpec = socket.getRemoteSocketAddress().toString();
				if (null == this.originatorSpec)
					throw new IllegalArgumentException(CLASS_NAME + "(): originatorSpec not deduceable from socket!");
			}
			this.socket = socket;
		} else {
			// Without a socket, the originator must be given
			if (null == this.originatorSpec)
				throw new IllegalArgumentException(CLASS_NAME + "(): null originatorSpec!");
			// Each given stream is wrapped by FormatBase.makeBuffered, and a stream that was not
			// given stays null.
			if (null != in)
				this.in = FormatBase.makeBuffered(in);
			if (null != out)
				this.out = FormatBase.makeBuffered(out);
		}
		log.debug("format.FormatHandler(): in = " + this.in + ", out = " + this.out);
	}

	public FormatHandler(ThreadGroup group, String formatSpec, String originatorSpec, InputStream in, OutputStream out)
		throws IOException, FormatException
		{this(group, formatSpec, originatorSpec, in, out, null);}
	
	/**
	 * The originator is read from the socket before delegating, so a null socket throws
	 * NullPointerException here instead of reaching the argument checks.
	 */
	public FormatHandler(ThreadGroup group, String formatSpec, Socket socket)
		throws IOException, FormatException
		{this(group, formatSpec, socket.getRemoteSocketAddress().toString(), null, null, socket);}
		
	/**
	 * Appends the format spec and the remote originator to the base thread description.
	 */
	@Override
	protected String getThreadContextDescription()
		{return super.getThreadContextDescription() + ", format " + formatSpec + ", handling remote " + originatorSpec;}

	/**
	 * Handles data already received by a peer: stores the peer and its incoming object, and leaves
	 * in, out, socket and currentFormat unset.
	 */
	public FormatHandler(ThreadGroup group, String formatSpec, PeerHandle peer, Object incomming)
		throws IOException, FormatException
	{
		super(group);
		if (null == peer || null == incomming)
			throw new IllegalArgumentException(CLASS_NAME + "(): no peer nor incomming data reference set!");
		if (null == formatSpec)
			throw new IllegalArgumentException(CLASS_NAME + "(): null formatSpec!");
		this.formatSpec = formatSpec;
		this.peerhandle = peer;
		this.peerIncomming = incomming;
		// The peer's remote ID serves as the originator description.
		originatorSpec = peerhandle.getRemoteID();
		log.debug(CLASS_NAME + "(): originatorSpec = " + originatorSpec);
	}
}
//eof
