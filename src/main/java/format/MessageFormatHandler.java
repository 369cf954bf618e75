package format;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lang.SymbolList;

/**
 * Handler thread that reads messages from one connection, by stream or by peer handle, and adds
 * each to the runtime message pool.
 */
public class MessageFormatHandler extends FormatHandler {
    private static final String className = "format.MessageFormatHandler";

    private static ThreadGroup threadGroup = new ThreadGroup("MessageHandler");
    /**
     * Sequence number passed as numberInSession. It is post-incremented, so the first message is
     * numbered 0.
     */
    private long messageCounter = 0;

    public MessageFormatHandler(String formatName, String hostPort,
      InputStream in, OutputStream out, Socket socket) 
      throws IOException, FormatException
    {
        super(threadGroup, formatName, hostPort, in, out, socket);
    }

    public MessageFormatHandler(String formatName, String hostPort,
      InputStream in, OutputStream out) 
      throws IOException, FormatException
    {
        super(threadGroup, formatName, hostPort, in, out);
    }

    public MessageFormatHandler(String formatName, Socket socket) 
      throws IOException, FormatException
    {
        super(threadGroup, formatName, socket);
        log.debug(className + "(): sock = " + socket);
    }

    public MessageFormatHandler(String formatName,  PeerHandle peerHandle,
      Object inboundPeer)
      throws IOException, FormatException
    {
        super(threadGroup, formatName, peerHandle, inboundPeer);
        log.debug(className + "(): peer mode ");
    }

    @Override
    protected boolean handleIteration() {
        boolean iterate;
        
        // In peer mode the answer comes only from isStream(), not from the superclass.
        if (null != peerhandle) {
            // in peermode, handle iteration only if this is a streaming peerHandle
            iterate = peerhandle.isStream();
        } else {
            iterate = super.handleIteration();
        }
        return iterate;
    }

    /** EOF is ignored: returns false. */
    @Override
    protected boolean handleEOFException(EOFException e) {
        return false;
    }
    
    @Override
    protected void process() 
      throws Exception
    {
        SymbolList message = null;

        // Stream and socket mode read from in (in socket mode the peer handle's own stream), peer
        // mode from the peer handle. Neither set throws.
        if (null != in) {
            // in message/socket mode, not peer mode
            message = currentFormat.convert(this.in);
        } else if (null != peerhandle) {
            // in peer mode, not message mode
            message = peerhandle.receive(peerIncomming);
        } else {
            // neither in nor peer is set
            throw new RuntimeException(className + ".process(): ambigous mode selection!");
        }

        log.debug(className + ".process(): received " + message);
        // stream mode has no peer handle, only its format
        lang.Runtime.getInstance().getMessagePoolInstance()
          .add(message, null == peerhandle ? currentFormat : peerhandle.getFormat(), peerhandle,
            originatorSpec, messageCounter++);
    }
}
