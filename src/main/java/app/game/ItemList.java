/*
 * Shows a list of string items either as a paged grid of cells or, when flag 0x10 is set, as a
 * single scrolling row, and turns keys and pointer presses into selection changes that it reports
 * to the listener. setItems fills a display vector and a slot vector, then layout works out the
 * columns, rows and row count that selectIndex, the paging methods and paintItems all read. The
 * selection lives in selected; pageCursor and windowTop track its grid row and the first visible
 * row, and scrollOffset tracks the first visible item of the single row. paintItems and pressAt
 * walk the same visible index range, so each drawn cell lines up with its hit area. load builds a
 * list from a stream record, and buildIcons gives grid items number-key icons that pressKey
 * matches.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList extends Widget {
    /**
     * Toggled on each label drawn, so scrollX moves only on every second label draw.
     */
    private boolean scrollFlip;
    private int scrollX;
    /**
     * Holds only the non-empty strings, so its indices are the display indices that selected,
     * icons and colors use.
     */
    private Vector items = null;    /* item list that is displayed */

    /**
     * Keeps every string passed to setItems, empty ones included, so an index here is a slot
     * position used by the key mapping; it can be longer than items.
     */
    public  Vector allItems = null; /* original item list */
    private Resources[] icons;
    private int[] colors;
    /**
     * Equals items.size() once layout has run; clearItems leaves it unchanged.
     */
    public int itemCount;

    /** number of columns in the window */
    private int columns = 1;

    /** number of rows in the window */
    private  int rows = 1;

    /**
     * Row of the selected item in grid mode, set to selected / columns by selectIndex.
     */
    private int pageCursor;
    /**
     * Number of item rows: the item count divided by columns, rounded up. Single-row mode forces
     * it to 1.
     */
    private int pageCount;
    /**
     * First item row shown in the window; paintItems and pressAt start at windowTop * columns.
     */
    private int windowTop;
    private int selected;

    /**
     * Only cellHeight takes the initializer; the constructor and setCellSize set both.
     */
    public int cellWidth, cellHeight = 20;

    private int iconWidth;
    /**
     * Created by the first paint that needs it, and drawn from the next paint on.
     */
    private Resources arrowIcon;

    /**
     * Widest displayed label, measured only while flag 4 is set; flag 0x40 uses it to line labels
     * up.
     */
    private int maxLabelWidth = 0;
    /**
     * Widest string ever passed to setItems, empty ones included; it is never lowered when the
     * items change. A value above cellWidth turns on the label marquee.
     */
    private int maxWidth;
    private int colorTick;
    /**
     * Index of the first visible item in single-row mode; only the single-row paths and
     * resetScroll set it.
     */
    private int scrollOffset;

    public ItemList(int cellw, int cellh, int w, int h, int x, int y) {
        super(w, h, x, y);
        width = w;
        height = h;
        cellWidth = cellw;
        cellHeight = cellh;
        // reset creates the item vectors, which layout and setItems need before any items arrive.
        reset();
    }

    /**
     * Modes 1 and 3 pick single-row layout, 0 and 2 pick grid. In single-row mode one column is
     * given up when the items overflow, leaving room for the half-cell "..." markers: width 200,
     * cellWidth 40 and 8 items give 5 columns, then 4. Mode 3, used by setItems, recounts items
     * and columns but keeps the rows and pageCount that an earlier mode 1 call from onStateChange
     * set.
     */
    private void layout(int scrollFlags) {
        columns = width / cellWidth;
        if (columns == 0) {
            columns = 1;
        }
        if ((scrollFlags == 3) || (scrollFlags == 1)) {
            itemCount = items.size();
            if (((columns > 1)) && (columns < itemCount)) {
                columns--;
            }
            if (scrollFlags == 1) {
                rows = 1;
                pageCount = 1;
            }
        } else {
            rows = height / cellHeight;
            if (rows == 0) {
                rows = 1;
            }
            setItemCount(items.size());
        }

    }

    private void drawPageArrows(Graphics g) {
        // Arrows appear only when there are more item rows than the window shows; the up arrow is
        // hidden on the first row and the down arrow on the last.
        if ((rows < pageCount)) {
            if (pageCursor != 0) {
                // The first call only creates the icon, so arrows show from the following paint.
                if (arrowIcon == null) {
                    arrowIcon = new Resources(5710509);
                } else {
                    arrowIcon.draw(g, x + (width >> 1), y, 5);
                }
            }
            if (pageCursor != pageCount - 1) {
                if (arrowIcon == null) {
                    arrowIcon = new Resources(5710509);
                } else {
                    arrowIcon.draw(g, x + (width >> 1), (y + height) - 6, 6);
                }
            }
        }
    }

    /**
     * Keys 5 and 4 of Strings.keyCodes move a whole row (columns items) forward or back; keys 2
     * and 3 move one item.
     */
    private void handleKey(int key) {
        if (key == Strings.keyCodes[5]) {
            pageForward();
        } else if (key == Strings.keyCodes[4]) {
            pageBack();
        } else if (key == Strings.keyCodes[2]) {
            moveUp();
        } else if (key == Strings.keyCodes[3]) {
            moveDown();
        }
    }

    /**
     * Acts only in single-row mode, where it always returns true so the caller skips its own grid
     * wrapping; in grid mode it returns false. It runs after selected has already moved by one.
     */
    private boolean wrapSelection(int direction) {
        if ((flags & 0x10) != 0) {
            // Direction 0 follows a step back: stepping back from index 0 wraps to the last item,
            // and stepping left of the window scrolls it one item left.
            if (direction == 0) {
                if (selected < 0) {
                    selectIndex(itemCount - 1);
                    return true;
                } else if (selected == 0) {
                    scrollOffset = 0;
                    return true;
                } else if (selected < scrollOffset) {
                    scrollOffset = selected;
                    return true;
                }

            } else if (direction == 1) {
                if (selected >= itemCount) {
                    selectIndex(0);
                    return true;
                } else if (selected >= itemCount - 1) {
                    selected = itemCount - 1;
                    scrollOffset = itemCount - columns;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    listener.onEvent(2, this);
                    return true;
                } else if (selected >= scrollOffset + columns) {
                    scrollOffset = selected - columns + 1;
                    return true;
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Rounds up: 7 items in 3 columns give 2 full rows plus 1 for the remainder, so 3.
     */
    private void setItemCount(int n) {
        itemCount = n;
        if (columns != 0) {
            pageCount = itemCount / columns;
            if ((itemCount % columns) != 0) {
                pageCount++;
            }
        }
    }

    /**
     * Maps slot indices 0 to 6 to key codes and maps those codes back to their slots, so
     * indexToKey(indexToKey(i)) == i; anything else gives -1. Through keyLabel, slot 0's code 28
     * shows as "1" and slot 4's code 27 as "0".
     */
    public static int indexToKey(int i) {
        switch (i) {
            case 0:
                return 28;
            case 1:
                return 30;
            case 2:
                return 34;
            case 3:
                return 36;
            case 4:
                return 27;
            case 5:
                return 37;
            case 6:
                return 38;
            case 27:
                return 4;
            case 28:
                return 0;
            case 30:
                return 1;
            case 34:
                return 2;
            case 36:
                return 3;
            case 37:
                return 5;
            case 38:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Needs items to exist and flag 4 to be set; otherwise maxLabelWidth keeps its old value.
     */
    private void measureLabels() {
        if ((items != null) && ((flags & 4) != 0)) {
            String label;
            int len;
            maxLabelWidth = 0;
            for (int i = 0, size = items.size(); i < size; i++) {
                label = (String) items.elementAt(i);
                len = Strings.font.stringWidth(label);
                if (len > maxLabelWidth) {
                    maxLabelWidth = len;
                }
            }
        }
    }

    /**
     * Maps codes 28 to 36 to 0 to 8, 27 to 9, and 37 and 38 to 10 and 11, and maps 0 to 11 back
     * the other way, each half undoing the other: 30 gives 2 and 2 gives 30. Other values give -1.
     */
    public static int keyToIndex(int key) {
        if ((key >= 28) && (key <= 36)) {
            return key - 28;
        } else if (key == 27) {
            return 9;
        } else if ((key == 37) || (key == 38)) {
            return key - 27;
        } else if ((key >= 0) && (key <= 8)) {
            return key + 28;
        } else if (key == 9) {
            return 27;
        } else if ((key == 10) || (key == 11)) {
            return key + 27;
        }

        return -1;
    }

    /**
     * In grid mode, stepping back from item 0 wraps to the last item; selectIndex then updates the
     * row, the window and the listener.
     */
    private void moveUp() {
        selected--;
        if (!wrapSelection(0)) {
            if (selected < 0) {
                selected = itemCount - 1;
            }
            selectIndex(selected);
        }
    }

    /**
     * Maps four codes to 2 to 5 and any other value to -1.
     */
    public static int decodeArrow(int key) {
        if (key == 29) {
            return 4;
        }
        if (key == 31) {
            return 2;
        }
        if (key == 33) {
            return 3;
        }
        return key == 35 ? 5 : -1;
    }

    /**
     * In grid mode, moving past the last item wraps to 0.
     */
    private void moveDown() {
        selected++;
        if (!wrapSelection(1)) {
            if (selected >= itemCount) {
                selected = 0;
            }
            selectIndex(selected);
        }
    }

    /**
     * Moves the selection one row down. Past the last row the list returns to the first item
     * through resetScroll, with no listener event. With 7 items in 3 columns, a step from item 5
     * would give 8, which is past the end, so the selection becomes 6, the item after 5.
     */
    private void pageForward() {
        pageCursor++;
        if (pageCursor >= pageCount) {
            resetScroll();
        } else {
            if (selected < itemCount - 1) {
                selected += columns;
                if (selected >= itemCount) {
                    selected = (selected - columns) + 1;
                }
            }

            // Shifts the window down one row while rows remain below it and the cursor is at or
            // beyond index rows.
            if ((windowTop + rows < pageCount) && (pageCursor >= rows)) {
                windowTop++;
            }
        }
    }

    /**
     * Moves one row up; above the first row it wraps to the last item, and selectIndex works out
     * that item's row and window.
     */
    private void pageBack() {
        pageCursor--;
        if (pageCursor < 0) {
            selectIndex(itemCount - 1);
        } else {


            selected -= columns;
            if (selected < 0) {
                selected = 0;
            }

            // When the cursor climbs just above the window, the window follows by one row.
            if (windowTop == pageCursor + 1) {
                windowTop--;
            }

            if (windowTop < 0) {
                windowTop = itemCount - 1;
            }
        }
    }

    /**
     * Returns the anchor that focus moves to when a key would leave the list at an edge, or -1
     * when the list keeps the key. That happens for key 2 on the first column, key 3 on the last
     * column, key 4 on the first row, and key 5 on the last row or when a row step would pass the
     * end. With 7 items, 3 columns and selected 5, 5 + 3 >= 7, so key 5 returns anchorBottom when
     * it is set.
     */
    @Override
    public int commandFor(int key) {
        int column = selected % columns;

        if ((key == Strings.keyCodes[2]) && (anchorLeft != -1) && (column <= 0)) {
            return anchorLeft;
        }
        if ((key == Strings.keyCodes[3]) && (anchorTop != -1) && (column >= columns - 1)) {
            return anchorTop;
        }
        if ((key == Strings.keyCodes[4]) && (anchorRight != -1) && (pageCursor <= 0)) {
            return anchorRight;
        }
        if ((key == Strings.keyCodes[5]) && (anchorBottom != -1) && (((pageCursor + 1 >= pageCount) || (selected + columns >= itemCount)))) {
            return anchorBottom;
        }
        return -1;
    }

    /**
     * Returns an empty string when selected is at or past the end, as after clearItems.
     */
    @Override
    public String selectedLabel() {
        if (selected < items.size()) {
            return (String) items.elementAt(selected);
        }
        return "";
    }

    /**
     * The vectors are created only when absent, so later resets keep the current items.
     */
    @Override
    public void reset() {
        super.reset();
        if (items == null) {
            items = new Vector();
        }
        if (allItems == null) {
            allItems = new Vector();
        }
        if ((icons != null) && (icons[0] != null)) {
            iconWidth = icons[0].getWidth();
        }
        measureLabels();
    }

    /**
     * Indices out of range, including -1 from a missed indexOf, are ignored with no event.
     * Otherwise selected is set, event 2 is sent, and the scroll state moves so the item is
     * visible.
     */
    public void selectIndex(int i) {
        if ((i < 0) || (i >= itemCount)) {
            return;
        }
        selected = i;
        listener.onEvent(2, this);
        // With 10 items and 3 columns, selecting 9 sets scrollOffset to 7, and selecting 5 from
        // offset 0 puts 5 at the left edge.
        if ((flags & 0x10) != 0) {
            if (i == itemCount - 1) {
                scrollOffset = itemCount - columns;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if (i < columns) {
                scrollOffset = 0;
            } else if ((scrollOffset > selected) || (selected - scrollOffset >= columns)) {
                scrollOffset = selected;
            }

        } else {
            // With 10 items, 3 columns, 2 rows and pageCount 4, selecting 9 gives row 3 and
            // windowTop 2, which the clamp below allows since 4 - 2 = 2.
            pageCursor = selected / columns;

            if (pageCursor < windowTop) {
                windowTop = pageCursor;
            } else if (pageCursor - windowTop >= rows) {
                windowTop = (pageCursor - rows) + 1;
            }

            // Clamps the window so it never starts past the last full window; when there are fewer
            // item rows than window rows it starts at 0.
            if (pageCount < rows) {
                windowTop = 0;
            } else if (windowTop > pageCount - rows) {
                windowTop = pageCount - rows;
            }
        }
    }

    /**
     * pressAt first hit-tests the point, and event 19876543 is sent when it changed the selection.
     * type is then taken as the key, except in single-row mode, which reads keyCode and ignores
     * the row keys 4 and 5 because it has only one row. Each handled key is followed by event 2,
     * and keyCode 6 or 1 sends event 3 whatever else happened.
     */
    @Override
    public void handlePointer(int type, int keyCode, int x, int y) {
        boolean selChanged = pressAt(x, y);
        int key;
        if (selChanged) {
            if (listener != null) {
                listener.onEvent(19876543, this);
            }
        }
        if ((type != 0) && (selected != -1)) {
            key = type;
            if ((flags & 0x10) != 0) {
                key = keyCode;
            }
            if (key == Strings.keyCodes[5]) {
                if ((flags & 0x10) == 0) {
                    handleKey(key);
                    if (listener != null) {
                        listener.onEvent(2, this);
                    }
                }
            } else if (key == Strings.keyCodes[4]) {
                if ((flags & 0x10) == 0) {
                    handleKey(key);
                    if (listener != null) {
                        listener.onEvent(2, this);
                    }
                }
            } else if (key == Strings.keyCodes[2]) {
                handleKey(key);
                if (listener != null) {
                    listener.onEvent(2, this);
                }
            } else if (key == Strings.keyCodes[3]) {
                handleKey(key);
                if (listener != null) {
                    listener.onEvent(2, this);
                }
            }

        }
        if (((keyCode == Strings.keyCodes[6]) || (keyCode == Strings.keyCodes[1])) && (listener != null)) {
            listener.onEvent(3, this);
        }


    }

    /**
     * Only an id with bit 0x10 matters: active switches to single-row layout, inactive back to
     * grid, and both return the selection and scroll to the start.
     */
    @Override
    public void onStateChange(int id, boolean active) {
        super.onStateChange(id, active);
        if ((id & 0x10) != 0) {
            layout(active ? 1
                    : 0);
            resetScroll();
        }
    }

    /**
     * The grid follows the owner's scroll offset, while the single row stays in place.
     */
    @Override
    public void paintItems(Graphics g) {
        super.paintItems(g);
        g.setColor(98, 0, 0);
        int shiftY = (flags & 0x10) != 0 ? 0
                : scrollOffsetOf(owner);
        int _y = y - shiftY;
        if (Widget.isOffscreen(_y, height)) {
            return;
        }
        int _x = x;
        _y++;
        if ((flags & 0x80) != 0) {
            Draw.drawWhiteBox(g, x - 1, (y - shiftY) - 1, width + 3, height + 2);
        }
        if (items.size() <= 0) {
            return;
        }
        // In single-row mode rows is 1 and windowTop is 0 after resetScroll, so the range runs
        // from scrollOffset to scrollOffset + columns.
        int i = (windowTop * columns) + scrollOffset;
        int end = ((windowTop + rows) * columns) + scrollOffset;
        int column = 0;

        if (end > itemCount) {
            end = itemCount;
        }
        if ((flags & 0x10) != 0) {
            Draw.drawGradientBand(g, x, _y, width, cellHeight);

            // When the row is scrolled, a "..." marker takes the first half cell and every item
            // moves right by half a cell, as itemX assumes; another marker follows the last column
            // while items remain to the right.
            int iconOffset = 0;
            if (scrollOffset > 0) {
                Draw.drawShadowText(g, "...", _x + 6, _y + 4, color, 0);
                iconOffset = (cellWidth / 2);
                _x += iconOffset;
            }
            if (scrollOffset + columns < itemCount) {
                Draw.drawShadowText(g, "...", (_x + (columns * cellWidth)) + 6, _y + 4, color, 0);
            }
        }
        while (i < end) {
            String label;
            int fontColor;
            int labelOffset;
            // Value 2 leaves a gap between an item's icon and its label; items without an icon get
            // no gap.
            int iconOffset = ((icons == null) || (icons[i] == null)) ? 0
                    : 2;
            if (column >= columns) {
                // row is full: continue with the same item on the next row
                column = 0;
                _y += cellHeight;
                _x = x;
                i--;
                if (_y > GameScreen.screenHeight) {
                    break;
                }
                if (_y < -20) {
                    _x = x;
                }
            } else {
                label = (String) items.elementAt(i);
                int textY = _y + (((cellHeight - Strings.lineHeight) + Draw.fontHeight) >> 1);
                // With flag 4 the label and icon are centred in the cell: with 0x40 by the widest
                // label, so all labels line up, otherwise by each label's own width. cellWidth 60,
                // maxLabelWidth 30, iconWidth 10 and gap 2 give (60 - 30 - 10 - 2) / 2 = 9.
                // Without flag 4, flag 0x40 gives a fixed indent of 6.
                if ((flags & 4) != 0) {
                    if ((flags & 0x40) != 0) {
                        labelOffset = (((cellWidth - maxLabelWidth) - iconWidth) - iconOffset) / 2;
                        if (labelOffset < 0) {
                            labelOffset = 0;
                        }
                    } else {
                        labelOffset = (((cellWidth - Strings.font.stringWidth(label)) - iconWidth) - iconOffset) / 2;
                    }
                } else {
                    labelOffset = ((flags & 0x40) != 0) ? 6
                            : 0;
                }
                if (label != null) {
                    fontColor = color;
                    // With flag 0x100 the per-item colour blinks: while colorTick is below 20 the
                    // base colour is used, from 20 to 41 colors[i] is used, and past 40 the count
                    // restarts at 0. colorTick counts drawn labels, not frames.
                    if (colors != null) {
                        if (((flags & 0x100) == 0) || (colorTick >= 20)) {
                            if (colorTick > 40) {
                                colorTick = 0;
                            }
                            fontColor = colors != null ? colors[i]
                                    : color;
                        } else {
                            fontColor = color;
                        }
                        colorTick++;
                    }
                    // Without flag 0x200 every cell gets a box (a highlight in single-row mode),
                    // with the selected cell marked and its text in a fixed colour while the list
                    // is active. With 0x200 only the active selected row is filled, at full width
                    // under flag 0x20.
                    if ((flags & 0x200) == 0) {
                        if (isActive() && (i == selected)) {
                            fontColor = 16711680;
                        }

                        if ((flags & 0x10) != 0) {
                            Draw.drawHighlight(g, _x, _y + 3, cellWidth - 1, cellHeight - 6, i == selected);
                        } else {
                            Draw.drawOutlinedBox(g, _x, _y, cellWidth, cellHeight - 2, i == selected);
                        }
                    } else if ((i == selected) && isActive()) {
                        if ((flags & 0x20) == 0) {
                            Draw.fillRectWithClip(g, x + 4, _y, width - 8, cellHeight, Strings.highlightColor);
                        } else {
                            Draw.fillRectWithClip(g, x - 2, _y, width + 2, cellHeight, Strings.highlightColor);
                        }
                    }
                    // Marquee: when the widest string is wider than a cell, scrollX drops by one
                    // on every second label drawn and jumps back to maxWidth once the text has
                    // moved its full width off the left. Only unselected labels are shifted,
                    // clipped to their cell; the selected label stays still.
                    if ((maxWidth > cellWidth) && scrollFlip) {
                        scrollX--;
                        if (maxWidth + scrollX < 0) {
                            scrollX = maxWidth;
                        }
                    }
                    if (scrollFlip) {
                        scrollFlip = false;
                    } else {
                        scrollFlip = true;
                    }
                    if (i == selected) {
                        Draw.drawShadowText(g, label, (_x + labelOffset) + iconWidth + iconOffset, textY, fontColor, 0);
                    } else {
                        g.setClip((_x + labelOffset) + iconWidth + iconOffset, textY, cellWidth, cellHeight);
                        Draw.drawShadowText(g, label, (((_x + labelOffset) + iconWidth) + iconOffset) + scrollX, textY, fontColor, 0);
                    }
                    Draw.resetClip(g);
                }
                if (iconOffset == 2) {
                    // The icon sits at the label offset, centred vertically in the cell, inside
                    // the iconWidth space that the label skips.
                    icons[i].draw(g, _x + labelOffset, _y + ((cellHeight - icons[i].getHeight()) >> 1), 0);
                }
                _x += cellWidth;
                column++;
            }

            i++;
        }
        drawPageArrows(g);
    }

    /**
     * Kept by reference and indexed by display index in paintItems, so it needs an entry for every
     * drawn item.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /**
     * Every label reserves the width of the widest icon, so icons of different sizes keep the
     * labels aligned.
     */
    public void setIcons(Resources[] icons) {
        this.icons = icons;
        iconWidth = 0;


        if (this.icons != null) {
            for (int i = 0, count = this.icons.length; i < count; i++) {
                if ((this.icons[i] != null) && (iconWidth < this.icons[i].getWidth())) {
                    iconWidth = this.icons[i].getWidth();
                }
            }
        }
        measureLabels();
    }

    /**
     * A null array leaves the list unchanged. Empty strings keep their slot in allItems but are
     * not shown, so display indices shift: {"A", "", "B"} gives 3 slots and 2 items, with slot 2
     * shown at index 1. Layout then runs in the mode the flags select.
     */
    public void setItems(String[] itemList) {
        if (itemList != null) {
            items.removeAllElements();
            allItems.removeAllElements();
            for (int i = 0; i < itemList.length; i++) {
                if (maxWidth < Strings.font.stringWidth(itemList[i])) {
                    maxWidth = Strings.font.stringWidth(itemList[i]);
                }
                allItems.addElement(itemList[i]);

                if (!itemList[i].equals("")) {
                    items.addElement(itemList[i]);
                }
            }
            measureLabels();
            layout((flags & 0x10) != 0 ? 3
                    : 2);
        }
    }

    @Override
    public int selectedX() {
        return itemX(-1);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
    }

    /**
     * Takes a slot index into allItems. An empty slot returns false; otherwise indexOf finds the
     * display index by equality, so duplicate labels select the first match. Returns true even
     * when selectIndex ignores the index.
     */
    public boolean selectItem(int i) {
        int _index;
        String key = (String) allItems.elementAt(i);
        if (key.equals("")) {
            return false;
        }
        _index = items.indexOf(key);
        selectIndex(_index);
        return true;
    }

    /**
     * Gives the number of items that setItems would keep from the same array.
     */
    public static int countNonEmpty(String[] array) {
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (!array[i].equals("")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hit-tests the same visible range that paintItems draws. A hit sets selected directly,
     * without moving pageCursor or the scroll, and sends event 2. In single-row mode the half-cell
     * "..." zones then act as moveUp and moveDown.
     */
    public boolean pressAt(int x, int y) {
        int titleOffset;
        if (!GameScreen.isInside(x, y)) {
            return false;
        }
        int i = ((flags & 0x10) != 0) ? scrollOffset
                : windowTop * columns;
        int end = ((flags & 0x10) != 0) ? scrollOffset + columns
                : (windowTop + rows) * columns;
        if ((flags & 0x10) != 0) {
            titleOffset = 0;
            if (end > itemCount) {
                titleOffset = 0;
                end = itemCount;
            }
        } else {
            // Grid item tops follow the owner's scroll, matching the shift in paintItems.
            titleOffset = scrollOffsetOf(owner);
        }
        while (i < end) {
            int left = itemX(i);
            int top = itemY(i) - titleOffset;
            if (Draw.isInsideRect(x, y, left, left + cellWidth, top, top + cellHeight)) {
                selected = i;
                listener.onEvent(2, this);
                return true;
            }
            i++;
        }
        if ((flags & 0x10) != 0) {
            // The right zone starts after the columns cells, plus the half cell the left marker
            // takes when the row is scrolled.
            int arrowX = this.x;
            if (scrollOffset > 0) {
                arrowX = this.x + (cellWidth / 2);
                if (Draw.isInsideRect(x, y, this.x, arrowX, this.y, this.y + cellHeight)) {
                    moveUp();
                    return true;
                }
            }
            if (scrollOffset + columns < itemCount) {
                arrowX += columns * cellWidth;
                if (Draw.isInsideRect(x, y, arrowX, arrowX + (cellWidth / 2), this.y, this.y + cellHeight)) {
                    moveDown();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int selectedY() {
        return itemY(-1);
    }

    @Override
    public void update() {}

    public void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    /**
     * An index of -1 means the selected item. In single-row mode, once scrolled, positions count
     * from scrollOffset plus the half-cell marker: cellWidth 40, scrollOffset 2 and index 3 give x
     * + 40 + 20 = x + 60. In grid mode only the column matters.
     */
    public int itemX(int index) {
        int x;
        if (index == -1) {
            index = selected;
        }
        if ((flags & 0x10) != 0) {
            if (scrollOffset == 0) {
                x = this.x + (cellWidth * index);
            } else {
                x = this.x + ((index - scrollOffset) * cellWidth) + (cellWidth / 2);
            }
        } else {
            x = this.x + ((index % columns) * cellWidth);
        }
        return x;
    }

    /**
     * Leaves itemCount, pageCount and the selection as they were until the next setItems.
     */
    public void clearItems() {
        if (items != null) {
            items.removeAllElements();
        }
        if (allItems != null) {
            allItems.removeAllElements();
        }
    }

    /**
     * Rows rounded up, times the cell height: 7 items in 3 columns with cellHeight 20 give 3 * 20
     * = 60.
     */
    public int contentHeight() {
        return items.size() % columns == 0 ? (items.size() / columns) * cellHeight
                : (items.size() / columns + 1) * cellHeight;
    }

    /**
     * Single-row items share one top; grid rows count from windowTop, so rows above the window get
     * negative offsets.
     */
    public int itemY(int index) {
        int y;
        if ((flags & 0x10) != 0) {
            y = this.y;
        } else {
            if (index == -1) {
                index = selected;
            }
            y = this.y + (((index / columns) - windowTop) * cellHeight);
        }
        return y;
    }

    /**
     * Sends no listener event.
     */
    public void resetScroll() {
        pageCursor = 0;
        windowTop = 0;
        selected = 0;
        scrollOffset = 0;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Counts empty slots too, unlike itemCount.
     */
    public int getAllItemCount() {
        return allItems.size();
    }

    /**
     * The constructor defaults are replaced by the record: readSpriteData reads the common fields,
     * and the item string and cell sizes follow.
     */
    public static Widget load(int id, byte kind, DataInputStream dis) throws IOException {
        ItemList widget = new ItemList(20, 20, 10, 10, 0, -1);
        Widget.readSpriteData(widget, id, kind, dis);
        // Skips the unread fields of the stream record so that the reads that follow stay aligned.
        // cellSizes[0] and cellSizes[1] are the cell width and height, so the record needs at least two sizes.
        dis.readByte();
        String list = dis.readUTF();
        byte sizeCount = dis.readByte();
        int[] cellSizes = new int[sizeCount];
        for (int k = 0; k < sizeCount; k++) {
            cellSizes[k] = Draw.unsignedByte(dis.readByte());
        }
        dis.readInt();
        widget.reset();
        // This must come before onStateChange, since layout divides by cellWidth, and
        // onStateChange must come before setItems, whose single-row layout keeps the rows and
        // pageCount set there.
        widget.setCellSize(cellSizes[0], cellSizes[1]);
        // A layout's attribute 0x10 makes the list a tab strip, a state ItemList reads from flags.
        widget.onStateChange(widget.attributes & 0x10, true);
        if (list.length() > 0) {
            // The string is split on "_", so an empty piece becomes an empty slot with no visible
            // item.
            widget.setItems(Draw.splitString(list, "_"));
            // A menu, unlike a tab strip, shows each item's number key (buildIcons, pressKey).
            if ((widget.flags & 0x10) == 0) {
                buildIcons(widget);
            }
        }
        return widget;
    }

    /**
     * Codes 27 to 36 show as the digit key - 27, and 37 and 38 as "*" and "#", each followed by
     * Strings.menuLabels[61]; 28 gives "1".
     */
    public static String keyLabel(int key) {
        if (key == 37) {
            return new StringBuffer().append("*").append(Strings.menuLabels[61]).toString();
        }
        if (key == 38) {
            return new StringBuffer().append("#").append(Strings.menuLabels[61]).toString();
        }
        return new StringBuffer().append(key - 27).append(Strings.menuLabels[61]).toString();
    }

    /**
     * A number key, as Background hands it on (27 to 38), selects the item whose shortcut icon
     * shows that key. Returns false when the list has no icons or no item has that key.
     */
    public boolean pressKey(int key) {
        int i = indexToKey(key);
        // indexToKey turns the key into its slot, key 28 giving slot 0; slots beyond allItems are
        // refused before selectItem reads the vector.
        if ((icons == null) || (i < 0) || (i >= allItems.size())) {
            return false;
        }
        return selectItem(i);
    }

    /**
     * Gives each displayed item an icon for its slot's key: icon j belongs to the j-th non-empty
     * slot and uses frame indexToKey(slot) - 27, the digit keyLabel shows. At most 7 icons are
     * made, and stopping after itemCount icons keeps the array in range; any further items keep
     * null icons and are drawn without one.
     */
    public static void buildIcons(ItemList itemList) {
        int itemCount = itemList.itemCount;
        int allItemCount = itemList.getAllItemCount();
        Resources[] icons = new Resources[itemCount];
        int itemIndex = 0;
        for (int i = 0; i < allItemCount; i++) {
            if (!((String) itemList.allItems.elementAt(i)).equals("")) {
                icons[itemIndex] = new Resources(4610912, indexToKey(i) - 27);
                int nextIndex = itemIndex + 1;
                if (nextIndex == itemCount) {
                    break;
                } else if (nextIndex == 7) {
                    break;
                } else {
                    itemIndex = nextIndex;
                }
            }
        }
        itemList.setIcons(icons);
    }
}
