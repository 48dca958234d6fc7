/*
 * Shows a scrolling tile map with a blinking cursor that jumps between marked cells and pops up
 * the label text for the cell it lands on. load reads the tile and overlay bytes, initMap collects
 * the target cells and picks a start cell, and the labels are read last. moveByDirection filters
 * the targets by direction and snapToNearest moves the cursor there; setCursor keeps the cursor in
 * both cell and pixel units, and showCurrentLabel hands the label to HudPanel. paint eases the
 * view toward the cursor, draws the visible tiles from one sprite sheet and then the cursor frame.
 * One shared instance is used until release clears it.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public static TileMap instance;
    /**
     * One sprite code per cell, 64 cells to a row; code c draws sprite c-1 of the sheet.
     */
    public byte[] tiles;
    /**
     * A second layer over the tiles with the same layout; 0 draws nothing, and 8 and 59 mark cells
     * the cursor can move to.
     */
    public byte[] overlays;
    private final short tileWidth = 10;
    private final short tileHeight = 10;
    private final short mapStride = 64;
    /**
     * Number of sprite columns in the sheet; code 15 draws sheet cell 14, which is column 1 of row
     * 1, so the sheet is shifted by (10, 10).
     */
    private final short spritesPerRow = 13;
    /**
     * Visible rows plus one, so a partly shown row at the edge is still drawn.
     */
    private final int viewRows;
    private final int viewCols;
    /**
     * Raw "column_row_text" strings read by load.
     */
    private Vector labels;
    /**
     * Cell coordinates {column, row} of every target overlay.
     */
    private Vector targets;
    private Image image;
    /**
     * Cursor cell as {column, row}; cursorX and cursorY hold the same position in pixels.
     */
    private int[] cursor;
    private int cursorX;
    private int cursorY;
    /**
     * The current view origin in pixels, eased toward computeViewOrigin on each paint.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Index into Strings.paletteColors, advanced on each paint so the cursor changes colour.
     */
    private byte animFrame;

    static {
        Static.regClass(33);
        cinitclone();
    }

    private TileMap() {
        this.labels = null;
        this.targets = null;
        this.image = null;
        this.cursor = null;
        this.tiles = new byte[0];
        this.overlays = new byte[0];
        this.viewRows = GameScreen.screenHeight / this.tileHeight + 1;
        this.viewCols = GameScreen.screenWidth / this.tileWidth + 1;
        this.scrollX = 0;
        this.scrollY = 0;
        this.animFrame = 0;
    }

    // Picks the closest point by Manhattan distance; on ties the one nearer to a straight line wins.
    private int snapToNearest(Vector candidates) {
        int index = 0;
        int bestSpread = 999;
        int bestDistance = 999;
        int bestIndex = -1;

        while (index < candidates.size()) {
            int[] point;
            int dx = Math.abs((point = (int[]) candidates.elementAt(index))[0] - this.cursor[0]);
            int dy = Math.abs(point[1] - this.cursor[1]);
            int spread = bestSpread;
            int distance = bestDistance;
            int chosen = bestIndex;
            // A later candidate at equal distance replaces the best unless its |dx-dy| is larger,
            // so the smaller spread wins and an equal spread goes to the later candidate. With the
            // cursor at (5,5), (7,5) has spread 2 and (6,6) spread 0; both are 2 away, and (6,6)
            // is chosen.
            if (dx + dy <= bestDistance) {
                distance = dx + dy;
                spread = Math.abs(dx - dy);
                chosen = index;
                if (dx + dy == bestDistance && Math.abs(dx - dy) > bestSpread) {
                    spread = bestSpread;
                    distance = bestDistance;
                    chosen = bestIndex;
                }
            }

            bestSpread = spread;
            bestDistance = distance;
            bestIndex = chosen;
            ++index;
        }

        // With no candidates the cursor stays put and -1 is returned, which moveByDirection uses
        // to fall back.
        if (bestIndex != -1) {
            this.setCursorTo((int[]) candidates.elementAt(bestIndex));
            this.showCurrentLabel();
        }

        return bestIndex;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }

        return instance;
    }

    /**
     * Returns the text of the first entry whose numbers match, or null when none matches; an entry
     * with a part that is not a number is skipped.
     */
    private String findLabel(int column, int row) {
        for (int index = 0; index < this.labels.size(); ++index) {
            String[] parts = Draw.splitString((String) this.labels.elementAt(index), "_");

            try {
                if (Integer.parseInt(parts[0]) != column || Integer.parseInt(parts[1]) != row) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }

            return parts[2];
        }

        return null;
    }

    private void setCursorTo(int[] point) {
        this.setCursor(point[0], point[1]);
    }

    private void showPopup(String[] lines) {
        HudPanel.getInstance().show(0, 0, 0, lines);
    }

    private boolean isMissingData() {
        // Painting, moving and labels all stop while any part is absent, including when the sheet
        // image failed to load or when there is no target.
        return this.targets == null || this.targets.size() == 0 || this.tiles == null || this.overlays == null || this.image == null || this.labels == null || this.cursor == null;
    }

    private int[] computeViewOrigin() {
        int rows = this.tiles.length / this.mapStride;
        // Centres the cursor and clamps the view to the map: the map is 64 cells of 10 pixels, so
        // 640 wide, and the row count comes from the tile count. On a 240-wide screen, cursor x
        // 100 gives origin 0 and cursor x 600 gives 400.
        int originX = Math.min(Math.max(this.cursorX - GameScreen.screenWidth / 2, 0), Math.max(640 - GameScreen.screenWidth, 0));
        int originY = Math.min(Math.max(this.cursorY - GameScreen.screenHeight / 2, 0), Math.max(rows * this.tileHeight - GameScreen.screenHeight, 0));
        return new int[]{originX, originY};
    }

    private void showCurrentLabel() {
        if (!this.isMissingData()) {
            String label = this.findLabel(this.cursor[0], this.cursor[1]);
            // The label text is split on '@' into popup lines; a cell without a label hides the
            // popup.
            if (label != null) {
                this.showPopup(Draw.splitString(label, "@"));
            } else {
                HudPanel.getInstance().dismiss(0);
            }

        }
    }

    public static void cinitclone() {
    }

    public void initMap() {
        if (this.overlays != null) {
            // New vectors, so labels and targets from an earlier map are dropped.
            this.labels = new Vector();
            this.targets = new Vector();

            for (int index = 0; index < this.overlays.length; ++index) {
                if (this.overlays[index] == 8 || this.overlays[index] == 59) {
                    this.targets.addElement(new int[]{index % this.mapStride, index / this.mapStride});
                }
            }

            // An existing cursor is kept, so reloading the map leaves the cursor on its cell.
            if (this.cursor == null && this.targets.size() > 0) {
                this.setCursorTo((int[]) this.targets.elementAt(0));
            }

            try {
                // If loading fails, image stays null, and isMissingData then reports it.
                this.image = Image.createImage("/1.png");
            } catch (Exception e) {

            }

        }
    }

    /**
     * Reads the world map: u16 tile count, the tile codes, the overlay codes (one byte a tile
     * each, 64 tiles a row), then a u8 count of "column_row_text" labels (UTF, lines of the text
     * split by "@"). The labels are filled after initMap has emptied them.
     */
    public void load(DataInputStream in) throws IOException {
        this.tiles = new byte[in.readUnsignedShort()];
        in.readFully(this.tiles);
        this.overlays = new byte[this.tiles.length];
        in.readFully(this.overlays);
        this.initMap();
        for (int count = in.readUnsignedByte(); count > 0; --count) {
            this.labels.addElement(in.readUTF());
        }
    }

    public void moveByDirection(int direction) {
        // -1 and -2 move along axis 1 toward a smaller and a larger row; -3 and -4 move along axis
        // 0 toward a smaller and a larger column. For -3: crossAxis is |(-2)/2| = 1, mainAxis is
        // 0, and the sign is -3%2*2+1 = -1.
        if (direction <= -1 && direction >= -4 && !this.isMissingData()) {
            int crossAxis = Math.abs((direction + 1) / 2);
            int mainAxis = (crossAxis + 1) % 2;
            Vector ahead = new Vector();
            Vector aside = new Vector();

            for (int index = 0; index < this.targets.size(); ++index) {
                int[] point = (int[]) this.targets.elementAt(index);
                int along = (point[mainAxis] - this.cursor[mainAxis]) * (direction % 2 * 2 + 1);
                // Only targets strictly ahead count. Those within 45 degrees of the direction
                // (along >= across) are tried first, and the rest only when none of those exists.
                if (along > 0) {
                    int across = Math.abs(point[crossAxis] - this.cursor[crossAxis]);
                    if (along >= across) {
                        if (!this.cursor.equals(point)) {
                            ahead.addElement(point);
                        }
                    } else {
                        aside.addElement(point);
                    }
                }
            }

            if (this.snapToNearest(ahead) == -1) {
                this.snapToNearest(aside);
            }
        }

    }

    public void setCursor(int x, int y) {
        if (this.cursor == null) {
            this.cursor = new int[2];
        }

        this.cursor[0] = x;
        this.cursor[1] = y;
        // The pixel position is the cell index times 10.
        this.cursorX = this.cursor[0] * this.tileWidth;
        this.cursorY = this.cursor[1] * this.tileHeight;
    }

    public void paint(Graphics graphics) {
        if (!this.isMissingData()) {
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int[] origin = this.computeViewOrigin();
            int deltaX = origin[0] - this.scrollX;
            int targetY = origin[1];
            int previousY = this.scrollY;
            // Each frame moves a third of the remaining distance plus the remainder of halving it;
            // a gap of 7 moves 3 and a gap of 1 moves 1.
            this.scrollX += deltaX / 3 + deltaX % 2;
            this.scrollY += (targetY - previousY) / 3 + (targetY - previousY) % 2;
            int firstRow = Math.max(this.scrollY / this.tileHeight, 0);
            int firstCol = Math.max(this.scrollX / this.tileWidth, 0);
            // Scans cells in index order from the first visible cell to the last; the row and
            // column test below skips the cells in between that fall outside the visible columns.
            int end = Math.min((firstRow + this.viewRows) * this.mapStride + firstCol + this.viewCols, this.tiles.length);

            for (int index = firstRow * this.mapStride + firstCol; index < end; ++index) {
                int row = index / this.mapStride;
                int col = index % this.mapStride;
                if (row >= firstRow && row <= this.viewRows + firstRow && col >= firstCol && col <= this.viewCols + firstCol) {
                    int drawX = col * this.tileWidth - this.scrollX;
                    int drawY = row * this.tileHeight - this.scrollY;
                    graphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    // Clips to the cell, then shifts the sheet so the code's sprite sits under it;
                    // code 1 is the sheet's top-left sprite.
                    graphics.drawImage(this.image, drawX - (this.tiles[index] - 1) % this.spritesPerRow * this.tileWidth, drawY - (this.tiles[index] - 1) / this.spritesPerRow * this.tileHeight, 0);
                    if (this.overlays[index] != 0) {
                        graphics.drawImage(this.image, drawX - (this.overlays[index] - 1) % this.spritesPerRow * this.tileWidth, drawY - (this.overlays[index] - 1) / this.spritesPerRow * this.tileHeight, 0);
                    }
                }
            }

            ++this.animFrame;
            this.animFrame = (byte) (this.animFrame % Strings.paletteColors.length);
            graphics.setColor(Strings.paletteColors[this.animFrame]);
            // A 14-pixel square drawn 2 pixels out from the 10-pixel cell, clipped to a 20-pixel
            // box.
            graphics.setClip(this.cursorX - this.scrollX - 5, this.cursorY - this.scrollY - 5, 20, 20);
            graphics.drawRect(this.cursorX - this.scrollX - 2, this.cursorY - this.scrollY - 2, 14, 14);
        }
    }

    public void release() {
        if (this.targets != null) {
            this.targets.removeAllElements();
        }

        this.targets = null;
        this.tiles = null;
        this.overlays = null;
        this.image = null;
        this.labels = null;
        this.cursor = null;
        // Dropping the shared instance makes the next getInstance build a new map.
        instance = null;
    }
}
