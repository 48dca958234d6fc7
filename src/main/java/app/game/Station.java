package app.game;

/**
 * A station on the map, an NPC or object the player walks up to. Stations are kept in
 * GameRegistry.stationList and found by their map id.
 */
public class Station extends MapUnit {
   public static int commandId;
   public static long timestamp;
   // The args of a pending station command; cleared whenever a unit is selected.
   public static Property[] payload;
   public byte style;

   static {
      // The class registers under index 20. cinitclone puts the statics back to their start
      // values.
      Static.regClass(20);
      cinitclone();
   }

   public Station(int type) {
      // Every station is created at 0, 0 and then switched to mode 8.
      super(0, 0, (byte)0, type, 0, 0);
      this.mode = 8;
   }

   public static void cinitclone() {
      commandId = 0;
      timestamp = 0L;
      payload = null;
   }

   // A station with nothing left is taken off the map when the player arrives (MapScreen.stopAndClear).
   public int getCount() {
      return this.getIntAttribute(1);
   }

   public void onUpdate() {
      this.refresh();
   }
}
