/*
 * Keeps animated sprites that are drawn together at one position and dropped from the list once
 * they stop running.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteList {

   public Vector sprites = null;


   public SpriteList() {
      this.sprites = new Vector();
   }

   public int size() {
      return this.sprites.size();
   }

   public AnimatedSprite addSprite(int id, int animIndex) {
      // The sprite is returned even when it could not be added to the list, so a caller can
      // receive null.
      AnimatedSprite sprite = AnimatedSprite.createDefault(id, 0);
      if(this.sprites != null && sprite != null) {
         sprite.setFrame(animIndex, 0);
         sprite.setFlag(1, true);
         this.sprites.addElement(sprite);
      }

      return sprite;
   }

   public void drawAll(Graphics graphics, int x, int y, boolean flag) {
      if(this.sprites != null) {
         for(int index = 0; index < this.sprites.size(); ++index) {
            AnimatedSprite sprite = (AnimatedSprite)this.sprites.elementAt(index);
            sprite.paint(x, y, graphics);
            if(!sprite.isRunning()) {
               // Inactive sprites are removed after drawing; the index steps back so the next
               // element, shifted into it, is still drawn this pass.
               this.sprites.removeElement(sprite);
               --index;
            }

            // Every sprite drawn here advances by 100 after painting, including one just removed
            // from the list.
            sprite.update(100);
         }

      }
   }
}
