/*
 * Game-side thread that runs either a given Runnable or an overriding run(). It executes on a
 * private java.lang.Thread subclass that remembers its owner, so currentThread can map back to it.
 * Sleep and yield pass straight through.
 */
package lib;

/** A thread of a launched game: wraps java.lang.Thread. */
public class Thread implements Runnable
{
	private final Runnable target;
	private final java.lang.Thread thread;

	public Thread()
	{
		this(null);
	}

	public Thread(Runnable target)
	{
		this.target = target;
		this.thread = new Worker(this);
	}

	public void run()
	{
		if(target != null) target.run();
	}

	public void start()
	{
		thread.start();
	}

	public static Thread currentThread()
	{
		java.lang.Thread current = java.lang.Thread.currentThread();
		// Returns null on any thread not started through this class.
		return current instanceof Worker ? ((Worker)current).owner : null;
	}

	public static void sleep(long millis) throws InterruptedException
	{
		java.lang.Thread.sleep(millis);
	}

	public static void yield()
	{
		java.lang.Thread.yield();
	}

	private static final class Worker extends java.lang.Thread
	{
		final Thread owner;

		Worker(Thread owner)
		{
			super(owner);
			this.owner = owner;
		}
	}
}
