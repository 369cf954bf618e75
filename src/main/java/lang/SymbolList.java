package lang;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ListIterator;

import tools.Hex;

/**
 * A list of Symbols; adding anything else is reported on stderr
 * while DEBUG is set.
 */
public class SymbolList extends PermutableList implements Cloneable, Permutable
{
    public static final String __me = "lang.SymbolList";

    /**
     * This flag is public and mutable. While it is true, every add of a non-Symbol is reported on
     * stderr, but the entry is still added.
     */
    public static boolean DEBUG = true;

    /**
     * Empty SymbolList
     */
    public SymbolList() {
        // default stdlist behaviour:
        super();
    }

    /**
     * Build from array contents (symbol names)
     */
    public SymbolList(Context context,
                      Object[] items)
    {
        super();

        SymbolTable table
            = context.getSymbolTable();

        // Items must be non-null. Each item is turned into a name with toString() and looked up in
        // the context's SymbolTable, and the result is added as returned.
        for (int i = 0; i < items.length; i++) {
            Symbol symbol =
                table.getSymbol(items[i].
                                  toString());
            this.add(symbol);
        }
    }


    /**
     * build SymbolList from Object array
     * contents: the list may (and mostly will)
     * contain entries which have not been interned.
     * Non-Symbol entries are wrapped into new generated Symbols.
     */
    public static SymbolList buildSymbolList(SymbolList list, Object[] src)
    {
        // A given list is appended to, not cleared; null starts a new list.
        if (null == list) {
            list = new SymbolList();
        }
        for (int i = 0; i < src.length; i++) {
            // Symbols are added as the same objects. Anything else is wrapped into a new gensym
            // that holds it as its value. Elements of src must be non-null, because isSymbol calls
            // getClass().
            list.add((isSymbol(src[i])
                      ? src[i]
                      : new Symbol(null,
                                       src[i])));
        }

        return list;
    }

    /**
     * generate a new SymbolList, delegate to buildSymbolList
     */
    public static SymbolList buildSymbolList(Object[] src)
    {
        return buildSymbolList (null, src);
    }

    /**
     * type check
     */
    private static boolean isSymbol(Object arg)
    {
        // This is true for Symbol and its subclasses. arg must not be null.
        return  Symbol
                .class
                .isAssignableFrom  (arg.getClass());
    }

    /**
     * report non-Symbol entries if DEBUG is set
     */
    private static void checkSymbolType(Object arg, String requestor)
    {
        // This only reports; callers add the entry regardless.
        if (    DEBUG    &&
            (false == isSymbol(arg))) {
                System.err.println
                (__me
                 + "."
                 + requestor
                 + ": object not of type Symbol, but "
                 + arg.getClass().toString()
                 + "!");
            }
    }

    /**
     * verify that all members of list are objects
     * of Symbols.
     * @param isVerbose if true, every non-Symbol entry is reported on stderr
     * @return true if test passed, else false
     */
    public boolean verifyType(boolean isVerbose)
    {
        ListIterator  iter  = this.listIterator();
        Object        o;
        boolean       isOk  = true;

        // Unlike add(), reporting here depends on isVerbose rather than DEBUG. Every entry is
        // checked; the loop does not stop at the first failure.
        for (int i = 0; iter.hasNext(); i++) {
            if (!isSymbol((o = iter.next()))) {
                isOk = false;

                if (isVerbose) {
                      System.err.println(
                        __me
                        + ".verifyType():"
                        + " Entry @ index "
                        + i
                        + "is of class "
                        + o.getClass().toString()
                        + ", not Symbol!");
                }
            }
        }
        return isOk;
    }

    /**
     * verify type(erstwhile)
     */
    public boolean add(Object arg)
    {
        checkSymbolType(arg,
                        "add(Object)");
        return super.add(arg);
    }

    /**
     * verify type (index version)
     */
    public void add(int index, Object arg)
    {
        checkSymbolType(arg,
                        "add(int, Object)");
        super.add(index,
                  arg);
    }

    /**
     * @return the entry at the given index, cast to Symbol
     */
    public Symbol getSymbol(int index)
    {
        // This throws ClassCastException if the entry is not a Symbol.
        return (Symbol) (this.get(index));
    }

    /**
      * @return the first Symbol with the given name, or null
      */
    public Symbol getByName(String name)
    {
        Symbol
              s,
              match   = null;

        for (   ListIterator iter = this.listIterator();
                iter.hasNext();
        ) {
          // Every entry must be a Symbol for this cast. Names are not unique, so only the first
          // match is returned.
          s = (Symbol) iter.next();
          if (s.getName().equals(name)) {
              match = s;
              break;
          }
          continue;
        }

        return match;
    }


    /**
     * our own cloner
     */
    private SymbolList(SymbolList arg)
    {
        super(arg);
    }

    /**
     * our own clone method.
     */
    public Object clone() {
        // The copy is built through the PermutableList copy constructor rather than super.clone().
        return new SymbolList(this);
    }

    /**
     * get printable form on a single line, similar to a Lisp printed
     * representation: Symbols are shown by name, separated by spaces,
     * nested SymbolLists are dumped recursively, and other objects are
     * shown as [class]="value".
     */
    public String dump()
    {
        ListIterator    iter          = this.listIterator();
        boolean         firstElement  = true;
        StringBuffer    result        = new StringBuffer();
        Object          current;
        result.append('(');

        while (iter.hasNext()) {
            current = iter.next();

            // non-T symbolized members
            if (isSymbol(current)) {
                // need to separate from previous element?
                if (0
                    ==     (firstElement
                           ?
                            1
                           :
                            0
                           )
                    ) {
                        // The condition holds once firstElement is false, so a space goes before
                        // every Symbol except the first one printed, e.g. (a b c).
                        result.append(' ');
                } else {
                        firstElement = false;
                }
                result.append(((Symbol) current).getName());

            // regular structured types, which are
            // *NOT* treated as to contain symbolic
            // members:
            } else
                if (SymbolList.class.isAssignableFrom(current.getClass())) {
                    // Only Symbols clear firstElement or get a separator. Nested lists and other
                    // objects are appended directly, so a followed by a nested list of b gives
                    // (a(b)).
                    result.append(((SymbolList) current).dump());

            // anything else
            } else {
                result.append("[" + current.getClass().getName())
                      .append ("]=\""
                           + current.toString()
                           + "\"");
            }

        } // while (iterator exhausted) 
        result.append (')');
        return result.toString();
    }

    /**
     * force formatting:
     */
    public String dumpList()
    {
        return dumpList( "" );
    }

    /**
     * @param prefix can be used to introduce, for example,
     * newline characters or padding-spaces at each item.
     */
    public String dumpList(String  prefix)
    {
        ListIterator    iter
            = this.listIterator();
        StringBuffer    result
            = new StringBuffer();
        Object          current;

        // T symbol: treat quite straight:
        for (int entry = 0; iter.hasNext(); entry++) {
            current = iter.next();

            // Each entry starts with the prefix and "[index class". A symbol x holding 5 gives [0
            // lang.Symbol]: ("x" "5").
            result.append(prefix
                              +
                          "[" + entry
                              +
                          " "
                          +
                          current.getClass().getName());

            if (isSymbol(current)) {
                Symbol sym = (Symbol) current;

                if (sym.isAnonymous()) {
                    result.append(" Anon");
                }

                result.append("]: (\""
                                  +
                              sym.getName()
                                  +
                              "\" ");
                // explode displayed value if
                // array detected:
                Object value = sym.getValue();

                if (null != value) {
                    // Byte arrays get an xxd dump, other arrays their stringified form.
                    result.append(
                     ((value.
                          getClass().
                          isArray())
                      ?
                          // hex-dump
                          ("\n"
                           +
                           ((value instanceof byte[])
                            ? Hex.xxd((byte[]) value)
                            : sym.stringifyValue())
                           + "\t")
                      : "\"" + value + "\""));
                } else {
                    result.append("null");
                }
                result.append(")");

              // current is a non-T member
            } else {
                    // Only non-Symbol entries end with a newline; Symbol entries rely on the
                    // prefix for line breaks.
                    result.append("]: "
                                      +
                                  "\""
                                      +
                                  current
                                      +
                                  "\"\n");
            }
        }
        return result.toString();
    }

    /**
     * @param target PrintStream to be dumped to
     * @param prefix can be used to introduce, for example,
     * newline characters or padding-spaces at each item.
     */
    public void dumpList(PrintStream target,
    String       prefix)
    {
        target.print(dumpList(prefix));
    }

    /**
     * see dumpList()
     */
    public void dumpList(PrintStream target)
    {
        dumpList(target, "");
    }

    /**
     * see lang.Symbol.writeObject()
     */
    private void writeObject (ObjectOutputStream out)
    throws IOException
    {
        int size = this.size();
        // The count comes first, then the elements in index order; readObject depends on this
        // layout.
        out.writeInt(size);
        for (int i = 0; i < size; i++)
        {
          out.writeObject(this.get(i));
        }
    }

    /**
     * see lang.Symbol.readObject()
     */
    private void readObject (ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        int size = in.readInt();
        for (int i = 0; i < size; i++)
        {
          // Entries come back through add(Object), so non-Symbols are reported again while DEBUG
          // is set.
          this.add(in.readObject());
        }
    }

}
