package app.game;

import java.util.Vector;

/**
 * Named values with a time each: keys, values and timers are parallel lists, and total counts the
 * entries.
 */
public class Counter {
  public static Counter instance;
  public static Vector keys;
  public static Vector values;
  public static Vector timers;
  public static int total;
  public Asset asset;
  public HudPanel hudPanel;
  public int count;

  static {
    Static.regClass(4);
    cinitclone();
  }

  /**
   * Created lazily; cinitclone nulls it, so the first call after a restart builds a fresh
   * instance.
   */
  public static Counter getInstance() {
    if (instance == null) {
      instance = new Counter();
    }
    return instance;
  }

  public static void cinitclone() {
    instance = null;
    keys = new Vector();
    values = new Vector();
    timers = new Vector();
    total = 0;
  }

  /** The value stored under prefix + key, or null. */
  public Object lookup(String prefix, Object key) {
    Object value = null;
    // Entries are matched on the joined string, so prefix "a" with key 1 finds the entry stored as
    // "a1".
    int index = keys.indexOf(prefix + key);
    if (index >= 0) {
      value = values.elementAt(index);
    }
    return value;
  }

  public void reset() {
    keys.removeAllElements();
    values.removeAllElements();
    timers.removeAllElements();
    total = 0;
    this.count = 0;
  }
}
