package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: packed images, the load queue, sprites, the packed map objects and the key map. */
public class ResourcesTest
{
	/**
	 * RGB565 0x03E0 is green 31 of 63, and 31 * 255 / 63 truncates to 125 = 0x7D.
	 */
	static final int GREEN = 0xFF007D00;

	@BeforeClass
	public static void startHost() throws Exception
	{
		chen.Host.start();
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		// getRGB gives ARGB, with alpha in the top byte.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	static byte[] deflate(byte[] data, boolean raw)
	{
		// With raw true, the zlib header and checksum are left out, giving plain deflate.
		Deflater deflater = new Deflater(9, raw);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Each deflate call fills at most 256 bytes, so it loops until all input is out.
		while(!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		return out.toByteArray();
	}

	static byte[] resource(String name) throws Exception
	{
		InputStream in = ResourcesTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	/** The CRC a PNG chunk of this type and data carries. */
	static int chunkCrc(String type, byte[] data)
	{
		// A PNG chunk CRC is CRC-32 over the type, then the data. The int cast keeps all 32 bits.
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		return (int)crc.getValue();
	}

	@Test
	public void packedImagesAreRebuiltIntoPngs()
	{
		// /rimg.o points 5001 into /rp0.p: one opaque palette entry, RGB565 0x03E0
		Image bar = Resources.loadImage(5001);
		assertEquals(240, bar.getWidth());
		assertEquals(12, bar.getHeight());
		assertEquals(GREEN, pixel(bar, 5, 5));
		// 5003's palette entry is made transparent by tRNS
		assertEquals(0, pixel(Resources.loadImage(5003), 1, 1) >>> 24);
		// 9xxxxxxx is a grey copy of xxxxxxx
		assertEquals(0xFF292929, pixel(Resources.loadImage(90005001), 5, 5));
		// ids under 1000 come from /mimg.o and /mp0.p
		assertEquals(16, Resources.loadImage(0).getWidth());
	}

	/** A packed 1x1 image whose one palette entry is RGB565 0xF800: full red (a wrong palette fails its CRC, and the host waits on it). */
	@Test(timeout = 10000)
	public void aRedPaletteEntryKeepsItsRed() throws Exception
	{
		// One scanline of a 1x1 8-bit indexed image: filter byte 0 and palette index 0.
		byte[] zlib = deflate(new byte[2], false);
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(p);
		out.writeShort(1);
		out.writeShort(1);
		out.writeByte(8);
		out.writeByte(-1);
		// The CRCs are of the chunks as rebuilt: PLTE holding full red, and IHDR for 1 by 1, depth
		// 8, colour type 3 (indexed).
		out.writeInt(chunkCrc("PLTE", new byte[] {-1, 0, 0}));
		out.writeInt(0);
		out.writeInt(chunkCrc("IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
		out.writeShort(2);
		out.writeShort(2 + zlib.length + 4);
		// The palette entry as big-endian RGB565. Red 31 of 31 gives 255.
		out.write(new byte[] {(byte)0xF8, 0});
		out.write(zlib);
		out.writeInt(chunkCrc("IDAT", zlib));
		GameMap.altMimgData = new byte[] {0, 0, 0, 7, 0, 0, 0};
		GameMap.altPngData = p.toByteArray();
		assertEquals(0xFFFF0000, pixel(Resources.decodeImage(7, true, false, 0, 0, 0), 0, 0));
		// These overrides are static; they are cleared so other tests read the shipped files.
		GameMap.altMimgData = null;
		GameMap.altPngData = null;
	}

	@Test
	public void storedPngsAndTheCoverAreLoaded() throws Exception
	{
		byte[] png = resource("/1.png");
		// A record named <id>.png is loaded for that id. 1234568 has none and gives null.
		StoreUtil.saveRecordAt("1234567.png", 1, png);
		assertEquals(130, Resources.loadImage(1234567).getWidth());
		assertNull(Resources.loadImage(1234568));

		StoreUtil.saveRecordAt(Strings.coverPngKey, 1, png);
		Image cover = Resources.loadImage(5010000);
		assertEquals(0xFF808080, pixel(cover, 0, 0));
	}

	@Test
	public void queuedImagesAreLoadedPastAMissingOne() throws Exception
	{
		Resources.removeImage(5931010);
		CacheCleaner cleaner = new CacheCleaner();
		// 1234 is not shipped, and the queue holds it ahead of 5931010
		cleaner.queue.put(5931010, new Integer(5931010));
		cleaner.queue.put(1234, new Integer(1234));
		cleaner.start();
		// Polls for up to 5 s while the loader thread works.
		for(int i = 0; i < 100 && Resources.imageCache.get(5931010) == null; i++) Thread.sleep(50);
		assertNotNull(Resources.imageCache.get(5931010));
	}

	@Test
	public void spritesAreReadWithTheirFramesAndPlay() throws Exception
	{
		// The sprite draws image 5001, so it is loaded here first.
		Resources.loadImage(5001);
		// /d1990000.dat: image 5001, frame 0 draws region 0 at 0,0, frame 1 region 1 at 2,0
		AnimatedSprite sprite = AnimatedSprite.create(1990000, 0);
		assertEquals(2, sprite.getFrameCount());
		assertEquals(1, sprite.getSeqCount());
		assertEquals("0", sprite.labelAt(1990011));
		Image screen = Image.createImage(8, 8);
		Graphics g = screen.getGraphics();
		sprite.start(1000);
		sprite.paint(0, 0, g);
		assertEquals(GREEN, pixel(screen, 0, 0));
		// Waits past the frame time before update, so the step to frame 1 is due.
		Thread.sleep(60);
		sprite.update(1);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 8, 8);
		sprite.paint(0, 0, g);
		// Frame 1 draws at x 2, so x 0 keeps the white fill.
		assertEquals(GREEN, pixel(screen, 2, 0));
		assertEquals(0xFFFFFFFF, pixel(screen, 0, 0));
		Thread.sleep(60);
		sprite.update(1);
		// one pass of the sequence was asked for
		assertFalse(sprite.isRunning());

		// record store <id>.zip holds the packed .dat; without either, /d1000000.dat
		StoreUtil.saveRecordAt("1980000.zip", 1, deflate(resource("/d1990000.dat"), false));
		assertEquals(2, AnimatedSprite.create(1980000, 0).getFrameCount());
		AnimatedSprite none = AnimatedSprite.create(1970000, 0);
		// With neither a record nor a file, the sprite has no images, and it still paints without
		// an exception.
		assertEquals(0, none.imageCount());
		none.paint(0, 0, g);
		// /d1960000.dat holds 2 of the 16 bytes its length names: no sprite
		assertNull(AnimatedSprite.create(1960000, 0));
	}

	@Test
	public void packedDataIsZlibOrRawDeflate()
	{
		byte[] data = "map objects".getBytes();
		assertArrayEquals(data, new PackedData(deflate(data, false)).unpack());
		// unpack takes the zlib form and getBytes the raw one.
		assertArrayEquals(data, new PackedData(deflate(data, true)).getBytes());
	}

	@Test
	public void packedMapObjectsAreDrawn() throws Exception
	{
		// 4 records, 1 image; record 0: one 7-byte entry, image 0 at 3,1; record 1: bit14,
		// image 0 unflipped; records 2 and 3: the same after an entry of an image that is not there
		byte[] block = {0, 4, 0, 1, 0, 0, 0, 12, 0, 20, 0, 39,
				0, 0, 0, 0, 1, 0, 0, 0, 3, 0, 1, 0,
				0x40, 0, 0, 0, 1, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 0,
				0x40, 0, 0, 0, 2, 0, 5, 0, 0, 0, 0};
		GameMap.rawPackedData = deflate(block, false);
		Resources.loadSpriteData();
		// Loading consumes the packed bytes and clears the field.
		assertNull(GameMap.rawPackedData);
		assertEquals(1, Resources.images.length);
		assertEquals(16, Resources.images[0].getWidth());
		Image screen = Image.createImage(40, 40);
		Graphics g = screen.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 40);
		Resources.drawObject(g, 0, 10, 10, 0);
		// Image 0 at offset (3, 1) from (10, 10) lands at (13, 11), so (12, 11) stays white.
		assertEquals(0xFF414041, pixel(screen, 13, 11));
		assertEquals(0xFFFFFFFF, pixel(screen, 12, 11));
		Resources.drawObject(g, 1, 10, 10, 0);
		// The bit-14 record draws at the point itself.
		assertEquals(0xFF414041, pixel(screen, 10, 10));
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 40);
		Resources.drawObject(g, 2, 10, 10, 0);
		assertEquals(0xFF414041, pixel(screen, 13, 11));
		Resources.drawObject(g, 3, 20, 20, 0);
		// The entry whose image is missing is skipped, and the entry after it still draws.
		assertEquals(0xFF414041, pixel(screen, 20, 20));
	}

	@Test
	public void theKeyMapIsReadOrBuiltIn()
	{
		// 4 records of one value each, 1, 2, 4 and 5 bytes wide
		DataReader reader = new DataReader("/keymap-test.o");
		int[] values = new int[4];
		for(int i = 0; i < 4; i++) {
			assertTrue(reader.hasNext());
			values[i] = reader.readNext();
			// readNext gives -1 at the end of each record's values.
			assertEquals(-1, reader.readNext());
		}
		assertFalse(reader.hasNext());
		assertArrayEquals(new int[] {-7, 100, 10000, -1000000000}, values);
		// no /keys.o ships: the built-in table
		short[] keys = GameScreen.loadKeyMap();
		// The built-in table follows Strings.keyCodes entry by entry.
		assertEquals(Strings.keyCodes[0], keys[0]);
		assertEquals(Strings.keyCodes[18], keys[18]);
	}
}
