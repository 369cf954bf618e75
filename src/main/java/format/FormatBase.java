/*
 * Shared machinery behind the message formats. It hands out one cached instance per format name,
 * types and converts symbol values, and generates keys, nonces, timestamps and evaluated values.
 * It also builds signing, MAC and cipher streams. Signing works by serializing a SymbolList
 * through the subclass's convert() into a stream that feeds a Signature or Mac, and encryption
 * wraps the message stream in a Cipher. A subclass must call setCryptoSpecs() before any crypto
 * call, because every spec field starts null. preCrypto() raises and postCrypto() lowers a
 * per-thread depth counter, which inCrypto() reads.
 */
package format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lang.Context;
import lang.Symbol;
import lang.SymbolList;

import tools.Debug;

/**
 * Base of SerializationFormat and SPKIFormat: the value types, generation, belief conversions,
 * keys, and the cipher, signing and MAC streams that both formats share. One instance per
 * format name (getInstance()); the crypto mode that switches on the dummy frame is kept per thread.
 */
public abstract class FormatBase implements Format
{
	private static final String CLASS_NAME = "format.FormatBase";

	/**
	 * Named after the runtime class, so a subclass's messages carry the subclass's name.
	 */
	protected Debug log = new Debug(getClass().getName());

	// format name -> the one instance
	private static final Hashtable instances = new Hashtable();

	/**
	 * One generator for every instance and thread; it feeds key generation, nonces, signing and
	 * cipher initialization.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	// shared by all formats, so each interpreter starts once per JVM
	private static Eval eval = null;

	/**
	 * Values of objs[0] that generate() understands; generateSupportedTypes() hands out a copy, so
	 * callers cannot change this array.
	 */
	private static final String[] generateTypes =
		{ "shared-key", "key-pair", "nonce", "timestamp", "eval" };

	/**
	 * Type names convertValue() accepts; believeSupportedTypes() returns a copy.
	 */
	private static final String[] believeTypes =
		{ "string", "number", "binary", "host", "uri", "timestamp", "nonce", "hash",
		  "shared-key", "public-key", "private-key" };

	// bytes of a nonce when the script gives no size
	private static final int DEFAULT_NONCE_BYTES = 16;

	// padding overhead of a PKCS#1 RSA block
	private static final int RSA_PADDING_BYTES = 11;

	/**
	 * All of these are null until setCryptoSpecs() runs, and getCipher(), sign(), verify() and the
	 * cipher streams read them directly, so that call must come first.
	 */
	private String symmetricSpec;
	private String symmetricProvider;
	private String signatureSpec;
	private String asymmetricSpec;
	private String asymmetricProvider;
	private boolean dummyFrame;
	/**
	 * When null, symmetricCipher() uses zero bytes of the cipher's block size as the IV.
	 */
	private byte[] cipherIV = null;

	// per thread: number of crypto operations entered and not yet left
	private final ThreadLocal cryptoDepth = new ThreadLocal() {
		// A one-element array, so the count can be changed in place through get() without ever
		// calling set().
		protected Object initialValue() { return new int[1]; }
	};

//------------------------------------------------------
// Instances and helpers for the formats

	/**
	 * @return the one instance of the named format ("serialization" or "spki")
	 * @throws NoSuchFormatException for any other name
	 */
	public static Format getInstance(String name) throws FormatException
	{
		// Lower-casing makes "SPKI" and "spki" share one instance; a null name matches neither
		// branch below and ends in NoSuchFormatException.
		String key = (null == name) ? "" : name.toLowerCase();
		// Lookup and creation happen under one lock, so two threads asking for the same new name
		// still get a single instance.
		synchronized (instances)
		{
			Format format = (Format) instances.get(key);
			if (null != format)
				return format;
			// A failing constructor is wrapped with its cause and nothing is cached, so a later
			// call tries again.
			try {
				if ("serialization".equals(key))
					format = new SerializationFormat();
				else if ("spki".equals(key))
					format = new SPKIFormat();
			} catch (Exception e) {
				throw (FormatException) new FormatException(CLASS_NAME + ".getInstance(): cannot create format \""
					+ name + "\": " + e).initCause(e);
			}
			if (null == format)
				throw new NoSuchFormatException(CLASS_NAME + ".getInstance(): no such format \"" + name + "\"!");
			// Cached only after successful creation.
			instances.put(key, format);
			return format;
		}
	}

	/**
	 * Avoids stacking a second buffer on a stream that already has one; PeerHandle uses both
	 * overloads.
	 */
	public static InputStream makeBuffered(InputStream in)
		{ return in instanceof BufferedInputStream ? in : new BufferedInputStream(in); }

	public static OutputStream makeBuffered(OutputStream out)
		{ return out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out); }

	/**
	 * @param symmetric cipher spec for shared keys, e.g. "AES/CBC/PKCS5Padding"
	 * @param symmetricProvider provider of that cipher, null for the default
	 * @param signature signature algorithm for private/public keys, e.g. "SHA1withRSA"; its digest
	 * 		also names the MAC for shared keys (HmacSHA1)
	 * @param asymmetric cipher spec for public/private keys, e.g. "RSA"
	 * @param asymmetricProvider provider of that cipher, null for the default
	 * @param dummyFrame whether convert() writes and skips a random dummy frame in crypto mode
	 */
	protected void setCryptoSpecs(String symmetric, String symmetricProvider, String signature,
		String asymmetric, String asymmetricProvider, boolean dummyFrame)
	{
		this.symmetricSpec = symmetric;
		this.symmetricProvider = symmetricProvider;
		this.signatureSpec = signature;
		this.asymmetricSpec = asymmetric;
		this.asymmetricProvider = asymmetricProvider;
		this.dummyFrame = dummyFrame;
	}

	/**
	 * @param iv fixed IV of the symmetric cipher; null for an all-zero IV, which the random dummy
	 * 		frame in front of each encrypted message makes safe
	 */
	protected void setCipherIV(byte[] iv)
		{ cipherIV = iv; }

	/**
	 * @return true when this thread is inside a crypto operation and the format uses a dummy frame
	 */
	protected boolean inCrypto()
		{ return dummyFrame && 0 < depth()[0]; }

	/**
	 * @return a fresh, uninitialized cipher of the symmetric spec
	 */
	protected Cipher getCipher()
	{
		// Checked security exceptions become unchecked here, so callers need no throws clause; the
		// cipher is not initialized, and the caller picks mode, key and IV.
		try {
			return makeCipher(symmetricSpec, symmetricProvider);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(CLASS_NAME + ".getCipher(): " + e, e);
		}
	}

	protected SecureRandom getSecureRandom()
		{ return secureRandom; }

	/**
	 * Splits a key (or a Symbol holding one) into its named BigInteger components.
	 */
	protected Map destructure(Object key) throws FormatException
	{
		// A Symbol is unwrapped once, so the key inside it is split, not the symbol.
		if (key instanceof Symbol)
			key = ((Symbol) key).getValue();
		// LinkedHashMap keeps insertion order, so iteration gives the components in the fixed
		// order n, e, d, p, q, a, b, c.
		Map fields = new LinkedHashMap();
		if (key instanceof RSAPublicKey)
		{
			fields.put("n", ((RSAPublicKey) key).getModulus());
			fields.put("e", ((RSAPublicKey) key).getPublicExponent());
		}
		else if (key instanceof RSAPrivateCrtKey)
		{
			// The CRT test must come before plain RSAPrivateKey because a CRT key is also an
			// RSAPrivateKey; swapping the branches would drop p, q, a, b and c.
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
			fields.put("n", k.getModulus());
			fields.put("e", k.getPublicExponent());
			fields.put("d", k.getPrivateExponent());
			fields.put("p", k.getPrimeP());
			fields.put("q", k.getPrimeQ());
			fields.put("a", k.getPrimeExponentP());
			fields.put("b", k.getPrimeExponentQ());
			fields.put("c", k.getCrtCoefficient());
		}
		else if (key instanceof RSAPrivateKey)
		{
			// A private key without CRT parts yields only n and d.
			fields.put("n", ((RSAPrivateKey) key).getModulus());
			fields.put("d", ((RSAPrivateKey) key).getPrivateExponent());
		}
		else
			throw new FormatException(CLASS_NAME + ".destructure(): cannot destructure "
				+ ((null == key) ? "null" : key.getClass().getName()) + "!");
		return fields;
	}

	/**
	 * Rebuilds a key from the components of destructure().
	 *
	 * @param type "PublicKey" or "PrivateKey"
	 */
	protected Object restructure(Map fields, String alg, String type) throws FormatException
	{
		try {
			// alg names the key factory, e.g. "RSA"; fields must hold BigIntegers under
			// destructure()'s names, and a component the factory rejects comes back wrapped as
			// FormatException.
			KeyFactory factory = KeyFactory.getInstance(alg);
			BigInteger n = (BigInteger) fields.get("n");
			if ("PublicKey".equals(type))
				return factory.generatePublic(new RSAPublicKeySpec(n, (BigInteger) fields.get("e")));
			if ("PrivateKey".equals(type))
			{
				// The presence of p selects the full CRT form, so a map from a CRT key round-trips
				// with all eight components; otherwise only n and d are used.
				if (fields.containsKey("p"))
					return factory.generatePrivate(new RSAPrivateCrtKeySpec(n,
						(BigInteger) fields.get("e"), (BigInteger) fields.get("d"),
						(BigInteger) fields.get("p"), (BigInteger) fields.get("q"),
						(BigInteger) fields.get("a"), (BigInteger) fields.get("b"),
						(BigInteger) fields.get("c")));
				return factory.generatePrivate(new RSAPrivateKeySpec(n, (BigInteger) fields.get("d")));
			}
		} catch (Exception e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".restructure(): cannot rebuild "
				+ alg + " " + type + ": " + e).initCause(e);
		}
		// Reached only when type is neither "PublicKey" nor "PrivateKey", since both branches
		// return or throw.
		throw new FormatException(CLASS_NAME + ".restructure(): unknown key type \"" + type + "\"!");
	}

	/**
	 * Turns a key symbol's encoded bytes into a key object (shared-key: raw, public-key: X.509,
	 * private-key: PKCS#8), and sets "alg" when it is missing.
	 */
	protected void convertToCryptoTypes(Symbol symbol) throws Exception
	{
		// The value must still be the encoded byte[]; the cast fails on a symbol already holding a
		// Key.
		byte[] bytes = (byte[]) symbol.getValue();
		String type = symbol.getType();
		String alg = (String) symbol.getProperty("alg");
		Key key;
		// Without an alg property the algorithm comes from the spec prefix: "AES/CBC/PKCS5Padding"
		// gives "AES". Any type other than shared-key or public-key is read as a PKCS#8 private
		// key.
		if ("shared-key".equals(type))
			key = new SecretKeySpec(bytes, (null == alg) ? algorithmOf(symmetricSpec) : alg);
		else if ("public-key".equals(type))
			key = KeyFactory.getInstance((null == alg) ? algorithmOf(asymmetricSpec) : alg)
				.generatePublic(new X509EncodedKeySpec(bytes));
		else
			key = KeyFactory.getInstance((null == alg) ? algorithmOf(asymmetricSpec) : alg)
				.generatePrivate(new PKCS8EncodedKeySpec(bytes));
		// The symbol is changed in place: its value becomes the Key, and alg is filled from the
		// key only when it was absent, so an explicit alg stays.
		symbol.setValue(key);
		if (null == alg)
			symbol.setProperty("alg", key.getAlgorithm());
	}

//------------------------------------------------------
// Types and comparison

	/**
	 * Types a value by its Java class; a key also gets its "alg" property when it has none.
	 */
	public String guessValueType(Symbol s) throws FormatException
	{
		Object value = s.getValue();
		// The alg side effect happens before typing, so a Key of none of the three kinds below
		// still gets alg set before the exception.
		if (value instanceof Key && null == s.getProperty("alg"))
			s.setProperty("alg", ((Key) value).getAlgorithm());
		if (value instanceof String) return "string";
		if (value instanceof Number) return "number";
		if (value instanceof byte[]) return "binary";
		if (value instanceof Date) return "timestamp";
		// SecretKey is tested before PublicKey and PrivateKey; a value of none of the listed
		// classes, including a URI or null, throws.
		if (value instanceof SecretKey) return "shared-key";
		if (value instanceof PublicKey) return "public-key";
		if (value instanceof PrivateKey) return "private-key";
		throw new FormatException(CLASS_NAME + ".guessValueType(): no type for value of symbol \"" + s.getName()
			+ "\" (" + ((null == value) ? "null" : value.getClass().getName()) + ")!");
	}

	/**
	 * Equal values: byte arrays by content, numbers by value, anything else by equals().
	 */
	public boolean identicalElements(Symbol a, Symbol b)
	{
		Object va = a.getValue();
		Object vb = b.getValue();
		// A missing value never equals anything, not even another missing value.
		if (null == va || null == vb)
			return false;
		if (va instanceof byte[] && vb instanceof byte[])
			return Arrays.equals((byte[]) va, (byte[]) vb);
		// Numbers of different classes compare by their BigInteger form: Integer 7 equals Long 7,
		// and a Double 7.9 also becomes 7 through longValue().
		if (va instanceof Number && vb instanceof Number)
			return toBigInteger((Number) va).equals(toBigInteger((Number) vb));
		return va.equals(vb);
	}

	/**
	 * Binary form of a value: bytes as they are, strings in UTF-8, numbers (and a timestamp's
	 * milliseconds) as two's-complement bytes, keys encoded.
	 */
	public byte[] convertSymbolValueToBinary(Symbol s) throws FormatException
	{
		Object value = s.getValue();
		if (value instanceof byte[])
			return (byte[]) value;
		if (value instanceof String || value instanceof URI)
			return value.toString().getBytes(StandardCharsets.UTF_8);
		// Two's complement keeps a sign bit, so 255 becomes the two bytes 0x00 0xFF and -1 becomes
		// the single byte 0xFF.
		if (value instanceof Number)
			return toBigInteger((Number) value).toByteArray();
		// A Date becomes its epoch milliseconds as signed bytes, the same bytes convertValue()
		// reads back as a timestamp.
		if (value instanceof Date)
			return BigInteger.valueOf(((Date) value).getTime()).toByteArray();
		// A Key whose getEncoded() returns null falls through to the exception.
		if (value instanceof Key && null != ((Key) value).getEncoded())
			return ((Key) value).getEncoded();
		throw new FormatException(CLASS_NAME + ".convertSymbolValueToBinary(): cannot convert "
			+ ((null == value) ? "null" : value.getClass().getName()) + " value of symbol \""
			+ s.getName() + "\" to binary!");
	}

//------------------------------------------------------
// Keys, files, generation, belief

	/**
	 * @return a new symbol (named after keySignifier, if given) holding the key, with its "type"
	 * 		and "alg"
	 */
	public Symbol keyToSymbol(Symbol keySignifier, Key pk)
	{
		// The key itself becomes the value; keySignifier lends only its name.
		Symbol s = new Symbol((null == keySignifier) ? null : keySignifier.getName(), pk);
		// Every key that is neither a SecretKey nor a PrivateKey is labeled public-key.
		if (pk instanceof SecretKey)
			s.setProperty("type", "shared-key");
		else if (pk instanceof PrivateKey)
			s.setProperty("type", "private-key");
		else
			s.setProperty("type", "public-key");
		s.setProperty("alg", pk.getAlgorithm());
		return s;
	}

	/**
	 * Reads the file named by target's value: one element, or else the first element of a message
	 * in this format. Target takes its value and properties.
	 */
	public void loadFile(Symbol target) throws FormatException
	{
		// String.valueOf turns a null value into the text "null", which is then opened as a file
		// name.
		String path = String.valueOf(target.getValue());
		Symbol first = null;
		Exception failure = null;
		// First attempt: the file holds a single element. Its failure is kept as the cause of the
		// final exception.
		try (InputStream in = new FileInputStream(path)) {
			first = convertNextSymbol(in);
		} catch (Exception e) {
			failure = e;
		}
		// Second attempt, on a freshly opened stream because the first may have consumed bytes:
		// parse the whole file as a message and take its first element; this failure is only
		// logged.
		if (null == first)
			try (InputStream in = new FileInputStream(path)) {
				SymbolList list = convert(in);
				if (0 < list.size())
					first = list.getSymbol(0);
			} catch (Exception e) {
				log.debug(".loadFile(): as a message: " + e);
			}
		// Reached when both attempts failed or the message had no elements.
		if (null == first)
			throw (FormatException) new FormatException(CLASS_NAME + ".loadFile(): cannot read an element from \""
				+ path + "\"!").initCause(failure);
		target.setValue(first.getValue());
		first.copyPropertiesTo(target);
	}

	public String[] generateSupportedTypes()
		{ return generateTypes.clone(); }

	/**
	 * objs: {"shared-key", ALG, [BITS]}, {"key-pair", ALG, [BITS]}, {"nonce", [BYTES]},
	 * {"timestamp"}, {"eval", LANG, CODE, Symbol...}.
	 *
	 * @return one Symbol, or two (public, private) for a key-pair
	 */
	public Object[] generate(Object[] objs, Context serviceCont, boolean finishNow) throws FormatException
	{
		if (null == objs || 0 == objs.length)
			throw new UnknownGenerationSpecificationException(CLASS_NAME + ".generate(): nothing to generate!");
		// Any object may lead; its string form picks the branch, and an unmatched one falls out of
		// the try to the final exception.
		String what = String.valueOf(objs[0]);
		try {
			if ("shared-key".equals(what))
			{
				KeyGenerator generator = KeyGenerator.getInstance(argument(objs, 1, what));
				// Without a size the key generator uses its provider's default for the algorithm.
				if (2 < objs.length)
					generator.init(intArgument(objs, 2, what), secureRandom);
				else
					generator.init(secureRandom);
				return new Object[] { keyToSymbol(null, generator.generateKey()) };
			}
			if ("key-pair".equals(what))
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance(argument(objs, 1, what));
				// Without a size the pair generator is left to its provider's default parameters.
				if (2 < objs.length)
					generator.initialize(intArgument(objs, 2, what), secureRandom);
				KeyPair pair = generator.generateKeyPair();
				return new Object[] { keyToSymbol(null, pair.getPublic()), keyToSymbol(null, pair.getPrivate()) };
			}
			if ("nonce".equals(what))
			{
				// {"nonce", 32} gives 32 random bytes; {"nonce"} gives 16.
				byte[] nonce = new byte[(1 < objs.length) ? intArgument(objs, 1, what) : DEFAULT_NONCE_BYTES];
				secureRandom.nextBytes(nonce);
				return new Object[] { typed(nonce, "nonce") };
			}
			if ("timestamp".equals(what))
				return new Object[] { typed(new Date(), "timestamp") };
			if ("eval".equals(what))
			{
				String lang = argument(objs, 1, what);
				String code = argument(objs, 2, what);
				// Everything after the code becomes symbols through serviceCont; for {"eval", L,
				// C} the range 3..3 is empty and the evaluator gets no arguments.
				Symbol[] args = (Symbol[]) new SymbolList(serviceCont, Arrays.copyOfRange(objs, 3, objs.length))
					.toArray(new Symbol[0]);
				Eval evaluator = getEval();
				// lang is first mapped to the evaluator's own name for that language.
				Symbol result = evaluator.eval(evaluator.lookupActualName(lang), code, args);
				// A numeric result is normalized to BigInteger, matching what convertValue()
				// produces for numbers.
				if (result.getValue() instanceof Number)
					result.setValue(toBigInteger((Number) result.getValue()));
				return new Object[] { result };
			}
		} catch (FormatException e) {
			// FormatExceptions from the helpers pass through unchanged; anything else is wrapped
			// with the requested type name.
			throw e;
		} catch (Exception e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".generate(): " + what + ": " + e).initCause(e);
		}
		throw new UnknownGenerationSpecificationException(CLASS_NAME + ".generate(): unknown type \"" + what + "\"!");
	}

	public String[] believeSupportedTypes()
		{ return believeTypes.clone(); }

	/**
	 * hint {TYPE}: returns a new symbol holding source's value converted to TYPE.
	 * hint null (pre-believe on assignment): converts source in place to the type named by its
	 * " prebelieve " property (or, when that is only a flag, its "type") and returns it.
	 */
	public Symbol believe(Context processingContext, Symbol source, Object[] hint) throws FormatException
	{
		// No usable hint means pre-believe: the source itself is converted and returned.
		if (null == hint || 0 == hint.length || null == hint[0])
		{
			Object pre = source.getProperty(" prebelieve ");
			// The property doubles as a flag: if it is not a String, or holds its own name "
			// prebelieve ", the symbol's current type is used; any other string names the target
			// type.
			String type = (pre instanceof String && false == " prebelieve ".equals(pre)) ? (String) pre : source.getType();
			// A symbol that ends up with no type is returned untouched.
			if (null != type)
			{
				source.setValue(convertValue(source, type));
				source.setProperty("type", type);
			}
			return source;
		}
		// A Symbol hint gives the type by its name, not its value.
		String type = (hint[0] instanceof Symbol) ? ((Symbol) hint[0]).getName() : hint[0].toString();
		// The result is a fresh unnamed symbol, and source is left unchanged.
		Symbol result = new Symbol(null, convertValue(source, type));
		result.setProperty("type", type);
		if (result.getValue() instanceof Key)
			result.setProperty("alg", ((Key) result.getValue()).getAlgorithm());
		return result;
	}

	private Object convertValue(Symbol source, String type) throws FormatException
	{
		Object value = source.getValue();
		if (null == value)
			throw new FormatException(CLASS_NAME + ".believe(): symbol \"" + source.getName() + "\" has no value!");
		try {
			if ("string".equals(type))
				return textOf(value);
			if ("number".equals(type))
			{
				if (value instanceof Number) return toBigInteger((Number) value);
				// Bytes are read as a signed two's-complement number: {0x00, 0xFF} is 255 and
				// {0xFF} is -1.
				if (value instanceof byte[]) return new BigInteger((byte[]) value);
				if (value instanceof Date) return BigInteger.valueOf(((Date) value).getTime());
				// Other values go through their trimmed text, so " 42 " becomes 42, and non-digits
				// raise NumberFormatException, wrapped below.
				return new BigInteger(value.toString().trim());
			}
			// nonce and hash carry the same bytes as binary; only the type label differs.
			if ("binary".equals(type) || "nonce".equals(type) || "hash".equals(type))
				return convertSymbolValueToBinary(source);
			if ("host".equals(type))
			{
				String host = textOf(value);
				// splitHostPort rejects text without a colon or with a bad port; an empty host, as
				// in ":80", is rejected here.
				if (0 == PeerHandle.splitHostPort(host).getHostString().length())
					throw new FormatException(CLASS_NAME + ".believe(): \"" + host + "\" is not host:port!");
				// The original text is kept, not a normalized form.
				return host;
			}
			if ("uri".equals(type))
				return new URI(textOf(value)).toString();
			if ("timestamp".equals(type))
			{
				if (value instanceof Date) return value;
				if (value instanceof Number) return new Date(((Number) value).longValue());
				if (value instanceof byte[]) return new Date(new BigInteger((byte[]) value).longValue());
				String text = value.toString().trim();
				// Text of digits with an optional minus is epoch milliseconds, so "1000" is one
				// second after the epoch; any other text must be an ISO-8601 instant for
				// Instant.parse.
				return text.matches("-?\\d+") ? new Date(Long.parseLong(text)) : Date.from(Instant.parse(text));
			}
			if ("shared-key".equals(type) || "public-key".equals(type) || "private-key".equals(type))
			{
				// Encoded bytes are decoded through a temporary symbol, so source keeps its bytes;
				// source's alg is passed on when set.
				if (value instanceof byte[])
				{
					Symbol key = new Symbol(null, value);
					key.setProperty("type", type);
					if (null != source.getProperty("alg"))
						key.setProperty("alg", source.getProperty("alg"));
					convertToCryptoTypes(key);
					value = key.getValue();
				}
				// The key's kind must match the requested type, so a PublicKey asked for as
				// private-key is rejected.
				if (value instanceof Key && type.equals(keyToSymbol(null, (Key) value).getType()))
					return value;
				throw new FormatException(CLASS_NAME + ".believe(): " + value.getClass().getName() + " is no " + type + "!");
			}
		} catch (FormatException e) {
			throw e;
		} catch (Exception e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".believe(): cannot believe \""
				+ source.getName() + "\" as " + type + ": " + e).initCause(e);
		}
		// Reached for any type name outside believeTypes, after the try.
		throw new FormatException(CLASS_NAME + ".believe(): unsupported type \"" + type + "\"!");
	}

//------------------------------------------------------
// Signing

	/**
	 * Signs the list as this format writes it: Signature for a private key, Mac for a shared key.
	 */
	public byte[] sign(Symbol base, SymbolList sList) throws FormatException
	{
		// The key is taken from base's value; a symbol whose value is not a Key fails here before
		// anything is serialized.
		Key key = keyOf(base, "sign");
		try {
			if (key instanceof PrivateKey)
			{
				Signature signature = Signature.getInstance(signatureSpec);
				// The list is serialized exactly as convert() writes it, so verify() must use the
				// same format to reproduce the same bytes.
				writeTo(sList, getLinkedSigningStream(signature, base));
				return signature.sign();
			}
			if (key instanceof SecretKey)
			{
				// The MAC algorithm comes from signatureSpec: "SHA1withRSA" gives HmacSHA1.
				Mac mac = Mac.getInstance(macSpec());
				writeTo(sList, getLinkedMACStream(mac, base));
				return mac.doFinal();
			}
		} catch (FormatException e) {
			throw e;
		} catch (Exception e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".sign(): " + e).initCause(e);
		}
		// A Key that is neither private nor secret, such as a PublicKey, ends here.
		throw new FormatException(CLASS_NAME + ".sign(): cannot sign with a " + key.getClass().getName() + "!");
	}

	/**
	 * @return whether signature is the one of the list under base: a public key's Signature or a
	 * 		shared key's Mac
	 */
	public boolean verify(byte[] signature, Symbol base, SymbolList sList) throws FormatException
	{
		Key key = keyOf(base, "verify");
		try {
			if (key instanceof PublicKey)
			{
				Signature verifier = Signature.getInstance(signatureSpec);
				writeTo(sList, getLinkedSigningStream(verifier, base));
				try {
					// A malformed signature makes verify() throw SignatureException, which counts
					// as a mismatch.
					return verifier.verify(signature);
				} catch (SignatureException e) {
					log.debug(".verify(): " + e);
					return false;
				}
			}
			if (key instanceof SecretKey)
			{
				Mac mac = Mac.getInstance(macSpec());
				writeTo(sList, getLinkedMACStream(mac, base));
				// The MAC is recomputed over the same serialization and compared with
				// MessageDigest.isEqual().
				return MessageDigest.isEqual(mac.doFinal(), signature);
			}
		} catch (FormatException e) {
			throw e;
		} catch (Exception e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".verify(): " + e).initCause(e);
		}
		// A private key cannot verify; it ends here like any other key that is neither public nor
		// secret.
		throw new FormatException(CLASS_NAME + ".verify(): cannot verify with a " + key.getClass().getName() + "!");
	}

	/**
	 * Initializes target with key (private: sign, public: verify) unless key is null.
	 */
	public OutputStream getLinkedSigningStream(Signature target, Symbol key) throws FormatException
	{
		try {
			// With a null key the caller must have initialized target already; it is wrapped as it
			// is.
			if (null != key)
			{
				Key k = keyOf(key, "sign");
				// The key's class picks the mode, so the same method serves both sign() and
				// verify().
				if (k instanceof PrivateKey)
					target.initSign((PrivateKey) k, secureRandom);
				else if (k instanceof PublicKey)
					target.initVerify((PublicKey) k);
				else
					throw new FormatException(CLASS_NAME + ".getLinkedSigningStream(): no private or public key!");
			}
		} catch (GeneralSecurityException e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".getLinkedSigningStream(): " + e).initCause(e);
		}
		return new SignedOutputStream(target);
	}

	/**
	 * Initializes target with key unless key is null.
	 */
	public OutputStream getLinkedMACStream(Mac target, Symbol key) throws FormatException
	{
		try {
			if (null != key)
				target.init(keyOf(key, "MAC"));
		} catch (GeneralSecurityException e) {
			throw (FormatException) new FormatException(CLASS_NAME + ".getLinkedMACStream(): " + e).initCause(e);
		}
		return new MacOutputStream(target);
	}

//------------------------------------------------------
// Encryption

	/**
	 * Shared key: the symmetric spec; public or private key: the asymmetric spec, block by block.
	 */
	public OutputStream getLinkedCipherOutputStream(Symbol key, OutputStream target) throws Exception
	{
		Key k = keyOf(key, "encrypt");
		OutputStream out;
		// Shared keys stream through the symmetric cipher; every other key uses the asymmetric
		// cipher block by block.
		if (k instanceof SecretKey)
			out = new CipherOutputStream(target, symmetricCipher(Cipher.ENCRYPT_MODE, k));
		else
		{
			Cipher cipher = makeCipher(asymmetricSpec, asymmetricProvider);
			cipher.init(Cipher.ENCRYPT_MODE, k, secureRandom);
			// Each plaintext block leaves room for padding: a 2048-bit modulus gives 256 - 11 =
			// 245 plain bytes per block. A non-RSA key fails in modulusBytes().
			out = new BlockCipherOutputStream(target, cipher, modulusBytes(k) - RSA_PADDING_BYTES);
		}
		return out;
	}

	/**
	 * Counterpart of getLinkedCipherOutputStream().
	 */
	public InputStream getLinkedCipherInputStream(Symbol key, InputStream source) throws Exception
	{
		Key k = keyOf(key, "decrypt");
		InputStream in;
		if (k instanceof SecretKey)
			in = new CipherInputStream(source, symmetricCipher(Cipher.DECRYPT_MODE, k));
		else
		{
			Cipher cipher = makeCipher(asymmetricSpec, asymmetricProvider);
			// Input is read in whole cipher blocks of the modulus size, 256 bytes for a 2048-bit
			// key, matching what the output stream emits.
			cipher.init(Cipher.DECRYPT_MODE, k, secureRandom);
			in = new BlockCipherInputStream(source, cipher, modulusBytes(k));
		}
		return in;
	}

	/**
	 * Must pair with postCrypto() on the same thread; nesting raises the count, and inCrypto()
	 * stays true until every level has left.
	 */
	public void preCrypto() throws FormatException
		{ depth()[0]++; }

	public void postCrypto() throws FormatException
		{ depth()[0]--; }

//------------------------------------------------------
// Internals

	private int[] depth()
		{ return (int[]) cryptoDepth.get(); }

	private static Cipher makeCipher(String spec, String provider) throws GeneralSecurityException
		{ return (null == provider) ? Cipher.getInstance(spec) : Cipher.getInstance(spec, provider); }

	private static String algorithmOf(String spec)
	{
		// "AES/CBC/PKCS5Padding" gives "AES"; a spec without a slash, such as "RSA", is returned
		// whole.
		int slash = spec.indexOf('/');
		return (slash < 0) ? spec : spec.substring(0, slash);
	}

	/** symmetric spec (ALG/MODE/PADDING) with the key's algorithm; zero (or the fixed) IV */
	private Cipher symmetricCipher(int mode, Key key) throws GeneralSecurityException
	{
		String spec = symmetricSpec;
		// A key of another algorithm keeps mode and padding: with spec "AES/CBC/PKCS5Padding", a
		// DESede key gives "DESede/CBC/PKCS5Padding".
		if (false == algorithmOf(spec).equalsIgnoreCase(key.getAlgorithm()))
			spec = key.getAlgorithm() + spec.substring(spec.indexOf('/'));
		Cipher cipher = makeCipher(spec, symmetricProvider);
		// Without a fixed IV, the IV is zero bytes of the cipher's block size (16 for AES, 8 for
		// DESede), so encryption and decryption derive the same IV.
		byte[] iv = (null != cipherIV) ? cipherIV : new byte[cipher.getBlockSize()];
		cipher.init(mode, key, new IvParameterSpec(iv), secureRandom);
		return cipher;
	}

	private String macSpec()
	{
		// Everything before "with", in any case, names the digest, so "SHA256withRSA" gives
		// HmacSHA256; with no "with", or one at the very start, HmacSHA1 is used.
		int with = signatureSpec.toUpperCase().indexOf("WITH");
		return "Hmac" + ((0 < with) ? signatureSpec.substring(0, with) : "SHA1");
	}

	private static int modulusBytes(Key key) throws FormatException
	{
		if (key instanceof RSAKey)
			return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		throw new FormatException(CLASS_NAME + ": no block size for a " + key.getAlgorithm() + " key!");
	}

	private static Key keyOf(Symbol key, String use) throws FormatException
	{
		Object value = key.getValue();
		if (value instanceof Key)
			return (Key) value;
		throw new FormatException(CLASS_NAME + ": cannot " + use + " with symbol \"" + key.getName()
			+ "\", its value is no key!");
	}

	private void writeTo(SymbolList list, OutputStream out) throws Exception
	{
		convert(list, out);
		// Closing ends the signing or MAC stream before the caller takes the signature or MAC.
		out.close();
	}

	private static String argument(Object[] objs, int i, String what) throws FormatException
	{
		// A Symbol argument counts by its name, so its value is not used here.
		if (objs.length <= i || null == objs[i])
			throw new UnknownGenerationSpecificationException(CLASS_NAME + ".generate(): " + what
				+ ": argument " + i + " missing!");
		return (objs[i] instanceof Symbol) ? ((Symbol) objs[i]).getName() : objs[i].toString();
	}

	private static int intArgument(Object[] objs, int i, String what) throws FormatException
	{
		// A Symbol with a Number value gives that value; anything else is parsed from its text,
		// which for a Symbol is its name. Callers check that index i exists.
		Object arg = (objs[i] instanceof Symbol) ? ((Symbol) objs[i]).getValue() : objs[i];
		return (arg instanceof Number) ? ((Number) arg).intValue() : Integer.parseInt(argument(objs, i, what));
	}

	private static Symbol typed(Object value, String type)
	{
		Symbol s = new Symbol(null, value);
		s.setProperty("type", type);
		return s;
	}

	/**
	 * Bytes are read as UTF-8; other values use toString().
	 */
	private static String textOf(Object value)
		{ return (value instanceof byte[]) ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString(); }

	private static BigInteger toBigInteger(Number n)
	{
		if (n instanceof BigInteger) return (BigInteger) n;
		if (n instanceof BigDecimal) return ((BigDecimal) n).toBigInteger();
		// Other Number classes go through longValue(), so fractions are cut off: 2.9 becomes 2.
		return BigInteger.valueOf(n.longValue());
	}

	/**
	 * Created lazily under the class lock, so one Eval serves every format and thread.
	 */
	private static synchronized Eval getEval()
	{
		if (null == eval)
			eval = new Eval();
		return eval;
	}

	/** encrypts every plainBlock bytes (and the rest on close) as one cipher block */
	private static class BlockCipherOutputStream extends OutputStream
	{
		private final OutputStream out;
		private final Cipher cipher;
		private final byte[] block;
		/**
		 * Bytes buffered in block; between writes it stays below block.length.
		 */
		private int count = 0;
		/**
		 * Makes a second close() do nothing, so the last block is emitted and out closed only
		 * once.
		 */
		private boolean closed = false;

		BlockCipherOutputStream(OutputStream out, Cipher cipher, int plainBlock)
		{
			this.out = out;
			this.cipher = cipher;
			this.block = new byte[plainBlock];
		}

		public void write(int b) throws IOException
		{
			// A full block is encrypted at once: with 245-byte blocks, 600 bytes written give two
			// blocks during writing and a 110-byte one at close.
			block[count++] = (byte) b;
			if (count == block.length)
				emit();
		}

		private void emit() throws IOException
		{
			try {
				// doFinal() encrypts each block on its own, so every block carries its own padding
				// and decrypts alone.
				out.write(cipher.doFinal(block, 0, count));
			} catch (GeneralSecurityException e) {
				throw (IOException) new IOException(CLASS_NAME + ": " + e).initCause(e);
			}
			count = 0;
		}

		/**
		 * A partial block is not encrypted here; it stays buffered until it fills or close() runs.
		 */
		public void flush() throws IOException
			{ out.flush(); }

		public void close() throws IOException
		{
			if (closed)
				return;
			closed = true;
			if (0 < count)
				emit();
			out.close();
		}
	}

	/** decrypts cipherBlock bytes at a time */
	private static class BlockCipherInputStream extends InputStream
	{
		private final InputStream in;
		private final Cipher cipher;
		private final int cipherBlock;
		/**
		 * Decrypted bytes of the current block, read from pos; starting empty makes the first read
		 * call fill().
		 */
		private byte[] plain = new byte[0];
		private int pos = 0;

		BlockCipherInputStream(InputStream in, Cipher cipher, int cipherBlock)
		{
			this.in = in;
			this.cipher = cipher;
			this.cipherBlock = cipherBlock;
		}

		private boolean fill() throws IOException
		{
			// Loops because a block may decrypt to zero bytes; it continues until plaintext is
			// available or input ends.
			while (pos == plain.length)
			{
				byte[] block = new byte[cipherBlock];
				int n = 0;
				// Reads until the block is full or the stream ends, since a single read may return
				// fewer bytes.
				for (int r; n < cipherBlock && 0 <= (r = in.read(block, n, cipherBlock - n)); n += r)
					;
				// End of input exactly on a block boundary is a normal end.
				if (0 == n)
					return false;
				// A partial block cannot be decrypted.
				if (n < cipherBlock)
					throw new EOFException(CLASS_NAME + ": truncated cipher block!");
				try {
					plain = cipher.doFinal(block);
				} catch (GeneralSecurityException e) {
					throw (IOException) new IOException(CLASS_NAME + ": " + e).initCause(e);
				}
				pos = 0;
			}
			return true;
		}

		/**
		 * Masking to 0-255 keeps a byte 0xFF from being returned as -1, the end-of-stream value.
		 */
		public int read() throws IOException
			{ return fill() ? (plain[pos++] & 0xff) : -1; }

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (0 == len)
				return 0;
			if (false == fill())
				return -1;
			// Returns at most the rest of the current block, so a call may return fewer than len
			// bytes before the end.
			int n = Math.min(len, plain.length - pos);
			System.arraycopy(plain, pos, b, off, n);
			pos += n;
			return n;
		}

		public void close() throws IOException
			{ in.close(); }
	}
}
