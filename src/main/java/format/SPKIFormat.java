/*
 * Reads and writes a list of symbols as a binary S-expression. Each element is a decimal length, a
 * colon and the raw bytes, and the whole list sits inside one pair of parentheses. Public, private
 * and shared keys become nested lists: emitKey writes them, and convertNextSymbol, readSPKIObject
 * and readKey parse them back. Every other value goes out as one length-prefixed byte string and
 * is read back typed as binary. All reading shares one PushbackInputStream, so the byte peekChar
 * pushes back stays in the stream between calls. In crypto mode both directions expect a random
 * block-sized element before the list.
 */
package format;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;

import lang.Symbol;
import lang.SymbolList;

import tools.Hex;

/** canonical encoding of key elements as binary S-expressions */
public class SPKIFormat extends FormatBase implements Format {

  /**
   * Prefix for exception and log messages, naming this class.
   */
  public static final String __me = "format.SPKIFormat";

  public String getFormatName() {
    return "$Id: SPKIFormat.java,v 1.18 2006/04/05 15:38:20 perm Exp $";
  }

  protected String defaultCipherSpec
    = "AES/CBC/PKCS5Padding";

  /**
   * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so names such as public-key and
   * the length digits keep a one-to-one char-to-byte count.
   */
  protected String defaultStringEncoding = "ISO8859_1";
  
  /**
   * toBytes declares no checked exception, so a missing encoding surfaces as an unchecked
   * RuntimeException.
   */
  private byte[] toBytes (String string)
  {
    try 
    { return string.getBytes(defaultStringEncoding); }
    catch (UnsupportedEncodingException e) {
      throw new java.lang.RuntimeException
        (__me + ".byteify(): fatally caught " + e);
    }
  }
  
  /** write bytes with length prefix */ 
  private void writeLengthPrefixed (byte[] bytes, OutputStream out)
    throws IOException
  {
    // Example: five bytes go out as the ASCII text 5: followed by those bytes; an empty array
    // gives just 0:.
    out.write((bytes.length + ":").getBytes(defaultStringEncoding));
    out.write(bytes);
  }

  /** write string and its length to output */
  private void writeStringElement (String string, OutputStream out)
    throws IOException
  { writeLengthPrefixed(toBytes(string), out); }

  /**
   * Reads one element in the layout writeLengthPrefixed produces and returns exactly its bytes.
   * The prefix is collected up to the colon and parsed as a decimal int, so a non-digit prefix
   * fails in Integer.parseInt. EOF before the colon, or before all the bytes arrive, raises
   * EOFException.
   */
  private static byte[] readLengthPrefixed (InputStream in)
    throws IOException, FormatException
  {
    /* read the length prefix */
    StringBuffer length = new StringBuffer();
    while (true) {
      int i;
      // The EOF test uses i, not c, because -1 masked with 0xff would look like the char 0xff.
      char c = (char) ((i = in.read()) & 0xff);
      if (-1 == i) throw
        new EOFException(__me + ".readSPKIElement(): "
                         + "EOF while reading length field!");
      else if (':' == c) break;
      else length.append(c);
    }
    int len = Integer.parseInt(length.toString());

    /* read element itself, into a buffer that grows as its bytes arrive */
    byte[] bytes = new byte[Math.min(len, 8192)];
    int count = 0;
    while (0 < len) {
      // The buffer starts at no more than 8192 bytes and grows only when full, by the smaller of
      // what is left and what is held, so it ends exactly len long. Example: len 20000 reads 8192
      // bytes, grows to 16384, then to 20000. A large declared length therefore costs memory only
      // as bytes actually arrive.
      if (count == bytes.length)
        bytes = Arrays.copyOf(bytes, count + Math.min(len, count));
      // It asks for no more than is still owed, so bytes of the following element are never
      // consumed.
      int read = in.read(bytes, count, Math.min(len, bytes.length - count));
      // A short stream stops the loop with len still positive, and the check below reports it.
      if (-1 == read) break;
      len -= read;
      count += read;
    }
    if (0 != len) {
      throw new EOFException(__me + ".readSPKIElement(): EOF while reading "
                             + len + " of " + (count + len) + " bytes!");
    }
    return bytes;
  }

  /**
   * defaultCipherSpec is set by its field initializer, which runs before this body, so the spec is
   * ready when it is passed on.
   */
  public SPKIFormat()
    throws Exception
  {
    setCryptoSpecs
      (defaultCipherSpec, null, "SHA1withRSA", "RSA", null, true);
    
    setCipherIV(null);
  }
  
  /** write key element to buffered output */
  protected void emitKey (String keyType, Symbol key, OutputStream out)
    throws IOException, FormatException 
  {
    // Writes the key as a nested list, and readKey must consume exactly this layout. Example: a
    // shared key with alg AES and 16 key bytes comes out as (10:shared-key3:AES16:<bytes>). A
    // public key comes out as (10:public-key(<alg>(<name><value>)...)).
    Object symbolValue;
    String type = key.getType();
    if ("shared-key".equals(keyType)) {
      out.write((int) '(');
      writeStringElement(keyType, out);
      writeStringElement((String) key.getProperty("alg"), out);
      // For a SecretKey these raw bytes are its getEncoded() form, and no component list is
      // written.
      byte[] bytes = convertSymbolValueToBinary(key);
      writeLengthPrefixed(bytes, out);
    }
    else {
      /* ( public|private-key (<alg> (<component> <val>)* )? ) */
      out.write((int) '(');
      writeStringElement(keyType, out);
      out.write((int) '(');
      writeStringElement((String) key.getProperty("alg"), out);
      Map fields = destructure(key);
      // Components follow the map's iteration order; readKey gathers them into a map, so order
      // does not matter on reading.
      for (Iterator fs = fields.keySet().iterator(); fs.hasNext(); ) {
        out.write((int) '(');
        String component = (String) fs.next();
        writeStringElement(component, out);
        symbolValue = fields.get(component);
        // A BigInteger is written in the two's-complement form from toByteArray, which matches new
        // BigInteger(byte[]) in readKey; any other value must already be a byte[].
        if ((symbolValue instanceof BigInteger)) 
          symbolValue = ((BigInteger)(fields.get(component))).toByteArray();
        writeLengthPrefixed((byte[])symbolValue, out);
        out.write((int) ')');
      }
      // Closes the list opened just before the algorithm name.
      out.write((int) ')');
    }
    // Closes the outer list opened first, in both branches.
    out.write((int) ')');
  }
  
  /** try and read key from SPKI binary representation */
  protected Symbol readKey (String keyType, PushbackInputStream in) 
    throws IOException, FormatException
  {
    // Called after convertNextSymbol has consumed the opening parenthesis and the key-type name.
    // The stream is then at the algorithm list, or, for a shared key, at the algorithm name
    // itself. Shared keys get no inner list and a null type.
    String type = null;
    String spkiKeyType = null;
    Symbol keySymbol = null;
    boolean anonymous = false;
    if ("shared-key".equals(keyType)) {
      spkiKeyType = "shared-key";
      anonymous = true;
    }
    else if ("public-key".equals(keyType)) {
      type = "PublicKey";
      spkiKeyType = "public-key";
    }
    else if ("private-key".equals(keyType)) {
      type = "PrivateKey";
      spkiKeyType = "private-key";
    }
    else throw new FormatException
      (__me + ".readKey(): unrecognized SPKI key type \"" + keyType + "\"!");

    /* possible accumulator for key components */
    Map fields = new HashMap();

    /* read opening parens, if any */
    if (!anonymous) assertChar('(', in);
    
    /* read algorithm */
    String alg = new String(readLengthPrefixed(in), defaultStringEncoding);
    /* general pointer to general type of key */
    Object key = null; 
    // For a shared key the next element is the raw key, kept as a byte[] until
    // convertToCryptoTypes below.
    if (anonymous) { 
      key = readLengthPrefixed(in);
    } else {
      /* read fields and their values */
      while (true) {
        // At least one component is required, because the loop asserts '(' before it ever looks
        // for ')'.
        assertChar('(', in);
      
        /* read component */
        String component 
          = new String(readLengthPrefixed(in), defaultStringEncoding);
      
        /* read component value */
        fields.put(component, new BigInteger(readLengthPrefixed(in))); 
      
        /* look for further components */
        assertChar(')', in);
        // One-char lookahead: ')' ends the component list, and anything else must start another
        // component.
        if (')' == peekChar(in)) break;
      }
      /* read closing of "public|private-key" element */
      assertChar(')', in);
      /* do the actual work */
      key = restructure(fields, alg, type);
    }
    /* read closing of "<alg>" element */
    assertChar(')', in);

    // A null key from restructure is reported as a FormatException rather than returned.
    if (null == key) throw new FormatException
                       (__me + ".readKey(): failed to reconstruct " 
                        + keyType + " object!");
    else
    {
      /* finally really make Symbol object */
      keySymbol = new Symbol(null, key);
      /* ...set algorithm and type properties */
      keySymbol.setProperty("alg", alg);
      // Uses the same key-kind strings that convert compares getType() against when writing.
      keySymbol.setProperty("type", spkiKeyType);
      /* shared keys are read as raw bytes and need conversion */
      if (anonymous) {
        // A FormatException keeps its type with its stack trace reset to here; any other failure
        // is wrapped as the cause of a new FormatException.
        try { convertToCryptoTypes(keySymbol); }
        catch (FormatException e) { throw (FormatException) e.fillInStackTrace(); }
        catch (Exception e) { throw (FormatException) new FormatException().initCause(e); }
      }
      return keySymbol;
    }
  }

  /** general entry method for public and private keys */
  protected Symbol readSPKIObject (String identifier, PushbackInputStream in)
    throws IOException, FormatException
  {
    // Only these three identifiers may follow an opening parenthesis, so any other nested list in
    // the input is a FormatException.
    if ("public-key".equals(identifier)
        ||
        "shared-key".equals(identifier)
        ||
        "private-key".equals(identifier))
      return readKey(identifier, in);
    else throw new FormatException
      (__me + ".readSPKIObject(): unrecognized \"" + identifier
       + "\" spki object!");
  }

  /** throw exception if next input char is NOT as expected */
  private void assertChar (char assertion, PushbackInputStream in)
    throws FormatException, IOException
  { 
    char notchar;
    // The char is consumed even on a mismatch, and the message shows both the char found and the
    // one expected.
    if ((notchar = readChar(in)) != assertion)
      throw (FormatException)
        (new FormatException
         (__me + ".assertChar(): read unexpected char '" 
          + notchar
          + "', expected '" + assertion + "' instead!"))
        .fillInStackTrace();
  }

  /** read next char from input */
  private static char readChar (PushbackInputStream in)
    throws IOException
  { 
    int c;
    // EOF becomes EOFException instead of a -1 char; otherwise the byte, from 0 to 255, is
    // returned as a char.
    if (-1 == (c = in.read()))
      throw new EOFException
        (__me + ".convert(): EOF whilst reading list!");
    else return (char) c;
  }

  /** read next char from input and push back */
  private static char peekChar (PushbackInputStream in)
    throws IOException
  { 
    int c;
    if (-1 == (c = in.read()))
      throw new EOFException
        (__me + ".convert(): EOF whilst reading list!");
    // A PushbackInputStream holds one byte by default, so every peek must be followed by a read
    // before the next peek.
    in.unread(c);
    return (char) c;
  }

  public void convert (SymbolList symbols, OutputStream output)
    throws IOException, FormatException
  {
    try
    { 
      // Because of this buffering, the flush at the end is needed before the method returns.
      output = makeBuffered(output);
      
      /* if in crypto mode, output random dummy frame */
      if (inCrypto())
      {
        // One cipher block of random bytes goes out as an ordinary element before the list;
        // convert(InputStream) reads and discards one element in crypto mode to match.
        byte[] bytes = new byte[getCipher().getBlockSize()];
        getSecureRandom().nextBytes(bytes);
        writeLengthPrefixed(bytes, output);
      }
      
      /* initialize buffered output */
      output.write((int) '(');

      String type;
      Symbol symbol;
      // Keys become nested lists; every other symbol becomes one bare length-prefixed element,
      // which reading returns as a binary symbol.
      for (int i = 0, count = symbols.size(); i < count; i++)
      {
        symbol = symbols.getSymbol(i);
        type = symbol.getType();
        if ("public-key".equals(type)) 
          emitKey("public-key", symbol, output);
        else if ("private-key".equals(type))
          emitKey("private-key", symbol, output);
        else if ("shared-key".equals(type))
          emitKey("shared-key", symbol, output);
        else {
          writeLengthPrefixed(convertSymbolValueToBinary(symbol), output);
        }
      }
      output.write((int) ')');
      output.flush();
    }
    catch (IOException e)
    { throw (IOException) e.fillInStackTrace(); }
    catch (FormatException e)
    { throw (FormatException) e.fillInStackTrace(); }
    catch (Exception e)
    { throw (FormatException)  new FormatException().initCause(e); }
  }

  public SymbolList convert (InputStream input)
    throws IOException, FormatException
  {
    try 
    {
      // This one PushbackInputStream is passed to convertNextSymbol, which uses it as is, so the
      // byte pushed back by peekChar is kept between calls.
      PushbackInputStream in = new PushbackInputStream(makeBuffered(input));
      
      /* if in crypto mode, read dummy frame */
      if (inCrypto()) readLengthPrefixed(in);
    
      /* read first opening parens */
      char bracket;
      // Anything but '(' here is an error, and a '\r' followed by '\n' is reported as trailing
      // line ends. peekChar runs before the bracket test, so a single stray char at the very end
      // surfaces as EOFException.
      if ('(' != (bracket = readChar(in))) {
        /* special case: dangeling '\n', '\r' or "\r\n" */
        if ('\n' == peekChar(in) && '\r' == bracket) throw
          new FormatException(__me + ".convert(): "
                              + "EOF (skipping trailing LF, CR or CR/LF)");
        else throw new FormatException
          (__me + ".convert(): expected left-parens '(', got "
             + ""
             + "" + ((bracket < 0x20)
                     ? ("0x" + Hex.byteToString(bracket)) 
                     : ("'" + bracket + "'"))
             + " instead!");
      }

      SymbolList symbolList = new SymbolList();
      // Reads elements until the lookahead sees ')'; an input of () gives an empty list.
      while (')' != peekChar(in)) 
        { symbolList.add(convertNextSymbol(in)); }
     
      /* read closing parens left in the stream by peekChar(in) */
      if (')' != (bracket = readChar(in))) throw
        new FormatException
          (__me + ".convert(): expected right-parens ')', got "
           + ""
           + ((bracket < 0x20)
              ? ("0x" + Hex.byteToString(bracket))
              : ("'" + bracket + "'"))
           + " instead!");

      return symbolList;
    }
    catch (IOException e)
    { throw e; }
    catch (FormatException e)
    { throw e; }
    catch (Exception e)
    { throw  (FormatException)  new FormatException().initCause(e); }
  }
  
  public Symbol convertNextSymbol (InputStream input)
    throws IOException, FormatException 
  {
    Symbol symbol;
    PushbackInputStream in;
    // A PushbackInputStream passed in is used as is, keeping any byte already pushed back; other
    // streams get a fresh buffered wrapper.
    if (false == PushbackInputStream.class.isAssignableFrom(input.getClass()))
      in = new PushbackInputStream(makeBuffered(input));
    else
      in = (PushbackInputStream) input;
    
    // '(' starts a key list, handled by readSPKIObject after the identifier is read; anything else
    // must be the length prefix of a bare element.
    if ('(' == peekChar(in)) 
    {
      /* throw away opening parentheses */
      readChar(in);
      /* get identifier */
      String identifier = new String(readLengthPrefixed(in),
                                        defaultStringEncoding);
      return readSPKIObject(identifier, in);
    }
    else 
    {
      byte[] value = readLengthPrefixed(in);
      /* fabricate symbol object from binary object */
      symbol = new Symbol(null, value);
      symbol.setProperty("type", "binary");
      // The bytes read are also set under the property " spki-transport", leading space included.
      symbol.setProperty(" spki-transport", value);
    }
    return symbol;
  }

  @Override
  public boolean identicalElements (Symbol el1, Symbol el2)
  {
    // Equal symbols count as identical. Symbols of different types are compared by their binary
    // encodings, so a binary symbol matches a symbol of another type whose value encodes to the
    // same bytes. Two unequal symbols of the same type are never identical.
    if (true == el1.equal(el2)) return true;
    if (false == el1.getType().equals(el2.getType()))  {
      try {
        return Arrays.equals
          (convertSymbolValueToBinary(el1), convertSymbolValueToBinary(el2));
      }
      catch (FormatException e) {
        // An element that cannot be encoded is logged and treated as different.
        log.warn(".identicalElements(): caught exception ", e);
        return false;
      }
    }
    return false;
  }
  
  @Override
  public byte[] convertSymbolValueToBinary (Symbol symbol)
    throws FormatException
  {
    Object value = symbol.getValue();
    Class valueClass = value.getClass();
    byte[] valueBytes = null;

    // Non-key values, and keys that are neither secret, public nor private, go to FormatBase's
    // conversion.
    if (false == (value instanceof Key))
      return super.convertSymbolValueToBinary(symbol);
    else if (value instanceof SecretKey) 
      valueBytes = ((SecretKey) value).getEncoded();
    else if ((value instanceof PublicKey) || (value instanceof PrivateKey)) {
      Map fields = destructure(value);
      StringBuffer content = new StringBuffer();
      // Public and private keys become text: each component as <name>=<hex> followed by a space,
      // in the map's iteration order. This differs from the nested list emitKey writes.
      for (Iterator fs = fields.keySet().iterator(); fs.hasNext(); ) {
        String component = (String) fs.next();
        content.
          append(component).
          append('=').
          append(Hex.toString(fields.get(component))).
          append(' ');
      }
      try 
      { valueBytes = content.toString().getBytes(defaultStringEncoding); }
      catch (UnsupportedEncodingException e) {
        log.warn
          (__me + ".convertSymbolValueToBinary(): caught " + e + ", "
           + "using default encoding!");
        // Falls back to the platform default charset after logging.
        valueBytes = content.toString().getBytes();
      }
    } else return super.convertSymbolValueToBinary(symbol);

    // A SecretKey whose getEncoded() gives null ends up here as a FormatException naming the value
    // class and the symbol.
    if (null == valueBytes)
      throw new FormatException
        (__me + ".convertSymbolValueToBinary(): cannot convert "
         + valueClass.getName() + " value of symbol \"" + symbol.getName()
         + "\" to binary!" );
    else return valueBytes;
  }
}
