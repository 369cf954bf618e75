package format;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import lang.ObolException;
import lang.Symbol;

/**
 * Listener thread for one format at one bind address. Each process() call accepts one inbound peer
 * and starts a MessageFormatHandler thread for it. All listeners share one thread group.
 */
public class FormatListener extends FormatThreadBase {
    private static final String className = "format.FormatListener";
    
    // configuration info
    private String  bindAddress     = null;
    private String  formatName      = null;
	/**
	 * 1000 * 10 = 10000. It is passed to setReceiveTimeout before every accept, so a new value
	 * takes effect from the next accept.
	 */
	private int	    incomingTimeout = 1000 * 10;
    private String  listenerType    = null;

    private Map options      = null;
    private Symbol  selfSymbol = null;
    
    private PeerHandle   peerHandle   = null;

    private static ThreadGroup threadGroup = new ThreadGroup("FormatListener");

    
    /**
     * Construct a new FormatListener for the given format at the specified
     * address.
     * 
     * throws IllegalArgumentException if the "pool-type" option is not
     * "message", the one pool type that has a handler.
     */
    public FormatListener(String bindAddress, String formatName, Map options) 
      throws IOException, ObolException
   {
        super(threadGroup);
        this.bindAddress = bindAddress;
        this.formatName = formatName;
        this.options = options;

        // create a Symbol for "self"
        selfSymbol = new Symbol("<" + formatName + " listener self @ " + bindAddress + ">");

        /// set pool-type
        String listenerTypeLocal = "message";
        // With null options, the pool type stays "message" and the self symbol gets no option
        // properties.
        if (null != options) {
            if (this.options.containsKey("pool-type")) {
                // The value is lowercased, so "Message" passes the check below. A value that is not
                // a String throws ClassCastException.
                listenerTypeLocal = ((String)this.options.get("pool-type")).toLowerCase();
            }

            // set self symbol properties from options
            for (String prop : (Set<String>)options.keySet()) {
                // Every option, "pool-type" included, is copied onto the self symbol as a
                // property.
                selfSymbol.setProperty(prop, options.get(prop));
            }
        }
        if (!"message".equals(listenerTypeLocal)) {
            throw new IllegalArgumentException(className + "(): Unsupported type \"" 
              + listenerTypeLocal + "\"!");
        } else {
            this.listenerType = listenerTypeLocal;
        }


        // setup self Symbol
        // -- default to type host if not set
        if (null == selfSymbol.getType()) {
            // This runs after the option properties are copied, so it sets "host" only while
            // getType() still returns null.
            selfSymbol.setProperty("type", "host");
        }

        // -- initialize peerHandle itself
        peerHandle = PeerHandle.getInstancePoolMode(selfSymbol, 
          FormatBase.getInstance(formatName));

        log.info(className + "(): " + listenerType + "-handler for \"" 
          + this.formatName + "\", at " + this.bindAddress);
    }
    
    /**
     * Returns the previous timeout so callers can restore it.
     */
    public int setIncommingTimeout(int timeout) {
		int prev = this.incomingTimeout;
		this.incomingTimeout = timeout;
		return prev;
	}
    
    /**
     * Returns context description, for debugging purposes.
     */
    @Override
    protected String getThreadContextDescription() {
        return super.getThreadContextDescription() 
          + ", format " + formatName
          + ", bound to " + bindAddress;
    }
    
    /**
     * Accepts one inbound connection for this listener's format and starts
     * a handler thread for it.
     */
    @Override
    protected void process() 
      throws Exception
    {
        peerHandle.setReceiveTimeout(incomingTimeout);
		Object inboundPeer = peerHandle.accept(bindAddress);
        log.info(className + ".process(): got connection from "
          + peerHandle.getRemoteID());

        if ("message".equals(listenerType)) {
            // start message-mode handler thread
            MessageFormatHandler handler =
              new MessageFormatHandler(formatName, 
                PeerHandle.getInstance(formatName, inboundPeer), inboundPeer);
            handler.start();
            
        } else {
            throw new RuntimeException(className + "process(): Unsupported listenerType \"" 
              + listenerType + "\" (should not get past check in constructor!)!");
        }
    }
}
