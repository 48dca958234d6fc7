package app.game;

import java.util.Vector;

/**
 * Units given back when they are removed or reused wait in pendingEntries until the lists are
 * rebuilt (GameRegistry resets it).
 */
public class ObjectPool {
   private static ObjectPool instance;
   public Vector pendingEntries = new Vector(5);

   public static ObjectPool getInstance() {
      if(instance == null) {
         instance = new ObjectPool();
      }

      return instance;
   }

   // The unit stops its action and path; with clear its display queues are emptied as well.
   public void release(MapUnit unit, boolean clear) {
      // The action ends before the path is cancelled.
      unit.endAction(-1);
      unit.cancelPath(false);
      if(clear) {
         unit.resetState();
      }

      // A unit released twice is held only once.
      if(!this.pendingEntries.contains(unit)) {
         this.pendingEntries.addElement(unit);
      }
   }
}
