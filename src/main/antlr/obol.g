// The Obol script language: generatedObolParser runs each form as it parses it, through the
// current Context and Format; generatedObolLexer recognises keywords only right after ( or [
// (see ObolLexer). The token numbers come from obolTokenTypes.txt, found by antlr.Tool in its
// working directory: they are those of the committed generatedObolParserTokenTypes.java.
header {
package parser;

import antlr.TokenStreamRecognitionException;

import format.Format;
import format.FormatBase;
import format.MessageFormatHandler;
import format.PeerHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import lang.API;
import lang.Context;
import lang.ObolException;
import lang.ScriptHandle;
import lang.SimpleContext;
import lang.Symbol;
import lang.SymbolList;
import lang.SymbolTable;

import matcher.expr;

import tools.Base64;
import tools.Debug;
}

class generatedObolParser extends Parser("parser.ObolParser");
options {
  k = 2;
  importVocab = obol;
  defaultErrorHandler = false;
}
{
  private boolean parseOnly = false;
  private boolean runningStatus = false;
  private volatile boolean terminated = false;
  private lang.Runtime runtime = null;
  private Context context = null;
  private ScriptHandle scriptHandle = null;

  private String scriptName = null;
  private String scriptVersion = null;
  private String scriptDocumentation = null;
  private Map inputSymbols = new LinkedHashMap();
  private Set inputSymbolsWithDefaults = new LinkedHashSet();
  private Map returnSymbols = new LinkedHashMap();

  // false while the statements of a cond clause that is not taken are parsed
  private boolean running = true;
  // nesting of statement bodies (script: 1, cond clause: one more)
  private int depth = 0;
  // open loops, innermost on top: {token stream mark (-1 when not run), depth}
  private Stack loops = new Stack();
  private Map useOptions = null;
  private int errorLine = -1;
  private int errorColumn = -1;

  /** thrown by a run endloop, caught by the statement at the depth of its loop */
  private static class Rewind extends RuntimeException {
    int[] loop;
    Rewind(int[] loop) { this.loop = loop; }
  }

  public void setParseOnly(boolean truth) { parseOnly = truth; }
  public String getScriptName() { return scriptName; }
  public String getScriptVersion() { return scriptVersion; }
  public String getScriptDocumentation() { return scriptDocumentation; }
  public void setRuntime(lang.Runtime runtime) { this.runtime = runtime; }
  public API getAPI() { return runtime(); }
  public void setCurrentContext(Context context) { this.context = context; }
  public Context getCurrentContext() { return context; }
  public Format getCurrentFormat() { return null == context ? null : context.getCurrentFormat(); }
  public Map getInputSymbols() { return inputSymbols; }
  public Set getInputSymbolsWithDefaults() { return inputSymbolsWithDefaults; }
  public Map getReturnSymbols() { return returnSymbols; }
  public String getDefaultSelf() { return "localhost:9000"; }
  public void setScriptHandle(ScriptHandle handle) { scriptHandle = handle; }

  public synchronized boolean setRunningStatus(boolean truth) {
    if (truth == runningStatus) {
      return false;
    }
    runningStatus = truth;
    return true;
  }

  public synchronized void continueExecution() {
    setRunningStatus(true);
    notifyAll();
  }

  /** runs nothing more: the rest is only parsed, an endloop ends its loop */
  public synchronized void terminate() {
    terminated = true;
    notifyAll();
  }

  /** after an error: where it was found (the failing token, or the form that failed) */
  public int getCurrentInputLine() { return 0 < errorLine ? errorLine : super.getCurrentInputLine(); }
  public int getCurrentInputColumn() { return 0 < errorLine ? errorColumn : super.getCurrentInputColumn(); }

  private void errorAt(int line, int column) {
    if (0 > errorLine) {
      errorLine = line;
      errorColumn = column;
    }
  }

  private void errorAt(ANTLRException e) {
    if (e instanceof TokenStreamRecognitionException) {
      e = ((TokenStreamRecognitionException) e).recog;
    }
    if (e instanceof RecognitionException) {
      errorAt(((RecognitionException) e).getLine(), ((RecognitionException) e).getColumn());
    }
  }

  private void startScript() {
    scriptName = scriptVersion = scriptDocumentation = null;
    inputSymbols.clear();
    inputSymbolsWithDefaults.clear();
    returnSymbols.clear();
    running = true;
    depth = 0;
    loops.clear();
    useOptions = null;
    errorLine = errorColumn = -1;
  }

  private boolean exec() { return !parseOnly && running && !terminated; }
  private lang.Runtime runtime() { return null != runtime ? runtime : lang.Runtime.getInstance(); }
  private SymbolTable table() { return context.getSymbolTable(); }

  private static ObolException failure(String what, Exception e) {
    return (ObolException) new ObolException("parser.generatedObolParser: " + what + ": caught " + e).initCause(e);
  }

  // text of a delimited token: "..." (backslash escapes the next character), #"..." or |...|
  private static String unquote(String text, boolean escapes) {
    int start = '#' == text.charAt(0) ? 2 : 1;
    StringBuffer result = new StringBuffer();
    for (int i = start; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if (escapes && '\\' == c) {
        c = text.charAt(++i);
      }
      result.append(c);
    }
    return result.toString();
  }

  // typed by the format's guess; a value it has no type for (a Pattern, null) stays untyped
  private Symbol gensym(Object value) {
    Symbol symbol = Symbol.genSym(value);
    try {
      symbol.setProperty("type", getCurrentFormat().guessValueType(symbol));
    } catch (ObolException e) {
      log.debug(".gensym(): " + e);
    }
    return symbol;
  }

  private static void assign(Symbol target, Symbol source) {
    if (target != source) {
      target.setValue(source.getValue());
      target.deleteAllProperties(true);
      source.copyPropertiesTo(target);
      target.setForcedState(false);
    }
  }

  // the name FormatBase.getInstance knows the current format by
  private String currentFormatName() throws ObolException {
    return FormatBase.getInstance("spki") == getCurrentFormat() ? "spki" : "serialization";
  }

  private static SymbolList list(ArrayList symbols) { return SymbolList.buildSymbolList(symbols.toArray()); }

  private void doBelieve(String name, Symbol value, String type, Map properties) throws ObolException {
    if ("*".equals(name)) {
      table().force(value);
      return;
    }
    Symbol target = table().getSymbol(name);
    if (null != type) {
      value = getCurrentFormat().believe(context, value, new Object[] {type});
    }
    assign(target, value);
    if (null != properties) {
      for (Iterator i = properties.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        target.setProperty((String) entry.getKey(), entry.getValue());
      }
    }
  }

  private void doGenerate(ArrayList targets, ArrayList args) throws ObolException {
    Object[] generated = getCurrentFormat().generate(args.toArray(), context, true);
    for (int i = 0; i < targets.size(); i++) {
      assign(table().getSymbol((String) targets.get(i)), (Symbol) generated[i]);
    }
  }

  private Symbol doEncrypt(Symbol key, ArrayList values) throws ObolException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      OutputStream cipher = getCurrentFormat().getLinkedCipherOutputStream(key, bytes);
      getCurrentFormat().preCrypto();
      try {
        getCurrentFormat().convert(list(values), cipher);
      } finally {
        getCurrentFormat().postCrypto();
      }
      cipher.close();
    } catch (ObolException e) {
      throw e;
    } catch (Exception e) {
      throw failure("encrypt", e);
    }
    return gensym(bytes.toByteArray());
  }

  // host symbols get a connection of their own, whose answers go to the MessagePool
  private void doSend(Symbol to, ArrayList values) throws ObolException {
    Format format = getCurrentFormat();
    try {
      PeerHandle handle = (PeerHandle) to.getProperty("peerhandle");
      if (null == handle) {
        InetSocketAddress address = PeerHandle.splitHostPort(String.valueOf(to.getValue()));
        Socket socket = new Socket(address.getHostString(), address.getPort());
        handle = PeerHandle.getInstance(to, format, socket);
        to.setProperty("peerhandle", handle);
        new MessageFormatHandler(currentFormatName(), handle, socket).start();
      }
      handle.send(list(values));
    } catch (IOException e) {
      throw failure("send to " + to.getName(), e);
    }
  }

  private void doReceive(Symbol from, expr pattern) throws ObolException {
    runtime().getMessagePoolInstance().waitFor(pattern, context, useOptions);
    Symbol sender = pattern.getFromHint();
    if (from.isAnonymous() && (null == from.getValue() || from.getForcedState()) && null != sender) {
      assign(from, sender);
    }
  }

  // decrypt or verify a value already held; a mismatch is a script error
  private void matchHeld(expr match) throws ObolException {
    boolean matched = false;
    table().transactionInit();
    try {
      matched = match.matchDecryptAndVerifyOnly(context);
    } finally {
      if (matched) {
        table().transactionCommit();
      } else {
        table().transactionAbort();
      }
    }
    if (!matched) {
      throw new ObolException("parser.generatedObolParser: mismatch: " + match.dump());
    }
  }

  private void doInput(String name, String type, boolean hasDefault, Symbol defaultValue) throws ObolException {
    inputSymbols.put(name, type);
    if (hasDefault) {
      inputSymbolsWithDefaults.add(name);
    }
    if (!exec() || null != table().getSymbol(name).getValue()) {
      return;
    }
    if (hasDefault) {
      if (null != type) {
        defaultValue = getCurrentFormat().believe(context, defaultValue, new Object[] {type});
      }
      assign(table().getSymbol(name), defaultValue);
    } else if (null == scriptHandle) {
      log.warn(".input(): no value for input " + name + ", going on");
    } else {
      setRunningStatus(false);
      scriptHandle.inputRequired();
      synchronized (this) {
        while (!runningStatus && !terminated) {
          try {
            wait();
          } catch (InterruptedException e) {
            log.debug(".input(): interrupted while waiting for " + name);
          }
        }
      }
    }
  }

  private void doSelf(Symbol address, Map options) throws ObolException {
    String bindAddress = null == address ? getDefaultSelf() : String.valueOf(address.getValue());
    try {
      runtime().startListener(bindAddress, currentFormatName(), options);
    } catch (IOException e) {
      throw failure("self " + bindAddress, e);
    }
  }

  private void doAssert(Symbol a, Symbol b) throws ObolException {
    boolean holds;
    if (b.getValue() instanceof Pattern) {
      Object value = a.getValue();
      String text = value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value);
      holds = ((Pattern) b.getValue()).matcher(text).matches();
    } else {
      holds = getCurrentFormat().identicalElements(a, b);
    }
    if (!holds) {
      throw new ObolException("parser.generatedObolParser: assertion failed: " + a.dumpAll() + " is not " + b.dumpAll());
    }
  }

  private void loopStart() {
    loops.push(new int[] {exec() ? mark() : -1, depth});
  }

  // a run endloop goes back to the innermost loop still open; loops close with their body
  private void loopEnd() throws ObolException {
    if (!exec()) {
      return;
    }
    if (loops.isEmpty() || 0 > ((int[]) loops.peek())[0]) {
      throw new ObolException("parser.generatedObolParser: endloop without a loop");
    }
    throw new Rewind((int[]) loops.peek());
  }

  // drops the loop's marker where the stream stands: each rewind() releases one marker
  private void release(int[] loop) {
    if (0 <= loop[0]) {
      int here = mark();
      rewind(here);
      rewind(here);
    }
  }

  private void closeLoops(int level) {
    while (!loops.isEmpty() && level <= ((int[]) loops.peek())[1]) {
      release((int[]) loops.pop());
    }
  }
}

toplevel throws ObolException
  : ( script )* EOF
  ;
  exception
  catch [RecognitionException e] { errorAt(e); throw e; }
  catch [TokenStreamException e] { errorAt(e); throw e; }

script throws ObolException
  : ListStart LITERAL_script { startScript(); }
    n:LiteralString { scriptName = unquote(n.getText(), true); }
    ( v:LiteralString { scriptVersion = unquote(v.getText(), true); }
      ( d:LiteralString { scriptDocumentation = unquote(d.getText(), true); } )?
    )?
    body
    ListEnd
    {
      if (parseOnly && null != runtime) {
        runtime.registerScript(this);
      }
    }
  ;
  exception
  catch [RecognitionException e] { errorAt(e); throw e; }
  catch [TokenStreamException e] { errorAt(e); throw e; }

body throws ObolException
  { int level = ++depth; }
  : ( statement )*
    { closeLoops(level); depth = level - 1; }
  ;

statement throws ObolException
  { int line = LT(1).getLine(); int column = LT(1).getColumn(); int level = depth; }
  : ListStart
    ( believe
    | generate
    | send
    | receive
    | decrypt
    | verify
    | load
    | cond
    )
    ListEnd
  | ListStart LITERAL_loop ListEnd { loopStart(); }
  | ListStart LITERAL_endloop ListEnd { loopEnd(); }
  | MetaListStart
    ( input
    | returnDeclaration
    | self
    | format
    | use
    | print
    | printpool
    | debuglevel
    | assertion
    )
    MetaListEnd
  ;
  exception
  catch [Rewind r] {
    if (level != r.loop[1]) {
      throw r;
    }
    while (r.loop != loops.peek()) {
      release((int[]) loops.pop());
    }
    depth = level;
    running = true;
    rewind(r.loop[0]);
    r.loop[0] = mark();
  }
  catch [ObolException e] { errorAt(line, column); throw e; }
  catch [RuntimeException e] { errorAt(line, column); throw e; }

believe throws ObolException
  { Symbol v; String type = null; Map properties = null; }
  : LITERAL_believe n:Identifier v=value
    ( t:Identifier { type = t.getText(); } ( properties=propertyList )? )?
    { if (exec()) doBelieve(n.getText(), v, type, properties); }
  ;

generate throws ObolException
  { ArrayList targets = new ArrayList(); ArrayList args = new ArrayList(); }
  : LITERAL_generate
    ( n:Identifier { targets.add(n.getText()); }
    | ListStart ( m:Identifier { targets.add(m.getText()); } )+ ListEnd
    )
    t:Identifier { args.add(t.getText()); }
    ( a:Identifier { args.add(a.getText()); }
    | s:LiteralString { args.add(unquote(s.getText(), true)); }
    | b:Number { args.add(new BigInteger(b.getText())); }
    )*
    { if (exec()) doGenerate(targets, args); }
  ;

send throws ObolException
  { Symbol to; ArrayList values; }
  : LITERAL_send to=value values=values
    { if (exec()) doSend(to, values); }
  ;

receive throws ObolException
  { Symbol from; expr match = new expr(); }
  : LITERAL_receive from=value ( pattern[match] )*
    { if (exec()) doReceive(from, match); }
  ;

// (decrypt (KEY CIPHERTEXT) pattern...)
decrypt throws ObolException
  { Symbol key, cipherText; expr match = new expr(); }
  : LITERAL_decrypt ListStart key=value cipherText=value ListEnd ( pattern[match] )*
    {
      if (exec()) {
        expr held = new expr();
        held.addDecryption(cipherText, key, match);
        matchHeld(held);
      }
    }
  ;

// (verify (KEY SIGNATURE) v...)
verify throws ObolException
  { Symbol key, signature; ArrayList values; }
  : LITERAL_verify ListStart key=value signature=value ListEnd values=values
    {
      if (exec()) {
        expr held = new expr();
        held.addVerification(signature, key, list(values));
        matchHeld(held);
      }
    }
  ;

load throws ObolException
  { Symbol path; }
  : LITERAL_load n:Identifier path=value
    {
      if (exec()) {
        Symbol target = table().getSymbol(n.getText());
        target.setValue(String.valueOf(path.getValue()));
        getCurrentFormat().loadFile(target);
      }
    }
  ;

// the first clause whose test holds runs, the others are only parsed
cond throws ObolException
  { boolean saved = running; boolean taken = false; boolean holds; }
  : LITERAL_cond
    ( ListStart { running = saved && !taken; }
      holds=test { running = running && holds; taken = taken || running; }
      body
      ListEnd { running = saved; }
    )*
  ;

test returns [boolean holds = false] throws ObolException
  { Symbol v; boolean h; }
  : ListStart LITERAL_null v=value ListEnd { holds = exec() && null == v.getValue(); }
  | ListStart LITERAL_not h=test ListEnd { holds = exec() && !h; }
  | v=value { holds = exec() && null != v.getValue(); }
  ;

// a name is matched, or assigned when anonymous and unbound or forced
pattern [expr match] throws ObolException
  { Symbol s, key; expr sub = new expr(); ArrayList values; }
  : n:Identifier
    {
      if (exec()) {
        s = table().getSymbol(n.getText());
        if (s.isAnonymous()) {
          match.addAnonymousMatchOrAssign(s);
        } else {
          match.addSymbolMatch(s);
        }
      }
    }
  | s=literal { if (exec()) match.addSymbolMatch(s); }
  | ListStart
    ( LITERAL_decrypt key=value ( pattern[sub] )* { if (exec()) match.addDecryption(null, key, sub); }
    | LITERAL_verify key=value values=values { if (exec()) match.addVerification(null, key, list(values)); }
    )
    ListEnd
  ;

value returns [Symbol symbol = null] throws ObolException
  { Symbol key, x; ArrayList values; String property; }
  : n:Identifier { if (exec()) symbol = table().getSymbol(n.getText()); }
  | symbol=literal
  | ListStart
    ( LITERAL_encrypt key=value values=values { if (exec()) symbol = doEncrypt(key, values); }
    | LITERAL_sign key=value values=values
      { if (exec()) symbol = gensym(getCurrentFormat().sign(key, list(values))); }
    | LITERAL_get x=value property=word { if (exec()) symbol = gensym(x.getProperty(property)); }
    )
    ListEnd
  ;

values returns [ArrayList list = new ArrayList()] throws ObolException
  { Symbol v; }
  : ( v=value { list.add(v); } )*
  ;

literal returns [Symbol symbol = null]
  : s:LiteralString { if (exec()) symbol = gensym(unquote(s.getText(), true)); }
  | n:Number { if (exec()) symbol = gensym(new BigInteger(n.getText())); }
  | a:IP4Address { if (exec()) symbol = gensym(a.getText()); }
  | b:Base64EncodedData { if (exec()) symbol = gensym(Base64.decode(unquote(b.getText(), false))); }
  | r:RegexpString { if (exec()) symbol = gensym(Pattern.compile(unquote(r.getText(), false))); }
  ;

word returns [String text = null]
  : i:Identifier { text = i.getText(); }
  | s:LiteralString { text = unquote(s.getText(), true); }
  ;

// (ENTRY...): (NAME VALUE) or a lone Keyword, lexed without keywords; values kept as strings
propertyList returns [Map properties = new LinkedHashMap()]
  { String name; }
  : { inPropertyList(true); }
    ListStart
    ( ListStart name=word
      ( i:Identifier { properties.put(name, i.getText()); }
      | s:LiteralString { properties.put(name, unquote(s.getText(), true)); }
      | n:Number { properties.put(name, n.getText()); }
      | a:IP4Address { properties.put(name, a.getText()); }
      | k:Keyword { properties.put(name, k.getText()); }
      )
      ListEnd
    | w:Keyword { properties.put(w.getText(), w.getText()); }
    )*
    ListEnd
    { inPropertyList(false); }
  ;

input throws ObolException
  { String type = null; Symbol d = null; boolean hasDefault = false; }
  : LITERAL_input n:Identifier
    ( t:Identifier { type = t.getText(); } ( d=value { hasDefault = true; } )? )?
    { doInput(n.getText(), type, hasDefault, d); }
  ;

returnDeclaration
  : LITERAL_returns ( n:Identifier { returnSymbols.put(n.getText(), n.getText()); } )*
  ;

self throws ObolException
  { Symbol address = null; Map plist = null; }
  : LITERAL_self ( address=value ( plist=propertyList )? )?
    { if (exec()) doSelf(address, plist); }
  ;

format throws ObolException
  { String name; }
  : LITERAL_format name=word
    { if (exec()) ((SimpleContext) context).setCurrentFormat(FormatBase.getInstance(name)); }
  ;

use
  { Map plist; }
  : LITERAL_use plist=propertyList { if (exec()) useOptions = plist; }
  ;

print throws ObolException
  { ArrayList values; }
  : LITERAL_print values=values
    {
      if (exec()) {
        for (Iterator i = values.iterator(); i.hasNext(); ) {
          System.out.println(((Symbol) i.next()).dumpAll());
        }
      }
    }
  ;

printpool
  : LITERAL_printpool { if (exec()) System.out.print(runtime().getMessagePoolInstance().dump()); }
  ;

debuglevel
  { String facility; }
  : LITERAL_debuglevel facility=word
    ( l:Identifier { if (exec()) Debug.setLevel(facility, l.getText()); }
    | n:Number { if (exec()) Debug.setLevel(facility, Integer.parseInt(n.getText())); }
    )
  ;

assertion throws ObolException
  { Symbol a, b; }
  : LITERAL_assert a=value b=value { if (exec()) doAssert(a, b); }
  ;


class generatedObolLexer extends Lexer("parser.ObolLexer");
options {
  k = 1;
  importVocab = obol;
  exportVocab = generatedObolParser;
  charVocabulary = '\u0000'..'\uFFFE';
}

ListStart : '(' ;
ListEnd : ')' ;
MetaListStart : '[' ;
MetaListEnd : ']' ;

// delimited tokens keep their delimiters, so that their text never looks like a keyword
LiteralString
  : '"' ( '\\' ~'\n' | '\n' { newline(); } | ~( '"' | '\\' | '\n' ) )* '"'
  ;

RegexpString
  : '#' '"' ( '\\' ~'\n' | '\n' { newline(); } | ~( '"' | '\\' | '\n' ) )* '"'
  ;

Base64EncodedData
  : '|' ( '\n' { newline(); } | ~( '|' | '\n' ) )* '|'
  ;

Number
  : IP4part ( '.' IP4part '.' IP4part '.' IP4part ( ':' IP4part )? { $setType(IP4Address); } )?
  ;

Keyword
  : ':' ( IdentifierStarter | Digit | '-' | '.' )+
  ;

Identifier
  options { testLiterals = true; }
  : IdentifierStarter ( IdentifierStarter | Digit | '-' | '.' )*
  ;

Comment
  : ';' ( ~'\n' )* { $setType(Token.SKIP); }
  ;

Whitespace
  : ( ' ' | '\t' | '\f' | '\r' | '\n' { newline(); } ) { $setType(Token.SKIP); }
  ;

protected Digit : '0'..'9' ;
protected IdentifierStarter : 'a'..'z' | 'A'..'Z' | '_' | '*' ;
protected IP4part : ( Digit )+ ;
