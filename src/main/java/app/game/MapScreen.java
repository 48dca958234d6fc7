/*
 * Represents the local player's unit on the map. It reads its stats from fixed attribute slots,
 * turns taps, number keys and queued routes into local path moves or network messages, and draws
 * rising status messages above itself. recordPath is the shared check for local moves; it stores
 * the path cost that updateBonus turns into progress, and cancelPath and stopAndClear reset that
 * cost. Routes wait in queue; advanceRoute starts each step and keeps it in pendingSteps, which
 * stopAndClear compares with the tile on arrival. All instances share the static state, such as
 * the message lists and the busy and locked flags, and cinitclone resets it.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapScreen extends Unit {

   /**
    * Maps ids to units; registerScreen keeps the first unit stored for an id.
    */
   public static KeyedCache screenTable;
   public static MapUnit currentPanel;
   public static int turn;
   /**
    * messages and messageTimers run in parallel: the timer at an index holds the rise offset of
    * the message at the same index.
    */
   public static Vector messages;
   public static Vector messageTimers;
   public static boolean visible;
   public static boolean dirty;
   public static boolean soundOn;
   public static int globalFlags;
   public static short state2;
   public static short lastIndex;
   public static int[] hostileTypes;
   public static int maxCount;
   public static int counter;
   public static int score;
   /**
    * The queue step that advanceRoute most recently started; stopAndClear reads indexes 0 to 3 as
    * key, x, y and a flag that asks for a follow-up message.
    */
   public static Property[] pendingSteps;
   public static volatile boolean busy;
   public static volatile boolean paused;
   public static volatile boolean locked;
   /**
    * Pending route steps, each a Property array whose first three entries are key, x and y; null
    * when no route is queued.
    */
   public Vector queue;
   /**
    * Path length from the last recordPath call; updateBonus divides by it.
    */
   public int cost;
   /**
    * Station id that stopAndClear handles once the queue is empty.
    */
   public int pendingId;
   public short mode2;

   static {
      Static.regClass(21);
      cinitclone();
   }


   public MapScreen(int tileX, int tileY, byte direction, int look, int offset, int level, int mapId, String name) {
      super(tileX, tileY, direction, look, offset, level, mapId, name);
      this.mode2 = (short)0;
      this.cost = 0;
      this.pendingId = 0;
      Resources.loadSpriteData();
      this.mode = 1;
      this.textColor = Strings.paletteColors[3];
   }

   public static void registerScreen(int id, Unit unit) {
      // Id 0 is ignored and an id already present is never overwritten; a null unit stores
      // GameRegistry.localPlayer instead.
      if(id != 0) {
         if(screenTable.get(id) == null) {
            if(unit != null) {
               screenTable.put(id, unit);
            } else {
               screenTable.put(id, GameRegistry.localPlayer);
            }

         }
      }
   }

   public static void addMessage(String text, boolean allowDuplicate) {
      // When duplicates are not allowed, an equal text already waiting is enough to drop the new
      // one.
      if(!allowDuplicate) {
         for(int index = 0; index < messages.size(); ++index) {
            if(((String)messages.elementAt(index)).equals(text)) {
               return;
            }
         }
      }

      messages.addElement(text);
      // Each message gets its own timer starting at 0, added at the same index so the two lists
      // stay aligned.
      messageTimers.addElement(new IntProperty(0));
   }

   public static void setGlobalFlag(int flag, boolean on) {
      if(on) {
         // Sets or clears the bits of flag; e.g. flags 5 with flag 4 turned off gives 1.
         globalFlags |= flag;
      } else {
         globalFlags &= ~flag;
      }
   }

   /**
    * Runs from the static initializer after the class is registered and puts every static field
    * back to its starting value.
    */
   public static void cinitclone() {
      globalFlags = 0;
      state2 = 0;
      busy = false;
      paused = false;
      visible = false;
      dirty = true;
      locked = false;
      soundOn = false;
      turn = 0;
      lastIndex = -1;
      screenTable = new KeyedCache();
      currentPanel = null;
      maxCount = 0;
      counter = 0;
      score = 0;
      messages = new Vector();
      messageTimers = new Vector();
      pendingSteps = null;
   }

   @Override
   public byte getLayer() {
      // Attribute 6 is divided by ten, so 37 gives layer 3.
      return (byte)(this.getAttribute(6) / 10);
   }

   @Override
   public boolean drawTile(Graphics graphics, int x, int y, int width, int height) {
      return false;
   }

   /**
    * Returns true only when the unit is not disabled, the game is not busy, key is in the player's
    * key group (key / 100, so 1203 and 1250 match) and moveToCell finds a route with a positive
    * cost. Each failure except the disabled case shows its own message.
    */
   public boolean recordPath(int key, int x, int y) {
      boolean result = true;
      int playerKey = GameMap.getInstance().playerKey;
      if(!this.isDisabled(true)) {
         if(busy) {
            Background.showMessage(Strings.messages[594]);
            result = false;
         } else if(playerKey / 100 == key / 100) {
            // The cost is stored before it is checked, so a failed attempt also overwrites it.
            this.cost = super.moveToCell((byte)x, (byte)y, (byte)-1);
            if(this.cost > 0) {
               return result;
            }

            Background.showMessage(Strings.messages[76]);
            result = false;
         } else {
            Background.showMessage(Strings.messages[369]);
            result = false;
         }
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public boolean followPath(int step) {
      // A disabled unit drops both its current path and any queued route.
      if(this.isDisabled(false)) {
         this.cancelPath(false);
         this.queue = null;
         return false;
      } else if(super.followPath(step)) {
         this.updateBonus();
         return true;
      } else {
         return false;
      }
   }

   public boolean tryItem(int key) {
      boolean result = false;
      if(key == 0) {
         result = false;
      } else if(Draw.isArrowKey(key) && (this.isDisabled(true) || this.hasFlag(4))) {
         result = false;
      } else {
         short speed = this.getSpeed();
         result = this.tryMove(key, true, true, speed, speed);
      }

      return result;
   }

   @Override
   public void clearDestinations(boolean reset) {
      super.clearDestinations(reset);
      // A full reset also cancels the current command and clears this unit's Rules state.
      if(reset) {
         this.cancelCommand(0);
         Rules.resetState(this);
      }

   }

   public void updateBonus() {
      GridMenu menu = (GridMenu)Game.getInstance().findWidget(3013);
      // When menu 3013 is shown, the bar in cell 1 is set to the share of the path already walked,
      // times ten: cost 20 with 5 steps left gives 15 * 100 / 20 * 10 = 750.
      if(menu != null && menu.isVisible()) {
         ((TextItem)menu.cellAt(1)).barValue = (this.cost - super.path.size()) * 100 / this.cost * 10;
      }

   }

   @Override
   protected boolean showsMarker() {
      return false;
   }

   @Override
   public String getLabel() {
      return super.getAttributeName(4);
   }

   @Override
   public String getDescription() {
      return super.getAttributeName(42);
   }

   @Override
   protected String buildLabel(Unit unit, Graphics graphics, int x, int y) {
      // The label shows the size of GameRegistry.extraList over a fixed 9, e.g. "4/9", drawn so
      // that its right edge sits at x.
      StringBuffer buffer = Draw.appendLong(null, GameRegistry.extraList.size());
      Draw.appendString(buffer, "/");
      Draw.appendLong(buffer, 9L);
      String text = buffer.toString();
      Draw.drawColoredText(graphics, text, x - Strings.font.stringWidth(text), y, this.textColor);
      text = buffer.toString();
      return text;
   }

   @Override
   protected MapUnit getNextTarget() {
      MapUnit next;
      // Action type 5 uses the fixed target and sets lastState to 1. Otherwise the parent's choice
      // stands only while lastState is 2, and the selection is used in every other case.
      if(super.actionType == 5) {
         lastState = (byte)1;
         next = this.target;
      } else {
         next = super.getNextTarget();
         if(super.lastState != 2) {
            next = super.selected;
         }
      }

      return next;
   }

   @Override
   public void updateSprite(int offset, int look) {
      super.updateSprite(offset, look);
      Game.getInstance().showStatus();
   }

   @Override
   public int getMaxHp() {
      return this.getIntAttribute(11);
   }

   @Override
   public int getHp() {
      return this.getIntAttribute(10);
   }

   @Override
   public byte getSide() {
      return (byte)1;
   }

   @Override
   public int getMpRegen() {
      return this.getShortAttribute(46);
   }

   public boolean syncTarget(boolean apply) {
      // Reports whether the target tile differs from the unit's tile; with apply it also moves the
      // target onto that tile.
      if(targetX == tileX && targetY == tileY) {
         return false;
      } else {
         if(apply) {
            targetX = tileX;
            targetY = tileY;
         }

         return true;
      }
   }

   @Override
   public int getMaxMp() {
      return this.getIntAttribute(13);
   }

   @Override
   public int getHpRegen() {
      return this.getShortAttribute(45);
   }

   @Override
   protected void drawText(Graphics graphics, String text, int x, int y) {
      // Colour index 0 draws with shadow colour 0; higher indexes cycle through flagColors from
      // its start, so index 1 uses flagColors[0].
      if(colorIndex == 0) {
         Draw.drawShadowText(graphics, text, x, y, this.textColor, 0);
      } else {
         Draw.drawShadowText(graphics, text, x, y, this.textColor, Strings.flagColors[(colorIndex - 1) % Strings.flagColors.length]);
      }

   }

   @Override
   public int getDefense() {
      return this.getAttribute(5);
   }

   @Override
   public int getTargetFor(int action) {
      if(this.isMobile()) {
         // budget starts at getElapsed minus the sprite's frame tick minus one; each queued action
         // then adds its sprite's frame duration less the budget it was queued with.
         int budget = this.getElapsed() - super.sprite.getFrameTick() - 1;

         for(int index = super.queuedActions.size() - 1; index >= 0; --index) {
            // Each entry packs budget * 10000 + action, so 30012 holds action 12 queued with
            // budget 3; an action code must stay below 10000 to decode this way.
            int queued = ((IntProperty)super.queuedActions.elementAt(index)).value;
            budget += super.sprite.getFrameDuration(this.getSpriteFor(queued % 10000)) - queued / 10000;
         }

         // A new action is queued only while the total budget is below its own frame duration and
         // the unit is not disabled; the step limit is returned either way.
         if(budget < super.sprite.getFrameDuration(this.getSpriteFor(action)) && !this.isDisabled(false)) {
            super.queuedActions.addElement(new IntProperty(budget * 10000 + action));
         }

         return this.getMaxSteps(action);
      } else {
         return -1;
      }
   }

   public byte getMaxCost() {
      return this.getAttribute(48);
   }

   @Override
   public String getLabel2() {
      return this.getAttributeName(38);
   }

   @Override
   public short getArmor() {
      return this.getShortAttribute(14);
   }

   @Override
   public int getFlags() {
      return this.getIntAttribute(33);
   }

   @Override
   public int getNoTarget() {
      return this.getAttribute(39);
   }

   @Override
   protected void checkBounds() {
      // Reaching a bound runs followPath(-1), which also cancels the path if the unit is disabled.
      this.followPath(-1);
   }

   @Override
   protected void afterMove() {
      super.afterMove();
      // The arrival message is held back while the game is busy.
      if(!busy) {
         Background.showMessage(Strings.messages[117]);
      }

   }

   @Override
   public void draw(Graphics graphics) {
      int count = messages.size();
      if(count > 0) {
         int screenX = GameMap.getInstance().toScreenX(super.pixelX);
         int screenY = GameMap.getInstance().toScreenY(super.pixelY);
         Draw.saveClip(graphics);
         // Messages are clipped to a 200 by 80 box centred on the unit, with its bottom edge 20
         // pixels above the unit.
         graphics.setClip(screenX - 100, screenY - 20 - 80, 200, 80);
         int lastOffset = 0;
         int index = 0;

         while(index < count) {
            String text = (String)messages.elementAt(index);
            IntProperty timer = (IntProperty)messageTimers.elementAt(index);

            // a leading digit selects the palette color, otherwise color 3
            int paletteIndex;
            try {
               paletteIndex = Integer.parseInt(text.substring(0, 1));
            } catch (Exception e) {
               paletteIndex = 3;
            }

            int elapsed = timer.getValue();
            // remaining is the distance still to rise before a ceiling of twice lineHeight plus
            // 80.
            int remaining = Strings.lineHeight * 2 + 80 - elapsed;
            // When the previous message has not yet climbed past twice lineHeight, a message whose timer
            // is still zero waits, so new messages leave one at a time instead of overlapping.
            if(lastOffset != 0 && lastOffset <= Strings.lineHeight * 2) {
               if(elapsed == 0) {
                  break;
               }
            } else {
               // The step grows with the number of messages: up to 5 messages divide remaining by
               // 11, and 14 or more divide it by 1. With lineHeight 10, elapsed 0 and 3 messages,
               // the timer gains 100 / 11 + 0 = 9.
               int speed = count > 14?14:count;
               speed = speed > 5?speed - 4:0;
               timer.value = remaining / (11 - speed) + remaining % 2 + timer.value;
            }

            lastOffset = timer.getValue();
            int halfWidth = Strings.font.stringWidth(text) >> 1;
            // Each message is drawn its timer offset higher than 20 pixels above the unit, in the
            // palette colour read earlier.
            Draw.drawShadowText(graphics, text, screenX - halfWidth, screenY - lastOffset - 20, Strings.paletteColors[paletteIndex], 0);
            // A message is dropped once it has risen past lineHeight plus 80; index and count step back
            // together so the element that slides into this slot is not skipped.
            if(lastOffset > Strings.lineHeight + 80) {
               messages.removeElement(text);
               messageTimers.removeElement(timer);
               --count;
               --index;
            }

            ++index;
         }

         Draw.restoreClip(graphics);
      }

      // Messages are drawn first, then the unit itself through the parent.
      super.draw(graphics);
   }

   @Override
   public byte getWaitTicks() {
      return this.getAttribute(22);
   }

   @Override
   public boolean isInMapList() {
      return true;
   }

   @Override
   public int getMp() {
      return this.getIntAttribute(12);
   }

   @Override
   public int getTypeId() {
      return this.getIntAttribute(44);
   }

   @Override
   public boolean isDisabled(boolean notify) {
      // Message 12 is shown only for a disabled unit with notify; a usable unit returns false with
      // no message.
      if(!super.isDisabled(notify)) {
         return false;
      } else {
         if(notify) {
            Background.showMessage(Strings.messages[12]);
         }

         return true;
      }
   }

   @Override
   public int getVision() {
      return this.getIntAttribute(3);
   }

   @Override
   public int getMapId() {
      return this.getIntAttribute(2);
   }

   @Override
   public AnimatedSprite getCommandSprite() {
      // Action type 5 shows Rules.castEffect in place of the parent's command sprite.
      return actionType == 5?Rules.castEffect:super.getCommandSprite();
   }

   public boolean tryAction(int key, int x, int y, int delay) {
      boolean result = false;
      // A disabled unit returns true without sending anything or moving.
      if(this.isDisabled(true)) {
         result = true;
      } else {
         boolean sent;
         // A key from another key group goes out through ValueStore as message 1145 with subtype
         // 0, the key and the tile, and counts as sent. A key from the player's own group is
         // handled locally by recordPath.
         if(key / 100 != GameMap.getInstance().playerKey / 100) {
            GameScreen.startTimer(true, false);
            ValueStore.getInstance().sendMessage(1145, new ByteValue((byte)0), new IntProperty(key), new ByteValue((byte)x), new ByteValue((byte)y));
            sent = true;
         } else {
            sent = false;
            if(this.recordPath(key, x, y)) {
               Game.getInstance().setActive(true);
            }
         }

         // A zero delay sets Background to mode 0, a positive delay is applied as is, and a
         // negative one leaves Background alone. The result is always whether a message was sent.
         if(delay == 0) {
            Background.setMode(0);
            result = sent;
         } else {
            result = sent;
            if(delay > 0) {
               Background.setDelay(delay);
               result = sent;
            }
         }
      }

      return result;
   }

   public void moveTo(int x, int y, boolean snapToOrder) {
      byte type = this.kind;
      Cell goal = new Cell(x, y);
      // A blocked goal is pulled back along a route from the current tile: cells are dropped from
      // its end until one is free for this unit's kind or the route runs out.
      if(GameMap.getInstance().isBlocked(type, x, y)) {
         Cell start = new Cell(this.tileX, this.tileY);
         Vector route = PathFinder.getInstance().findPath((byte)2, start, goal, 4096);
         if(route != null) {
            while(route.size() > 0 && GameMap.getInstance().isBlocked(type, goal.x, goal.y)) {
               goal = (Cell)route.lastElement();
               route.removeElement(goal);
            }
         }
      }

      // Snaps to the first open order (order[7] is 0) lying fewer than 3 tiles away on both axes;
      // e.g. goal (10,10) snaps to an order at (12,8) but not to one at (13,10).
      if(snapToOrder && GameRegistry.orderList != null && GameRegistry.orderList.size() > 0) {
         int count = GameRegistry.orderList.size();

         for(int index = 0; index < count; ++index) {
            Property[] order = (Property[])GameRegistry.orderList.elementAt(index);
            if(order[7].getValue() == 0) {
               ByteValue orderX = (ByteValue)order[3];
               ByteValue orderY = (ByteValue)order[4];
               if(Math.abs(orderX.value - goal.x) < 3 && Math.abs(orderY.value - goal.y) < 3) {
                  goal.x = orderX.value;
                  goal.y = orderY.value;
                  // When that order's field 5 is 0 and its station exists, an action of type 1 on
                  // the station starts as well.
                  if(order[5].getValue() == 0) {
                     Station station = GameRegistry.findStation(order[0].getValue());
                     if(station != null) {
                        this.startAction(1, station, null);
                     }
                  }
                  break;
               }
            }
         }
      }

      // The player's own key is passed, so recordPath always treats this as a local move.
      this.recordPath(GameMap.getInstance().playerKey, goal.x, goal.y);
   }

   @Override
   protected boolean canMove() {
      return true;
   }

   @Override
   public void refresh() {}

   @Override
   public boolean isUsable() {
      return true;
   }

   /**
    * Stores the value in attribute 11, the slot getMaxHp reads, and refreshes the game display.
    */
   @Override
   public void onHealthChanged(int value) {
      ((Property)super.attributes.elementAt(11)).setValue(value);
      Game.getInstance().refresh();
   }

   /**
    * Stores the value in attribute 14, the slot getArmor reads.
    */
   @Override
   public void onAction(int value) {
      ((Property)super.attributes.elementAt(14)).setValue(value);
      Game.getInstance().refresh();
   }

   @Override
   public void onTurnStart() {
      this.setTextColor(Strings.paletteColors[3]);
   }

   @Override
   public void onMoved(int x, int y) {
      super.onMoved(x, y);
      // The unit is registered with GameMap again once it stands on the new tile.
      GameMap.getInstance().registerUnit(this);
   }

   @Override
   public void setCurrentMp(int value) {
      ((Property)super.attributes.elementAt(12)).setValue(value);
      // Flag 32: mp changed, for the mp potion.
      super.setFlag(32, true);
      Game.getInstance().refresh();
   }

   @Override
   public void onEvent(int type, int value) {
      // Only negative event types are handled; their value goes to processEvent.
      if(type < 0) {
         this.processEvent(value, true);
      }

   }

   @Override
   public boolean cancelPath(boolean notify) {
      // Nothing is reset when the parent had no path to cancel.
      if(!super.cancelPath(notify)) {
         return false;
      } else {
         this.cost = 0;
         super.actionType = 0;
         pendingSteps = null;
         // With notify the queued route is dropped as well, and message 77 shows only while the
         // game is pending.
         if(notify) {
            if(Game.getInstance().isPending()) {
               Background.showMessage(Strings.messages[77]);
            }

            this.queue = null;
         }

         Game.getInstance().setActive(false);
         locked = false;
         return true;
      }
   }

   public boolean canPlace(Property[] items, boolean notify) {
      boolean result = false;
      // canUse runs first. For actions other than type 5 with a unit selected, the selection must
      // also be attackable and within reach of the item's damage limit; with nothing selected,
      // only canUse decides.
      if(!this.canUse(items, notify)) {
         return result;
      } else {
         if(Rules.getActionType(items) != 5 && super.selected != null) {
            if(!Rules.canAttack(items, super.selected, notify)) {
               return result;
            }

            if(!GameMap.canReach(super.selected, GameRegistry.localPlayer, Rules.getDamageLimit(items))) {
               if(notify) {
                  Rules.showMessage(Strings.messages[15]);
               }

               return result;
            }
         }

         return true;
      }
   }

   public boolean canUse(Property[] items, boolean notify) {
      boolean result = false;
      // Checks run in order and the first failure returns false; with notify, each check shows its
      // own message.
      if(this.isDisabled(notify)) {
         return result;
      } else if(super.hasFlag(4)) {
         if(notify) {
            Rules.showMessage(Strings.messages[71]);
         }

         return result;
      } else if(!Rules.checkNotSealed(items, notify)) {
         return result;
      } else if(!Rules.checkStats(this, items, notify)) {
         return result;
      } else if(!Rules.checkRequirements(this.mode2, items, notify)) {
         return result;
      } else {
         return true;
      }
   }

   /**
    * A tap on the tile of a unit the player may target (canTarget) selects it, and the tap goes
    * no further.
    */
   public boolean pickTarget(int x, int y) {
      Vector units = GameMap.getInstance().units;
      for(int i = units.size() - 1; i >= 0; --i) {
         MapUnit unit = (MapUnit)units.elementAt(i);
         // Units are searched from the end of the list, so the matching unit with the highest
         // index is selected.
         if(unit != this && unit.tileX == x && unit.tileY == y && canTarget(this, unit, false)) {
            setSelected(unit);
            return true;
         }
      }

      return false;
   }

   /**
    * The number keys 1 to 7 cast the skill rows of GameRegistry.skillList, in their order.
    */
   public boolean castKey(int keyCode) {
      // slot is the distance from keyCodes[10]; keys past keyCodes[18], or beyond the size of the
      // skill list, do nothing.
      int slot = keyCode - Strings.keyCodes[10];
      if(slot >= 0 && slot < GameRegistry.skillList.size() && keyCode <= Strings.keyCodes[18]) {
         this.castSkill((Property[])GameRegistry.skillList.elementAt(slot));
         return true;
      }

      return false;
   }

   /**
    * Casts a skill at the selection when canPlace, the effect it needs (Rules.checkCost) and its
    * cooldown (Rules.isReady) allow it: a dash goes through Rules.handleMove, any other skill starts
    * with Rules.processTurn and is sent as 1041, as Account.useItem sends an item.
    */
   public boolean castSkill(Property[] skill) {
      MapUnit target = super.selected;
      if(!this.canPlace(skill, true) || !Rules.checkCost(this, target, skill, true) || !Rules.isReady(skill, true)) {
         return false;
      }

      if(!Rules.handleMove(this, target, skill)) {
         Rules.processTurn(this, target, skill);
         // Skills whose fourth property is a ByteValue are sent with type 1 and all others with
         // type 2, from the unit's current tile.
         Rules.sendAction(skill[3] instanceof ByteValue ? 1 : 2, this, target, skill[1].getValue(), skill[2].getValue(), this.tileX, this.tileY);
      }

      return true;
   }

   @Override
   public void stopAndClear() {
      super.stopAndClear();
      this.cost = 0;
      int queued;
      if(this.queue != null) {
         queued = this.queue.size();
      } else {
         queued = 0;
      }

      // With no route left and the game not busy, the game goes inactive; message 76 is shown
      // first if turn is at most 0 and the game is pending.
      if(!busy && queued == 0) {
         if(turn <= 0 && Game.getInstance().isPending()) {
            Background.showMessage(Strings.messages[76]);
         }

         Game.getInstance().setActive(false);
      }

      locked = false;
      if(queued > 0) {
         // The unit must stand on the tile of pendingSteps and that step must be in the player's
         // key group; otherwise the route is dropped.
         if(pendingSteps != null && GameMap.getInstance().playerKey / 100 == pendingSteps[0].getValue() / 100 && super.tileX == pendingSteps[1].getValue() && super.tileY == pendingSteps[2].getValue()) {
            // A step flag of 1 sends message 1145 with subtype 3 and the next queued step's key,
            // then starts the timer.
            if(pendingSteps[3].getValue() == 1) {
               Property[] step = (Property[])this.queue.elementAt(0);
               ValueStore.getInstance().sendMessage(1145, new ByteValue((byte)3), (IntProperty)step[0]);
               GameScreen.startTimer(true, false);
            }
         } else {
            pendingSteps = null;
            this.queue = null;
         }
      } else if(this.queue != null && this.pendingId != 0) {
         Station station = GameRegistry.findStation(this.pendingId);
         if(station != null) {
            if(station.getCount() > 0) {
               GameRegistry.localPlayer.startAction(1, station, null);
            } else {
               GameMap.removeUnit(station, null);
            }

            this.pendingId = 0;
            this.queue = null;
         }
      }

   }

   /**
    * Starts the next queued step after an arrival. The step is removed and kept in pendingSteps
    * only when recordPath produced a path; otherwise the route is dropped with message 77, and an
    * empty queue becomes null.
    */
   public void advanceRoute() {
      if(this.queue != null) {
         if(this.queue.size() == 0) {
            this.queue = null;
         } else {
            Property[] step = (Property[])this.queue.elementAt(0);
            this.recordPath(step[0].getValue(), step[1].getValue(), step[2].getValue());
            if(super.path == null) {
               Background.showMessage(Strings.messages[77]);
               this.queue = null;
            } else {
               pendingSteps = step;
               this.queue.removeElementAt(0);
               Game.getInstance().setActive(true);
            }
         }
      }

   }

   public boolean canEnter(boolean checkPending) {
      // Action type 6 always refuses. With checkPending, a pending game accepts; otherwise entry
      // is refused only while a path exists and locked is false.
      if(super.actionType == 6) {
         return false;
      } else if(checkPending && Game.getInstance().isPending()) {
         return true;
      } else {
         return super.path != null && !locked?false:true;
      }
   }

   /**
    * Stores the value in attribute 33, the slot getFlags reads.
    */
   @Override
   protected void onFlagChange(int value) {
      ((Property)super.attributes.elementAt(33)).setValue(value);
   }

   /**
    * Stores the value in attribute 10, the slot getHp reads.
    */
   @Override
   public void setCurrentHealth(int value) {
      ((Property)super.attributes.elementAt(10)).setValue(value);
      // Flag 16: hp changed, so Rules.autoUseItems checks the hp potion on the next frame.
      super.setFlag(16, true);
      Game.getInstance().refresh();
   }

   /**
    * Stores the value in attribute 13, the slot getMaxMp reads.
    */
   @Override
   public void setMaxMp(int value) {
      ((Property)super.attributes.elementAt(13)).setValue(value);
      Game.getInstance().refresh();
   }

   @Override
   public void updateVisibility() {
      addRadarMarker(this.getMapId(), -2, this.tileX, this.tileY);
   }

   @Override
   protected boolean isVisible() {
      return true;
   }

   @Override
   protected void notifyController() {
      Background.setDelay(20);
      Game.getInstance().refresh();
      Game.getInstance().showDialog(null, null);
      // autoAttack is cleared here, so slot 0 opens once for each time the flag is set.
      if(super.autoAttack) {
         super.autoAttack = false;
         NetworkManager.openSlot(0, false, this);
      }

   }

   @Override
   public boolean setCommand(MapUnit unit, int key, int commandState, int spriteId, Property[] items) {
      if(items == null) {
         // With no items given, the key is looked up in the skill list, and a key with no skill
         // row refuses the command.
         items = GameRegistry.findSlotInList(key, GameRegistry.skillList);
         if(items == null) {
            return false;
         }
      }

      return super.setCommand(unit, key, commandState, spriteId, items);
   }
}
