/*
 * Holds a record of type, count, timestamp, code and flag byte, plus a name and label filled only
 * by the second constructor. The first constructor takes its type from the caller and leaves name
 * and label null; the second widens an int timestamp into the long field.
 */
package app.game;

public class RecordEntry
{            
    public long timestamp;
    public int code;
    public byte flags;
    public byte type;
    public String name;
    public int count;
    public String label;
    
    public RecordEntry(byte type, int count, long timestamp, int code, byte flags)
    {
        this.type = type;
        this.timestamp = timestamp;
        this.count = count;        
        this.code = code;
        this.flags = flags;
    }
    
    /**
     * This form always sets type 1.
     */
    public RecordEntry(String name, int code, String label, int count, int timestamp, byte flags)
    {
        this.type = 1;
        this.name = name;        
        this.code = code;
        this.count = count;
        this.flags = flags;
        this.timestamp = timestamp;
        this.label = label;
    }        
}
