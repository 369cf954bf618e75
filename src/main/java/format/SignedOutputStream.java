package format;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A SignedOutputStream is an <code>OutputStream</code> that can be used to 
 * byte-wise update an initialized <code>java.security.Signature</code>,
 * functioning as an intermediate OutputStream in the protocol symbol 
 * encoding stage. Alternatively, the signature could otherwise be
 * updated using simple successive 'signature.update(byte)'-calls.
 *
 * <p>
 * If the <code>Signature</code> throws a SignatureException while being
 * updated, the stream is closed and the exception is rethrown wrapped
 * into an IOException.
 */

final class SignedOutputStream extends OutputStream {

  /**
   * Holds the Signature passed in, and is null again once close() has run.
   */
  private Signature signature = null;

  /**
    *SignedOutputStream constructor
    *
    *@param  aSignature  signature to get updated
    */

  public SignedOutputStream(Signature aSignature) {
    signature = aSignature;
  }




  /**
    * Closes the stream by dropping its reference to the signature.
    *
    *@exception  java.io.IOException  declared by <code>OutputStream</code>
    */

  public final void close() throws IOException {
    // The Signature is not reset, so the caller's reference can still sign or verify.
    signature = null;
  }





  /**
   * Writes a byte <b>aByte</b> specified by its integer value to the
   * output stream.
   *
   *@param  aByte            the byte written to byte output stream
   *
   *@exception  IOException  is thrown if the signature fails to be updated
   */

  public final void write(int aByte) throws IOException {

    try {
      // Only the low 8 bits are used; a Signature that is not initialized throws
      // SignatureException.
      signature.update((byte) aByte);

    } catch (SignatureException se) {
        // Closing first leaves the stream without a signature after any failed update.
        close();
	// The SignatureException stays attached as the cause.
	throw (IOException)(new IOException(
	    "format.SignedOutputStream.write(): caught "+se).initCause(se));
    }
  }



} // end of class SignedOutputStream
