package lib;

/** A full-screen game canvas whose key events reach leyPressed and leyReleased. */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	protected GameCanvas(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
		setFullScreenMode(true);
	}

	protected final void keyPressed(int keyCode)
	{
		leyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		leyReleased(keyCode);
	}

	public void leyPressed(int keyCode)
	{
	}

	public void leyReleased(int keyCode)
	{
	}
}
