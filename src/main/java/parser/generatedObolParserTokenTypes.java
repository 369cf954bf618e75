/*
 * Fixed integer codes by which lexer and parser identify each token kind, including one LITERAL_
 * code per keyword. The values are not contiguous: 2 and 12 to 14 are never assigned.
 */
package parser;

public
interface
generatedObolParserTokenTypes
{
  /**
   * Interface fields are implicitly public static final, so these unmodified declarations behave
   * exactly like the explicit ones below.
   */
  int EOF = 1;
  int NULL_TREE_LOOKAHEAD = 3;
  int LiteralString = 4;
  int IP4Address = 5;
  int Number = 6;
  int ListStart = 7;
  int ListEnd = 8;
  int Identifier = 9;
  public static final int Keyword = 10;
  public static final int Base64EncodedData = 11;
  /**
   * LITERAL_ codes are the token types for keywords, such as "load" or "verify".
   */
  public static final int LITERAL_load = 15;
  public static final int LITERAL_get = 16;
  public static final int LITERAL_not = 17;
  public static final int LITERAL_null = 18;
  public static final int LITERAL_cond = 19;
  public static final int LITERAL_loop = 20;
  public static final int LITERAL_endloop = 21;
  public static final int LITERAL_script = 22;
  public static final int LITERAL_believe = 23;
  public static final int LITERAL_generate = 24;
  public static final int LITERAL_send = 25;
  public static final int LITERAL_receive = 26;
  public static final int LITERAL_encrypt = 27;
  public static final int LITERAL_decrypt = 28;
  public static final int LITERAL_sign = 29;
  public static final int LITERAL_verify = 30;
  /**
   * The meta-list delimiters sit between keyword codes, so neighbouring values do not mark a group
   * boundary.
   */
  public static final int MetaListStart = 31;
  public static final int MetaListEnd = 32;
  public static final int LITERAL_debuglevel = 33;
  public static final int LITERAL_printpool = 34;
  public static final int LITERAL_print = 35;
  public static final int LITERAL_assert = 36;
  public static final int LITERAL_format = 37;
  public static final int LITERAL_self = 38;
  public static final int LITERAL_input = 39;
  public static final int LITERAL_returns = 40;
  public static final int LITERAL_use = 41;
  /**
   * Codes from here on name lexical pieces rather than keywords.
   */
  public static final int RegexpString = 42;
  public static final int Comment = 43;
  public static final int Whitespace = 44;
  public static final int Digit = 45;
  public static final int IdentifierStarter = 46;
  public static final int IP4part = 47;
} // interface generatedObolParserTokenTypes
