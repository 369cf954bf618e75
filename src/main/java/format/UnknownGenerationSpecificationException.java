/*
 * A FormatException subtype whose two constructors only pass through to FormatException.
 */
package format;

public class UnknownGenerationSpecificationException extends FormatException {

  public UnknownGenerationSpecificationException () { super(); }

  public UnknownGenerationSpecificationException (String msg) { super(msg); }

}
