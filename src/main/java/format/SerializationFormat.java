/*
 * Writes symbol values with Java object serialization and reads them back as symbols. A message is
 * an int count followed by that many objects; in crypto mode a random byte array one cipher block
 * long comes first. Streams created here for reading get messageFilter, which admits only listed
 * value classes, keys and primitive arrays. convertNextSymbol remembers the last input and its
 * ObjectInputStream, so repeated calls on one stream share a single stream header and position.
 */
package format;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyRep;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lang.Symbol;
import lang.SymbolList;

public class SerializationFormat
extends FormatBase implements Format
{
  public static final String __me = "format.SerializationFormat";
  public static final String __id = "$Id: SerializationFormat.java,v 1.24 2006/04/05 15:38:20 perm Exp $";
  public String getFormatName() {
    return __id;
  }

  protected String defaultCipherSpec
    = "AES/CBC/PKCS5Padding";

  protected boolean DEBUG = false;

  /**
   * Last raw stream given to convertNextSymbol; it is paired with objectInput and guarded by that
   * synchronized method.
   */
  private InputStream input;

  /** the classes of the values this format writes and reads back: strings, numbers, bytes,
      dates and keys (most keys travel as a KeyRep, which reads back as the provider's key) */
  private static final List messageClasses = Arrays.asList(new Class[] {
    String.class, Number.class, Byte.class, Short.class, Integer.class, Long.class,
    Float.class, Double.class, BigInteger.class, BigDecimal.class, Date.class,
    KeyRep.class, KeyRep.Type.class, Enum.class });

  /** refuses any other class before an object of it is made */
  private static final ObjectInputFilter messageFilter = info -> {
    // Only REJECTED stops a read, so UNDECIDED lets the object through. Checks without a class,
    // such as depth or reference counts, pass, and so do primitive arrays such as the byte[] dummy
    // frame and any Key class. Every other class must match a listed class exactly. Example:
    // Integer passes, while a HashMap or an Object[] is refused.
    Class c = info.serialClass();
    if (null == c || (c.isArray() && c.getComponentType().isPrimitive())
        || messageClasses.contains(c) || Key.class.isAssignableFrom(c))
      return ObjectInputFilter.Status.UNDECIDED;
    return ObjectInputFilter.Status.REJECTED;
  };

  public SerializationFormat() throws Exception {
    setCryptoSpecs(defaultCipherSpec, null, "SHA1withRSA", "RSA", null, true);
    // no iv
    setCipherIV(null);
  }

  public void convert(SymbolList symbols, OutputStream base)
  throws FormatException, IOException 
  {
    try
    {
      ObjectOutputStream o;
      // An existing ObjectOutputStream is reused, so no second stream header is written into it.
      if (ObjectOutputStream.class.isAssignableFrom
        (base.getClass()))
          o = (ObjectOutputStream) base;
      else o = 
        new ObjectOutputStream(makeBuffered(base));

      /* if in crypto mode, output random dummy frame */
      if (inCrypto())
      {
        byte[] bytes = new byte[getCipher().getBlockSize()];
        getSecureRandom().nextBytes(bytes);
        // Written as an object; convert(InputStream) reads and drops one object in crypto mode to
        // match.
        o.writeObject(bytes);
      }
      
      int symCount = symbols.size();
      // The count tells the reader how many objects follow; a null value is written as null.
      o.writeInt(symCount);
      for (int i = 0; i < symCount; i++) {
        o.writeObject(symbols.getSymbol(i).getValue());
      }
      o.flush();
    }
    catch (IOException e) 
    { throw e; }
    catch (Exception e) 
    { throw (FormatException) new FormatException().initCause(e); }
  }
  
  public SymbolList convert (InputStream s)
  throws FormatException, IOException
  {
    try
    {
      ObjectInputStream in;
      // An existing ObjectInputStream is read directly, because wrapping it again would expect a
      // second stream header.
      if (ObjectInputStream.class.isAssignableFrom(s.getClass()))
       in = (ObjectInputStream) s;
      else {
       in = new ObjectInputStream(makeBuffered(s));
       in.setObjectInputFilter(messageFilter);
      }

      // if in crypto mode, skip the dummy frame
      if (inCrypto())
      {
        in.readObject();
      }

      SymbolList result = new SymbolList();
      int numberOfObjectsExpected = 0;
      // A count of zero or less yields an empty list.
      numberOfObjectsExpected = in.readInt();
      log.debug("convert(in): number of objects expected: " 
          + numberOfObjectsExpected);
      for (int i = 0; i < numberOfObjectsExpected; i++) {
        // Passing in rather than s makes convertNextSymbol use this same ObjectInputStream.
        result.add(convertNextSymbol(in));
      }
      return result;
    }
    catch (IOException e) 
    { throw e; }
    catch (Exception e) 
    { throw (FormatException) new FormatException().initCause(e); }
  }

  private ObjectInputStream objectInput = null;

  /**
   * Synchronized because the cached input and objectInput pair is shared across calls.
   */
  public synchronized Symbol convertNextSymbol (InputStream input)
  throws FormatException, IOException 
  {
    try
    {
      ObjectInputStream in;
      // For the same stream as last time, reading continues on the cached ObjectInputStream
      // instead of expecting a new header.
      if (this.input == input) in = this.objectInput;
      else {
        if (ObjectInputStream.class.isAssignableFrom(input.getClass()))
         in = (ObjectInputStream) input;
        else {
         in = new ObjectInputStream(makeBuffered(input));
         in.setObjectInputFilter(messageFilter);
        }
        this.input = input;
        this.objectInput = in;
      }
      Object nextObject = in.readObject();
    
      log.debug(__me + ".convert: read object of class "
                + (null == nextObject ? null : nextObject.getClass()));

      // The symbol has no name, and its type comes from guessValueType.
      Symbol s = new Symbol(null, nextObject);
      /* a null value was written for an unset symbol: it stays untyped */
      if (null != nextObject) s.setProperty("type", guessValueType(s));
      log.debug(__me + ".convertNextSymbol(): value " + s.getValue());
      return s;
    }
    catch (IOException e) 
    { throw e; }
    catch (Exception e) 
    { throw (FormatException) new FormatException().initCause(e); }
  }
  
  @Override
  public boolean identicalElements (Symbol el1, Symbol el2)
  {
    boolean result = false;
    // True if the superclass already finds the two identical. Two binary symbols it rejects stay
    // different. Any other pair is compared by binary encoding, and a conversion failure is logged
    // and counted as different.
    if (false == super.identicalElements(el1, el2))
    {
      boolean bins = 
        "binary".equals(el1.getType())
        &&
        "binary".equals(el2.getType());
      if (false == bins) {
        try {
          result = Arrays.equals
            (convertSymbolValueToBinary(el1), convertSymbolValueToBinary(el2));
        }
        catch (FormatException e) {
          log.debug(__me + ".identicalElements(): caught (handled) " + e);
        }
      }
    }  
    else result = true;
    return result;
  }

}
