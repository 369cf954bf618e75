package tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Utility class which enables rudimentary simulation of a java.util.Map
 * to associate an arbitrary key with multiple values.
 *
 */
 
public class MultiValueHashMap extends ProxyMap
{
	private static final String
	className = "tools.MultiValueHashMap";
 
public MultiValueHashMap()
{
	// The default backing storage is a HashMap created by ProxyMap from this class.
	this(HashMap.class);
}

/**
 * 
 * @param mapClass Class object for the Map subclass to be used as the backing
 * storage for this object.
 */
public MultiValueHashMap(Class mapClass)
{
	super(mapClass);
}

/**
 * Override defining test for the existence of a key; here the key has to be
 * present in the underlying map, and its list of values has to be non-null
 * as well as non-empty.
 */
@Override
public boolean containsKey(Object key)
{
  // A key mapped to null or to an empty list counts as absent.
  if (super.containsKey(key))
  {
  	// The single-argument get returns the whole value list, not one value.
  	ArrayList values = (ArrayList) get(key);
  	
  	if (null != values)
  		return (0 != values.size());
  	
  	return false;
  }
  
  return false;
}

/**
 * Set a value for the specified key, adding it to the list of values
 * stored by the Map for that key.
 * 
 * @return the value added, not the existing object for the key.
 */
@Override
public Object put(Object key, Object value)
{
  synchronized(this)
  {
    ArrayList values;
    
    // An existing list is appended to. A key holding an empty list is treated as new, and a fresh
    // list replaces the old one.
    if (containsKey(key))
      values = (ArrayList) get(key);
    else
    {
      values = new ArrayList(2);
      super.put(key, values);
    }
    values.add(value);
  }
  
  // Unlike Map.put, this returns the value just added rather than the previous mapping.
  return value;
}

/**
 * Get a particular instance associated with the key
 */
public Object get(Object key, int index)
{
  synchronized(this)
  {
    if (containsKey(key))
    {
      ArrayList values = (ArrayList) get(key);
      
      // A negative index passes this check, and ArrayList.get then throws
      // IndexOutOfBoundsException.
      if (index < values.size())
         return values.get(index);
      else
         throw(new IllegalArgumentException(className + ".get(" + key + 
         	", " + index + "): index out of bounds, only " + values.size() + 
         	"values present!"));
    }
    else return null;
  }
}

/**
 * Provide iteration mechanism over the values associated with the key.
 * 
 * Returns an empty iterator if the key has no values.
 */
public Iterator getAll(Object key)
{
	// This is the live list's iterator, so calling remove() on it changes the stored values.
	if (containsKey(key))
		return ((ArrayList) get(key)).iterator();
	
	// For an absent key, next() returns null instead of throwing, so callers must rely on
	// hasNext().
	return (new Iterator()
	{
		public final boolean hasNext()
		{
			return false;
		}
		
		public final Object next()
		{
			return null;
		}

		public final void remove()
		{
			throw (new java.lang.UnsupportedOperationException());
		}
	});
}

public int countValues(Object key)
{
	if (containsKey(key))
		return ((ArrayList) get(key)).size();
	return 0;
}

public Object remove(Object key, int index)
{
  synchronized(this)
  {
    if (containsKey(key))
    {
      ArrayList values = (ArrayList) get(key);
      
      if (index < values.size())
      {
         Object removedValue = values.remove(index);
         // Removing the last value also removes the key, so containsKey and countValues agree
         // afterwards.
         if (0 == values.size())
            remove(key);
         return removedValue;
      }
      else
         throw(new IndexOutOfBoundsException(className + ".get(" + key + 
         	", " + index + "): only " + values.size() + "values present!"));
    }
    else if (index == 0)
      // no values for this key; index 0 still removes any mapping for it
      {remove(key); return null;}
    else
      throw(new IndexOutOfBoundsException(className + ".get(" + key + 
      	", " + index + "): only one value present!"));
  }
}

/**
 * Remove the first instance of the specified key-value pair, if present.
 * @return true if the pair was found.
 */
public synchronized boolean removeOnce(Object key, Object value)
{
  if (containsKey(key))
  {
    synchronized(this)
    {
      // ArrayList.remove(Object) removes only the first element equal to value. An emptied list
      // stays mapped, and containsKey then reports the key absent.
      return ((ArrayList) get(key)).remove(value);
    }
  }
  else return false;
}

/**
 * Remove all instance of the specified key-value pair, if present.
 * @return the number removed.
 */
public int removeAll(Object key, Object value)
{
  int count;
  
  // This repeats single removals until none is left; the count is the number of successful ones.
  for (count = 0; removeOnce(key, value); count++);
  
  return count;
}

/**
 * Remove every occurrence of the specified value, under all keys.
 * 
 * @return number removed.
 */
public synchronized int removeAll(Object value)
{
  int numRemoved = 0;
  
  synchronized(this)
  {
  	// Only the value lists change inside this loop, never the key set being iterated.
  	for (Object key : super.keySet())
    	numRemoved += removeAll(key, value);
  }
  
  return numRemoved;
}
}
