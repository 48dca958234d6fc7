package app.game;

/**
 * The client's own settings: where the game server is and which transport reaches it. init sets
 * each one's default, then reads an override from the system property named beside it.
 */
public class Preferences {
   /** Server host (game.server.host); this machine by default. */
   public static String serverHost;
   /** Port of the socket transport (game.server.port). */
   public static int socketPort;
   /** Port the HTTP transport names in X-Online-Host (game.http.port). */
   public static int httpPort;
   /**
    * URL the HTTP transport posts to (game.http.url), in place of the carrier's WAP proxy; by
    * default the server itself on this machine.
    */
   public static String httpUrl;
   /** Transport (game.transport): 0 socket ("Net cao tốc"), 1 HTTP ("Wap tốc độ chậm"). */
   public static int transport;

   /**
    * Sets the defaults, then, unless defaultsOnly, the system properties that are present.
    */
   public void init(boolean defaultsOnly) {
      serverHost = "127.0.0.1";
      socketPort = 8888;
      httpPort = 8080;
      httpUrl = "http://127.0.0.1:8080";
      transport = 0;
      if(!defaultsOnly) {
         serverHost = System.getProperty("game.server.host", serverHost);
         // A value that is not a number throws NumberFormatException.
         socketPort = Integer.parseInt(System.getProperty("game.server.port", String.valueOf(socketPort)));
         httpPort = Integer.parseInt(System.getProperty("game.http.port", String.valueOf(httpPort)));
         // By default the URL is built from the host and HTTP port already read, so those two are
         // read first.
         httpUrl = System.getProperty("game.http.url", "http://" + serverHost + ":" + httpPort);
         transport = Integer.parseInt(System.getProperty("game.transport", String.valueOf(transport)));
      }
      // Potion slots are always filled. With defaultsOnly the empty setting turns them off.
      setPotion(defaultsOnly ? "" : System.getProperty("game.potion.hp", ""), 1);
      setPotion(defaultsOnly ? "" : System.getProperty("game.potion.mp", ""), 5);
   }

   /**
    * Auto-potion slots (game.potion.hp, game.potion.mp), each "item kind,threshold[,name]" with
    * the threshold index as Rules.getThreshold reads it (1 75%, 2 50%, 3 25%); unset is off. Fills
    * Game.hudSlots from index: the name, the item kind, the threshold (Rules.autoUseItems).
    */
   private static void setPotion(String setting, int index) {
      String[] parts = Draw.splitString(setting, ",");
      // This slot gets a new TextValue, while index + 1 and index + 2 are set in place and must
      // already exist. "3,2,Potion" at index 1 gives name Potion, kind 3 and threshold 2.
      Game.hudSlots[index] = new TextValue(parts.length > 2 ? parts[2] : "");
      Game.hudSlots[index + 1].setValue(parts[0].equals("") ? 0 : Integer.parseInt(parts[0]));
      // Without a threshold the index is 4.
      Game.hudSlots[index + 2].setValue(parts.length > 1 ? Integer.parseInt(parts[1]) : 4);
   }
}
