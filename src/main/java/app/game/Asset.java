package app.game;

import java.util.Vector;

/**
 * Fills the message layers: the dialog (layer 1) and the timed page (layer 50). It also keeps the
 * marked units in markedUnits, one int row each: the unit id at 0, then the stat values that Unit
 * records by field number.
 */
public class Asset {
  public static Asset instance;
  public static Vector markedUnits;
  public static byte[] data;
  public static int size;
  public static String path;
  public static boolean loaded;
  public static Object cache;
  // Set when a marked unit's stats change, and cleared by update.
  public static boolean dirty;
  public static boolean valid;
  public static int refCount;
  public static String source;
  public NetworkManager network;
  public Counter counter;
  public HudPanel hudPanel;

  static {
    Static.regClass(34);
    cinitclone();
  }

  public static Asset getInstance() {
    if (instance == null) {
      instance = new Asset();
    }
    return instance;
  }

  public static void cinitclone() {
    instance = null;
    markedUnits = new Vector();
    data = null;
    size = 0;
    path = null;
    loaded = false;
    cache = null;
    dirty = false;
    valid = false;
    refCount = 0;
    source = null;
  }

  /**
   * A linear scan that returns the first row whose element 0 matches, or null.
   */
  private static int[] findRow(int unitId) {
    for (int i = 0; i < markedUnits.size(); i++) {
      int[] row = (int[]) markedUnits.elementAt(i);
      if (row[0] == unitId) {
        return row;
      }
    }
    return null;
  }

  public static boolean isMarked(int unitId) {
    return findRow(unitId) != null;
  }

  /** Stores a stat value of a marked unit; fields past the row are ignored. */
  public static void record(int unitId, int field, int value) {
    // Field 0 holds the unit id that findRow matches on, so writing it changes which id the row
    // answers to. A negative field throws.
    int[] row = findRow(unitId);
    if (row != null && field < row.length) {
      row[field] = value;
      dirty = true;
    }
  }

  /** Lets the HUD show the recorded changes. */
  public static void update() {
    // The HUD refreshes once per batch of records, not once per record.
    if (dirty) {
      dirty = false;
      HudPanel.getInstance().refresh();
    }
  }

  /**
   * Writes the title and body into the dialog layer, with one button per extra label below the
   * text. A non-zero x or y places the box there; otherwise it is centred. Element 0 is the flag
   * that keeps the dialog open, and a new dialog starts without it.
   */
  public void showDialog(String title, String body, int x, int y, boolean arrowAnchor,
      NetListener listener, Screen dialog, String[] extraButtons) {
    if (dialog == null) {
      return;
    }
    dialog.listener = listener;
    dialog.setElement(0, new BoolProperty(false));
    // Example: with screenWidth 240, the box is 220 wide and centres at x 10.
    int width = GameScreen.screenWidth - 20;
    TextFlow text = addText(dialog, title, body, width, 32);
    int height = text.getTotalHeight() + 6;
    if (extraButtons != null && extraButtons.length > 0) {
      // Integer division. Example: 220 across 3 labels gives 73 each, so a pixel stays unused at
      // the right.
      int buttonWidth = width / extraButtons.length;
      for (int i = 0; i < extraButtons.length; i++) {
        TextItem button = new TextItem(extraButtons[i], 0xFFFFFF, buttonWidth);
        // Button ids follow the dialog's own id, so the listener can tell which label was pressed
        // from id - dialog.id - 1.
        button.id = dialog.id + 1 + i;
        button.setLocation(i * buttonWidth, height, 0xFFFFFF);
        button.setSize(buttonWidth, Strings.lineHeight + 4);
        button.setFlag(1, true);
        button.setVisible(true);
        dialog.addWidget(button);
      }
      height += Strings.lineHeight + 4;
    }
    // Only 0, 0 centres. A position such as 0, 40 is used as given.
    if (x == 0 && y == 0) {
      x = (GameScreen.screenWidth - width) >> 1;
      y = (GameScreen.screenHeight - height) >> 1;
    }
    // moveAll shifts by x and y from the current place, so the position is an offset from where
    // the dialog already is.
    moveAll(dialog, x, y);
    dialog.setSize(width, height);
  }

  /**
   * Writes the text into the page, which closes itself after durationMs. style holds the text
   * element's flags. Returns the height of the text, which the caller centres on the screen.
   */
  public int showTimed(String title, String body, int style, long durationMs, Screen page) {
    int height = 0;
    if (page != null) {
      int width = GameScreen.screenWidth - 20;
      TextFlow text = addText(page, title, body, width, style);
      height = text.getTotalHeight() + 6;
      text.setSize(width, height);
      moveAll(page, (GameScreen.screenWidth - width) >> 1, 0);
      page.setSize(width, height);
      // The close time is absolute wall-clock milliseconds, so a later call replaces the earlier
      // deadline.
      page.closeTime = System.currentTimeMillis() + durationMs;
    }
    return height;
  }

  /** Moves the page down to the given top. */
  public void centerAt(int top, Screen page) {
    if (page != null) {
      // Only the vertical position changes. Shifting by the difference puts the page at top
      // wherever it was.
      moveAll(page, 0, top - page.y);
    }
  }

  private static TextFlow addText(Screen screen, String title, String body, int width, int style) {
    TextFlow text = new TextFlow(0, 0, 100, width, -1);
    text.setSize(width, 1);
    // Only the low 8 bits of style are kept.
    text.flags = (byte) style;
    // A null or empty title adds nothing. The body is added either way.
    if (title != null && !title.equals("")) {
      text.addWord(title);
    }
    text.addWords(body);
    text.setSize(width, text.getTotalHeight() + 6);
    text.setVisible(true);
    screen.addWidget(text);
    return text;
  }

  private static void moveAll(Screen screen, int dx, int dy) {
    // The short casts wrap positions beyond 32767.
    screen.x = (short) (screen.x + dx);
    screen.y = (short) (screen.y + dy);
    for (int i = 0; i < screen.widgets.size(); i++) {
      Widget widget = (Widget) screen.widgets.elementAt(i);
      widget.x = (short) (widget.x + dx);
      widget.y = (short) (widget.y + dy);
    }
  }
}
