/*
 * Wraps a Hashtable keyed by boxed ints; snapshot returns the entry count and captures fresh
 * enumerations, so it must precede next, which walks the values and can be called as many times as
 * that count.
 */
package app.game;

import java.util.Enumeration;
import java.util.Hashtable;

public class KeyedCache
{
  protected Hashtable table = new Hashtable(5);
  protected Enumeration enumerator;
  protected Enumeration keyEnumerator;

  public int snapshot()
  {
    int count = this.table.size();
    this.enumerator = this.table.elements();
    this.keyEnumerator = this.table.keys();
    return count;
  }

  public Object next()
  {
    return this.enumerator.nextElement();
  }

  public Object get(int key)
  {
    return this.table.get(new Integer(key));
  }

  public void clear()
  {
    this.table.clear();
  }

  public void remove(int key)
  {
    this.table.remove(new Integer(key));
  }

  public void put(int key, Object v)
  {
    this.table.put(new Integer(key), v);
  }
}
