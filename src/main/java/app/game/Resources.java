/*
 * Loads, caches and draws game images. Images come from plain PNG resources, from the record
 * store, or from packed archives whose compact entries are rebuilt into complete PNG byte arrays
 * in memory before decoding. loadSpriteData unpacks a table of drawable entries into packedData
 * and decodes the images those entries reference into images; drawObject and drawLayer then
 * compose entries from those images. A shared KeyedCache keeps decoded images by id, loadedIds
 * records what loadImage added, and the release methods evict by id range. Instances wrap one
 * image id and draw it whole or as one frame of a horizontal strip.
 */
package app.game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Resources {
    public int     id;
    /**
     * Strip frame to draw when flags has bit 64 set; -1 for whole-image instances.
     */
    private short  frameIndex;
    /**
     * Frame width in pixels, computed once at construction; setId does not recompute it.
     */
    public int     frameWidth;
    /**
     * 32 marks a whole image and 64 a frame strip; only bit 64 is tested.
     */
    private byte   flags;
    /**
     * Last image resolved for id; setId clears it so the next use resolves again.
     */
    private Image  cachedImage;
    /**
     * Decoded images keyed by numeric id, shared by all loaders and release methods.
     */
    public static KeyedCache imageCache;
    /**
     * Index tables loaded on first need by decodeImage: rimgData serves ids of 1000 and up,
     * mimgData smaller ids. Each record is 7 bytes: a 4-byte id, a file number byte and a 2-byte
     * offset.
     */
    public static byte[] rimgData;
    public static byte[] mimgData;
    /**
     * Images indexed by the image numbers stored in packedData entries, sized from packedData's
     * second short.
     */
    public static Image[] images;
    /**
     * Unpacked sprite table: two header shorts (entry count, image count), then one 2-byte offset
     * per entry, then the entry bodies, which the offsets locate relative to headerSize +
     * tableSize.
     */
    public static byte[] packedData;
    /**
     * 4 after initStatics, the size of the two header shorts.
     */
    public static int headerSize;
    /**
     * Byte length of the offset table, twice the entry count.
     */
    public static int tableSize;
    /**
     * Decimal string ids added by loadImage, without duplicates; releaseLoadedImages empties it.
     */
    public static Vector loadedIds;

    /**
     * Byte 2 of entry n's body.
     */
    public static byte readKind(int n) {
        short offset = Resources.getOffsetAt(n);
        return packedData[offset + (headerSize + tableSize) + 2];
    }

    /**
     * Hundreds and tens digits of the lowest four decimal digits: 2011600 % 10000 = 1600, and 1600
     * / 100 = 16. Used as the strip frame width, so it ranges from 0 to 99.
     */
    private static int getSubIndex(int n) {
        return n % 10000 / 100;
    }

    /**
     * Total PNG byte count. paletteSize is the RGB565 palette size in bytes, two per entry, so PLTE
     * holds paletteSize/2*3 bytes. Parts: 8 signature, 25 IHDR (4 length, 4 type, 13 data, 4 CRC),
     * PLTE and optional tRNS each with 12 bytes of framing, dataSize data bytes plus 12, and 12 for
     * IEND. Example: paletteSize=32, transIndex set, dataSize=100 gives 8+25+60+28+112+12 = 245.
     */
    private static int computePngSize(int paletteSize, int transIndex, int dataSize) {
        int size = pngSignature().length + 25 + (paletteSize / 2 * 3 + 8 + 4);
        if (transIndex != -1) {
            size += paletteSize / 2 + 8 + 4;
        }
        return size + dataSize + 8 + 4 + iendChunk().length;
    }

    /**
     * Writes the header chunk at pos and returns the position after its CRC. The CRC comes from
     * the packed entry and is not computed here, so these fields must match what the archive
     * stored.
     */
    private static int writeHeaderChunk(int w, int h, int bitDepth, int crc, byte[] out, int pos) {
        Draw.writeInt(out, pos, 13);
        pos += 4;
        Draw.writeInt(out, pos, 1229472850);
        pos += 4;
        Draw.writeInt(out, pos, w);
        pos += 4;
        Draw.writeInt(out, pos, h);
        pos += 4;
        out[pos++] = (byte)bitDepth;
        // Color type 3 is indexed color, which is why a palette chunk always follows; the
        // compression, filter and interlace bytes are 0.
        out[pos++] = 3;
        out[pos++] = 0;
        out[pos++] = 0;
        out[pos++] = 0;
        Draw.writeInt(out, pos, crc);
        return pos + 4;
    }

    /**
     * transIndex is the palette index made fully transparent (alpha 0); every other entry gets 255.
     * A value of -1 means no tRNS chunk is written.
     */
    private static int writeTransChunk(int transIndex, int entryCount, int crc, byte[] out, int pos) {
        // writePngChunks already skips this call when there is no transparent entry.
        if (transIndex == -1) {
            return 0;
        }
        // One alpha byte per palette entry, so the chunk length equals entryCount.
        Draw.writeInt(out, pos, entryCount);
        pos += 4;
        Draw.writeInt(out, pos, 1951551059);
        pos += 4;
        int i = 0;
        while (i < entryCount) {
            if (i == transIndex) {
                out[pos++] = 0;
            } else {
                // -1 as a byte is 255, fully opaque.
                out[pos++] = -1;
            }
            ++i;
        }
        Draw.writeInt(out, pos, crc);
        return pos + 4;
    }

    /**
     * Expands size/2 RGB565 entries from the start of src into 8-bit RGB triples, each field
     * scaled to 0..255 and then ORed with the matching or-value, and returns the position after
     * the stored CRC. Example: a green field of 32 gives 32*255/63 = 129. All shown callers pass 0
     * for the or-values, which leaves the scaled colors unchanged.
     */
    private static int writePaletteChunk(byte[] src, int size, int crc, byte[] out, int pos,
                                         int orRed, int orGreen, int orBlue) {
        Draw.writeInt(out, pos, size / 2 * 3);
        pos += 4;
        Draw.writeInt(out, pos, 1347179589);
        pos += 4;
        int n = size / 2;
        int i = 0;
        while (i < n) {
            short rgb = Draw.readShort(src, i * 2);
            out[pos]     = (byte)(((rgb >> 11) & 31) * 255 / 31 | orRed);
            out[pos + 1] = (byte)(((rgb >> 5) & 63) * 255 / 63 | orGreen);
            out[pos + 2] = (byte)((rgb & 31) * 255 / 31 | orBlue);
            pos += 3;
            ++i;
        }
        Draw.writeInt(out, pos, crc);
        return pos + 4;
    }

    /**
     * Copies the last dataSize bytes of src, which are the image data followed by their 4-byte
     * CRC, so the length field is dataSize - 4. In decodeImage, src is the palette followed by
     * exactly these bytes.
     */
    private static int writeDataChunk(byte[] src, int dataSize, byte[] out, int pos) {
        Draw.writeInt(out, pos, dataSize - 4);
        pos += 4;
        Draw.writeInt(out, pos, 1229209940);
        pos += 4;
        System.arraycopy(src, src.length - dataSize, out, pos, dataSize);
        return pos + dataSize;
    }

    /**
     * Looks in the cache only and never decodes. On a miss, the key is queued once with
     * CacheCleaner (presence is checked first) and null is returned, so callers must handle null.
     */
    public static Image getCachedImage(int key) {
        Image image = (Image)imageCache.get(key);
        if (image == null && CacheCleaner.getInstance(true).queue.get(key) == null) {
            CacheCleaner.getInstance(true).queue.put(key, new Integer(key));
        }
        return image;
    }

    /**
     * -2 means use only the supplied cached image and 0 means no image. Any other id uses the
     * cached image or falls back to loadImage, which caches its result.
     */
    public static Image resolveImage(int id, Image cached) {
        if (id == -2) {
            return cached;
        }
        if (id == 0) {
            return null;
        }
        Image img = cached;
        if (img == null) {
            img = Resources.loadImage(id);
        }
        return img;
    }

    /**
     * Produces an image for id without storing it in imageCache; loadImage does the caching.
     * Lookup order: the cache, the record-store cover for 5010000, then the 7-byte index tables
     * (or the alternate tables when altFlag is set). Ids absent from the table are read as a
     * standalone PNG resource, then from a record named id + ".png". Any failure yields null.
     */
    public static Image decodeImage(int id, boolean altFlag, boolean flagA,
                                    int colorRByte, int colorGByte, int colorBByte) {
        Image image = (Image)imageCache.get(id);
        if (image == null) {
            // The cover comes from the record store first; if it is absent or undecodable, loading
            // continues on the normal path.
            if (id == 5010000) {
                try {
                    byte[] coverData = StoreUtil.loadRecordBytes(Strings.coverPngKey, 1);
                    image = coverData != null
                            ? Image.createImage(coverData, 0, coverData.length)
                            : image;
                }
                catch (Exception e) {}
                if (image != null) {
                    return image;
                }
            }
            // Both tables load together on first use and are then kept.
            if (rimgData == null) {
                rimgData = Draw.loadResourceBytes("rimg.o", false, 2);
                mimgData = Draw.loadResourceBytes("mimg.o", false, 2);
            }
            byte[] imgData = id < 1000 ? mimgData : rimgData;
            int index = 0;
            if (altFlag) {
                // The alternate tables replace both id ranges, and the search restarts from the
                // first record.
                imgData = GameMap.altMimgData != null ? GameMap.altMimgData : AnimatedSprite.imgBytes;
                index = 0;
            }
            // Linear scan, 7 bytes per record. Running past the end means the id is not packed.
            while (index < imgData.length && Draw.readInt(imgData, index) != id) {
                index += 7;
            }
            if (index >= imgData.length) {
                Image resourceImage = null;
                try {
                    InputStream is;
                    // Standalone resource name: a path segment plus "p", then the id, then a
                    // message string as the suffix.
                    String prefix = Strings.pathSegments[0] + "p";
                    is = Draw.openResource(new StringBuffer()
                            .append(prefix).append(id).append(Strings.messages[9]).toString());
                    if (is != null) {
                        resourceImage = Image.createImage(is);
                        is.close();
                    }
                }
                catch (Exception e) {
                    resourceImage = null;
                }
                image = resourceImage;
                // Fall back to the record store when the resource is missing or unreadable
                if (resourceImage == null) {
                    try {
                        byte[] pngData = StoreUtil.loadRecordBytes(new StringBuffer()
                                .append(id).append(".png").toString(), 1);
                        image = pngData != null
                                ? Image.createImage(pngData, 0, pngData.length)
                                : image;
                    }
                    catch (Exception e2) {
                        image = null;
                    }
                }
            } else {
                try {
                    InputStream is = null;
                    byte[] pngData;
                    int pngSize;
                    // 22-byte entry header: width and height shorts at 0 and 2, bit depth at 4,
                    // transparent index at 5, three stored CRCs at 6, 10 and 14, palette byte size
                    // at 18, and body size at 20 (palette plus image data plus its CRC).
                    byte[] info = new byte[22];
                    if (!altFlag) {
                        // The packed file name is built from a path segment, "mp" or "rp" by id
                        // range, and the file number from the index record.
                        String region = "rp";
                        if (id < 1000) {
                            region = "mp";
                        }
                        is = Draw.openResource(new StringBuffer()
                                .append(Strings.pathSegments[2]).append(region)
                                .append(Draw.unsignedByte(imgData[index + 4]))
                                .append(".p").toString());
                        // Skips to the entry's offset; the header and body follow it
                        // consecutively.
                        is.skip(Draw.readShort(imgData, index + 5));
                        is.read(info);
                        pngData = Draw.readBytes(is, Resources.toUnsigned(Draw.readShort(info, 20)));
                    } else {
                        // In alternate mode the body follows the header directly in memory.
                        byte[] pngSource = GameMap.altPngData != null ? GameMap.altPngData : AnimatedSprite.pngBytes;
                        short offset = Draw.readShort(imgData, index + 5);
                        System.arraycopy(pngSource, offset, info, 0, info.length);
                        int dataSize = Resources.toUnsigned(Draw.readShort(info, 20));
                        pngData = new byte[dataSize];
                        System.arraycopy(pngSource, offset + info.length, pngData, 0, pngData.length);
                    }
                    int paletteSize = Resources.toUnsigned(Draw.readShort(info, 18));
                    // Signed byte, so a stored 255 reads as -1, which means no transparency.
                    int transIndex = info[5];
                    // Image-data length without the palette and the 4-byte CRC; for example, body
                    // 500 with palette 32 gives 464.
                    int dataSize = Resources.toUnsigned(Draw.readShort(info, 20)) - paletteSize - 4;
                    pngSize = Resources.computePngSize(paletteSize, transIndex, dataSize);
                    byte[] png = new byte[pngSize];
                    // The CRCs are passed in the order palette, transparency, header to match
                    // writePngChunks. The data-size argument still includes the CRC, so
                    // writeDataChunk copies it too.
                    Resources.writePngChunks(
                            Resources.toUnsigned(Draw.readShort(info, 0)),
                            Resources.toUnsigned(Draw.readShort(info, 2)),
                            info[4], transIndex, pngData, paletteSize,
                            Resources.toUnsigned(Draw.readShort(info, 20)) - paletteSize,
                            Draw.readInt(info, 6), Draw.readInt(info, 10), Draw.readInt(info, 14),
                            png, colorRByte, colorGByte, colorBByte);
                    image = Image.createImage(png, 0, pngSize);
                    // Only the resource path opened a stream.
                    if (!altFlag) {
                        is.close();
                    }
                } catch (Exception e) {
                    image = null;
                }
            }
        }
        return image;
    }

    /**
     * Replaces each pixel with the integer mean of its red, green and blue and keeps its alpha.
     * Example: 0xFF306090 gives (48+96+144)/3 = 96, so 0xFF606060. A null input gives null.
     */
    private static Image toGrayscale(Image img) {
        Image result = null;
        if (img != null) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            int i = 0;
            while (i < pixels.length) {
                int gray = (((pixels[i] & 16711680) >> 16)
                        + ((pixels[i] & 65280) >> 8)
                        + (pixels[i] & 255)) / 3;
                pixels[i] = gray << 16 | pixels[i] & -16777216 | gray << 8 | gray;
                ++i;
            }
            result = Image.createRGBImage(pixels, w, h, true);
        }
        return result;
    }

    /**
     * First short of entry n's body; its Sprite.bit13 and bit14 bits choose how the entry's
     * records are read.
     */
    public static short readShort(int n) {
        short offset = Resources.getOffsetAt(n);
        return Draw.readShort(packedData, headerSize + tableSize + offset);
    }

    /**
     * Writes signature, header, palette, optional transparency, data and end chunk into out. out
     * must be sized by computePngSize with the same sizes; each writer returns the next position.
     */
    private static void writePngChunks(int w, int h, int bitDepth, int transIndex, byte[] src, int size,
                                       int dataSize, int paletteCrc, int transCrc, int headerCrc, byte[] out,
                                       int orRed, int orGreen, int orBlue) {
        byte[] sig = Resources.pngSignature();
        System.arraycopy(sig, 0, out, 0, sig.length);
        int pos = Resources.writeHeaderChunk(w, h, bitDepth, headerCrc, out, 0 + sig.length);
        pos = Resources.writePaletteChunk(src, size, paletteCrc, out, pos, orRed, orGreen, orBlue);
        if (transIndex != -1) {
            pos = Resources.writeTransChunk(transIndex, size / 2, transCrc, out, pos);
        }
        pos = Resources.writeDataChunk(src, dataSize, out, pos);
        byte[] iend = Resources.iendChunk();
        System.arraycopy(iend, 0, out, pos, iend.length);
    }

    /**
     * For an animated (bit13) entry, picks frame Sprite.tick % count and treats a count of 0 as 1;
     * for example, tick 7 with 3 frames gives frame 1. Any exception stops drawing silently.
     */
    public static void drawObject(Graphics g, int index, int x, int y, int flags) {
        try {
            short offset = Resources.getOffsetAt(index);
            short data = Resources.readShort(index);
            if ((data & Sprite.bit13) != 0) {
                byte frameCount = packedData[offset + headerSize + tableSize + 4];
                byte frames = frameCount != 0 ? frameCount : 1;
                Resources.drawLayer(g, index, x, y, Sprite.tick % frames, flags);
            } else {
                Resources.drawLayer(g, index, x, y, 0, flags);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Entry layout after the count byte at +4: bit13 entries hold count 2-byte child entry ids,
     * one per frame; bit14 entries hold 3-byte records (image index, flip) drawn at x, y; other
     * entries hold 7-byte records (image index, dx, dy, flip). transform is XORed with each
     * record's flip, so a flipped parent also flips its parts.
     */
    private static void drawLayer(Graphics g, int index, int x, int y, int frame, int transform) {
        short offset = Resources.getOffsetAt(index);
        short data = Resources.readShort(index);
        byte count = packedData[offset + headerSize + tableSize + 4];
        int pos = offset + headerSize + tableSize + 5;
        if ((Sprite.bit13 & data) != 0) {
            if (frame < count) {
                // Recurses into this frame's child entry; a frame at or past count draws nothing.
                Resources.drawLayer(g, Draw.readShort(packedData, pos + (frame << 1)), x, y, frame, transform);
            }
            return;
        }
        if ((Sprite.bit14 & data) != 0) {
            for (int i = 0; i < count; ++i) {
                try {
                    short imgIdx = Draw.readShort(packedData, pos);
                    byte flip = packedData[pos + 2];
                    Resources.drawImageTransformed(g, images[imgIdx], 0, 0, transform ^ flip, x, y);
                    pos += 3;
                    continue;
                }
                catch (Exception e) {
                    // A failing record still advances pos, so the following records stay aligned.
                    pos += 3;
                    continue;
                }
            }
        } else {
            for (int i = 0; i < count; ++i) {
                short imgIdx = Draw.readShort(packedData, pos);
                short dx = Draw.readShort(packedData, pos + 2);
                int dy = Draw.readShort(packedData, pos + 4);
                int flip = transform ^ packedData[pos + 6];
                try {
                    Image img = images[imgIdx];
                    // Mirroring moves the offset to the other side of the origin and shifts it by
                    // the image size, so the image stays on that side.
                    if ((Sprite.flipVertical & flip) != 0) {
                        dy = -dy - img.getHeight();
                    }
                    int offsetX = dx;
                    // Example: dx 5 and width 10 under a horizontal flip give -5 - 10 = -15.
                    if ((Sprite.flipHorizontal & flip) != 0) {
                        offsetX = -dx - img.getWidth();
                    }
                    Resources.drawImageTransformed(g, img, 0, 0, flip, x + offsetX, y + dy);
                    pos += 7;
                    continue;
                }
                catch (Exception e2) {
                    pos += 7;
                    continue;
                }
            }
        }
    }

    /**
     * Untransformed images use a plain drawImage with anchor 20, top-left in MIDP Graphics. Flip
     * values map to region transform codes 2 (horizontal), 1 (vertical) and 3 (both), and any
     * other value passes through unchanged. Errors in the region draw are swallowed.
     */
    private static void drawImageTransformed(Graphics g, Image img, int srcX, int srcY,
                                             int transform, int destX, int destY) {
        if (transform == 0) {
            g.drawImage(img, destX - srcX, destY - srcY, 20);
        } else {
            int regionTransform;
            int shiftX;
            int shiftY;
            if (transform == Sprite.flipHorizontal) {
                regionTransform = 2;
                shiftX = srcX;
                shiftY = srcY;
            } else if (transform == Sprite.flipVertical) {
                regionTransform = 1;
                shiftX = 0;
                shiftY = 0;
            } else if (transform == (Sprite.flipHorizontal | Sprite.flipVertical)) {
                regionTransform = 3;
                shiftX = 0;
                shiftY = 0;
            } else {
                regionTransform = transform;
                shiftY = shiftX = 0;
            }
            try {
                AnimatedSprite.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(),
                        regionTransform, destX - shiftX, destY - shiftY, 20);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Returns a new array on each call.
     */
    public static byte[] pngSignature() {
        return new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    }

    /**
     * Byte 3 of entry n's body.
     */
    public static byte readFlags(int n) {
        short offset = Resources.getOffsetAt(n);
        return packedData[offset + (headerSize + tableSize) + 3];
    }

    /**
     * Maps a sign-extended 16-bit value to 0..65535; for example, -2 becomes 65534. Non-negative
     * values pass unchanged.
     */
    private static int toUnsigned(int n) {
        int result = n;
        if (n < 0) {
            result += 65536;
        }
        return result;
    }

    /**
     * 0 means no image and skips both the cache and the cleaner queue.
     */
    public static Image getImageIfNonZero(int key) {
        return key == 0 ? null : getCachedImage(key);
    }

    /**
     * Reads entry n's body offset from the table after the header. An out-of-range n, or a missing
     * packedData, yields 0, so callers then read the entry body at offset 0 instead of failing.
     */
    private static short getOffsetAt(int n) {
        short offset;
        try {
            offset = Draw.readShort(packedData, headerSize + (n << 1));
        }
        catch (Exception e) {
            offset = 0;
        }
        return offset;
    }

    /**
     * Evicts images that loadImage added with ids of 310000 or more (except removeImage's
     * protected ids), then forgets the whole list. Smaller ids therefore stay cached but are no
     * longer tracked.
     */
    public static void releaseLoadedImages() {
        if (loadedIds == null) {
            return;
        }
        int i = 0;
        while (i < loadedIds.size()) {
            int key = Integer.parseInt((String)loadedIds.elementAt(i));
            if (key >= 310000) {
                Resources.removeImage(key);
            }
            ++i;
        }
        loadedIds.removeAllElements();
    }

    /**
     * Returns the complete end chunk, CRC included, as a new array on each call.
     */
    public static byte[] iendChunk() {
        return new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    /**
     * Cache-first loader that stores its result. Ids with 9 in the ten-millions place load id %
     * 10000000 and convert it to gray; for example, 95010000 stores a gray copy of 5010000 under
     * 95010000. 5010000 is scaled to the screen size, and the unscaled image is kept if scaling
     * returns null or fails. A failed load is not cached, so it is retried on the next call.
     */
    public static Image loadImage(int id) {
        Image image = (Image)imageCache.get(id);
        if (image == null) {
            try {
                image = id / 10000000 == 9
                        ? Resources.toGrayscale(Resources.decodeImage(id % 10000000, false, false, 0, 0, 0))
                        : Resources.decodeImage(id, false, false, 0, 0, 0);
            }
            catch (Exception e) {
                image = null;
            }
            if (image == null) {
                image = null;
            } else {
                Image stored = image;
                if (id == 5010000) {
                    try {
                        Image scaled = Draw.scaleImage(image, GameScreen.screenWidth, GameScreen.screenHeight);
                        if (scaled == null) {
                            scaled = image;
                        }
                        stored = scaled;
                    }
                    catch (Exception e) {
                        stored = image;
                    }
                }
                imageCache.put(id, stored);
                if (loadedIds == null) {
                    loadedIds = new Vector();
                }
                // Ids are tracked as decimal strings, matching what releaseLoadedImages parses.
                if (!loadedIds.contains(Integer.toString(id))) {
                    loadedIds.addElement(Integer.toString(id));
                }
                image = stored;
            }
        }
        return image;
    }

    /**
     * Beyond the tracked ids, evicts fixed id ranges: for i under 80, steps of 10000 from 1000000,
     * 8000000 and 2010000 (with their AnimatedSprite cache entries); also 7000 to 7999, and 700000
     * to 799900 in steps of 100.
     */
    public static void releaseImages() {
        Resources.releaseLoadedImages();
        int i = 0;
        while (i < 1000) {
            if (i < 80) {
                Resources.removeImageEntry(1000000 + i * 10000);
                Resources.removeImageEntry(8000000 + i * 10000);
                Resources.removeImageEntry(2010000 + i * 10000);
            }
            Resources.removeImage(i + 7000);
            Resources.removeImageEntry(700000 + i * 100);
            ++i;
        }
        AnimatedSprite.extraCache.clear();
    }

    public static void removeImage(int id) {
        // These five ids are never evicted through this method.
        if (id == 2080000 || id == 2200000 || id == 2210000 || id == 2220000 || id == 2230000) {
            return;
        }
        imageCache.remove(id);
    }

    /**
     * headerSize 4 covers the two leading shorts of packedData. Runs from the static initializer
     * and resets the caches if called again.
     */
    public static void initStatics() {
        Resources.images = null;
        Resources.headerSize = 4;
        Resources.imageCache = new KeyedCache();
        Resources.loadedIds = null;
    }

    /**
     * Unpacks GameMap.rawPackedData into packedData, sizes images from its header and decodes
     * every image that a non-animated entry references, reporting progress per entry. On success
     * the raw and alternate sources are cleared, so a second call returns at once; an exception
     * aborts silently and leaves them set.
     */
    public static void loadSpriteData() {
        try {
            if (GameMap.rawPackedData == null) {
                return;
            }
            GameScreen.startTimer(false, false);
            Background.closeLayer(4);
            Background.closeLayer(11);
            Background.closeLayer(10);
            Background.newLayer(61);
            packedData = new PackedData(GameMap.rawPackedData).unpack();
            int numEntries = Draw.readShort(packedData, 0);
            Resources.tableSize = numEntries << 1;
            int imageCount = Draw.readShort(packedData, 2);
            images = new Image[imageCount];
            if (GameMap.altMimgData != null) {
                // With alternate data, image numbers from 685 up are decoded from the alternate
                // tables first; the main pass skips any slot already filled.
                int i = 685;
                while (i < imageCount) {
                    images[i] = Resources.decodeImage(i, true, true, 0, 0, 0);
                    ++i;
                }
            }
            if (GameMap.rawPackedData == null) {
                return;
            }
            int idx = 0;
            while (idx < numEntries) {
                short offset = Resources.getOffsetAt(idx);
                short flags = Resources.readShort(idx);
                byte count = packedData[headerSize + offset + tableSize + 4];
                if ((flags & Sprite.bit13) == 0) {
                    // Record stride matches drawLayer: 3 bytes for bit14 entries and 7 otherwise.
                    // Animated bit13 entries hold only child entry ids and are skipped.
                    int step = (flags & Sprite.bit14) != 0 ? 3 : 7;
                    int j = 0;
                    int pos = offset + headerSize + tableSize + 5;
                    while (j < count) {
                        short imgIdx = Draw.readShort(packedData, pos);
                        // Indices outside the array are ignored instead of failing the load.
                        if (imgIdx >= 0 && imgIdx < images.length && images[imgIdx] == null) {
                            images[imgIdx] = Resources.decodeImage(imgIdx, false, true, 0, 0, 0);
                        }
                        ++j;
                        pos += step;
                    }
                }
                // Example: 200 entries at idx 50 give 25. The loading screen is updated only when
                // the value changes.
                int percent = idx * 100 / numEntries;
                if (percent < 100) {
                    if (GameScreen.loadPercent != percent) {
                        GameScreen screen = GameScreen.getInstance();
                        if (idx == 0) {
                            percent = 0;
                        }
                        screen.setLoadPercent(percent);
                    }
                }
                ++idx;
            }
            GameScreen.getInstance().setLoadPercent(100);
            GameMap.rawPackedData = null;
            GameMap.altPngData = null;
            GameMap.altMimgData = null;
        }
        catch (Exception e) {
        }
    }

    /**
     * Evicts the image and the AnimatedSprite cache entries keyed by the id's decimal string.
     */
    public static void removeImageEntry(int id) {
        Resources.removeImage(id);
        AnimatedSprite.labelCache.remove(Integer.toString(id));
        AnimatedSprite.dataCache.remove(Integer.toString(id));
        AnimatedSprite.layoutCache.remove(Integer.toString(id));
    }

    static {
        // Registration and static setup run once when the class loads.
        Static.regClass(18);
        Resources.initStatics();
    }

    /**
     * Whole-image instance. Computing frameWidth resolves the image, so construction loads and
     * caches it unless id is 0 or -2.
     */
    public Resources(int id) {
        this.cachedImage = null;
        this.flags = 32;
        this.id = id;
        this.frameIndex = -1;
        this.frameWidth = this.getFrameWidth();
    }

    /**
     * Strip-frame instance: draw shows frame number frame, which is frameWidth pixels wide and
     * starts at x = frame * frameWidth.
     */
    public Resources(int id, int frame) {
        this.cachedImage = null;
        this.flags = 64;
        this.id = id;
        this.frameIndex = (short)frame;
        this.frameWidth = this.getFrameWidth();
    }

    public int getId() {
        return this.id;
    }

    public void unload() {
        Resources.removeImage(this.id);
    }

    /**
     * Clearing cachedImage makes the new id resolve on next use; frameWidth keeps its old value.
     */
    public void setId(int id) {
        this.id = id;
        this.cachedImage = null;
    }

    /**
     * Resolves and remembers the image, then draws either the current strip frame or the whole
     * image, top-left at x, y. Example: frame 2 with frameWidth 16 draws the 16-pixel-wide column
     * starting at source x 32. Missing images and errors draw nothing.
     */
    public void draw(Graphics graphics, int x, int y, int transform) {
        try {
            Image image = resolveImage(this.id, this.cachedImage);
            if (image == null) {
               return;
            }
            this.cachedImage = image;
            if ((this.flags & 64) != 0) {
               AnimatedSprite.drawRegion(graphics, image, this.frameIndex * this.frameWidth, 0, this.frameWidth, image.getHeight(), transform, x, y, 20);
            } else {
               AnimatedSprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
            }
        } catch (Exception e) {}
    }

    /**
     * Draws any source rectangle and ignores the strip frame.
     */
    public void drawRegion(Graphics graphics, int regionX, int regionY, int regionW, int regionH, int transform, int destX, int destY) {
        try {
            Image image = resolveImage(this.id, this.cachedImage);
            if (image == null) {
               return;
            }
            this.cachedImage = image;
            AnimatedSprite.drawRegion(graphics, image, regionX, regionY, regionW, regionH, transform, destX, destY, 20);
        } catch (Exception e) {}
    }

    /**
     * In frame mode the width is recomputed from the id rather than read from the stored
     * frameWidth.
     */
    public int getWidth() {
        Image img = resolveImage(this.id, this.cachedImage);
        if (img == null) {
            return 0;
        }
        if ((this.flags & 64) != 0) {
            return this.getFrameWidth();
        }
        return img.getWidth();
    }

    /**
     * Not checked against the image width.
     */
    public void setFrame(int frame) {
        this.frameIndex = (short)frame;
    }

    /**
     * Uses getSubIndex of the id as the strip width when it is nonzero, otherwise the full image
     * width; returns 0 when the image cannot be resolved.
     */
    public int getFrameWidth() {
        Image img = resolveImage(this.id, this.cachedImage);
        if (img == null) {
            return 0;
        }
        int subIndex = Resources.getSubIndex(this.id);
        if (subIndex != 0) {
            return subIndex;
        }
        return img.getWidth();
    }

    /**
     * Returns 0 when the image cannot be resolved.
     */
    public int getHeight() {
        Image img = resolveImage(this.id, this.cachedImage);
        if (img == null) {
            return 0;
        }
        return img.getHeight();
    }
}
