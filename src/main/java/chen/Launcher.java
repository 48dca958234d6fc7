/*
 * Host MIDlet that reads a UTF-8 resource listing games and builds an implicit list of them.
 * Selecting an entry creates its game and launches it on this MIDlet's display, with an exit
 * callback. Pause and destroy are passed on to the running game. The exit callback forgets the
 * game, clears its stack and shows the list again. Failures appear as an error alert.
 */
package chen;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: lists the games of /chen/games.txt, one "title, icon,
 * mainClass, libPath" line each, and runs the chosen one on its own display.
 */
public final class Launcher extends MIDlet implements CommandListener
{
	static Display display;
	static String currentLibPath;
	static List list;
	static final Vector entries = new Vector();
	static lib.MIDlet running;

	protected void startApp()
	{
		// The list and entries are built only on the first start. A later startApp only reshows
		// the list, and only when no game is running.
		if(list == null)
		{
			display = Display.getDisplay(this);
			list = new List("Launcher", List.IMPLICIT);
			list.setCommandListener(this);
			try
			{
				for(String line : readText("/chen/games.txt").split("\n"))
				{
					// Skips blank lines, including the empty piece after a trailing newline.
					if(line.trim().length() == 0) continue;
					GameEntry entry = GameEntry.parse(line);
					entries.addElement(entry);
					list.append(entry.title, entry.icon);
				}
			}
			catch(Throwable t)
			{
				showError(t);
				return;
			}
		}
		if(running == null) display.setCurrent(list);
	}

	protected void pauseApp()
	{
		if(running != null) running.pauseApp();
	}

	protected void destroyApp(boolean unconditional)
	{
		if(running != null) running.destroyApp(unconditional);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if(command == List.SELECT_COMMAND) start(list.getSelectedIndex());
	}

	/** Creates the game of the entry at index, marks it in the list and starts it. */
	static void start(int index)
	{
		GameEntry entry = (GameEntry)entries.elementAt(index);
		final lib.MIDlet game = entry.createMidlet();
		// A null game leaves both the list and running unchanged.
		if(game == null) return;
		list.set(index, entry.title, GameEntry.drawGreenWedge(entry.icon));
		// Set before launch, so pause and destroy reach the game while its startApp is still
		// running.
		running = game;
		try
		{
			game.launch(display, new Runnable()
			{
				public void run()
				{
					running = null;
					GameEntry.clearStack(game);
					display.setCurrent(list);
				}
			});
		}
		catch(Throwable t)
		{
			// A failed launch forgets the game, so the next startApp shows the list again.
			running = null;
			showError(t);
		}
	}

	static void showError(Throwable t)
	{
		t.printStackTrace();
		Alert alert = new Alert("Error", String.valueOf(t), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// Once the list exists, dismissing the alert returns to it; a failure during startup shows
		// the alert alone.
		if(list != null) display.setCurrent(alert, list);
		else display.setCurrent(alert);
	}

	private static String readText(String path) throws java.io.IOException
	{
		InputStreamReader reader = new InputStreamReader(Launcher.class.getResourceAsStream(path), "UTF-8");
		StringBuffer text = new StringBuffer();
		// Reads one char at a time and keeps the whole file in memory.
		for(int c; (c = reader.read()) != -1;) text.append((char)c);
		reader.close();
		return text.toString();
	}
}
