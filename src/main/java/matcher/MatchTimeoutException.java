/*
 * A mismatch subtype, so catching MismatchException also catches timeouts.
 */
package matcher;

/**
 * Thrown when no match was found in the time allowed.
 */
public class MatchTimeoutException extends MismatchException
{
	public MatchTimeoutException(String details)
		{super(details);}
}
