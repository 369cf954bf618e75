package tools;

/**
 * Base64 as used by scripts (|...| data) and script arguments.
 */
public class Base64
{
	/**
	 * @return the bytes encoded in text; white space is ignored
	 */
	public static byte[] decode(String text)
		{return java.util.Base64.getMimeDecoder().decode(text);}
}
