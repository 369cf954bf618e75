package format;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * A MacOutputStream is an <code>OutputStream</code> that can be used
 * to byte-wise update an initialized <code>javax.crypto.Mac</code>
 * (Message Authentication Code). It is a simple 'wrapper' that lets the
 * <code>Mac</code> act as an intermediate <code>java.io.OutputStream</code>
 * in the protocol symbol encoding stage. Alternatively, the <code>Mac</code>
 * could be updated using simple successive 'mac.update(byte)'-calls.
 *
 * <p>
 * If the <code>Mac</code> throws an IllegalStateException while being
 * updated, the stream is closed and the exception is rethrown wrapped
 * into an IOException.
 */

final class MacOutputStream extends OutputStream {


  /**
   * Holds the Mac passed in, and is null again once close() has run.
   */
  private Mac mac = null;

  /**
    *MacOutputStream constructor
    *
    *@param  aMac       message authentication code to get updated
    */

  public MacOutputStream(Mac aMac) {
    mac = aMac;
  }




  /**
    * Closes the stream by dropping its reference to the <code>Mac</code>.
    *
    *@exception  java.io.IOException  declared by <code>OutputStream</code>
    */

  public final void close() throws IOException {
    // Only the reference is dropped; the Mac is neither reset nor finished, so the caller's own
    // reference can still compute the result.
    mac = null;
  }





  /**
    * Writes a byte <b>aByte</b> specified by its integer value to the
    * output stream.
    *
    *@param  aByte          the byte written to byte output stream
    *
    *@exception IOException  if the <code>Mac</code> is in an illegal state
    */

  public final void write(int aByte) throws IOException {

    try {
      // The cast keeps only the low 8 bits, so 0x1FF updates the Mac with 0xFF.
      mac.update((byte) aByte);

    } catch(IllegalStateException ise) {
      // Closing before rethrowing leaves the stream without a Mac after any failed update.
      close();
      // initCause keeps the IllegalStateException as the cause; the cast is needed because
      // initCause returns Throwable.
      throw (IOException)(new IOException(
	    "format.MacOutputStream.write(): caught "+ise).initCause(ise));
    }
  }



} // end of class MacOutputStream
