package app.game;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the connection in use, through which ValueStore sends every message, and the message
 * queues and handlers of the link.
 */
public class MessageHub {
   /** The NetClient in use, set by NetworkManager.prepare. */
   public static NetClient connection;
   public static Vector outbox;
   public static Vector inbox;
   public static Vector listeners;
   public static Hashtable handlers;
   public static Vector queue;
   public static int maxSize;
   public static byte[] lastMessage;
   public static Vector subscribers;

   static {
      Static.regClass(32);
      cinitclone();
   }

   public static void cinitclone() {
      connection = null;
      outbox = null;
      inbox = null;
      listeners = null;
      handlers = null;
      queue = null;
      maxSize = 0;
      lastMessage = null;
      subscribers = null;
   }
}
