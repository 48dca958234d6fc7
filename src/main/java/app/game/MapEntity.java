package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on a map tile: the units (MapUnit) and the tile sprites (Sprite).
 */
public class MapEntity {
   /**
    * Tile coordinates are bytes, as the map messages carry them (i8).
    */
   public byte tileX;
   public byte tileY;
   // Footprint in tiles and the size in pixels; Sprite reuses spanX and spanY for its row and column.
   public int spanX;
   public int spanY;
   public int size;

   /**
    * Draws nothing here; entities that show themselves override it.
    */
   public void draw(Graphics g) {}

   // Units draw through draw; Sprite overrides paint itself.
   public void paint(Graphics g) {
      this.draw(g);
   }

   /**
    * Draw order: the lower tile row comes later, and on the same row the tile further right.
    */
   public boolean isBelow(MapEntity other) {
      // Two entities on the same tile are below neither one, so neither is put in front.
      return other.tileY < this.tileY || other.tileY == this.tileY && other.tileX < this.tileX;
   }

   public void setSpriteOpacity(int alpha) {}
}
