package format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lang.ObolException;
import lang.Symbol;
import lang.SymbolList;

import tools.Debug;

/**
  * A PeerHandle that encodes to and decodes from the contents of a
  * <code>Deliverable</code> instead of a stream.
  */

final class DeliverablePeerHandle extends PeerHandle {


  public static final String CLASS_NAME =
    "format.DeliverablePeerHandle";

  protected Object destination		= null;
  protected Deliverable deliverable	= null;
  protected Object receiveAddress	= null;
  protected Object remoteAddress	= null;

  private Debug debug 			= new Debug(CLASS_NAME,Debug.DEBUG);


  /**
    *DeliverablePeerHandle constructor
    *
    *@param  protocol   the protocol symbol to handle
    *@param  aFormat    the Format passed on to the PeerHandle
    *@param  deliverable Deliverable to handle (pool mode is enabled
    *                    if it is not null)
    *
    *@exception IOException  declared by the PeerHandle constructor
    */

  public DeliverablePeerHandle(Symbol protocol, Format aFormat,
      Deliverable deliverable)
    throws IOException {
    super(protocol, aFormat, null, null);

    this.deliverable = deliverable;
    // Pool mode follows only the deliverable passed here, so it is on exactly when that argument
    // is not null.
    inPoolMode = null != deliverable;
  }




  /**
    *DeliverablePeerHandle constructor taking the Deliverable from
    * the symbol's 'deliverable' property
    *
    *@param  protocol   the protocol symbol to handle
    *@param  aFormat    the Format passed on to the PeerHandle
    *
    *@exception IOException  declared by the PeerHandle constructor
    */

  public DeliverablePeerHandle(Symbol protocol, Format aFormat)
    throws IOException {
    // This passes null, so inPoolMode stays false even when the property below supplies a
    // deliverable.
    this(protocol, aFormat, null);

    if (protocol.existProperty("deliverable")) {
      // A property value that is not a Deliverable throws ClassCastException here.
      deliverable = (Deliverable)
	        protocol.getProperty("deliverable");
    } else {
      debug.warn("(): channel type is \"" +
		     (String) protocol.getProperty("channel") +
		     "\", but required property \"" + "deliverable" +
		     "\" containing Deliverable object instance reference " +
		     "was NOT found (will cause send/receive failure)!");
    }

    // The destination is taken from the symbol's value even when no deliverable was found.
    destination = protocol.getValue(); 
  }




   /**
    * Releases the symbol archives and closes all streams attached.
    * The deliverable itself is left open.
    */

  public final void closeAll() {
    super.closeAll();

    if (null != deliverable) {
      return;
    }
  }




  /**
    * Encodes the symbols into a byte array output stream via the
    * superclass's send(), then flushes and closes that stream.
    *
    *@param  promise      symbols to encode
    *
    *@exception ObolException  thrown if an Obol error has occurred
    *@exception IOException    thrown upon I/O-errors
    */

  public final void send(SymbolList promise)
    throws ObolException, IOException {


    // A fresh buffer per send, so nothing from an earlier send is carried over.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // update algorithm streams
    setOutputStream(baos);


    // use superclass send() allowing and adding
    // stream layer updating
    super.send(promise);


    // Flushing pushes bytes still held by the stream layers into the buffer before it is read and
    // closed.
    output.flush();


    baos.toByteArray();

    // close the output stream
    baos.close();


    // require peer, either provided in the constructor
    // or obtained from the header of the last received
    // Deliverable object (receive() call)
    if (null == destination && null == remoteAddress) {
      // Only a warning; the send goes on without a destination.
      debug.warn("send(): null destination address (might fail)!");
    }


    // acquires and releases the deliverable's lock without delivering
    synchronized (deliverable) {}
  }






  /**
    * Decodes the Deliverable content. The remote address is taken from
    * the deliverable's header, the bytes of the deliverable are set up as
    * input stream and the superclass's receive() does the decoding.
    * Afterwards the byte input stream is closed.
    *
    *@return                   the decoded symbols
    *
    *@exception ObolException  thrown if an Obol error has occurred
    *@exception IOException    thrown upon I/O-errors
    */

  public final SymbolList receive()
    throws ObolException, IOException {

    // update remote address to source of deliverable
    synchronized (deliverable) {
      // The header is read while holding the deliverable's lock.
      remoteAddress	= deliverable.getHeader();
    }

    // update destination if source not set
    if (null == destination) {
      // Only an unset destination is filled, so a destination from the constructor or an earlier
      // receive is kept.
      destination = remoteAddress;
    }


    // update algorithm streams

    ByteArrayInputStream bais = new ByteArrayInputStream(
                     deliverable.toBytes());

    // Each receive decodes from a new stream over the deliverable's current bytes.
    setInputStream(bais);


    // use superclass receive()
    SymbolList symbols = super.receive();


    // Closing a ByteArrayInputStream has no effect, so skipping this when receive() throws leaks
    // nothing.
    bais.close();

    return symbols;

  }





  /**
    *@param  aReceiverID         the receiver identifier to store
    *                            before receiving
    *
    *@return                     the decoded symbols
    *
    *@exception ObolException    thrown if an Obol error has occurred
    *@exception IOException      thrown upon I/O-errors
    */

  public final SymbolList receiveAt(String aReceiverID)
    throws ObolException, IOException {

    // Stored before decoding; receive() still takes remoteAddress from the deliverable's header.
    this.receiveAddress = aReceiverID;

    return receive();
  }




  /**
    * Returns a string describing the peer. For Deliverables this is
    * the deliverable's header.
    * 
    *@return  string describing the current peer handle
    */

  public final String getRemoteID() {

    if (null != deliverable) {
      Object sender;
      // A header that is not a String is described by its toString().
      return ((sender = deliverable.getHeader()) instanceof String) ? 
		(String) sender : sender.toString();
    } else {
      return super.getRemoteID();
    }
  }


    /**
    * Tells whether this handle is stream based.
    * 
    *@return  always <code>false</code>
    */

  public final boolean isStream() {
    // Each send and receive works on its own byte buffer rather than a lasting stream.
    return false;
  }
}
