/*
 * Map sprite drawn from its sprite id through Resources, placed by tile position relative to the
 * GameMap camera. paint anchors it at the bottom centre of its tile and takes its flip flag from a
 * per-tile bit in the camera's packedBits. paintOffset takes the flip from the caller and applies
 * the same anchor only when neither bit13 nor bit14 is set in the sprite's flags. The static bit
 * masks are filled when the class loads.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Sprite extends MapEntity {
	public static byte tick; // Count to 126
	
	public short spriteId;
	
	public static int bit15;
	public static int bit14;
	public static int bit13;
	public static int bit12;
	public static int bit11;
	public static int lowByteMask;
	public static short bit0;
	public static short bit1;
	public static short bit2;
	public static short bit3;
	public static short bit4;
	public static short bit5;
	public static short bit6;
	public static short bit7;
	public static short[] bitTable;
	public static int flipHorizontal;
	public static int flipVertical;
	
	static {
		Static.regClass(5);
		cinitclone();
	}
	
	//init
	public Sprite() {
		size = 32;
		spanX = 1;
		spanY = 1;
	}

	public void init(int id, byte rowIdx, byte colIdx) {
		spanX = rowIdx;
		spanY = colIdx;
		spriteId = (short)id;
	}
	

	public static void advanceTick() {
		// Cycles 0 to 126 and then back to 0, which gives 127 steps.
		if (tick >= 126) 
		{
			tick = 0;
		} 
		else 
		{
			tick++;
		}
	}

	
	@Override
	public void paint(Graphics g) {
		int drawX = GameMap.tileWidth * tileX - GameMap.getCamera().offsetX
				+ (GameMap.tileWidth >> 1);
		int drawY = GameMap.tileHeight * tileY - GameMap.getCamera().offsetY
				+ GameMap.tileHeight;

		int index = tileX + GameMap.getCamera().columns * tileY;
		// One bit per tile and eight per byte: tile index 13 reads byte 1 with mask bitTable[5] =
		// 32.
		byte packed = GameMap.getCamera().packedBits[index / 8];
		int flipMode = 0;
		if ((bitTable[index % 8] & packed) != 0) {
			flipMode = 1;
		}
		drawSprite(g, drawX, drawY, flipMode);
	}

	public void paintOffset(Graphics g, int flipMode) {
		int drawX = GameMap.tileWidth * tileX - GameMap.getCamera().offsetX;
		int drawY = GameMap.tileHeight * tileY - GameMap.getCamera().offsetY;

		short flags = Resources.readShort(spriteId);
		if ((flags & bit13) == 0 && (flags & bit14) == 0) {
			drawX += GameMap.tileWidth >> 1;
			drawY += GameMap.tileHeight;
		}

		drawSprite(g, drawX, drawY, flipMode);
	}
	
	public void drawSprite(Graphics g, int x, int y, int flip) {
		Resources.drawObject(g, spriteId, x, y, flip);
	}
	
	//init default
	public static void cinitclone() {
		bit15 = 32768;
		bit14 = 16384;
		bit13 = 8192;
		bit12 = 4096;
		bit11 = 2048;
		lowByteMask = 255;
		bit0 = 1;
		bit1 = 2;
		bit2 = 4;
		bit3 = 8;
		bit4 = 16;
		bit5 = 32;
		bit6 = 64;
		bit7 = 128;
		// bitTable[k] equals 1 << k for k from 0 to 7.
		bitTable = (new short[] { bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7});
		flipHorizontal = 1;
		flipVertical = 32;
	}
}
