/*
 * Loads a binary sprite description and plays it. load reads the bytes from a class resource, a
 * stored record or an unpacked in-memory record, caches them per resource id, and fills a
 * per-sprite table of image ids from the header. The data holds, in order, an 8-byte header, 4
 * bytes per image, 5-byte regions (image slot, x, y, width, height), frames made of 4-byte cells,
 * and sequences whose 3-byte entries point at frames. setFrame picks a sequence, update advances
 * its tick at most once every 50 ms and counts repeats, and paint draws the current frame's cells
 * within the clip, optionally mirrored. The static slot helpers rewrite image ids to change which
 * images one sprite draws.
 */
package app.game;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    public int resourceId = 0;
    /**
     * Raw sprite bytes, shared through dataCache by every sprite loaded with the same id, so
     * writing into them would change all of those sprites.
     */
    private byte[] data;
    /**
     * Byte offset of each sequence in data, indexed by sequence number; shared through
     * layoutCache.
     */
    private int[] animOffsets;
    /**
     * Offset of the active sequence; its first byte is the entry count that bounds frameTick.
     */
    private int currentOffset;
    /**
     * Index of the current entry in the active sequence, from 0 to entry count minus one.
     */
    private short frameTick;
    /**
     * Bit 1 means running and is cleared by update when the repeat limit is reached, bit 2 mirrors
     * drawing horizontally, and bit 8 stops update from advancing.
     */
    public byte flags;
    /**
     * Stays -1 until setFrame first succeeds; while it is -1, an out-of-range index falls back to
     * sequence 0 instead of being ignored.
     */
    public int animIndex = -1;
    /**
     * Packs a limit and a count: value / 1000 is the limit (999 meaning endless) and value % 1000
     * counts completed passes.
     */
    public int repeatCount = 0;
    public int cycleIndex = -1;
    /**
     * Key of the sprite's entry in its owner's position table (MapUnit.positionTable).
     */
    public int key;
    /**
     * Image id per slot for this sprite only, copied from the shared header so the slot helpers
     * never touch other sprites; 0 makes paint skip that slot.
     */
    public int[] imageIds;
    /**
     * Maps each sequence's 4-byte key to its index as a decimal string; null for ids outside the
     * ranges load builds it for.
     */
    public KeyedCache labels;
    /**
     * Caches keyed by the resource id as a decimal string, all created together on the first load:
     * bytes, labels and sequence offsets.
     */
    public static Hashtable dataCache;
    public static Hashtable labelCache;
    public static Hashtable layoutCache;
    /**
     * Buffers taken from extraCache for mode 2 loads and dropped again by clearCache.
     */
    public static byte[] pngBytes;
    public static byte[] datBytes;
    public static byte[] imgBytes;
    /**
     * Holds byte arrays under "png", "dat" or "img" followed by the id; created in the static
     * initializer.
     */
    public static Hashtable extraCache;
    /**
     * Time of the last accepted update, for the 50 ms throttle.
     */
    private long lastTick = 0L;

    private AnimatedSprite(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Loads in mode 0 and selects sequence animIndex at tick 0; returns null when loading fails.
     */
    public static AnimatedSprite create(int resourceId, int animIndex) {
        AnimatedSprite sprite = createDefault(resourceId, 0);
        if (sprite != null) {
            sprite.setFrame(animIndex, 0);
        }
        return sprite;
    }

    /**
     * Returns null on any exception, after clearing the temporary buffers. Mode 2 also decodes
     * every image through Resources and registers it in Resources.imageCache, leaving a slot at 0
     * when decoding yields null; other modes only copy ids from the header.
     */
    public static AnimatedSprite load(int resourceId, String filePath, int mode) {
        AnimatedSprite sprite;
        String key = "" + resourceId;
        try {
            sprite = new AnimatedSprite(resourceId);
            if (AnimatedSprite.dataCache == null) {
                AnimatedSprite.dataCache = new Hashtable<String, byte[]>(2);
                AnimatedSprite.labelCache = new Hashtable<String, KeyedCache>(2);
                AnimatedSprite.layoutCache = new Hashtable<String, int[]>(2);
            }
            // A hit here also finds the offsets in layoutCache, while labelCache may lack the key,
            // which leaves labels null.
            if (AnimatedSprite.dataCache.containsKey(key)) {
                sprite.data = (byte[])AnimatedSprite.dataCache.get(key);
                sprite.labels = (KeyedCache)AnimatedSprite.labelCache.get(key);
                sprite.animOffsets = (int[])AnimatedSprite.layoutCache.get(key);
                int imgCount = sprite.imageCount();
                // A fresh slot table per sprite, so slot edits never reach the shared bytes.
                sprite.imageIds = new int[imgCount];
                int i = 0;
                while (true) {
                    if (i >= imgCount) {
                        if (mode != 2) return sprite;
                        AnimatedSprite.clearCache();
                        return sprite;
                    }
                    if (mode == 2) {
                        AnimatedSprite.pngBytes = (byte[])AnimatedSprite.extraCache.get("png" + key);
                        AnimatedSprite.imgBytes = (byte[])AnimatedSprite.extraCache.get("img" + key);
                        Image image = Resources.decodeImage(Draw.readInt(sprite.data, i * 4 + 8), true, false, 0, 0, 0);
                        if (image != null) {
                            sprite.imageIds[i] = Draw.readInt(sprite.data, i * 4 + 8);
                            Resources.imageCache.put(sprite.imageIds[i], image);
                        }
                    } else {
                        sprite.imageIds[i] = Draw.readInt(sprite.data, i * 4 + 8);
                    }
                    ++i;
                }
            }
            InputStream inputStream = null;
            byte[] newData = null;
            if (mode == 2) {
                AnimatedSprite.pngBytes = (byte[])AnimatedSprite.extraCache.get("png" + key);
                AnimatedSprite.datBytes = (byte[])AnimatedSprite.extraCache.get("dat" + key);
                AnimatedSprite.imgBytes = (byte[])AnimatedSprite.extraCache.get("img" + key);
                PackedData packed = new PackedData(AnimatedSprite.datBytes);
                // Drops the first two unpacked bytes, the same count the stream path reads as its
                // length prefix.
                byte[] buffer = new byte[packed.getBytes().length - 2];
                System.arraycopy(packed.getBytes(), 2, buffer, 0, packed.getBytes().length - 2);
                newData = buffer;
            }
            byte[] fileData;
            if (mode == 2 && AnimatedSprite.datBytes != null) {
                // the unpacked record already holds the sprite data
                inputStream = null;
                fileData = newData;
            } else {
                // Lookup order: the bundled resource, then StoreUtil record 1 under key + ".zip",
                // whose failures are ignored, then the fixed fallback resource /d1000000.dat.
                InputStream resourceStream = AnimatedSprite.class.getResourceAsStream("/d" + key + ".dat");
                inputStream = resourceStream;
                if (resourceStream == null) {
                    byte[] recordData = null;
                    try {
                        recordData = StoreUtil.loadRecordBytes(key + ".zip", 1);
                        if (recordData != null) {
                            PackedData packed = new PackedData(recordData);
                            byte[] buffer = new byte[packed.getBytes().length];
                            newData = buffer;
                            System.arraycopy(packed.getBytes(), 0, buffer, 0, packed.getBytes().length);
                        }
                    }
                    catch (Exception ignored) {
                    }
                    if (recordData != null) {
                        inputStream = HttpSender.toInputStream(newData);
                    } else if (resourceStream == null) {
                        inputStream = AnimatedSprite.class.getResourceAsStream("/d1000000.dat");
                    }
                }
                // Two bytes, little-endian, give the data length, so at most 65535 bytes; bytes
                // 0x10 and 0x02 give 16 + 2 * 256 = 528.
                fileData = new byte[inputStream.read() | inputStream.read() << 8];
                HttpSender.readFully(inputStream, fileData);
            }
            sprite.data = fileData;
            AnimatedSprite.dataCache.put(key, fileData);
            int imgCount = sprite.imageCount();
            sprite.imageIds = new int[imgCount];
            int i = 0;
            while (i < imgCount) {
                if (mode == 2) {
                    int value = Draw.readInt(sprite.data, i * 4 + 8);
                    Image image = Resources.decodeImage(value, true, false, 0, 0, 0);
                    if (image != null) {
                        sprite.imageIds[i] = Draw.readInt(sprite.data, i * 4 + 8);
                        Resources.imageCache.put(sprite.imageIds[i], image);
                    }
                } else {
                    sprite.imageIds[i] = Draw.readInt(sprite.data, i * 4 + 8);
                }
                ++i;
            }
            // Labels are built only for some id ranges: for example 1500000 and 8000123 get them,
            // 3000000 does not.
            if (resourceId / 10000 < 200 || resourceId / 1000000 == 9 || resourceId / 1000000 == 8 || resourceId / 100000 == 7) {
                sprite.labels = sprite.buildLabels();
                AnimatedSprite.labelCache.put(key, sprite.labels);
            }
            sprite.animOffsets = sprite.buildOffsets();
            AnimatedSprite.layoutCache.put(key, sprite.animOffsets);
            // Only this path closes the stream; mode 2 returns after clearing the temporary
            // buffers instead.
            if (mode != 2) {
                inputStream.close();
                return sprite;
            }
            AnimatedSprite.clearCache();
            return sprite;
        }
        catch (Exception e) {
            AnimatedSprite.clearCache();
            return null;
        }
    }

    /**
     * Reads the 4-byte key that follows each sequence's entry-count byte and maps it to the
     * sequence number as a string, so a key found in the fourth sequence maps to "3".
     */
    private KeyedCache buildLabels() {
        KeyedCache table = new KeyedCache();
        int seqCount = this.getSeqCount();
        for (int i = 0; i < seqCount; ++i) {
            int offset = this.getSeqOffset(i);
            table.put(Draw.readInt(data, offset + 1), Integer.toString(i));
        }
        return table;
    }

    /**
     * Also resets LoadCounter.loadCount; load calls it after every mode 2 load and every failed
     * load.
     */
    public static void clearCache() {
        LoadCounter.loadCount = 0;
        AnimatedSprite.pngBytes = null;
        AnimatedSprite.datBytes = null;
        AnimatedSprite.imgBytes = null;
    }

    /**
     * Indices outside 1 to 8 do nothing. Indices 1, 3 and 5 set slots 11 and 15; 7 first sets 12
     * and 16 and then falls through to set 11 and 15 as well; 2 and 6 set 13 and 17 using
     * codes[5]; 4 and 8 leave the switch and set 13, 14, 17 and 18. For index 3, slot 11 gets
     * 30001 + 19900000 = 19930001 and slot 15 gets 3 % 7 + 40000000 = 40000003.
     */
    public static void applyTheme(AnimatedSprite sprite, int themeIndex) {
        if (themeIndex <= 0 || themeIndex >= 9) {
            return;
        }
        int[] codes = new int[]{10004, 10005, 30001, 20007, 10006, 40001, 50007, 60007};
        switch (themeIndex) {
            case 7: {
                AnimatedSprite.setSlot(sprite, 12, codes[themeIndex - 1] + 19900000);
                AnimatedSprite.setSlot(sprite, 16, themeIndex % 7 + 40000000);
            }
            default: {
                AnimatedSprite.setSlot(sprite, 11, codes[themeIndex - 1] + 19900000);
                AnimatedSprite.setSlot(sprite, 15, themeIndex % 7 + 40000000);
                return;
            }
            case 2: 
            case 6: {
                AnimatedSprite.setSlot(sprite, 13, codes[5] + 19900000);
                AnimatedSprite.setSlot(sprite, 17, themeIndex % 7 + 40000000);
                return;
            }
            case 4: 
            case 8: 
        }
        AnimatedSprite.setSlot(sprite, 13, codes[themeIndex - 1] + 19900000);
        AnimatedSprite.setSlot(sprite, 17, themeIndex % 7 + 40000000);
        AnimatedSprite.setSlot(sprite, 14, codes[themeIndex - 1] + 19900000);
        AnimatedSprite.setSlot(sprite, 18, themeIndex % 7 + 40000000);
    }

    /**
     * Ignores a null table, an out-of-range slot and any exception. Writing 0 into slots 11 to 14
     * also clears the slot four above it, 15 to 18, when that slot exists.
     */
    public static void setSlot(AnimatedSprite sprite, int slotIndex, int value) {
        try {
            if (sprite.imageIds == null || sprite.imageIds.length <= slotIndex || slotIndex < 0) {
                return;
            }
            sprite.imageIds[slotIndex] = value;
            if (value == 0 && slotIndex >= 11 && slotIndex <= 14 && slotIndex + 4 < sprite.imageIds.length) {
                sprite.imageIds[slotIndex + 4] = value;
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Relies on imageIds having at least imageCount entries, as load creates it; the last slot
     * always receives value, after all slots are zeroed when clearFirst is set.
     */
    public static void resetSlots(AnimatedSprite sprite, int value, boolean clearFirst) {
        int count = sprite.imageCount();
        if (clearFirst) {
            for (int i = 0; i < count; ++i) {
                sprite.imageIds[i] = 0;
            }
        }
        sprite.imageIds[count - 1] = value;
    }

    /**
     * A null sprite makes this a no-op; count must not exceed either table.
     */
    public static void copySlots(AnimatedSprite src, AnimatedSprite dst, int count) {
        if (src != null && dst != null) {
            System.arraycopy(src.imageIds, 0, dst.imageIds, 0, count);
        }
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int trans, int destX, int destY, int anchor) {
        g.drawRegion(image, srcX, srcY, w, h, trans, destX, destY, anchor);
    }

    /**
     * Edges are inclusive, so boxes that only touch still intersect, such as a 10-wide box at x 0
     * and another at x 10.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }

    /**
     * Computes each sequence offset once, so setFrame avoids walking the variable-length
     * sequences.
     */
    private int[] buildOffsets() {
        int offsetCount = this.getSeqCount();
        int[] offsets = new int[offsetCount];
        for (int i = 0; i < offsetCount; ++i) {
            offsets[i] = this.getSeqOffset(i);
        }
        return offsets;
    }

    public static AnimatedSprite createDefault(int resourceId, int mode) {
        return AnimatedSprite.load(resourceId, Strings.pathSegments[3], mode);
    }

    /**
     * Walks from the second-to-last slot down, leaving the last slot and slots 9 and 10 unchanged,
     * and zeroing slots 1, 8 and 11 and up. Other ids keep their top digit, multiplied by
     * scaleBase when it is 0 or 1, and their next two digits, then take value * 1000; 12345678
     * with scaleBase 3 and value 7 becomes 30000000 + 2300000 + 7000 = 32307000.
     */
    public static void scaleSlots(AnimatedSprite sprite, int scaleBase, int value) {
        if (sprite.imageIds != null) {
            for (int i = sprite.imageIds.length - 2; i >= 0; --i) {
                int leadingDigit = 0;
                if (i != 9 && i != 10) {
                    if (i == 1 || i == 8 || i >= 11 || i == 20) {
                        sprite.imageIds[i] = 0;
                    } else {
                        leadingDigit = sprite.imageIds[i] / 10000000;
                        int num = leadingDigit;
                        if (num < 2) {
                            num *= scaleBase;
                        }
                        sprite.imageIds[i] = num * 10000000 + sprite.imageIds[i] / 100000 % 100 * 1 * 100000 + value * 1000;
                    }
                }
            }
        }
    }

    static {
        // Runs before any static method, so extraCache exists before a load reads it.
        Static.regClass(19);
        AnimatedSprite.cinitclone();
    }

    /**
     * Clamps frame to the last one, then skips earlier frames from the start of the frame block,
     * each taking 1 + 4 * cell-count bytes; frame 2, after frames with 3 and 1 cells, lies 13 + 5
     * = 18 bytes in.
     */
    private int frameOffset(int frame) {
        int nframe = frame;
        if (nframe >= this.getFrameCount()) {
            nframe = this.getFrameCount() - 1;
        }
        int offset = this.imageCount() * 4 + 8 + this.getRegionCount() * 5;
        while (nframe > 0) {
            offset += Draw.unsignedByte(this.data[offset]) * 4 + 1;
            --nframe;
        }
        return offset;
    }

    public int imageCount() {
        return this.unsignedByte(0);
    }

    /**
     * Returns the byte as 0 to 255, so 0xFF gives 255 instead of -1.
     */
    public int unsignedByte(int offset) {
        int value = 0;
        if (this.data[offset] < 0) {
            value = this.data[offset] + 256;
        } else {
            value = this.data[offset];
        }
        return value;
    }

    /**
     * Transforms 4 to 7 turn the region a quarter turn, so its drawn width is the region height;
     * mirroring places the cell at -x minus that width.
     */
    public int flipCoord(int x, int width, int height, int trans) {
        return trans == 5 || trans == 6 || trans == 7 || trans == 4 ? -x - height : -x - width;
    }

    /**
     * Requires labels, which load builds only for some ids.
     */
    public String labelAt(int index) {
        return (String)this.labels.get(index);
    }

    /**
     * Pacing comes from wall time, at most one step per 50 ms. When the tick reaches the entry
     * count it wraps to 0 and counts a pass: with repeatCount 2000, the second wrap gives 2002, 2
     * >= 2, and the running bit is cleared, while the ticks keep cycling.
     */
    public void update(int ticks) {
        if (!this.isEnabled()) {
            return;
        }
        if (System.currentTimeMillis() - this.lastTick < 50L) {
            return;
        }
        this.lastTick = System.currentTimeMillis();
        int frameLen = Draw.unsignedByte(this.data[this.currentOffset]);
        ++this.frameTick;
        if (this.frameTick >= frameLen) {
            this.frameTick = 0;
            ++this.repeatCount;
            if (this.repeatCount / 1000 != 999 && this.repeatCount % 1000 >= this.repeatCount / 1000) {
                this.flags = (byte)(this.flags & 0xFFFFFFFE);
            }
        }
    }

    /**
     * Does nothing before data is loaded. An out-of-range index is ignored once a sequence is
     * selected, but selects sequence 0 the first time; handle becomes the starting tick through
     * setTick.
     */
    public void setFrame(int index, int handle) {
        if (this.animOffsets == null) {
            return;
        }
        if (index < 0 || index >= this.animOffsets.length) {
            if (this.animIndex != -1) {
                return;
            }
            index = 0;
        }
        this.animIndex = index;
        this.currentOffset = this.animOffsets[this.animIndex];
        this.setTick(handle);
    }

    /**
     * Each cell is 4 bytes: a 16-bit little-endian word whose low 12 bits index a region and whose
     * high 4 bits give the transform, then signed x and y offsets. Cells with slot id 0, a missing
     * image or no overlap with the clip are skipped, and a draw that throws zeroes its slot so
     * later paints skip it.
     */
    public void paint(int x, int y, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Entry frameTick of the active sequence: 1 count byte and 4 key bytes, then 3 bytes per
        // entry, beginning with the frame index.
        int frameIndex = Draw.readShort(this.data, this.currentOffset + 1 + this.frameTick * 3 + 4);
        int index = this.frameOffset(frameIndex);
        int cellCount = this.data[index++];
        while (cellCount > 0) {
            int cellData = Draw.unsignedByte(this.data[index++]) | Draw.unsignedByte(this.data[index++]) << 8;
            int transform = cellData >> 12;
            int offsetX = this.data[index++];
            int offsetY = this.data[index++];
            int regionOffset = this.getRegionOffset(cellData & 0xFFF);
            int imageSlot = Draw.unsignedByte(this.data[regionOffset++]);
            if (this.imageIds[imageSlot] != 0) {
                Image img = Resources.getImageIfNonZero(this.imageIds[imageSlot]);
                if (img != null) {
                    int regionX = Draw.unsignedByte(this.data[regionOffset++]);
                    int regionY = Draw.unsignedByte(this.data[regionOffset++]);
                    int regionW = Draw.unsignedByte(this.data[regionOffset++]);
                    int regionH = Draw.unsignedByte(this.data[regionOffset++]);
                    // With bit 2 set, both the cell's offset and its transform are mirrored about
                    // x.
                    if ((this.flags & 2) != 0) {
                        offsetX = this.flipCoord(offsetX, regionW, regionH, transform) + x;
                        transform = this.mirrorTransform(transform);
                    } else {
                        offsetX += x;
                    }
                    offsetY += y;
                    if (AnimatedSprite.intersects(offsetX, offsetY, regionW, regionH, clipX, clipY, clipWidth, clipHeight)) {
                        try {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            AnimatedSprite.drawRegion(g, img, regionX, regionY, regionW, regionH, transform, offsetX, offsetY, 20);
                        }
                        catch (Exception exception) {
                            this.imageIds[imageSlot] = 0;
                        }
                    }
                }
            }
            --cellCount;
        }
    }

    /**
     * flag is a bit mask; setFlag(2, true) turns on mirroring and setFlag(8, true) stops update.
     */
    public void setFlag(int flag, boolean enable) {
        this.flags = enable ? (byte)(this.flags | flag) : (byte)(this.flags & ~flag);
    }

    public boolean isRunning() {
        return (this.flags & 1) != 0;
    }

    /**
     * Header bytes 1 and 2, little-endian.
     */
    public int getRegionCount() {
        return this.unsignedByte(1) | this.unsignedByte(2) << 8;
    }

    /**
     * Regions follow the 8-byte header and 4 bytes per image; 3 images put region 2 at 8 + 12 + 10
     * = 30.
     */
    public int getRegionOffset(int index) {
        return this.imageCount() * 4 + 8 + index * 5;
    }

    /**
     * repeat uses the limit * 1000 + count packing; start(999000) never clears the running bit.
     */
    public void start(int repeat) {
        this.repeatCount = repeat;
        this.frameTick = 0;
        this.flags = (byte)(this.flags | 1);
    }

    public boolean isEnabled() {
        return (this.flags & 8) == 0;
    }

    public int getFrameCount() {
        return this.unsignedByte(3) | this.unsignedByte(4) << 8;
    }

    /**
     * Clamps to the last sequence. Header bytes 6 and 7 give where sequences start relative to the
     * frame block; each sequence then takes 1 + 4 + 3 * entry-count bytes, so one with 2 entries
     * is 11 bytes long.
     */
    public int getSeqOffset(int index) {
        int newIndex = index;
        if (newIndex >= this.getSeqCount()) {
            newIndex = this.getSeqCount() - 1;
        }
        int offset = this.imageCount() * 4 + 8 + this.getRegionCount() * 5 + (this.unsignedByte(6) | this.unsignedByte(7) << 8);
        while (newIndex > 0) {
            offset += Draw.unsignedByte(this.data[offset]) * 3 + 1 + 4;
            --newIndex;
        }
        return offset;
    }

    /**
     * Switches sequence while keeping the current tick, which resets to 0 if the new sequence is
     * shorter.
     */
    public void seekFrame(int index) {
        this.setFrame(index, this.frameTick);
    }

    public int getSeqCount() {
        return this.unsignedByte(5);
    }

    /**
     * Returns that sequence's entry count, the value at which update wraps the tick.
     */
    public int getFrameDuration(int index) {
        return Draw.unsignedByte(this.data[this.animOffsets[index]]);
    }

    /**
     * t is cut to its low byte first, so 5 stays 5 and 300 becomes 44; a tick not below the entry
     * count restarts at 0.
     */
    public void setTick(int t) {
        this.frameTick = (short)(byte)t;
        if (this.frameTick >= Draw.unsignedByte(this.data[this.currentOffset])) {
            this.frameTick = 0;
        }
    }

    /**
     * Signed read of the active sequence's entry count, so counts above 127 come back negative.
     */
    public int getCurrent() {
        return this.data[this.currentOffset];
    }

    /**
     * Pairs each MIDP Sprite transform with its horizontal mirror: 0 and 2, 1 and 3, 4 and 5, 6
     * and 7; any other value gives 0.
     */
    public int mirrorTransform(int trans) {
        int result = 0;
        switch (trans) {
            case 0: {
                result = 2;
                break;
            }
            case 1: {
                result = 3;
                break;
            }
            case 2: {
                result = 0;
                break;
            }
            case 3: {
                result = 1;
                break;
            }
            case 4: {
                result = 5;
                break;
            }
            case 5: {
                result = 4;
                break;
            }
            case 6: {
                result = 7;
                break;
            }
            case 7: {
                result = 6;
                break;
            }
        }
        return result;
    }

    public int getFrameTick() {
        return this.frameTick;
    }

    /**
     * Looks only at the first entry of sequence 0 and returns the largest -y among its cells, or 0
     * when no cell sits above the origin; cells at y -3 and -7 give 7.
     */
    public int getMinOffset() {
        int maxNegY = 0;
        int base = this.frameOffset(Draw.readShort(this.data, this.animOffsets[0] + 1 + 0 + 4));
        int cellCount = this.data[base];
        int index = base + 1;
        while (cellCount > 0) {
            int negY = -this.data[index + 3];
            if (maxNegY < negY) {
                maxNegY = negY;
            }
            index += 4;
            --cellCount;
        }
        return maxNegY;
    }

    /**
     * Called from the static initializer; calling it again replaces extraCache and drops its
     * entries.
     */
    public static void cinitclone() {
        AnimatedSprite.extraCache = new Hashtable<String, byte[]>(5);
    }

}
