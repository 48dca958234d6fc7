package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton map the player walks on: columns by rows tiles of tileWidth by tileHeight pixels, tile
 * i at column i % columns and row i / columns. It is also the camera: offsetX and offsetY are the
 * map pixel shown at the view's top-left corner, and the tiles are drawn into the padded ring
 * buffer of TileViewport. Until the server sends a map (load), the map is empty and every tile is
 * off the map, so blocked.
 */
public class GameMap extends TileViewport {
    public static GameMap instance;
    public static byte tileWidth = 16;
    public static byte tileHeight = 16;
    // Packed object data of the map and its alternate image data, decoded by Resources.loadSpriteData.
    public static byte[] rawPackedData;
    public static byte[] altMimgData;
    public static byte[] altPngData;
    // Pixels the back buffer reaches past each side of the view (TileViewport scrolls in steps of
    // up to 32).
    private static final int padding = 32;
    public byte columns;            // map width in tiles
    public byte rows;               // map height in tiles
    public int playerKey;           // key of the map the player is on
    public int stateFlags;          // map flags sent by the server
    public int groundColor;         // colour of the ground under and off the tiles
    public Vector units;            // units in view that can be acted on
    public short[] cells;           // Resources object drawn on each tile
    public byte[] blockMask;        // bit n set: the tile is blocked for layer n
    public byte[] elevations;       // pixels each tile lifts what stands on it
    public byte[] packedBits;       // one bit a tile, eight tiles a byte: the tile's sprite is flipped

    private GameMap() {
        super(GameScreen.screenWidth, GameScreen.screenHeight, padding, padding);
        // The empty map: no tile, and the back buffer keeps the ground colour it was filled with.
        this.units = new Vector();
        this.groundColor = 5858931;
        this.cells = new short[0];
        this.blockMask = new byte[0];
        this.elevations = new byte[0];
        this.packedBits = new byte[0];
        mapWidth = 0;
        mapHeight = 0;
    }

    public static GameMap getInstance() {
        if (instance == null) {
            instance = new GameMap();
        }

        return instance;
    }

    public static GameMap getMap() {
        return getInstance();
    }

    public static GameMap getCamera() {
        return getInstance();
    }

    /**
     * Sets a new map of columns by rows tiles with no blocked tile, no elevation and no flip; the
     * caller fills blockMask, elevations and packedBits, then calls refresh. The unit list is
     * emptied and the camera goes back to the top-left corner.
     */
    public void load(int key, int columns, int rows, short[] cells) {
        this.playerKey = key;
        this.columns = (byte) columns;
        this.rows = (byte) rows;
        this.cells = cells;
        this.blockMask = new byte[columns * rows];
        this.elevations = new byte[columns * rows];
        this.packedBits = new byte[(columns * rows + 7) / 8];
        mapWidth = columns * tileWidth;
        mapHeight = rows * tileHeight;
        this.units.removeAllElements();
        this.offsetX = 0;
        this.offsetY = 0;
        this.moveTo(0, 0, true);
    }

    public void refresh() {
        this.refreshBuffer(true, 0);
    }

    // Tiles off the map are blocked for every layer.
    public boolean isBlocked(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= this.columns || y >= this.rows) {
            return true;
        }

        return (this.blockMask[y * this.columns + x] & 1 << (layer & 7)) != 0;
    }

    public int getElevation(int x, int y) {
        if (x < 0 || y < 0 || x >= this.columns || y >= this.rows) {
            return 0;
        }

        return this.elevations[y * this.columns + x];
    }

    // The map pixel of the tile's top-left corner, in x and y.
    public Cell cellAt(int x, int y) {
        return new Cell(x * tileWidth, y * tileHeight);
    }

    public int toScreenX(int x) {
        return x - this.offsetX;
    }

    public int toScreenY(int y) {
        return y - this.offsetY;
    }

    /**
     * True when tile (x, y) lies in the view widened by the margins in tiles.
     */
    public boolean isInBounds(int x, int y, int marginX, int marginY) {
        return x >= this.offsetX / tileWidth - marginX && x <= (this.offsetX + viewWidth - 1) / tileWidth + marginX
                && y >= this.offsetY / tileHeight - marginY && y <= (this.offsetY + viewHeight - 1) / tileHeight + marginY;
    }

    public boolean isInRange(MapUnit unit, int marginX, int marginY) {
        return this.isInBounds(unit.tileX, unit.tileY, marginX, marginY);
    }

    // True when both distances are at most range tiles; range 0 means the same tile.
    public static boolean inRange(int x, int y, int toX, int toY, int range) {
        return Math.abs(x - toX) <= range && Math.abs(y - toY) <= range;
    }

    public static boolean canReach(MapUnit target, MapUnit unit, int limit) {
        return inRange(unit.tileX, unit.tileY, target.tileX, target.tileY, limit);
    }

    /**
     * With remove the unit leaves the unit list; otherwise it is in the list exactly while it is
     * usable and within a tile of the view.
     */
    public void updateUnit(MapUnit unit, boolean remove) {
        if (!remove && unit.isUsable() && this.isInRange(unit, 1, 1)) {
            if (!this.units.contains(unit)) {
                this.units.addElement(unit);
            }
        } else {
            this.units.removeElement(unit);
        }
    }

    public void removeUnit(MapUnit unit) {
        this.units.removeElement(unit);
    }

    // Its only caller passes null as the second argument.
    public static void removeUnit(MapUnit unit, Object unused) {
        getInstance().removeUnit(unit);
    }

    // The camera jumps to the unit.
    public void follow(Unit unit) {
        this.centerOn(unit.pixelX, unit.pixelY, true);
        this.updateUnit(unit, false);
    }

    // A unit moved to pixel (x, y); the camera scrolls after it when it is the one followed.
    public void updateUnitPosition(int x, int y, boolean follow) {
        if (follow) {
            this.centerOn(x, y, false);
        }
    }

    // The local player moved: it stays in the unit list and the camera scrolls after it.
    public void registerUnit(MapScreen player) {
        this.updateUnit(player, false);
        this.centerOn(player.pixelX, player.pixelY, false);
    }

    /**
     * Centres the view on the tile whose corner is pixel (x, y), kept inside the map, and scrolls
     * the buffer so it holds the view; force repaints the whole buffer. The unit list is then
     * brought up to date with the new view.
     */
    private void centerOn(int x, int y, boolean force) {
        int viewX = Math.max(Math.min(x + (tileWidth >> 1) - (viewWidth >> 1), mapWidth - viewWidth), 0);
        int viewY = Math.max(Math.min(y + (tileHeight >> 1) - (viewHeight >> 1), mapHeight - viewHeight), 0);
        if (force || viewX != this.offsetX || viewY != this.offsetY) {
            this.offsetX = viewX;
            this.offsetY = viewY;
            this.moveTo(Math.max(Math.min(viewX - padding, mapWidth - this.bufWidth), 0),
                    Math.max(Math.min(viewY - padding, mapHeight - this.bufHeight), 0), force);
            this.refreshUnits();
        }
    }

    private void refreshUnits() {
        for (int i = this.units.size() - 1; i >= 0; --i) {
            this.updateUnit((MapUnit) this.units.elementAt(i), false);
        }

        for (int i = GameRegistry.characterList.size() - 1; i >= 0; --i) {
            this.updateUnit((MapUnit) GameRegistry.characterList.elementAt(i), false);
        }

        for (int i = GameRegistry.stationList.size() - 1; i >= 0; --i) {
            this.updateUnit((MapUnit) GameRegistry.stationList.elementAt(i), false);
        }
    }

    // Sets the ground colour that drawTile fills with; a full redraw first clears the whole buffer.
    public void prepareRedraw(boolean paintAll, int color) {
        this.bufferGraphics.setClip(0, 0, this.bufWidth, this.bufHeight);
        this.bufferGraphics.setColor(color);
        if (paintAll) {
            this.bufferGraphics.fillRect(0, 0, this.bufWidth, this.bufHeight);
        }
    }

    /**
     * Buffer pixel (bx, by) of this piece shows map pixel (baseX + bx, baseY + by): the buffer
     * holds the map from posX on, wrapped at bufWidth, and the wrapped pieces come with xS or yS
     * one buffer size back. The whole piece is drawn again.
     */
    @Override
    protected void drawTile(Graphics g, int quadrant, int xT, int yT, int w, int h, int xS, int yS, int dir, boolean paintAll, int clipX, int clipY, int clipWid, int clipHei) {
        int baseX = this.posX - this.posX % this.bufWidth - xS;
        int baseY = this.posY - this.posY % this.bufHeight - yS;
        g.setClip(xT, yT, w, h);
        g.fillRect(xT, yT, w, h);
        int firstCol = Math.max((baseX + xT) / tileWidth, 0);
        int lastCol = Math.min((baseX + xT + w - 1) / tileWidth, this.columns - 1);
        int firstRow = Math.max((baseY + yT) / tileHeight, 0);
        int lastRow = Math.min((baseY + yT + h - 1) / tileHeight, this.rows - 1);
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                Resources.drawObject(g, this.cells[row * this.columns + col], col * tileWidth - baseX, row * tileHeight - baseY, 0);
            }
        }

        g.setClip(0, 0, this.bufWidth, this.bufHeight);
    }
}
