/*
 * Holds one received message in the pool together with the format it was read in, the peer handle
 * it came through (null when a stream handler read it), the sender's host and port, its number in
 * the receiving session and its creation time in milliseconds.
 */
package format;

import lang.SymbolList;

public class MessagePoolEntry {
	private long timestamp = System.currentTimeMillis(); // creation time of the entry
	
    private SymbolList   message       = null;
    private int    size;
    private Format format            = null;
    private String hostPort          = null;
    private long numberInSession = -1;
    private PeerHandle peerHandle    = null;

    public byte[] lock = new byte[1];
    /**
     * MessagePool sets this while holding the entry's monitor when it claims the entry; it is
     * volatile so the unlocked pre-check sees the change.
     */
    public volatile boolean matched = false;

    public MessagePoolEntry(SymbolList message, Format format,
		PeerHandle peerHandle, String hostPort, long recvSessionSeqNum)
	{
        this.message = message;
        message.size();

        this.format = format;

        this.peerHandle = peerHandle;

        this.hostPort = hostPort;
        
        this.numberInSession = recvSessionSeqNum;
    }

    public SymbolList getMessage() {
        return message;
    }

    public int getSize() {
        return message.size();
    }
    
    public Format getFormat() {
        return format;
    }

    public PeerHandle getPeerHandle() {
        return peerHandle;
    }

    public String getRemoteHostPort() {
        return hostPort;
    }

    /**
     * Returns the timestamp, in milliseconds since January 1, 1970 (UNIX time)
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getNumberInSession() {
        return numberInSession;
    }
}
