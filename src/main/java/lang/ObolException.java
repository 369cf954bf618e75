/*
 * Checked root that MismatchException and MatchTimeoutException extend; both constructors pass
 * straight to Exception.
 */
package lang;

/**
 * Base of all exceptions raised by the Obol runtime, its formats and its matcher.
 */
public class ObolException extends Exception
{
	public ObolException()
		{super();}
	public ObolException(String details)
		{super(details);}
}
//eof
