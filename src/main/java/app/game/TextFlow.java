/*
 * Shows a scrolling stack of RichText paragraphs and lets the keypad or the pointer move a focus
 * through their selectable entries. Text added through addWords, addWordChecked or insertWord
 * becomes one RichText per piece, and trimLines drops the oldest paragraphs beyond maxLines and
 * recomputes the cached height. Focus is held in three places: the cursor paragraph, the position
 * entry id and the shared RichText focus id. moveCursor and stepCursor update them and call
 * layout, which hit-tests each paragraph, sends event 6 to the owner and keeps the focus in view
 * through the owner's scroll or through gap.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextFlow extends Widget {
    /**
     * Counts up by one on each paint until it reaches 2 and is passed to every paragraph's paint;
     * the constructor starts it at 2.
     */
    public byte phase;
    /**
     * Extra vertical offset, added to line positions and subtracted from pointer y; layout raises
     * it to keep the focus visible when the owner does not scroll.
     */
    public int gap;
    /**
     * Pixel shift used for auto-scrolling under flag 256; paint lowers it by 1 on each frame.
     */
    public int scrollOffset;
    private Vector lines;
    /**
     * The paragraph that holds the focus, or null when nothing is focused.
     */
    private RichText cursor;
    /**
     * Id of the focused entry as RichText reports it; keyAction compares it with RichText.minId.
     */
    private int position;
    private int totalHeight;
    private int maxLines;
    /**
     * Argument for the next findEntryId call in stepCursor; it is reset to 0 whenever the cursor
     * paragraph changes.
     */
    private int step;

    public TextFlow(int x, int y, int maxLines, int width, int height) {
        super(x, y, width, height);
        this.gap = 0;
        this.phase = 2;
        this.scrollOffset = 0;
        this.step = 0;
        this.lines = new Vector();
        this.maxLines = maxLines;
        this.resetState();
        this.state = 11;
    }

    public static Widget load(int id, byte kind, DataInputStream stream) throws IOException {
        // Built with room for 1000 paragraphs and a width of 64; readSpriteData then reads the
        // widget's data from the stream before the text is added.
        TextFlow flow = new TextFlow(0, 0, 1000, 64, -1);
        Widget.readSpriteData(flow, id, kind, stream);
        flow.addWords(stream.readUTF());
        flow.resetState();
        return flow;
    }

    /**
     * Direction is 1 or -1. Acts only when from is null or is the current cursor, and only if the
     * list is not empty. With no cursor it takes the first or last paragraph. Otherwise it steps
     * by direction; stepping past either end sets position to the edge value instead, and clears
     * the cursor only when the caller is removing that paragraph.
     */
    private void moveCursor(int direction, RichText from) {
        if ((from == null || this.cursor == null || from.equals(this.cursor)) && !this.lines.isEmpty()) {
            if (this.cursor == null) {
                if (direction == 1) {
                    this.cursor = (RichText) this.lines.firstElement();
                } else {
                    if (direction != -1) {
                        return;
                    }

                    this.cursor = (RichText) this.lines.lastElement();
                }
            } else {
                direction += this.lines.indexOf(this.cursor);
                if (direction < 0 || direction >= this.lines.size()) {
                    if (direction < 0) {
                        this.position = RichText.minId;
                    } else {
                        this.position = RichText.setFocusId(999);
                    }

                    if (from != null && from.equals(this.cursor)) {
                        this.step = 0;
                        this.cursor = null;
                    }

                    return;
                }

                this.cursor = (RichText) this.lines.elementAt(direction);
            }

            this.step = 0;
            // The focus lands on the entry that findEntryId(1, 0) returns, and layout(-1, -1) then
            // re-runs the hit test and notifies the owner.
            this.position = this.cursor.findEntryId(1, 0);
            RichText.setFocusId(this.position);
            this.layout(-1, -1);
        }
    }

    private void addLine(RichText line) {
        this.lines.addElement(line);
        this.trimLines();
    }

    private void updateTotalHeight() {
        this.totalHeight = 0;

        for (int index = 0; index < this.lines.size(); ++index) {
            RichText line = (RichText) this.lines.elementAt(index);
            this.totalHeight += line.getTotalHeight();
        }

    }

    private void stepCursor() {
        if (this.cursor != null) {
            // The step counter advances on each call. -999 means there is nothing to move to and
            // leaves the focus alone; -888 wraps, so the counter restarts at 0 and the search is
            // tried once more.
            int next = this.cursor.findEntryId(-1, this.step++);
            if (next != -999) {
                if (next == -888) {
                    this.step = 0;
                    next = this.cursor.findEntryId(-1, this.step++);
                }

                this.position = next;
                RichText.setFocusId(this.position);
                this.layout(-1, -1);
            }

        }
    }

    private void trimLines() {
        // The oldest paragraphs are removed first. A focused paragraph passes the focus to the
        // next one before it is removed, because moveCursor needs it still in the list to find its
        // index.
        if (this.lines.size() > this.maxLines) {
            while (this.lines.size() - this.maxLines > 0) {
                if (this.cursor != null && this.cursor.equals(this.lines.elementAt(0))) {
                    this.moveCursor(1, this.cursor);
                }

                this.lines.removeElementAt(0);
            }
        }

        this.updateTotalHeight();
    }

    @Override
    public int keyAction(int key) {
        // Keys 2 and 3 leave for the left and top neighbours whenever those are set. Key 4 leaves
        // for anchorRight only when position is at or below RichText.minId, and key 5 leaves for
        // anchorBottom only when setFocusId(position) returns more than position + 1. Returns -1
        // when no neighbour applies.
        return key == Strings.keyCodes[2] && this.anchorLeft != -1 ? this.anchorLeft : (key == Strings.keyCodes[3] && this.anchorTop != -1 ? this.anchorTop : (key == Strings.keyCodes[4] && this.anchorRight != -1 && this.position <= RichText.minId ? this.anchorRight : (key == Strings.keyCodes[5] && this.anchorBottom != -1 && RichText.setFocusId(this.position) - 1 > this.position ? this.anchorBottom : -1)));
    }

    public RichText addWord(String text) {
        return this.addWordChecked(text, false);
    }

    public RichText addWordChecked(String text, boolean selectable) {
        int lineWidth = this.width;
        // Flag 32 reserves 8 pixels, matching the left inset that paint applies for that flag. A
        // width of 0 or less adds nothing and returns null.
        if ((this.flags & 32) != 0) {
            lineWidth -= 8;
        }

        RichText line = null;
        if (lineWidth > 0) {
            line = RichText.create(text, lineWidth, selectable, false);
            this.addLine(line);
        }

        return line;
    }

    @Override
    public void resetState() {
        super.resetState();
        this.position = 0;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        this.trimLines();
    }

    @Override
    public void handleInput(int downType, int downCode, int liveType, int liveCode) {
        // A zero type falls back to the code, so a bare key code is compared the same way as a
        // typed event.
        if (downType == 0) {
            downType = downCode;
        }

        // A pointer inside the widget takes priority over keys. Keys 4 and 5 move between
        // paragraphs, key 3 steps within one, and key 6 on the raw code sends event 7 to the
        // owner.
        if (GameScreen.isInside(liveType, liveCode)) {
            this.layout(liveType, liveCode);
        } else if (downType == Strings.keyCodes[4]) {
            this.moveCursor(-1, null);
        } else if (downType == Strings.keyCodes[5]) {
            this.moveCursor(1, null);
        } else if (downType == Strings.keyCodes[3]) {
            this.stepCursor();
        } else if (downCode == Strings.keyCodes[6] && this.owner != null) {
            this.owner.onWidgetEvent(7, this);
        }

    }

    public void setText(String string) {
        this.addWords(string);
        // Height follows the cached total, which trimLines has just updated for the text added
        // here.
        this.height = this.getTotalHeight();
    }

    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.phase < 2) {
            ++this.phase;
        }

        int offset = this.scrollOffsetOf(this.owner);
        int left = this.x;
        int top = this.y - offset;
        if (!Widget.isOffscreen(top, this.height)) {
            int clipHeight = this.height;
            boolean focused = this.isActive();
            // Flag 32 fills a background and insets the text 3 pixels at the top and bottom and 8
            // pixels on the left; flag 128 instead draws a framed box with a rectangle outline.
            if ((this.flags & 32) != 0) {
                Draw.fillRectWithClip(graphics, this.x, top, this.width, clipHeight, Strings.borderColor);
                top += 3;
                clipHeight -= 6;
                left += 8;
            } else if ((this.flags & 128) != 0) {
                Draw.drawFramedBox(graphics, this.x, top - 1, this.width, clipHeight + 1, true);
                graphics.setColor(65280);
                graphics.drawRect(this.x, top - 1, this.width, clipHeight + 1);
            }

            graphics.setClip(left, top, this.width, clipHeight);
            int fontHeight = Draw.fontHeight;
            if (this.hasFlag(256)) {
                // Flag 256 auto-scrolls the text up by one pixel on each paint.
                --this.scrollOffset;
            }

            // The first line sits one font height below the top, pushed down by gap and by
            // scrollOffset.
            int lineY = top + fontHeight + this.gap + this.scrollOffset;

            for (int index = 0; index < this.lines.size(); ++index) {
                RichText line = (RichText) this.lines.elementAt(index);
                lineY = line.paint(graphics, left + 2, lineY, this.width, 0, focused, this.phase, top);
                // Drawing stops once the next line would start below the clip or below the screen.
                if (lineY - top > clipHeight || lineY > GameScreen.screenHeight) {
                    break;
                }

                // Once the last paragraph has scrolled above the widget's top, the text restarts
                // one widget height lower.
                if (index == this.lines.size() - 1 && lineY < this.y && this.hasFlag(256)) {
                    this.scrollOffset = this.height;
                }
            }

            Draw.resetClip(graphics);
        }
    }

    @Override
    public int getCenterX() {
        return this.x + (this.width >> 1) - 45;
    }

    public RichText insertWord(String text, boolean selectable) {
        int lineWidth = this.width;
        if ((this.flags & 32) != 0) {
            lineWidth -= 8;
        }

        RichText line = null;
        if (lineWidth > 0) {
            int previousMinId = RichText.minId;
            // The new paragraph goes first. When the widget is not active, RichText.focusId and
            // position shift by the same amount that RichText.minId changed while the paragraph
            // was created, so both keep their distance from the old minimum. An active widget
            // re-runs layout instead.
            line = RichText.create(text, lineWidth, selectable, true);
            this.lines.insertElementAt(line, 0);
            if (!this.isActive()) {
                int shift = previousMinId - RichText.minId;
                RichText.focusId -= shift;
                this.position -= shift;
            } else {
                this.layout(-1, -1);
            }

            this.trimLines();
        }

        return line;
    }

    @Override
    public void selectFirst() {
        if (this.cursor == null) {
            this.moveCursor(1, null);
        }

    }

    public void removeLine(int index) {
        // An index past the end is ignored.
        if (index < this.lines.size()) {
            if (this.cursor != null && this.cursor.equals(this.lines.elementAt(index))) {
                this.moveCursor(1, this.cursor);
            }

            this.lines.removeElementAt(index);
            this.updateTotalHeight();
        }

    }

    public void addWords(String text) {
        // Each piece separated by '_' becomes its own selectable paragraph and is checked against
        // maxLines as it is added.
        if (text != null && text.length() > 0) {
            String[] words;
            int count = (words = Draw.splitString(text, "_")).length;

            for (int index = 0; index < count; ++index) {
                this.addWordChecked(words[index], true);
            }
        }

    }

    public boolean layout(int pointerX, int pointerY) {
        boolean hit = false;
        // When flag 16 is set, the owner's scroll is ignored, and layout keeps the focus visible
        // through gap rather than scrollBy.
        boolean scrolled = (this.flags & 16) == 0;
        int offset = 0;
        if (scrolled) {
            offset = this.scrollOffsetOf(this.owner);
        }

        int top = this.y;
        top -= offset;
        int lineY = Draw.fontHeight + top;
        // A pointerY equal to GameScreen.defaultY marks a call without a pointer; it is left
        // unchanged so the default test below still matches.
        if (pointerY != GameScreen.defaultY) {
            pointerY -= this.gap;
        }

        // The focus y before the hit test, kept to measure how far the focus moves.
        int focusY = RichText.getFocusY();
        int result = 0;

        for (int index = 0; index < this.lines.size(); ++index) {
            RichText line = (RichText) this.lines.elementAt(index);
            // hitTest returns the y for the next paragraph, or -999 or -888 to signal a hit; the
            // loop stops at the first signal.
            lineY = line.hitTest(this.x + 1, lineY, pointerX, pointerY);
            if (lineY == -999 || lineY == -888) {
                result = lineY;
                break;
            }
        }

        // no line reported a hit
        if (result == 0) {
            return hit;
        }

        this.position = RichText.getFocusId();
        // For a call with default coordinates, the owner scrolls by the distance the focus moved,
        // so a focus moving from y 40 to y 70 scrolls by 30. Without owner scrolling, gap becomes
        // y minus the new focus y when that is larger, and always on -888.
        if (pointerX == GameScreen.defaultX && pointerY == GameScreen.defaultY) {
            int newFocusY = RichText.getFocusY();
            if (scrolled) {
                this.owner.scrollBy(newFocusY - focusY);
            } else {
                int newGap = this.y - newFocusY;
                if (result == -888 || newGap > this.gap) {
                    this.gap = newGap;
                }
            }

            if (this.owner != null) {
                this.owner.onWidgetEvent(6, this);
            }

            hit = true;
        } else {
            if (this.owner != null) {
                this.owner.onWidgetEvent(6, this);
            }

            hit = true;
        }

        return hit;
    }

    @Override
    public int getBottom() {
        // The bottom is measured from y by gap, not by height.
        return this.gap + this.y;
    }

    /**
     * maxHeight uses the same unit as computeTotalHeight, the sum of each paragraph's countLines.
     * Paragraphs are dropped from the front until the count fits, and a focused one passes the
     * focus on first.
     */
    public void trimToHeight(int maxHeight) {
        RichText removed = null;
        int currentHeight;

        while (true) {
            currentHeight = this.computeTotalHeight();
            if (currentHeight <= maxHeight) {
                break;
            }

            removed = (RichText) this.lines.elementAt(0);
            if (this.cursor != null && this.cursor.equals(removed)) {
                this.moveCursor(1, this.cursor);
            }

            this.lines.removeElementAt(0);
        }

        // put back the last removed line, shortened to fill the remaining space
        if (maxHeight > currentHeight && removed != null) {
            removed.dropLines(maxHeight - currentHeight);
            this.lines.insertElementAt(removed, 0);
        }

        this.updateTotalHeight();
    }

    /**
     * Forgets the focus and every paragraph; maxLines, phase and scrollOffset are kept.
     */
    public void clear() {
        this.cursor = null;
        this.step = 0;
        this.lines.removeAllElements();
        this.position = 0;
        this.totalHeight = 0;
        this.gap = 0;
    }

    public int getMaxLineWidth() {
        int widest = 0;
        if (this.lines.size() > 0) {
            // Returns the widest measureFirstLine among the paragraphs, or 0 when there are none.
            widest = ((RichText) this.lines.elementAt(0)).measureFirstLine();

            for (int index = 1; index < this.lines.size(); ++index) {
                int lineWidth = ((RichText) this.lines.elementAt(index)).measureFirstLine();
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
            }
        }

        return widest;
    }

    /**
     * Clearing the cursor first makes moveCursor pick the first paragraph again.
     */
    public void deselect() {
        this.cursor = null;
        this.moveCursor(1, null);
    }

    public int getTotalHeight() {
        // Cached sum of each paragraph's getTotalHeight, refreshed by trimLines, removeLine and
        // trimToHeight; computeTotalHeight instead counts lines.
        return this.totalHeight;
    }

    public int getMaxLines() {
        return this.maxLines;
    }

    public int computeTotalHeight() {
        int total = 0;

        for (int index = 0; index < this.lines.size(); ++index) {
            total += ((RichText) this.lines.elementAt(index)).countLines();
        }

        return total;
    }
}
