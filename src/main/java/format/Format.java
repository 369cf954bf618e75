package format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Signature;

import javax.crypto.Mac;

import lang.Context;
import lang.Symbol;
import lang.SymbolList;

/**
 * A format represents the Obol symbolic structures in some tangible physical
 * form suitable for storage or transmission.
 */
public interface Format
{
	
	/**
	 * @return The name for this format.
	 */
	public String getFormatName();
	
	/**
	 * Returns the type name of a symbol, suitable for use as a "type" property value.
	 * 
	 * @param currentSymbol symbol whose type is to be guessed
	 * @return Name for this type
	 * @throws FormatException if no appropriate type can be found
	 */
	public String guessValueType(Symbol currentSymbol) throws FormatException;

	/**
	 * Converts a SymbolList in to an output stream.
	 *
	 * @param sList list of symbols
	 * @param out output stream to use
	 */
	public void convert(SymbolList sList, OutputStream out)
		throws FormatException, IOException;
		
	/**
	 * Returns a SymbolList parsed from an input stream.
	 *
	 * @param iStream The stream to pull symbols from.
	 * @return SymbolList of symbols parsed from the stream.  
	 * @exception FormatException The stream is not understood by this parser
	 * @exception IOException  There was an error reading from the stream somehow
	 */
	public SymbolList convert(InputStream iStream)
		throws FormatException, IOException;

	/**
	 * Returns the next symbol parsed from an input stream.
	 *
	 * @param in input stream to parse
	 * @return Symbol parsed from this stream.
	 * @exception FormatException The stream is not understood by this parser
	 * @exception IOException  There was an error reading from the stream somehow
	 */
	public Symbol convertNextSymbol(InputStream in)
		throws FormatException, IOException;
		
	/**
	 * Compares two symbols and returns true if their elements in encoded format
	 * match exactly.
	 */
	public boolean identicalElements(Symbol object1, Symbol object2);
	
	/**
	 * Manufactures a Symbol for the given key.
	 * @param keySignifier The symbol that signifies the key.
	 * @param pk the key
	 */
	public Symbol keyToSymbol(Symbol keySignifier, Key pk);
		
	/**
	 * @param target Symbol to be loaded
	 * @throws FormatException if it can't be loaded
	 */
	public void loadFile(Symbol target) throws FormatException;

	/**
	 * Converts an array of objects into generated values of this format.
	 * 
	 * @param objs objects to format under this format spec
	 * @param serviceCont context to generate in
	 * @param finishNow whether to finish generation now
	 * @return the converted (generated) values
	 * @throws FormatException if the format can't produce a representation for the arguments
	 */
	public Object[] generate(Object[] objs, Context serviceCont, boolean finishNow)
		throws FormatException;
		
	/**
	 * @return names of types handled by "generate" method
	 */
	public String[] generateSupportedTypes();
	
	/**
	 * Takes data from "source" and converts it to another representation.
	 *
	 * @return Result of the believe, converted into some other Obol symbol
	 * @throws FormatException if the requested belief is not supported
	 */
	public Symbol believe(Context processingContext, Symbol source, Object[] hint)
		throws FormatException;
	
	/**
	 * @return names of types handled by "believe" method
	 */
	public String[] believeSupportedTypes();
	
	/**
	 * Signs a SymbolList.
	 * @param base the key or base value to sign with
	 * @param sList symbols under this signing operation
	 * @return the signature
	 * @throws FormatException If this operation isn't supported by the format
	 */
	public byte[] sign(Symbol base, SymbolList sList)
		throws FormatException;
	
	/**
	 * Verifies a signature.
	 *
	 * @param signature the signature to verify
	 * @param base the key or base value to verify with
	 * @param sList List of symbols to base the verification on
	 * @throws FormatException an exception occurred processing the request
	 * @return true if signature is valid, false if it's not
	 */
	public boolean verify(byte[] signature, Symbol base, SymbolList sList)
		throws FormatException;
		
	/**
	 * Returns a cipher stream linked to the given target stream.
	 * Caller will close() this stream when it's finished writing.
	 */
    public OutputStream getLinkedCipherOutputStream(Symbol key, OutputStream target)
    	throws Exception;
	
	/**
	 * Input-side counterpart of getLinkedCipherOutputStream(). It returns a stream that reads from
	 * source through a cipher set up from key.
	 */
	public InputStream getLinkedCipherInputStream(Symbol key, InputStream source)
		throws Exception;
	
    /**
     * Returns a stream linked to the given Signature, with key supplying the signing key or base
     * value. A FormatException means this format cannot provide one.
     */
    public OutputStream getLinkedSigningStream(Signature target, Symbol key)
    	throws FormatException;
	
	/**
	 * Same contract as getLinkedSigningStream(), but linked to a Mac instead of a Signature. A
	 * FormatException means this format cannot provide one.
	 */
	public OutputStream getLinkedMACStream(Mac target, Symbol key)
    	throws FormatException;
	
	/**
	 * Hook called before a cryptographic operation.
	 */
	public void preCrypto() throws FormatException;
	
	/**
	 * Hook called after a cryptographic operation.
	 */
	public void postCrypto() throws FormatException;

	/**
	 * Returns the value of a symbol as binary data, e.g. for signing.
	 */
	public byte[] convertSymbolValueToBinary(Symbol symbol)
		throws FormatException;
}
