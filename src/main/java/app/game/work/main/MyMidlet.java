/*
 * Game entry point started by the launcher: startApp stores this instance and the launcher's
 * display in static fields, then shows the game screen.
 */
package app.game.work.main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import app.game.GameScreen;
import app.game.Static;

/** The game's MIDlet: the launcher starts it, and it shows the game screen. */
public final class MyMidlet extends lib.MIDlet {
   public static MyMidlet m_Midlet;
   public static Display display;

   static {
      Static.regClass(35);
      cinitclone();
   }

   public static void cinitclone() {
      m_Midlet = null;
      display = null;
   }

   /**
    * Relies on the static display, so it only works after startApp has set it; before that,
    * cinitclone leaves it null.
    */
   public static void setDisplayable(Displayable displayable) {
      display.setCurrent(displayable);
   }

   @Override
   public void startApp() {
      m_Midlet = this;
      display = this.getDisplay();
      setDisplayable(GameScreen.getInstance());
   }

   @Override
   public void pauseApp() {
   }

   @Override
   public void destroyApp(boolean unconditional) {
   }
}
