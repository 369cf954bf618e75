/*
 * Exercises the cryptographic and conversion paths of FormatBase in both the serialization and
 * spki formats. Each test builds a format and a SimpleContext and generates keys through
 * generate(). It encrypts a three-value list through a cipher stream bracketed by preCrypto() and
 * postCrypto(). It checks the result by matching a decrypt or verify expression against the
 * context's symbol table. Other tests cover round trips of keys and values, eval of lisp and
 * python code, spki reading limits, and type conversion in believe().
 */
package format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import lang.SimpleContext;
import lang.Symbol;
import lang.SymbolList;

import matcher.expr;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The format paths a script takes, in both formats: encrypt/decrypt into a pattern, sign/verify,
 * keys on the wire, eval.
 */
public class FormatBaseTest
{
	/**
	 * Every crypto test loops over both names and passes the name as the assertion message, so a
	 * failure shows its format.
	 */
	private static final String[] FORMATS = { "serialization", "spki" };

	private static Symbol literal(Object value, String type)
	{
		// A null name makes an anonymous literal whose type comes only from its type property.
		Symbol s = new Symbol(null, value);
		s.setProperty("type", type);
		return s;
	}

	private static SymbolList values(String text)
	{
		// The plaintext of most tests: a string, the number 65537 and three bytes, in that order.
		return SymbolList.buildSymbolList(new Object[] {
			literal(text, "string"), literal(new BigInteger("65537"), "number"), literal(new byte[] {1, 2, 3}, "binary")});
	}

	/**
	 * Returns element index of what generate() made; for a key-pair, 0 is the public key and 1 the
	 * private one, as the signing test checks.
	 */
	private static Symbol generate(FormatBase f, SimpleContext ctx, int index, Object... spec) throws Exception
		{ return (Symbol) f.generate(spec, ctx, true)[index]; }

	private static Symbol encrypt(FormatBase f, Symbol key, SymbolList list) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Order matters: the cipher stream wraps bytes, preCrypto() comes before writing and
		// postCrypto() after, and close() flushes the cipher before bytes is read.
		OutputStream out = f.getLinkedCipherOutputStream(key, bytes);
		f.preCrypto();
		f.convert(list, out);
		f.postCrypto();
		out.close();
		return literal(bytes.toByteArray(), "binary");
	}

	/** (decrypt (KEY CIPHERTEXT) "hello" *n *b) */
	private static boolean decryptInto(SimpleContext ctx, Symbol key, Symbol cipherText, String n, String b) throws Exception
	{
		expr pattern = new expr();
		// The pattern matches only if the first decrypted value equals hello; the other two values
		// are assigned to n and b.
		pattern.addSymbolMatch(literal("hello", "string"));
		pattern.addAnonymousMatchOrAssign(ctx.getSymbolTable().getSymbol(n));
		pattern.addAnonymousMatchOrAssign(ctx.getSymbolTable().getSymbol(b));
		expr e = new expr();
		e.addDecryption(cipherText, key, pattern);
		// True only when decryption worked and the pattern matched, with the values left in ctx's
		// symbols.
		return e.matchDecryptAndVerifyOnly(ctx);
	}

	@Test
	public void encryptUnderGeneratedAesKeyDecryptsIntoPattern() throws Exception
	{
		for (String name : FORMATS)
		{
			FormatBase f = (FormatBase) FormatBase.getInstance(name);
			SimpleContext ctx = new SimpleContext(f);
			// The spec gives kind, algorithm and key size in bits.
			Symbol k = generate(f, ctx, 0, "shared-key", "AES", new BigInteger("128"));
			assertEquals("shared-key", k.getType());
			assertEquals("AES", k.getProperty("alg"));
			Symbol cipherText = encrypt(f, k, values("hello"));
			// postCrypto() must have closed the crypto state again.
			assertFalse(name, f.inCrypto());

			assertTrue(name, decryptInto(ctx, k, cipherText, "*n", "*b"));
			// Example: *n gets 65537 and *b gets the bytes 1, 2, 3 from the decrypted list.
			assertTrue(name, f.identicalElements(ctx.getSymbolTable().getSymbol("*n"), literal(new BigInteger("65537"), "number")));
			assertArrayEquals(name, new byte[] {1, 2, 3}, (byte[]) ctx.getSymbolTable().getSymbol("*b").getValue());
			assertFalse(name, f.inCrypto());
			// the random dummy frame makes equal plaintexts encrypt differently
			assertFalse(name, f.identicalElements(cipherText, encrypt(f, k, values("hello"))));
		}
	}

	@Test
	public void decryptWithWrongKeyDoesNotMatch() throws Exception
	{
		for (String name : FORMATS)
		{
			FormatBase f = (FormatBase) FormatBase.getInstance(name);
			SimpleContext ctx = new SimpleContext(f);
			Symbol k = generate(f, ctx, 0, "shared-key", "AES", new BigInteger("128"));
			Symbol other = generate(f, ctx, 0, "shared-key", "AES", new BigInteger("128"));
			// A fresh key of the same kind must give a plain non-match rather than an exception.
			assertFalse(name, decryptInto(ctx, other, encrypt(f, k, values("hello")), "*n", "*b"));
			// A failed match assigns nothing, so *n keeps its null value.
			assertNull(name, ctx.getSymbolTable().getSymbol("*n").getValue());
			assertFalse(name, f.inCrypto());
		}
	}

	@Test
	public void publicKeyEncryptionSpansSeveralRsaBlocks() throws Exception
	{
		// Three hundred h characters, too many for one RSA block.
		String text = new String(new char[300]).replace('\0', 'h');
		for (String name : FORMATS)
		{
			FormatBase f = (FormatBase) FormatBase.getInstance(name);
			SimpleContext ctx = new SimpleContext(f);
			Object[] pair = f.generate(new Object[] {"key-pair", "RSA", new BigInteger("1024")}, ctx, true);
			byte[] cipherText = (byte[]) encrypt(f, (Symbol) pair[0], values(text)).getValue();
			// A 1024-bit key gives 128-byte blocks, so longer ciphertext shows the data was split.
			assertTrue(name, cipherText.length > 128);
			// Decryption uses the private key from pair[1] and reads the list straight from the
			// cipher stream.
			InputStream in = f.getLinkedCipherInputStream((Symbol) pair[1], new ByteArrayInputStream(cipherText));
			f.preCrypto();
			assertTrue(name, f.identicalElements(f.convert(in).getSymbol(0), literal(text, "string")));
			f.postCrypto();
			in.close();
			assertFalse(name, f.inCrypto());
		}
	}

	@Test
	public void signWithPrivateKeyVerifiesWithPublicKeyOnly() throws Exception
	{
		for (String name : FORMATS)
		{
			FormatBase f = (FormatBase) FormatBase.getInstance(name);
			SimpleContext ctx = new SimpleContext(f);
			Object[] pair = f.generate(new Object[] {"key-pair", "RSA", new BigInteger("1024")}, ctx, true);
			Symbol pub = (Symbol) pair[0];
			Symbol priv = (Symbol) pair[1];
			assertEquals("public-key", pub.getType());
			assertEquals("private-key", priv.getType());
			// Signed with the private key only; verification gets the public key.
			Symbol sig = literal(f.sign(priv, values("hello")), "binary");

			expr good = new expr();
			good.addVerification(sig, pub, values("hello"));
			assertTrue(name, good.matchDecryptAndVerifyOnly(ctx));
			expr changed = new expr();
			// One changed letter must break verification.
			changed.addVerification(sig, pub, values("hellO"));
			assertFalse(name, changed.matchDecryptAndVerifyOnly(ctx));

			Symbol k = generate(f, ctx, 0, "shared-key", "AES", new BigInteger("128"));
			// With a shared AES key, sign() gives a value that verify() checks with that same key.
			byte[] mac = f.sign(k, values("hello"));
			assertTrue(name, f.verify(mac, k, values("hello")));
			assertFalse(name, f.verify(mac, k, values("hellO")));
		}
	}

	@Test
	public void keysGoOverTheWireAndComeBack() throws Exception
	{
		for (String name : FORMATS)
		{
			FormatBase f = (FormatBase) FormatBase.getInstance(name);
			SimpleContext ctx = new SimpleContext(f);
			Symbol pub = generate(f, ctx, 0, "key-pair", "RSA", new BigInteger("1024"));
			Symbol k = generate(f, ctx, 0, "shared-key", "AES", new BigInteger("128"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Both keys go out in one list and must come back as two symbols with equal type,
			// algorithm and value.
			f.convert(SymbolList.buildSymbolList(new Object[] {pub, k}), bytes);
			SymbolList back = f.convert(new ByteArrayInputStream(bytes.toByteArray()));
			assertEquals(name, 2, back.size());
			Symbol[] sent = {pub, k};
			for (int i = 0; i < 2; i++)
			{
				assertEquals(name, sent[i].getType(), back.getSymbol(i).getType());
				assertEquals(name, sent[i].getProperty("alg"), back.getSymbol(i).getProperty("alg"));
				assertTrue(name, f.identicalElements(back.getSymbol(i), sent[i]));
			}
			// the key read back decrypts what the original encrypted
			assertTrue(name, decryptInto(ctx, back.getSymbol(1), encrypt(f, k, values("hello")), "*n", "*b"));
		}
	}

	@Test
	public void evalInLispAndPythonWithSymbolArgument() throws Exception
	{
		FormatBase f = (FormatBase) FormatBase.getInstance("spki");
		SimpleContext ctx = new SimpleContext(f);
		// x is a typed number symbol in the table, passed to the code as an argument.
		Symbol x = ctx.getSymbolTable().getSymbol("x");
		x.setValue(new BigInteger("41"));
		x.setProperty("type", "number");
		// a python float is a number too; the format keeps its whole part, as for a lisp float
		for (String[] code : new String[][] {{"lisp", "(+ x 1)", "42"}, {"python", "x + 1", "42"}, {"python", "x / 2.0", "20"}})
		{
			// Example: x / 2.0 with x = 41 is 20.5, kept as 20.
			Symbol y = generate(f, ctx, 0, "eval", code[0], code[1], x);
			assertEquals(code[1], new BigInteger(code[2]), y.getValue());
			assertEquals(code[1], "number", y.getType());
		}
	}

	@Test
	public void spkiReadsALongElementAndEndsAtATruncatedOne() throws Exception
	{
		FormatBase f = (FormatBase) FormatBase.getInstance("spki");
		// One hundred thousand bytes checks that a long element survives a full spki round trip.
		byte[] big = new byte[100000];
		Arrays.fill(big, (byte) 7);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		f.convert(SymbolList.buildSymbolList(new Object[] {literal(big, "binary")}), bytes);
		assertArrayEquals(big, (byte[]) f.convert(new ByteArrayInputStream(bytes.toByteArray())).getSymbol(0).getValue());
		// the element's buffer grows with the bytes that come, not with the length it claims
		try {
			// The element claims 2147483647 bytes, which is Integer.MAX_VALUE, but only three
			// follow, so reading must end in EOFException.
			f.convert(new ByteArrayInputStream("(2147483647:abc".getBytes()));
			fail("truncated element read");
		} catch (EOFException e) {
			// expected
		}
	}

	@Test
	public void serializationReadsItsOwnValuesAndRefusesOtherClasses() throws Exception
	{
		FormatBase f = (FormatBase) FormatBase.getInstance("serialization");
		Symbol priv = generate(f, new SimpleContext(f), 1, "key-pair", "RSA", new BigInteger("1024"));
		// A string, a number, bytes, a date and an RSA private key value, each of which must read
		// back as identical.
		Object[] sent = {"hello", new BigInteger("65537"), new byte[] {1, 2}, new Date(5), priv.getValue()};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SymbolList list = SymbolList.buildSymbolList(sent);
		// A sixth, unset symbol is appended after the built list.
		list.add(new Symbol());
		f.convert(list, bytes);
		SymbolList back = f.convert(new ByteArrayInputStream(bytes.toByteArray()));
		for (int i = 0; i < sent.length; i++)
			assertTrue(String.valueOf(sent[i]), f.identicalElements(new Symbol(null, sent[i]), back.getSymbol(i)));
		// The key's type comes back on reading even though only its raw value was sent.
		assertEquals("private-key", back.getSymbol(4).getType());
		// an unset symbol comes back unset
		assertNull(back.getSymbol(5).getValue());

		// element after element from one plain stream
		bytes.reset();
		// A plain ObjectOutputStream with no Symbol wrapping, read one value per
		// convertNextSymbol() call.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject("a");
		out.writeObject(new BigInteger("2"));
		out.close();
		InputStream in = new ByteArrayInputStream(bytes.toByteArray());
		assertEquals("a", f.convertNextSymbol(in).getValue());
		assertEquals(new BigInteger("2"), f.convertNextSymbol(in).getValue());

		bytes.reset();
		// An ArrayList is written as a value but must be refused when read.
		f.convert(SymbolList.buildSymbolList(new Object[] {new ArrayList(Arrays.asList(new String[] {"a"}))}), bytes);
		try {
			f.convert(new ByteArrayInputStream(bytes.toByteArray()));
			fail("a list read");
		} catch (InvalidClassException e) {
			// expected: refused before it is made
		}
	}

	@Test
	public void believeConvertsAndRejects() throws Exception
	{
		FormatBase f = (FormatBase) FormatBase.getInstance("serialization");
		// believe() turns the string 41 into the number 41 and sets its type.
		Symbol n = f.believe(null, literal("41", "string"), new Object[] {"number"});
		assertEquals(new BigInteger("41"), n.getValue());
		assertEquals("number", n.getType());
		// A host with a port passes through unchanged.
		assertEquals("localhost:9000", f.believe(null, literal("localhost:9000", "string"), new Object[] {"host"}).getValue());
		// A host without a port, a non-numeric number and an unknown type must each throw
		// FormatException.
		for (String[] bad : new String[][] {{"localhost", "host"}, {"forty-one", "number"}, {"x", "no-such-type"}})
			try {
				f.believe(null, literal(bad[0], "string"), new Object[] {bad[1]});
				fail(bad[0] + " as " + bad[1]);
			} catch (FormatException e) {
				// expected
			}
	}
}
