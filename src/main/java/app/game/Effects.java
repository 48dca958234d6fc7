package app.game;

/**
 * Effect sprites of the map units: the slots of unit types 8 and 9, the animation chosen for a
 * state and facing, and what happens when the player reaches a target.
 */
public class Effects {
   private static Effects instance;

   public static Effects getInstance() {
      if(instance == null) {
         instance = new Effects();
      }

      return instance;
   }

   /**
    * The sheet is id / 10000 * 10000 and the animation (id % 10000) / 10, as in
    * MapUnit.createDirectionSprite. A looping slot runs until it is dropped, otherwise it plays once.
    */
   public static AnimatedSprite openSlot(int id, boolean loop, MapUnit owner) {
      AnimatedSprite sprite = AnimatedSprite.create(id / 10000 * 10000, id % 10000 / 10);
      sprite.start(loop?999000:1000);
      return sprite;
   }

   public static AnimatedSprite createSlot(int id, MapUnit owner) {
      return openSlot(id, false, owner);
   }

   /**
    * Each state has three animations: facing down (0), sideways (1 and 3) and up (2). Facing 1 is
    * the mirrored side, as for the trail sprite in Unit.initPath.
    */
   public static int lookupValue(int state, int facing, AnimatedSprite sprite) {
      if(sprite != null) {
         sprite.setFlag(2, facing == 1);
      }

      return state * 3 + (facing == 3?1:facing);
   }

   /**
    * Reaching a target selects it; what the selection opens comes from the server.
    */
   public boolean handleEntity(MapUnit target) {
      if(target == null) {
         return false;
      }

      MapUnit.setSelected(target);
      return true;
   }
}
