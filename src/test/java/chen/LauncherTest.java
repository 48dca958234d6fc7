/*
 * Runs the launcher in the headless host. The tests parse comma-separated entries into a title and
 * an icon scaled to the display, start the shipped game and a test MIDlet, and check that the list
 * comes back when a game ends and that an Alert appears for a class that cannot be created.
 * Display changes are polled up to 40 times at 50 ms, about two seconds, before they are asserted.
 */
package chen;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LauncherTest
{
	/** A game as the launcher starts it. */
	public static final class TestGame extends lib.MIDlet
	{
		/**
		 * Set by startApp, so a test can compare the instance started with Launcher.running.
		 */
		static TestGame started;

		public void startApp()
		{
			started = this;
		}

		public void pauseApp()
		{
		}

		public void destroyApp(boolean unconditional)
		{
		}
	}

	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.start();
		assertNotNull(Launcher.list);
	}

	static int iconSize(int size)
	{
		// Gives the icon side the tests expect: a best size of 5 or less becomes 15, and a larger
		// one is kept. For example, 0 gives 15 and 32 gives 32.
		return size <= 5 ? 15 : size;
	}

	static int pixel(Image image, int x, int y)
	{
		// Reads one ARGB pixel through a one-element buffer.
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void parseReadsTitleAndScalesTheIconToTheDisplaysSize()
	{
		// The spaces around each field are trimmed. The fields are the title, icon path, class
		// name and library path.
		GameEntry entry = GameEntry.parse(" Red , /chen/red.png , chen.LauncherTest$TestGame , /lib ");
		assertEquals("Red", entry.title);
		assertEquals(iconSize(Launcher.display.getBestImageWidth(1)), entry.icon.getWidth());
		assertEquals(iconSize(Launcher.display.getBestImageHeight(1)), entry.icon.getHeight());
		// The top-left pixel of the scaled red image is opaque red.
		assertEquals(0xFFFF0000, pixel(entry.icon, 0, 0));
	}

	@Test
	public void parseFallsBackToTheDefaultIconWhenThePathIsWrong()
	{
		GameEntry entry = GameEntry.parse("Blank, /chen/missing.png, x.Y, /lib");
		assertEquals(iconSize(Launcher.display.getBestImageWidth(1)), entry.icon.getWidth());
		// A zero alpha byte means the default icon's corner is transparent.
		assertEquals(0, pixel(entry.icon, 0, 0) >>> 24);
	}

	@Test
	public void theShippedGameStartsOnTheGameScreen() throws Exception
	{
		// Entry 0 is the shipped game, and createMidlet builds its class.
		assertEquals("app.game.work.main.MyMidlet", ((GameEntry)Launcher.entries.elementAt(0)).createMidlet().getClass().getName());
		Host.choose(0);
		assertNotNull(app.game.GameScreen.instance);
		for(int i = 0; i < 40 && Launcher.display.getCurrent() != app.game.GameScreen.instance; i++) Thread.sleep(50);
		assertSame(app.game.GameScreen.instance, Launcher.display.getCurrent());
		assertTrue(app.game.GameScreen.screenWidth > 0);
	}

	@Test
	public void startCreatesTheNamedMidletAndTheListComesBackWhenItEnds() throws Exception
	{
		GameEntry entry = GameEntry.parse("Red, /chen/red.png, chen.LauncherTest$TestGame, /lib");
		Launcher.entries.addElement(entry);
		// The index returned by append is the one passed to start.
		int index = Launcher.list.append(entry.title, entry.icon);
		Launcher.start(index);
		assertNotNull(TestGame.started);
		assertSame(TestGame.started, Launcher.running);
		assertSame(Launcher.display, TestGame.started.getDisplay());
		assertEquals("/lib", Launcher.currentLibPath);
		assertEquals(0xFF00FF00, pixel(Launcher.list.getImage(index), entry.icon.getWidth() * 2 / 3, entry.icon.getHeight() * 2 / 3));
		// Ending the MIDlet clears Launcher.running and brings the list back to the display.
		TestGame.started.notifyDestroyed();
		assertNull(Launcher.running);
		for(int i = 0; i < 40 && Launcher.display.getCurrent() != Launcher.list; i++) Thread.sleep(50);
		assertSame(Launcher.list, Launcher.display.getCurrent());
	}

	@Test
	public void aGameThatCannotBeCreatedShowsTheError() throws Exception
	{
		GameEntry entry = GameEntry.parse("None, /chen/red.png, no.such.Game, /lib");
		// A class that cannot be found makes createMidlet return null and puts an Alert on the
		// display.
		assertNull(entry.createMidlet());
		for(int i = 0; i < 40 && !(Launcher.display.getCurrent() instanceof Alert); i++) Thread.sleep(50);
		assertTrue(Launcher.display.getCurrent() instanceof Alert);
	}
}
