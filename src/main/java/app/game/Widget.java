package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps two sets of bits: `attributes` holds element features, and `flags` holds state, with bit 1
 * meaning visible and bit 2 meaning active.
 */
public abstract class Widget {
  public static String label;

  public static Font font;

  public static int[] layerFlags;

  public static int bonus;

  public static int lastId;

  public byte flags;
  public int id;
  public NetListener listener;
  public short x;
  public byte state;
  public int anchorLeft;
  public short y;
  public int anchorTop;
  public int anchorRight;
  public int anchorBottom;
  public int attributes;
  public int width;
  public int height;
  public int color;
  public int timeLimit;
  // The layer that holds this element; Screen.addWidget sets it.
  public Screen owner;

  static {
    Static.regClass(26);
    cinitclone();
  }

  public Widget(int width, int height, int attributes, int flags) {
    // An anchor of -1 means there is no linked element in that direction.
    this.anchorLeft = -1;
    this.anchorTop = -1;
    this.anchorRight = -1;
    this.anchorBottom = -1;

    // The size is cut to 16 bits, e.g. 70000 becomes 4464.
    this.width = (short) width;
    this.height = (short) height;
    this.attributes = attributes;
  }

  /** Reads the common fields of an element record into the given widget. */
  public static int readSpriteData(
      Widget sprite, int spriteId, byte elementState, DataInputStream stream) throws IOException {
    // The leading decimal digits choose the category, e.g. 212003045 gives category 2, local
    // 12003045 and base 12003000. Anchor bytes are offsets from the base, so links stay within the
    // same layer.
    int category = spriteId / 100000000;
    switch (category) {
      case 0 -> sprite.setFlag(33554432, true);
      case 2 -> sprite.setFlag(134217728, true);
      case 4 -> sprite.setFlag(2097152, true);
      case 7 -> sprite.setFlag(6144, true);
      default -> {}
    }
    int local = spriteId % 100000000;
    int base = (local / 1000) * 1000;
    byte anchor = stream.readByte();
    if (anchor != -1) {
      sprite.anchorLeft = anchor + base;
    }
    anchor = stream.readByte();
    if (anchor != -1) {
      sprite.anchorTop = anchor + base;
    }
    anchor = stream.readByte();
    if (anchor != -1) {
      sprite.anchorRight = anchor + base;
    }
    anchor = stream.readByte();
    if (anchor != -1) {
      sprite.anchorBottom = anchor + base;
    }
    // The record layout must be read in this order: four anchor bytes, then x, y, width and
    // height, then color, timeLimit, extra and tail.
    short x = stream.readShort();
    short y = stream.readShort();
    short width = stream.readShort();
    short height = stream.readShort();
    int color = stream.readInt();

    sprite.timeLimit = stream.readInt();
    short extra = stream.readShort();
    // Only a positive extra value is added to the attributes.
    if (extra > 0) {
      sprite.setOption(extra, true);
    }
    byte tail = stream.readByte();

    sprite.id = local;
    sprite.setState(elementState);
    // updateColor overwrites the color just read, so it must run after setLocation.
    sprite.setLocation(x, y, color);
    sprite.updateColor();
    sprite.setSize(width, height);
    // Tail bit 8 shows the element, and tail bit 4 sets attribute 1.
    if ((tail & 8) != 0) {
      sprite.setVisible(true);
    }
    if ((tail & 4) != 0) {
      sprite.setFlag(1, true);
    }
    return category;
  }

  /** True when the span lies outside the screen. */
  public static boolean isOffscreen(int position, int extent) {
    boolean result = true;
    // The span counts as on screen if any part of it lies within 0..screenHeight, e.g. -30 with
    // extent 20 is offscreen.
    if ((position <= GameScreen.screenHeight) && ((position + extent) >= 0)) {
      result = false;
    }

    return result;
  }

  /** Looks up the flags of an element's layer, keeping the low four decimal digits. */
  public static int getLayerFlag(int entityId) {
    // The layer id indexes a 150-entry table, so ids of 150000 or more throw.
    int layerId = entityId / 1000;

    return layerFlags[layerId] % 10000;
  }

  public static int toDirection(int response) {
    int direction;

    // Maps 1 to 2 and 2 to 3, and anything else to 0.
    if (response == 1) {
      direction = 2;
    } else if (response == 2) {
      direction = 3;
    } else {
      direction = 0;
    }

    return direction;
  }

  public static void cinitclone() {
    font = Strings.font;
    layerFlags = new int[150];
    bonus = 0;
    label = "";
  }

  /** Unlinked elements get the plain value; linked ones get the highlight value and flag 1. */
  private void updateColor() {
    if (((this.anchorLeft == -1) && (this.anchorTop == -1) && (this.anchorRight == -1) && (this.anchorBottom == -1)) && (lastId != id)) {
       this.color = 0xFFFFFF;
      } else {
        this.color = 0xFFF3CB;
        this.setFlag(1, true);
      }
  }

  public byte getState() {
    return this.state;
  }

  public int getId() {
    return this.id;
  }

  public int getAnchor(int key) {
    int anchor = -1;
    if (key == Strings.keyCodes[2]) {
      anchor = this.anchorLeft;
    } else if (key == Strings.keyCodes[3]) {
      anchor = this.anchorTop;
    } else if (key == Strings.keyCodes[4]) {
      anchor = this.anchorRight;
    } else if (key == Strings.keyCodes[5]) {
      anchor = this.anchorBottom;
    }

    return anchor;
  }

  public String getText() {
    return "";
  }

  public void update() {}

  public void setState(byte state) {
    this.state = state;
  }

  public void setSize(int width, int height) {
    // Zero keeps the current size, and values wrap to a signed short, e.g. 40000 becomes -25536.
    if (width != 0) {
      this.width = (short) (width & 65535);
    }

    if (height != 0) {
      this.height = (short) (height & 65535);
    }
  }

  public void setLocation(int x, int y, int color) {
    this.x = (short) (x & 65535);
    this.y = (short) (y & 65535);
    this.color = color;
  }

  public void handlePointer(int action, int keyCode, int pointerX, int pointerY) {}

  /** Sets or clears the given attribute bits. */
  public void setFlag(int flag, boolean enabled) {
    if (enabled) {
      this.attributes |= flag;
    } else {
      this.attributes &= ~flag;
    }
  }

  public void setListener(NetListener listener) {
    this.listener = listener;
  }

  public void paint(Graphics g) {}

  public void setVisible(boolean visible) {
    if (visible) {
      this.flags |= 1;
    } else {
      // Clears only the visible bit.
      this.flags &= 0xFE;
    }
  }

  public boolean isVisible() {
    boolean result = false;
    if ((this.flags & 1) != 0) {
      result = true;
    }

    return result;
  }

  public boolean hasFlag(int flag) {
    boolean result = false;
    if ((this.attributes & flag) != 0) {
      result = true;
    }

    return result;
  }

  public int getCenterX() {
    return this.x + (this.width >> 1);
  }

  public void tick() {}

  public void moveTo(int newX, int newY) {
    // Zero means unchanged, so this method cannot move an element to coordinate 0.
    if (newX != 0) {
      this.x = (short) (newX & 65535);
    }

    if (newY != 0) {
      this.y = (short) (newY & 65535);
    }
  }

  public void setActive(boolean active) {
    if (active == true) {
      this.flags |= 2;
      // Activating also sets attribute 1, and deactivating leaves that attribute set.
      this.attributes |= 1;
    } else {
      this.flags &= 0xFD;
    }
  }

  public boolean isActive() {
    boolean result = false;
    if ((this.flags & 2) != 0) {
      result = true;
    }

    return result;
  }

  public int getCenterY() {
    return this.y + (this.height >> 1);
  }

  public void onHide() {}

  /** The vertical scroll of the given layer, which elements drawn in it subtract from y. */
  public int scrollOffsetOf(Screen screen) {
    int offset = 0;
    if (screen != null) {
      offset = screen.scrollY;
    }
    return offset;
  }

  public void updateLayout() {}

  /** Returns the id of the neighbour that takes the focus for this key, or -1 to keep it. */
  public int keyAction(int key) {
    return -1;
  }

  public int commandFor(int key) {
    return -1;
  }

  public int resolveKey(int key) {
    return -1;
  }

  /** Input entry points; each kind of element overrides one of them (see Screen.handlePointer). */
  public void handleInput(int action, int keyCode, int pointerX, int pointerY) {}

  public void onInput(int action, int keyCode, int pointerX, int pointerY) {}

  /** Drawing entry point that ItemList overrides in place of paint. */
  public void paintItems(Graphics g) {}

  public void reset() {}

  public void resetState() {}

  public void selectFirst() {}

  public void initLayout() {}

  public int getBottom() {
    return this.y + this.height;
  }

  public int getCursorY() {
    return this.y;
  }

  public int selectedX() {
    return this.x;
  }

  public int selectedY() {
    return this.y;
  }

  public String getCellText() {
    return this.getText();
  }

  public String selectedLabel() {
    return this.getText();
  }

  /** Sets or clears option bits in the attributes. */
  public void setOption(int option, boolean enabled) {
    if (enabled) {
      this.attributes |= option;
    } else {
      this.attributes &= ~option;
    }
  }

  /** Sets or clears state bits in flags, e.g. ItemList's 0x10 that makes it a tab strip. */
  public void onStateChange(int option, boolean enabled) {
    if (enabled) {
      this.flags |= option;
    } else {
      this.flags &= ~option;
    }
  }

  public int getBonus() {
    int layerId = this.id / 1000;

    int result = 0;
    // Only elements of layer 32 without attribute 16 return the shared bonus.
    if (((this.attributes & 16) == 0) && (layerId == 32)) {
      result = bonus;
    }

    return result;
  }
}
