/*
 * Models a unit on the game map: tile and pixel position, a numeric state that picks its sprite
 * animation, a path, an action held in actionType, a pending command, and three overlay queues of
 * indicators, damage or text items and floating counters. Each tick update() runs tickAi (wait
 * countdown, regeneration), then updateQueues (ages the overlays), then updateBehavior, which
 * moves the state on through processQueue, advanceQueue and resolveCommand. Walking goes walkTo,
 * tryMove, tryAction, tryShift, tryMoveTo, with tryStep sidestepping a blocked straight move.
 * Statics shared by all units hold the selection, radar markers and cursor sprite, set up by
 * initStatics when the class loads.
 */
package app.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapUnit extends MapEntity {
    // --- Static fields ---
    public static Resources fallbackSheet;
    /**
     * The unit whose cursor is drawn. drawSelection and drawCaption compare map ids through
     * getSelectedId, which gives -1 when this is null, while isSelected compares by identity.
     */
    public static MapUnit selected;
    /**
     * Keyed by the map id written as a decimal string. Each value is a three-element Property
     * array of marker type, doubled tileX and doubled tileY, which addRadarMarker updates in place
     * once it exists.
     */
    public static Hashtable radarMarkers;
    /**
     * One sprite is shared by every unit, so drawSelection seeks its frame (0 for side 0, 1
     * otherwise) just before each paint.
     */
    public static AnimatedSprite cursorSprite;
    public static boolean cursorVisible;
    public static byte displayMode;
    /**
     * 0 draws names and captions as plain coloured text. Any other value adds a shadow from
     * flagColors[(colorIndex - 1) % flagColors.length], so 1 picks entry 0 and larger values wrap
     * past the end.
     */
    public static int colorIndex;
    /**
     * getNextTarget sets this to 2 when a command exists and to 3 when not. resolveCommand reads
     * it straight after that call and cleans up only for 1 or 2.
     */
    public static byte lastState;

    // --- Sprite and rendering ---
    private byte side;
    public AnimatedSprite sprite;
    /**
     * Extra sprites painted by drawSprite. findSprite and removeSprite match entries by resourceId
     * and animIndex.
     */
    public SpriteList spriteGroup;
    /**
     * Maps a travelling sprite's key to an int[5] of {x, y, key, step, arrived}. drawQueue moves x
     * and y with stepToward, and updateQueue drops the entry once arrived is 1 and the animation
     * has ended.
     */
    public KeyedCache positionTable;
    /**
     * An empty string means the label has not been fetched yet: drawLabel and drawCaption fill it
     * from getLabel on their first draw.
     */
    public String label = "";
    /**
     * Slot vector read by the typed getters. Each getter casts the slot's element to ByteValue,
     * TextValue, ShortAttribute or IntProperty, and returns 0 or null for a slot past the end.
     */
    public Vector attributes;
    /**
     * Pixels per step. walkTo passes it as both offsets and tryMove clamps them to the tile size;
     * runAction sets it to 2 once a move action arrives.
     */
    public short speed;
    /**
     * The layout depends on actionType. For 4 and 7, [0] and [1] are the goal tile and [2] a
     * message value. For 6, [0] is the steps left, [1] a direction code, [2] and [3] offsets, [4]
     * the final state and [5] the final direction or -1. For 3, [0] is the range; for 5, [15] is a
     * state.
     */
    public Property[] actionArgs;
    public MapUnit target;

    // --- Path and movement ---
    public Vector path;
    /**
     * Bit mask behind setFlag and hasFlag, separate from getFlags. Bit 4 makes tryAction report
     * success without moving and steers changeState toward 2. Bit 128 makes a side-0 unit
     * unusable, and bit 2 is checked on a creature in moveToCell.
     */
    private short flags;
    public int mapId;
    /**
     * Indicator queue: a delay counter followed by one or two sprites, as pushed by
     * addMoveIndicator, painted on the unit's anchor.
     */
    public Vector actionQueue;
    /**
     * Passed to isBlocked and findPath as the movement class. startAction(6) adds 100 and
     * endAction strips it again with % 100.
     */
    public byte kind;
    public int pixelX;
    /**
     * Each entry is an IntProperty holding tick * 10000 + state; processQueue consumes one per
     * call.
     */
    public Vector queuedActions;
    /**
     * 0 to 3 as produced by directionBetween: 1 and 3 horizontal, 0 and 2 vertical. tryAction
     * stores 0 for a +y shift, 2 for -y, 3 for -x and 1 for +x.
     */
    public byte direction;
    public int pixelY;
    /**
     * Elements are Object arrays; drawEffects paints and advances the sprite at index 7 when one
     * is present.
     */
    public Vector effects;
    /**
     * -1 means nothing is saved; the next change into state 0 restores the saved direction.
     */
    public byte savedDirection = -1;
    /**
     * -1 until the first changeState. 0 is idle and tryMoveTo sets 1. The states 2, 3, 4 and 9,
     * the even slots 20 to 60 and the mobile values (1000 to 1999, odd 21 to 61) drive
     * updateBehavior.
     */
    public int state;
    /**
     * Either empty or exactly five elements in the order setCommand adds them; the accessors read
     * it by index.
     */
    private Vector command;
    /**
     * Damage numbers and text pairs, each behind a delay counter, drawn 25 pixels above the anchor
     * with sprites fanned out.
     */
    private Vector displayItems;
    public byte targetX;
    public int textColor;
    /**
     * Stored in pairs: a data entry (a Property array while counting, then an IntProperty display
     * timer) followed by the number sprite.
     */
    private Vector floatingLabels;
    public byte targetY;
    /**
     * 0 means no action; startAction sets it and endAction returns it to 0.
     */
    public int actionType;
    /**
     * Compared against fixed values. 1 triggers Game and Rules side effects in several methods and
     * is cast to MapScreen in runAction. 8 skips regeneration, 64 is cast to Unit in moveToCell,
     * and 1024 draws a label in draw.
     */
    public byte mode;
    /**
     * walkTo sets this to the keyCodes index of the chosen straight step (2 to 5), or -1 before
     * the choice is made.
     */
    public byte facingDir;
    /**
     * Countdown before the unit is disabled. tickAi decrements it each tick, and updateFlags acts
     * only once it is 0 or less.
     */
    public byte waitTicks;
    public byte group;
    /**
     * continueMove decrements this for each step taken and resets it to 0 when the path ends.
     */
    public int moveCount;

    /**
     * look / 100000 selects the sprite source. Types 1 and 2 are layered units, 3 and 4 use a base
     * sheet, 7, 8 and 9 are special slots, and the two fixed ids load directly. For look = 312345,
     * the value is 3 and the base is 123 * 10000 = 1230000.
     */
    public MapUnit(int tileX, int tileY, byte direction, int look, int offset, int level) {
        this.attributes = new Vector();
        this.state = -1;
        this.textColor = Strings.paletteColors[0];
        this.path = null;
        this.mode = 0;
        this.facingDir = 0;
        this.flags = 0;
        this.command = new Vector();
        this.waitTicks = 0;
        this.displayItems = new Vector();
        this.actionQueue = new Vector();
        this.positionTable = new KeyedCache();
        this.queuedActions = new Vector();
        this.floatingLabels = new Vector();
        this.effects = new Vector();
        this.speed = 6;
        this.side = 1;
        this.group = 0;
        this.actionType = 0;
        this.actionArgs = null;
        this.target = null;
        this.spriteGroup = new SpriteList();
        // Every unit covers a single tile.
        this.spanX = 1;
        this.spanY = 1;
        this.tileX = (byte) tileX;
        this.tileY = (byte) tileY;
        this.direction = direction;
        int source = look / 100000;
        if (source != 1 && source != 2) {
            if (source == 4 || source == 3) {
                // For look = 445678 this is 45678 / 100 * 10000 = 4560000, and source 4 passes 0
                // where source 3 passes 1.
                int base = look % 100000 / 100 * 10000;
                if (source == 3) {
                    this.sprite = AnimatedSprite.createDefault(base, 1);
                } else {
                    this.sprite = AnimatedSprite.createDefault(base, 0);
                }
                if (this.sprite != null && source == 3) {
                    // A source-3 unit starts in state 1 facing direction 0, which also sets its
                    // first frame; a source-4 unit keeps state -1.
                    this.changeState(1, 0);
                }
            } else if (source == 7) {
                this.sprite = AnimatedSprite.load(look, "", 2);
            } else if (source == 8) {
                this.sprite = Effects.openSlot(look, true, null);
            } else if (look != 2010000 && look != 1110000) {
                if (source == 9) {
                    this.sprite = Effects.createSlot(look, null);
                }
            } else {
                this.sprite = AnimatedSprite.createDefault(look, 0);
                // The frame is set directly because no changeState runs for these ids.
                this.sprite.setFrame(0, 0);
            }
        } else {
            // For example, look = 1130000 gives idx 113, so the layer is 3 and typeBase(113) is
            // 100000.
            int idx = look / 10000;
            this.sprite = AnimatedSprite.createDefault(typeBase(idx), 1);
            // Scaling uses the source (1 or 2) and the last digit of idx.
            AnimatedSprite.scaleSlots(this.sprite, source, idx % 10);
            // Moves the unit from state -1 to idle 0, which sets the matching frame.
            this.stop();
        }
    }

    /**
     * Returns 0 to 3 based on the larger pixel axis: 1 or 3 for horizontal, 0 or 2 for vertical.
     * Ties go to horizontal. If one side is null, it returns the other side's direction byte, and -1
     * if both are null. Two units with the same map id also yield -1, because the comparison only
     * runs when the ids differ.
     */
    public static int directionBetween(MapUnit from, MapUnit to) {
        byte dir = -1;
        if (from == null) {
            if (to != null) {
                dir = to.direction;
            }
        } else if (to != null) {
            if (from.getMapId() != to.getMapId()) {
                // For from at (10, 10) and to at (40, 20): dx is 30 and dy is 10, so dy <= dx, and
                // from lies left of to, so the result is 1.
                int dx = Math.abs(from.pixelX - to.pixelX);
                int dy = Math.abs(from.pixelY - to.pixelY);
                // Distinct units on the same pixel face 0.
                if (dx == 0 && dy == 0) {
                    dir = 0;
                } else if (dy <= dx) {
                    if (from.pixelX < to.pixelX) {
                        dir = 1;
                    } else {
                        dir = 3;
                    }
                } else if (from.pixelY < to.pixelY) {
                    dir = 0;
                } else {
                    dir = 2;
                }
            }
        } else {
            dir = from.direction;
        }
        return dir;
    }

    /**
     * Builds an overlay sprite from a packed id: spriteId / 10000 * 10000 is the resource,
     * (spriteId % 10000) / 10 the base frame, and a last digit of 1 makes it face the other unit.
     * For 1230451 facing direction 1, the resource is 1230000, the base 45 and the frame 46, with
     * sprite flag 2 set. Direction 3 also uses base + 1 but without that flag. Ids below 10000
     * yield null, as does a failed create.
     */
    public static AnimatedSprite createDirectionSprite(int spriteId, MapUnit from, MapUnit to) {
        AnimatedSprite result;
        if (spriteId < 10000) {
            result = null;
        } else {
            AnimatedSprite created = AnimatedSprite.createDefault(spriteId / 10000 * 10000, 0);
            if (created != null) {
                int base = spriteId % 10000 / 10;
                int frame = base;
                // ids ending in 1 pick a frame facing the target
                if (spriteId % 10 == 1) {
                    switch (directionBetween(from, to)) {
                        case 0:
                            break;
                        case 1:
                            frame = base + 1;
                            created.setFlag(2, true);
                            break;
                        case 2:
                            frame = base + 2;
                            break;
                        case 3:
                            frame = base + 1;
                            break;
                        default:
                            frame = base;
                            break;
                    }
                }
                created.setFrame(frame, 0);
            }
            result = created;
        }
        return result;
    }

    /**
     * Tiles are stored doubled, so tile (5, 7) becomes (10, 14). Because the key is the map id,
     * there is one marker per unit id.
     */
    public static void addRadarMarker(int mapId, int markerType, int tileX, int tileY) {
        Property[] existing = (Property[]) radarMarkers.get("" + mapId);
        if (existing == null) {
            IntProperty prop1 = new IntProperty(markerType);
            IntProperty prop2 = new IntProperty(tileX * 2);
            IntProperty prop3 = new IntProperty(tileY * 2);
            radarMarkers.put("" + mapId, new Property[] { prop1, prop2, prop3 });
        } else {
            // The existing array is reused, so any holder of it sees the new values.
            existing[0].setValue(markerType);
            existing[1].setValue(tileX * 2);
            existing[2].setValue(tileY * 2);
        }
    }

    public static MapUnit getSelected() {
        return selected;
    }

    /**
     * Disables the unit through the hooks once the wait has run out. It passes the getFlags value
     * with bit 0x20 added to onFlagChange and then to applyFlags. It stores nothing itself, and
     * getFlags returns 0 in this class.
     */
    private void updateFlags() {
        if (this.waitTicks <= 0) {
            int oldFlags = this.getFlags();
            int newFlags = oldFlags | 0x20;
            this.onFlagChange(newFlags);
            this.applyFlags(oldFlags, newFlags);
        }
    }

    /**
     * Forwards straight to AnimatedSprite.setSlot; setSpriteOffset calls it with the unit's own
     * sprite.
     */
    public static void setFrame(AnimatedSprite s, int frameA, int frameB) {
        AnimatedSprite.setSlot(s, frameA, frameB);
    }

    /**
     * Changing the selection refreshes the HUD and redraws. Picking a unit also clears
     * Station.payload, while clearing the selection leaves it as it is.
     */
    public static void setSelected(MapUnit m) {
        selected = m;
        Game.getInstance().updateHud();
        Game.getInstance().refresh();
        if (selected != null) {
            Station.payload = null;
        }
    }

    /**
     * Each queue mixes three kinds of entry: an IntProperty delay counter, a AnimatedSprite animation, or
     * a Property[] text pair of {text, age}. Entries are advanced in place, so the loop index only
     * moves past an entry that stays.
     */
    private void updateQueue(Vector queue) {
        int j = 0;
        while (j < queue.size()) {
            int next;
            if (queue.elementAt(j) instanceof IntProperty) {
                IntProperty dst = (IntProperty) queue.elementAt(j);
                // A delay of n survives n decrements and is removed on the next call, so it lives
                // n + 1 updates. drawQueue hides the item behind it while the value is above 0.
                if (dst.value <= 0) {
                    queue.removeElement(dst);
                    next = j;
                } else {
                    dst.value--;
                    next = j + 1;
                }
            } else if (queue.elementAt(j) instanceof AnimatedSprite) {
                AnimatedSprite ss = (AnimatedSprite) queue.elementAt(j);
                // Each update advances the animation by 100, the same amount the draw methods pass
                // for their own sprites.
                ss.update(100);
                next = j;
                // A sprite whose animation has finished is dropped from the queue. If it has a
                // position entry, it stays only while pos[4] is 0 (still travelling) and replays
                // from the start. Once the target is reached (pos[4] == 1), its position entry is
                // removed together with it.
                if (!ss.isRunning()) {
                    int[] pos = (int[]) this.positionTable.get(ss.key);
                    if (pos != null) {
                        if (pos[4] == 0) {
                            ss.setFlag(1, true);
                            continue;
                        }
                        this.positionTable.remove(ss.key);
                        queue.removeElement(ss);
                        continue;
                    }
                    queue.removeElement(ss);
                    continue;
                }
            } else {
                // A text pair ages by one per update and is dropped on the update that finds age
                // 20, so it lives 21 updates. Its age also lifts it 2 pixels per update in
                // drawQueue.
                Property[] elems = (Property[]) queue.elementAt(j);
                IntProperty text = (IntProperty) elems[1];
                int s = text.value;
                text.value = s + 1;
                next = j;
                if (s >= 20) {
                    queue.removeElement(elems);
                    continue;
                }
            }
            j = next + 1;
        }
    }

    /**
     * Paints one overlay queue in order, anchoring each item where the previous sprite was drawn;
     * the unit's screen position anchors the first. With inPlace, sprites sit on the anchor;
     * otherwise sprites that share a resourceId fan out.
     */
    private void drawQueue(Graphics g, int x, int y, Vector queue, boolean inPlace) {
        int j = 0;
        int c = 0;
        int lastX = x;
        int lastY = y;
        int lastKey = -1;
        for (int i = 0; i < queue.size(); ++i) {
            // A delay at 0 is stepped over and the element behind it is drawn. A delay above 0
            // hides that element too.
            if (queue.elementAt(i) instanceof IntProperty) {
                if (((IntProperty) queue.elementAt(i)).getValue() > 0) {
                    // still delayed: skip the delay and the item behind it
                    ++i;
                    continue;
                }
                ++i;
            }
            if (queue.elementAt(i) instanceof AnimatedSprite) {
                AnimatedSprite ss = (AnimatedSprite) queue.elementAt(i);
                int[] pos = (int[]) this.positionTable.get(ss.key);
                int dx = lastX;
                int dy = lastY;
                if (pos != null) {
                    // Travelling sprites move here, during drawing, by their step toward the
                    // anchor. stepToward also sets the arrived flag that updateQueue checks.
                    stepToward(pos, lastX, lastY);
                    dx = pos[0];
                    dy = pos[1];
                }
                if (!inPlace) {
                    // j counts consecutive sprites with the same resourceId; a different id
                    // restarts the count at 0.
                    if (lastKey == ss.resourceId) {
                        ++j;
                    } else {
                        lastKey = ss.resourceId;
                        j = 0;
                    }
                    // For j = 0, 1, 2, 3, 4 the x offsets are 0, +10, -10, +20, -20, alternating
                    // sides of the anchor, while y drops 5 pixels per sprite.
                    int xs = j == 0 ? 0 : (j + 1 >> 1) * 10 * (j % 2 == 0 ? -1 : 1);
                    int ys = j * 5;
                    ss.paint(dx + xs, dy + ys, g);
                } else {
                    ss.paint(dx, dy, g);
                }
                lastX = dx;
                lastY = dy;
                continue;
            }
            // Texts stack 20 pixels apart by their count c. Each is raised above the last anchor
            // by one line height plus twice its age.
            Property[] elems = (Property[]) queue.elementAt(i);
            String data = elems[0].toString();
            Draw.drawShadowText(g, data, lastX,
                    lastY - ((IntProperty) elems[1]).value * 2 - Strings.lineHeight - c * 20,
                    Strings.paletteColors[0], Strings.paletteColors[1]);
            ++c;
        }
    }

    /**
     * Derives the tile from the pixel position. Row 0 and column 0 are never accepted. The direction
     * is updated only when updatePos is set and it actually
     * changed.
     */
    private boolean tryMoveTo(byte newDirection, boolean updatePos) {
        // Integer division, so pixelX 70 with a tile width of 32 gives column 2.
        int tx = this.pixelX / GameMap.tileWidth;
        int ty = this.pixelY / GameMap.tileHeight;
        boolean result = false;
        // A blocked tile leaves the tile and state unchanged, and tryShift then undoes the pixel
        // shift.
        if (GameMap.getInstance().isBlocked(this.kind, tx, ty)) {
            result = false;
        } else if (tx >= 1 && ty >= 1) {
            this.tileX = (byte) tx;
            this.tileY = (byte) ty;
            // A successful step enters state 1 without changing direction; the caller's direction
            // is applied afterwards, with refreshSprite.
            this.changeState(1, -1);
            result = true;
            if (updatePos && this.direction != newDirection) {
                this.direction = newDirection;
                this.refreshSprite();
            }
        }
        return result;
    }

    /**
     * Moves the pixel position first so tryMoveTo can test the tile it lands in, and restores it
     * exactly on failure. On success the map gets the new pixel position with follow, and the
     * radar marker moves.
     */
    private boolean tryShift(byte direction, boolean follow, boolean isTarget, int horizontal, int vertical) {
        this.pixelX += horizontal;
        this.pixelY += vertical;
        boolean result = this.tryMoveTo(direction, isTarget);
        if (!result) {
            this.pixelX -= horizontal;
            this.pixelY -= vertical;
        } else {
            GameMap.getInstance().updateUnitPosition(this.pixelX, this.pixelY, follow);
            this.updateVisibility();
        }
        return result;
    }

    /**
     * Sidestep for a blocked straight move in keyCodes direction 2 to 5. It probes the diagonal
     * cell on one side, then on the other; for direction 3 (+x) these are (x+1, y-1) and then
     * (x+1, y+1). At the first free cell it steps perpendicular toward it, then retries the
     * original direction, returning true if the perpendicular step worked. Nested calls pass
     * isTarget false, so they cannot sidestep again.
     */
    private boolean tryStep(int direction, boolean follow, int dx, int dy) {
        int dirDx = (direction == 2 || direction == 3) ? 1 : -1;
        int dirDy = (direction == 4 || direction == 5) ? 1 : -1;
        int stepX = direction == 2 ? -1 : (direction == 3 ? 1 : -1);
        int stepY = direction == 4 ? -1 : (direction == 5 ? 1 : -1);
        boolean result = false;
        if (!GameMap.getInstance().isBlocked(this.kind, this.tileX + stepX, this.tileY + stepY)) {
            // keyCodes[2] and [3] shift x by -ox and +ox, and [4] and [5] shift y by -oy and +oy.
            // A vertical direction (4 or 5) therefore sidesteps horizontally, and a horizontal one
            // sidesteps vertically.
            int actionIdx = direction > 3 ? 0 : 2;
            if (this.tryAction(Strings.keyCodes[actionIdx + 2], follow, false, dx, dy)) {
                this.tryAction(Strings.keyCodes[direction], follow, false, dx, dy);
                result = true;
            }
        } else if (!GameMap.getInstance().isBlocked(this.kind, stepX * dirDx + this.tileX, stepY * dirDy + this.tileY)) {
            int actionIdx = direction > 3 ? 0 : 2;
            if (this.tryAction(Strings.keyCodes[actionIdx + 3], follow, false, dx, dy)) {
                result = true;
                this.tryAction(Strings.keyCodes[direction], follow, false, dx, dy);
            }
        }
        return result;
    }

    /**
     * The target must be in the map's unit list. A mode 1 source also needs it usable, and
     * requireActive rejects a target in state 4.
     */
    public static boolean canTarget(MapUnit source, MapUnit target, boolean requireActive) {
        boolean result = false;
        if (target != null && target.isInMapList()) {
            if (source.mode == 1 && !target.isUsable()) {
                result = false;
            } else {
                result = true;
                if (requireActive && target.isInState(4)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Moves x and y each by dst[3] toward the target and clamps so neither overshoots: x 100 with
     * step 8 and target 95 gives 92, which is clamped to 95. dst[4] becomes 1 only when both axes
     * match, and an axis that already matches stays put.
     */
    private int[] stepToward(int[] dst, int targetX, int targetY) {
        if (dst[0] > targetX) {
            dst[0] -= dst[3];
            if (dst[0] <= targetX) {
                dst[0] = targetX;
            }
        } else {
            dst[0] += dst[3];
            if (dst[0] >= targetX) {
                dst[0] = targetX;
            }
        }
        if (dst[1] > targetY) {
            dst[1] -= dst[3];
            if (dst[1] <= targetY) {
                dst[1] = targetY;
            }
        } else {
            dst[1] += dst[3];
            if (dst[1] >= targetY) {
                dst[1] = targetY;
            }
        }
        if (dst[0] == targetX && dst[1] == targetY) {
            dst[4] = 1;
        } else {
            dst[4] = 0;
        }
        return dst;
    }

    /**
     * Reads the hundred-thousands digit. For 2345678, 2345678 / 100000 is 23 and % 10 gives 3, so
     * team 1; 210000 gives digit 2 and team 0. Negative ids give -1.
     */
    public static byte teamOfId(int targetId) {
        byte result = -1;
        if (targetId >= 0) {
            result = (byte) (targetId / 100000 % 10 == 2 ? 0 : 1);
        }
        return result;
    }

    /**
     * Maps a mobile state to the even slot below it using the last three digits. 33 and 1033 both
     * become 32, while anything outside 21 to 61, such as 1000, becomes 20.
     */
    private static int normalizeId(int rawId) {
        int cleaned = rawId % 1000;
        if (cleaned < 21 || cleaned > 61) {
            cleaned = 20;
        } else {
            --cleaned;
        }
        return cleaned;
    }

    /**
     * Picks the frame again for the current state and the new direction; tryMoveTo calls it after
     * turning the unit.
     */
    private void refreshSprite() {
        if (this.sprite != null) {
            this.setSpriteFrame(this.getSpriteFor(this.state));
        }
    }

    /**
     * Runs from the static initializer, so radarMarkers and cursorSprite exist before any unit is
     * built or addRadarMarker is called. Calling it again drops the selection and all markers.
     */
    public static void initStatics() {
        colorIndex = 0;
        displayMode = 1;
        selected = null;
        cursorSprite = AnimatedSprite.create(2240000, 0);
        fallbackSheet = new Resources(11001000);
        cursorVisible = false;
        radarMarkers = new Hashtable();
        lastState = 0;
    }

    /**
     * Ids 13, 14 and 24 give 200000, ids 22 and 26 give 300000, and any other id gives 100000.
     */
    public static int typeBase(int id) {
        int offset = 1;
        switch (id) {
            default:
                break;
            case 13:
            case 14:
            case 24:
                offset = 2;
                break;
            case 22:
            case 26:
                offset = 3;
        }
        return offset * 100000;
    }

    private void tickAi() {
        // With waitTicks 3, the third tick brings it to 0, and that call's updateFlags disables
        // the unit; the first two calls do nothing.
        if (this.waitTicks > 0) {
            this.waitTicks = (byte) (this.waitTicks - 1);
            this.updateFlags();
        } else if (this.mode != 8 && Game.visible) {
            if (!this.isDisabled(false)) {
                int hpRegen = this.getHpRegen();
                if (hpRegen > 0) {
                    int hp = this.getHp();
                    if (hp < this.getMaxHp()) {
                        // setHealth clamps the sum to the maximum, so 95 plus 10 with a maximum of
                        // 100 stores 100.
                        this.setHealth(0, hp + hpRegen, 0);
                    }
                }
                int mpRegen = this.getMpRegen();
                if (mpRegen > 0) {
                    int mp = this.getMp();
                    if (mp < this.getMaxMp()) {
                        this.setMp(0, mp + mpRegen);
                    }
                }
            }
            if (this.mode == 1) {
                Game.visible = false;
            }
        }
    }

    private void drawLabel(Graphics graphics, int sx, int sy) {
        String displayName;
        if (this.label.equals("")) {
            this.label = this.getLabel();
        }
        displayName = this.label;
        if (this.label.length() >= 1) {
            try {
                // a leading digit selects the palette colour
                int paletteIndex = Integer.parseInt(this.label.substring(0, 1));
                this.textColor = Strings.paletteColors[paletteIndex];
                displayName = this.label.substring(1, this.label.length());
            } catch (Exception e) {
            }
            // Centres the visible text on sx; the name tag is drawn behind it first.
            int drawX = sx - Strings.font.stringWidth(displayName) / 2;
            this.drawNameTag(graphics, drawX, sy);
            if (colorIndex == 0) {
                Draw.drawColoredText(graphics, displayName, drawX, sy, this.textColor);
            } else {
                Draw.drawShadowText(graphics, displayName, drawX, sy, this.textColor,
                        Strings.flagColors[(colorIndex - 1) % Strings.flagColors.length]);
            }
        }
    }

    /**
     * Even states from 20 to 60. setCommand, cancelCommand, endAction and updateBehavior treat a
     * unit as holding a command's state only in these; their odd neighbours count as mobile.
     */
    public static boolean isEvenSlot(int slot) {
        return slot >= 20 && slot <= 60 && slot % 2 == 0;
    }

    /**
     * Keeps the last three digits and maps 11 to 1: 1011 becomes 1 and 2033 becomes 33.
     * getSpriteFor applies it before the lookup.
     */
    public static int normalizeFrame(int rawFrame) {
        int value = rawFrame % 1000;
        int clamped = value;
        if (value == 11) {
            clamped = 1;
        }
        return clamped;
    }

    /**
     * Walks the pairs two at a time. It skips a pair whose data is a Property array starting with
     * a ByteValue, and draws the rest in pair slots stacked upward.
     */
    private void drawFloating(Graphics graphics, int x, int y) {
        int i = 0;
        while (i < this.floatingLabels.size()) {
            if ((this.floatingLabels.elementAt(i) instanceof Property[]
                    && ((Property[]) this.floatingLabels.elementAt(i))[0] instanceof ByteValue)) {
                i += 2;
                continue;
            }
            AnimatedSprite s = (AnimatedSprite) this.floatingLabels.elementAt(i + 1);
            // i / 2 is the pair index, so pair 0 sits at y and pair 1 at y - 30; skipped pairs
            // still take a slot.
            int yOff = -30 * (i / 2);
            s.paint(x, y + yOff, graphics);
            i += 2;
        }
    }

    /**
     * Steps through the pairs, counting down the first element of each data array. When it reaches
     * 0, the second-last element is added to the last, the total's digits go into sprite slots 6,
     * 5 and onward, and the first element is dropped so the next one becomes the countdown. With
     * data {0, 10, 100} the total becomes 110 and slots 6, 5 and 4 get 1001, 1001 and 1000. Only
     * three elements were present, so the data becomes a display timer of 9.
     */
    private void updateFloating() {
        int i = 0;
        while (i < this.floatingLabels.size()) {
            if (this.floatingLabels.elementAt(i) instanceof Property[]) {
                Property[] data = (Property[]) this.floatingLabels.elementAt(i);
                if (data[0].getValue() <= 0) {
                    ((IntProperty) data[data.length - 1]).value += data[data.length - 2].getValue();
                    AnimatedSprite q = (AnimatedSprite) this.floatingLabels.elementAt(i + 1);
                    int cf = 6;
                    String s = String.valueOf(data[data.length - 1].getValue());
                    // Totals of seven or more digits show as six nines, so they fit slots 6 down
                    // to 1.
                    if (s.length() >= 7) {
                        s = "999999";
                    }
                    for (int j = 0; j < s.length(); ++j) {
                        AnimatedSprite.setSlot(q, cf--, Integer.parseInt("" + s.charAt(j)) + 1000);
                    }
                    if (data.length <= 3) {
                        this.floatingLabels.setElementAt(new IntProperty(9), i);
                    } else {
                        Property[] ab = new Property[data.length - 1];
                        System.arraycopy(data, 1, ab, 0, ab.length);
                        this.floatingLabels.setElementAt(ab, i);
                    }
                } else {
                    data[0].setValue(data[0].getValue() - 1);
                }
            } else if (this.floatingLabels.elementAt(i) instanceof IntProperty) {
                IntProperty p = (IntProperty) this.floatingLabels.elementAt(i);
                // An expired timer removes both halves of the pair, the timer and the sprite
                // behind it, and the index stays put for the next pair.
                if (p.value <= 0) {
                    this.floatingLabels.removeElementAt(i);
                    this.floatingLabels.removeElementAt(i);
                    continue;
                }
                p.value--;
            } else if (this.floatingLabels.elementAt(i) instanceof AnimatedSprite) {
                ++i;
                continue;
            }
            i += 2;
        }
    }

    /**
     * Paints from the last entry to the first, so earlier entries end up on top, and advances each
     * animation as it draws.
     */
    private void drawEffects(Graphics graphics, int x, int y) {
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            Object[] data = (Object[]) this.effects.elementAt(i);
            if (data[7] == null) {
                continue;
            }
            ((AnimatedSprite) data[7]).paint(x, y, graphics);
            ((AnimatedSprite) data[7]).update(100);
        }
    }

    public static int getSelectedId() {
        return selected != null ? selected.getMapId() : -1;
    }

    public byte getLayer() {
        return -1;
    }

    public byte getAttribute(int slotIndex) {
        return slotIndex < this.attributes.size() ? ((ByteValue) this.attributes.elementAt(slotIndex)).value : (byte) 0;
    }

    public int getMapId() {
        return this.mapId;
    }

    public int moveToCell(byte x, byte y, byte direction) {
        if (this.tileX == x && this.tileY == y) {
            return 0;
        }
        boolean skipPathfind = false;
        // A unit outside the map's list is placed directly when the goal is out of bounds, the
        // unit is unusable or it cannot move. A unit in the list is placed directly only when it
        // cannot move.
        if (!GameMap.getInstance().units.contains(this) ? !GameMap.getInstance().isInBounds(x, y, 0, 0)
                || !this.isUsable() || !this.canMove() : !this.canMove()) {
            skipPathfind = true;
        }
        if (skipPathfind) {
            this.setTile(x, y);
            this.stopAndClear();
            // For mode 64, the attached creature is sent toward this unit when it is off the map
            // or cannot move, has no action and lacks flag 2.
            if (this.mode == 64) {
                Creature creature = ((Unit) this).creature;
                if (creature != null && (!GameMap.getInstance().units.contains(creature) || !creature.canMove())
                        && creature.actionType == 0 && !creature.hasFlag(2)) {
                    creature.moveTowards((Unit) this);
                }
            }
            return 0;
        }
        // Asking again for the goal of the current path keeps that path and returns its length.
        if (this.path != null && this.path.size() > 1) {
            Cell dst = (Cell) this.path.lastElement();
            if (x == dst.x && y == dst.y) {
                return this.path.size();
            }
        }
        this.targetX = x;
        this.targetY = y;
        Cell dst = new Cell(this.tileX, this.tileY);
        Cell dst2 = new Cell(this.targetX, this.targetY);
        this.path = PathFinder.getInstance().findPath(this.kind, dst, dst2, 4096);
        if (this.path != null && this.path.size() > 1) {
            // Trims the end of the path that lies within range. With range 2 and goal (10, 10), a
            // path ending (8, 10), (9, 10), (10, 10) loses (10, 10) and (9, 10) and stops at (8,
            // 10), where |8 - 10| = 2 reaches the range.
            int distance = this.getRange();
            if (distance > 0) {
                // drop the steps that are already within range of the goal
                for (int k = this.path.size() - 1; k >= 0; --k) {
                    Cell v = (Cell) this.path.elementAt(k);
                    if (Math.abs(v.x - x) >= distance || Math.abs(v.y - y) >= distance) {
                        break;
                    }
                    this.path.removeElementAt(k);
                }
                // A mode 1 unit that is already in range acts on its target at once instead of
                // walking.
                if (this.mode == 1 && this.path.size() <= 1) {
                    Effects.getInstance().handleEntity(this.target);
                    this.path = null;
                    return 0;
                }
            }
            if (this.path.size() > 1) {
                // The first cell is the current tile; removing it leaves only the steps still to
                // take, and their count is returned.
                this.path.removeElementAt(0);
                return this.path.size();
            }
        } else {
            // With no path, or a path of a single cell, the unit is left without a path and 0 is
            // returned.
            this.clearPath();
        }
        return 0;
    }

    public int getMaxSteps(int moveCost) {
        return 3;
    }

    /**
     * Returns the left edge of the centred caption. The name tag is drawn only for the selected
     * unit.
     */
    public int drawCaption(Graphics graphics, int x, int y, int screenY) {
        if (this.label.equals("")) {
            this.label = this.getLabel();
        }
        int drawX = x - Strings.font.stringWidth(this.label) / 2;
        if (getSelectedId() == this.getMapId()) {
            this.drawNameTag(graphics, drawX, y);
        }
        this.drawText(graphics, this.label, drawX, y);
        return drawX;
    }

    /**
     * Element 3 is the direction sprite built in setCommand; it is null when the sprite id was
     * below 10000.
     */
    public AnimatedSprite getCommandSprite() {
        return this.command.size() > 0 ? (AnimatedSprite) this.command.elementAt(3) : null;
    }

    /**
     * id packs resource and animation: 45007 looks for resourceId 450000 with animIndex 7.
     */
    public AnimatedSprite findSprite(int id) {
        int type = id / 1000;
        for (int i = 0; i < this.spriteGroup.size(); ++i) {
            AnimatedSprite s = (AnimatedSprite) this.spriteGroup.sprites.elementAt(i);
            if (s.resourceId == type * 10000 && s.animIndex == id % 1000) {
                return s;
            }
        }
        return null;
    }

    public String getLabel() {
        return this.label;
    }

    public String getAttributeName(int slotIndex) {
        return slotIndex < this.attributes.size() ? ((TextValue) this.attributes.elementAt(slotIndex)).getText()
                : null;
    }

    public short getSpeed() {
        return this.speed;
    }

    public short getShortAttribute(int slotIndex) {
        return slotIndex < this.attributes.size()
                ? ((ShortAttribute) this.attributes.elementAt(slotIndex)).value
                : 0;
    }

    /**
     * Sets hp to value clamped to bonus + getMaxHp (at least 1), and keeps the current hp when
     * value is negative. A value of exactly 0 on an active unit with no countdown starts waitTicks
     * at ticks: with 0 the unit is disabled at once through updateFlags, otherwise tickAi finishes
     * the countdown. A bonus of 10, a maximum of 50 and a value of 80 store 60.
     */
    public void setHealth(int bonus, int value, int ticks) {
        int max = bonus + this.getMaxHp();
        if (value < 0) {
            value = this.getHp();
        } else if (value == 0 && !this.isDisabled(false) && this.waitTicks <= 0) {
            this.waitTicks = (byte) ticks;
            this.updateFlags();
        }
        if (max <= 0) {
            max = 1;
        }
        if (value > max) {
            value = max;
        }
        this.setCurrentHealth(value);
        this.onHealthChanged(max);
    }

    /**
     * Pushes a delay of max(delay, 0) + 1 followed by a number sprite. resultKind picks the frame
     * from the colour kind and the digit count. For kind 0 and 345, that is 0 * 6 + 2 = frame 2.
     */
    public void addDamageText(int value, int kind, int delay, boolean local) {
        if (local) {
            int sx = 4003;
            this.displayItems.addElement(new IntProperty(delay > 0 ? delay + 1 : 0 + 1));
            AnimatedSprite q = AnimatedSprite.createDefault(10000, 0);
            int finalValue = value;
            int finalKind = kind;
            // Kinds 1 and 6 become kind 3 or 8, with slot 0 set to 4000, for a non-negative value.
            // Kinds 2 and 7 keep their kind and set slot 0 to 4001 for a non-negative value and
            // 4003 otherwise. A value that Rules.isLargeValue accepts prints as 999999.
            switch (kind) {
                default:
                    break;
                case 1:
                case 6:
                    if (Rules.isLargeValue(value)) {
                        finalValue = 999999;
                        break;
                    } else if (value < 0) {
                        break;
                    } else {
                        finalKind = (kind / 5) * 5 + 3;
                        AnimatedSprite.setSlot(q, 0, 4000);
                        break;
                    }
                case 2:
                case 7:
                    if (Rules.isLargeValue(value)) {
                        AnimatedSprite.setSlot(q, 0, 4003);
                        finalValue = 999999;
                        break;
                    } else {
                        if (value >= 0) {
                            sx = 4001;
                        }
                        AnimatedSprite.setSlot(q, 0, sx);
                        break;
                    }
            }
            int magnitude = Math.abs(finalValue);
            // Kind 6 with value 45 becomes kind 8, so the frame is (8 / 5) * 6 + 1 = 7. Kinds of
            // 12 and above use their own number as the frame and get no digits.
            int resultKind = finalKind < 12 ? (finalKind / 5) * 6 + (String.valueOf(magnitude).length() - 1) : finalKind;
            q.setFrame(resultKind, 0);
            q.setFlag(1, true);
            if (resultKind < 12) {
                String s = String.valueOf(magnitude);
                int k = 1;
                // Digits go in from the last one: for 45 with kind 8, slot 1 gets 3005 and slot 2
                // gets 3004, the thousands part being kind % 5.
                for (int j = s.length() - 1; j >= 0; --j) {
                    AnimatedSprite.setSlot(q, k++, Integer.parseInt("" + s.charAt(j)) + (finalKind % 5) * 1000);
                }
            }
            this.displayItems.addElement(q);
        }
    }

    /**
     * Queues a delay, then the first sprite, then an optional travelling sprite. The travelling
     * sprite gets a fresh key and a position entry of {x, y, key, step, arrived}, where step is
     * travelCode % 100.
     */
    public void addMoveIndicator(int spriteId, int travelCode, MapUnit source, MapUnit target, int holdForDelay) {
        AnimatedSprite firstSprite = createDirectionSprite(spriteId, source, target);
        if (firstSprite != null) {
            // travelCode packs the travel sprite id above its last two digits and the step below
            // them: 12304518 uses sprite id 123045 and moves 18 pixels per draw.
            AnimatedSprite travelSprite = createDirectionSprite(travelCode / 100, source, target);
            if (travelSprite != null) {
                int px = GameMap.getInstance().toScreenX(source.pixelX);
                int py = GameMap.getInstance().toScreenY(source.pixelY);
                // The travel sprite starts at the source unit's screen position, lifted by its
                // tile's elevation, and drawQueue moves it toward this unit's anchor.
                int offY = GameMap.getInstance().getElevation(source.tileX, source.tileY);
                // The key is positionTable.snapshot() plus 10, and links the sprite to its
                // position entry.
                travelSprite.key = this.positionTable.snapshot() + 10;
                this.positionTable.put(travelSprite.key, new int[] { px, py - offY, travelSprite.key, travelCode % 100, 0 });
            }
            // The sprites stay hidden for holdForDelay + 1 updates, so even 0 holds them back for
            // one update.
            this.actionQueue.addElement(new IntProperty(holdForDelay + 1));
            firstSprite.setFlag(1, true);
            this.actionQueue.addElement(firstSprite);
            if (travelSprite != null) {
                travelSprite.setFlag(1, true);
                this.actionQueue.addElement(travelSprite);
            }
        }
    }

    public void walkTo(int toX, int toY, boolean separateQueue, int speedOverride) {
        int moveKind = -1;
        short speed = this.getSpeed();
        if (speedOverride != -1) {
            speed = (short) speedOverride;
        }
        this.facingDir = -1;
        // When both coordinates differ, the codes 10000 to 10003 make tryAction take the
        // horizontal step and then the vertical one. toX and toY both larger gives 10003, +x then
        // +y.
        if (this.tileX < toX && this.tileY < toY) {
            this.facingDir = 3;
            moveKind = 10003;
        } else if (this.tileX > toX && this.tileY > toY) {
            this.facingDir = 2;
            moveKind = 10000;
        } else if (this.tileX > toX && this.tileY < toY) {
            this.facingDir = 2;
            moveKind = 10001;
        } else if (this.tileX < toX && this.tileY > toY) {
            this.facingDir = 3;
            moveKind = 10002;
        } else if (this.tileX == toX && this.tileY < toY) {
            this.facingDir = 5;
            moveKind = Strings.keyCodes[this.facingDir];
        } else if (this.tileX > toX && this.tileY == toY) {
            this.facingDir = 2;
            moveKind = Strings.keyCodes[this.facingDir];
        } else if (this.tileX == toX && this.tileY > toY) {
            this.facingDir = 4;
            moveKind = Strings.keyCodes[this.facingDir];
        } else {
            // Reaching here with tileX >= toX means the goal is the current tile, so nothing
            // moves.
            if (this.tileX >= toX || this.tileY != toY) {
                return;
            }
            this.facingDir = 3;
            moveKind = Strings.keyCodes[this.facingDir];
        }
        // facingDir is 2 to 5 here, so only the move result counts. On failure with separateQueue,
        // the unit is removed from the map unless it is mode 1 while MapScreen.busy is set, in
        // which case it snaps onto the goal. Without separateQueue it always snaps onto the goal.
        if (this.facingDir > 0
                && !this.tryMove(moveKind, separateQueue, true, speed, speed)) {
            if (separateQueue) {
                if (this.mode == 1 && MapScreen.busy) {
                    this.setTile(toX, toY);
                } else {
                    GameMap.getInstance().removeUnit(this);
                }
            } else {
                this.setTile(toX, toY);
            }
        }
    }

    /**
     * Ends any running action first so its cleanup runs. Action 6 sets kind to 100 plus its last
     * two digits, so kind 3 becomes 103 until endAction strips the 100.
     */
    public void startAction(int actionType, MapUnit targetUnit, Property[] actionArgs) {
        this.endAction(-1);
        this.actionType = actionType;
        this.target = targetUnit;
        this.actionArgs = actionArgs;
        if (this.actionType == 6) {
            this.kind = (byte) (this.kind % 100 + 100);
        }
    }

    public void setFlag(int fmask, boolean on) {
        if (on) {
            this.flags |= fmask;
        } else {
            // ~fmask widens to int, so the result is narrowed back to short.
            this.flags = (short) (this.flags & ~fmask);
        }
    }

    public void addFloatingText(String text, int delay, boolean local) {
        // Only local calls or mode 1 units queue text; the delay is max(delay, 0) + 1 and the pair
        // starts at age 0.
        if (local || this.mode == 1) {
            this.displayItems.addElement(new IntProperty(delay > 0 ? delay + 1 : 0 + 1));
            this.displayItems.addElement(new Property[] { new TextValue(text), new IntProperty(0) });
        }
    }

    @Override
    public void draw(Graphics graphics) {
        // The screen position comes from the pixels, lifted by the tile's elevation.
        int sx = GameMap.getInstance().toScreenX(this.pixelX);
        int sy = GameMap.getInstance()
                .toScreenY(this.pixelY) - GameMap.getInstance().getElevation(this.tileX, this.tileY);
        this.drawBody(graphics, sx, sy);
        this.drawSprite(graphics, sx, sy);
        // Mode 1024 units start each frame with palette colour 6 and draw their label 60 pixels
        // plus one line above the unit.
        if (this.mode == 1024) {
            this.textColor = Strings.paletteColors[6];
            this.drawLabel(graphics, sx, sy - 60 - Strings.lineHeight);
        }
    }

    protected void drawBody(Graphics graphics, int screenX, int screenY) {
        // The cursor is painted first, so it sits underneath the sprite.
        this.drawSelection(graphics, screenX, screenY);
        if (this.sprite != null) {
            this.sprite.paint(screenX, screenY, graphics);
        }
    }

    /**
     * Layers from bottom to top: effects, indicators on the anchor, the command sprite, damage and
     * text items 5 pixels right and 25 up, then counters 30 up. The anchor y comes from adjustY,
     * which returns it unchanged in this class.
     */
    public void drawAll(Graphics graphics, int screenX, int screenY, int spriteHeight) {
        int anchorY = this.adjustY(screenY);
        this.drawEffects(graphics, screenX, anchorY);
        this.drawQueue(graphics, screenX, anchorY, this.actionQueue, true);
        AnimatedSprite sprite = this.getCommandSprite();
        if (sprite != null) {
            sprite.paint(screenX, anchorY, graphics);
            sprite.update(100);
        }
        this.drawQueue(graphics, screenX + 5, anchorY - 25, this.displayItems, false);
        this.drawFloating(graphics, screenX, anchorY - 30);
    }

    protected void drawText(Graphics graphics, String text, int x, int y) {
        if (colorIndex == 0) {
            Draw.drawColoredText(graphics, text, x, y, this.textColor);
        } else {
            Draw.drawShadowText(graphics, text, x, y, this.textColor,
                    Strings.flagColors[(colorIndex - 1) % Strings.flagColors.length]);
        }
    }

    public void clearDestinations(boolean preserveQueued) {
        // Empties the queued state changes; applyFlags calls this when the unit is disabled.
        this.queuedActions.removeAllElements();
    }

    /**
     * fdata is the counter data that updateFloating consumes: a countdown first, an increment
     * second-last and a running total last. The sprite shows frame 17 with the increment's digits
     * placed from slot 6 down and unused slots set to 0. For 42, slot 6 gets 1004, slot 5 gets
     * 1002 and slots 4 to 1 get 0.
     */
    public void addHealthFloat(Property[] fdata) {
        if (fdata != null) {
            AnimatedSprite q = AnimatedSprite.createDefault(10000, 0);
            q.setFrame(17, 0);
            String s = String.valueOf(fdata[fdata.length - 2].getValue());
            int j = 0;
            for (int k = 6; k > 0; --k) {
                if (j < s.length()) {
                    AnimatedSprite.setSlot(q, k, Integer.parseInt("" + s.charAt(j)) + 1000);
                } else {
                    AnimatedSprite.setSlot(q, k, 0);
                }
                ++j;
            }
            this.floatingLabels.addElement(fdata);
            this.floatingLabels.addElement(q);
        }
    }

    /**
     * Returns true only when the state or direction actually changed and a sprite exists. A disabled
     * unit accepts only 3 and 4. With flag 4, any other request becomes 2 unless the unit is
     * already in 3, 2 or 9. A mobile unit refuses state 1.
     */
    public boolean changeState(int newState, int newDirection) {
        if (this.isDisabled(false)) {
            if (newState != 3 && newState != 4) {
                return false;
            }
        } else if (this.hasFlag(4)) {
            if (newState != 3 && newState != 2 && newState != 9) {
                if (this.state == 3) {
                    return false;
                }
                if (this.state == 2) {
                    return false;
                }
                if (this.state == 9) {
                    return false;
                }
                newState = 2;
            }
        } else if (this.isMobile() && newState == 1) {
            return false;
        }
        // Entering state 0 restores a saved direction and clears it, and a negative value becomes 0.
        if (newState == 0 && this.savedDirection != -1) {
            this.direction = this.savedDirection;
            this.savedDirection = -1;
            if (this.direction < 0) {
                this.direction = 0;
            }
        }
        // A request that matches the current state, with no direction or the same one, changes
        // nothing and returns false.
        if (this.state == newState && (newDirection == -1 || this.direction == newDirection)) {
            return false;
        }
        if (newDirection != -1) {
            this.direction = (byte) newDirection;
        }
        // From state 0 facing 1, changeState(0, 2) only turns the unit: direction becomes 2,
        // seekFrame keeps the animation going and the result is true.
        int oldState = this.state;
        this.state = newState;
        boolean valid = false;
        if (this.sprite != null) {
            // Only a change of direction keeps the animation running, by switching the
            // variant. A real state change restarts it.
            if (oldState == this.state) {
                this.sprite.seekFrame(this.getSpriteFor(newState));
            } else {
                this.setSpriteFrame(this.getSpriteFor(newState));
                this.sprite.setFlag(1, true);
            }
            valid = true;
        }
        return valid;
    }

    /**
     * Returns true when the unit is already within range of (tx, ty) or has no step left. A path
     * whose end is out of range of the new goal is discarded and planned again through moveToCell.
     * Then one step is taken with followPath, whose true result means a step was tried.
     */
    public boolean moveTo(int tx, int ty, int range) {
        boolean result = true;
        if (!GameMap.inRange(this.tileX, this.tileY, tx, ty, range)) {
            if (this.path != null && this.path.size() > 0) {
                Cell last = (Cell) this.path.lastElement();
                if (!GameMap.inRange(last.x, last.y, tx, ty, range)) {
                    this.path.removeAllElements();
                    this.path = null;
                }
            }
            if (this.path == null) {
                this.moveToCell((byte) tx, (byte) ty, this.direction);
            }
            result = !this.followPath(-1);
        }
        return result;
    }

    public boolean tryMove(int dir, boolean follow, boolean isTarget, int ox, int oy) {
        GameMap map = GameMap.getInstance();
        // Offsets larger than a tile are cut to a tile, so speed 40 with tiles 32 wide moves 32
        // pixels.
        if (ox > GameMap.tileWidth) {
            ox = GameMap.tileWidth;
        }
        if (oy > GameMap.tileHeight) {
            oy = GameMap.tileHeight;
        }
        boolean moved = this.tryAction(dir, follow, isTarget, ox, oy);
        if (moved) {
            // Only a real move refreshes the unit's place in the map.
            map.updateUnit(this, false);
        }
        return moved;
    }

    public boolean approach(MapUnit other) {
        boolean reached;
        if (other != null) {
            reached = this.moveTo(other.tileX, other.tileY, this.getRange());
        } else {
            // A null unit counts as reached.
            reached = true;
        }
        return reached;
    }

    public boolean setCommand(MapUnit targetUnit, int commandId, int commandState, int spriteId, Property[] args) {
        if (this.command.size() > 0) {
            // Setting the same command id again is refused and changes nothing.
            if (((IntProperty) this.command.elementAt(0)).getValue() == commandId) {
                return false;
            }
            // Replacing another command stops the unit if it is still in that command's even
            // state, except for a mode 1 unit doing action 5; a mode 1 unit that stops also calls
            // Rules.resetState.
            if (isEvenSlot(this.state) && this.state == ((IntProperty) this.command.elementAt(1)).getValue()
                    && (this.mode != 1 || this.actionType != 5)) {
                this.changeState(0, -1);
                if (this.mode == 1) {
                    Rules.resetState(null);
                }
            }
            this.command.removeAllElements();
        }
        boolean result;
        // A disabled target leaves the unit with no command at all and returns false.
        if (targetUnit != null && targetUnit.isDisabled(false)) {
            result = false;
        } else {
            // layout: id, state, target, sprite, args
            this.command.addElement(new IntProperty(commandId));
            this.command.addElement(new IntProperty(commandState));
            this.command.addElement(targetUnit);
            this.command.addElement(createDirectionSprite(spriteId, this, targetUnit));
            this.command.addElement(args);
            // Returns false during action 5 even though the command was stored.
            result = this.actionType != 5;
        }
        return result;
    }

    @Override
    public boolean isBelow(MapEntity other) {
        boolean result = false;
        if (other instanceof MapUnit) {
            result = ((MapUnit) other).pixelY < this.pixelY;
            if (((MapUnit) other).pixelY == this.pixelY
                    && ((MapUnit) other).pixelX < this.pixelX) {
                result = true;
            }
        } else {
            result = super.isBelow(other);
        }
        return result;
    }

    public boolean drawHealthBar(Graphics g, int x, int y, int width, int height) {
        boolean result = true;
        int maxHp = this.getMaxHp();
        // Nothing is drawn, and false is returned, when the maximum is 0 or less or Game.showBars
        // is off.
        if (maxHp > 0 && Game.showBars) {
            Draw.drawProgressBar(g, x, y, width, height, this.getHp(),
                    maxHp, Strings.paletteColors[2], 4079166, true);
        } else {
            result = false;
        }
        return result;
    }

    public boolean isDisabled(boolean flag) {
        // Reads bit 0x20 of getFlags, which is 0 in this class, so only subclasses can report a
        // disabled unit.
        return (this.getFlags() & 0x20) != 0;
    }

    public Property[] getCommandArgs() {
        return this.command.size() > 0 ? (Property[]) this.command.elementAt(4) : null;
    }

    public Property[] getArgsFor(int type) {
        if (this.actionType == type) {
            return this.actionArgs;
        }
        return null;
    }

    public int getRank() {
        return 0;
    }

    protected int adjustY(int previous) {
        return previous;
    }

    protected MapUnit getNextTarget() {
        // Also records in lastState whether a command was found, which resolveCommand reads next.
        if (this.command.size() > 0) {
            lastState = 2;
            return (MapUnit) this.command.elementAt(2);
        }
        lastState = 3;
        return null;
    }

    public short getArmor() {
        return 0;
    }

    public void updateVisibility() {
        // Moves this unit's radar marker to its current tile with marker type -1.
        addRadarMarker(this.getMapId(), -1, this.tileX, this.tileY);
    }

    public void setCurrentHealth(int value) {
    }

    /**
     * Same clamping as setHealth without the countdown: the maximum is bonus + getMaxMp with a
     * floor of 1, and setMaxMp receives it after the current value is stored. A maximum of 0 and a
     * value of 5 store 1 and 1.
     */
    public void setMp(int bonus, int value) {
        int total = bonus + this.getMaxMp();
        int current;
        if (value < 0) {
            current = this.getMp();
        } else {
            current = value;
        }
        int max = total;
        if (total <= 0) {
            max = 1;
        }
        int clamped = current;
        if (current > max) {
            clamped = max;
        }
        this.setCurrentMp(clamped);
        this.setMaxMp(max);
    }

    public void drawSprite(Graphics graphics, int screenX, int screenY) {
        this.spriteGroup.drawAll(graphics, screenX, screenY, true);
    }

    public void onSelectedChanged(boolean selected) {
    }

    protected boolean canMove() {
        return true;
    }

    public boolean isInState(int stateId) {
        return this.state == stateId;
    }

    public boolean tryAction(int dir, boolean follow, boolean isTarget, int ox, int oy) {
        boolean result = false;
        // A disabled unit, or one with flag 4, reports success without moving, so walkTo neither
        // snaps nor removes it.
        if (this.isDisabled(false) || this.hasFlag(4)) {
            return true;
        }
        // Straight moves shift one axis by the given offset and store the facing byte. Only a call
        // with isTarget may fall back to a sidestep.
        if (dir == Strings.keyCodes[5]) {
            if (this.tryShift((byte) 0, follow, isTarget, 0, oy)) {
                result = true;
            } else if (isTarget) {
                result = this.tryStep(5, follow, ox, oy);
            }
            return result;
        }
        if (dir == Strings.keyCodes[4]) {
            if (this.tryShift((byte) 2, follow, isTarget, 0, -oy)) {
                result = true;
            } else if (isTarget) {
                result = this.tryStep(4, follow, ox, oy);
            }
            return result;
        }
        if (dir == Strings.keyCodes[2]) {
            if (this.tryShift((byte) 3, follow, isTarget, -ox, 0)) {
                result = true;
            } else if (isTarget) {
                result = this.tryStep(2, follow, ox, oy);
            }
            return result;
        }
        if (dir == Strings.keyCodes[3]) {
            if (this.tryShift((byte) 1, follow, isTarget, ox, 0)) {
                result = true;
            } else if (isTarget) {
                result = this.tryStep(3, follow, ox, oy);
            }
            return result;
        }
        // diagonal moves: horizontal step first, then the vertical one
        if (dir == 10000) {
            // The horizontal step alone decides the result; if it fails, the vertical step's
            // result is returned instead. Only 10000 passes isTarget to its horizontal step; the
            // other diagonal codes pass true.
            if (this.tryShift((byte) 3, follow, isTarget, -ox, 0)) {
                this.tryAction(Strings.keyCodes[4], follow, false, 0, oy);
                return true;
            }
            return this.tryAction(Strings.keyCodes[4], follow, false, 0, oy);
        }
        if (dir == 10001) {
            if (this.tryShift((byte) 3, follow, true, -ox, 0)) {
                this.tryAction(Strings.keyCodes[5], follow, false, 0, oy);
                return true;
            }
            return this.tryAction(Strings.keyCodes[5], follow, false, 0, oy);
        }
        if (dir == 10002) {
            if (this.tryShift((byte) 1, follow, true, ox, 0)) {
                this.tryAction(Strings.keyCodes[4], follow, false, 0, oy);
                return true;
            }
            return this.tryAction(Strings.keyCodes[4], follow, false, 0, oy);
        }
        if (dir == 10003) {
            if (this.tryShift((byte) 1, follow, true, ox, 0)) {
                this.tryAction(Strings.keyCodes[5], follow, false, 0, oy);
                return true;
            }
            return this.tryAction(Strings.keyCodes[5], follow, false, 0, oy);
        }
        // Any other code moves nothing and returns false.
        return result;
    }

    /**
     * Returns whether a path existed; a unit in the walking state 1 also goes idle.
     */
    public boolean cancelPath(boolean force) {
        boolean result = false;
        if (this.path != null) {
            this.path.removeAllElements();
            this.path = null;
            result = true;
            if (this.state == 1) {
                this.stop();
            }
        }
        return result;
    }

    public byte getSide() {
        return this.side;
    }

    public int getVision() {
        return 0;
    }

    public MapUnit getPendingTarget() {
        return this.command.size() > 0 ? (MapUnit) this.command.elementAt(2) : null;
    }

    public void onHealthChanged(int newMax) {
    }

    public void applyFlags(int oldFlags, int newFlags) {
        // Disables the unit when bit 0x20 is newly set, or when it is set and the unit has left
        // states 3 and 4.
        if ((oldFlags & 0x20) == 0 && (newFlags & 0x20) != 0
                || this.state != 3 && this.state != 4 && (newFlags & 0x20) != 0) {
            this.endAction(-1);
            this.cancelPath(true);
            this.clearDestinations(true);
            // Flag 4 is cleared before the state change, so changeState's flag-4 rule cannot turn
            // state 3 into 2.
            this.setFlag(4, false);
            this.notifyController();
            this.changeState(3, -1);
        } else {
            // Only a change of the bit from set to clear revives the unit: it goes back to idle,
            // and for mode 1 the view, HUD and event 1 are refreshed.
            if ((oldFlags & 0x20) == 0 || (newFlags & 0x20) != 0) {
                return;
            }
            this.changeState(0, -1);
            if (this.mode == 1) {
                Game.getInstance().resetView();
                Game.getInstance().updateHud();
                GameEvents.fire(1);
            }
            this.onSelectedChanged(false);
        }
        // Reached only after disabling or reviving; the early return above keeps the countdown.
        this.waitTicks = 0;
    }

    protected void drawSelection(Graphics g, int screenX, int screenY) {
        if (getSelectedId() == this.getMapId()) {
            cursorSprite.seekFrame(this.getSide() == 0 ? 0 : 1);
            cursorSprite.paint(screenX, screenY, g);
            cursorSprite.update(100);
        }
    }

    public boolean removeSprite(int id) {
        return this.spriteGroup.sprites.removeElement(this.findSprite(id));
    }

    public int getHp() {
        return 0;
    }

    public void setCurrentMp(int value) {
    }

    /**
     * Places the unit on a tile without pathing; the pixel position snaps to that cell and the map
     * is updated.
     */
    public void setTile(int x, int y) {
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        this.snapToTile();
    }

    public void drawNameTag(Graphics g, int x, int y) {
        Draw.drawBevelBox(g, x, y, Strings.font.stringWidth(this.label),
                Strings.lineHeight, GameScreen.screenWidth, 0);
    }

    public boolean isInMapList() {
        return GameMap.getInstance().units.contains(this);
    }

    public boolean followPath(int speedOverride) {
        boolean result = false;
        if (this.path != null) {
            if (this.path.size() > 0) {
                Cell dst = (Cell) this.path.elementAt(0);
                Cell last = dst;
                // Standing on the first cell means it was reached, so it is dropped and the next
                // cell becomes the goal. If it was the last cell, walkTo gets the current tile and
                // does not move.
                if (this.tileX == dst.x && this.tileY == dst.y) {
                    this.path.removeElementAt(0);
                    if (this.path.size() > 0) {
                        last = (Cell) this.path.elementAt(0);
                    }
                }
                // Mode 1 units walk with separateQueue set, which decides in walkTo whether a
                // failed step snaps or removes the unit.
                this.walkTo(last.x, last.y, this.mode == 1, speedOverride);
                // Returns true whenever a non-empty path was present, even if the step failed; an
                // empty path stops the unit and returns false.
                result = true;
            } else {
                this.stopAndClear();
            }
        }
        return result;
    }

    public int getMaxHp() {
        return 0;
    }

    public int getSpriteFor(int frame) {
        // The frame for a state facing the current direction, looked up on the normalized state
        // and the sprite.
        return Effects.lookupValue(normalizeFrame(frame), this.direction, this.sprite);
    }

    public void onTurnStart() {
    }

    public void setMaxMp(int newMax) {
    }

    public void onEvent(int eventType, int param) {
    }

    public boolean stop() {
        return this.changeState(0, -1);
    }

    public int getMp() {
        return 0;
    }

    public void update() {
        // The countdown and regeneration run first, then the overlays age, then the state moves
        // on.
        this.tickAi();
        this.updateQueues();
        this.updateBehavior();
    }

    public void setSide(int side) {
        this.side = (byte) side;
    }

    public void setSpriteOffset(int offsetX, int offsetY) {
        if (this.sprite != null) {
            // Passes both values to AnimatedSprite.setSlot, whose arguments elsewhere in this
            // class are a slot index and its value.
            setFrame(this.sprite, offsetX, offsetY);
        }
    }

    public boolean isMobile() {
        // 1000 to 1999 and the odd values 21 to 61 count as mobile: 1005 and 33 do, while 32 and
        // the walking state 1 do not.
        return this.state / 1000 == 1
                || (this.state >= 21 && this.state <= 61 && this.state % 2 == 1);
    }

    public boolean hasFlag(int fmask) {
        return (this.flags & fmask) != 0;
    }

    public int getMaxMp() {
        return 0;
    }

    public int getIntAttribute(int slotIndex) {
        return slotIndex < this.attributes.size()
                ? ((IntProperty) this.attributes.elementAt(slotIndex)).value
                : 0;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public boolean processQueue() {
        boolean result = false;
        if (this.queuedActions.size() > 0) {
            // Takes the oldest entry: 30032 enters state 32 and sets the sprite tick to 3.
            IntProperty prop = (IntProperty) this.queuedActions.elementAt(0);
            this.queuedActions.removeElement(prop);
            // Queuing the current state again restarts its animation, because changeState alone
            // would change nothing.
            if (this.state == prop.value % 10000) {
                this.sprite.setFlag(1, true);
            }
            this.changeState(prop.value % 10000, -1);
            this.sprite.setTick(prop.value / 10000);
            result = true;
        } else if (this.advanceQueue()) {
            result = true;
        }
        return result;
    }

    public boolean cancelCommand(int commandId) {
        boolean result = false;
        // commandId 0 cancels whatever command is held; any other value cancels only a command
        // with that id. A unit still in the command's even state goes idle, except a mode 1 unit
        // in action 5.
        if (this.command.size() > 0 && (commandId == 0 || commandId == ((IntProperty) this.command.elementAt(0)).getValue())) {
            if (isEvenSlot(this.state) && this.state == ((IntProperty) this.command.elementAt(1)).getValue()
                    && (this.mode != 1 || this.actionType != 5)) {
                this.changeState(0, -1);
                if (this.mode == 1 && this.actionType != 5) {
                    Rules.resetState(null);
                }
            }
            this.command.removeAllElements();
            result = true;
        }
        return result;
    }

    public int getHpRegen() {
        return 0;
    }

    public int getTargetFor(int arg) {
        return -1;
    }

    /**
     * Side is 0 for a unit whose type is in MapScreen.hostileTypes, or for one in a different group
     * than the local player when both have a group.
     */
    public void updateOwnership() {
        int val = 1;
        int typeId = this.getTypeId();
        // Nothing changes without a hostile type list or with type id 0, which getTypeId returns
        // in this class.
        if (MapScreen.hostileTypes != null && MapScreen.hostileTypes.length != 0 && typeId != 0) {
            this.setSide(1);
            // Unless both this unit and the local player have a group, the hostile list decides;
            // when both do, only a different group gives side 0.
            if (this.group == 0 || GameRegistry.localPlayer.group == 0) {
                for (int i = 0; i < MapScreen.hostileTypes.length; ++i) {
                    if (MapScreen.hostileTypes[i] != typeId) {
                        continue;
                    }
                    this.setSide(0);
                    break;
                }
            } else {
                if (this.group != GameRegistry.localPlayer.group) {
                    val = 0;
                }
                this.setSide(val);
            }
            // onTurnStart runs after each recomputation.
            this.onTurnStart();
        }
    }

    protected void onFlagChange(int newFlags) {
    }

    public boolean isAnimating() {
        return this.sprite != null ? this.sprite.isRunning() : false;
    }

    public int getMpRegen() {
        return 0;
    }

    protected void notifyController() {
        Rules.clearIfTarget(GameRegistry.localPlayer, this.getMapId());
    }

    /**
     * Flag 128 makes a unit unusable only while its side is 0.
     */
    public boolean isUsable() {
        return !this.hasFlag(128) || this.getSide() != 0;
    }

    public int getBuildTime() {
        return 5;
    }

    public void snapToTile() {
        // The cell's pixel coordinates are narrowed to short before they are stored.
        Cell cell = GameMap.getInstance().cellAt(this.tileX, this.tileY);
        this.pixelX = (short) cell.x;
        this.pixelY = (short) cell.y;
        GameMap.getInstance().updateUnit(this, false);
    }

    public void endAction(int actionType) {
        // -1 ends any action; any other value ends the current action only when it matches.
        if (actionType == -1 || actionType == this.actionType) {
            switch (this.actionType) {
                default:
                    break;
                case 1:
                case 3:
                case 4:
                case 7:
                    this.cancelPath(false);
                    break;
                case 5:
                    // Action 5 returns a mode 1 unit to idle only if it is still in the state
                    // recorded in actionArgs[15].
                    if (this.mode == 1 && MapUnit.isEvenSlot(this.state)
                            && this.state == actionArgs[15].getValue()) {
                        this.changeState(0, -1);
                    }
                    break;
                case 6:
                    this.kind = (byte) (this.kind % 100);
            }
            // Action, target and arguments are cleared together.
            this.actionType = 0;
            this.target = null;
            this.actionArgs = null;
        }
    }

    /**
     * Enters the command's state again, facing its target, or keeping the current direction when
     * the target is null. A disabled target drops the command and returns false.
     */
    public boolean advanceQueue() {
        boolean result = false;
        if (this.command.size() > 0) {
            MapUnit target = (MapUnit) this.command.elementAt(2);
            if (target != null && target.isDisabled(false)) {
                this.command.removeAllElements();
            } else {
                this.changeState(((IntProperty) this.command.elementAt(1)).getValue(), directionBetween(this, target));
                result = true;
            }
        }
        return result;
    }

    public int getTypeId() {
        return 0;
    }

    protected void clearPath() {
        this.path = null;
    }

    public void onAction(int value) {
    }

    /**
     * Runs for units in an even slot state on each behaviour update. When the next target has left
     * the map or is disabled, lastState 1 ends action 5 and lastState 2 drops the command, with
     * Rules.resetState for mode 1, and the unit goes idle. Otherwise it keeps its state and turns
     * to face the target.
     */
    protected boolean resolveCommand() {
        boolean result = false;
        MapUnit next = this.getNextTarget();
        if (next != null && (!next.isInMapList() || next.isDisabled(false))) {
            if (lastState == 1 || lastState == 2) {
                if (this.mode == 1) {
                    Rules.resetState(null);
                }
                if (lastState == 1) {
                    this.endAction(5);
                } else {
                    this.command.removeAllElements();
                }
            }
            this.changeState(0, -1);
        } else {
            this.changeState(this.state, directionBetween(this, next));
            result = true;
        }
        return result;
    }

    public int getIconId() {
        return -1;
    }

    public void stopAndClear() {
        this.stop();
        this.path = null;
    }

    public void showFrame(int frame) {
        if (this.sprite != null) {
            this.sprite.setFrame(frame, 0);
        }
    }

    public int getFlags() {
        return 0;
    }

    /**
     * Advances the current action by one step. Returning early keeps the action, while falling
     * through to the end calls endAction.
     */
    public void runAction() {
        switch (this.actionType) {
            case 1:
            case 3:
                // An untargetable target ends the action; a target not yet reached keeps it for
                // the next call.
                if (canTarget(this, this.target, false)) {
                    if (this.approach(this.target)) {
                        switch (this.actionType) {
                            case 1:
                                // handleEntity may start another action; only then is the new one
                                // kept, otherwise action 1 ends.
                                if (Effects.getInstance().handleEntity(this.target) && this.actionType != 1) {
                                    return;
                                }
                                this.endAction(-1);
                                return;
                            case 3:
                                // Action 3 keeps following: each call that finds the target in
                                // range turns a standing or walking unit toward it.
                                if (this.state != 0 && this.state != 1) {
                                    return;
                                }
                                this.changeState(0, directionBetween(this, this.target));
                                return;
                            default:
                                this.endAction(-1);
                                return;
                        }
                    }
                    return;
                }
                break;
            case 4:
            case 7:
                // Range 0, so the unit must stand on the goal tile. On arrival, action 4 also
                // sends message 2032 carrying actionArgs[2]; then the speed becomes 2 and the
                // action ends.
                if (this.moveTo(this.actionArgs[0].getValue(), this.actionArgs[1].getValue(), 0)) {
                    if (this.actionType == 4) {
                        ValueStore.getInstance().sendMessage(2032, new ShortAttribute((short) 0), new ShortAttribute((short) 0),
                                new IntProperty(this.actionArgs[2].getValue()), new ShortAttribute((short) 0),
                                new ByteValue((byte) 0), new ByteValue((byte) 102), new TextValue(""));
                    }
                    this.speed = 2;
                    break;
                }
                return;
            case 5:
                return;
            case 6:
                if (this.actionArgs != null) {
                    // One scripted step runs per call while the counter in actionArgs[0] is
                    // positive, in direction code actionArgs[1] with offsets actionArgs[2] and
                    // [3].
                    if (this.actionArgs[0].getValue() > 0) {
                        this.actionArgs[0].setValue(this.actionArgs[0].getValue() - 1);
                        int dir = this.actionArgs[1].getValue();
                        this.tryAction(dir, this.mode == 1, true, this.actionArgs[2].getValue(),
                                this.actionArgs[3].getValue());
                        GameMap.getInstance().updateUnit(this, false);
                        if (this.mode == 1) {
                            ((MapScreen) this).syncTarget(true);
                        }
                        if (this.actionArgs[5].getValue() != -1) {
                            this.changeState(0, this.actionArgs[5].getValue());
                        }
                        return;
                    }
                    // When the steps run out, a unit with nothing queued and no fixed direction
                    // enters actionArgs[4] facing its target, and the action then ends.
                    if (!this.processQueue() && this.actionArgs[5].getValue() == -1) {
                        this.changeState(this.actionArgs[4].getValue(), directionBetween(this, this.target));
                    }
                }
                break;
            default:
                break;
        }
        this.endAction(-1);
    }

    public void setSpriteFrame(int frame) {
        if (this.sprite != null) {
            this.sprite.setFrame(frame, 0);
        }
    }

    /**
     * Range used by approach and moveToCell. Action 1 takes it from Rules.getDamageLimit, or 2
     * without arguments; action 3 takes actionArgs[0], or 1 without arguments. Any other action
     * gives 0, which turns off path trimming in moveToCell.
     */
    public int getRange() {
        switch (this.actionType) {
            case 1:
                return this.actionArgs != null ? Rules.getDamageLimit(this.actionArgs) : 2;
            case 2:
                return 0;
            case 3:
                return this.actionArgs != null ? this.actionArgs[0].getValue() : 1;
            default:
                return 0;
        }
    }

    /**
     * Drops all overlays, travelling positions and queued states at once. A mobile unit then
     * returns to its command's state, or to idle without a command.
     */
    public void resetState() {
        this.displayItems.removeAllElements();
        this.actionQueue.removeAllElements();
        this.positionTable.clear();
        this.queuedActions.removeAllElements();
        this.floatingLabels.removeAllElements();
        if (this.isMobile() && !this.advanceQueue()) {
            this.changeState(0, -1);
        }
    }

    @Override
    public void setSpriteOpacity(int alpha) {
        if (this.sprite != null) {
            // Forwards alpha to sprite.update, the call the draw methods make with 100 each frame.
            this.sprite.update(alpha);
        }
    }

    public void updateBehavior() {
        // Units that are not in the map list still get sprite.update(100) through
        // setSpriteOpacity.
        if (!GameMap.getInstance().units.contains(this)) {
            this.setSpriteOpacity(100);
        }
        if (this.isMobile()) {
            // A mobile unit waits for its animation to finish; then a queued state comes first and
            // its command's state second.
            if (!this.isAnimating() && !this.processQueue()) {
                // With bit 0x20000 of getFlags set, the unit drops to the even slot below, for
                // example 33 to 32, facing the next target; otherwise it goes idle.
                if ((this.getFlags() & 0x20000) != 0) {
                    int direction = directionBetween(this, this.getNextTarget());
                    this.changeState(normalizeId(this.state), direction);
                } else {
                    this.changeState(0, -1);
                }
            }
        } else if (isEvenSlot(this.state)) {
            this.resolveCommand();
        } else {
            // Once its animation ends, state 3 settles into 4 when the unit is disabled and 2
            // otherwise, and state 9 settles into 2.
            switch (this.state) {
                default:
                    break;
                case 3:
                    if (!this.isAnimating()) {
                        int s;
                        if (this.isDisabled(false)) {
                            s = 4;
                        } else {
                            s = 2;
                        }
                        this.changeState(s, -1);
                    }
                    break;
                case 9:
                    if (!this.isAnimating()) {
                        this.changeState(2, -1);
                    }
            }
        }
    }

    public void setSpeed(int newSpeed) {
        this.speed = (short) newSpeed;
    }

    public int getFrameCount() {
        return this.sprite != null ? this.sprite.getFrameTick() : 0;
    }

    /**
     * Indicators first, then damage and text items, then counters; drawAll paints the same queues.
     */
    public void updateQueues() {
        this.updateQueue(this.actionQueue);
        this.updateQueue(this.displayItems);
        this.updateFloating();
    }

    public int getCommandId() {
        return this.command.size() > 0 ? ((IntProperty) this.command.elementAt(0)).getValue() : -1;
    }

    // Ownership and team colour are worked out again; the local player keeps its own.
    public void refresh() {
        this.updateOwnership();
    }

    public int getUnitId() {
        return this.getMapId();
    }

    public String getName() {
        return this.getLabel();
    }

    public String getLabel2() {
        return "";
    }

    public byte getWaitTicks() {
        return this.waitTicks;
    }

    public int getNoTarget() {
        return 0;
    }

    public int getMinAttackRange() {
        return 0;
    }

    public int getAttack() {
        return 0;
    }

    public int getDefense() {
        return 0;
    }

    public int getMagic() {
        return 0;
    }

    public int getResistance() {
        return 0;
    }

    public void setAttack(int value) {
    }

    public void setDefense(int value) {
    }

    public void setMagic(int value) {
    }

    public void setResistance(int value) {
    }

    public void setVisibility(int value) {
    }

    public void onRemoved() {
    }

    public void onMoved(int x, int y) {
    }

    protected void afterMove() {
    }

    protected void checkBounds() {
    }

    public boolean drawTile(Graphics graphics, int x, int y, int width, int height) {
        return false;
    }

    protected boolean usesFullDraw() {
        return true;
    }

    /**
     * Compares by identity, unlike drawSelection, which compares map ids.
     */
    public boolean isSelected() {
        return selected == this;
    }

    public boolean isActive() {
        return !this.isDisabled(false);
    }

    /**
     * Idle means standing: state 0.
     */
    public boolean isIdle(boolean ignored) {
        return this.state == 0;
    }

    /**
     * The length of the running animation, measured like the queued entries in
     * MapScreen.getTargetFor.
     */
    public int getElapsed() {
        return this.sprite != null ? this.sprite.getFrameDuration(this.getSpriteFor(this.state)) : 0;
    }

    /**
     * One step of a walk per update while moveCount is set; the count ends with the path.
     */
    public void continueMove() {
        if (this.followPath(-1)) {
            --this.moveCount;
        } else {
            this.moveCount = 0;
        }
    }

    public void setTarget(int id) {
        // A negative id clears the target; any other id is looked up with
        // GameRegistry.findCharacter.
        this.target = id < 0 ? null : GameRegistry.findCharacter(id);
    }

    /**
     * Events for a unit are passed to the local player as onEvent(event, id).
     */
    protected void notifyEvent(int id, int event, int x, int y) {
        GameRegistry.localPlayer.onEvent(event, id);
    }

    /**
     * The unit with this id has gone: it stops being the selection and, with clearTarget, the
     * target.
     */
    public void processEvent(int id, boolean clearTarget) {
        // Clears the selection only when the selected unit's map id matches.
        if (getSelectedId() == id) {
            setSelected(null);
        }
        if (clearTarget) {
            Rules.clearIfTarget(this, id);
        }
    }

    static {
        // Registers the class with id 29 and sets up the shared statics when the class loads.
        Static.regClass(29);
        initStatics();
    }
}
