/*
 * Creature is a map unit whose stats are stored in a vector of Property entries at fixed indices,
 * and its getters and setters read and write those slots. Each update runs the base update and
 * then either the state-4 handling in tryStartAction or the pending action. tryMoveTo and
 * moveTowards both pick a tile near a target through Unit.tryDirection: tryMoveTo walks there or
 * snaps onto it, while moveTowards always snaps. Drawing and movement both depend on canMove,
 * which checks Hud.hudState and whether the creature's type matches the local player's map id.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Creature extends MapUnit {
   public static short defaultValue;
   public Unit mount = null;

   static {
      Static.regClass(13);
      initDefaults();
   }

   /**
    * Position and direction start at zero; look and level go to the superclass; id is kept in the
    * mapId field.
    */
   public Creature(int id, int level, int look, int hatId) {
      super(0, 0, (byte)0, look, 0, level);
      this.mapId = id;
      this.mode = 2;
      this.textColor = Strings.paletteColors[0];
   }

   // Takes the creature off the map's unit list once it is idle in state 4 and flag 1 is set.
   private boolean tryStartAction() {
      boolean started = true;
      if(this.state == 4 && !this.isAnimating() && this.hasFlag(1)) {
         GameMap.getMap().updateUnit(this, true);
      } else {
         started = false;
      }

      return started;
   }

   public static void initDefaults() {
      defaultValue = 10000;
   }

   @Override
   public void update() {
      super.update();
      // tryStartAction can change map state, so it must run first; runAction is reached only when
      // it returns false and an action is pending.
      if(!this.tryStartAction() && this.actionType != 0) {
         this.runAction();
      }

   }

   @Override
   public void setCurrentHealth(int value) {
      ((Property)this.attributes.elementAt(14)).setValue(value);
   }

   @Override
   public void onHealthChanged(int value) {
      ((Property)this.attributes.elementAt(15)).setValue(value);
   }

   @Override
   public void setCurrentMp(int value) {
      ((Property)this.attributes.elementAt(16)).setValue(value);
   }

   @Override
   public void onSelectedChanged(boolean selected) {
      // Flag 1 changes on deselection, or when waitTicks is non-zero or the unit is disabled;
      // selecting an idle, enabled creature leaves the flag as it was.
      if(!selected || this.waitTicks != 0 || this.isDisabled(false)) {
         this.setFlag(1, selected);
      }

   }

   @Override
   public boolean isInMapList() {
      // If the registry has no character for this type, the result is false whatever the base
      // class would say.
      return GameRegistry.findCharacter(this.getType()) == null?false:super.isInMapList();
   }

   @Override
   public void updateVisibility() {}

   public void tryMoveTo(Unit target) {
      int range = 2;
      // Nothing happens while an action is pending or flag 2 is set.
      if(this.actionType == 0 && !this.hasFlag(2)) {
         byte targetTileX = target.tileX;
         byte targetTileY = target.tileY;
         byte kind = this.kind;
         byte direction = target.direction;
         if(target.autoAttack) {
            range = 3;
         }

         int destX = targetTileX;
         int destY = targetTileY;
         // The search range is 2, or 3 when the target auto-attacks; if no tile is found, the
         // destination stays the target's own tile.
         if(Unit.tryDirection(kind, targetTileX, targetTileY, direction, 0, range)) {
            destX = Unit.resultX;
            destY = Unit.resultY;
         }

         // The creature is already at the destination, so it does not move; state 1 is stopped.
         if(destX == this.tileX && destY == this.tileY) {
            if(this.state == 1) {
               this.stop();
            }

         } else {
            // Units outside the active list only attack when the target tile is passable and they are usable.
            if(!GameMap.getMap().units.contains(this)) {
               // Any failed check snaps the creature straight onto the destination tile and
               // returns without calling walkTo.
               if(!GameMap.getMap().isInBounds(destX, destY, 0, 0) || !this.isUsable() || !this.canMove()) {
                  this.setTile(destX, destY);
                  return;
               }
            } else if(!this.canMove()) {
               this.setTile(destX, destY);
               return;
            }

            this.walkTo(destX, destY, false, -1);
         }
      }

   }

   public byte getFacing2() {
      return this.getAttribute(5);
   }

   @Override
   public byte getSide() {
      // A mounted creature reports the mount's side.
      return this.mount != null?this.mount.getSide():super.getSide();
   }

   @Override
   protected boolean canMove() {
      // For example, with hudState 1 every creature can move; with hudState 2 only the creature
      // whose type equals the local player's map id can.
      return this.getType() != GameRegistry.localPlayer.getMapId() && Hud.hudState >= 2?false:true;
   }

   /**
    * Hp, max hp, mp and max mp are int attributes 14 to 17, the same slots the matching setters
    * write.
    */
   @Override
   public int getHp() {
      return this.getIntAttribute(14);
   }

   @Override
   public int getMaxHp() {
      return this.getIntAttribute(15);
   }

   @Override
   public int getMp() {
      return this.getIntAttribute(16);
   }

   @Override
   public int getMaxMp() {
      return this.getIntAttribute(17);
   }

   @Override
   public int getHpRegen() {
      // Regen, defense, speed and mp regen are short attributes 11, 4, 8 and 12.
      return this.getShortAttribute(11);
   }

   @Override
   public int getDefense() {
      return this.getShortAttribute(4);
   }

   public short getSpeed2() {
      return this.getShortAttribute(8);
   }

   @Override
   public int getMpRegen() {
      return this.getShortAttribute(12);
   }

   @Override
   public String getName() {
     return this.getAttributeName(3);
   }

   public int getPrice() {
      return this.getAttribute(18);
   }

   public int getType() {
      // The type is compared with the local player's map id in canMove and in draw.
      return this.getIntAttribute(2);

   }

    @Override
    public int getMapId() {
        return this.getIntAttribute(0);
    }

   public String getDescription() {
      return this.getAttributeName(10);
   }

   @Override
   public int getVision() {
      return this.getIntAttribute(1);
   }

   public void moveTowards(Unit target) {
      byte kind = this.kind;
      byte targetTileX = target.tileX;
      byte targetTileY = target.tileY;
      byte direction = target.direction;

      int range;
      if(target.autoAttack) {
         range = 3;
      } else {
         range = 2;
      }

      // Falls back to the target's own tile when tryDirection finds no tile; the result is read
      // from the shared statics Unit.resultX and Unit.resultY, so it must be used right after
      // the call.
      if(Unit.tryDirection(kind, targetTileX, targetTileY, direction, 0, range)) {
         this.setTile(Unit.resultX, Unit.resultY);
      } else {
         this.setTile(target.tileX, target.tileY);
      }

   }

    // The tens digit of the kind code selects the category, starting at 10.
    public static String kindName(int kind) {
       // For example, kind 45 gives group 4 and the fourth name; kinds below 10 or above 99 index
       // outside the nine-entry array and throw.
       int group = kind / 10;
        return (new String[]{"灵长类", "四足兽", "精怪类", "肉食兽","飞虫类", "走禽类", "人型类", "四蹄类", "漂浮幽灵",})[group - 1];
    }

    public static Resources frameFor(Creature creature, int index) {
       if(creature != null) {
          // A non-null creature replaces the given index with its int attribute 9.
          index = creature.getIntAttribute(9);
       }

       return Subscriber.zoneForDefault(index);
    }

   @Override
   public void draw(Graphics g) {
      int screenX = GameMap.getMap().toScreenX(this.pixelX);
      // Higher tiles lift the sprite by their elevation.
      int screenY = GameMap.getMap().toScreenY(this.pixelY) - GameMap.getMap().getElevation(this.tileX, this.tileY);
      // This offset places the health bar, and the caption one font line above it.
      int height = this.sprite.getMinOffset();
      int nameOffset = Strings.fontHeight;
      if(this.canMove()) {
         this.drawBody(g, screenX, screenY);
      } else {
         this.drawSelection(g, screenX, screenY);
         this.fallbackSheet.draw(g, screenX - 18, screenY - 8, 0);
      }

      this.drawHealthBar(g, screenX - 11, screenY - height, 20, 4);
      // Setting bit 0 of hudState hides captions, except on the creature whose type matches the
      // local player's map id.
      if((Hud.hudState & 1) == 0 || this.getType() == GameRegistry.localPlayer.getMapId()) {
         super.drawCaption(g, screenX, screenY - height - nameOffset, screenY);
      }

      this.drawAll(g, screenX, screenY, height);
   }

   @Override
   public void setMaxMp(int value) {
      ((Property)this.attributes.elementAt(17)).setValue(value);
   }
}
