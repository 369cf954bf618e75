/*
 * Turns numeric arrays into lowercase hex text, big-endian per element, and builds xxd-like dumps
 * of byte arrays.
 */
package tools;

import java.lang.reflect.Array;

/**
 * Hexadecimal dumps of values.
 */
public class Hex
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/** two hex digits of the low byte of c */
	public static String byteToString(char c)
		{return "" + DIGITS[(c >> 4) & 0xf] + DIGITS[c & 0xf];}

	private static String toString(Object array, int bytesPerElement)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0, n = Array.getLength(array); i < n; i++) {
			// A char is not a Number, so it is boxed as an Integer; every other primitive array
			// boxes to a Number subclass.
			long v = ((Number) (array instanceof char[]
				? Integer.valueOf(((char[]) array)[i]) : Array.get(array, i))).longValue();
			// Writes each element's bytes high first: int 258 gives 00000102, and byte -1 gives ff
			// because only the low eight bits are kept.
			for (int b = bytesPerElement - 1; b >= 0; b--)
				buffer.append(byteToString((char) (v >> (8 * b))));
		}
		return buffer.toString();
	}

	public static String toString(byte[] bytes)
		{return toString(bytes, 1);}

	public static String toString(short[] shorts)
		{return toString(shorts, 2);}

	public static String toString(char[] chars)
		{return toString(chars, 2);}

	public static String toString(int[] ints)
		{return toString(ints, 4);}

	public static String toString(long[] longs)
		{return toString(longs, 8);}

	/** hex of a BigInteger's bytes */
	public static String toString(Object value)
		{return toString(((java.math.BigInteger) value).toByteArray());}

	/**
	 * xxd-style dump: offset, 16 bytes in hex, and their printable text, one line each
	 */
	public static String xxd(byte[] bytes)
	{
		StringBuffer buffer = new StringBuffer();
		for (int line = 0; line < bytes.length; line += 16) {
			buffer.append(String.format("%07x: ", line));
			StringBuffer text = new StringBuffer();
			for (int i = line; i < line + 16; i++) {
				if (i < bytes.length) {
					buffer.append(byteToString((char) bytes[i]));
					// Masking gives the unsigned value, so bytes of 0x80 and above print as dots
					// in the text column.
					char c = (char) (bytes[i] & 0xff);
					text.append(c >= 0x20 && c < 0x7f ? c : '.');
				} else
					buffer.append("  ");
				// A space after each odd index groups the bytes in pairs, so hello prints as 6865
				// 6c6c 6f.
				if (1 == (i & 1))
					buffer.append(' ');
			}
			buffer.append(' ').append(text).append('\n');
		}
		return buffer.toString();
	}
}
