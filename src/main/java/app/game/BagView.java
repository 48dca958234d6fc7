package app.game;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The bag, layer 9 (/u9.ui): a tab strip (ItemList 9001) named after the lists
 * GameRegistry.listForMask keeps (Subscriber.nameOfFlag), and a grid (GridMenu 9002) whose cells
 * show the chosen tab's entries; a bag item's cell is filled by TextItem.applyFrom. The * key on
 * the map opens it (WorldView), and * again closes it.
 */
public class BagView implements NetListener {
    /** The tabs: equipment, quest, consumables, materials, players, guards, mounts, skills. */
    public static final int[] MASKS = {2, 4, 8, 16, 256, 2048, 16384, 65536};

    /**
     * Returns null when layer 9 cannot be made. Otherwise the bag opens on the first tab,
     * equipment.
     */
    public static Screen open() {
        Screen bag = Background.newLayer(9);
        if (bag != null) {
            bag.listener = new BagView();
            String[] names = new String[MASKS.length];
            for (int i = 0; i < MASKS.length; i++) {
                names[i] = Subscriber.nameOfFlag(MASKS[i]);
            }
            ItemList tabs = (ItemList) bag.getWidget(9001);
            tabs.setItems(names);
            fill(bag, MASKS[0]);
        }
        return bag;
    }

    /** Puts the entries of the list for the mask into the grid's cells, one a cell. */
    public static void fill(Screen bag, int mask) {
        GridMenu grid = (GridMenu) bag.getWidget(9002);
        Vector list = GameRegistry.listForMask(mask, 0);
        // A missing list is shown as empty.
        int count = list == null ? 0 : list.size();
        // The grid keeps at least one cell: setCellCount sizes its rows from the first one.
        grid.resizeCells(Math.max(count, 1), true);
        for (int i = 0; i < count; i++) {
            Object entry = list.elementAt(i);
            // A width of 0 leaves the cell size to the grid.
            TextItem cell = new TextItem(labelOf(entry), 0xFFFFFF, 0);
            if (entry instanceof Subscriber) {
                cell.applyFrom((Subscriber) entry);
            }
            grid.setCell(cell, i);
        }
        GridMenu.initScroll(grid, true);
    }

    /**
     * Any entry that is neither a Subscriber nor a MapUnit must be a Property array. Other types
     * throw a ClassCastException.
     */
    static String labelOf(Object entry) {
        if (entry instanceof Subscriber) {
            return ((Subscriber) entry).label;
        }
        if (entry instanceof MapUnit) {
            return ((MapUnit) entry).getName();
        }
        // a skill row: 1 skill, 2 level
        Property[] row = (Property[]) entry;
        return Strings.menuLabels[101] + " " + row[1].getValue() + " (" + row[2].getValue() + ")";
    }

    public void onEvent(int code, Widget widget) {
        Screen bag = Background.findLayer(9);
        if (bag == null) {
            return;
        }
        // Code 37 closes the bag even when no widget is given.
        if (code == 37) {
            Background.closeLayer(9);
            // The key is used up here, so the map under the bag does not open it again.
            GameScreen.heldKey = 0;
            GameScreen.currentKey = 0;
        } else if (widget != null && widget.getId() == 9001 && (code == 2 || code == 19876543)) {
            // the tab strip's selection moved: show that tab's list
            fill(bag, Subscriber.flagFromLabel(widget.selectedLabel()));
        }
    }

    /**
     * The bag sends nothing over the network, so the network callbacks do nothing.
     */
    public void readFrom(DataInputStream stream) {}

    public void onMessage(String text, String second, int maxLength) {}

    public void onError(String error) {}
}
