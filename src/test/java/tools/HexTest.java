/*
 * Checks Hex formatting of bytes, shorts and a single char, its xxd dump layout, and Base64
 * decoding against fixed inputs.
 */
package tools;

import org.junit.Test;

import static org.junit.Assert.*;

public class HexTest
{
	@Test
	public void hexAndBase64OnKnownBytes()
	{
		assertEquals("00ff7f80", Hex.toString(new byte[] {0, -1, 127, -128}));
		// Each short yields four hex digits, so -1 gives ffff.
		assertEquals("0102ffff", Hex.toString(new short[] {0x0102, -1}));
		assertEquals("0a", Hex.byteToString('\n'));
		assertEquals("0000000: 6869                                     hi\n",
			Hex.xxd("hi".getBytes()));
		assertArrayEquals("hello".getBytes(), Base64.decode("aGVsbG8="));
	}
}
