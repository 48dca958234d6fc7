package chen;

/** Starts the launcher once in the MIDP host, headless, as the host starts it. */
public final class Host
{
	public static synchronized void start() throws Exception
	{
		// Once the launcher list exists, every later call returns at once, so all test classes
		// share one host.
		if(Launcher.list != null) return;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "chen.Launcher"});
		// Waits up to 100 × 50 ms = 5 s for the list to show.
		for(int i = 0; i < 100 && (Launcher.list == null || Launcher.display.getCurrent() != Launcher.list); i++) Thread.sleep(50);
	}

	/** Makes sent receive each message the game sends, as the connection in use would. */
	public static void captureSent(final java.util.Vector sent)
	{
		app.game.MessageHub.connection = new app.game.NetClient()
		{
			public void send(byte[] data)
			{
				sent.addElement(data);
			}
		};
	}

	/** Starts the launcher's entry at index, as choosing it in the list does. */
	public static void choose(int index)
	{
		Launcher.start(index);
	}
}
