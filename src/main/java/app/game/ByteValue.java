/*
 * Holds one signed byte as a Property, reporting type code 2 and passing its value in and out as
 * an int.
 */
package app.game;

public class ByteValue extends Property {
    public byte value;

    public ByteValue(byte value) {
        this.value = 0;
        this.value = value;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void setValue(int value) {
        // Inputs from 128 to 255 wrap to negative, so 200 is stored as -56.
        if (value > 127) {
            this.value = (byte) (value - 256);
        } else {
            this.value = (byte) value;
        }

    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
