package format;

import lang.ObolException;

/**
 * Thrown when a format is involved which can't handle what it's asked to do.
 *
 */
public class FormatException extends ObolException
{
	/**
	 * Both constructors pass straight to ObolException; details is the message.
	 */
	public FormatException()
		{super();}
	public FormatException(String details)
		{super(details);}
}
//eof
