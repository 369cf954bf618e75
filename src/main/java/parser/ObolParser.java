/*
 * Adapts an ANTLR LLk parser to the Parser interface and leaves the grammar rules to subclasses.
 * getInstance builds the generated lexer and parser over an input stream. parse(symbol) calls the
 * grammar rule named by symbol through Invocation and turns every failure into an ObolException,
 * or into a RuntimeException for non-Exception throwables. The lexer is kept only when the
 * token-stream constructor is given an ObolLexer. Position queries and property-list switching go
 * to that lexer, or fall back to -1 or do nothing without one.
 */
package parser;

import antlr.ANTLRException;
import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.TokenBuffer;
import antlr.TokenStream;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import lang.ObolException;

import tools.Debug;
import tools.Invocation;

public
abstract
class
ObolParser
  extends LLkParser
  implements Parser
{
private static final String className = ObolParser.class.getName();

  private TokenStream tokenStream;
  /**
   * Null unless the TokenStream constructor received an ObolLexer; every method that needs the
   * lexer checks for null first.
   */
  private ObolLexer lexer = null;
  protected Debug log = new Debug( ObolParser.class.getName() );

  ObolParser( int k )
  {
    super( k ); // call our super(!)
  }


  ObolParser( ParserSharedInputState state, int level )
  {
    super( state, level ); // call our super(!)
  }


  ObolParser( TokenBuffer tokenBuffer, int level )
  {
    super( tokenBuffer, level ); // call our super(!)
  }


  ObolParser( TokenStream tokenStream, int level )
  {
    super( tokenStream, level ); // call our super(!)
    if( tokenStream instanceof ObolLexer ) {
      lexer = (ObolLexer)tokenStream;
    }
  }


  public
  static
  Parser
  getInstance( InputStream stream )
  {
    generatedObolLexer lexer = new generatedObolLexer( stream );
    generatedObolParser parser = new generatedObolParser( lexer );
    return parser;
  }


  public
  void
  parse()
    throws ObolException
  {
    // "script" is the entry rule used for a whole Obol script.
    parse( "script" );
  }


  public
  int
  getCurrentInputLine()
  {
    if( null != lexer ) {
      return lexer.getLine();
    } else {
      // -1 is the "position not known" value promised by the Parser interface.
      return -1;
    }
  }


  public
  int
  getCurrentInputColumn()
  {
    if( null != lexer ) {
      return lexer.getColumn();
    } else {
      return -1;
    }
  }


  public
  void
  inPropertyList( boolean truth )
  {
    if( null != lexer ) {
      lexer.inPropertyList( truth );
    }
    return;
  }


  public
  void
  parse( String symbol )
    throws ObolException
  {
    try {
      try {
        // Reflective call of the rule method; anything the rule throws arrives wrapped in
        // InvocationTargetException and is unwrapped just below.
        Invocation.invoke( this, symbol );
      } catch( InvocationTargetException e ) {
        // handled by the outer catch clauses below
        throw e.getCause();
      } catch( IllegalAccessException e ) { // should never happen
        throw new RuntimeException( className + ".parse(\"" + symbol + "\"): unexpectedly caught " + e );
      } catch( IllegalArgumentException e ) { // should never happen
        throw new RuntimeException( className + ".parse(\"" + symbol + "\"): unexpectedly caught " + e );
      }
    } catch( ObolException e ) {
      // Caught before the broader clauses so an ObolException from a rule reaches the caller
      // unchanged and is not wrapped again.
      throw e;
    } catch( ANTLRException e ) {
      // ANTLR recognition errors become an ObolException that keeps the original exception as its
      // cause.
      ObolException ex = new ObolException( className + ".parse(\"" + symbol + "\"): caught ANTLRException!" );
      ex.initCause( e );
      throw ex;
    } catch( Exception e ) {
      // The input position is logged here because it is lost once the exception is wrapped.
      log.error( "caught unchecked exception (current input position = "
          + getCurrentInputLine() + ":" + getCurrentInputColumn() + "): " + e );
      ObolException ex = new ObolException( className + ".parse(\"" + symbol + "\"): unchecked exception!" );
      ex.initCause( e );
      throw ex;
    } catch( Throwable e ) {
      // parse declares only ObolException, so non-Exception throwables are rethrown as an
      // unchecked RuntimeException after a fatal log entry.
      log.fatal( "caught unchecked throwable (current input position "
          + getCurrentInputLine() + ":" + getCurrentInputColumn() + "): " + e );
      RuntimeException ex = new RuntimeException( className + ".parse(\"" + symbol + "\"): unchecked throwable!" );
      ex.initCause( e );
      throw ex;
    }
  }

} // class ObolParser
