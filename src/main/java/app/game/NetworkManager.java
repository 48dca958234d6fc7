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
   /** How many times a failed link has been opened again. */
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
      connecting = true;
      this.openTime = System.currentTimeMillis();
      MessageHub.connection.onStart();
   }

   /** prefix, the server address and the port of the socket transport (socket) or of the HTTP one. */
   public String getServerHost(String prefix, boolean socket) {
      return prefix + serverAddress + ":" + (socket ? Preferences.socketPort : Preferences.httpPort);
   }

   /**
    * Closes the connection in use after a failure or a time-out, dropping its queued messages.
    * Before the session has started it is opened again by onSecond; otherwise, and always after
    * a time-out, the session ends and msg is shown.
    */
   public static void enterServer(String msg, boolean timedOut) {
      if(MessageHub.connection != null) {
         MessageHub.connection.onClose();
         MessageHub.connection.clearQueue();
      }

      connecting = false;
      if(sessionStarted || timedOut) {
         getInstance().resetSession(true);
         Background.showMessage(msg);
      } else {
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
      if(on) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }

   }

   /** Called by the game loop once a second: a closed link is opened again 5 s after the last try. */
   public void onSecond() {
      if(!connecting && !this.paused && System.currentTimeMillis() - this.openTime > 5000L) {
         this.openConnections();
      }

   }

   /** Called by the game loop after each frame is drawn. */
   public void update() {
   }

   /** Called by the game loop after update and onSecond. */
   public void poll() {
   }

   /** Called by the game loop at the end of each frame, after its sleep. */
   public void postFrame() {
   }

   /** The average frame time in ms, reported every 1000 frames. */
   public void sendTimestamp(long average) {
   }

   /** Sends the unit's current state before an action message (Rules). */
   public static void syncUnit(MapUnit unit) {
   }

   /** Called when a unit's auto-attack is turned off. */
   public static void openSlot(int slot, boolean open, MapUnit unit) {
   }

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
