/*
 * Draws one animation, shared by all instances and created by the constructor, on this sprite's
 * map tile while the animation runs.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class SpriteOverlay extends Sprite {

   public static AnimatedSprite sprite;

   static {
      Static.regClass(22);
      cinitclone();
   }


   public SpriteOverlay() {
      // The field is static, so each new overlay replaces the animation that every instance draws.
      sprite = AnimatedSprite.create(2020000, 6);
   }

   public static void cinitclone() {}

   @Override
   public void paint(Graphics graphics) {
      if(sprite.isRunning()) {
         Cell cell = GameMap.getInstance().cellAt(super.tileX, super.tileY);
         int screenX = GameMap.getInstance().toScreenX(cell.x);
         int screenY = GameMap.getInstance().toScreenY(cell.y);
         // The tile's elevation raises the drawing point so the animation sits on raised ground.
         int offset = GameMap.getInstance().getElevation(super.tileX, super.tileY);
         sprite.paint(screenX, screenY - offset, graphics);
         sprite.update(-1);
      }
   }
}
