package lib;

import java.util.Vector;

/** Runs the per-class static set-up and clean-up of a game for each registered class index. */
public abstract class Stack
{
	private final Vector classes;

	protected Stack(Vector classes)
	{
		this.classes = classes;
	}

	public void clear()
	{
		// Classes are handled in the order they were registered. Each entry must be an Integer, or
		// the cast throws.
		for(int i = 0; i < classes.size(); i++)
			clears(((Integer)classes.elementAt(i)).intValue());
	}

	public void cinitclone()
	{
		for(int i = 0; i < classes.size(); i++)
			cinitclones(((Integer)classes.elementAt(i)).intValue());
	}

	public abstract void cinitclones(int classIndex);

	public abstract void clears(int classIndex);
}
