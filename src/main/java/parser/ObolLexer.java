package parser;

import antlr.CharScanner;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.TokenStream;

/**
 * Restricts keyword recognition on top of the base scanner: see the rules below. Both
 * testLiteralsTable() overloads apply the same two checks.
 */
public
abstract class
ObolLexer
  extends
    CharScanner
  implements
    TokenStream
{
private static final String className = ObolLexer.class.getName();

  // Keyword lookup in the literals table is restricted:
  //  1. The keyword literal map is consulted (using this class' test-
  //     LiteralsTable() methods) only for tokens which are outside of
  //     property lists.
  //  2. The keyword literal map lookup must be temporarily disabled when
  //     the lexer is used to parse tokens in property lists. This is done
  //     by explicitly setting the lexer's propertyListMode flag to 'true'
  //     (and back to 'false' when leaving a property list).

  ObolLexer()
  {
    super();
  }


  ObolLexer( InputBuffer inputBuffer )
  {
    super( inputBuffer );
  }


  ObolLexer( LexerSharedInputState state )
  {
    super( state );
  }


  public
  void
  inPropertyList( boolean truth )
  {
    propertyListMode = truth;
    return;
  }

/**
 * 0 matches neither list opener, so no keyword is recognised before the first ListStart or
 * MetaListStart has been seen.
 */
private int previousTokenType = 0;
private boolean propertyListMode = false;

// remembers the given token type and tells whether the previously seen
// token type opened a list or a meta list
private
boolean
isAfterListStart( int tokenType )
{
  boolean isAfterStart = false;
  // Updated on every call made outside property-list mode, so the check refers to the token type
  // passed in the previous such call. Calls in property-list mode leave it untouched.
  int token = previousTokenType;
  previousTokenType = tokenType;
  if( (token == generatedObolLexer.ListStart) || (token == generatedObolLexer.MetaListStart) ) {
    isAfterStart = true;
  }
  return isAfterStart;
}


@Override
public
int
testLiteralsTable( int tokenType )
{
  // Besides rule 1 above, only the token right after ListStart or MetaListStart may be turned into
  // a LITERAL_ type. Later identifiers in the same list keep their type.
  if( false == propertyListMode ) {
    if( isAfterListStart( tokenType ) ) {
      tokenType = super.testLiteralsTable( tokenType );
    }
  }
  return tokenType;
}


@Override
public
int
testLiteralsTable( String text, int tokenType )
{
  if( false == propertyListMode ) {
    if( isAfterListStart( tokenType ) ) {
      tokenType = super.testLiteralsTable( text, tokenType );
    }
  }
  return tokenType;
}
} // class ObolLexer
