package app.game;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * A deflate-packed block (the map data and the stored sprite records). A block that starts with a
 * zlib header is read as zlib, any other as raw deflate. The block is unpacked once, on first use.
 */
public class PackedData {
    private byte[] packed;
    private byte[] bytes;

    public PackedData(byte[] packed) {
        this.packed = packed;
    }

    public byte[] getBytes() {
        if (this.bytes == null) {
            this.bytes = this.unpack();
        }
        return this.bytes;
    }

    public byte[] unpack() {
        try {
            // zlib header: the low nibble 8 means deflate, and the first two bytes read as one
            // big-endian number divide by 31. For example, 0x78 0x9C is 30876, which is 31 × 996.
            boolean zlib = this.packed.length > 1 && (this.packed[0] & 15) == 8
                    && ((this.packed[0] & 255) << 8 | this.packed[1] & 255) % 31 == 0;
            // nowrap is true for raw deflate, which has no header.
            Inflater inflater = new Inflater(!zlib);
            inflater.setInput(this.packed);
            // Twice the packed size is only a first guess; the buffer grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(this.packed.length * 2);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output and no more input means the block is cut short.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            inflater.end();
            return out.toByteArray();
        }
        catch (Exception e) {
            // On failure this gives null, so bytes stays null and getBytes tries again on its next
            // call.
            return null;
        }
    }
}
