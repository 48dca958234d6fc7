/*
 * Abstract int-valued field whose type code PacketWriter uses to choose its wire encoding.
 */
package app.game;

public abstract class Property {

    public abstract int getType();
    
    public abstract void setValue(int  v);

    public abstract int getValue();
}
