// PLACEHOLDER grammar: replaced by the script-language work
header { package parser; }

class generatedObolParser extends Parser("parser.ObolParser");
options { k = 2; exportVocab = generatedObol; }
{
  public void setParseOnly(boolean truth) {}
  public String getScriptName() { return null; }
  public String getScriptVersion() { return null; }
  public String getScriptDocumentation() { return null; }
  public void setRuntime(lang.Runtime runtime) {}
  public lang.API getAPI() { return null; }
  public void setCurrentContext(lang.Context context) {}
  public lang.Context getCurrentContext() { return null; }
  public format.Format getCurrentFormat() { return null; }
  public boolean setRunningStatus(boolean truth) { return false; }
  public void continueExecution() {}
  public void terminate() {}
  public java.util.Map getInputSymbols() { return null; }
  public java.util.Set getInputSymbolsWithDefaults() { return null; }
  public java.util.Map getReturnSymbols() { return null; }
  public String getDefaultSelf() { return null; }
}
toplevel : (script)* EOF ;
script : ListStart ListEnd ;

class generatedObolLexer extends Lexer("parser.ObolLexer");
options { k = 2; exportVocab = generatedObol; }
ListStart : '(' ;
ListEnd : ')' ;
MetaListStart : '[' ;
Whitespace : (' ' | '\t' | '\n' { newline(); } | '\r') { $setType(Token.SKIP); } ;
