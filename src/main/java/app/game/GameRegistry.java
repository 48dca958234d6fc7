/*
 * Holds the game's shared state in static lists and templates, and offers lookups, inserts and
 * removals over them. Units, stations and equipment are found by map id through linear scans. The
 * local player is checked before characterList, and the player's creature before itemList,
 * equipList and each character's creature. Server responses are unpacked into Property[] slot rows
 * by loadSlotBlock and loadSlotRows, which either replace the row with a matching column 1 key or
 * append. The static initializer only runs cinitclone, so the Vectors stay null until initLists
 * runs; resetState later swaps in fresh map lists, and with fullReset the session lists too.
 */
package app.game;

import java.util.Hashtable;
import java.util.Vector;

public class GameRegistry {
    public static int scrollTextColor = 0;
    public static Resources primaryTable;
    public static Resources secondaryTable;
    public static Resources tertiaryTable;
    /**
     * Holds Subscriber entries; sumActiveCount, findBestItem and the bag filters in listForMask
     * read kind, tier and isModified from them.
     */
    public static Vector bagList;
    public static Vector skillList;
    /**
     * Set to null by cinitclone during class init; initLists gives it a Hashtable.
     */
    public static Hashtable lookupTable;
    public static Vector cooldownList;
    public static Property[] slotArray;
    public static Property[] rowArray;
    public static Property currentSlot;
    public static Vector portList;
    /**
     * Holds Station objects, searched either by map id or by tileX and tileY.
     */
    public static Vector stationList;
    /**
     * Holds Property[] rows, matched by findSlotByKey on column 0.
     */
    public static Vector lineList;
    /**
     * Holds Unit objects; findCharacter answers the local player's id from localPlayer without
     * scanning this list.
     */
    public static Vector characterList;
    /**
     * Null before initialization and after resetState(true); findCharacter then returns null for
     * every id, and adjustCharacterValue, findEquipment and attachFirstEquipment read it without a
     * null check.
     */
    public static MapScreen localPlayer;
    public static Unit selectedCharacter;
    public static Vector orderList;
    public static Vector equipList;
    public static Vector pathList;
    /**
     * Holds Creature objects; findEquipmentAny searches this list before equipList.
     */
    public static Vector itemList;
    /**
     * Holds Property[] rows whose column 0 is a station id and column 3 a style value, as
     * setStationStyle reads and writes them.
     */
    public static Vector noteList;
    public static Vector fieldList;
    public static Vector groupList;
    public static AnimatedSprite portTemplate;
    public static AnimatedSprite waitTemplate;
    public static AnimatedSprite fieldTemplate;
    public static AnimatedSprite primaryTemplate;
    public static AnimatedSprite secondaryTemplate;
    public static AnimatedSprite tertiaryTemplate;
    public static Vector taskList;
    public static Vector queueList;
    public static Vector wishList;
    public static Vector visualList;
    public static Vector extraList;
    public static String lastTitle;
    public static String statusText;
    public static String pendingMessage;
    public static String emptyText;
    public static Vector pendingList;
    public static Vector rowList;
    public static Vector slotList;
    public static Vector tagList;
    public static Vector unitList;
    public static Property[] basicAttack;
    public static Vector selectedUnits;

    static {
        Static.regClass(14);
        // Touches only the text fields, scrollTextColor and lookupTable, so every Vector and
        // template is still null after class init.
        cinitclone();
    }

    /**
     * Sums tier over the bag entries of the given kind, but returns 1 as soon as any matching
     * entry reports not modified. So the result is 1 whenever such an entry exists, whatever the
     * tiers add up to. It is 0 when nothing matches.
     */
    public static int sumActiveCount(int kind) {
        int total = 0;
        // Scanning from the end does not change the result, because the sum and the early return
        // are both independent of order.
        for (int i = bagList.size() - 1; i >= 0; i--) {
            Subscriber subscriber = (Subscriber) bagList.elementAt(i);
            if (subscriber.kind == kind) {
                if (!subscriber.isModified()) {
                    return 1;
                }
                total = subscriber.tier + total;
            }
        }
        return total;
    }

    /**
     * Searches the local player's creature first, then itemList, then equipList, then each
     * character's creature, and returns the first whose map id matches. Id 0 returns null at once.
     */
    public static Creature findEquipment(int id) {
        if (id == 0) {
            return null;
        }
        if (localPlayer.getCreature() != null && localPlayer.getCreature().getMapId() == id) {
            return localPlayer.getCreature();
        }
        Creature equipment = findEquipmentAny(id);
        if (equipment != null) {
            return equipment;
        }
        int size = characterList.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) characterList.elementAt(i);
            if (unit.getCreature() != null && unit.getCreature().getMapId() == id) {
                return unit.getCreature();
            }
        }
        return null;
    }

    /**
     * Appends a new Subscriber with no check for an existing entry with the same id.
     */
    public static Subscriber addItem(int id, int type, String label, Vector vector) {
        Subscriber item = new Subscriber(id, type, label);
        vector.addElement(item);
        return item;
    }

    /**
     * Matches on rawNumber and returns the first hit, scanning from the front.
     */
    public static Subscriber findItemById(int id, Vector items) {
        int size = items.size();
        for (int j = 0; j < size; j++) {
            Subscriber item = (Subscriber) items.elementAt(j);
            if (item.rawNumber == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * With useFallback false, the first entry of the type is returned. With it true, an entry that
     * is not modified wins at once; otherwise the modified entry with the lowest tier is kept.
     * Ties go to the earlier entry because the compare is strict, so for tiers 3, 1, 1, all
     * modified, the second entry is returned. Null when no entry has the type.
     */
    public static Subscriber findBestItem(int type, Vector items, boolean useFallback) {
        Subscriber best = null;
        int length = items.size();
        for (int i = 0; i < length; i++) {
            Subscriber candidate = (Subscriber) items.elementAt(i);
            if (candidate.kind == type) {
                if (!candidate.isModified() || !useFallback) {
                    return candidate;
                }
                best = (best == null || best.tier > candidate.tier) ? candidate : best;
            }
        }
        return best;
    }

    public static Station findStation(int id) {
        int size = stationList.size();
        for (int i = 0; i < size; i++) {
            Station station = (Station) stationList.elementAt(i);
            if (station.getMapId() == id) {
                return station;
            }
        }
        return null;
    }

    /**
     * Matches on tileX and tileY, not on map id, and returns the first station on that tile.
     */
    public static Station findStationAt(int x, int y) {
        int length = stationList.size();
        for (int i = 0; i < length; i++) {
            Station station = (Station) stationList.elementAt(i);
            if (station.tileX == x && station.tileY == y) {
                return station;
            }
        }
        return null;
    }

    /**
     * The local player's id returns localPlayer without a list scan. When localPlayer is null,
     * every id returns null, even ids present in characterList.
     */
    public static Unit findCharacter(int id) {
        if (localPlayer == null) {
            return null;
        }
        int len = characterList.size();
        if (id != localPlayer.getMapId()) {
            for (int i = 0; i < len; i++) {
                Unit unit = (Unit) characterList.elementAt(i);
                if (unit.getMapId() == id) {
                    return unit;
                }
            }

            return null;
        }

        return localPlayer;
    }

    /**
     * An existing character is reused: it is passed to ObjectPool.release and keeps its place in
     * characterList, and the name, position and look arguments are not applied to it. Only a new
     * Unit is appended. reserved is never read.
     */
    public static Unit createCharacter(int id, String name, int reserved, int x, int y, int look, int offset, int level) {
        Unit existing = findCharacter(id);
        Unit character = existing == null ? new Unit(x, y, (byte) 0, look, offset, level, id, name) : existing;

        if (existing == null) {
            characterList.addElement(character);
        } else {
            ObjectPool.getInstance().release(character, true);
        }

        return character;
    }

    /**
     * Mode picks the search: 2 looks in equipment, 4 and 8 in stations, 64 in characters. Mode 1
     * with a nonzero id leaves the switch and reaches findCharacter, while mode 1 with id 0 and
     * every other mode return null.
     */
    public static MapUnit findUnit(int id, int mode) {
        MapUnit unit = null;
        switch (mode) {
            case 1:
                if (id != 0) {
                    break;
                }
                return unit;
            case 2:
                return findEquipment(id);
            case 4:
            case 8:
                return findStation(id);
            case 64:
                break;
            default:
                return unit;
        }
        return findCharacter(id);
    }

    /**
     * Bit 8 of MapScreen.globalFlags selects wishList; otherwise visualList is used.
     */
    public static Vector currentStateVector() {
        return (MapScreen.globalFlags & 8) != 0 ? wishList : visualList;
    }

    /**
     * Several masks return the live registry list, so a caller that edits the result edits the
     * registry. The filtered and combined cases, and the cases whose list is null, return new
     * Vectors. A mask not in the switch returns null.
     */
    public static Vector listForMask(int mask, int rangeKind) {
        Vector filtered = null;
        switch (mask) {
            case 1:
                return bagList;
            case 2:
            case 4:
            case 8:
            case 16:
                filtered = new Vector();
                // Walking backwards and inserting at index 0 keeps bagList's order in the filtered
                // copy.
                for (int i2 = bagList.size() - 1; i2 >= 0; i2--) {
                    Subscriber item = (Subscriber) bagList.elementAt(i2);
                    if (Subscriber.matchesFlag(mask, item.kind, rangeKind)) {
                        filtered.insertElementAt(item, 0);
                    }
                }
                return filtered;
            case 32:
                return taskList;
            case 256:
                return characterList;
            case 131072:
                if (HudPanel.cachedList != null) {
                    return HudPanel.cachedList;
                }
                return new Vector();
            case 262144:
                if (HudPanel.extraRows == null) {
                    return pendingList;
                }
                // The result is pendingList followed by extraRows. extraRows is copied first in
                // order, then pendingList is inserted in front of it, so extraRows [a, b] and
                // pendingList [c] give [c, a, b].
                Vector combined = new Vector();
                int listLen = HudPanel.extraRows.size();

                for (int i3 = listLen - 1; i3 >= 0; i3--) {
                    combined.insertElementAt(HudPanel.extraRows.elementAt(i3), 0);
                }

                for (int i4 = pendingList.size() - 1; i4 >= 0; i4--) {
                    combined.insertElementAt(pendingList.elementAt(i4), 0);
                }

                return combined;
            case 524288:
                return rowList == null ? new Vector() : rowList;
            case 1024:
                // Uses the same pattern: equipList is copied, then itemList is placed in front, so
                // itemList's entries come before equipList's.
                Vector v = new Vector();

                for (int i = equipList.size() - 1; i >= 0; i--) {
                    v.insertElementAt(equipList.elementAt(i), 0);
                }

                for (int j = itemList.size() - 1; j >= 0; j--) {
                    v.insertElementAt(itemList.elementAt(j), 0);
                }

                return v;
            case 1048576:
                return slotList == null ? new Vector() : slotList;
            case 2048:
                return itemList;
            case 2097152:
                return tagList == null ? new Vector() : tagList;
            case 4194304:
                return unitList == null ? new Vector() : unitList;
            case 16384:
                return equipList;
            case 65536:
                return skillList;
        }
        return filtered;
    }

    /**
     * Calls refresh on each character, then onUpdate on each station, scanning both lists from the
     * end.
     */
    public static void refreshAllUnits() {
        int size = characterList.size();
        for (int i = size - 1; i >= 0; i--) {
            ((Unit) characterList.elementAt(i)).refresh();
        }

        int length = stationList.size();
        for (int i2 = length - 1; i2 >= 0; i2--) {
            ((Station) stationList.elementAt(i2)).onUpdate();
        }
    }

    /**
     * Releases the character's creature to ObjectPool and clears the link. Nothing happens when
     * the character or its creature is absent.
     */
    public static void clearCharacterEquipment(int id) {
        Unit character = findCharacter(id);
        if (character != null && character.getCreature() != null) {
            ObjectPool.getInstance().release(character.getCreature(), true);
            character.setCreature(null);
        }
    }

    /**
     * A station that is found gets the style and re-evaluates its visibility. The note rows are
     * handled on their own, so a style is still written into noteList when the station itself is
     * absent.
     */
    public static void setStationStyle(int stationId, byte style) {
        Station station = findStation(stationId);

        if (station != null) {
            station.style = style;
            station.updateVisibility();
        }

        if (noteList != null) {
            // Index 0 is never checked; only the first matching row from index 1 on gets a new
            // IntProperty in column 3.
            for (int i = 1; i < noteList.size(); i++) {
                Property[] element = (Property[]) noteList.elementAt(i);

                if (element[0].getValue() == stationId) {
                    element[3] = new IntProperty(style);
                    break;
                }
            }
        }
    }

    /**
     * For both the local player and other characters, stat is the index into attributes. An id
     * that matches no character is ignored.
     */
    public static void applyStatChange(int id, int stat, int value) {
        if (localPlayer != null && localPlayer.getMapId() == id) {
            ((Property) localPlayer.attributes.elementAt(stat)).setValue(value);
            // hp (10) or mp (12) changed: the potion check runs on the next frame (Rules.autoUseItems).
            localPlayer.setFlag(stat == 10 ? 16 : stat == 12 ? 32 : 0, true);
            // This extra step runs only for the local player, and only while layer 7 exists and
            // its element 0 reads 0.
            Screen bg = Background.findLayer(7);
            if (bg != null && bg.getElement(0).getValue() == 0) {
                bg.setElement(2, new TextValue(""));
                GameScreen.startTimer(true, false);
                ValueStore.getInstance().sendMessage(1006, new ByteValue((byte) 1));
            }
        } else {
            Unit unit = findCharacter(id);
            if (unit != null) {
                ((Property) unit.attributes.elementAt(stat)).setValue(value);
            }
        }
    }

    /**
     * The station argument is not read. The station is found by id, removed from stationList and
     * released to ObjectPool, and its radar marker, keyed by the id as a decimal string, is
     * removed. Only the first match is affected.
     */
    public static void removeStation(int id, Station station) {
        int size = stationList.size();
        for (int i = 0; i < size; i++) {
            Station candidate = (Station) stationList.elementAt(i);
            if (candidate.getMapId() == id) {
                stationList.removeElementAt(i);
                ObjectPool.getInstance().release(candidate, true);
                MapUnit.radarMarkers.remove(id + "");
                return;
            }
        }
    }

    /**
     * A non-null character is used as given, and id is then not read; otherwise the first
     * character with that map id is looked up. The radar key comes from the character's own map
     * id.
     */
    public static void removeCharacter(int id, Unit character) {
        if (character == null) {
            int size = characterList.size();
            for (int i = 0; i < size; i++) {
                Unit candidate = (Unit) characterList.elementAt(i);
                if (candidate.getMapId() == id) {
                    character = candidate;
                    break;
                }
            }
        }
        if (character != null) {
            characterList.removeElement(character);
            MapUnit.radarMarkers.remove(character.getMapId() + "");
            ObjectPool.getInstance().release(character, true);
        }
    }

    /**
     * Does nothing when the unit already carries a creature with the same map id and force is
     * false. Otherwise the old creature is released to ObjectPool and the new one is linked. A
     * non-null creature is also moved to the unit and given its side and text color. Passing null
     * clears the slot after releasing the old creature.
     */
    public static void equipItem(Unit unit, Creature creature, boolean force) {
        if (unit.getCreature() != null) {
            if (force || creature == null || unit.getCreature().getMapId() != creature.getMapId()) {
                ObjectPool.getInstance().release(unit.getCreature(), true);
            } else {
                return;
            }
        }
        unit.setCreature(creature);
        if (creature != null) {
            creature.moveTowards(unit);
            creature.setSide(unit.getSide());
            creature.setTextColor(unit.textColor);
        }
    }

    /**
     * Always rebuilds the per-map lists: characters, stations, lines, orders, paths and notes.
     * fullReset also drops the session state: player, tasks, bag, ports and the item lists.
     * The cancelPath call must come first because localPlayer is nulled later. Because of that,
     * the localPlayer.queue clearing inside fullReset never runs.
     */
    public static void resetState(boolean fullReset) {
        if (localPlayer != null) {
            localPlayer.cancelPath(false);
        }
        if (fullReset) {
            HudPanel.getInstance().selection = null;
            Counter.getInstance().count = 0;
            localPlayer = null;
            portList = null;
            taskList = null;
            taskList = new Vector();
            portList = new Vector(2);
            extraList.removeAllElements();
            bagList = null;
            bagList = new Vector(2);
            rowArray = null;
            MapScreen.paused = false;
            MapScreen.busy = false;
            MapScreen.state2 = 0;
            MapScreen.hostileTypes = null;
            MapScreen.lastIndex = -1;
            Strings.running = false;
            Counter.getInstance().reset();
            skillList.removeAllElements();
            cooldownList.removeAllElements();
            itemList.removeAllElements();
            equipList.removeAllElements();
            fieldList.removeAllElements();
            groupList.removeAllElements();
            currentSlot = null;
            slotArray = null;
            pendingList.removeAllElements();
            if (localPlayer != null) {
                localPlayer.queue = null;
            }
            NetworkManager.getInstance().setFlag(-1, true);
            visualList.removeAllElements();
            wishList.removeAllElements();
            HudPanel.getInstance().refresh();
        }
        // From here on the steps run for both partial and full resets.
        Unit.alignment = 0;
        selectedCharacter = null;
        // A list that gets a fresh Vector leaves any reference held elsewhere pointing at the old
        // contents. queueList and the optional lists below are emptied in place instead, so every
        // holder sees them empty.
        stationList = null;
        stationList = new Vector(2);
        lineList = null;
        lineList = new Vector();
        characterList = null;
        characterList = new Vector(2);
        orderList = null;
        orderList = new Vector(2);
        NetworkManager.getInstance().setFlag(1, false);
        pathList = null;
        pathList = new Vector(2);
        queueList.removeAllElements();
        noteList = null;
        noteList = new Vector();
        ObjectPool.getInstance().pendingEntries = new Vector(5);
        Resources.releaseImages();
        Asset.markedUnits.removeAllElements();
        Rules.reset();
        MapScreen.screenTable.clear();
        MapScreen.currentPanel = null;
        Game.setTimer(0, false);
        Game.lastSelection = null;
        Game.selectedIndex = -1;
        MapUnit.selected = null;
        MapUnit.radarMarkers.clear();
        // initLists does not create these four lists, so they may still be null here.
        if (rowList != null) {
            rowList.removeAllElements();
        }
        if (slotList != null) {
            slotList.removeAllElements();
        }
        if (tagList != null) {
            tagList.removeAllElements();
        }
        if (unitList != null) {
            unitList.removeAllElements();
        }
    }

    /**
     * Must run before the other methods, which read these lists without null checks. Each call
     * replaces every list and template listed here with a new one and drops the earlier contents.
     */
    public static void initLists() {
        equipList = new Vector();
        portList = new Vector(2);
        bagList = new Vector(2);
        taskList = new Vector();
        stationList = new Vector(2);
        lineList = new Vector();
        characterList = new Vector(2);
        skillList = new Vector(7);
        cooldownList = new Vector();
        extraList = new Vector();
        lookupTable = new Hashtable();
        noteList = new Vector();
        orderList = new Vector(2);
        itemList = new Vector();
        fieldList = new Vector(2);
        groupList = new Vector(2);
        pendingList = new Vector(2);
        pathList = new Vector(2);
        queueList = new Vector();
        selectedUnits = new Vector();
        // Only portTemplate and waitTemplate get repeatCount 999000; fieldTemplate keeps whatever
        // create gives it.
        portTemplate = AnimatedSprite.create(2020000, 0);
        portTemplate.repeatCount = 999000;
        waitTemplate = AnimatedSprite.create(6040000, 0);
        waitTemplate.repeatCount = 999000;
        fieldTemplate = AnimatedSprite.create(2070000, 0);
        primaryTable = new Resources(4521916, 0);
        secondaryTable = new Resources(30014);
        tertiaryTable = Subscriber.zoneForDefault(2911);
        visualList = new Vector();
        wishList = new Vector();
    }

    /**
     * It replaces the first entry whose column 1 value equals the new slot's, or otherwise appends.
     */
    private static void replaceOrAddSlot(Property[] slot, Vector list) {
        int size = list.size();

        for (int i = 0; i < size; i++) {
            Property[] element = (Property[]) list.elementAt(i);
            if (element[1].getValue() == slot[1].getValue()) {
                list.setElementAt(slot, i);
                return;
            }
        }

        list.addElement(slot);
    }

    /**
     * Packs two fields into mode2 as a decimal pair: field 13 sets the hundreds part and
     * field 9 sets the last two digits. For example, 305 with field 9 set to 7 becomes 307, and
     * with field 13 set to 4 becomes 405. Any other field or character returns false. localPlayer
     * must not be null here.
     */
    public static boolean adjustCharacterValue(int charGuid, int fieldIndex, int newValue) {
        MapScreen localChar = localPlayer;

        if (charGuid == localChar.getMapId()) {
            if (fieldIndex == 13) {
                // The result is cast to short, so a large newValue wraps. For example, 400 gives
                // 40000 plus the last two digits, which turns negative.
                localChar.mode2 = (short) (newValue * 100 + localChar.mode2 % 100);
            } else {
                if (fieldIndex != 9) {
                    return false;
                }

                localChar.mode2 = (short) (localChar.mode2 / 100 * 100 + newValue);
            }

            Game.getInstance().refresh();
            return true;
        }

        return false;
    }

    /**
     * After removing the item, status 0 sets the kind flag back on the game; otherwise the item's
     * packed character value is cleared through adjustCharacterValue.
     */
    public static boolean removeItemById(int id, Vector items) {
        int listLen = items.size();
        int idx = 0;

        // Only the first item with the given rawNumber is removed.
        while (idx < listLen) {
            Subscriber item = (Subscriber) items.elementAt(idx);
            if (item.rawNumber == id) {
                items.removeElementAt(idx);
                if (item.status == 0) {
                    Game.getInstance().setFlag(item.kind, true);
                } else {
                    // energy is passed as the character id and status as the field index. So
                    // status 9 or 13 on the local player resets that part of mode2 to 0, and any
                    // other status changes nothing.
                    adjustCharacterValue(item.energy, item.status, 0);
                }

                return true;
            }
            idx++;
        }

        return false;
    }

    /**
     * Scans lineList from the end on column 0, so with duplicate keys the last row wins.
     */
    public static Property[] findSlotByKey(int key) {
        for (int i = lineList.size() - 1; i >= 0; i--) {
            Property[] slot = (Property[]) lineList.elementAt(i);
            if (slot[0].getValue() == key) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Scans from the end on column 1, so with duplicate keys the last row wins. Duplicates can
     * arise when loadSlotBlock or loadSlotRows runs with replace false.
     */
    public static Property[] findSlotInList(int key, Vector list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Property[] slot = (Property[]) list.elementAt(i);
            if (slot[1].getValue() == key) {
                return slot;
            }
        }

        return null;
    }

    /**
     * The value at offset gives the slot count. Each slot then takes the next 22 values in order,
     * plus a 23rd column set to NumberItem(0). With offset 3, column 0 of slot 1 reads
     * values[1*22+3+1], which is values[26]. Each slot is passed to Rules.inheritCooldown after it
     * is stored. Returns the last slot, or null for a count of 0.
     */
    public static Property[] loadSlotBlock(boolean replace, final int offset, final ValueStore response, final Vector list) {
        final int totalSlots = ((Property) response.values.elementAt(offset)).getValue();
        Property[] lastSlot = null;
        for (int slotIndex = 0; slotIndex < totalSlots; ++slotIndex) {
            final Property[] slot = new Property[23];
            for (int col = 0; col < 23; ++col) {
                if (col < 22) {
                    slot[col] = (Property) response.values.elementAt(slotIndex * 22 + offset + 1 + col);
                } else {
                    slot[col] = new NumberItem(0L);
                }
            }
            if (replace) {
                replaceOrAddSlot(slot, list);
            } else {
                list.addElement(slot);
            }
            Rules.inheritCooldown(slot);
            lastSlot = slot;
        }
        return lastSlot;
    }

    /**
     * The row count is values.size() / 7, and rows are read from index 1 in steps of 7. For 15
     * values that gives two rows, starting at 1 and 8. Returns the last row, or null when fewer
     * than 7 values arrive.
     */
    public static Property[] loadSlotRows(boolean replace, final ValueStore response, final Vector list) {
        final int totalRows = response.values.size() / 7;
        Property[] lastRow = null;
        for (int rowIndex = 0; rowIndex < totalRows; ++rowIndex) {
            lastRow = Draw.readElementsFromVector(7, rowIndex * 7 + 1, response.values);
            if (replace) {
                replaceOrAddSlot(lastRow, list);
            } else {
                list.addElement(lastRow);
            }
        }
        return lastRow;
    }

    /**
     * itemList is searched before equipList, so an id present in both resolves to the itemList
     * entry.
     */
    public static Creature findEquipmentAny(int id) {
        Creature equip = findEquipmentInItemList(id);
        if (equip != null) {
            return equip;
        }

        return findEquipmentInEquipList(id);
    }

    /**
     * id is used only for the lookup; a new station is built from type alone and appended. An
     * existing station is released to ObjectPool and returned in place, keeping its list slot.
     */
    public static Station getOrCreateStation(int id, int type) {
        Station station = findStation(id);
        if (station == null) {
            station = new Station(type);
            stationList.addElement(station);
        } else {
            ObjectPool.getInstance().release(station, true);
        }

        return station;
    }

    /**
     * Gives the local player the first itemList creature whose getFacing2 is 1, after moving that
     * creature to the player. Nothing changes when no creature matches.
     */
    public static void attachFirstEquipment() {
        int size = itemList.size();
        for (int i = 0; i < size; i++) {
            Creature item = (Creature) itemList.elementAt(i);
            if (item.getFacing2() == 1) {
                item.moveTowards(localPlayer);
                localPlayer.setCreature(item);
                return;
            }
        }
    }

    /**
     * Gives the same result as findSlotInList: a backward search on column 1 where the last
     * duplicate wins.
     */
    public static Property[] findSlotInListDesc(int key, Vector list) {
        int size = list.size();

        for (int i = size - 1; i >= 0; i--) {
            Property[] slot = (Property[]) list.elementAt(i);
            if (slot[1].getValue() == key) {
                return slot;
            }
        }

        return null;
    }

    public static Creature findEquipmentInEquipList(int id) {
        for (int i2 = 0; i2 < equipList.size(); i2++) {
            Creature equipment = (Creature) equipList.elementAt(i2);
            if (equipment.getMapId() == id) {
                return (Creature) equipList.elementAt(i2);
            }
        }
        return null;
    }

    public static Creature findEquipmentInItemList(int id) {
        for (int i2 = 0; i2 < itemList.size(); i2++) {
            Creature creature = (Creature) itemList.elementAt(i2);
            if (creature.getMapId() == id) {
                return (Creature) itemList.elementAt(i2);
            }
        }
        return null;
    }

    /**
     * Run from the static initializer, before any list exists.
     */
    public static void cinitclone() {
        emptyText = "";
        pendingMessage = null;
        scrollTextColor = 0;
        lastTitle = null;
        statusText = null;
        lookupTable = null;
    }

}
