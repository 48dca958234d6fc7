/*
 * Reads a packed binary resource: a record count, then records that each start with their byte
 * length and hold variable-length signed integers or short strings. After the constructor reads
 * the count, call hasNext before each record. readNext and readObject then deduct each value's
 * encoded size from remaining until the record is spent. Read errors are swallowed rather than
 * thrown.
 */
package app.game;

import java.io.InputStream;

public class DataReader {
    /**
     * Number of records, taken from the first value in the stream.
     */
    private int recordCount;
    private InputStream stream;
    private int index;
    private int remaining;

    public DataReader(String name) {
        this.stream = Draw.openResource(name);
        this.readHeader();
    }

    /**
     * The top two bits of key give the size: 00 is one byte, 01 two, 10 four and 11 five. In the
     * shorter forms bit 5 is the sign, so 0x05 gives 5, 0x3F gives -1, and 0x41 0x00 gives 256.
     */
    private int decodeValue(byte key) {
        int count = 0;
        int base = 0;
        // the top two bits select how many further bytes belong to the value
        int tag = key & 192;
        int value = (key & 32) == 0 ? key & 63 : key | 192;
        int decoded;
        if (tag == 0) {
            decoded = (byte)value;
        } else {
            decoded = 0;

            try {
                if (tag == 64) {
                    decoded = value << 8;
                    decoded = (short)(decoded | ((byte)this.stream.read()) & 255);
                } else {
                    int shifted;
                    if (tag == 128) {
                        while(true) {
                            if (base >= 3) {
                                decoded = value;
                                break;
                            }

                            shifted = value << 8;
                            decoded = shifted;
                            value = shifted | ((byte)this.stream.read()) & 255;
                            ++base;
                        }
                    } else if (tag == 192) {
                        // Four shifts push the first byte's bits out entirely, leaving the next
                        // four bytes read big-endian.
                        while(true) {
                            if (count >= 4) {
                                decoded = value;
                                break;
                            }

                            shifted = value << 8;
                            decoded = shifted;
                            value = shifted | ((byte)this.stream.read()) & 255;
                            ++count;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        this.remaining -= this.encodedSize(decoded);
        return decoded;
    }

    private void readHeader() {
        try {
            byte b = (byte)this.stream.read();
            this.recordCount = this.decodeValue(b);
            this.remaining = 0;
            this.index = 0;
        } catch (Exception e) {
        }

    }

    public int readNext() {
        byte b = 0;
        int ret;
        if (this.remaining <= 0) {
            ret = -1;
        } else {
            ret = 0;

            try {
                b = (byte)this.stream.read();
                ret = this.decodeValue(b);
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Size of the smallest form that holds i; decodeValue charges remaining by this size, not by
     * the bytes it read.
     */
    public int encodedSize(int i) {
        int size = 0;
        if (i <= 31 && i >= -32) {
            size = 1;
        } else if (i <= 8191 && i >= -8192) {
            size = 2;
        } else if (i <= 536870911 && i >= -536870912) {
            size = 4;
        } else if (i <= 2147483647 && i >= Integer.MIN_VALUE) {
            size = 5;
        }

        return size;
    }

    /**
     * A first byte with both top bits set marks a string whose length is the low 6 bits followed
     * by the next byte. For example, 0xC0 0x05 passes length 5 to Draw.readString and charges 7
     * bytes.
     */
    public Object readObject() {
        Object rc = null;
        if (this.remaining > 0) {
            try {
                byte b = (byte)this.stream.read();
                if ((b & 192) == 192) {
                    short len = (short)(this.stream.read() | (b & 63) << 8);
                    this.remaining -= len + 2;
                    rc = Draw.readString(this.stream, len);
                } else {
                    rc = new Integer(this.decodeValue(b));
                }
            } catch (Exception e) {
            }
        }

        return rc;
    }

    public boolean isClosed() {
        return this.stream == null;
    }

    public boolean hasNext() {
        boolean ret = false;
        if (this.index >= this.recordCount) {
            ret = false;
        } else {
            if (this.remaining <= 0) {
                ++this.index;

                try {
                    byte b = (byte)this.stream.read();
                    // This assignment overwrites the size decodeValue just deducted, so remaining
                    // equals the decoded length.
                    this.remaining = this.decodeValue(b);
                } catch (Exception e) {
                }
            }

            ret = true;
        }

        return ret;
    }
}
