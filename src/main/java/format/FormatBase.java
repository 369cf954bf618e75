package format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import lang.Context;
import lang.Symbol;
import lang.SymbolList;

import tools.Debug;

/** SKELETON: filled by the format work */
public abstract class FormatBase implements Format
{
	protected Debug log = new Debug(getClass().getName());

	public static Format getInstance(String name) throws FormatException {return null;}
	public static InputStream makeBuffered(InputStream in) {return in instanceof BufferedInputStream ? in : new BufferedInputStream(in);}
	public static OutputStream makeBuffered(OutputStream out) {return out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out);}
	protected void setCryptoSpecs(String symmetric, String symmetricProvider, String signature, String asymmetric, String asymmetricProvider, boolean dummyFrame) throws Exception {}
	protected void setCipherIV(byte[] iv) {}
	protected boolean inCrypto() {return false;}
	protected Cipher getCipher() {return null;}
	protected SecureRandom getSecureRandom() {return null;}
	protected Map destructure(Object key) throws FormatException {return null;}
	protected Object restructure(Map fields, String alg, String type) throws FormatException {return null;}
	protected void convertToCryptoTypes(Symbol symbol) throws Exception {}

	public String guessValueType(Symbol s) throws FormatException {return null;}
	public boolean identicalElements(Symbol a, Symbol b) {return false;}
	public Symbol keyToSymbol(Symbol keySignifier, Key pk) {return null;}
	public void loadFile(Symbol target) throws FormatException {}
	public Object[] generate(Object[] objs, Context c, boolean finishNow) throws FormatException {return null;}
	public String[] generateSupportedTypes() {return null;}
	public Symbol believe(Context c, Symbol source, Object[] hint) throws FormatException {return null;}
	public String[] believeSupportedTypes() {return null;}
	public byte[] sign(Symbol base, SymbolList list) throws FormatException {return null;}
	public boolean verify(byte[] sig, Symbol base, SymbolList list) throws FormatException {return false;}
	public OutputStream getLinkedCipherOutputStream(Symbol key, OutputStream target) throws Exception {return null;}
	public InputStream getLinkedCipherInputStream(Symbol key, InputStream source) throws Exception {return null;}
	public OutputStream getLinkedSigningStream(Signature target, Symbol key) throws FormatException {return null;}
	public OutputStream getLinkedMACStream(Mac target, Symbol key) throws FormatException {return null;}
	public void preCrypto() throws FormatException {}
	public void postCrypto() throws FormatException {}
	public byte[] convertSymbolValueToBinary(Symbol s) throws FormatException {return null;}
}
