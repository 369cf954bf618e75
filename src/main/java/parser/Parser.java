package parser;

import format.Format;

import java.util.Map;
import java.util.Set;

import lang.API;
import lang.Context;
import lang.ObolException;

/**
 * Contract for Obol script parsers. ObolParser supplies parse(), parse( String ),
 * getCurrentInputLine() and getCurrentInputColumn(), and leaves the remaining methods to its
 * subclasses. In ObolParser, failures caused by exceptions reach the caller as ObolException. A
 * throwable that is not an Exception becomes a RuntimeException, which the throws clauses do not
 * show. The -1 position values are returned whenever the parser was not built over an ObolLexer,
 * not only after a failure. getInputSymbols(), getInputSymbolsWithDefaults() and
 * getReturnSymbols() use raw Map and Set types, so the element types are fixed only by
 * implementations. Callers have to cast what they take out.
 */
public
interface
Parser
{

  /**
   * parses the Obol script from an wrapped input stream
   * until the EOF condition is found, or parsing fails
   *
   * @throws ObolException if parsing fails
   */
  public
  void
  parse()
    throws ObolException;


  /**
   * parses a subset of the Obol grammar, defined by an entry point
   * using a wrapped input stream until the EOF condition is found,
   * or parsing fails
   *
   * @param symbol the entry point to the grammar to be used
   * @throws ObolException if parsing fails
   */
  public
  void
  parse( String symbol )
    throws ObolException;

 
  /**
   * sets the instance to a parse-only mode, which will refuse to
   * execute any commands that would affect data or program state
   *
   * @param truth TRUE for the parse-only mode, FALSE for normal execution
   */
  public
  void
  setParseOnly( boolean truth );


  /**
   * returns the name of the script (if any) or <null>
   */
  public
  String
  getScriptName();


  /**
   * returns the version of the script (if any according to Obol spec,
   * otherwise null) or <null>
   */
  public
  String
  getScriptVersion();


  /**
   * returns the documentation string of the script (if available), <null> otherwise
   */
  public
  String
  getScriptDocumentation();


  /**
   * sets the Runtime instance to be used, or null to 'reset'
   */
  public
  void
  setRuntime( lang.Runtime runtime );


  /**
   * returns the API instance to be used
   */
  public
  API
  getAPI();


  /**
   * sets the current Context
   */
  public
  void
  setCurrentContext( Context context );


  /**
   * returns the current Context
   */
  public
  Context
  getCurrentContext();


  /**
   * returns the current Format instance (set from script or default value)
   */
  public
  Format
  getCurrentFormat();

  /**
   * sets the runnung status to the desired truth value, but only if the
   * previous status is different.
   *
   * @return 'true' if the status was changed, 'false' otherwise
   */
  public
  boolean
  setRunningStatus( boolean truth );


  /**
   * influences execution of internal instruction sequences in case a
   * corresponding parser implements an own execution loop
   */
  public
  void
  continueExecution();


   /**
    * influences execution of internal instruction sequences in case a
    * corresponding parser implements an own execution loop
    */
  public
  void
  terminate();


  /**
   * returns the names of the symbols that serve as input connectors (full
   * specifications, all lower case)
   */
  public
  Map
  getInputSymbols();

  /**
   * returns the names of the symbols that serve as input connectors for
   * which default values (maybe <null> have to be propagated to the
   * in pool, full specifications (all lower case)
   */
  public
  Set
  getInputSymbolsWithDefaults();

  /**
   * returns the names of the symbols, that are to
   * be returned to the caller, i.e. the script's (possibly empty) agent
   * pool
   */
  public
  Map
  getReturnSymbols();

  /**
   * returns a String representation of the default 'self' object. This is
   * needed if an ApplicationAPI encounters an empty 'self' list instead
   * of a 'normal' one, which must start with the agent identifier (which
   * has to be replaced by an implementation specific value).
   */
  public
  String
  getDefaultSelf();

  /**
   * serves as an interface to testbed support (for detailed error messages
   * from Obol scripts) - the return value can be used to query, how far the
   * parser has advanced in reading to input stream (in case of an exception,
   * this will return the position where parsing failed)
   * 
   * @return the current line (as a positive integer) or -1 if not exactly known
   */
  public
  int
  getCurrentInputLine();


  /**
   * serves as an interface to testbed support (for detailed error messages
   * from Obol scripts) - the return value can be used to query, how far the
   * parser has advanced in reading to input stream (in case of an exception,
   * this will return the position where parsing failed)
   * 
   * @return the current column (as a positive integer) or -1 if not exactly known
   */
  public
  int
  getCurrentInputColumn();

} // interface Parser
