package app.game;

import java.util.Hashtable;

/**
 * Shared table of cached entries, cleared with the other statics on restart.
 */
public class Cache {
    public static Hashtable entries;

    static {
        Static.regClass(0);
        cinitclone();
    }

    public static void cinitclone() {
        // A new table replaces the old one, so references kept elsewhere still see the old
        // entries.
        entries = new Hashtable();
    }
}
