package app.game;

/**
 * Opens the link to the game server over the chosen transport and keeps it. A link that fails
 * before the session has started is opened again quietly; a failure after that, or a time-out,
 * ends the session and shows its message.
 */
public class NetworkManager {
   /** Transport in use: 0 socket ("Net cao tốc"), 1 HTTP ("Wap tốc độ chậm"). */
   public static int connectMode;
   public static boolean immediateMode;
   /** 0 until the first read error of a link, which is then passed over once (SocketClient). */
   public static int state;
   public static boolean sessionStarted;
   public static boolean noSaveData;
   public static boolean canSend;
   /** When the game loop last called onSecond. */
   public static long baseTime;
   public static int mode;
   public static NetworkManager instance;
   /** How many times the link has failed since it last answered (update). */
   public static int retryCount;
   public static long lastPingTime;
   public static String serverAddress;
   /** Set while the connection in use is open or opening. */
   public static boolean connecting;
   /** While set, HttpSender stops and resets the session after its next exchange. */
   public boolean paused;
   /** The transport not chosen, built beside the connection in use (MessageHub.connection). */
   public NetClient secondaryConnection;
   private int flags;
   private long openTime;
   /** NetClient.sequence when update last looked: a change means a request went out. */
   private byte sentSequence = NetClient.sequence;

   static {
      Static.regClass(15);
      cinitclone();
   }

   public static NetworkManager getInstance() {
      if(instance == null) {
         instance = new NetworkManager();
      }

      return instance;
   }

   /** Reads the settings: the server address and the transport. */
   public static void setup() {
      // false makes init read the system properties over the defaults.
      new Preferences().init(false);
      serverAddress = Preferences.serverHost;
      connectMode = Preferences.transport;
   }

   /** Builds both transports and makes the one of connectMode the connection in use. */
   public static void prepare() {
      NetworkManager manager = getInstance();
      SocketClient socket = new SocketClient(serverAddress);
      socket.url = manager.getServerHost("socket://", true);
      HttpSender http = new HttpSender(serverAddress);
      // Socket reads come one message at a time, while an HTTP reply holds several, hence the
      // batched flag.
      socket.setListener(new MessageHub(false));
      http.setListener(new MessageHub(true));
      if(connectMode == 1) {
         MessageHub.connection = http;
         manager.secondaryConnection = socket;
      } else {
         MessageHub.connection = socket;
         manager.secondaryConnection = http;
      }

   }

   /** Starts the connection in use; a failure comes back through enterServer. */
   public void openConnections() {
      // Set before onStart, so onSecond does not open a second time while this open is running.
      // enterServer clears it on failure.
      connecting = true;
      // onSecond's 5 s wait counts from here.
      this.openTime = System.currentTimeMillis();
      // The HTTP transport keeps polling the server while bit 0x1 is set.
      MessageHub.connection.state |= 1;
      MessageHub.connection.onStart();
   }

   /** prefix, the server address and the port of the socket transport (socket) or of the HTTP one. */
   public String getServerHost(String prefix, boolean socket) {
      return prefix + serverAddress + ":" + (socket ? Preferences.socketPort : Preferences.httpPort);
   }

   /**
    * Closes the connection in use after a failure or a time-out, dropping its queued messages;
    * onSecond opens it again. A failure (timedOut false) keeps the session: the first failure of
    * a link that had answered shows msg, and the tries to open it again stay quiet. So a server
    * that is gone is met by the time-out of the request that waits for it (GameScreen's 60 s
    * overlay), which ends the session, shows msg and goes back to the server screen.
    */
   public static void enterServer(String msg, boolean timedOut) {
      // May run before prepare has set a connection.
      if(MessageHub.connection != null) {
         MessageHub.connection.onClose();
         // Unsent messages are dropped with the link.
         MessageHub.connection.clearQueue();
      }

      connecting = false;
      if(timedOut) {
         getInstance().resetSession(true);
         Background.showMessage(msg);
      } else {
         // Only the first failure since the link last answered shows msg. update sets retryCount
         // back to 0 when a message arrives.
         if(sessionStarted && retryCount == 0) {
            Background.showMessage(msg);
         }

         ++retryCount;
      }

   }

   /** Ends the session; stopped says the link is closed too, so that onSecond may open it again. */
   public void resetSession(boolean stopped) {
      sessionStarted = false;
      canSend = false;
      if(stopped) {
         connecting = false;
      }

   }

   /** Sets (on) or clears the bits of mask; -1 is every bit. */
   public void setFlag(int mask, boolean on) {
      // For example, setFlag(6, false) clears bits 1 and 2.
      if(on) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }

   }

   /** Called by the game loop once a second: a closed link is opened again 5 s after the last try. */
   public void onSecond() {
      // With paused set the link stays closed. Otherwise the first call that comes more than 5000
      // ms after the last open tries again.
      if(!connecting && !this.paused && System.currentTimeMillis() - this.openTime > 5000L) {
         this.openConnections();
      }

   }

   /**
    * Called by the game loop after each frame is drawn: a request that went out while none waits
    * starts the time-out overlay (GameScreen.startTimer), so the wait runs from the oldest request
    * not yet answered; the messages that came in go to their handlers, the first of which ends
    * the wait and shows that the link answers.
    */
   public void update() {
      // One wait per change of sequence, so several requests sent in one frame start only one
      // wait.
      if(this.sentSequence != NetClient.sequence) {
         this.sentSequence = NetClient.sequence;
         if(!GameScreen.showingResult) {
            GameScreen.startTimer(GameScreen.showingLoad, true);
         }
      }

      if(MessageHub.inbox.size() > 0) {
         GameScreen.showingResult = false;
         // The link answered, so the next failure shows its message again.
         retryCount = 0;
         MessageHub.dispatchAll();
      }

   }

   /** Called by the game loop after update and onSecond: a session idle for 30 s sends the time. */
   public void poll() {
      if(sessionStarted && System.currentTimeMillis() - lastPingTime > 30000L) {
         // sendTimestamp sets this time too, so any timestamp that is sent also puts off the ping.
         lastPingTime = System.currentTimeMillis();
         this.sendTimestamp(0L);
      }

   }

   /** Called by the game loop at the end of each frame, after its sleep: wakes the HTTP worker. */
   public void postFrame() {
      NetClient connection = MessageHub.connection;
      if(connection instanceof HttpSender && HttpSender.pendingMessages.size() > 0) {
         // notify needs the monitor of the object; called without it, notify throws
         // IllegalMonitorStateException.
         synchronized(connection) {
            connection.notify();
         }
      }

   }

   /** The average frame time in ms, reported every 1000 frames. */
   public void sendTimestamp(long average) {
      lastPingTime = System.currentTimeMillis();
      // The average is cut to an int for the i32 field.
      ValueStore.getInstance().sendMessage(MessageHub.OUT_TIMESTAMP, new IntProperty((int)average));
   }

   /** Sends the unit's current cell before an action message (Rules) when it moved since the last. */
   public static void syncUnit(MapUnit unit) {
      if(unit instanceof MapScreen && ((MapScreen)unit).syncTarget(true)) {
         ValueStore.getInstance().sendMessage(MessageHub.OUT_SYNC, new ByteValue(unit.tileX), new ByteValue(unit.tileY));
      }

   }

   /** Called when a unit's auto-attack is turned off: tells the server the slot's new state. */
   public static void openSlot(int slot, boolean open, MapUnit unit) {
      // The slot is cut to a byte, and open is sent as 1 or 0.
      ValueStore.getInstance().sendMessage(MessageHub.OUT_SLOT, new ByteValue((byte)slot), new ByteValue((byte)(open ? 1 : 0)), new IntProperty(unit.getMapId()));
   }

   /**
    * Instance fields such as paused are not reset here; dropping instance discards them with the
    * object.
    */
   public static void cinitclone() {
      connectMode = 0;
      immediateMode = false;
      state = 0;
      sessionStarted = false;
      noSaveData = false;
      canSend = false;
      baseTime = 0L;
      mode = 0;
      instance = null;
      retryCount = 0;
      lastPingTime = 0L;
      serverAddress = null;
      connecting = false;
   }
}
