/*
 * Static drawing and utility helpers for a MIDP game. It covers colour blending and digit-based
 * palette lookup, HUD pieces (a radar mini-map, counter rows, bevel boxes, title bars and buttons
 * drawn from a shared sprite array), big-endian byte packing, CRC-32, XOR-masked resource loading,
 * and string helpers for times, splitting and templates. The methods share static state: a single
 * saved clip slot written by saveClip and read by restoreClip, cached band images, the maskImage
 * built by createBitmapImage and drawn by drawRadar, and buttonSprites, which initButtonSprites
 * must fill before any method indexes it. The static initializer calls cinitclone to set every
 * default.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw {

	/**
	 * Shifting left then unsigned-right by one clears the sign bit, so the remainder is never
	 * negative and falls in 0..bound-1. For example, nextInt() = 0xFFFFFFF9 becomes 0x7FFFFFF9. A
	 * bound of zero throws ArithmeticException.
	 */
	public static int nextRandom(int bound) {
		return (random.nextInt() << 1 >>> 1) % bound;
	}

	/**
	 * Interpolates linearly per channel and clamps at both ends. Because cur >= duration is tested
	 * first, a zero duration never reaches the division. Only the middle branch strips the top
	 * byte; the two ends return the input colour whole. For example, start 0x000000, end 0x0000FF,
	 * cur 1 and duration 4 give blue 255*1/4 = 63, so the result is 0x00003F.
	 */
	public static int blendColor(int colorStart, int colorEnd, int cur, int duration) {
		int color;

		if (cur >= duration) {
			color = colorEnd;
		} else if (cur <= 0) {
			color = colorStart;
		} else {
			// Channels stay in their shifted positions, so each one's blended value is masked back
			// into its own byte before the three are OR-ed together.
			int r0 = colorStart & 0xFF0000;
			int g0 = colorStart & 0xFF00;
			int b0 = colorStart & 0xFF;

			int r1 = colorEnd & 0xFF0000;
			int g1 = colorEnd & 0xFF00;
			int b1 = colorEnd & 0xFF;

			return (r0 + (r1 - r0) * cur / duration) & 0xFF0000
					| (g0 + (g1 - g0) * cur / duration) & 0xFF00
					| b0 + (b1 - b0) * cur / duration;
		}
		return color;
	}

	public static int tierColor(long valueA, int valueB) {
		// The int cast keeps only the low 32 bits of valueA before Subscriber.toUnsigned. The tier
		// is then the ten-thousands decimal digit: for example 123456 gives 12 % 10 = 2, which
		// falls to the default palette entry 10, while 95000 gives 9.
		long bits = Subscriber.toUnsigned((int) valueA);
		long tier = bits / 10000L % 10L;

		int color;
		if (tier == 9) {
			color = Strings.paletteColors[5];
			// Only tier 9 looks at valueB, switching from palette entry 5 to entry 6 once valueB
			// reaches 15.
			if (valueB >= 15) {
				color = Strings.paletteColors[6];
			}
		} else if (tier == 8) {
			color = Strings.paletteColors[7];
		} else if (tier == 7) {
			color = Strings.paletteColors[4];
		} else if (tier == 6) {
			color = Strings.paletteColors[3];
		} else if (tier == 5) {
			color = Strings.paletteColors[0];
		} else {
			color = Strings.paletteColors[10];
		}
		return color;
	}

	// Renders the string offscreen and derives vertical metrics from the first and last non-white pixels.
	public static int measureText(Font font, String s) {
		int width = font.stringWidth(s);
		int height = font.getHeight();

		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setFont(font);

		// fillRectWithClip leaves the clip at the full screen size afterwards. That is harmless
		// here because the clip belongs to the offscreen image's own Graphics.
		fillRectWithClip(g, 0, 0, width, height, 0x00FFFFFF);
		g.setColor(0);
		g.drawString(s, 0, 0, 0);

		int[] data = new int[width * height];
		img.getRGB(data, 0, width, 0, 0, width, height);

		int left = 0;
		// Scans in row-major order for the first pixel that is not 0xFFFFFFFF. An image with no
		// ink leaves left equal to data.length.
		while (left < data.length && data[left] == 0xFFFFFFFF) {
			left++;
		}

		int right = data.length - 1;
		while (right > 0 && right < data.length && data[right] == 0xFFFFFFFF) {
			--right;
		}

		System.gc();

		// Vertical distance in whole rows between the first and last inked pixels. For width 20,
		// left 45 and right 205, h = 160 / 20 = 8, which is stored in Strings.fontHeight, not in
		// Draw.fontHeight.
		int h = (right - left) / width;
		Strings.fontHeight = h;

		// The returned value is the number of rows below the last ink minus the number of rows
		// above the first. With a height of 14 (280 pixels) and the figures above, that is (280 -
		// 205) / 20 - 45 / 20 = 3 - 2 = 1.
		int w = (data.length - right) / width;
		w -= left / width;

		return w;
	}

	/**
	 * With a nonzero top, draws the HUD panel at x = screenWidth - panelWidth, y = 42 and returns
	 * -1. With top 0, draws it at the screen's right edge and passes drawAt's result back, which
	 * drawCounterRow then uses as its row y.
	 */
	private static int drawStatusButton(Graphics g, int panelWidth, int top) {
		int result = -1;
		if (top != 0) {
			HudPanel.getInstance().drawAt(g, GameScreen.screenWidth - panelWidth, 42);
		} else {
			result = HudPanel.getInstance().drawAt(g, GameScreen.screenWidth, top);
		}
		return result;
	}

	/**
	 * Draws two icon-and-number pairs, the first at left and the second half a panel further
	 * right; with a width of 57, the second starts at left + 28. Returns the y just below the
	 * 14-pixel row.
	 */
	private static int drawCounterRow(Graphics g, int panelWidth, int left, int top) {
		resetClip(g);
		int y = top;
		int statusY = drawStatusButton(g, panelWidth, y);
		if (statusY != -1) y = statusY;

		leftIcon.draw(g, left, y, 0);
		drawShadowText(g, MapScreen.maxCount + "", left + 15, y, Strings.paletteColors[2], 0);

		rightIcon.draw(g, (panelWidth >> 1) + left, y, 0);
		drawShadowText(g, MapScreen.turn + "", 15 + (panelWidth >> 1) + left, y, Strings.paletteColors[8], 0);

		return y + 14;
	}

	/**
	 * viewMode 0, or an empty or null list, draws only the counter row at the top. Mode 3 plots
	 * the objects passed in, reading x, y and type from properties 1, 2 and 3. Other modes scroll
	 * maskImage with the map and plot MapUnit.radarMarkers, taking the type from property 0. Modes
	 * other than 3 need maskImage already built by createBitmapImage.
	 */
	public static int drawRadar(Graphics g, Vector objects) {
		int left = GameScreen.screenWidth - 57;
		int top = 0;

		if (viewMode == 0 || objects == null || objects.size() == 0) {
			return drawCounterRow(g, 57, left, top);
		}

		// Graphics.translate adds to the current offset, so the origin is first brought back to
		// zero before the column offset is applied.
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		left = GameScreen.screenWidth - 57;
		g.translate(left, 0);

		int mode = viewMode;
		int count = objects.size();

		if (mode == 3) {
			int x = 5;
			int y = 14;
			int w = 48;
			int h = 39;
			drawBevelBox(g, x, y, w, h, 48, 0);
			for (--count; count >= 0; count--) {
				Property[] obj = (Property[]) objects.elementAt(count);
				int px = obj[1].getValue() - 0 + x - 2;
				int py = obj[2].getValue() - 0 + y - 2;
				// Markers outside the 48 by 39 box at (5,14) are skipped; drawMarker also clips
				// each one to its own small cell.
				if (px >= x && px <= x + w && py >= y && py <= y + h) {
					drawMarker(g, obj[3].getValue(), px, py);
				}
			}
		} else if (mode != 0) {
			GameMap map = GameMap.getInstance();
			// Each map tile is two mask pixels, matching createBitmapImage's 2x2 cells. For
			// example, offsetX 160 with 16-pixel tiles gives 10 tiles, so scrollX is 20.
			int scrollX = map.offsetX / GameMap.tileWidth * 2;
			int scrollY = map.offsetY / GameMap.tileHeight * 2;
			int wb = 0;
			int hb = 0;
			int cw = 48;
			int ch = 39;

			int wmax = maskImage.getWidth() - (wb + 0 + cw);
			int hmax = maskImage.getHeight() - (hb + 0 + ch);
			// Caps the scroll so the 48 by 39 viewport cannot run past the right or bottom edge of
			// the mask.
			if (scrollX > wmax) scrollX = wmax;
			if (scrollY > hmax) scrollY = hmax;

			g.setClip(5, 14, 48, 39);
			g.drawImage(maskImage, 5 - scrollX, 14 - scrollY, 0);
			wb = 5;
			hb = 14;

			for (Enumeration elements = MapUnit.radarMarkers.elements(); elements.hasMoreElements(); ) {
				Property[] obj = (Property[]) elements.nextElement();
				int px = obj[1].getValue() - 0 + wb - scrollX;
				int py = obj[2].getValue() - 0 + hb - scrollY;
				if (px >= wb && px <= wb + cw && py >= hb && py <= hb + ch) {
					drawMarker(g, obj[0].getValue(), px, py);
				}
			}
		}

		if (viewMode != 0) {
			resetClip(g);
			Game.currentHud().statusPanel.draw(g, 0, 0, 0);
		}

		Account account = Account.getInstance();
		String name = account.displayName;

		int rx = 5;
		int ry = 59;
		int rw = 48;
		int rh = 16;

		drawBevelBox(g, rx, ry, rw, rh, 48, 0);

		int strWidth = Strings.font.stringWidth(name);
		// The name marquee moves 2 pixels left on each call. Once the whole string has left the
		// box it restarts at the box's right edge; for a name 30 pixels wide with rx 5, the reset
		// happens when the offset drops below -25.
		scrollOffset = scrollOffset - 2;
		if (scrollOffset < rx - strWidth) scrollOffset = rx + 48;

		g.setClip(rx, ry, rw, rh);
		drawShadowText(g, name, scrollOffset, 59, 16777215, 0);

		Game.timerBar.paint(g);
		Game.levelBadge.paint(g);

		// Clears the translation so the bottom counter row is placed in absolute screen
		// coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		int bottom = 90;
		return drawCounterRow(g, 57, GameScreen.screenWidth - 57, bottom);
	}

	/**
	 * Big-endian: the & 0xFF masks undo byte sign extension. For example, bytes 00 00 01 02 give
	 * 258.
	 */
	public static int readInt(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24)
				| ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8)
				| (b[offset + 3] & 0xFF);
	}

	// CRC-32 with the reflected polynomial 0xEDB88320, without the final inversion.
	public static int crc32(byte[] data, int start, int length) {
		// The 256-entry table is built on first use and then reused; cinitclone sets it back to
		// null, so the next call rebuilds it.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				for (int j = 0; j < 8; j++) {
					if ((c & 0x1) == 1) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				crcTable[i] = c;
			}
		}

		int crc = 0xFFFFFFFF;
		int end = start + length;
		for (int i = start; i < end; i++) {
			// data[i] is sign-extended, but the & 0xFF applied after the XOR keeps the table index
			// in 0..255.
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		return crc;
	}

	public static InputStream openResource(String name) {
		InputStream is = null;
		// Any exception is swallowed, so a null return covers both a missing resource and a failed
		// lookup.
		try {
			is = Draw.class.getResourceAsStream(name);
		} catch (Exception e) {
		}
		return is;
	}

	/**
	 * Pads each field to two digits and prints hours with as many digits as needed. For example,
	 * 3725 gives 1 h, then 125 s = 2 min 5 s, so the result is "01:02:05".
	 */
	public static String formatHms(int totalSeconds) {
		StringBuffer sb = new StringBuffer();
		int hours = totalSeconds / 3600;
		int remainder = totalSeconds % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;

		if (hours < 10) {
			sb.append(0);
		}
		sb.append(hours);
		sb.append(":");
		if (minutes < 10) {
			sb.append(0);
		}
		sb.append(minutes);
		sb.append(":");
		if (seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);

		return sb.toString();
	}

	/**
	 * Produces the same format with divisors 3600, 60 and 1 across three passes, adding a colon
	 * after the first two. For example, 90061 gives 25 h, then 61 s = 1 min 1 s, so the result is
	 * "25:01:01". The cast binds to value, so the long is narrowed to int before each division.
	 */
	public static String formatElapsedTime(long seconds) {
		if (seconds <= 0) {
			return "00:00:00";
		}

		StringBuffer sb = appendString(null, "");
		long value = seconds;
		int divisor = 3600;
		long field = 0;
		while (true) {
			if (field >= 3) break;
			int fieldValue = (int) value / divisor;
			value %= divisor;
			divisor /= 60;
			if (fieldValue < 10) {
				appendString(sb, "0");
			}
			appendLong(sb, fieldValue);
			if (field != 2) {
				appendString(sb, ":");
			}

			field++;
		}

		return sb.toString();
	}

	/**
	 * String counterpart of tierColor: the same tier digit and the same valueB rule, with each
	 * branch giving the matching palette index after "*".
	 */
	public static String tierKey(long valueA, int valueB) {
		long bits = Subscriber.toUnsigned((int) valueA);
		long tier = bits / 10000L % 10L;
		String key;
		if (tier == 9) {
			key = "*" + "5";
			if (valueB >= 15) {
				key = "*" + "6";
			}
		} else if (tier == 8) {
			key = "*" + "7";
		} else if (tier == 7) {
			key = "*" + "4";
		} else if (tier == 6) {
			key = "*" + "3";
		} else if (tier == 5) {
			key = "*" + "0";
		} else {
			key = "*" + "a";
		}
		return key;
	}

	public static String readString(InputStream inputStream, int length) {
		if (length <= 0) {
			return "";
		}

		String result = null;
		try {
			byte[] buffer = new byte[length];
			// Makes a single read call; any bytes it does not fill stay zero and are decoded along
			// with the rest. Any exception, including a null stream, returns null.
			inputStream.read(buffer, 0, length);
			result = new String(buffer, "UTF-8");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Each pass copies the text before the first match, then the replacement, and continues after
	 * the match. For example, "a-b-c" with "-" and "+" becomes "a+b+c".
	 */
	public static String replaceAll(String text, String key, String replacement) {
		StringBuffer replaced = appendString(null, "");
		while (true) {
			int idx = text.indexOf(key);
			if (idx == -1) break;
			appendString(replaced, text.substring(0, idx));
			appendString(replaced, replacement);
			text = text.substring(idx + key.length(), text.length());
		}
		// append tail if non-empty
		if (text.length() > 0) {
			appendString(replaced, text);
		}
		return replaced.toString();
	}

	// Expands $n, $s<...> and $m<...> placeholders; $m entries are added to sink as property arrays.
	public static String expandTemplate(String template, Vector sink) {
		StringBuffer buffer = new StringBuffer();
		int lastIndex = 0;
		int index = 0;
		// lastIndex marks the start of literal text not yet copied, while index scans ahead for
		// '$'.
		while (index < template.length()) {
			if (template.charAt(index) == '$') {
				buffer.append(template.substring(lastIndex, index));
				// Reading index + 1 assumes a '$' is never the last character of the template.
				if (template.charAt(index + 1) == 'n') {
					// player name: $n
					buffer.append(GameRegistry.localPlayer.getLabel());
					lastIndex = index + 2;
				} else if (template.charAt(index + 1) != 's' && template.charAt(index + 1) != 'm') {
					// For an unknown letter after '$', lastIndex stays on the '$', so the '$' and
					// what follows are copied with the next literal run.
					lastIndex = index;
				} else {
					// special: $s<...> or $m<...> (comma-separated values)
					int end = index;
					// Scans to the first '>' after the '$'. The payload starts at index + 3, so
					// '<' must immediately follow the letter; for example, "$s<red,blue>" yields
					// "red,blue".
					while (template.charAt(end) != '>') {
						end++;
					}
					String[] split = splitString(template.substring(index + 3, end), ",");
					if (template.charAt(index + 1) == 's') {
						// $s picks its first option when the local player's team is 1, and its
						// second otherwise.
						int teamId = MapUnit.teamOfId(GameRegistry.localPlayer.getIntAttribute(3));
						if (teamId == 1) {
							buffer.append(split[0]);
						} else {
							buffer.append(split[1]);
						}
					} else if (sink != null) {
						// $m adds no text. It appends four properties to the sink: three ints from
						// the first fields, and the fourth field as text, defaulting to "ABC". For
						// example, "$m<3,10,12>" adds [3, 10, 12, "ABC"]. With a null sink, the
						// token is simply dropped.
						Property[] props = new Property[4];
						for (int k = 0; k < 3; k++) {
							props[k] = new IntProperty(Integer.parseInt(split[k]));
						}
						if (split.length < 4) {
							props[3] = new TextValue("ABC");
						} else {
							props[3] = new TextValue(split[3]);
						}
						sink.addElement(props);
					}
					lastIndex = end + 1;
					// index is left on '>' so that the shared index++ below moves past it.
					index = end;
				}
			} else if (index == template.length() - 1) {
				buffer.append(template.substring(lastIndex, template.length()));
			}
			index++;
		}
		return buffer.toString();
	}

	/**
	 * A null buffer starts a new StringBuffer; otherwise the value is appended in place and the
	 * same instance is returned, so calls can chain or start from null.
	 */
	public static StringBuffer appendLong(StringBuffer sb, long val) {
		StringBuffer result;
		if (sb == null) {
			result = new StringBuffer();
		} else {
			result = sb;
		}
		result.append(val);
		return result;
	}

	public static StringBuffer appendString(StringBuffer sb, String str) {
		StringBuffer result;
		if (sb == null) {
			result = new StringBuffer();
		} else {
			result = sb;
		}
		result.append(str);
		return result;
	}

	/**
	 * Row r takes `columns` consecutive elements starting at offset + r * columns. With 3 columns
	 * and offset 1, row 0 is elements 1 to 3 and row 1 is elements 4 to 6. The rows are appended
	 * to out, which is also returned.
	 */
	public static Vector collectRows(int rowCount, int columns, int offset, Vector source, Vector out) {
		for (int r = 0; r < rowCount; r++) {
			out.addElement(readElementsFromVector(columns, r * columns + offset, source));
		}
		return out;
	}

	/**
	 * Appends references, not copies, to the end of dest. An index past src's end throws from
	 * elementAt.
	 */
	public static Vector copyRange(int count, int offset, Vector src, Vector dest) {
		for (int i = 0; i < count; i++) {
			dest.addElement(src.elementAt(i + offset));
		}
		return dest;
	}

	public static final Image createGlowImage(int width, int height, int color) {
		try {
			int[] argbData = new int[width * height];
			// Alpha grows with distance from (width, height), the point just beyond the last
			// pixel. The distance is scaled to 1.3 times the diagonal and then capped at 255. In a
			// 10 by 10 image maxDist is 14: pixel (0,0) gives 14*3315/140 = 331, capped to 255,
			// and pixel (9,9) gives 1*3315/140 = 23.
			int maxDist = (int) Math.sqrt(width * width + height * height);
			for (int y = height - 1; y >= 0; y--) {
				for (int x = width - 1; x >= 0; x--) {
					int dist = (int) Math.sqrt(((x - width) * (x - width)) + ((y - height) * (y - height)));
					if (dist > maxDist) dist = maxDist;
					dist = (dist * 255 * 13) / (maxDist * 10);
					if (dist > 255) dist = 255;
					argbData[y * width + x] = (dist << 24) | (color & 0x00FFFFFF);
				}
			}
			return Image.createRGBImage(argbData, width, height, true);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * fade is clamped to 0..10 and becomes alpha fade*255/10; for example, 7 gives 178. Every
	 * pixel gets the same value: that alpha with RGB 0xFFFFFF, or with the colour's RGB when color
	 * is not -1.
	 */
	private static final Image createFadeImage(int w, int h, int fade, int color) {
		if (fade < 0) {
			fade = 0;
		} else if (fade > 10) {
			fade = 10;
		}

		int[] px = new int[w * h];

		int a = (fade * 255) / 10;
		int rgb = 0x00FFFFFF;
		int mask = (a << 24) | rgb;

		if (color != -1) {
			// AND channels with color
			mask &= (color | 0xFF000000);
		}

		for (int i = 0; i < px.length; i++) {
			px[i] = 0xFFFFFFFF;
			px[i] &= mask;
		}
		return Image.createRGBImage(px, w, h, true);
	}

	// Nearest-neighbour scaling using error accumulators to build the row and column maps.
	public static Image scaleImage(Image image, int newWidth, int newHeight) {
		int w = image.getWidth();
		int h = image.getHeight();

		// When the size already matches, the original image is returned untouched.
		if (w != newWidth || h != newHeight) {
			int[] srcRGBdata = new int[w * h];
			image.getRGB(srcRGBdata, 0, w, 0, 0, w, h);

			int x_ratio = w;
			int y_ratio = h;

			int[] mapY = new int[newHeight];
			int[] mapX = new int[newWidth];

			// Both accumulators count in units of max(source, target). error moves the source
			// position on each time it overflows, and error2 moves the destination index. For a
			// height of 2 scaled to 4, yMax is 4, and tracing j from 0 to 4 fills mapY with [0, 0,
			// 1, 1].
			int yMax = (y_ratio > newHeight) ? y_ratio : newHeight;
			int xMax = (x_ratio > newWidth) ? x_ratio : newWidth;

			{
				int j = 0;
				int error = 0;
				int error2 = 0;
				int idx = 0;
				int yPos = 0;
				while (j <= yMax) {
					mapY[idx] = yPos;
					int err = error + y_ratio;
					int e2 = error2 + newHeight;
					error = err;
					int yAdd = yPos;
					if (error > yMax) {
						error = err - yMax;
						yAdd += 1;
					}
					int xidx = idx;
					if (e2 > yMax) {
						e2 -= yMax;
						xidx = idx + 1;
					}
					error2 = e2;
					idx = xidx;
					j++;
					yPos = yAdd;
				}
			}

			{
				int j = 0;
				int error = 0;
				int error2 = 0;
				int idx = 0;
				int xPos = 0;
				while (j <= xMax) {
					mapX[idx] = (short) xPos;
					int err = error + x_ratio;
					int e2 = error2 + newWidth;
					error = err;
					int xAdd = xPos;
					if (error > xMax) {
						error = err - xMax;
						xAdd += 1;
					}
					int xidx = idx;
					if (e2 > xMax) {
						e2 -= xMax;
						xidx = idx + 1;
					}
					error2 = e2;
					idx = xidx;
					j++;
					xPos = xAdd;
				}
			}

			// scale
			int[] dstRGBdata = new int[newWidth * newHeight];
			{
				int destOffset = 0;
				int srcOffset = 0;
				int lastY = -1;
				for (int y = 0; y < newHeight; y++) {
					// Sampling happens only when the source row changes. For example, mapY [0, 0,
					// 1, 1] samples destination rows 0 and 2 and copies them into rows 1 and 3.
					if (lastY != mapY[y]) {
						srcOffset = mapY[y] * w;
						for (int x = 0; x < newWidth; x++) {
							dstRGBdata[destOffset + x] = srcRGBdata[srcOffset + mapX[x]];
						}
						lastY = mapY[y];
					} else {
						// same source row as before: duplicate the previous line
						System.arraycopy(dstRGBdata, destOffset - newWidth, dstRGBdata, destOffset, newWidth);
					}
					destOffset += newWidth;
				}
			}

			System.gc();
			// The result is built with alpha processing on, so source transparency carries over.
			image = Image.createRGBImage(dstRGBdata, newWidth, newHeight, true);
		}
		return image;
	}

	/**
	 * Expands each bit into a 2x2 block in an image of width*2 by height*2, and stores that image
	 * in maskImage for drawRadar. Set and clear bits get one of two fixed ARGB values, and bit
	 * order within each byte follows Sprite.bitTable.
	 */
	public static final Image createBitmapImage(byte[] bitmap, int width, int height, int colors) {
		int[] pixels = new int[width * 2 * height * 2];
		// The loop counts down from the last bit that has a cell.
		int len = Math.min(bitmap.length * 8, width * height) - 1;
		for (int i = len; i >= 0; i--) {
			// Turns bit i into its top-left pixel. For width 10 and i = 13 (row 1, column 3), idx
			// = 1*40 + 6 = 46, and the block covers pixels 46, 47, 66 and 67.
			int idx = (i / width) * 2 * width * 2 + (i % width) * 2;
			int color = ((bitmap[i / 8] & Sprite.bitTable[i % 8]) == 0) ? -5592406 : -16777216;
			pixels[idx] = color;
			pixels[idx + 1] = color;
			pixels[idx + width * 2] = color;
			pixels[idx + width * 2 + 1] = color;
		}
		maskImage = Image.createRGBImage(pixels, width * 2, height * 2, true);
		return maskImage;
	}

	/**
	 * Big-endian with sign extension, so bytes FF FE give -2; unsignedShort turns that into 65534.
	 */
	public static short readShort(byte[] buf, int off) {
		return (short) (((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF));
	}

	/**
	 * Builds the sparse 17-slot array only once. Only slots 1 to 5, 10 to 14 and 16 are filled;
	 * the other slots stay null. drawRatingStars, drawScrollbar, drawTitleBar, drawToggleButton
	 * and drawRepeatedSprite index this array.
	 */
	public static void initButtonSprites() {
		if (buttonSprites == null) {
			buttonSprites = new Resources[17];
			buttonSprites[1] = new Resources(4610912, 0);
			buttonSprites[2] = new Resources(6300000);
			buttonSprites[3] = new Resources(4411910);
			buttonSprites[4] = new Resources(6120000);
			buttonSprites[5] = new Resources(6110000);
			buttonSprites[10] = new Resources(5058806);
			buttonSprites[11] = new Resources(5068806);
			buttonSprites[12] = new Resources(5048812);
			buttonSprites[13] = new Resources(5088806);
			buttonSprites[14] = new Resources(5078806);
			buttonSprites[16] = new Resources(40026);
		}
	}

	public static void drawPanelAt(int frameIndex, int px, int py, Graphics g) {
		// Moves the shared portTemplate's frame, which any later user of the template will see.
		GameRegistry.portTemplate.seekFrame(frameIndex);
		GameRegistry.portTemplate.paint(px, py, g);
	}

	public static void reportEvent(int type, String name, String info, String extra, String tag) {
		try {
			// A null or empty tag becomes "test". For example, (2, "a", "b", "c", null) produces
			// "2|a|b|0|0|c|test", which is stored under two keys. Failures are ignored.
			String status = (tag != null && !tag.equals("")) ? tag : "test";
			String event = type + "|" + name + "|" + info + "|" + 0 + "|" + 0 + "|" + extra + "|" + status;

			StoreUtil.saveString(Strings.loginKey, 1, event);
			StoreUtil.addKeyedRecord(Strings.loginSecureKey, name, event);
		} catch (Exception ex) {
		}
	}

	public static void drawSprite(Resources sprite, int frame, int dstX, int dstY, Graphics g) {
		// A frame of -1 keeps the sprite's current frame.
		if (frame != -1) {
			sprite.setFrame(frame);
		}
		sprite.draw(g, dstX, dstY, 0);
	}

	public static void drawMeter(AnimatedSprite meter, int frame, int dstX, int dstY, Graphics g) {
		// A frame of -1 keeps the meter's current frame.
		if (frame != -1) {
			meter.seekFrame(frame);
		}
		meter.paint(dstX, dstY, g);
		// The meter steps its animation after every draw.
		meter.update(-1);
	}

	public static void reportError(String name, String detail) {
		try {
			// Saves "name|detail" as record 1 under registerKey; failures are ignored.
			String msg = name + "|" + detail;
			StoreUtil.saveString(Strings.registerKey, 1, msg);
		} catch (Exception e) {
		}
	}

	/**
	 * There is only one save slot, so a nested saveClip overwrites an outer one before it can be
	 * restored. The values are cast to short.
	 */
	public static void saveClip(Graphics g) {
		clipX = (short) g.getClipX();
		clipY = (short) g.getClipY();
		clipWidth = (short) g.getClipWidth();
		clipHeight = (short) g.getClipHeight();
	}

	public static void drawRatingStars(Graphics g, int x, int y) {
		// Draws four pieces from sprite 1: frame 12 twice (the second with transform 3), then
		// frames 10 and 11 around x.
		buttonSprites[1].setFrame(12);
		buttonSprites[1].draw(g, 30 + x, y, 0);
		buttonSprites[1].draw(g, (x - 29) - 10, y, 3);
		buttonSprites[1].setFrame(10);
		buttonSprites[1].draw(g, x - 29, y, 0);
		buttonSprites[1].setFrame(11);
		buttonSprites[1].draw(g, 20 + x, y, 0);
	}

	public static void drawScrollbar(Graphics g, int offset, int visible, int total) {
		if (visible < total) {
			// The thumb length is proportional to the visible share: visible 100 of 400 gives 25.
			// The up arrow shows when offset > 0, and the down arrow while h + offset < visible.
			int h = (visible * visible) / total;
			g.setColor(16777215);
			if (offset > 0) {
				buttonSprites[3].draw(g, (GameScreen.screenWidth - 18) / 2, visible + 27, 0);
			}
			if (h + offset < visible) {
				buttonSprites[3].draw(g, (GameScreen.screenWidth - 18) / 2, visible + 27 + 12, 3);
			}
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	public static void drawNumber(Graphics g, int x, int y, int value, int style) {
		// A single shared label is reconfigured on every call; the y position is raised by 7.
		numberLabel.setValue(value);
		numberLabel.setPosition(x, y - 7);
		numberLabel.setStyle(style);
		numberLabel.paint(g);
	}

	public static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	// Fills the area with a translucent band image (cached per color), or a black rectangle when disabled.
	public static void drawBevelBox(Graphics g, int x, int y, int width, int height, int imageWidth, int color) {
		if (useGradient) {
			saveClip(g);
			g.setClip(x, y, width, height);
			Image cached;
			// Colour 0 maps to the 3948871 band and 11318711 to the alternate band. Any other
			// colour returns immediately without drawing.
			if (color != 3948871 && color != 0) {
				if (color != 11318711) {
					return;
				}
				cached = cachedAltBarImage;
			} else {
				color = 3948871;
				cached = cachedBarImage;
			}
			Image image = cached;
			// The cache is rebuilt when it is missing or narrower than imageWidth, so the cached
			// width only grows.
			if (cached == null || cached.getWidth() < imageWidth) {
				image = createFadeImage(imageWidth, 5, 7, color);
				if (color == 3948871) {
					cachedBarImage = image;
				} else if (color == 11318711) {
					cachedAltBarImage = image;
				}
			}
			// Tiles the 5-pixel band down the box, with the clip trimming the last strip. A height
			// of 12 draws at rows 0, 5 and 10.
			for (int row = 0; row < height; row += 5) {
				try {
					AnimatedSprite.drawRegion(g, image, 0, 0, width, image.getHeight(), 0, x, y + row, 20);
				} catch (Exception e) {
				}
			}
			restoreClip(g);
		} else {
			fillRectWithClip(g, x, y, width, height, 0);
		}
	}

	public static void drawRaisedBox(Graphics g, int x, int y, int width, int height, int fillColor, int lightColor, int shadowColor) {
		// The fill is inset 1 pixel; the light colour goes on the top and left edges and the
		// shadow colour on the right and bottom.
		fillRectWithClip(g, x + 1, y + 1, width - 2, height - 2, fillColor);
		g.setColor(lightColor);
		g.drawLine(x, y, x + width - 2, y);
		g.drawLine(x, y + 1, x, y + height - 2);
		g.setColor(shadowColor);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
		g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
	}

	public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max, int barColor, int backColor, boolean framed) {
		if (framed) {
			fillRectWithClip(g, x + 1, y + 1, width, height - 1, backColor);
		}
		// A max of 0 is treated as 1 and value is capped at max. The fill width is
		// width*shown/max; for example, width 50, value 30 and max 120 give 12.
		if (max == 0) {
			max = 1;
		}
		int shown = value;
		if (value >= max) {
			shown = max;
		}
		fillRectWithClip(g, x + 1, y + 1, width * shown / max, height - 1, barColor);
		if (framed) {
			g.setColor(0);
			g.drawRect(x, y, width + 1, height);
		}
	}

	public static void drawFramedBox(Graphics g, int x, int y, int width, int height, boolean plain) {
		// Unless plain is set, four rectangles each 1 pixel further in are drawn over the band.
		drawBevelBox(g, x, y, width, height, width, 0);
		if (!plain) {
			g.setColor(4865084);
			g.drawRect(x, y, width, height);
			g.setColor(2367511);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(8215100);
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
			g.setColor(0);
			g.drawRect(x + 3, y + 3, width - 6, height - 6);
		}
	}

	public static void drawColoredText(Graphics g, String text, int x, int y, int color) {
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	public static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadowColor) {
		// The shadow is drawn first, 1 pixel down and right, so the main text covers it; it is
		// skipped when the two colours match.
		if (shadowColor != color) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1, 0);
		}
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	// height and color are not used; the bar is always 24 pixels high with white text.
	public static void drawTitleBar(Graphics g, String text, int x, int y, int width, int height, int color) {
		if (text != null && !text.equals("")) {
			saveClip(g);
			g.setColor(6724497);
			g.fillRect(x, y, width, 24);
			buttonSprites[5].draw(g, x, y, 0);
			buttonSprites[5].draw(g, x + width - 77, y, 2);
			buttonSprites[4].draw(g, (width - 118 >> 1) + x, y, 0);
			// Centred horizontally on the text width. Vertically it uses Draw.fontHeight: with
			// lineHeight 16 and fontHeight 10, the text sits at y + 9.
			drawShadowText(g, text, x + (width - Strings.font.stringWidth(text)) / 2,
					y + (24 - Strings.lineHeight + fontHeight) / 2, 16777215, 0);
			restoreClip(g);
		}
	}

	/**
	 * Inverse of readInt: 258 is written as 00 00 01 02. The byte cast keeps the low 8 bits after
	 * any sign-extending shift.
	 */
	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) ((0xFF000000 & value) >> 24);
		data[offset + 1] = (byte) ((0x00FF0000 & value) >> 16);
		data[offset + 2] = (byte) ((0x0000FF00 & value) >> 8);
		data[offset + 3] = (byte) (0x000000FF & value);
	}

	/**
	 * Works in place; applying the same value twice restores the original bytes.
	 */
	public static void xorBytes(byte[] data, int offset, int length, byte value) {
		for (int i = 0; i < length; i++) {
			data[i + offset] = (byte) (data[i + offset] ^ value);
		}
	}

	/**
	 * Inverse of readShort, writing the high byte first.
	 */
	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) ((0x0000FF00 & value) >> 8);
		data[offset + 1] = (byte) (0x000000FF & value);
	}

	public static boolean isArrowKey(int key) {
		// Matches against keyCodes entries 2 through 5.
		return key == Strings.keyCodes[2]
				|| key == Strings.keyCodes[3]
				|| key == Strings.keyCodes[4]
				|| key == Strings.keyCodes[5];
	}

	/**
	 * All bounds are exclusive. The zone runs from cx - 40 to cx - 5 in the bottom 20 rows; on a
	 * screen 176 wide, cx is 88 and x must lie strictly between 48 and 83.
	 */
	public static boolean isInCenterButton(int px, int py) {
		int cx = GameScreen.screenWidth >> 1;
		return isInsideRect(px, py, (cx - 40), (cx - 5), (GameScreen.screenHeight - 20), GameScreen.screenHeight);
	}

	public static boolean isInBottomArea(int px, int py, int width, int height) {
		// A strip from x 0 to width along the bottom `height` rows, with the edges excluded.
		return isInsideRect(px, py, 0, width, (GameScreen.screenHeight - height), GameScreen.screenHeight);
	}

	/**
	 * Arguments are bounds, not a size: px must lie strictly between left and right, and py
	 * strictly between top and bottom.
	 */
	public static boolean isInsideRect(int px, int py, int left, int right, int top, int bottom) {
		boolean flag = false;
		if (px > left && px < right && py > top && py < bottom) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Allows spaces, digits and ASCII letters. An empty string returns true, and a null string
	 * throws inside the try and returns false.
	 */
	public static boolean isAlphanumeric(String s) {
		boolean flag = false;
		try {
			int n = s.length();
			for (int i = 0; i < n; i++) {
				char ch = s.charAt(i);
				if (ch != ' ') {
					if (ch < '0' || ch > '9') {
						if (ch < 'A' || ch > 'Z') {
							if (ch < 'a') return flag;
							if (ch > 'z') return flag;
						}
					}
				}
			}
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Makes one read call. A null stream, a negative length or an IOException all return null.
	 */
	public static byte[] readBytes(InputStream inputStream, int length) {
		byte[] buffer = null;

		try {
			buffer = new byte[length];
			inputStream.read(buffer, 0, length);
			return buffer;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a 1, 2 or 4 byte length header (from the stream unless given in buffer) and then
	 * that many bytes from the stream, XOR-ing with 0x0F when decrypt is set.
	 * Without a stream, returns a copy of buffer; buffer itself is XOR-ed in place.
	 */
	public static byte[] readEncryptedBytes(InputStream inputStream, boolean decrypt, int fallbackLen, byte[] buffer) {
		if (inputStream == null && buffer == null) {
			return null;
		}

		try {
			// When no buffer is given, the header is fallbackLen bytes read from the stream. It is
			// XOR-ed before being parsed when decrypt is set.
			if (buffer == null) {
				buffer = new byte[fallbackLen];
				try {
					inputStream.read(buffer);
				} catch (IOException e) {
				}
			}

			if (decrypt) {
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] ^= 0xF;
				}
			}

			// The copy is XOR-ed a second time, so it holds the caller's original bytes while
			// buffer holds the masked ones.
			if (inputStream == null) {
				if (buffer != null) {
					byte[] copy = new byte[buffer.length];
					for (int i = 0; i < buffer.length; i++) {
						copy[i] = buffer[i];
						if (decrypt) {
							copy[i] ^= 0xF;
						}
					}
					return copy;
				}
				return null;
			}

			int n = 0;

			// Only headers of 1, 2 or 4 bytes set n; any other length gives n = 0 and an empty
			// result. For example, a 2-byte header 00 05 reads 5 bytes.
			if (buffer.length == 1) {
				n = buffer[0] & 0xFF;
			} else if (buffer.length == 2) {
				// readShort sign-extends, so a header of 0x8000 or above makes n negative; the
				// array allocation then throws and null is returned.
				n = readShort(buffer, 0);
			} else if (buffer.length == 4) {
				n = readInt(buffer, 0);
			}

			buffer = new byte[n];

			for (int j = 0; j < n; j++) {
				// Reads one byte per call; an end-of-stream -1 is stored as 0xFF before any XOR.
				buffer[j] = (byte) inputStream.read();
				if (decrypt) {
					buffer[j] ^= 0xF;
				}
			}

			// The stream is closed on both success and failure, so callers must not reuse it.
			inputStream.close();
			return buffer;
		} catch (Exception e) {
			try {
				inputStream.close();
			} catch (Exception ignored) {
			}
			return null;
		}
	}

	public static byte[] loadResourceBytes(String path, boolean decrypt, int length) {
		byte[] result = null;
		// Prefixes pathSegments[0]. When the resource is missing, openResource returns null and
		// the reader returns null too.
		path = Strings.pathSegments[0] + path;
		try {
			result = readEncryptedBytes(openResource(path), decrypt, length, null);
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Copies count references starting at offset from the store's values vector.
	 */
	public static Property[] readElementsFromList(int count, int offset, ValueStore store) {
		Property[] out = new Property[count];

		for (int i = 0; i < count; i++) {
			out[i] = (Property) store.values.elementAt(i + offset);
		}

		return out;
	}

	/**
	 * Copies count consecutive references from offset; an out-of-range index throws from
	 * elementAt.
	 */
	public static Property[] readElementsFromVector(int count, int offset, Vector src) {
		Property[] out = new Property[count];

		for (int i = 0; i < count; i++) {
			out[i] = (Property) src.elementAt(i + offset);
		}

		return out;
	}

	/**
	 * Empty input gives {""}. One leading delimiter is stripped, empty middle pieces are kept and
	 * a trailing empty piece is dropped. For example, ",a,,b," split on "," gives ["a", "", "b"].
	 */
	public static String[] splitString(String input, String delimiter) {
		String[] result;
		if (input.equals("")) {
			return new String[] { input };
		}

		Vector vector = new Vector();
		int dl = delimiter.length();
		String s = input;

		if (s.length() >= dl && s.substring(0, dl).equals(delimiter)) {
			s = s.substring(dl, s.length());
		}

		int idx;
		while ((idx = s.indexOf(delimiter)) != -1) {
			vector.addElement(s.substring(0, idx));
			s = s.substring(idx + dl, s.length());
		}

		if (s.length() != 0) {
			vector.addElement(s);
		}

		result = new String[vector.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = (String) vector.elementAt(i);
		}

		vector.removeAllElements();
		return result;
	}

	/**
	 * Maps a sign-extended byte to 0..255, so -1 becomes 255.
	 */
	public static int unsignedByte(int v) {
		if (v < 0) v += 256;

		return v;
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	private static void drawMarker(Graphics g, int type, int x, int y) {
		// Clips to an 8 by 9 cell around the point. Types 2, 3, 4 and 7 draw NumberLabel.fonts[1]
		// shifted left by 105, 91, 98 or 112, so a different slice shows through the clip.
		g.setClip(x - 3, y - 4, 8, 9);
		switch (type) {
		default:
			return;
		case 2:
			NumberLabel.fonts[1].draw(g, x - 105 - 3, y - 4, 0);
			return;

		case 3:
			NumberLabel.fonts[1].draw(g, x - 91 - 3, y - 4, 0);
			return;

		case 4:
			NumberLabel.fonts[1].draw(g, x - 98 - 3, y - 4, 0);
			return;

		case 7:
			NumberLabel.fonts[1].draw(g, x - 112 - 3, y - 4, 0);
			return;

		// Types -6, -5 and -4 are hidden in viewMode 1.
		case -6:
			if (viewMode == 1) return;
			g.setColor(Strings.paletteColors[2]);
			break;

		case -5:
			if (viewMode == 1) return;
			g.setColor(Strings.paletteColors[7]);
			break;

		case -4:
			if (viewMode == 1) return;
			g.setColor(Strings.paletteColors[4]);
			break;

		case -3:
			g.setColor(Strings.paletteColors[3]);
			break;

		case -2:
			// Draws on three of every four calls to this case; the counter wraps to 0 once it
			// passes 999999.
			blinkCounter++;
			if (blinkCounter > 999999) {
				blinkCounter = 0;
			}
			if (blinkCounter % 4 != 0) {
				g.setColor(Strings.paletteColors[3]);
				g.fillRect(x, y, 4, 4);
			}
			return;

		case -1:
			g.setColor(Strings.paletteColors[6]);
			g.fillRect(x, y, 4, 4);
			return;

		case 0:
			g.setColor(Strings.paletteColors[0]);
			break;
		}
		// Plain colour markers are 2x2 in viewMode 3 and 3x3 otherwise. Any unlisted type draws
		// nothing. The clip is left set, and drawRadar resets it afterwards.
		if (viewMode == 3) {
			g.fillRect(x, y, 2, 2);
		} else {
			g.fillRect(x, y, 3, 3);
		}
	}

	public static void drawDualButtons(Graphics g, int x, int y, int width, int height) {
		// The strip occupies the bottom rowHeight pixels. Both labels share one x offset, which is
		// computed from the width of menuLabels[1].
		int stripY = y + height - rowHeight;

		int labelY = stripY + (rowHeight - Strings.lineHeight + fontHeight) / 2;
		int offset = (buttonWidth - Strings.font.stringWidth(Strings.menuLabels[1])) / 2;

		drawOutlinedBox(g, x, stripY, buttonWidth, rowHeight, false);
		drawOutlinedBox(g, (x + width) - buttonWidth, stripY, buttonWidth, rowHeight, false);

		g.setColor(16777215);
		g.drawString(Strings.menuLabels[6], x + offset, stripY + (rowHeight - Strings.lineHeight + fontHeight) / 2, 0);
		g.drawString(Strings.menuLabels[1], (x + width) - buttonWidth + offset, labelY, 0);
	}

	public static void drawInsetFrame(Graphics g, int x, int y, int width, int height, int color) {
		// Draws three nested rectangles one pixel apart and leaves the clip set to their bounds.
		g.setClip(x - 2, y - 2, width + 4, height + 4);
		g.setColor(7385022);
		g.drawRect(x - 2, y - 2, width + 3, height + 3);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(11655903);
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	}

	public static void drawToggleButton(Graphics g, int x, int y, int width, int spriteIndex, boolean active) {
		// Frame 1 shows the active state and frame 0 the inactive one; the height is fixed at 26.
		if (active) {
			buttonSprites[spriteIndex].setFrame(1);
		} else {
			buttonSprites[spriteIndex].setFrame(0);
		}

		drawRepeatedSprite(g, spriteIndex, x, y, width, 26);
	}

	public static boolean isInRightButton(int px, int py) {
		int cx = GameScreen.screenWidth >> 1;
		// Mirror of isInCenterButton on the right of centre: x lies strictly between cx + 5 and cx
		// + 40.
		return isInsideRect(px, py, cx + 5, cx + 40, GameScreen.screenHeight - 20, GameScreen.screenHeight);
	}

	public static boolean isInRightCorner(int px, int py, int width, int height) {
		return isInsideRect(px, py, GameScreen.screenWidth - width, GameScreen.screenWidth, GameScreen.screenHeight - height, GameScreen.screenHeight);
	}

	/**
	 * Takes a position and size, and all edges are exclusive. For the rect (10, 10, 20, 20), the
	 * point (10, 15) is outside and (11, 15) is inside.
	 */
	public static boolean isPointInRect(int px, int py, int rectX, int rectY, int width, int height) {
		boolean flag = false;
		if (rectX < px && px < rectX + width && rectY < py && py < rectY + height) {
			flag = true;
		}
		return flag;
	}

	public static boolean isEmailAddress(String email) {
		boolean isEmail = false;
		try {
			int atIndex = email.indexOf("@");
			if (atIndex == -1) return isEmail;

			String beforeAt = email.substring(0, atIndex);
			if (!isAlphanumeric(beforeAt)) return isEmail;

			if (email.endsWith(".com")) {
				beforeAt = email.substring(atIndex + 1, email.length() - 4);
			} else if (email.endsWith(".cn")) {
				beforeAt = email.substring(atIndex + 1, email.length() - 3);
			} else {
				return isEmail;
			}

			if (!isAlphanumeric(beforeAt)) return isEmail;

			isEmail = true;

			return isEmail;
		} catch (Exception e) {
			return isEmail;
		}
	}

	public static int unsignedShort(int v) {
		if (v < 0) v += 65536;

		return v;
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The upper half has a 2-row top line and a fill, a divider is drawn at the midpoint and the
	 * lower half is filled. The bands cover 2 * (height >> 1) rows, so a height of 21 paints 20
	 * rows.
	 */
	public static void drawGradientBand(Graphics g, int x, int y, int width, int height) {
		int h = height >> 1;
		g.setColor(6005396);
		g.fillRect(x, y, width, 2);
		g.setColor(5149571);
		g.fillRect(x, y + 2, width, h - 2);
		g.setColor(4622201);
		g.drawLine(x, y + h, x + width, y + h);
		g.setColor(3502174);
		g.fillRect(x, y + h + 1, width, h - 1);
	}

	public static void fillRectWithClip(Graphics g, int x, int y, int width, int height, int color) {
		// The clip is 1 pixel larger than the fill. Afterwards it is reset to the full screen
		// rather than restored, so any earlier saved clip must be restored by the caller.
		g.setClip(x, y, width + 1, height + 1);
		g.setColor(color);
		g.fillRect(x, y, width, height);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public static void drawHighlight(Graphics g, int x, int y, int width, int height, boolean active) {
		// Draws nothing when inactive.
		if (active) {
			g.setColor(3234384);
			g.fillRect(x + 1, y + 1, width - 1, height - 1);
			g.setColor(1913133);
			g.fillRect(x + 1, y + 1, 2, height - 1);
			g.fillRect(x + 1, y + 1, width - 1, 2);
			g.setColor(4356718);
			g.drawRect(x, y, width, height);
		}
	}

	/**
	 * Any Long.parseLong failure, or a null input, returns false. For example, a 20-digit input is
	 * checked as its first 17 digits and its last 3.
	 */
	public static boolean isNumeric(String val) {
		boolean flag = false;
		try {
			if (val.length() == 0) return flag;

			// Inputs over 18 characters are checked in two parts, since a long can hold only about
			// 18 decimal digits.
			if (val.length() > 0x12) {
				Long.parseLong(val.substring(0, 17));
				Long.parseLong(val.substring(17, val.length()));
			} else {
				Long.parseLong(val);
			}
			flag = true;
		} catch (Exception ignored) {
		}
		return flag;
	}

	/**
	 * Sets every static field to its starting value and clears the cached images and the CRC
	 * table. The scale values are fixed-point times 10000: a width of 240 gives 240*10000/176 =
	 * 13636.
	 */
	public static void cinitclone() {
		startTimeMillis = System.currentTimeMillis();
		fontHeight = Strings.lineHeight;
		rowHeight = 25;
		buttonWidth = 50;
		cachedBarImage = null;
		cachedAltBarImage = null;
		useGradient = true;
		maskImage = null;
		crcTable = null;
		random = new Random();
		numberLabel = new NumberLabel(16, 7, 2, 8, 0);
		scrollOffset = 5;
		viewMode = 2;
		leftIcon = new Resources(6000);
		rightIcon = new Resources(6001);
		blinkCounter = 0;
		screenScaleX = GameScreen.screenWidth * 10000 / 176;
		screenScaleY = GameScreen.screenHeight * 10000 / 208;
	}

	/**
	 * Bit 3 gives 8; bit 31 gives a negative int.
	 */
	public static int bitMask(int bit) {
		return 1 << bit;
	}

	public static void drawWhiteBox(Graphics g, int x, int y, int w, int h) {
		// drawRect covers w + 1 by h + 1 pixels, so the clip is enlarged to match.
		g.setClip(x, y, w + 1, h + 1);
		drawBorder(g, x, y, w, h, 0x00FFFFFF);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public static void drawRepeatedSprite(Graphics g, int spriteIndex, int x, int y, int width, int height) {
		// The left half draws the sprite as is. The right half draws it with transform 2, so its
		// right edge meets x + 2 * half.
		int half = (width / 2) + 1;

		saveClip(g);

		g.setClip(x, y, half, height);
		buttonSprites[spriteIndex].draw(g, x, y, 0);

		g.setClip(x + half, y, half, height);
		buttonSprites[spriteIndex].draw(g, (x + half - 0) + half - buttonSprites[spriteIndex].getWidth(), y, 2);

		int sw = buttonSprites[spriteIndex].getWidth();
		int remainingWidth = width - sw * 2;

		if (remainingWidth > 0) {
			int sh = buttonSprites[spriteIndex].getHeight();

			int rx = x + sw;
			int rw = remainingWidth + 5;

			g.setClip(rx, y, rw, height);

			int patternWidth = 11;
			int step = sw - patternWidth;

			// Fills the middle with repeated columns taken from x 11 of the sprite, each sw - 11
			// wide; the sprite must be wider than 11 pixels for the step to advance. For example,
			// width 100 and sw 30 leave 40 pixels, filled with steps of 19 at 0, 19 and 38.
			for (int fx = 0; fx < remainingWidth; fx += step) {
				buttonSprites[spriteIndex].drawRegion(g, patternWidth, 0, step, sh, 0, x + sw + fx, y);
			}
		}

		// Ends with resetClip, so the clip saved at the start is not put back here.
		resetClip(g);
	}

	public static void drawOutlinedBox(Graphics g, int x, int y, int width, int height, boolean active) {
		// Active uses the alternate band colour and inactive the default one; four nested outlines
		// are then drawn over it.
		if (active) {
			drawBevelBox(g, x, y, width, height, width, 11318711);
		} else {
			drawBevelBox(g, x, y, width, height, width, 3948871);
		}

		g.setColor(3101011);
		g.drawRect(x, y, width, height);
		g.setColor(9413278);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(3623243);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(9145227);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
	}

	/**
	 * 0 draws only the counter row, 3 plots the passed-in object list, and other values draw the
	 * scrolled mask. Value 1 also hides some marker types.
	 */
	public static byte viewMode;
	/**
	 * Used to centre labels vertically in drawTitleBar and drawDualButtons; measureText writes
	 * Strings.fontHeight, not this field.
	 */
	public static int fontHeight;
	public static long startTimeMillis;
	public static Resources leftIcon;
	public static NumberLabel numberLabel;
	public static Random random;
	public static Image maskImage;
	/**
	 * Together with clipY, clipWidth and clipHeight, this forms the single slot written by
	 * saveClip and read by restoreClip.
	 */
	public static short clipX;
	public static boolean useGradient;
	public static int[] crcTable;
	/**
	 * A sparse array filled by initButtonSprites; empty slots hold null.
	 */
	public static Resources[] buttonSprites;
	public static int rowHeight;
	public static Resources rightIcon;
	public static Image cachedBarImage;
	public static short clipY;
	public static int buttonWidth;
	public static Image cachedAltBarImage;
	public static short clipWidth;
	/**
	 * Fixed-point ratios scaled by 10000, set in cinitclone.
	 */
	public static int screenScaleX;
	public static short clipHeight;
	public static int screenScaleY;
	/**
	 * The marquee's current x, moved by drawRadar on each call.
	 */
	public static int scrollOffset;
	public static int blinkCounter;

	static {
		// Runs once when the class loads; cinitclone then supplies every default value.
		Static.regClass(8);
		cinitclone();
	}
}
