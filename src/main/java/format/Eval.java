package format;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lang.Symbol;

import tools.Debug;
import tools.Invocation;
import tools.MultiValueHashMap;

/**
 * Holds the code needed to work with various interpreters from Java: registration of the available
 * interpreters, their lazy initialization and evaluation of code strings with Symbol arguments.
 */
public class Eval
{
//------------------------------------------------------
// Members

	static private final String CLASS_NAME = "format.Eval";

	// eval name -> classname of the interpreter
	protected static Hashtable registeredEvalEnvironments = new Hashtable();
	// canonical language name -> eval names
	protected static MultiValueHashMap registeredCanonicalNames = new MultiValueHashMap();

	// eval name -> interpreter instance
	protected Hashtable interpreters = new Hashtable(3);
	// eval name -> language initialization code to run at first instantiantion; static like the
	// registrations, which the first Eval makes for all
	protected static Hashtable interpreterInitCode = new Hashtable(1);

	/**
	 * An eval name, not a canonical name; the no-argument initializeInterpreter() uses it.
	 */
	protected static String preferedEval = "ABCL";

	protected Debug log = new Debug(CLASS_NAME);

	private static boolean defaultsRegistered = false;

//------------------------------------------------------
// Constructors
	
	public Eval()
	{
		// Registration runs under the same lock as registerEvalClass(), so concurrent constructors
		// cannot interleave registrations.
		if (false == defaultsRegistered)
			synchronized (registeredEvalEnvironments)
				{ if (false == defaultsRegistered) registerDefaults(); }
	}

//------------------------------------------------------
// Interface Members
	
	/**
	 * Registers a named evaluator.
	 *
	 * @param canonicalName the simplest and most intuitive name of a language, eg "python"
	 * @param evalName a moniker by which this interpreter will be called, eg "Jython"
	 * @param className classname of interpreter class to instantiate for eval
	 * @param initCode code that should be ran immediately after first initialization, useful to
	 * 		initialize lisp interpreters with macros or standard libraries or whatnot
	 */
	protected void registerEvalClass(String canonicalName, String evalName, String className, String initCode) throws ClassNotFoundException
	{
		// Locking the static table makes the check-then-put atomic, so two callers cannot both
		// register one eval name.
		synchronized (registeredEvalEnvironments)
		{
			// First registration wins. A repeated eval name is only logged, and its init code is
			// ignored too.
			if (false == registeredEvalEnvironments.containsKey(evalName))
			{
				// Check to see if class is available
				if (null != Class.forName(className))
				{
					// Reached only when Class.forName() succeeded. A missing class throws
					// ClassNotFoundException and leaves all three tables untouched.
					registeredEvalEnvironments.put(evalName, className);
					// A canonical name can hold several eval names. lookupActualName() picks index
					// 0, so registration order decides which interpreter a canonical name means.
					registeredCanonicalNames.put(canonicalName, evalName);
					if (null != initCode )
						interpreterInitCode.put(evalName, initCode);
				}
			} else
				log.info("registerEvalClass(): eval \"" + evalName + "\" already registered!");
		}
	}
	
	/**
	 * Takes a name and returns the associated classname or throws an exception if none registered.
	 *
	 * <p><b>NOTE NOTE NOTE</b> This method does no bounds-checking or null checking of its input at ALL!
	 * 
	 * @param name evaluator name under which class name is registered
	 */
	protected String getEvalClassName(String name) throws ClassNotFoundException
	{
		// Hashtable rejects a null key with NullPointerException, so a null name never reaches the
		// ClassNotFoundException below.
		synchronized (registeredEvalEnvironments)
			{ if (registeredEvalEnvironments.containsKey(name)) return (String)registeredEvalEnvironments.get(name); }
		throw new ClassNotFoundException("format.Eval.getEvalClass(): no class registered for eval name \"" + name + "\"!");
	}
	
	// Lisp definitions of expt-mod and mod-expt, part of the lisp interpreters' init code
	protected final String defaultLispInit = "(unless (fboundp 'expt-mod) (defun expt-mod (n exponent modulus)  (declare (optimize (speed 3) (safety 0) (space 0) (debug 0)))    (loop with result = 1   for i of-type fixnum from 0 below (integer-length exponent)   for sqr = n then (mod (* sqr sqr) modulus)   when (logbitp i exponent) do   (setf result (mod (* result sqr) modulus))   finally (return result))))(unless (fboundp 'mod-expt) (defun mod-expt (n e m) (expt-mod n e m)))";

	/**
	 * Registers each built-in interpreter whose class is on the classpath, skips the rest, and
	 * records a summary in __status.
	 */
	protected void registerDefaults()
	{
		// Rows are {canonical name, eval name, class name, init code}. ABCL is listed before
		// Jatha, so "lisp" resolves to ABCL whenever ABCL loads. The ABCL init code installs a
		// debugger hook that prints any unhandled condition and exits.
		String[][] defaultInterpreters = {
			{ "lisp", "ABCL", "org.armedbear.lisp.Interpreter",
				"(progn (setf *debugger-hook* (lambda (condition x) (format t \"~%**FATAL ABCL LISP ERROR** Unhandled condition of type ~A:~%    ~A~%\" (type-of condition) condition)(exit)))"
				+ defaultLispInit + ")" },
			{ "lisp", "Jatha", "org.jatha.Jatha",
				"(progn (defun expt (a n) (if (zerop n) 1 (* a (expt a (1- n)))))" + defaultLispInit + ")" },
			{ "python", "Jython", "org.python.util.PythonInterpreter", null },
		};

		StringBuffer sb = new StringBuffer();
		for (int i=0; i<defaultInterpreters.length; i++)
		{
			try {
				// Only rows that registered reach the summary, e.g. "lisp (ABCL), python (Jython)"
				// when Jatha is absent.
				registerEvalClass(defaultInterpreters[i][0], defaultInterpreters[i][1], defaultInterpreters[i][2], defaultInterpreters[i][3]); // may throw exception

				if (0 != sb.length()) sb.append(", ");
				sb.append(defaultInterpreters[i][0] + " (" + defaultInterpreters[i][1] + ")");
			} catch (ClassNotFoundException e) {
				log.info("registerDefaults(): eval \"" + defaultInterpreters[i][1] + "\" (class " + defaultInterpreters[i][2] + ") not available!");
			}
		}

		if (0 == sb.length())
			sb.append("none");
		// Static, so each call to registerDefaults() overwrites it.
		__status = "\tLanguages available for eval: " + sb + "\n";
	}
	public static String __status = null;

	/**
	 * Return an Enumeration of strings for the available eval languages supported
	 */
	public Enumeration getRegisteredInterpreterNames()
		{ return registeredEvalEnvironments.keys(); }

	/**
	 * Return an eumeration of strings of most-likely names for languages
	 */
	public Enumeration getCanonicalInterpreterNames()
	{
		// Adapts the canonical-name key iterator to the Enumeration type returned by
		// getRegisteredInterpreterNames().
		return new Enumeration() {
			Iterator keyIterator = registeredCanonicalNames.keySet().iterator();
			public final Object nextElement() { return keyIterator.next(); }
			public final boolean hasMoreElements() { return keyIterator.hasNext(); }
		};
	}

	
	/**
	 * Returns the language name by which the eval system knows the requested language.
	 * A canonical name (eg "python") is mapped to the first interpreter registered for it;
	 * otherwise the name must be a registered eval name itself.
	 *
	 * @throws FormatException if requested language is not available
	 */
	public String lookupActualName(String name) throws FormatException
	{
		String ret = null;
		// Canonical names are matched in lower case, but eval names only exactly. "Python"
		// resolves through "python" to its first interpreter, while "jython" matches neither and
		// throws.
		String lowername = name.toLowerCase();
		
		if (registeredCanonicalNames.containsKey(lowername))
			ret = (String)registeredCanonicalNames.get(lowername, 0);
		else if (registeredEvalEnvironments.containsKey(name))
			ret = name;
		else
			throw new FormatException(CLASS_NAME + ".lookupActualName(): \"" + name + "\" No such interpreter registered!");
		return ret;
	}

	/**
	 * Instantiates (i.e. lazy-initializes) a single interpreter.
	 * After the first execution of this method, the interpreter
	 * methods are ready for use.
	 *
	 * <p><b>NOTE NOTE NOTE</b> This method does no bounds-checking or null checking of its inputs at ALL!
	 *
	 * @param name evaluator name under which class name is registered
	 */
	protected boolean initializeInterpreter(String name) throws Exception
	{
		boolean ret = false;
		
		// Fast path without the outer lock; Hashtable's own methods are synchronized.
		if (interpreters.containsKey(name)) 
			ret = true;
		else
			synchronized (interpreters)
			{
				// Re-checked under the lock so that only one instance is ever created per name.
				if (false == interpreters.containsKey(name))
				{
					// An unregistered name throws ClassNotFoundException out of this method
					// instead of returning false.
					String clname = getEvalClassName(name);
					if ("ABCL".equals(name)) // lisp
					{
						if (log.isDebugEnabled()) log.debug("initializeInterpreter(): initializing ABCL (" + clname + ")");
						// Passing opts.getClass() as the parameter type makes reflection pick a
						// factory that takes a String[].
						String opts[] = { "--noinit", "--noinform" };
						Object ai = Invocation.invokeStatic(clname, "createDefaultInstance", opts.getClass(), opts);
						interpreters.put(name, ai);
						if (log.isDebugEnabled()) log.debug("initializeInterpreter(): ABCL initialized");
						ret = true;
					} 
					else if ("Jatha".equals(name)) // lisp
					{
						if (log.isDebugEnabled()) log.debug("initializeInterpreter(): initializing Jatha");
						// Boolean.TYPE selects the constructor taking two primitive booleans, both
						// passed as false.
						Object ai = Invocation.getInstance(clname, Boolean.TYPE, Boolean.TYPE,
										 new Boolean(false), new Boolean(false));
						interpreters.put(name, ai);
						Invocation.invoke(ai, "init");
						Invocation.invoke(ai, "start");
						if (log.isDebugEnabled()) log.debug("initializeInterpreter(): Jatha initialized");
						ret = true;
					} 
					else if ("Jython".equals(name)) // python
					{
						if (log.isDebugEnabled()) log.debug("initializeInterpreter(): initializing Jython");
						interpreters.put(name, Invocation.getInstance(clname));
						if (log.isDebugEnabled()) log.debug("initializeInterpreter(): Jython initialized");
						ret = true;
					} 
					else
						log.error("initializeInterpreter(): Unrecognized interpreter name \"" + name + "\"!");

					// The instance is already in the map, so eval() re-enters
					// initializeInterpreter() and takes the fast path instead of recursing. The
					// monitor on interpreters is re-entrant for this thread.
					if (ret && interpreterInitCode.containsKey(name))
					{
						log.info("initializeInterpreter(): Executing " + name + " init code");
						eval(name, (String)interpreterInitCode.get(name));
						log.info("initializeInterpreter(): " + name + " init code done.");
					}
				}
			}
				
		// Only an unrecognized name reaches here as false. eval() turns that into a
		// FormatException.
		if (false == ret) {
			log.error("eval environment " + name + " failed to initialize!");
		}
		if (log.isDebugEnabled()) log.debug("initializeInterpreter(): interpreter " + name + (ret ? " is " : " is NOT ") + "available");
		return ret;
	}

	/**
	 * Calls initializeInterpreter(preferedEval);
	 */
	protected boolean initializeInterpreter() throws Exception
		{ return initializeInterpreter(preferedEval); }

	/**
	 * Convenience function that doesn't require Symbol[] arguments to be specified
	 */
	public Symbol eval(String interpreterName, String exec) throws Exception
		{ return eval(interpreterName, exec, null); }
	
	/**
	 * Evaluates code with the named interpreter and converts the result to a Symbol.  Deal only with basic types, though.
	 * Caller checks args!
	 *
	 * @param interpreterName Name of supported interpreter to use for code evaluation
	 * @param exec Evaluable code string to use as body of execution
	 * @param args symbols bound as variables during evaluation, may be null
	 * @throws FormatException when requested interpreter is unavailable or unrecognized
	 */
	public Symbol eval(String interpreterName, String exec, Symbol[] args) throws Exception
	{
		if (false == initializeInterpreter(interpreterName))
			throw new FormatException("format.Eval.eval(): No \"" + interpreterName + "\" interpreter available!");
		Object interpreter = interpreters.get(interpreterName);

		if (log.isDebugEnabled()) log.debug("eval(): " + interpreterName + "-eval \"" + exec + "\"");
		Symbol retSymbol = null;
		// These names must match those in initializeInterpreter(), or an interpreter is created
		// but never used.
		if ("ABCL".equals(interpreterName))
			retSymbol = evalAbcl(interpreter, exec, args);
		else if ("Jatha".equals(interpreterName))
			retSymbol = evalJatha(interpreter, exec, args);
		else if ("Jython".equals(interpreterName))
			retSymbol = evalJython(interpreter, exec, args);
		else
		{
			log.error("eval(): Unrecognized eval interpreter \"" + interpreterName + "\"!");
			throw new FormatException(CLASS_NAME + "eval(): Unrecognized eval interpreter \"" + interpreterName + "\"!");
		}
		// If no type could be determined, assume String.
		if (null == retSymbol.getType()) 
			retSymbol.setProperty("type", "string");
		return retSymbol;
	}

	/**
	 * Returns the first word of "name" after any leading non-letters, for use as a variable name.
	 *
	 * @throws IllegalArgumentException if it cannot be sanitized
	 */
	public static String sanitizeSymbolName(String name)
		throws IllegalArgumentException
	{
		Matcher m;
		// Leading non-letters are skipped and the first run of word characters is kept. "*x" gives
		// "x", "_a" gives "a", "9ab" gives "ab", and "foo-bar" gives "foo" because \w excludes the
		// hyphen. "", "***" and "-" do not match and throw. A null name throws
		// NullPointerException from matcher().
		if ((m=SYMBOL_PATTERN.matcher(name)).matches() && 0 < m.group(1).length())
			return m.group(1);
		throw new IllegalArgumentException(CLASS_NAME + ".sanitizeSymbolName(): could not sanitize symbol name \"" + name + "\"!");
	}
	private static Pattern SYMBOL_PATTERN = Pattern.compile("[^a-zA-Z]*(\\w+).*");

	// Actual eval methods

	private Symbol evalAbcl(Object interpreter, String exec, Symbol[] args) throws Exception
	{
		Symbol ret = new Symbol();

		// false keeps argument names verbatim, so "*x" is bound in ABCL under that name.
		String lispCode = lispifyWithArgs(exec, args, false);
		if (log.isDebugEnabled()) log.debug("evalABCL(): evaluating \"" + lispCode + "\"");
		Object eval = Invocation.invoke(interpreter, "eval", lispCode);
		if (log.isDebugEnabled()) log.debug("evalABCL(): eval return object: type=" + eval.getClass().getName()
			+ ", value=" + eval.toString() + " (\"" + Invocation.invoke(eval, "printObject") + "\")");
			
		// The result is inspected only through reflection, so ABCL classes are never needed at
		// compile time.
		if ((Boolean)Invocation.invoke(eval, "numberp"))
		{
			ret.setValue(Invocation.invoke(eval, "getValue", eval));
			ret.setProperty("type", "number");
		} else {
			// Non-numbers are kept as their printed lisp representation
			ret.setValue(Invocation.invoke(eval, "printObject"));
			ret.setProperty("type", "string");
		}
		return ret;
	}

	/**
	 * Jatha evaluator: a lisp error is fatal and exits the JVM.  Runs the code and converts the result to
	 * a number or string Symbol.
	 */
	private Symbol evalJatha(Object interpreter, String exec, Symbol[] args) throws Exception
	{
		Symbol ret = new Symbol();

		// true sanitizes names before binding, so "*x" is bound as "x".
		String lispCode = lispifyWithArgs(exec, args, true);
		if (log.isDebugEnabled()) log.debug("evalJatha(): evaluating \"" + lispCode + "\"");
		Object eval = null;
		try {
			eval = Invocation.invoke(interpreter, "eval", lispCode);
		} catch (Exception e) {
			System.err.println("### " + e);
			// A Jatha lisp error ends the whole JVM with status 1. Any other exception is rethrown
			// to the caller.
			if (Class.forName("org.jatha.dynatype.LispException").isAssignableFrom(e.getClass()))
			{
				e.printStackTrace();
				log.fatal("evalJatha(): *** JATHA LISP ERROR *** ", e);
				System.exit(1);
			} else {
				log.debug("evalJatha(): re-throwing exception", e);
				throw e;
			}
		}
		if (log.isDebugEnabled()) log.debug("evalJatha(): eval return object: type=" + eval.getClass().getName() + ", value=\"" + eval.toString() + "\"");
			
		String jathaNumberName = "org.jatha.dynatype.LispNumber";
		Class jathaNumber = null;
		try { jathaNumber = Class.forName(jathaNumberName); }
		catch (ClassNotFoundException e) { 
			log.fatal("evalJatha(): Interface " + jathaNumberName + " not available, even when other Jatha classes are available!");
			throw new RuntimeException(CLASS_NAME + ".evalJatha(): required interface " + jathaNumberName + " not available!");
		}
		if (jathaNumber.isAssignableFrom(eval.getClass()))
		{
			// Assumes the printed number is an integer. A printed ratio or float makes BigInteger
			// throw NumberFormatException.
			ret.setValue(new BigInteger(eval.toString()));
			ret.setProperty("type", "number");
		} else {
			// Non-numbers are kept as their printed lisp representation
			ret.setValue(eval.toString());
			ret.setProperty("type", "string");
		}
		return ret;
	}

	// Whether the note on anonymous variables is still to be shown
	private static boolean pythonNotePending = true;

	private Symbol evalJython(Object interpreter, String exec, Symbol[] args) throws Exception
	{
		Symbol ret = new Symbol();

		Object eval = null;

		// Static flag, so the warning is logged once per JVM rather than once per Eval.
		if (pythonNotePending)
		{
			log.warn("NB: Python doesn't understand the anonymous variable syntax, so such variables are presented to Python with the asterisk-prefix automatically removed, eg: (generate y eval python \"x + 1\" *x).");
			pythonNotePending = false;
		}

		try {
			// Python args are passed by setting them as variables in the interpreter
			if (null != args && args.length > 0)
				for (int i=0; i<args.length; i++)
				{
					Symbol one = args[i];
					// Sanitized here as well, so Python code must use "x" for an argument named
					// "*x".
					String name = sanitizeSymbolName(one.getName());
					String argtype = one.getType();
					Object value = one.getValue();
					// Numbers become PyLong through their decimal string. Every other type is
					// handed to set() as its raw value object.
					if (argtype.equals("number"))
						value = Invocation.getInstance("org.python.core.PyLong", new BigInteger(value.toString()));
					if (log.isDebugEnabled()) log.debug("evalJython(): setting \"" + name + "\" to " + value); 
					Invocation.invoke(interpreter, "set", name, value);
				}
			if (log.isDebugEnabled()) log.debug("evalJython(): evaluating \"" + exec + "\"");
			eval = Invocation.invoke(interpreter, "eval", exec);
		} catch (Exception e) {
			if (Class.forName("org.python.core.PyException").isAssignableFrom(e.getClass()))
			{
				e.printStackTrace();
				log.fatal("evalJython(): *** Jython PYTHON ERROR *** ", e);
				System.exit(1);
			} else
				throw (Exception)e.fillInStackTrace();
		}
		if (log.isDebugEnabled()) log.debug("evalJython(): eval returned \"" + eval.toString() + "\"");
		if ((Boolean)Invocation.invoke(eval, "isNumberType"))
		{
			// Python may print long numbers with a trailing 'L'
			String stupidlyFormattedBigNumberString = eval.toString();
			// For example, "123L" becomes "123" so BigInteger can parse it.
			if (stupidlyFormattedBigNumberString.endsWith("L"))
				stupidlyFormattedBigNumberString = stupidlyFormattedBigNumberString.substring(0,
					stupidlyFormattedBigNumberString.length()-1);
			// a float such as "20.5" is no integer, BigDecimal reads it
			ret.setValue(stupidlyFormattedBigNumberString.matches("-?\\d+")
				? (Object) new BigInteger(stupidlyFormattedBigNumberString)
				: new BigDecimal(stupidlyFormattedBigNumberString));
			ret.setProperty("type", "number");
		} else if ((Boolean)Invocation.invoke(eval, "isSequenceType"))
			throw new RuntimeException(CLASS_NAME + ".evalJython(): python sequence type: N.Y.I.!");
		else {
			// Trimmed because the printed form can carry surrounding whitespace.
			ret.setValue(eval.toString().trim());
			ret.setProperty("type", "string");
		}
		return ret;
	}

	
	// Wraps the code in a lisp "let" binding each argument symbol to its value.
	// sanitizeNames makes the bound names pass through sanitizeSymbolName()
	private String lispifyWithArgs(String exec, Symbol[] args, boolean sanitizeNames) throws Exception
	{
		StringBuffer retsb = new StringBuffer();
		// Without arguments the code is returned unchanged, with no let wrapper.
		if (null == args || args.length<1)
			return exec;

		// Each argument becomes a "(name value)" pair. A number x=5 gives "(let ((x 5)".
		retsb.append("(let (");
		for (int i=0; i<args.length; i++)
		{
			Symbol arg = args[i];
			String argtype = arg.getType();
			String argname = sanitizeNames ? sanitizeSymbolName(arg.getName()) : arg.getName();
				
			retsb.append('(').append(argname).append(' ');
			if (log.isDebugEnabled()) log.debug("lispifyWithArgs(): setting \"" + argname + "\" (sanitized from \"" + arg.getName() + "\") (type " + argtype + ")");

			// Text-like and binary-like types go through stringifyValue(), and numbers go through
			// toString(). Any other type throws, so a half-built let is never returned.
			if (argtype.equals("string") || argtype.equals("host") || argtype.equals("uri") || argtype.equals("timestamp"))
			{
				retsb.append(arg.stringifyValue());
			} else if (argtype.equals("number"))
				retsb.append(arg.getValue().toString());
			else if (argtype.equals("binary") || argtype.equals("nonce") || argtype.equals("hash"))
				retsb.append(arg.stringifyValue());
			else
				throw new FormatException(CLASS_NAME + ".lispifyWithArgs(): Symbol \"" + arg.getName()
					+ "\" has unsupported (by lisp glue) type " + argtype + "!");
			retsb.append(')');
		}
		retsb.append(')');
		retsb.append("(progn ");
		retsb.append(')');
		retsb.append(exec).append(')');
		
		return retsb.toString();
	}
}
//eof
