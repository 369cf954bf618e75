package tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <P>Utility pseudo-closure.
 *
 * <P>Implements static utility methods wrapping around java.lang.reflect
 * package to do method and constructor lookup, and invocation by signature. 
 *
 * <P>For instantiating an object of the specific class:
 *
 * <P><UL><LI>Invocation.getInstance(className)</LI>
 *
 * <LI>Invocation.getInstance(className, Object)</LI>
 *
 * <LI>Invocation.getInstance(className, Class, Object)</LI>
 *
 * <LI>Invocation.getInstance(className, Class, Class, Object, Object)</LI>
 *
 * <LI>Invocation.getInstance(className, Class, Class, Class, Object, Object, Object)</LI>
 *
 * <LI>Invocation.getInstanceBySignature(className, Class[], Object[])</LI></UL>
 *
 * 
 * <P>For invoking non-static methods on the specific object:
 *
 * <P><UL><LI>Invocation.invoke(Object, String)</LI>
 *
 * <LI>Invocation.invoke(Object, String, Object)</LI>
 *
 * <LI>Invocation.invoke(Object, String, Object, Object)</LI>
 *
 * <LI>Invocation.invoke(Object, String, Object, Object, Object)</LI>
 *
 * <LI>Invocation.invoke(Object, String, Object, Object, Object, Object)</LI>
 *
 * <LI>Invocation.invoke(Object, String, Object[])</LI>
 *
 * <LI>Invocation.invokeBySignature(Object, String, Class[], Object[])</LI></UL>
 * 
 */
public class Invocation
{
	private static final String 
  className = "tools.Invocation";
                                    
public static Debug log = new Debug(className);

/**
 * Get an instance of a specified class, invoking a specified constructor with particular arguments.
 * 
 * Takes an array of Class objects
 * describing the formal parameters of the desired constructor signature.
 * If either array is <code>null</code>, the no-arg constructor is used.
 */
public static Object getInstanceBySignature(String className, Class[] 
  argTypes, Object[] args)
throws Exception
{
	// Class.forName resolves the full class name and throws ClassNotFoundException if no such
	// class can be loaded.
	Class			cls = Class.forName(className);
  Object    res;
  
  // A constructor is looked up only when both arrays are non-null; if just one of them is null,
  // the no-arg constructor is used and the other array is ignored.
  if (null != argTypes && null != args)
  {
    Constructor ctor;
    
      // getConstructor finds only public constructors whose declared parameter types equal
      // argTypes exactly and in order.
      ctor = cls.getConstructor(argTypes);
    res = ctor.newInstance(args);
  }
  else
    res = cls.newInstance();
    
  return res;
}


/**
 * Get an instance of a specified class, invoking the default (no-arg) constructor.
 * 
 * @param	className The full name of the class to be instantiated
 *
 * @return	The requested object; caller(s) should cast it to the actual type.
 * 
 * @exception	Exception Thrown based on calls to the Method and/or Constructor 
 * object being invoked.  Depending on runtime conditions, may also throw 
 * exceptions from the invoked object ([Invocation]TargetException).
 * 
 */
public static Object getInstance(String className)
throws Exception
{
	return (getInstanceBySignature(className, null, null));
}

public static Object getInstance(String className, Object arg1)
throws Exception
{
	// arg1 must be non-null, and its runtime class becomes the parameter type. An Integer argument
	// therefore selects only a constructor declared with Integer, not one taking Number or int.
	return (getInstance(className, arg1.getClass(), arg1));
}

/**
 * Get an instance passing it a single argument.
 * 
 */
public static Object getInstance(String className, Class argType1, Object arg1)
throws Exception
{
	return (getInstanceBySignature(className, 
		new Class[] {argType1}, new Object[] {arg1}));
}

/**
 * Get an instance passing it two (maybe null) arguments.
 */
public static Object getInstance(String className, Class argType1, Class 
	argType2, Object arg1, Object arg2)
throws Exception
{
	return (getInstanceBySignature(className, 
		new Class[] {argType1, argType2}, new Object[] {arg1, arg2}));
}

/**
 * Get an instance passing it three (maybe null) arguments.
 */
public static Object getInstance(String className, Class argType1, Class 
	argType2, Class argType3, Object arg1, Object arg2, Object arg3)
throws Exception
{
	return (getInstanceBySignature(className, 
		new Class[] {argType1, argType2, argType3}, new Object[] {arg1, 
		arg2, arg3}));
}

/**
 * <P>Invoke a non-static method by signature.
 * 
 * <P>Defers to the <code>java.lang.reflect.Method.invoke(...)</code> method. 
 *
 * @param target Object upon which to invoke the indicated method.
 * 
 * If is instance of a <code>java.lang.Class</code> object, the method is 
 * looked up on that class and invoked with the class as target, which 
 * serves for <em>static</em> methods.
 * 
 */
public static Object invokeBySignature(Object target, String methodName, 
  Class[] argTypes, Object[] args)
throws Exception
{
  Object	res = null;
  
  // A Class target means a static call: the method is looked up on the class it names, not on
  // java.lang.Class.
  if (target instanceof Class)
    res = ((Class) target).getMethod(methodName, argTypes).invoke(target, 
    	args);
  else
  {
    Class		cls = target.getClass();
    // getMethod returns only public methods, including inherited ones, and the parameter types
    // must match exactly.
    Method	m = cls.getMethod(methodName, argTypes);
    boolean	accessChanged = false;
    
    // The accessible flag is set for the call so that a public method declared in a non-public
    // class can be invoked. It is reset afterwards only if this call changed it.
    if (false == m.isAccessible())
    {
      m.setAccessible(true);
      accessChanged = true;
    }
    res = m.invoke(target, args);
    if (accessChanged)
      m.setAccessible(false);
  }
  return res;
}

/**
 * General case of handling a single <code>null</code> argument.
 * 
 * The parameter type is given explicitly, since it cannot be derived 
 * from a <code>null</code> value.
 */
public static Object invokeNullArg(Object target, String methodName, Class 
  argType)
throws Exception
{
	// This is a one-element array holding null; passing null itself would mean no arguments.
	Object	args[] = new Object[] {null};
	
	return (invokeBySignature(target, 
		methodName, new Class[] {argType}, args));
}

/**
 * Invoke a specified static method on the specified class, passing it 
 * no arguments.
 * 
 */
public static Object invokeStatic(String className, String methodName)
throws Exception
{
	// A null type array and a null argument array select the no-arg method.
	return (invokeBySignature(Class.forName(className), 
		methodName, null, null));
}

/**
 * Invoke a specified static method on the specified class, passing it 
 * one non-null argument whose runtime class is used as the parameter type.
 * 
 */
public static Object invokeStatic(String className, String methodName, 
  Object arg1)
throws Exception
{
	// arg1 must be non-null. A primitive parameter is not found through this overload, because
	// Integer is not int; use the Class overload for that.
	return (invokeStatic(className, methodName, arg1.getClass(), arg1));
}

public static Object invokeStatic(String className, String methodName, 
  Class argType1, Object arg1)
throws Exception
{
  return (invokeBySignature(Class.forName(className), methodName, 
  	new Class[] {argType1}, new Object[] {arg1}));
}

public static Object invokeStatic(String className, String methodName, 
  Class argType1, Class argType2, Object arg1, Object arg2)
throws Exception
{
  return (invokeBySignature(Class.forName(className), methodName, 
  	new Class[] {argType1, argType2}, new Object[] {arg1, arg2}));
}

public static Object invokeStatic(String className, String methodName, 
  Class argType1, Class argType2, Class argType3, Object arg1, Object arg2, 
  Object arg3)
throws Exception
{
  return (invokeBySignature(Class.forName(className), methodName, 
  	new Class[] {argType1, argType2, argType3}, new Object[] {arg1, arg2, 
  	arg3}));
}

public static Object invokeStatic(String className, String methodName, 
  Class argType1, Class argType2, Class argType3, Class argType4, Object 
  arg1, Object arg2, Object arg3, Object arg4)
throws Exception
{
  return (invokeBySignature(Class.forName(className), methodName, 
  	new Class[] {argType1, argType2, argType3, argType4}, new Object[] {arg1, 
  	arg2, arg3, arg4}));
}

/**
 * <P>Determine the number and types of the arguments.  Then see if that 
 * particular 
 * signature will be found among the candidate methods of that name.  
 * If not, throw NoSuchMethodException.
 * 
 * <P>Handles primitive type parameters.
 * 
 */
public static Object invoke(Object target, String methodName, Object args[])
throws Exception
{
  // The arguments are passed unchanged, and Method.invoke unboxes wrappers for primitive
  // parameters.
  return findMethod(target, methodName, args).invoke(target, args);
}

/**
 * Invoke a non-static method on the specific object, passing it no arguments.
 * 
 * Similar to getInstance(className), but it operates on instances 
 * instead of classes.
 * 
 * @param	target Object upon which to invoke the indicated method.
 */
public static Object invoke(Object target, String methodName)
throws Exception
{
  return (invokeBySignature(target, methodName, null, null));
}

/**
 * Invoke a non-static method on the specific object, passing it exactly one argument.
 */
public static Object invoke(Object target, String methodName, Object arg)
throws Exception
{
	// A single null argument still forms a one-element array, so it matches any one-parameter
	// method of that name.
	return (invoke(target, methodName, new Object[] {arg}));
}

/**
 * Invoke a non-static method on the specific object, passing it exactly two (one of which
 * may be a <code>null</code> argument).
 */
public static Object invoke(Object target, String methodName, Object arg1, Object arg2)
throws Exception
{
	return (invoke(target, methodName, new Object[] {arg1, arg2}));
}

/**
 * Invoke a non-static method on the specific object, passing it exactly three arguments (one
 * or more of which may be a <code>null</code> argument).
 */
public static Object invoke(Object target, String methodName, Object arg1, Object arg2, Object
	arg3)
throws Exception
{
	return (invoke(target, methodName, new Object[] {arg1, arg2, arg3}));
}

/**
 * Invoke a non-static method on the specific object, passing it exactly four arguments (one
 * or more of which may be a <code>null</code> argument).
 */
public static Object invoke(Object target, String methodName, Object arg1, Object arg2, Object
	arg3, Object arg4)
throws Exception
{
	return (invoke(target, methodName, new Object[] {arg1, arg2, arg3, arg4}));
}


/**
 * Collect some information about the argument list, then find the method being seeking
 * (if it is present).
 * 
 * Method is called only by the invoke() which already assumes an invocation.
 */
private static Method findMethod(Object target, String methodName, Object args[])
throws NoSuchMethodException
{
    // The same convention as invokeBySignature applies here: a Class target is searched for static
    // methods.
    Class		cls = (target instanceof Class)? (Class) target : target.getClass();
		// getMethods returns a new array, so nulling its entries below leaves the class itself
		// unaffected.
		Method	ms[] = cls.getMethods();
    Method	mcs[] = null;
    int			hits = 0; // how many matches?
    int			i,j;
    
    // The first pass counts the methods with this name and nulls the rest; the second pass copies
    // them into an array of exactly that size.
    for (i = 0; i < ms.length; i++)
    {
    	if (methodName.equals(ms[i].getName()))
    		hits++;
    	else ms[i] = null;
    }
    
    // If no method has this name, mcs stays null and matchMethod throws NoSuchMethodException.
    if (hits > 0)
    {
    	mcs = new Method[hits];
    	
    	for (i = 0, j = 0; i < ms.length; i++)
    		if (null != ms[i])
    			mcs[j++] = ms[i];
    }

    if (log.isDebugEnabled())
    	log.debug(".matchMethod(\"" + methodName + "\") found " + hits + " candidate method(s)");

  	// The first candidate that fits wins. getMethods has no defined order, so when several
  	// overloads accept the arguments, the chosen one may differ between runs.
  	return (matchMethod(mcs, args));
}

/**
 * Given an array of all qualifying methods, figure out which one it is
 * simply by comparing the runtime types of the values against the 
 * parameter types returned by getParameterTypes().
 */
private static Method matchMethod(Method methods[], Object args[])
  throws NoSuchMethodException
{
	if (null == methods)
    throw (new NoSuchMethodException("tools.Invocation.matchMethod(): no public method of that name"));

	int			i,j;
  
  // The label lets the inner loop skip to the next candidate or abandon the whole search.
  loop_methods: for(i = 0; i < methods.length; i++)
  {
  	Class		p[] = methods[i].getParameterTypes();
	  
	  if (p.length != args.length)
	  	continue;
	  else
	  	for (j = 0; j < p.length; j++)
	  	{
	  		// A null argument is accepted for any parameter type, since it carries no runtime
	  		// class.
	  		if (null == args[j]) continue;
	  		
	  		if (log.isDebugEnabled())
	  			log.debug(".matchMethod(): matching \"" + p[j].getName() + "\" with \"" + args[j].getClass().getName() + "\"");
	  		
	  		// isAssignableFrom accepts subclasses, so a String argument matches an Object
	  		// parameter.
	  		if (false == p[j].isAssignableFrom(args[j].getClass()))
	  		{
		  		if (log.isDebugEnabled())
		  			log.debug(className + ".matchMethod(): match failed, will attempt coercion");

	  			// try coerced matching
	  			try
	  			{
	  				// A wrapper is mapped to its primitive, e.g. Float to float, so a float
	  				// parameter matches. There is no primitive widening:
	  				// long.class.isAssignableFrom(int.class) is false, so an Integer never matches
	  				// a long parameter.
	  				Class coercedType = primitivizeIfPossible(args[j]);
	  				if (log.isDebugEnabled())
	  					log.debug(".matchMethod(): trying matching \"" + p[j].getName() + "\" with \"" + coercedType + "\"");
	  				
	  				if (p[j].isAssignableFrom(coercedType)) continue;
	  				
	  				log.debug(".matchMethod(): match failed!");
	  			}
	  			catch (Exception e)
	  			{
	  				log.warn(".matchMethod(); caught ", e);
	  				e.printStackTrace();
	  				// A reflection error stops all remaining candidates, and the search falls
	  				// through to NoSuchMethodException.
	  				break loop_methods;
	  			}
	  			
	  			// didn't match
	  			continue loop_methods;
	  		}
	  	}

		// matched	  			
		return methods[i];
    }

    StringBuffer argString = new StringBuffer();
    
    for (i = 0; i < args.length; i++)
    	argString.append((null == args[i] ? "null" : args[i].getClass().getName()) + ", ");
	  
  	throw (new NoSuchMethodException("tools.Invocation.matchMethod(): can't find method \"\"" +
	  	" with signature " + argString));
}


/**
 * <P>Identify a class as a primitive-type class (e.g. Long as long, 
 * Boolean as boolean, etc.)
 * 
 * <P>If the class of the argument (or the argument itself, if it is a 
 * Class) has a public <code>TYPE</code> field holding a primitive 
 * java.lang.Class, that primitive class is returned; otherwise the class 
 * itself is returned.  A <code>null</code> argument yields Object.
 * 
 * Need to map reflection's TYPE fields so we can compare parameter types of 
 * methods with what types have actually been presented as arguments.  Example:
 * 
 * <pre>
 *		Float f = new Float(45);
 * </pre>
 *
 *	... the runtime type is Float, so a method userMethod(float f) would
 *	never match!  Rather we need to map it to
 *	the primitive type held in Float.TYPE and test that.
 * <p>It is using <code>getField("TYPE")</code> for this.  
 * 
 */
protected static Class primitivizeIfPossible(Object arg)
  throws IllegalAccessException
{
	// If nothing present, have to guess its type
	if (null == arg) return Object.class;
	
	// A Class argument is examined as itself, not as java.lang.Class.
	Class		res = (arg instanceof Class)?(Class) arg : arg.getClass();
	Object 	o;
	Field		typeField;
	
	try
	{
		// getField finds only public fields, inherited ones included. Every wrapper class has a
		// public static TYPE field.
		typeField = res.getField("TYPE");
		// don't check modifiers e.g. Modifier.isStatic(typeField.getModifiers());
		if (Class.class.isAssignableFrom(typeField.getType()))
		{
			// TYPE is static in the wrappers, so the instance passed to get does not matter.
			o = typeField.get(arg);
			// Only a primitive Class is taken, so a class whose TYPE field holds an ordinary class
			// keeps its own type.
			if (((Class) o).isPrimitive())
				res = (Class) o;
		}
	}
	catch (NoSuchFieldException nsfe) {}
	
	return res;
}


/**
 * Print out all of the methods members advertised by a specified object.
 * 
 */
public static void dump_methods(Object arg)
throws Exception
{
	// This prints no newline; printMethods completes the line.
	System.err.print(className + ".dump_methods");
	printMethods(arg, arg.getClass().getMethods());
}

public static void dump_declared_methods(Object arg)
throws Exception
{
	System.err.print(className + ".dump_declared_methods");
	// getDeclaredMethods includes non-public methods declared on the class itself, but no
	// inherited ones.
	printMethods(arg, arg.getClass().getDeclaredMethods());
}

private static void printMethods(Object arg, Method methods[])
throws Exception
{
	System.err.println(": object of class \"" + arg.getClass() + "\"");
	for (int i = 0; i < methods.length; i++)
		System.err.println("\t" + methods[i]);
}

/**
 * Get the public methods of an object whose string form matches a 
 * regular expression.
 *  
 * @param target 
 * @param regEx String in regular expression form, which will be used to 
 * qualify the subset of methods returned.  
 * 
 * @return the matching methods, or <code>null</code> if none match.
 */
public static Method[] getMethodsByRegEx(Object target, String regEx)
{
	Pattern	pattern = Pattern.compile(regEx);
	Method	allMethods[] = target.getClass().getMethods();
	Method	result[] = null;
	int			i,j;
	int			hits = 0;
	Matcher	m;
	
	// collapse. . .
	for (i = 0; i < allMethods.length; i++)
	{
		// matches() requires the whole Method.toString() form to match. For "public
		// java.lang.String java.lang.Object.toString()", the pattern ".*toString.*" matches but
		// "toString" alone does not.
		m = pattern.matcher(allMethods[i].toString());
		if (m.matches())
			hits++;
		else allMethods[i] = null;
	}
	
	if (hits > 0)
	{
		result = new Method[hits];
  	for (i = 0, j = 0; i < allMethods.length; i++)
  		if (null != allMethods[i])
  			result[j++] = allMethods[i];
	}
	
	// This returns null rather than an empty array when nothing matches.
	return result;
}

} // end of class Invocation
