/*
 * Turns a comma-separated description into a launch entry: a title, an icon scaled to the
 * display's preferred size, a main class and a library path. createMidlet later reads what parse
 * filled in. It loads a companion class named after the main class's first character and attaches
 * it to the new MIDlet. drawGreenWedge separately paints a green marker onto a copy of an image.
 */
package chen;

import javax.microedition.lcdui.Image;

import lib.MIDlet;
import lib.Stack;

final class GameEntry
{
	private static Image defaultIcon;
	private static int iconWidth = Launcher.display.getBestImageWidth(1);
	private static int iconHeight = Launcher.display.getBestImageHeight(1);

		static
		{
			// Sizes of 5 or below become 15, so the icon scaling in parse has a usable target.
			if(iconWidth <= 5) iconWidth = 15;
			if(iconHeight <= 5) iconHeight = 15;

			try
			{
				defaultIcon = Image.createImage("/chen/mid.png");
			}
			catch(Throwable t)
			{
				// A blank image of the icon size stands in when the bundled icon cannot be loaded.
				defaultIcon = Image.createImage(iconWidth, iconHeight);
			}
		}

	public String title;
	private String mainClass;
	private String libPath;
	public Image icon;
	private String stackClass;
	
	public static void clearStack(MIDlet midlet)
	{
		if(midlet.stack != null) midlet.stack.clear();
	}

	public static GameEntry parse(String description)
	{
		GameEntry entry = new GameEntry();
		int nextComma = description.indexOf(',');

		// The post-increment cuts the title at the comma and leaves nextComma just past it. The
		// description needs three commas, and everything after the third becomes the library path,
		// commas included.
		entry.title = description.substring(0, nextComma++).trim();

		int nextComma2 = description.indexOf(',', nextComma);

		try
		{
			entry.icon = Image.createImage(description.substring(nextComma, nextComma2++).trim());
		}
		catch(Exception e)
		{
			// Any failure to load the named image falls back to defaultIcon, which is then scaled
			// like any other icon.
			entry.icon = defaultIcon;
		}

		// Scale the icon to iconWidth x iconHeight by nearest-neighbour sampling
		Image src = entry.icon;
		int sw = src.getWidth();
		int sh = src.getHeight();
		int dw = iconWidth;
		int dh = iconHeight;
		
		int[] rgb = new int[sw * sh];
		src.getRGB(rgb, 0, sw, 0, 0, sw, sh);
		
		// Each ratio maps a destination pixel back to a source pixel. Scaling 30x30 to 15x15 gives
		// 2.0 for both, so destination column 7 samples source column 14.
		float xratio = dw == 0 ? (float)sh / dh : (float)sw / dw;
		float yratio = (float)sh / dh;

		if(dw == 0)
			dw = (int)(sw / xratio);

		int[] direct = new int[sh * dw];
		// Scale horizontally
		for(int y = 0; y < sh; y++)
			for(int x = 0; x < dw; x++)
				direct[y*dw + x] = rgb[y*sw + (int)(xratio*x)];

		int[] vert = new int[dw * dh];
		// Scale both up and down vertically
		for(int y = 0; y < dh; y++)
			for(int x = 0; x < dw; x++)
				vert[y*dw + x] = direct[(int)(y*yratio)*dw + x];

		entry.icon = Image.createRGBImage(vert, dw, dh, true);

		int nextComma3 = description.indexOf(',', nextComma2);

		entry.mainClass = description.substring(nextComma2, nextComma3++).trim();
		// Only the first character of mainClass is kept; for example "a.Main" gives "a.Static".
		entry.stackClass = entry.mainClass.charAt(0) + ".Static";
		entry.libPath = description.substring(nextComma3).trim();

		return entry;
	}

	public final MIDlet createMidlet()
	{
		// Set before either class is loaded.
		Launcher.currentLibPath = libPath;
		MIDlet instance;
		try
		{
			Stack stack;
			try
			{
				Class stackType = Class.forName(stackClass);
				stack = (Stack)stackType.newInstance();
				stack.clear();
				stack.cinitclone();
			}
			catch(Throwable t)
			{
				// If the companion class cannot be loaded or created, the MIDlet is still created,
				// with a null stack.
				stack = null;
			}

			Class c = Class.forName(mainClass);
			instance = (MIDlet)c.newInstance();
			instance.stack = stack;
		}
		catch(Throwable t)
		{
			// Any failure creating the main class is reported, and null is returned.
			Launcher.showError(t);
			instance = null;
		}
		return instance;
	}

	public static Image drawGreenWedge(Image src)
	{
		int w = src.getWidth(), h = src.getHeight();
		int[] rgb = new int[w * h];
		src.getRGB(rgb, 0, w, 0, 0, w, h);

		int x, y;
		// The wedge starts two thirds of the way down and one third in from the right edge. For a
		// 30x30 image it fills rows 20 to 28 from column 20, with widths 1, 3, 5, 7, 9, 7, 5, 3,
		// 1.
		y = h - (h / 3);
		int start = (w / 3);
		// The second half of the wedge shrinks back from the width the first half reached
		int i = 1;
		for(; i < ((h/3)-2); i+=2)
		{
			for(x = w-start; x < i+w-start; x++)
				rgb[y*w + x] = 0xFF00FF00;

			y++;
		}
		for(; i > 0; i-=2)
		{
			for(x = w-start; x < i+w-start; x++)
				rgb[y*w + x] = 0xFF00FF00;

			y++;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}
}
