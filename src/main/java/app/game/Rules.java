/*
 * Holds the shared static state and rules for casting skills, using items and applying their
 * results to map units. A local cast goes through processTurn or handleMove and then sendAction.
 * Server result lists are buffered in pendingResults by mergeItems. executeItem later takes the
 * batch for its key, starts the caster's animation through tryUseItem and prepareSkill, and feeds
 * each entry to applyAction, executeSkill and applyBuff. Cast timing in castStartTime and
 * castDuration drives drawCooldown. Cooldown rows in GameRegistry.cooldownList are stamped by
 * processTurn, refreshTask and queueTask and cleared by updateCooldowns. Status effects are
 * Object[] rows on each unit: index 0 id, 2 priority, 3 category, 8 level.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Rules
{
    /**
     * Cast length in milliseconds, because drawCooldown compares it with a difference of
     * System.currentTimeMillis values; 0 when no cast is running.
     */
    public static int castDuration;
    /**
     * Start of the current timed cast in milliseconds; 0 means no cast, and drawCooldown draws
     * nothing then.
     */
    public static long castStartTime;
    /**
     * Directional sprite created for the current cast by processTurn; resetState sets it back to
     * null.
     */
    public static AnimatedSprite castEffect;
    /**
     * Maps a short result key to a Vector of Property[] entries; mergeItems fills it and
     * executeItem takes and removes the batch for its key.
     */
    public static KeyedCache pendingResults;
    /**
     * Set to 1500 by cinitclone; a cooldown value of -cooldownMarker marks a row that is waiting
     * for its result, which isReady and updateCooldowns both treat as not finished.
     */
    public static short cooldownMarker;
    /**
     * Set true each time loadData sends request 1311.
     */
    public static boolean dataRequested;
    /**
     * Pairs filled by prepareSkill: even indices hold a two-digit sprite id plus 1000, odd indices
     * that sprite's frame duration; null means hits are spaced by the default step of 5.
     */
    public static int[] comboIds;
    /**
     * Names read by getLocalString through an unsigned byte index; a null or too short array
     * yields the empty string.
     */
    public static String[] effectNames;
    /**
     * One row of four shorts per stat type, read by computeStat as an additive amount, a
     * subtractive amount, a per-mille increase and a per-mille reduction.
     */
    public static short[][] statModifiers;
    /**
     * Cap on skill range; -1 means no cap, otherwise it is the smallest level among category-10
     * effects on the local player.
     */
    public static int rangeLimit;
    /**
     * Maps an int key to {effectId, skillId, skillLevel}; loadData fills it and executeItem reads
     * it.
     */
    public static KeyedCache skillData;
    /**
     * True only while Account.useItem runs inside autoUseItems.
     */
    public static boolean busy;
    /**
     * Delay found by tryUseItem for the current batch and passed to applyAction for every entry of
     * that batch.
     */
    public static int hitDelay;
    /**
     * Makes the miss text in applyBuff appear once per executeItem batch; executeItem resets it
     * before applying entries.
     */
    public static boolean missShown;
    /**
     * Records whether executeItem has already given the caster a move indicator in the current
     * batch.
     */
    public static boolean castStarted;

    static {
        Static.regClass(28);
        // Every field default is set in cinitclone, which runs right after the class is
        // registered.
        cinitclone();
    }

    /**
     * Maps a threshold setting to a percentage: 1 gives 75, 2 gives 50, 3 gives 25 and anything
     * else 100. autoUseItems compares a unit's HP or MP percentage against it and excludes setting
     * 4 before calling.
     */
    private static int getThreshold(int level) {
        switch (level) {
            case 1:
                return 75;
            case 2:
                return 50;
            case 3:
                return 25;
            default:
                return 100;
        }
    }

    /**
     * Applies the stat-type-0 modifiers first and then the modifiers of statType. For example, if
     * row 0 is {0,0,100,0} and row 2 is all zero, a value of 200 becomes 200*1100/1000 = 220 and
     * stays 220.
     */
    private static int calcStat(int value, int statType) {
        return computeStat(computeStat(value, 0), statType);
    }

    /**
     * For a multi-target skill, stops the owner, turns it toward the target and rebuilds comboIds
     * from the packed id, then returns the low three digits. Any other skill returns its id
     * unchanged. Example: packed id 3 has no sprite part, so it becomes 213; its only part, 21,
     * gives comboIds [1021, duration of sprite 21], and 213 is returned.
     */
    private static int prepareSkill(int skillIdPacked, MapUnit skillOwner, MapUnit skillTarget, int skillType, int value) {
        int skillIdBase = skillIdPacked;
        if (isMultiTarget(skillType, value)) {
            skillOwner.clearDestinations(false);
            if (skillOwner.isMobile())
                skillOwner.changeState(0, MapUnit.directionBetween(skillOwner, skillTarget));

            // With no packed sprite ids, the default part 21 is put in front of the last digit, so
            // 3 becomes 213.
            if (skillIdPacked / 10 == 0)
                skillIdPacked = skillIdPacked % 10 + 210;

            // up to three two-digit sprite ids are packed above the last digit
            int rest = skillIdPacked / 10;
            // The first pass counts the non-zero two-digit parts so that comboIds can be sized
            // exactly; the second pass fills it, and zero parts are skipped in both passes.
            int count = 0;
            for (int part = 0; part < 3; ++part) {
                if (rest % 100 != 0) {
                    ++count;
                }

                rest /= 100;
            }

            comboIds = new int[count * 2];
            rest = skillIdPacked / 10;
            count = 0;
            for (int part = 0; part < 3; ++part) {
                if (rest % 100 != 0) {
                    comboIds[count++] = rest % 100 + 1000;
                    comboIds[count++] = skillOwner.sprite.getFrameDuration(skillOwner.getSpriteFor(rest % 100));
                }

                rest /= 100;
            }

            // Example: 2122231 holds the parts 23, 22 and 21, read from the lowest upward, and
            // returns 231 as the base id.
            skillIdBase = skillIdPacked % 1000;
        }

        return skillIdBase;
    }

    /**
     * Takes the absolute value of attribute 12 and lowers it to rangeLimit when a cap is set. For
     * example, -6 with rangeLimit 4 gives 4. Null attributes return rangeLimit itself, which may
     * be -1.
     */
    public static int getDamageLimit(Property[] skillAttributes) {
        int limit;
        if (skillAttributes != null) {
            limit = Math.abs(skillAttributes[12].getValue());
            if (rangeLimit != -1 && rangeLimit < limit) {
                limit = rangeLimit;
            }
        } else {
            limit = rangeLimit;
        }

        return limit;
    }

    /**
     * applyBuff treats the returned empty string as no name, so an index outside effectNames hides
     * the text for most types.
     */
    private static String getLocalString(int id) {
        int index = Draw.unsignedByte(id);
        return effectNames != null && index < effectNames.length ? effectNames[index] : "";
    }

    /**
     * Empties pending result batches, ends cast state without touching any unit, removes the range
     * cap and replaces statModifiers with a fresh zeroed array.
     */
    public static void reset() {
        pendingResults.clear();
        resetState(null);
        rangeLimit = -1;
        statModifiers = new short[4][4];
    }

    /**
     * Rewrites the tens part of task[21] for every skill row and bag item whose last digit equals
     * slot, then repaints the screen. For example, slot 3 with state 1 turns 3 into 13, which
     * checkNotSealed then refuses; state 0 turns 13 back into 3.
     */
    private static void refreshQueue(int slot, int state) {
        Vector skills = GameRegistry.skillList;
        for (int i = skills.size() - 1; i >= 0; --i) {
            bumpTimer((Property[]) skills.elementAt(i), slot, state);
        }

        Vector bagItems = GameRegistry.bagList;
        for (int i = bagItems.size() - 1; i >= 0; --i) {
            bumpTimer(((Subscriber) bagItems.elementAt(i)).attributes, slot, state);
        }

        Game.getScreen().update();
    }

    /**
     * Sends message 1041 describing an action; a null owner or target is sent as id 0 and type 0.
     * When a target is given, its tile replaces skillX and skillY, so the passed coordinates count
     * only for untargeted actions such as handleMove's.
     */
    public static void sendAction(int actionItem, MapUnit skillOwner, MapUnit skillTarget, int skill, int level, int skillX, int skillY) {
        int ownerId;
        int ownerType;
        int targetId = 0;
        int targetType = 0;
        if (skillOwner != null) {
            ownerId = skillOwner.getMapId();
            ownerType = skillOwner.mode;
        } else {
            ownerId = 0;
            ownerType = 0;
        }

        if (skillTarget != null) {
            targetId = skillTarget.getMapId();
            targetType = skillTarget.mode;
            skillX = skillTarget.tileX;
            skillY = skillTarget.tileY;
            // step off the tile when the owner stands on the target
            if (skillOwner != null && skillOwner.tileX == skillX && skillOwner.tileY == skillY)
                switch (skillOwner.direction) {
                    // Direction 0 moves the point one tile along +y, 1 along +x, 2 along -y and 3
                    // along -x, the same mapping handleMove uses.
                    case 0:
                        ++skillY;
                        break;
                    case 1:
                        ++skillX;
                        break;
                    case 2:
                        --skillY;
                        break;
                    case 3:
                        --skillX;
                        break;
                }
        }

        NetworkManager.syncUnit(GameRegistry.localPlayer);
        ValueStore.getInstance().sendMessage(1041, new IntProperty(actionItem),
                new IntProperty(ownerId),
                new IntProperty(ownerType),
                new IntProperty(targetId),
                new IntProperty(targetType),
                new IntProperty(skill),
                new IntProperty(level),
                new ShortAttribute((short) skillX),
                new ShortAttribute((short) skillY));
    }

    /**
     * On the first batch for a key, the last entry whose type is 39 moves to the front and the
     * Vector itself is stored. Later batches are copied into the stored Vector, where type-39
     * entries go to the front and the rest are appended. The backward loop appends non-39 entries
     * in reverse, so [A, B] is added as B, A. The type is code/10%1000, so 392 gives 39.
     */
    public static void mergeItems(int key, Vector items) {
        Vector existing = (Vector) pendingResults.get(key);
        if (existing == null) {
            for (int i = items.size() - 1; i >= 0; --i) {
                Property[] item = (Property[]) items.elementAt(i);
                if (item[1].getValue() / 10 % 1000 == 39) {
                    items.removeElement(item);
                    items.insertElementAt(item, 0);
                    break;
                }
            }

            pendingResults.put(key, items);
        } else {
            for (int i = items.size() - 1; i >= 0; --i) {
                Property[] item = (Property[]) items.elementAt(i);
                if (item[1].getValue() / 10 % 1000 == 39) {
                    existing.insertElementAt(item, 0);
                } else {
                    existing.addElement(item);
                }
            }
        }
    }

    /**
     * Runs only when the player reports flag 48, and clears that flag at the end. hudSlots 2 and 3
     * hold the HP item kind and threshold setting, 6 and 7 the MP ones, and a setting of 4
     * switches the check off. Example: HP 300 of 1000 is 30%, below the 50 of setting 2, so an
     * item is used. The MP check runs only if no HP item was used in this pass.
     */
    public static void autoUseItems(MapScreen player) {
        if (player.hasFlag(48)) {
            busy = false;
            boolean used = false;
            if (player.hasFlag(16)
                    && Game.hudSlots[2].getValue() != 0
                    && Game.hudSlots[3].getValue() != 4
                    && player.getHp() * 100 / player.getMaxHp() < getThreshold(Game.hudSlots[3].getValue())) {
                // When no item is found, a message built from fixed labels and the slot's text is
                // shown instead.
                Subscriber item = GameRegistry.findBestItem(Game.hudSlots[2].getValue(), GameRegistry.bagList, true);
                if (item != null) {
                    if (item.attributes != null && isReady(item.attributes, false)) {
                        busy = true;
                        Account.useItem(player, item.attributes);
                        busy = false;
                        used = true;
                    }
                } else {
                    MapScreen.addMessage(Strings.secondaryLabels[140] + Strings.secondaryLabels[141] + "，" + Game.hudSlots[1].toString() + Strings.secondaryLabels[142], false);
                }
            }

            if (!used
                    && player.hasFlag(32)
                    && Game.hudSlots[6].getValue() != 0
                    && Game.hudSlots[7].getValue() != 4
                    && player.getMp() * 100 / player.getMaxMp() < getThreshold(Game.hudSlots[7].getValue())) {
                Subscriber item = GameRegistry.findBestItem(Game.hudSlots[6].getValue(), GameRegistry.bagList, true);
                if (item != null && item.attributes != null) {
                    busy = true;
                    Account.useItem(player, item.attributes);
                    busy = false;
                } else {
                    MapScreen.addMessage(Strings.secondaryLabels[140] + Strings.secondaryLabels[141] + "，" + Game.hudSlots[5].toString() + Strings.secondaryLabels[142], false);
                }
            }

            player.setFlag(48, false);
        }

    }

    /**
     * Cancels command 0 on the owner and clears the cast state; with a null owner only the static
     * cast fields are reset.
     */
    public static void clearTarget(MapUnit skillOwner) {
        if (skillOwner != null)
            skillOwner.cancelCommand(0);

        resetState(skillOwner);
    }

    /**
     * Clears when unitId matches either the target of a running action of type 5 or the pending
     * command's target.
     */
    public static void clearIfTarget(MapUnit skillOwner, int unitId) {
        if ((skillOwner.actionType == 5 && skillOwner.target != null && skillOwner.target.getMapId() == unitId) || (skillOwner.getPendingTarget() != null && skillOwner.getPendingTarget().getMapId() == unitId))
            clearTarget(skillOwner);
    }

    /**
     * Applies a cooldown only for the local player and a non-zero index. Every skill row and bag
     * item whose task[18] matches is stamped. If none matches, a row in cooldownList with task[1]
     * null is reused, or a new row is added when cooldown is non-zero. inheritCooldown later hands
     * such a row to a real row with the same index.
     */
    public static void queueTask(MapUnit skillOwner, int skillIndex, int cooldown) {
        if (skillIndex != 0 && skillOwner.getMapId() == GameRegistry.localPlayer.getMapId()) {
            boolean found = false;

            Vector skills = GameRegistry.skillList;
            for (int i = skills.size() - 1; i >= 0; --i) {
                if (refreshTask((Property[]) skills.elementAt(i), skillIndex, cooldown) && !found) {
                    found = true;
                }
            }

            Vector bagItems = GameRegistry.bagList;
            for (int i = bagItems.size() - 1; i >= 0; --i) {
                if (refreshTask(((Subscriber) bagItems.elementAt(i)).attributes, skillIndex, cooldown) && !found) {
                    found = true;
                }
            }

            if (!found) {
                for (int i = GameRegistry.cooldownList.size() - 1; i >= 0; --i) {
                    Property[] task = (Property[]) GameRegistry.cooldownList.elementAt(i);
                    if (task[1] == null && refreshTask(task, skillIndex, cooldown))
                        return;
                }

                if (cooldown != 0) {
                    // The new row has only indices 13, 18 and 22 set; task[1] stays null, which
                    // inheritCooldown and the reuse loop above use to recognise it.
                    Property[] task = new Property[23];
                    task[18] = new IntProperty(skillIndex);
                    task[13] = new IntProperty(cooldown);
                    task[22] = new NumberItem(System.currentTimeMillis());
                    GameRegistry.cooldownList.addElement(task);
                }
            }
        }

    }

    /**
     * The low eight digits of skillHealthDelta are the health change. A positive change fires
     * event 16 with spriteId. A non-positive one whose upper part is exactly 10, as in 1000000000,
     * marks the unit as selected.
     */
    private static void applyEffect(MapUnit skillOwner, int spriteId, int skillHealthDelta, int skillHealth) {
        skillOwner.setHealth(0, skillHealthDelta % 100000000, skillHealth);
        if (skillHealthDelta % 100000000 > 0) {
            skillOwner.onEvent(spriteId, 16);
        } else if (skillHealthDelta / 100000000 == 10) {
            skillOwner.onSelectedChanged(true);
        }

    }

    /**
     * applyBuff handles types 36, 43 and 50 first, but it returns true only for type 50, so 36 and
     * 43 still reach the switch after their text is shown. The switch applies the result by type.
     * Afterwards a target no longer in the map's unit list has its own state reset.
     */
    public static void executeSkill(MapUnit skillOwner, MapUnit skillTarget, int actDuration, int skillType, int actValue, int stopDelta, int actFace) {
        boolean local = isLocalPlayer(skillOwner) || isLocalPlayer(skillTarget);
        if (!applyBuff(skillOwner, skillTarget, actDuration, local, skillType, actValue, stopDelta, actFace)) {
            // Types 70 to 75 do nothing to a target in mode 1.
            if (skillType >= 70 && skillType <= 75 && skillTarget.mode == 1) {
                return;
            }

            switch (skillType) {
                case 22:
                case 38: {
                    byte floatKind;
                    if (skillType == 38)
                        floatKind = 6;
                    else
                        floatKind = 1;

                    skillTarget.addDamageText(actValue, floatKind, actDuration, local);
                    applyEffect(skillTarget, actValue, stopDelta, 0);
                    break;
                }
                case 23:
                    skillTarget.setHealth(actValue, -1, 0);
                    break;
                case 31:
                    skillTarget.addDamageText(actValue, 2, actDuration, local);
                // Type 31 adds its damage text and then continues with type 61's steps.
                case 61:
                    skillTarget.onEvent(actValue, 32);
                    skillTarget.setMp(0, stopDelta);
                    break;
                case 32:
                    skillTarget.setMp(actValue, -1);
                    break;
                case 33:
                case 62:
                    skillTarget.onAction(stopDelta);
                    break;
                case 37:
                    queueTask(skillTarget, actValue, stopDelta);
                    break;
                case 40:
                    // The tile is packed as x*1000+y, so 12034 moves to tile (12, 34).
                    moveTo(skillTarget, actValue / 1000, actValue % 1000, 40);
                    break;
                case 41:
                case 42: {
                    // hit count is packed above the eighth digit
                    int hitCount = Math.abs(actValue) / 100000000;
                    int amount = actValue % 100000000;
                    Property[] hits = null;
                    if (local) {
                        hits = new Property[hitCount + 2];
                        int shown;
                        if (isLargeValue(amount))
                            shown = 0;
                        else
                            shown = amount;

                        // The two trailing slots hold the shown amount and a zero. Example: 3 hits
                        // with amount 150 and no comboIds give [ByteValue(time+1), 5, 5, 150, 0];
                        // an amount beyond six digits is shown as 0.
                        hits[hitCount] = new IntProperty(Math.abs(shown));
                        hits[hitCount + 1] = new IntProperty(0);
                    }

                    byte floatKind;
                    if (skillType == 41)
                        floatKind = 6;
                    else
                        floatKind = 1;

                    // Hits are spaced by step, which starts at 5 and follows the odd-index
                    // durations of comboIds when they exist, wrapping back to index 1. totalDelay
                    // sums every gap except the one after the last hit, so 3 hits at step 5 give
                    // 10, which delays the health change in applyEffect.
                    int totalDelay = 0;
                    int step = 5;
                    int comboIndex = 1;
                    int time = actDuration;

                    for (int hit = 0; hit < hitCount; ++hit) {
                        if (hits != null) {
                            if (hit == 0)
                                hits[hit] = new ByteValue((byte) (time + 1));
                            else
                                hits[hit] = new IntProperty(step);
                        }

                        if (comboIds != null) {
                            if (comboIndex >= comboIds.length)
                                comboIndex = 1;

                            step = comboIds[comboIndex];
                        }

                        skillTarget.addDamageText(amount, floatKind, time, local);
                        time += step;
                        if (hit < hitCount - 1)
                            totalDelay += step;

                        comboIndex += 2;
                    }

                    skillTarget.addHealthFloat(hits);
                    applyEffect(skillTarget, amount, stopDelta, totalDelay);
                    break;
                }
                case 43:
                    // The tile is packed above the last two digits: 1203455 moves to tile (12,
                    // 34), and its low two digits, 55, are the name index applyBuff used.
                    moveTo(skillTarget, actValue / 100000, actValue / 100 % 1000, 39);
                    break;
                case 52:
                case 53:
                    // The command is set only when the owner exists and is not disabled; an owner
                    // that is not mobile then advances its queue at once.
                    if (skillOwner != null && !skillOwner.isDisabled(false) && skillOwner.setCommand(skillTarget, actValue, stopDelta, actFace, null))
                    {
                        if (!skillOwner.isMobile())
                            skillOwner.advanceQueue();
                    }
                    break;
                case 60:
                    applyEffect(skillTarget, actValue, stopDelta, 0);
                    break;
                case 71:
                    applyDirect(skillTarget, actValue);
                    break;
                case 72:
                    skillTarget.setMp(0, actValue);
                    break;
                case 73:
                    useItemCode(skillTarget, actValue);
                    break;
                case 75:
                    // Type 75 moves by the code in actFace and then continues with type 74's
                    // health and MP changes.
                    useItemCode(skillTarget, actFace);
                case 74:
                    applyDirect(skillTarget, stopDelta);
                    skillTarget.setMp(0, actValue % 100000000);
                    break;
                default:
                    break;
            }
        }

        if (!GameMap.getInstance().units.contains(skillTarget))
            skillTarget.resetState();

    }

    /**
     * The skill type is taken from the digits above the last one of resultCode, so 411 gives type
     * 41. A last digit of 1 first adds move indicators on the target. Multi-target hits get one
     * indicator each, spaced 0, 5, 10 and so on, or by the comboIds durations. Every entry then
     * goes through executeSkill.
     */
    private static void applyAction(MapUnit skillOwner, MapUnit skillTarget, int delay, int effectId, int effectLevel, int resultCode, int value, int extra, int extraFace) {
        int skillType = resultCode / 10 % 1000;
        if (resultCode % 10 == 1) {
            if (isMultiTarget(skillType, value)) {
                int count = Math.abs(value) / 100000000;
                int duration = 0;
                int comboIndex = 1;
                int interval = 5;
                for (int i = 0; i < count; ++i) {
                    int step;
                    if (comboIds != null) {
                        if (comboIndex >= comboIds.length)
                            comboIndex = 1;

                        step = comboIds[comboIndex];
                    } else {
                        step = interval;
                    }

                    skillTarget.addMoveIndicator(effectId, effectLevel, skillOwner, skillTarget, duration);
                    duration += step;
                    interval = step;
                    comboIndex += 2;
                }
            } else {
                skillTarget.addMoveIndicator(effectId, effectLevel, skillOwner, skillTarget, 0);
            }
        }

        executeSkill(skillOwner, skillTarget, delay, skillType, value, extra, extraFace);
    }

    /**
     * Clears any previous cast first, and returns early for an auto-attack whose attribute 7 is
     * 10, or for attribute 7 of 2 with attribute 10 of 1. A skill with a cast time starts action 5
     * and a timed cast. Otherwise the row is put on cooldown. Skill types 1 and 3 to 5 with
     * attribute 14 of 0 become the owner's command; every other path cancels command 0.
     */
    public static void processTurn(MapUnit skillOwner, MapUnit skillTarget, Property[] skillAttributes) {
        resetState(skillOwner);
        boolean autoAttack = ((MapScreen) skillOwner).autoAttack;
        if ((autoAttack && skillAttributes[7].getValue() == 10) || (skillAttributes[7].getValue() == 2 && skillAttributes[10].getValue() == 1)) {
            return;
        }

        // A positive cast time starts a timed cast; the progress bar is shown only for skills
        // other than the basic attack in basicAttack.
        if (skillAttributes[16].getValue() > 0) {
            if (skillAttributes[15].getValue() > 0) {
                if (skillOwner.path != null)
                    skillOwner.cancelPath(true);

                if (autoAttack) {
                    ((MapScreen) skillOwner).autoAttack = false;
                    NetworkManager.openSlot(0, false, skillOwner);
                }

                skillOwner.changeState(skillAttributes[15].getValue(), MapUnit.directionBetween(skillOwner, skillTarget));
                castEffect = MapUnit.createDirectionSprite(skillAttributes[17].getValue(), skillOwner, skillTarget);
            }

            skillOwner.startAction(5, skillTarget, skillAttributes);
            if (skillAttributes[1].getValue() != GameRegistry.basicAttack[1].getValue()) {
                castStartTime = System.currentTimeMillis();
                castDuration = skillAttributes[16].getValue();
            }
        } else {
            // Removing the row before adding it keeps a single copy in cooldownList, now at the
            // end.
            GameRegistry.cooldownList.removeElement(skillAttributes);
            GameRegistry.cooldownList.addElement(skillAttributes);
            ((NumberItem) skillAttributes[22]).value = System.currentTimeMillis();
            // The negative marker keeps the row out of updateCooldowns, which ends only positive
            // values, and makes isReady stay silent until the result arrives.
            skillAttributes[13].setValue(-cooldownMarker);
            if (skillOwner.getCommandArgs() != null && skillOwner.getCommandArgs()[1].getValue() == GameRegistry.basicAttack[1].getValue()) {
                return;
            }
        }

        switch (skillAttributes[7].getValue()) {
            case 1:
            case 3:
            case 4:
            case 5:
                // A ranged skill aimed at a target on side 0 falls back to the basic attack.
                if (skillAttributes[14].getValue() != 0 && skillTarget != null && skillTarget.getSide() == 0)
                    skillAttributes = GameRegistry.basicAttack;

                if (skillAttributes[14].getValue() == 0) {
                    skillOwner.setCommand(skillTarget, skillAttributes[1].getValue(), skillAttributes[15].getValue(), skillAttributes[17].getValue(), skillAttributes);
                    return;
                }
                break;
            default:
                break;
        }

        skillOwner.cancelCommand(0);
    }

    /**
     * Clears flag 4 and returns the unit to state 0 only when no category-7 effect remains;
     * otherwise the status stays.
     */
    private static void removeStatus(MapUnit skillTarget, Vector effects) {
        if (skillTarget.hasFlag(4)) {
            for (int i = effects.size() - 1; i >= 0; --i) {
                if (((Property) ((Object[]) effects.elementAt(i))[3]).getValue() == 7) {
                    return;
                }
            }

            skillTarget.setFlag(4, false);
            skillTarget.changeState(0, -1);
            Game.getScreen().update();
        }

    }

    /**
     * When Background reports state 3, the text goes to the map's message list; otherwise
     * Background shows it.
     */
    public static void showMessage(String data) {
        if (Background.getState() == 3) {
            MapScreen.addMessage(data, false);
        } else {
            Background.showMessage(data);
        }

    }

    /**
     * Recomputes rangeLimit as the smallest index-8 level among the remaining category-10 effects,
     * since setMinLevel keeps only lower values. When none remain, Game.hudTimer is set to 0.
     */
    private static void updateMinLevel(Vector effects) {
        rangeLimit = -1;
        for (int i = effects.size() - 1; i >= 0; --i) {
            Object[] effect = (Object[]) effects.elementAt(i);
            if (((IntProperty) effect[3]).getValue() == 10) {
                setMinLevel(((Property) effect[8]).getValue());
            }
        }

        if (rangeLimit == -1) {
            Game.hudTimer = 0;
        }

        Game.getScreen().update();
    }

    /**
     * Unseals the queue slot through refreshQueue(slot, 0) only if no other category-8 effect
     * still names the same slot.
     */
    private static void scanTargets(Vector effects, int slot) {
        for (int i = effects.size() - 1; i >= 0; --i) {
            Object[] effect = (Object[]) effects.elementAt(i);
            if (((IntProperty) effect[3]).getValue() == 8 && ((Property) effect[8]).getValue() == slot) {
                return;
            }
        }

        refreshQueue(slot, 0);
    }

    /**
     * Draws an 80 by 10 bar centred horizontally and 80 pixels above the view's bottom; (width -
     * 80) >> 1 gives x = 80 for a width of 240. Elapsed time is clamped to castDuration, so the
     * bar stays full once the cast time has passed.
     */
    public static void drawCooldown(Graphics g) {
        if (castStartTime != 0L) {
            int width = GameMap.viewWidth;
            int height = GameMap.viewHeight;
            long elapsed = System.currentTimeMillis() - castStartTime;
            if (elapsed > (long) castDuration) {
                elapsed = castDuration;
            }

            GameScreen.drawProgressBar(g, width - 80 >> 1, height - 80, 80, 10, (int) elapsed, castDuration, Strings.paletteColors[3], 0);
        }

    }

    /**
     * Sends message 1415 with a state (1 from interruptCast and applyRecovery, 2 from
     * executeItem), the unit's id, a zero byte, the skill id from attribute 1 and attribute 2 as a
     * short.
     */
    public static void sendSkillPacket(short state, MapUnit unit, Property[] skillAttributes) {
        ValueStore.getInstance().sendMessage(1415, new ShortAttribute(state),
                new IntProperty(unit.getMapId()),
                new ByteValue((byte) 0),
                new IntProperty(skillAttributes[1].getValue()),
                new ShortAttribute((short) skillAttributes[2].getValue()));
    }

    /**
     * Null data with request sends 1311 with a short of 0. Otherwise the data's first short is
     * echoed in the request, or skipped when request is false. It is followed by a short count and
     * that many records of one int key and three ints, which replace skillData. A read error ends
     * loading quietly, keeping whatever records were read after the clear.
     */
    public static void loadData(boolean request, byte[] data) {
        if (data == null) {
            if (request) {
                dataRequested = true;
                ValueStore.getInstance().sendMessage(1311, new ByteValue((byte) 6), new ShortAttribute((short) 0));
            }
        } else {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(input);
                if (request) {
                    dataRequested = true;
                    ValueStore.getInstance().sendMessage(1311, new ByteValue((byte) 6), new ShortAttribute(stream.readShort()));
                } else {
                    stream.readShort();
                }

                skillData.clear();

                for (short remaining = stream.readShort(); remaining > 0; --remaining) {
                    skillData.put(stream.readInt(), new int[]{stream.readInt(), stream.readInt(), stream.readInt()});
                }

                stream.close();
                input.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * result[3] is a packed code. Its last digit is the mode, code/10%100 picks the caster's kind,
     * code/1000%100 the target's, and code/100000 the pendingResults key. For example, 703011
     * gives key 7, caster kind 1, target kind 3 and mode 1. The batch is removed from
     * pendingResults, so each result key is handled once.
     */
    public static void executeItem(Property[] result) {
        int code = result[3].getValue();
        int mode = code % 10;
        int skillKey = result[0].getValue();
        int effectId = 0;
        int skillId;
        int skillLevel;
        int dataKey;
        // Mode 2 finds its skillData entry through result[4] and other modes through result[0],
        // both divided by 1000.
        if (mode == 2)
            dataKey = result[4].getValue() / 1000;
        else
            dataKey = skillKey / 1000;

        int[] data = (int[]) skillData.get(dataKey);
        if (data != null) {
            effectId = data[0];
            skillId = data[1];
            skillLevel = data[2];
        } else {
            skillLevel = 0;
            skillId = 0;
        }

        int casterId = result[1].getValue();
        int targetId = result[2].getValue();
        short resultKey = (short) (code / 100000);
        MapUnit caster = GameRegistry.findUnit(casterId, Draw.bitMask(code / 10 % 100));
        GameRegistry.findUnit(targetId, Draw.bitMask(code / 1000 % 100));
        Vector results = (Vector) pendingResults.get(resultKey);
        pendingResults.remove(resultKey);
        short resultCount = results != null ? (short) results.size() : 0;
        byte flags = 0;
        // For a local caster outside mode 3, the result key is compared with the running action 5
        // and then with the queued command, as id*1000+level, or the bare id in mode 2. A match on
        // the running action ends the cast. A match on the queued command sets flag bit 1 and
        // starts its cast timer when it has a cast time and is not the basic attack.
        if (mode != 3 && casterId == GameRegistry.localPlayer.getMapId()) {
            Property[] args = caster.getArgsFor(5);

            // first pass checks the running action, second the queued command
            for (int pass = 0; pass < 2; ++pass) {
                if (args != null) {
                    int key;
                    if (mode == 2)
                        key = args[1].getValue();
                    else
                        key = args[1].getValue() * 1000 + args[2].getValue();

                    if (skillKey == key) {
                        if (pass == 0) {
                            resetState(caster);
                        } else {
                            flags |= 1;
                            if (args[16].getValue() > 0 && args[1].getValue() != GameRegistry.basicAttack[1].getValue()) {
                                castStartTime = System.currentTimeMillis();
                                castDuration = args[16].getValue();
                            }
                        }
                    }
                }

                if (pass == 0)
                    args = caster.getCommandArgs();
            }
        }

        // The first loop stops at the first entry whose animation tryUseItem starts, which also
        // sets hitDelay. If none starts and no comboIds were built, the caster still gets a plain
        // move indicator.
        if (resultCount > 0) {
            hitDelay = 0;
            comboIds = null;
            castStarted = false;
            if (caster != null) {
                for (int i = 0; i < resultCount; ++i) {
                    Property[] entry = (Property[]) results.elementAt(i);
                    int unitId = entry[0].getValue();
                    int entryCode = entry[1].getValue();
                    int entrySkill = entryCode / 10 % 1000;
                    MapUnit target = GameRegistry.findUnit(unitId, Draw.bitMask(entryCode / 10000 % 100));
                    if (target != null || entrySkill == 39) {
                        int value = 0;
                        if (entry.length > 2)
                            value = entry[2].getValue();

                        // Entries reach tryUseItem only in modes 1 to 3 or for type 39, and a
                        // missing target is allowed only for type 39.
                        if ((mode == 3 || mode == 1 || mode == 2 || entrySkill == 39) && tryUseItem(entryCode % 10, effectId, value, caster, target, targetId, entrySkill)) {
                            if (!castStarted) {
                                castStarted = true;
                                if (!isMultiTarget(entrySkill, value)) {
                                    caster.addMoveIndicator((int) (Subscriber.toUnsigned(effectId) / 1000L), skillLevel, caster, null, 0);
                                }
                            }
                            break;
                        }
                    }
                }

                if (!castStarted && comboIds == null) {
                    castStarted = true;
                    caster.addMoveIndicator((int) (Subscriber.toUnsigned(effectId) / 1000L), skillLevel, caster, null, 0);
                }
            }

            missShown = false;
            // The second loop applies every entry with a known target, all sharing the hitDelay
            // from the first loop.
            for (int i = 0; i < resultCount; ++i) {
                Property[] entry = (Property[]) results.elementAt(i);
                int unitId = entry[0].getValue();
                int entryCode = entry[1].getValue();
                MapUnit target = GameRegistry.findUnit(unitId, Draw.bitMask(entryCode / 10000 % 100));
                if (target != null) {
                    int value = 0;
                    int extra = 0;
                    int extraFace = 0;
                    if (entry.length > 2) {
                        value = entry[2].getValue();
                        if (entry.length > 3) {
                            extra = entry[3].getValue();
                            if (entry.length > 4) {
                                extraFace = entry[4].getValue();
                            }
                        }
                    }

                    applyAction(caster, target, hitDelay, skillId, skillLevel, entryCode, value, extra, extraFace);
                }
            }
        }

        // When the queued command matched but the caster can no longer use it, a state-2 packet is
        // sent and the command is cleared.
        if ((flags & 1) != 0 && caster.getCommandArgs() != null && !((MapScreen) caster).canUse(caster.getCommandArgs(), false)) {
            sendSkillPacket((short) 2, caster, caster.getCommandArgs());
            clearTarget(caster);
        }

        // A local result that matched no queued command clears the local player's target.
        if ((flags & 1) == 0 && casterId == GameRegistry.localPlayer.getMapId())
            clearTarget(GameRegistry.localPlayer);
    }

    /**
     * Rewrites only a row whose task[21] last digit equals slot; the last digit is kept and state
     * becomes the tens part.
     */
    private static void bumpTimer(Property[] task, int slot, int state) {
        if (task != null && task[21].getValue() % 10 == slot) {
            task[21].setValue(task[21].getValue() % 10 + state * 10);
        }

    }

    /**
     * True for amounts of seven or more digits in either sign.
     */
    public static boolean isLargeValue(int value) {
        return value > 999999 || value < -999999;
    }

    /**
     * Types 41 and 42 are multi-hit at all times; types 74 and 75 are multi-hit only when the
     * value carries a positive count above its eighth digit, such as 200000050. Every other type
     * returns false.
     */
    private static boolean isMultiTarget(int skillType, int value) {
        switch (skillType) {
            case 41:
            case 42:
                return true;
            case 74:
            case 75:
                if (value / 100000000 > 0)
                    return true;
            default:
                return false;
        }
    }

    /**
     * Starts the owner's animation for one result entry and records its delay in hitDelay. Type 39
     * first stops the owner and builds a move task toward tile value/1000, value%1000, taking its
     * step count as the delay. The animation is 1000 plus the sprite part when the last digit is 1
     * and the sprite exists, otherwise 21. Returns true when the entry was handled.
     */
    private static boolean tryUseItem(int hitMode, int effectId, int value, MapUnit skillOwner, MapUnit skillTarget, int targetId, int skillType) {
        int spriteId = effectId;
        // A single-target effect id keeps only its low three digits after conversion to unsigned;
        // a multi-target id is left whole so that prepareSkill can unpack its parts.
        if (!isMultiTarget(skillType, value))
            spriteId = (int) (Subscriber.toUnsigned(effectId) % 1000L);

        Property[] moveTask = null;
        boolean handled = false;
        int delay = 0;
        if (skillType == 39) {
            skillOwner.endAction(-1);
            skillOwner.clearDestinations(false);
            skillOwner.cancelPath(true);
            skillOwner.changeState(0, MapUnit.directionBetween(skillOwner, skillTarget));
            int tileX = value / 1000;
            int tileY = value % 1000;
            if (skillOwner.tileX != tileX || skillOwner.tileY != tileY) {
                moveTask = buildMoveTask(skillOwner, tileX, tileY, 20, 5, 39);
                if (moveTask != null)
                    delay = moveTask[0].getValue();
            }

            handled = true;
        }

        if (handled || skillTarget != null && targetId == skillTarget.getMapId()) {
            spriteId = prepareSkill(spriteId, skillOwner, skillTarget, skillType, value);
            // A sprite id with no part above its last digit has nothing to animate, but it counts
            // as handled; type 39 still continues because of its movement.
            if (spriteId / 10 == 0 && skillType != 39)
                return true;

            // Example: sprite id 231 gives animation 1023 if the owner has sprite 23 and the last
            // digit is 1.
            int animation = spriteId / 10 + 1000;
            if (skillOwner.getSpriteFor(spriteId / 10) == 0)
                animation = 21;

            if (spriteId % 10 != 1)
                animation = 21;

            int existing = skillOwner.getTargetFor(animation);
            // An animation the owner already has a target for reuses that value as the delay.
            if (existing != -1) {
                handled = true;
                delay = existing;
            } else {
                if (delay == 0) {
                    skillOwner.changeState(animation, MapUnit.directionBetween(skillOwner, skillTarget));
                    if (isMultiTarget(skillType, value)) {
                        int count = Math.abs(value) / 100000000;
                        int comboIndex = 2;

                        // The first hit plays through changeState; later hits queue the sprite ids
                        // held at even indices of comboIds, from index 2 and wrapping to 0. With
                        // [1021, d1, 1022, d2] and 3 hits, the queue gets 1022 and then 1021.
                        for (int hit = 1; hit < count; ++hit) {
                            if (comboIndex >= comboIds.length)
                                comboIndex = 0;

                            skillOwner.queuedActions.addElement(new IntProperty(comboIds[comboIndex]));
                            comboIndex += 2;
                        }
                    }
                } else {
                    // When a move comes first, the animation is stored in the move task's slot 4
                    // and action 6 plays it after the move.
                    moveTask[4].setValue(animation);
                    skillOwner.startAction(6, skillTarget, moveTask);
                }

                delay += skillOwner.getMaxSteps(animation);
                handled = true;
            }
        }

        if (delay > 0)
            hitDelay = delay;

        return handled;
    }

    /**
     * Class mask bit 1 accepts units with id/1000 = 7, bit 2 accepts 6, and bit 4 accepts 7 only
     * when the tens digit is 7. The type mask must share a bit with Draw.bitMask of the hundreds
     * digit. An id of 0 is checked as 7474: group 7, hundreds digit 4, tens digit 7. A zero mask
     * skips its check, and a refusal shows a message only when asked.
     */
    public static boolean checkRequirements(int unitId, Property[] requirementArgs, boolean showMessage) {
        boolean allowed = true;
        int classMask = requirementArgs[19].getValue();
        int typeMask = requirementArgs[20].getValue();
        if (classMask != 0 || typeMask != 0) {
            if (unitId == 0)
                unitId = 7474;

            int group = unitId / 1000;
            if (classMask != 0 && (((classMask & 1) == 0 || group != 7) && ((classMask & 2) == 0 || group != 6) && ((classMask & 4) == 0 || group != 7 || unitId % 100 / 10 != 7))) {
                allowed = false;
            }

            if (allowed && typeMask != 0 && (Draw.bitMask(unitId / 100 % 10) & typeMask) == 0) {
                allowed = false;
            }

            if (!allowed && showMessage)
                showMessage(Strings.messages[70]);
        }

        return allowed;
    }

    /**
     * A unit in mode 1 counts, and so does a mode-2 creature whose getType equals the local
     * player's map id; null and other modes do not.
     */
    private static boolean isLocalPlayer(MapUnit creature) {
        if (creature != null) {
            switch (creature.mode) {
                case 1:
                    return true;
                case 2:
                    return ((Creature) creature).getType() == GameRegistry.localPlayer.getMapId();
            }
        }

        return false;
    }

    /**
     * Picks a name index by type (36: param1, 43: param1%100, 50: param3%100) and shows that
     * name's float text. Five fixed names map to special text kinds, and other names float as text
     * when enabled. Only type 50 then changes the target's effect list, returning true. An empty
     * name ends types 36 and 43 at once with false.
     */
    private static boolean applyBuff(MapUnit skillOwner, MapUnit skillTarget, int delay, boolean local, int skillType, int skillParam1, int skillParam2, int skillParam3) {
        int nameIndex;
        switch (skillType) {
            case 36:
                nameIndex = skillParam1;
                break;
            case 43:
                nameIndex = skillParam1 % 100;
                break;
            case 50:
                nameIndex = skillParam3 % 100;
                break;
            default:
                return false;
        }

        String name = getLocalString(nameIndex);
        int floatKind;
        if (name.equals("")) {
            if (skillType != 50) {
                return false;
            }

            floatKind = -1;
        } else if (name.equals("N\u00e9 tr\u00e1nh")) {
            floatKind = 12;
        } else if (name.equals("\u0110\u1ee1 chi\u00eau")) {
            floatKind = 13;
        } else if (name.equals("H\u1ee5t")) {
            // The miss text appears over the owner, not the target, and only once per batch, for
            // local units.
            if (!missShown && local && skillOwner != null) {
                skillOwner.addDamageText(0, 14, delay, true);
                missShown = true;
            }

            floatKind = -1;
        } else if (name.equals("\u0110\u1ec1 kh\u00e1ng")) {
            floatKind = 15;
        } else if (name.equals("Mi\u1ec5n d\u1ecbch")) {
            floatKind = 16;
        } else {
            if (Game.showFloatingText) {
                skillTarget.addFloatingText(name, delay, local);
            }

            floatKind = -1;
        }

        if (floatKind != -1) {
            skillTarget.addDamageText(0, floatKind, delay, local);
        }

        if (skillType == 50) {
            Vector effects = skillTarget.effects;
            // param2 is packed as duration, level, category and priority digits. For example,
            // 305072 gives duration 3, level 5, category 7 and priority 2. A duration of 0 means
            // the effect with id param1 is to be removed.
            int priority = skillParam2 % 10;
            int duration = skillParam2 / 100000;
            int category = skillParam2 / 10 % 100;
            Object[] effect;
            if (duration > 0) {
                // param3 is read unsigned. Its part above seven digits picks the icon's sprite
                // group, created only when it is positive, and the lower seven digits give the
                // icon frame and the resource index.
                long info = Subscriber.toUnsigned(skillParam3);
                int spriteGroup = (int) (info / 10000000L);
                int spriteInfo = (int) (info % 10000000L);
                AnimatedSprite icon = null;
                if (spriteGroup > 0) {
                    icon = AnimatedSprite.create(spriteGroup * 10000, spriteInfo / 10000 % 1000);
                }

                byte level = (byte) (skillParam2 / 1000 % 100);
                effect = new Object[]{new IntProperty(skillParam1), new Resources(5931010, spriteInfo / 100 % 100 % 8), new IntProperty(priority), new IntProperty(category), new IntProperty(1), new IntProperty(duration), new TextValue(name), icon, new ByteValue(level)};
                // Category 7 stops the unit, sets flag 4 and switches auto-attack off once.
                // Category 11 guards and category 14 charges. Categories 8 and 10 act only on the
                // local player.
                if (category == 7) {
                    if (!skillTarget.hasFlag(4)) {
                        skillTarget.cancelPath(true);
                        skillTarget.clearDestinations(true);
                        skillTarget.setFlag(4, true);
                        if ((skillTarget.mode == 64 || skillTarget.mode == 1) && ((Unit) skillTarget).autoAttack) {
                            ((Unit) skillTarget).autoAttack = false;
                            NetworkManager.openSlot(0, false, skillTarget);
                        }

                        skillTarget.changeState(level, -1);
                        Game.getScreen().update();
                    }
                } else if (category == 11) {
                    setGuard(skillTarget);
                } else if (category == 14) {
                    startCharge(skillTarget);
                } else if (skillTarget.getMapId() == GameRegistry.localPlayer.getMapId()) {
                    if (category == 8) {
                        refreshQueue(level, 1);
                    } else if (category == 10) {
                        applyRecovery(skillTarget, level);
                    }
                }
            } else {
                effect = null;
            }

            // An existing row with the same id is replaced, or removed with the undo step for its
            // category; category 8 unseals the slot stored in the old row's index 8.
            for (int i = effects.size() - 1; i >= 0; --i) {
                Object[] existing = (Object[]) effects.elementAt(i);
                if (((IntProperty) existing[0]).getValue() == skillParam1) {
                    if (effect == null) {
                        effects.removeElement(existing);
                        if (category == 7) {
                            removeStatus(skillTarget, effects);
                        } else if (category == 11) {
                            checkAutoAttack(skillTarget, effects);
                        } else if (category == 14) {
                            checkMenu(skillTarget, effects);
                        } else if (skillTarget.getMapId() == GameRegistry.localPlayer.getMapId()) {
                            if (category == 8) {
                                scanTargets(effects, ((Property) existing[8]).getValue());
                            } else if (category == 10) {
                                updateMinLevel(effects);
                            }
                        }
                    } else {
                        effects.setElementAt(effect, i);
                    }

                    return true;
                }
            }

            // Example: with priorities [1, 3, 3], a new 3 goes at the end and a new 2 goes right
            // after the 1; with no lower or equal priority, it is appended.
            if (effect != null) {
                // keep effects ordered by priority
                for (int i = effects.size() - 1; i >= 0; --i) {
                    // Inserts after the last effect whose priority (index 2) is not above the new one.
                    if (((IntProperty) ((Object[]) effects.elementAt(i))[2]).getValue() <= priority) {
                        effects.insertElementAt(effect, i + 1);
                        return true;
                    }
                }

                effects.addElement(effect);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles only skills whose action type is 5 and returns false for anything else. The end tile
     * is the owner's tile, or for shape 3 or 4 the tile range steps ahead in the facing direction.
     * Shape 5 walks forward and stops before the first blocked tile. The turn is then processed
     * and the action sent with that tile.
     */
    public static boolean handleMove(MapUnit skillOwner, MapUnit skillTarget, Property[] skillAttributes) {
        if (skillAttributes == null || getActionType(skillAttributes) != 5)
            return false;

        int range = getDamageLimit(skillAttributes);
        short startX = (short) skillOwner.tileX;
        short startY = (short) skillOwner.tileY;
        short endX = startX;
        short endY = startY;
        if (range > 0) {
            switch (skillAttributes[8].getValue() % 10) {
                case 3:
                case 4:
                    switch (skillOwner.direction) {
                        case 0:
                            endY = (short) (startY + range);
                            break;
                        case 1:
                            endX = (short) (startX + range);
                            break;
                        case 2:
                            endY = (short) (startY - range);
                            break;
                        case 3:
                            endX = (short) (startX - range);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5: {
                    int dx;
                    int dy;
                    switch (skillOwner.direction) {
                        case 0:
                            dx = 0;
                            dy = 1;
                            break;
                        case 1:
                            dx = 1;
                            dy = 0;
                            break;
                        case 2:
                            dx = 0;
                            dy = -1;
                            break;
                        case 3:
                            dx = -1;
                            dy = 0;
                            break;
                        default:
                            dx = 0;
                            dy = 0;
                            break;
                    }

                    // stop in front of the first blocked tile
                    for (int step = 1; step <= range; ++step) {
                        if (GameMap.getInstance().isBlocked(skillOwner.kind, step * dx + startX, step * dy + startY)) {
                            if (step == 1) {
                                showMessage(Strings.messages[80]);
                                return true;
                            }

                            endX = (short) (startX + (step - 1) * dx);
                            endY = (short) (startY + (step - 1) * dy);
                            break;
                        }

                        if (step == range) {
                            endX = (short) (startX + step * dx);
                            endY = (short) (startY + step * dy);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        processTurn(skillOwner, null, skillAttributes);
        byte actionItem;
        // The action item sent is 1 when attribute 3 is a ByteValue and 2 otherwise.
        if (skillAttributes[3] instanceof ByteValue)
            actionItem = 1;
        else
            actionItem = 2;

        sendAction(actionItem, skillOwner, null, skillAttributes[1].getValue(), skillAttributes[2].getValue(), endX, endY);
        return true;
    }

    /**
     * The last digit of attribute 11 chooses whose effects must hold the requirement: 1 the owner,
     * 2 the target, and anything else means no requirement. A missing target for choice 2 fails
     * without a message. The required value is attribute 11 divided by 100. At 10000 or more it is
     * matched against effect id/1000; below that it is matched against the category, so 701 needs
     * a category-7 effect on the owner.
     */
    public static boolean checkCost(MapUnit skillOwner, MapUnit skillTarget, Property[] skillAttributes, boolean showMessage) {
        Vector effects;
        switch (skillAttributes[11].getValue() % 10) {
            case 1:
                effects = skillOwner.effects;
                break;
            case 2:
                if (skillTarget == null)
                    return false;

                effects = skillTarget.effects;
                break;
            default:
                return true;
        }

        int required = skillAttributes[11].getValue() / 100;
        for (int i = effects.size() - 1; i >= 0; --i) {
            Object[] effect = (Object[]) effects.elementAt(i);
            if (required >= 10000) {
                if (((IntProperty) effect[0]).getValue() / 1000 == required)
                    return true;
            } else if (((IntProperty) effect[3]).getValue() == required) {
                return true;
            }
        }

        if (showMessage) {
            StringBuffer buffer = new StringBuffer();
            String subject;
            if (skillAttributes[11].getValue() % 10 == 1) {
                subject = Strings.messages[40];
            } else {
                subject = Strings.messages[41];
            }

            showMessage(buffer.append(subject).append(Strings.messages[42]).toString());
        }

        return false;
    }

    /**
     * Stat types 1 to 3 check HP, MP and armor, with the current value at index (type-1)*2 and the
     * maximum after it. Other types pass. A cost code ending in 2 is absolute; otherwise cost/10
     * is per mille of the maximum. For example, 1001 on a maximum of 500 costs 50 before calcStat
     * adjusts it. HP must stay above the cost, while MP and armor may reach exactly zero.
     */
    public static boolean checkStats(MapUnit unit, Property[] actionArgs, boolean showError) {
        int statType = actionArgs[5].getValue();
        if (statType >= 1 && statType <= 3) {
            int[] stats = new int[6];
            stats[0] = unit.getHp();
            stats[1] = unit.getMaxHp();
            stats[2] = unit.getMp();
            stats[3] = unit.getMaxMp();
            stats[4] = unit.getArmor();
            stats[5] = unit.getBuildTime();
            int costCode = actionArgs[6].getValue();
            int cost = costCode / 10;
            // cost is per mille of the maximum unless flagged as absolute
            if (costCode % 10 != 2) {
                cost = cost * stats[(statType - 1) * 2 + 1] / 1000;
            }

            int adjusted = calcStat(cost, statType);
            int index = statType - 1;
            if (adjusted <= stats[index * 2] && (index != 0 || adjusted != stats[index * 2])) {
                return true;
            }

            if (showError) {
                String[] names = new String[]{Strings.secondaryLabels[71], Strings.secondaryLabels[70], Strings.secondaryLabels[72]};
                showMessage(names[index] + Strings.messages[72]);
            }

            return false;
        }

        return true;
    }

    /**
     * Matches a row by task[18]. A row outside cooldownList with a zero cooldown is reported as
     * matched but left alone. Otherwise the row is listed if needed, stamped with the current time
     * and given the cooldown. A zero cooldown is stored as 1 so that updateCooldowns ends it after
     * a millisecond.
     */
    private static boolean refreshTask(Property[] task, int skillIndex, int cooldown) {
        if (task != null && task[18].getValue() == skillIndex) {
            if (!GameRegistry.cooldownList.contains(task)) {
                if (cooldown == 0) {
                    return true;
                }

                GameRegistry.cooldownList.addElement(task);
            }

            ((NumberItem) task[22]).value = System.currentTimeMillis();
            task[13].setValue(cooldown != 0 ? cooldown : 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disabled units are refused except for action type 5. Type 1 needs a side-0 unit; when map
     * state bit 1 is set, only mode 8 or units with a screenTable entry pass, keyed by creature
     * type for mode 2 and by map id for mode 64. Types 2 and 3 need a positive side, type 4 any
     * unit, and other types always pass. Messages appear only when checkLevel is true.
     */
    public static boolean canAttack(Property[] actionArgs, MapUnit unit, boolean checkLevel) {
        int actionType = getActionType(actionArgs);
        if (actionType != 5 && unit != null && unit.isDisabled(false)) {
            if (checkLevel)
                showMessage(Strings.messages[11]);

            return false;
        }

        switch (actionType) {
            case 1:
                if (unit != null && unit.getSide() == 0) {
                    if (unit.mode != 8 && (GameMap.getInstance().stateFlags & 1) != 0) {
                        switch (unit.mode) {
                            case 2:
                                if (MapScreen.screenTable.get(((Creature) unit).getType()) != null)
                                    return true;
                                break;
                            case 64:
                                if (MapScreen.screenTable.get(unit.getMapId()) != null)
                                    return true;
                                break;
                            default:
                                break;
                        }

                        if (checkLevel)
                            showMessage(Strings.messages[16]);

                        return false;
                    }

                    return true;
                }
                break;
            case 2:
                // Type 2 refuses unitType 1; others fall through to the type 3 side check.
                if (unit != null && unit.mode == 1)
                    break;
            case 3:
                if (unit != null && unit.getSide() > 0)
                    return true;
                break;
            case 4:
                if (unit != null)
                    return true;
                break;
            default:
                return true;
        }

        if (checkLevel)
            showMessage(Strings.messages[18]);

        return false;
    }

    /**
     * A cooldown of 0 is ready. Any other value is not ready, and the message appears only when
     * asked, the row is not waiting on the marker, and at least 3 seconds remain. Example: a
     * cooldown of 10000 with 4000 elapsed gives 6 and shows the fixed prefix with 6s.
     */
    public static boolean isReady(Property[] task, boolean showMessage) {
        if (task[13].getValue() == 0) {
            return true;
        } else {
            if (showMessage) {
                if (task[13].getValue() == -cooldownMarker) {
                    return false;
                }

                long remaining = ((long) task[13].getValue() - (System.currentTimeMillis() - ((NumberItem) task[22]).value)) / 1000L;
                if (remaining < 3L) {
                    return false;
                }

                if (remaining <= 0L) {
                    remaining = 1L;
                }

                showMessage("C\u1ea7n h\u1ed3i ph\u1ee5c" + remaining + "s");
            }

            return false;
        }
    }

    /**
     * Returns null when the target is the owner's tile. Slot 0 holds the step count, 1 a direction
     * code, 2 and 3 the per-step x and y pixel amounts, 4 the animation set by callers and 5 the
     * facing, which is -1 for type 39. Distances are measured from the owner's pixel position to
     * the target cell's centre.
     */
    public static Property[] buildMoveTask(MapUnit skillOwner, int skillTargetX, int skillTargetY, int stepSize, int stepCount, int skillType) {
        if (skillTargetX == skillOwner.tileX && skillTargetY == skillOwner.tileY)
            return null;

        Property[] task = new Property[6];
        task[0] = new IntProperty(0);
        task[1] = new IntProperty(0);
        task[2] = new IntProperty(0);
        task[3] = new IntProperty(0);
        task[4] = new IntProperty(0);
        byte facing;
        if (skillType == 39)
            facing = -1;
        else
            facing = skillOwner.direction;

        task[5] = new IntProperty(facing);
        // The direction code in task[1] comes from the sign of dy then dx; the straight directions
        // are the key codes in keyCodes, the diagonals use fixed codes.
        if (skillOwner.tileY < skillTargetY) {
            if (skillOwner.tileX < skillTargetX)
                task[1].setValue(10003);
            else if (skillOwner.tileX == skillTargetX)
                task[1].setValue(Strings.keyCodes[5]);
            else
                task[1].setValue(10001);
        } else if (skillOwner.tileY == skillTargetY)
            if (skillOwner.tileX < skillTargetX)
                task[1].setValue(Strings.keyCodes[3]);
            else
                task[1].setValue(Strings.keyCodes[2]);
        else if (skillOwner.tileX < skillTargetX)
            task[1].setValue(10002);
        else if (skillOwner.tileX == skillTargetX)
            task[1].setValue(Strings.keyCodes[4]);
        else
            task[1].setValue(10000);

        Cell cell = GameMap.getInstance().cellAt(skillTargetX, skillTargetY);
        cell.x += GameMap.tileWidth >> 1;
        cell.y += GameMap.tileHeight >> 1;
        int distanceX = Math.abs(cell.x - skillOwner.pixelX);
        int distanceY = Math.abs(cell.y - skillOwner.pixelY);
        byte cellSize;
        int minor;
        int major;
        if (distanceX > distanceY) {
            cellSize = GameMap.tileWidth;
            minor = distanceY;
            major = distanceX;
        } else {
            cellSize = GameMap.tileHeight;
            minor = distanceX;
            major = distanceY;
        }

        // When the requested steps overshoot by more than half a cell, fixed steps of stepSize are
        // used. With half 8, a distance of 50 gives 2 steps plus one for the remaining 10, so 3
        // steps of 20. Under one step uses a single step. Otherwise the distance is split over
        // stepCount, rounding up: 100 over 5 steps is 21.
        int half = cellSize >> 1;
        int majorStep;
        if (stepSize * stepCount > major + half) {
            int count = major / stepSize;
            if (count != 0) {
                majorStep = stepSize;
                stepCount = count;
                if (major % stepSize > half) {
                    stepCount = count + 1;
                }
            } else {
                stepCount = count + 1;
                majorStep = stepSize;
            }
        } else {
            majorStep = (major + stepCount) / stepCount;
        }

        // The minor axis is split over the same number of steps, so 30 over 5 steps gives 7.
        int minorStep = (minor + stepCount) / stepCount;
        task[0].setValue(stepCount);
        if (distanceX > distanceY) {
            task[2].setValue(majorStep);
            task[3].setValue(minorStep);
        } else {
            task[2].setValue(minorStep);
            task[3].setValue(majorStep);
        }

        return task;
    }

    /**
     * Integer arithmetic truncates after each factor: the row {10, 0, 200, 100} on 100 gives 110,
     * then 110*1200/1000 = 132, then 132*900/1000 = 118.
     */
    private static int computeStat(int value, int statType) {
        return (statModifiers[statType][0] + value - statModifiers[statType][1]) * (statModifiers[statType][2] + 1000) / 1000 * (1000 - statModifiers[statType][3]) / 1000;
    }

    /**
     * The tens part of attribute 8 is the action type; handleMove reads its last digit as the
     * shape.
     */
    public static int getActionType(Property[] actionArgs) {
        return actionArgs[8].getValue() / 10;
    }

    /**
     * Clearing castStartTime stops drawCooldown's bar; a non-null unit also ends its action 5.
     */
    public static void resetState(MapUnit unit) {
        castStartTime = 0L;
        castDuration = 0;
        castEffect = null;
        if (unit != null)
            unit.endAction(5);

    }

    /**
     * The arguments are read before clearTarget, because clearTarget cancels the command and ends
     * action 5 that the packet must still describe.
     */
    public static void interruptCast(MapUnit skillTarget, int key) {
        // An arrow key interrupts a cast, which is reported with a state-1 packet.
        if (Draw.isArrowKey(key) && (skillTarget.actionType == 5 || skillTarget.getCommandArgs() != null && skillTarget.getCommandArgs()[16].getValue() > 0)) {
            Property[] args;
            if (skillTarget.actionType == 5)
                args = skillTarget.actionArgs;
            else
                args = skillTarget.getCommandArgs();

            clearTarget(skillTarget);
            sendSkillPacket((short) 1, skillTarget, args);
        }

    }

    /**
     * Stops the unit's actions, destinations and path, then starts action 6 toward the tile with
     * animation 0; a unit already on the tile stays stopped.
     */
    private static void moveTo(MapUnit unit, int targetX, int targetY, int skillType) {
        unit.endAction(-1);
        unit.clearDestinations(false);
        unit.cancelPath(true);
        if (unit.tileX != targetX || unit.tileY != targetY) {
            Property[] task = buildMoveTask(unit, targetX, targetY, 20, 5, skillType);
            if (task != null) {
                task[4].setValue(0);
                unit.startAction(6, null, task);
            }
        }
    }

    /**
     * Undoes startCharge once no category-14 effect remains, for units in mode 1 or 64 only.
     */
    private static void checkMenu(MapUnit target, Vector effects) {
        if ((target.mode == 1 || target.mode == 64) && target.hasFlag(64)) {
            for (int i = effects.size() - 1; i >= 0; --i) {
                if (((Property) ((Object[]) effects.elementAt(i))[3]).getValue() == 14) {
                    return;
                }
            }

            target.setFlag(64, false);
            ((Unit) target).clearPath();
        }

    }

    /**
     * Gives a row that is not cooling the remaining time of a listed row with the same index. For
     * example, a row of 10000 stamped 3000 ms ago gives 7000 from now. A placeholder row, one with
     * task[1] null, is removed once the cooldown has been passed on.
     */
    public static void inheritCooldown(Property[] task) {
        if (task[13].getValue() == 0 && GameRegistry.cooldownList.size() > 0) {
            for (int i = GameRegistry.cooldownList.size() - 1; i >= 0; --i) {
                Property[] pending = (Property[]) GameRegistry.cooldownList.elementAt(i);
                if (pending[18].getValue() == task[18].getValue()) {
                    GameRegistry.cooldownList.addElement(task);
                    ((NumberItem) task[22]).value = System.currentTimeMillis();
                    int elapsed = (int) (((NumberItem) task[22]).value - ((NumberItem) pending[22]).value);
                    task[13].setValue(pending[13].getValue() - elapsed);
                    if (pending[1] == null) {
                        GameRegistry.cooldownList.removeElement(pending);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Each frame: a cooldown in cooldownList whose time has passed ends, and its row reads as ready
     * again. Rows marked -cooldownMarker wait for the server's result.
     */
    public static void updateCooldowns() {
        // The loop runs backwards so that removeElementAt leaves the rows still to be visited at
        // their indices; marked rows with negative values are skipped.
        for (int i = GameRegistry.cooldownList.size() - 1; i >= 0; --i) {
            Property[] task = (Property[]) GameRegistry.cooldownList.elementAt(i);
            if (task[13].getValue() > 0 && System.currentTimeMillis() - ((NumberItem) task[22]).value >= task[13].getValue()) {
                task[13].setValue(0);
                GameRegistry.cooldownList.removeElementAt(i);
            }
        }
    }

    /**
     * Keeps the smallest level: with rangeLimit 5, level 3 is stored and returns true, while 5 or
     * more returns false.
     */
    private static boolean setMinLevel(int level) {
        if (rangeLimit != -1 && level >= rangeLimit) {
            return false;
        } else {
            rangeLimit = level;
            return true;
        }
    }

    /**
     * A tens digit of 1 in attribute 21, set by refreshQueue with state 1, blocks the skill.
     */
    public static boolean checkNotSealed(Property[] skillAttributes, boolean showMessage) {
        if (skillAttributes[21].getValue() / 10 == 1) {
            if (showMessage) {
                showMessage(Strings.messages[71]);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets flag 64 and starts a path once, only for units in mode 1 or 64.
     */
    private static void startCharge(MapUnit skillTarget) {
        if ((skillTarget.mode == 1 || skillTarget.mode == 64) && !skillTarget.hasFlag(64)) {
            skillTarget.setFlag(64, true);
            ((Unit) skillTarget).initPath();
        }

    }

    /**
     * Applies the low eight digits as a health change without a delay; a non-positive change whose
     * upper part is 10 marks the unit as selected.
     */
    private static void applyDirect(MapUnit skillTarget, int delta) {
        skillTarget.setHealth(0, delta % 100000000, 0);
        if (delta % 100000000 > 0) {
            return;
        }

        if (delta / 100000000 == 10) {
            skillTarget.onSelectedChanged(true);
        }

    }

    /**
     * Once no category-11 effect remains, flag 128 is cleared, and a unit in range but missing
     * from the map list is added back.
     */
    private static void checkAutoAttack(MapUnit target, Vector effects) {
        if (target.hasFlag(128)) {
            for (int i = effects.size() - 1; i >= 0; --i) {
                if (((Property) ((Object[]) effects.elementAt(i))[3]).getValue() == 11) {
                    return;
                }
            }

            target.setFlag(128, false);
            if (GameMap.getInstance().isInRange(target, 0, 0) && !GameMap.getInstance().units.contains(target)) {
                GameMap.getInstance().updateUnit(target, false);
            }
        }

    }

    /**
     * Reads (code, value) pairs: codes 1 to 8 show a plus or minus line for one of four labels,
     * and any other code skips its value. Example: [1, 50, 4, 3] shows label 134 with +50 and
     * message 24 with -3. The loop stops before a final code that has no value.
     */
    public static void appendLog(Property[] changes) {
        int index = 0;

        while (index < changes.length - 1) {
            switch (changes[index++].getValue()) {
                case 1:
                    MapScreen.addMessage(Strings.menuLabels[134] + " +" + changes[index++].getValue(), true);
                    continue;
                case 2:
                    MapScreen.addMessage(Strings.menuLabels[134] + "-" + changes[index++].getValue(), true);
                    continue;
                case 3:
                    MapScreen.addMessage(Strings.messages[24] + "+" + changes[index++].getValue(), true);
                    continue;
                case 4:
                    MapScreen.addMessage(Strings.messages[24] + "-" + changes[index++].getValue(), true);
                    continue;
                case 5:
                    MapScreen.addMessage(Strings.messages[25] + "+" + changes[index++].getValue(), true);
                    continue;
                case 6:
                    MapScreen.addMessage(Strings.messages[25] + "-" + changes[index++].getValue(), true);
                    continue;
                case 7:
                    MapScreen.addMessage(Strings.messages[26] + "+" + changes[index++].getValue(), true);
                    continue;
                case 8:
                    MapScreen.addMessage(Strings.messages[26] + "-" + changes[index++].getValue(), true);
                    continue;
                default:
                    ++index;
                    continue;
            }
        }

    }

    /**
     * Sets every static default and resets cast, range and flag state; cooldownMarker becomes
     * 1500.
     */
    public static void cinitclone() {
        statModifiers = new short[4][4];
        cooldownMarker = 1500;
        pendingResults = new KeyedCache();
        dataRequested = false;
        skillData = new KeyedCache();
        castStartTime = 0L;
        castDuration = 0;
        castEffect = null;
        rangeLimit = -1;
        hitDelay = 0;
        castStarted = false;
        busy = false;
        missShown = false;
    }

    /**
     * Guards once by setting flag 128 and cancelling command 0. A listed unit that is not usable
     * is then taken off the map and its radar marker removed.
     */
    private static void setGuard(MapUnit skillTarget) {
        if (!skillTarget.hasFlag(128)) {
            skillTarget.setFlag(128, true);
            skillTarget.cancelCommand(0);
            if (GameMap.getInstance().units.contains(skillTarget) && !skillTarget.isUsable()) {
                GameMap.getInstance().updateUnit(skillTarget, true);
                MapUnit.radarMarkers.remove("" + skillTarget.getMapId());
            }
        }

    }

    /**
     * The code is packed as x*100000 + y*10 + mode: 1200342 gives tile (12, 34) with mode 2. Mode
     * 1 moves to the cell directly, 2 and 3 build move tasks of type 40 and 39, and any other mode
     * does nothing.
     */
    private static void useItemCode(MapUnit unit, int itemCode) {
        int targetX = itemCode / 100000;
        int targetY = itemCode % 100000 / 10;
        switch (itemCode % 10) {
            case 1:
                unit.moveToCell((byte) targetX, (byte) targetY, (byte) -1);
                return;
            case 2:
                moveTo(unit, targetX, targetY, 40);
                return;
            case 3:
                moveTo(unit, targetX, targetY, 39);
                return;
            default:
        }
    }

    /**
     * Acts only when the level lowers rangeLimit. A running action-5 target now out of reach gets
     * a state-1 packet and its cast is reset, and an unreachable pending command is cancelled.
     */
    private static void applyRecovery(MapUnit skillTarget, int level) {
        if (setMinLevel(level)) {
            if (skillTarget.actionType == 5 && skillTarget.target != null && !GameMap.canReach(skillTarget.target, skillTarget, getDamageLimit(skillTarget.actionArgs))) {
                sendSkillPacket((short) 1, skillTarget, skillTarget.actionArgs);
                resetState(skillTarget);
            }

            if (skillTarget.getPendingTarget() != null && !GameMap.canReach(skillTarget.getPendingTarget(), skillTarget, getDamageLimit(skillTarget.getCommandArgs()))) {
                skillTarget.cancelCommand(0);
            }

            Game.getScreen().update();
        }

    }
}
