/*
 * Keeps the game's UI as a stack of layers in the static layers vector, with the last element on
 * top and each Screen's id equal to its layer number times 1000. showLayer finds an open layer or
 * builds one through loadLayer, which reads a .ui resource into a Screen and then each child
 * element through readElement and readSprite. dispatchPointer passes input from the top layer down
 * and records topIndex, from which paint draws upward before drawing the HUD last. Every member is
 * static apart from the lazily built instance.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Background {
  public static Background instance;

  /**
   * Index in layers where paint starts; dispatchPointer resets it to 0 and sets it to the topmost
   * layer that isPersistent reports as covering.
   */
  public static int topIndex;
  /**
   * Holds Screen objects, bottom first; entries are matched against layer number times 1000.
   */
  public static Vector layers;
  // The game state: 2 once the game screen is built; in state 3 messages go to the chat.
  public static int state;
  public static int mode;
  public static int delay;

  static {
    Static.regClass(25);
    // Sets up the empty layer stack before any static method can use it.
    cinitclone();
  }

  public Background() {
    Draw.initButtonSprites();
  }

  public static int currentLayerId() {
    int layerId;
    // An empty stack gives 0; otherwise the top id is divided back down, so 28000 gives 28.
    if (layers.size() == 0) {
      layerId = 0;
    } else {
      var top = (Screen) layers.lastElement();
      layerId = top.id / 1000;
    }
    return layerId;
  }

  /** Reads one element descriptor from a .ui serialized layer. */
  private static int readElement(Screen screen, DataInputStream stream) throws IOException {
    int elementId = stream.readInt();
    byte elementState = stream.readByte();
    Widget sprite = readSprite(elementId, elementState, stream);
    if (sprite != null) {
      // Converts the stored position into screen coordinates by removing the layer's origin and
      // adding its position. Widget.moveTo ignores a zero coordinate, so an element landing
      // exactly at 0 keeps its old value on that axis.
      sprite.moveTo(sprite.x - screen.originX + screen.x, sprite.y - screen.originY + screen.y);
      short actionTop;
      if ((sprite.attributes & 0x8000000) == 0) {
        actionTop = 0;
      } else {
        // For elements flagged 0x8000000 (readSpriteData sets it for ids in category 2), actionTop
        // is the gap between the element's bottom and the layer's bottom, kept when stretching.
        actionTop = (short) (screen.height - sprite.y - sprite.height);
      }
      int maxHeight = Math.max(screen.height, GameScreen.screenHeight);
      // With the layer's 0x200000 bit too, the element stretches to the taller of layer and
      // screen: layer height 200, screenHeight 320, element y 50 and height 30 give actionTop 120
      // and a new height of 320 - 50 - 120 = 150. A grid menu gets visible rows instead; setSize
      // with width 0 keeps the width.
      if (((sprite.attributes & 0x8000000) != 0)
          && ((screen.attributes & 0x200000) != 0)) {
        if (elementState == 12) {
          var menu = (GridMenu) sprite;
          menu.setVisibleRows(maxHeight - sprite.y - actionTop, 11);
        } else {
          sprite.setSize(0, maxHeight - sprite.y - actionTop);
        }
      }
      screen.addWidget(sprite);
    }
    // The id is returned even when the type code is unknown and nothing was added.
    return elementId;
  }

  /** Finds an open layer by id, searching from the top down. */
  public static Screen findLayer(int id) {
    Screen layer;
    for (int i = layers.size() - 1; i >= 0; i--) {
      layer = (Screen) layers.elementAt(i);
      if ((layer != null) && (layer.getId() == id * 1000)) {
        return layer;
      }
    }
    return null;
  }

  /**
   * Shows a UI layer, finding or loading it then pushing it on the stack.
   * Mode bit 1 keeps the other layers open, bit 2 makes the layer visible;
   * mode 2 first closes the other layers.
   */
  public static Screen showLayer(int id, byte mode, Screen parent) {
    System.out.println(new StringBuffer().append("UI:").append(id).toString());
    // Opening layer 2 resets NetworkManager.state to 0.
    if (id == 2) {
      NetworkManager.state = 0;
    }
    if (2 == mode) {
      // Keeps only a layer whose id is 0 and layer 3, which closeLayer then removes with its
      // onHide.
      closeLayersExcept(0);
      closeLayer(3);
    }
    Screen layer = findLayer(id);
    boolean alreadyOpen = layer != null;
    if ((!alreadyOpen) && (parent != null)) {
      int loadId = id;
      // Ids 29 and 30 are built from the resource of layer 28; loading happens only for a layer
      // not on the stack and only when a parent is given.
      if ((29 == id) || (30 == id)) {
        loadId = 28;
      }
      layer = loadLayer(parent, loadId);
    }
    if (layer != null) {
      // onShow runs only for a freshly loaded layer.
      if (!alreadyOpen) {
        layer.onShow();
      }
      layer.setVisible((mode & 2) != 0);
      // With bit 1 clear the whole stack is dropped without onHide; with it set any existing entry
      // for this id is removed without onHide and the layer is pushed again, so reopening an open
      // layer moves it to the top.
      if ((mode & 1) == 0) {
        layers.removeAllElements();
      } else {
        removeLayer(id * 1000, false, false);
      }
      layers.addElement(layer);
    }
    return layer;
  }

  /** Loads a layer and its elements from the bundled .ui resource for the given id. */
  private static Screen loadLayer(Screen parent, int id) {
    Screen result = null;
    StringBuffer path;

    // The path is pathSegments[1], then "u", the id and ".ui", so id 28 ends in "u28.ui".
    path = Draw.appendString(null, Strings.pathSegments[1]);
    Draw.appendString(path, "u");
    Draw.appendLong(path, id);
    Draw.appendString(path, ".ui");
    var resource = path.toString();
    InputStream resourceStream = null;
    DataInputStream dataStream;
    try {
      resourceStream = Draw.openResource(resource);
      dataStream = new DataInputStream(resourceStream);
    } catch (Exception ex) {
      dataStream = null;
    }
    // A failed open still goes on to read; a missing resource stops here.
    if ((dataStream == null) || (resourceStream != null)) {
      try {
        result = readLayer(parent, dataStream);
      } catch (Exception ex) {
        result = null;
      }
      if (result != null) {
        try {
          // A child count byte follows the layer data. A read error stops the loop, keeping the
          // children already added and leaving later childIds entries at 0; a negative count
          // leaves childIds unset.
          byte childCount = dataStream.readByte();
          result.childIds = new int[childCount];
          for (int i = 0; i < childCount; i++) {
            result.childIds[i] = readElement(result, dataStream);
          }
        } catch (Exception ex) {
        }
      }
    }
    try {
      // Closing a null stream throws and is ignored.
      resourceStream.close();
    } catch (Exception ex) {
    }
    return result;
  }

  private static Screen readLayer(Screen parent, DataInputStream stream) throws IOException {
    // The parent reads the layer and is passed as its own argument.
    return parent.readScreen(parent, stream);
  }

  public static Screen openScreen(String text) {
    var hud = HudPanel.getInstance();
    hud.visible = false;
    return openTimedPage("", text, 112, 3500L);
  }

  public static Screen openDialog(
      String title,
      String body,
      int x,
      int y,
      boolean arrowAnchor,
      NetListener listener,
      String[] extraButtons) {
    var existing = findLayer(1);
    // An open dialog whose first element is a BoolProperty set to true is left alone and null is
    // returned; otherwise any open dialog is closed with onHide and layer 1 is built afresh.
    if ((existing == null) || (!((BoolProperty) existing.getElement(0)).value)) {
      if (existing != null) {
        closeLayer(1);
      }
      var dialog = newLayer(1);
      Asset.getInstance().showDialog(title, body, x, y, arrowAnchor, listener, dialog, extraButtons);
      // dispatchPointer substitutes these keys when lastKeyCode is non-zero, so clearing them
      // keeps earlier key input from reaching the new dialog.
      GameScreen.heldKey = 0;
      GameScreen.currentKey = 0;
      existing = dialog;
    } else {
      existing = null;
    }
    return existing;
  }

  /** Shows a message as a timed page, as openScreen does. */
  public static Screen showMessage(String text) {
    return openScreen(text);
  }

  /** Opens a timed message layer and centres it on the screen. */
  public static Screen openTimedPage(String title, String body, int style, long durationMs) {
    var page = newLayer(50);
    int textHeight = Asset.getInstance().showTimed(title, body, style, durationMs, page);
    // With screenHeight 320 and text height 100 the page sits at (320 - 100) >> 1 = 110.
    Asset.getInstance().centerAt((GameScreen.screenHeight - textHeight) >> 1, page);
    return page;
  }

  /** Builds the instance, which loads the button sprites. */
  public static void init() {
    getInstance();
  }

  public static int getState() {
    return state;
  }

  public static void setState(int newState) {
    state = newState;
  }

  public static void setMode(int newMode) {
    mode = newMode;
  }

  public static void setDelay(int newDelay) {
    delay = newDelay;
  }

  public static Background getInstance() {
    if (instance == null) {
      instance = new Background();
    }
    return instance;
  }

  /** Reads an element of the kind given by its type code. */
  private static Widget readSprite(int spriteId, byte elementState, DataInputStream stream)
      throws IOException {
    Widget sprite = null;
    // Type codes 2, 4, 7, 11 and 12 pick the element class; any other code gives null.
    if (elementState == 2) {
      sprite = TextItem.load(spriteId, elementState, stream);
    } else if (elementState == 4) {
      sprite = ItemList.load(spriteId, elementState, stream);
    } else if (elementState == 7) {
      sprite = InputField.load(spriteId, elementState, stream);
    } else if (elementState == 11) {
      sprite = TextFlow.load(spriteId, elementState, stream);
    } else if (elementState == 12) {
      sprite = GridMenu.load(spriteId, elementState, stream);
    }

    return sprite;
  }

  /** Moves layer 1 just below layer 21, or layer 22 if 21 is not open. */
  public static void moveToFront() {
    Screen front = findLayer(21);
    if (front == null) {
      front = findLayer(22);
    }
    if (front != null) {
      var dialog = findLayer(1);
      if (dialog != null) {
        // The anchor index is taken after removal, so the dialog lands directly below the front
        // layer whether it started above or below it.
        layers.removeElement(dialog);
        int anchor = layers.indexOf(front);
        layers.insertElementAt(dialog, anchor);
      }
    }
  }

  /** Closes every open layer except the one with the given id and layer 3. */
  public static void closeLayersExcept(int keepId) {
    // Walks from the top down so removals do not shift entries still to be visited. keepId is
    // compared with the raw id, not multiplied by 1000, and layer 3000 is always kept.
    for (int i = layers.size() - 1; i >= 0; i--) {
      var layer = (Screen) layers.elementAt(i);
      if ((layer.id != 3000) && (keepId != layer.id)) {
        if (layer != null) {
          layer.onHide();
          layers.removeElementAt(i);
        }
      }
    }
    System.gc();
  }

  public static void dispatchPointer(int action, int keyCode, int pointerX, int pointerY) {
    // An exception from any handler ends the dispatch for the remaining layers and is discarded.
    try {
      int layerIndex = layers.size();
      boolean pending = true;
      topIndex = 0;
      for (int i = layerIndex - 1; (i >= 0) && (i < layers.size()); i--) {
        var layer = (Screen) layers.elementAt(i);
        if (layer.isVisible()) {
          // Only the topmost visible layer gets the real event; every visible layer below it gets
          // handlePointer(0, 0, -1, -1).
          if (pending) {
            int hitId = layer.getHitId();
            // The layer takes the event when it reports a hit id, has an action or key code, the
            // pointer is outside the game area, or the pointer is inside the layer.
            if (((hitId != 0) || ((action != 0) || (keyCode != 0) || (!GameScreen.isInside(pointerX, pointerY)) || (!layer.isOutside(pointerX, pointerY))))) {
              applySoftKey(keyCode, layer);
              // A hit id replaces the action; when lastKeyCode is set, the held and current keys
              // replace both.
              int eventAction = (hitId != 0) ? hitId : action;
              int eventKey = keyCode;
              if (GameScreen.lastKeyCode != 0) {
                eventAction = GameScreen.heldKey;
                eventKey = GameScreen.currentKey;
              }
              HudPanel.getInstance().refresh();
              layer.handlePointer(eventAction, eventKey, pointerX, pointerY);
              pending = false;
            } else {
              // The touch falls through this layer without being handled.
              pending = false;
              continue;
            }
          } else {
            layer.handlePointer(0, 0, -1, -1);
          }
          // Handlers may open or close layers, so i is moved to the layer's current position and
          // the loop bound rechecks the size.
          if (layers.contains(layer)) {
            i = layers.indexOf(layer);
            // The topmost covering layer fixes where paint starts.
            if ((isPersistent(layer.id / 1000)) && (topIndex == 0)) {
              topIndex = i;
            }
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /** Forwards soft-key and number-key events to the layer's listener. */
  private static void applySoftKey(int keyCode, Screen layer) {
    if (layer.listener != null) {
      int activeKey = 0;
      // activeKey is the last key code, forced to 0 when gameState ends in 4.
      if (GameScreen.lastKeyCode != 0) {
        activeKey = GameScreen.lastKeyCode;
      }
      if ((GameScreen.gameState % 10) == 4) {
        activeKey = 0;
      }
      if (activeKey == 0) {
        // With no active key, keyCodes[7] and keyCodes[8] send commands 37 and 38.
        if (keyCode == Strings.keyCodes[7]) {
          layer.sendKey(37, layer.listener);
        } else if (keyCode == Strings.keyCodes[8]) {
          layer.sendKey(38, layer.listener);
        }
      } else if ((GameScreen.lastKeyCode >= Strings.keyCodes[9])
          && (activeKey <= Strings.keyCodes[18])) {
        // Keys from keyCodes[9] to keyCodes[18] map to commands from 27 up, so keyCodes[9] + 3
        // sends 30.
        layer.sendKey((activeKey + 27) - Strings.keyCodes[9], layer.listener);
      }
    }
  }

  public static void paint(Graphics g) {
    // Layers under the topmost covering one are skipped; the HUD is drawn after every layer.
    for (int i = topIndex; i < layers.size(); i++) {
      var layer = (Screen) layers.elementAt(i);
      if (layer.isVisible()) {
        layer.paint(g);
      }
    }
    HudPanel.getInstance().paint(g);
  }

  public static boolean closeLayer(int id) {
    return removeLayer(id * 1000, false, true);
  }

  private static boolean removeLayer(int id, boolean hideOnly, boolean propagate) {
    for (int i = layers.size() - 1; i >= 0; i--) {
      Screen layer = (Screen) layers.elementAt(i);
      // Only the first match from the top is affected.
      if ((layer == null) || (layer.id != id)) {
        continue;
      }
      // hideOnly keeps the entry and hides it; otherwise it is removed, calling onHide only when
      // propagate is set.
      if (hideOnly) {
        layer.setVisible(false);
      } else {
        if (propagate) {
          layer.onHide();
        }
        layers.removeElementAt(i);
        System.gc();
      }
      return true;
    }
    return false;
  }

  public static Screen newLayer(int id) {
    // Mode 3 keeps other layers and makes this one visible; the blank Screen only serves as the
    // parent that reads the resource.
    return showLayer(id, (byte) 3, new Screen(0, 0, 0, -1));
  }

  /** True for layers that cover the ones below, so painting starts from them. */
  private static boolean isPersistent(int layerId) {
    boolean persistent;
    // Listed ids never become topIndex, so layers beneath them keep being painted.
    switch (layerId) {
      case 1:
      case 3:
      case 6:
      case 16:
      case 28:
      case 29:
      case 30:
      case 48:
      case 50:
      case 66:
      case 90:
      case 93:
      case 103:
        persistent = false;
        break;
      default:
        persistent = true;
    }
    return persistent;
  }

  public static void cinitclone() {
    state = 0;
    mode = 0;
    delay = 0;
    topIndex = 0;
    // Starts with room for five layers and grows as more are pushed.
    layers = new Vector<>(5);
  }
}
