/*
 * Checked ObolException subtype for failed matches; MatchTimeoutException extends it.
 */
package matcher;

import lang.ObolException;

/**
 * Thrown when a message cannot match an expression.
 */
public class MismatchException extends ObolException
{
	public MismatchException()
		{super();}
	public MismatchException(String details)
		{super(details);}
}
