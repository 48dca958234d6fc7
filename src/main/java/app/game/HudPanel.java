package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The HUD drawn over every layer: a popup of text lines (show/dismiss) and the status text that
 * drawAt puts at the right edge. visible hides the whole HUD, e.g. while a timed page is up.
 */
public class HudPanel {
  public static HudPanel instance;
  public static Vector cachedList;
  public static Vector extraRows;
  public static String titleText;
  public static String statusText;
  public static String footerText;
  public static Image iconImage;
  public static Image overlayImage;
  public static Image panelImage;
  public static long lastRefresh;
  public static boolean expanded;
  public Asset asset;
  public Counter counter;
  public NetworkManager network;
  // The key of a screen to build once it can be found, or null.
  public Object pendingKey;
  public Object selection;
  public boolean visible;
  private String[] popupLines;
  private int popupX;
  private int popupY;
  private int popupKind;

  static {
    // cinitclone resets every static, so getInstance builds a fresh panel after it.
    Static.regClass(10);
    cinitclone();
  }

  public HudPanel() {
    this.visible = true;
  }

  public static HudPanel getInstance() {
    if (instance == null) {
      instance = new HudPanel();
    }
    return instance;
  }

  /**
   * Puts each static back to its starting value; a null instance makes getInstance build a new
   * panel.
   */
  public static void cinitclone() {
    instance = null;
    cachedList = null;
    extraRows = null;
    titleText = null;
    statusText = null;
    footerText = null;
    iconImage = null;
    overlayImage = null;
    panelImage = null;
    lastRefresh = 0L;
    expanded = false;
  }

  /** Shows a popup of lines of the given kind; x and y of 0 put it at the top centre. */
  public void show(int x, int y, int kind, String[] lines) {
    // The array is kept as given, so later changes by the caller show in the popup. show also
    // undoes a hide of the whole HUD.
    this.popupLines = lines;
    this.popupX = x;
    this.popupY = y;
    this.popupKind = kind;
    this.visible = true;
  }

  /** Closes the popup if it is of the given kind. */
  public void dismiss(int kind) {
    // Only the lines are cleared and popupKind is kept, so dismissing the same kind again does
    // nothing.
    if (this.popupKind == kind) {
      this.popupLines = null;
    }
  }

  public void refresh() {
    lastRefresh = System.currentTimeMillis();
  }

  /** Builds the screen a key names: a layer id that is open. */
  public Screen createScreen(Object key) {
    // A key that is not an Integer, or names a layer that is not open, gives null.
    Screen screen = null;
    if (key instanceof Integer) {
      screen = Background.findLayer(((Integer) key).intValue());
    }
    return screen;
  }

  /**
   * Draws the status text right-aligned to the given x at the given y, and returns the y below
   * it (the same y when there is no status text).
   */
  public int drawAt(Graphics g, int right, int top) {
    int bottom = top;
    if (statusText != null) {
      // The text ends 2 px left of right.
      Draw.drawShadowText(g, statusText, right - Strings.font.stringWidth(statusText) - 2, top, 0xFFFFFF, 0);
      bottom = top + Strings.lineHeight;
    }
    return bottom;
  }

  public void paint(Graphics g) {
    if (this.visible && this.popupLines != null) {
      // Box size: the widest line plus 4 px on each side, and the lines plus 3 px above and below.
      // With 2 lines, a widest line of 50 and lineHeight 12, the box is 58 by 30.
      int width = 0;
      for (int i = 0; i < this.popupLines.length; i++) {
        width = Math.max(width, Strings.font.stringWidth(this.popupLines[i]));
      }
      width += 8;
      int height = this.popupLines.length * Strings.lineHeight + 6;
      int x = this.popupX;
      int y = this.popupY;
      if (x == 0 && y == 0) {
        // Centred: on a 240 px screen a 58 px box starts at x 91.
        x = (GameScreen.screenWidth - width) >> 1;
        y = 2;
      }
      // Clips to the whole screen, so a clip left by an earlier layer cannot cut the popup.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(Strings.borderColor);
      g.fillRect(x, y, width, height);
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, width, height);
      for (int i = 0; i < this.popupLines.length; i++) {
        g.drawString(this.popupLines[i], x + 4, y + 3 + i * Strings.lineHeight, 0);
      }
    }
  }
}
