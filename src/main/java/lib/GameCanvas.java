/*
 * Base canvas for games; its constructor switches to full-screen mode.
 */
package lib;

/** A full-screen game canvas. */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	protected GameCanvas(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
		setFullScreenMode(true);
	}
}
