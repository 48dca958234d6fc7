package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the connection in use, through which ValueStore sends every message, and the message
 * queues and handlers of the link. An instance is the listener of a connection: it reads each
 * incoming message (u16 id, then tagged values) into a ValueStore and queues it in inbox, and the
 * game loop hands it to its handler (NetworkManager.update, dispatch).
 */
public class MessageHub implements NetListener {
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

   // The ids of the messages the server sends, one per handler. Values are listed in order.
   /** i32 key, i8 columns, i8 rows, bytes cells (i16 each), bytes blockMask, bytes elevations, bytes packed map objects. */
   public static final int MAP = 3001;
   /** The local player: i8 x, i8 y, i32 look, then its attributes from index 0 (2 id, 4 name ...). */
   public static final int SELF = 3002;
   /** Another player or a monster: i32 id, string name, i8 x, i8 y, i32 look, i8 level, then its attributes. */
   public static final int CHARACTER = 3003;
   /** i32 id. */
   public static final int CHARACTER_GONE = 3004;
   /** An NPC or object: i32 id, i32 type, i8 x, i8 y, i8 style, then its attributes. */
   public static final int STATION = 3005;
   /** i32 id. */
   public static final int STATION_GONE = 3006;
   /** i32 id, i8 style. */
   public static final int STATION_STYLE = 3007;
   /** i32 id, i8 attribute index, i32 value. */
   public static final int STAT = 3008;
   /** i32 id, i8 field (9 or 13), i32 value. */
   public static final int CHARACTER_VALUE = 3009;
   /** Skill rows: i32 count, then 22 values a row. */
   public static final int SKILL_ROWS = 3010;
   /** i8 list (0 lineList, 1 noteList), then rows of 7 values. */
   public static final int SLOT_ROWS = 3011;
   /** i8 full (nonzero: also the session state). */
   public static final int RESET = 3012;
   /** bytes: the skill table Rules.loadData reads. */
   public static final int SKILL_DATA = 3013;
   /** A batch of action results: i16 key, then rows of 5 values (unit id, code, value, extra, face). */
   public static final int RESULTS = 3014;
   /** An action's result: i32 skill key, i32 caster id, i32 target id, i32 code, i32 extra. */
   public static final int RESULT = 3015;
   /** The route of a 1145: rows of 4 values (i32 map key, i8 x, i8 y, i8 ask for the next). */
   public static final int ROUTE = 3016;
   /** A pet: i32 id, i32 look, then its attributes (5: 1 when it follows the local player). */
   public static final int PET = 3017;
   /** A bag item: i32 id, i32 kind, string label, then its row of values (a time column is added). */
   public static final int BAG_ITEM = 3018;
   /** string: a text shown to the player. */
   public static final int TEXT = 3019;
   /** The answer to a request that changes nothing. */
   public static final int ACK = 3020;
   /** The record store holding the last skill table (SKILL_DATA), record 1. */
   public static final String SKILL_STORE = "PET_OL_Skill_A";
   /** i32 type ids: the types of unit hostile to the player on this map (MapScreen.hostileTypes). */
   public static final int HOSTILE_TYPES = 3021;
   // The ids of the messages only the network layer sends.
   /** NetworkManager.sendTimestamp: i32 average frame time. */
   public static final int OUT_TIMESTAMP = 1001;
   /** NetworkManager.syncUnit: i8 x, i8 y. */
   public static final int OUT_SYNC = 1040;
   /** NetworkManager.openSlot: i8 slot, i8 open, i32 unit id. */
   public static final int OUT_SLOT = 1042;

   /** The "Đồng ý" button of layer 61 (/u61.ui). */
   public static final int WELCOME_OK = 61006;

   /** Set for HTTP replies, which hold several messages, each u16 (2 + length) then its body. */
   private final boolean batched;

   static {
      Static.regClass(32);
      cinitclone();
   }

   public MessageHub(boolean batched) {
      this.batched = batched;
   }

   public static void cinitclone() {
      connection = null;
      outbox = null;
      // inbox is the only queue created here, because read adds to it as soon as a connection
      // delivers.
      inbox = new Vector();
      listeners = null;
      handlers = null;
      queue = null;
      maxSize = 0;
      lastMessage = null;
      subscribers = null;
   }

   /** One message (socket) or a reply of several (HTTP); each is queued as {Integer id, ValueStore}. */
   @Override
   public void readFrom(DataInputStream stream) throws IOException {
      if(!this.batched) {
         read(stream);
         return;
      }

      // Stops when fewer than 2 bytes are left, so a single trailing byte is never read.
      while(stream.available() >= 2) {
         // The length counts its own two bytes. A length of 10 gives an 8-byte body; a length
         // under 2 gives a negative size and throws.
         byte[] body = new byte[stream.readUnsignedShort() - 2];
         stream.readFully(body);
         read(new DataInputStream(new ByteArrayInputStream(body)));
      }
   }

   private static void read(DataInputStream stream) throws IOException {
      // An unsigned 16-bit id, so ids run from 0 to 65535.
      int id = stream.readUnsignedShort();
      ValueStore store = new ValueStore();
      store.readValues(stream);
      // Only queued here. dispatchAll hands it on later, in the order of arrival.
      inbox.addElement(new Object[]{new Integer(id), store});
   }

   @Override
   public void onMessage(String title, String msg, int code) {
   }

   /**
    * A MessageHub is also the listener of layer 61, the screen the code shows once the map has
    * loaded (Resources.loadSpriteData): its button WELCOME_OK, tapped (0) or pressed with the fire
    * key (4), or the right soft key (38, Background.applySoftKey) closes it over the map.
    */
   @Override
   public void onEvent(int code, Widget widget) {
      // && binds before ||, so code 38 closes the layer whatever the widget is, even null.
      if(code == 38 || widget != null && widget.getId() == WELCOME_OK && (code == 0 || code == 4)) {
         Background.closeLayer(61);
         // The tap or key is used up here, so the map under the layer does not take it too.
         GameScreen.resetPointer();
      }
   }

   @Override
   public void onError(String error) {
   }

   /** Hands every queued message to its handler, on the caller's (the game loop's) thread. */
   public static void dispatchAll() {
      // Takes messages from the front and checks the size again each time, so messages queued
      // while a handler runs are handled in this same call.
      while(inbox.size() > 0) {
         Object[] message = (Object[])inbox.elementAt(0);
         inbox.removeElementAt(0);
         dispatch(((Integer)message[0]).intValue(), (ValueStore)message[1]);
      }
   }

   /** Hands one message to the handler the code holds for it. */
   public static void dispatch(int id, ValueStore in) {
      Vector v = in.values;
      switch(id) {
      case MAP:
         GameMap map = GameMap.getInstance();
         byte[] cellBytes = in.getBytes(3);
         // Two bytes to a cell: 10 bytes give 5 cells, and a final odd byte is dropped.
         short[] cells = new short[cellBytes.length / 2];
         for(int i = 0; i < cells.length; ++i) {
            cells[i] = (short)Draw.readShort(cellBytes, i * 2);
         }
         // & 255 reads the i8 column and row counts as 0 to 255 rather than as negative numbers.
         map.load(in.getInt(0), in.getByte(1) & 255, in.getByte(2) & 255, cells);
         // Copies as many bytes as the map's own array holds; a shorter array in the message
         // throws.
         System.arraycopy(in.getBytes(4), 0, map.blockMask, 0, map.blockMask.length);
         System.arraycopy(in.getBytes(5), 0, map.elevations, 0, map.elevations.length);
         GameMap.rawPackedData = in.getBytes(6);
         // Runs only after the cells, masks, elevations and packed objects are all in place.
         map.refresh();
         break;
      case SELF:
         MapScreen player = new MapScreen(in.getByte(0), in.getByte(1), (byte)0, in.getInt(2), 0, 0, 0, "");
         Screen welcome = Background.findLayer(61);
         if(welcome != null) {
            // A layer 61 that is already open gets a hub whose onEvent closes it.
            welcome.listener = new MessageHub(false);
         }
         // The values after x, y and look, so attribute 0 is value 3.
         player.attributes = tail(v, 3);
         player.mapId = player.getMapId();
         player.label = player.getLabel();
         GameRegistry.localPlayer = player;
         MapScreen.registerScreen(player.getMapId(), null);
         Unit.placeUnit(player, in.getByte(0), in.getByte(1), (byte)0);
         // With the session started, poll sends its 30 s ping and enterServer shows the first
         // failure.
         NetworkManager.sessionStarted = true;
         NetworkManager.canSend = true;
         // The skill table is asked for with the version of the one stored from the last session.
         Rules.loadData(true, StoreUtil.loadRecordBytes(SKILL_STORE, 1));
         break;
      case CHARACTER:
         Unit unit = GameRegistry.createCharacter(in.getInt(0), in.getString(1), 0, in.getByte(2), in.getByte(3), in.getInt(4), 0, in.getByte(5));
         // The values after id, name, x, y, look and level.
         unit.attributes = tail(v, 6);
         Unit.placeUnit(unit, in.getByte(2), in.getByte(3), (byte)0);
         // a unit of a hostile type faces 0 (MapUnit.updateOwnership)
         unit.refresh();
         break;
      case HOSTILE_TYPES:
         MapScreen.hostileTypes = new int[v.size()];
         for(int i = 0; i < v.size(); ++i) {
            MapScreen.hostileTypes[i] = in.getInt(i);
         }
         // Refreshes the units already on the map, so the new hostile types apply to them too.
         for(int i = 0; i < GameRegistry.characterList.size(); ++i) {
            ((MapUnit)GameRegistry.characterList.elementAt(i)).refresh();
         }
         break;
      case CHARACTER_GONE:
         // The map removal looks the unit up in the registry, so it runs before the registry drops
         // it.
         GameMap.removeUnit(GameRegistry.findCharacter(in.getInt(0)), null);
         GameRegistry.removeCharacter(in.getInt(0), null);
         break;
      case STATION:
         Station station = GameRegistry.getOrCreateStation(in.getInt(0), in.getInt(1));
         // Value 0 is the station's id, not a map key.
         station.mapId = in.getInt(0);
         // The values after id, type, x, y and style.
         station.attributes = tail(v, 5);
         station.setTile(in.getByte(2), in.getByte(3));
         GameRegistry.setStationStyle(in.getInt(0), in.getByte(4));
         GameMap.getInstance().updateUnit(station, false);
         break;
      case STATION_GONE:
         GameMap.removeUnit(GameRegistry.findStation(in.getInt(0)), null);
         GameRegistry.removeStation(in.getInt(0), null);
         break;
      case STATION_STYLE:
         GameRegistry.setStationStyle(in.getInt(0), in.getByte(1));
         break;
      case STAT:
         GameRegistry.applyStatChange(in.getInt(0), in.getByte(1), in.getInt(2));
         break;
      case CHARACTER_VALUE:
         GameRegistry.adjustCharacterValue(in.getInt(0), in.getByte(1), in.getInt(2));
         break;
      case SKILL_ROWS:
         GameRegistry.loadSlotBlock(true, 0, in, GameRegistry.skillList);
         // The first row is the basic attack.
         GameRegistry.basicAttack = (Property[])GameRegistry.skillList.elementAt(0);
         break;
      case SLOT_ROWS:
         // Only 0 selects lineList; any other value selects noteList.
         GameRegistry.loadSlotRows(true, in, in.getByte(0) == 0 ? GameRegistry.lineList : GameRegistry.noteList);
         break;
      case RESET:
         GameRegistry.resetState(in.getByte(0) != 0);
         break;
      case SKILL_DATA:
         Rules.loadData(false, in.getBytes(0));
         // A failure to store is ignored: the table is already loaded for this session, and only
         // the next session lacks the stored copy.
         try {
            StoreUtil.saveRecordAt(SKILL_STORE, 1, in.getBytes(0));
         } catch(Exception e) {
         }
         break;
      case RESULTS:
         // Whole rows after the key: 11 values give the key and 2 rows. Values left over past the
         // last whole row are not read.
         Rules.mergeItems(in.getShort(0), Draw.collectRows((v.size() - 1) / 5, 5, 1, v, new Vector()));
         break;
      case RESULT:
         Rules.executeItem(Draw.readElementsFromVector(5, 0, v));
         break;
      case ROUTE:
         // 8 values give 2 hops. Values left over past the last whole row are not read.
         GameRegistry.localPlayer.queue = Draw.collectRows(v.size() / 4, 4, 0, v, new Vector());
         GameRegistry.localPlayer.advanceRoute();
         break;
      case PET:
         Creature pet = new Creature(in.getInt(0), 0, in.getInt(1), 0);
         pet.attributes = tail(v, 2);
         GameRegistry.itemList.addElement(pet);
         GameRegistry.attachFirstEquipment();
         break;
      case BAG_ITEM:
         Subscriber item = GameRegistry.addItem(in.getInt(0), in.getInt(1), in.getString(2), GameRegistry.bagList);
         // Like a slot block's row, the row ends in a number holding the time of its last use.
         item.attributes = new Property[v.size() - 2];
         System.arraycopy(Draw.readElementsFromVector(v.size() - 3, 3, v), 0, item.attributes, 0, v.size() - 3);
         item.attributes[v.size() - 3] = new NumberItem(0L);
         break;
      case TEXT:
         MapScreen.addMessage(in.getString(0), true);
         break;
      // Other ids, ACK among them, are dropped.
      default:
         break;
      }
   }

   /** The values from index from on, as a new vector. */
   private static Vector tail(Vector values, int from) {
      // With 10 values, from 6 gives the last 4.
      return Draw.copyRange(values.size() - from, from, values, new Vector());
   }
}
