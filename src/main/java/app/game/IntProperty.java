/*
 * Holds a plain int Property with type code 4, read and written unchanged; toString gives its
 * decimal text.
 */
package app.game;

public class IntProperty extends Property
{
    public int value = 0;
    
    public IntProperty(int _value)
    {
        value = _value;
    }
    
    @Override
    public int getType()
    {
        // PacketWriter.writeValue sends type 4 as a tagged 4-byte int.
        return 4;
    }

    @Override
    public void setValue(int v)
    {
        value = v;
    }

    @Override
    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);

    }
}
