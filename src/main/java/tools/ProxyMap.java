/*
 * Forwards every Map operation to a delegate map built by reflection from a class chosen at
 * construction. The class must implement Map and have an accessible no-argument constructor.
 * Otherwise construction throws ClassCastException, with any instantiation error attached as its
 * cause. View collections such as keySet and entrySet come straight from the delegate, so changes
 * made through them change the delegate.
 */
package tools;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A base case of a class that proxies a map (i.e. calls
 *  the corresponding method on a delegate).
 *
 */

class ProxyMap implements Map {
  private final static String CLASS_NAME = "tools.ProxyMap";

  /**
   * Never null after construction, because the constructor either sets it or throws.
   */
  private Map delegate = null;

  public ProxyMap(Class proxMapCls) {
    // An interface or abstract class passes this check. newInstance then fails, and that failure
    // is reported as the wrapped ClassCastException below.
    if  (false == Map.class.isAssignableFrom(proxMapCls)) {
      throw new ClassCastException(CLASS_NAME+
                                   "(): class "+
                                   proxMapCls.getName()+
                                   " not assignable from java.util."+
                                   "Map!");
    }
    try {
      this.delegate = (Map)proxMapCls.newInstance();
    }
    catch (Exception e) {
      throw (ClassCastException)new ClassCastException(CLASS_NAME+
                                                        "(): failed "+
                                                        "to get "+
                                                        "instance of"+
                                                        proxMapCls.getName()+
                                                        " class!").
        initCause(e);
    }
  }


  public void clear() {delegate.clear();}

  public boolean containsKey(Object key) {
    return delegate.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return delegate.containsValue(value);
  }

  public Set entrySet() {return delegate.entrySet();}

  @Override
  public boolean equals(Object other) {
    // Uses the delegate's equals and hashCode. Under the Map contract, a ProxyMap therefore equals
    // any Map with the same entries and has the same hash code.
    return delegate.equals(other);
  }

  public Object get(Object key) {return delegate.get(key);}

  @Override
  public int hashCode() {return delegate.hashCode();}

  public boolean isEmpty() {return delegate.isEmpty();}

  public Set keySet() {return delegate.keySet();}

  public Object put(Object key, Object value) {
    return delegate.put(key, value);
  }

  public void putAll(Map map) {delegate.putAll(map);}

  public Object remove(Object key) {return delegate.remove(key);}

  public int size() {return delegate.size();}

  public Collection values() {return delegate.values();}
}
