package lib;

import javax.microedition.lcdui.Display;

/**
 * Base class of a game that the launcher starts inside its own MIDlet: the same life cycle as a
 * MIDP MIDlet, with the launcher's display and a hand-back to the launcher on notifyDestroyed.
 */
public abstract class MIDlet
{
	public Stack stack;
	private Display display;
	private Runnable exit;

	public final void launch(Display display, Runnable exit)
	{
		// The display and the exit callback are stored before startApp, so getDisplay already
		// works inside it.
		this.display = display;
		this.exit = exit;
		startApp();
	}

	public final Display getDisplay()
	{
		return display;
	}

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	public final void notifyDestroyed()
	{
		// Before launch, exit is null and the call does nothing.
		if(exit != null) exit.run();
	}
}
