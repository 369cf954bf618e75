/*
 * A format exception subtype, created with or without a message.
 */
package format;

public class NoSuchFormatException extends FormatException {
    public NoSuchFormatException() {
        super();
    }
    
    public NoSuchFormatException(String message) {
        super(message);
    }
}
