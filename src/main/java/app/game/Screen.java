package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * One UI layer: the elements read from its .ui layout, the values it holds (elements), and the
 * listener that answers its events. The id is the layer id times 1000, so layer 28 is 28000.
 */
public class Screen extends Widget implements NetListener {
  public int originX;
  public int originY;
  public int[] childIds;
  public Vector widgets;
  public Vector elements;
  // The vertical scroll that the elements subtract from their y when drawn.
  public int scrollY;
  // The index in widgets of the element with the focus, or -1 when none has it.
  public int focusIndex;
  // An action code waiting to replace the next event, or 0.
  public int hitId;
  // When a timed page closes itself, or 0 for a layer that stays.
  public long closeTime;

  /**
   * focusIndex starts at -1 so that the first focusable element added in addWidget takes the
   * focus.
   */
  public Screen(int width, int height, int attributes, int flags) {
    super(width, height, attributes, flags);
    this.widgets = new Vector();
    this.elements = new Vector();
    this.focusIndex = -1;
  }

  /**
   * Reads the layer header into the given screen and returns it. The header is i32 id (layer id
   * times 1000), i16 x, i16 y, i16 width, i16 height, i16 originX, i16 originY, i32 attributes;
   * the element count and the elements follow.
   */
  public Screen readScreen(Screen screen, DataInputStream stream) throws IOException {
    screen.id = stream.readInt();
    short x = stream.readShort();
    short y = stream.readShort();
    short width = stream.readShort();
    short height = stream.readShort();
    // The third argument is the screen's own current color, so reading a header does not change
    // it.
    screen.setLocation(x, y, screen.color);
    screen.setSize(width, height);
    screen.originX = stream.readShort();
    screen.originY = stream.readShort();
    screen.attributes = stream.readInt();
    return screen;
  }

  /** Adds an element; the first one that can take the focus gets it. */
  public void addWidget(Widget widget) {
    widget.owner = this;
    // An element that already has a listener keeps it. Only the others report their events to this
    // layer.
    if (widget.listener == null) {
      widget.setListener(this);
    }
    this.widgets.addElement(widget);
    // The focus is set only while no element has it, so a later focusable element never takes it
    // from an earlier one.
    if (this.focusIndex == -1 && widget.hasFlag(1)) {
      this.setFocus(this.widgets.size() - 1);
    }
  }

  public Widget getWidget(int id) {
    for (int i = 0; i < this.widgets.size(); i++) {
      Widget widget = (Widget) this.widgets.elementAt(i);
      // When ids repeat, the first match in add order wins.
      if (widget.getId() == id) {
        return widget;
      }
    }
    return null;
  }

  public void removeWidget(int id) {
    Widget widget = this.getWidget(id);
    if (widget != null) {
      // The focused element is found again by identity after the removal. If the removed element
      // held the focus, indexOf gives -1 and no element is focused, without a setActive(false)
      // call.
      Widget focused = this.getFocused();
      this.widgets.removeElement(widget);
      this.focusIndex = this.widgets.indexOf(focused);
    }
  }

  public Widget getFocused() {
    Widget focused = null;
    // Any index out of range gives null. This covers -1 and an index left stale after elements
    // were removed.
    if (this.focusIndex >= 0 && this.focusIndex < this.widgets.size()) {
      focused = (Widget) this.widgets.elementAt(this.focusIndex);
    }
    return focused;
  }

  /** Moves the focus to the element at the given index, or to none for -1. */
  public void setFocus(int index) {
    Widget focused = this.getFocused();
    if (focused != null) {
      focused.setActive(false);
    }
    // The index is not range-checked. An out-of-range index leaves no element active, but
    // focusIndex still holds that index.
    this.focusIndex = index;
    focused = this.getFocused();
    if (focused != null) {
      focused.setActive(true);
    }
  }

  /** The value held at the given index, or null when none is set there. */
  public Property getElement(int index) {
    Property value = null;
    // Slots that setElement padded are null too, so a gap reads back the same as an index past the
    // end.
    if (index < this.elements.size()) {
      value = (Property) this.elements.elementAt(index);
    }
    return value;
  }

  public void setElement(int index, Property value) {
    // setSize pads with nulls. With size 2, setElement(5, v) grows the vector to 6 and leaves
    // indices 2 to 4 null.
    if (index >= this.elements.size()) {
      this.elements.setSize(index + 1);
    }
    this.elements.setElementAt(value, index);
  }

  public int getHitId() {
    // The pending code is taken once.
    int id = this.hitId;
    this.hitId = 0;
    return id;
  }

  /**
   * True when a touch at the point falls through this layer: Background.dispatchPointer hands the
   * layer only the touches for which this is false, which are those on the layer's own area.
   */
  public boolean isOutside(int px, int py) {
    // The edges are inclusive: a layer at x 10 with width 100 owns px 10 through 110.
    return !(px >= this.x && py >= this.y && px <= this.x + this.width && py <= this.y + this.height);
  }

  public void scrollBy(int dy) {
    // The scroll is clamped only at 0. No upper limit is applied here.
    this.scrollY += dy;
    if (this.scrollY < 0) {
      this.scrollY = 0;
    }
  }

  /** Hands a soft-key or number-key code to the target together with the focused element. */
  public void sendKey(int code, NetListener target) {
    // A number key first picks the item a focused menu numbers with it.
    if (this.getFocused() instanceof ItemList) {
      ((ItemList) this.getFocused()).pressKey(code);
    }
    // pressKey runs first, so the target already sees the menu's new pick along with the focused
    // element.
    target.onEvent(code, this.getFocused());
  }

  public void onShow() {
    // Each showing starts scrolled to the top, with the focused element on its first entry.
    this.scrollY = 0;
    Widget focused = this.getFocused();
    if (focused != null) {
      focused.selectFirst();
    }
  }

  @Override
  public void onHide() {
    for (int i = 0; i < this.widgets.size(); i++) {
      ((Widget) this.widgets.elementAt(i)).onHide();
    }
  }

  /**
   * A pointer inside the screen goes to the element under it, which takes the focus. A key goes
   * to the focused element, unless that element hands the focus to a neighbour for it. Lower
   * layers get (0, 0, -1, -1) each frame. A timed page closes itself once its time is up.
   */
  @Override
  public void handlePointer(int action, int keyCode, int pointerX, int pointerY) {
    // The close check comes before any input, so the frame that closes the page delivers nothing.
    // id / 1000 gives the layer id: 50000 closes layer 50.
    if (this.closeTime != 0L && System.currentTimeMillis() >= this.closeTime) {
      Background.closeLayer(this.id / 1000);
      return;
    }
    if (GameScreen.isInside(pointerX, pointerY)) {
      // A pointer that hits no element is dropped. It neither moves the focus nor reaches the
      // focused element as a key.
      int i = this.widgetAt(pointerX, pointerY);
      if (i >= 0) {
        this.setFocus(i);
        deliver((Widget) this.widgets.elementAt(i), action, keyCode, pointerX, pointerY);
      }
      return;
    }
    Widget focused = this.getFocused();
    if (focused != null) {
      // A nonzero action takes precedence over the key code.
      int key = (action != 0) ? action : keyCode;
      // Each kind of element answers the neighbour question under its own name.
      int next = focused.keyAction(key);
      // -1 means no neighbour. The three lookups are tried in order, and the first answer other
      // than -1 is used.
      if (next == -1) {
        next = focused.commandFor(key);
      }
      if (next == -1) {
        next = focused.resolveKey(key);
      }
      // An id that names no element on this layer falls back to delivering the key to the focused
      // element.
      Widget neighbour = (next == -1) ? null : this.getWidget(next);
      if (neighbour != null) {
        this.setFocus(this.widgets.indexOf(neighbour));
        neighbour.selectFirst();
      } else {
        deliver(focused, action, keyCode, pointerX, pointerY);
      }
    }
  }

  /** The index of the topmost visible widget under the point, or -1. */
  public int widgetAt(int px, int py) {
    // The search runs from the end because paint draws in add order, so the last element added
    // lies on top. Edges are inclusive, and y is shifted by the element's scroll offset.
    for (int i = this.widgets.size() - 1; i >= 0; i--) {
      Widget widget = (Widget) this.widgets.elementAt(i);
      int top = widget.y - widget.scrollOffsetOf(this);
      if (widget.isVisible() && px >= widget.x && px <= widget.x + widget.width && py >= top && py <= top + widget.height) {
        return i;
      }
    }
    return -1;
  }

  /** Each kind of element takes input under its own name, and the others are empty. */
  private static void deliver(Widget widget, int action, int keyCode, int pointerX, int pointerY) {
    widget.handlePointer(action, keyCode, pointerX, pointerY);
    widget.handleInput(action, keyCode, pointerX, pointerY);
    widget.onInput(action, keyCode, pointerX, pointerY);
  }

  @Override
  public void paint(Graphics g) {
    // Drawing in add order makes later elements cover earlier ones. widgetAt relies on this order.
    for (int i = 0; i < this.widgets.size(); i++) {
      Widget widget = (Widget) this.widgets.elementAt(i);
      if (widget.isVisible()) {
        widget.paint(g);
        // ItemList draws itself in paintItems.
        widget.paintItems(g);
      }
    }
  }

  /** Events of the elements go on to the layer's listener. */
  public void onWidgetEvent(int code, Widget widget) {
    if (this.listener != null) {
      this.listener.onEvent(code, widget);
    }
  }

  /**
   * Fire on a text field (4) opens the native form for it, and for the next field if one follows;
   * digits only give a numeric form, masked a password form. Other events go on to the listener.
   */
  public void onEvent(int code, Widget widget) {
    // Fire on a text field is consumed here, so the listener never sees code 4 for it.
    if (code == 4 && widget instanceof InputField) {
      InputField field = (InputField) widget;
      // Mode 1 gives a numeric form, mode 4 a password form, and any other mode plain text.
      int constraints = field.getMode() == 1 ? TextField.NUMERIC : field.getMode() == 4 ? TextField.PASSWORD : TextField.ANY;
      // The second field is the next InputField in widgets, which need not sit directly after this
      // one.
      InputField next = this.fieldAfter(this.widgets.indexOf(field));
      if (next != null) {
        // This layer is passed as the receiver, so the typed text comes back through onMessage.
        InputForm.showTwoFieldInput(null, -1, constraints, field.getId(), next.getId(), this);
      } else {
        InputForm.showFieldInput(null, -1, constraints, field.getId(), this);
      }
      return;
    }
    this.onWidgetEvent(code, widget);
  }

  private InputField fieldAfter(int index) {
    for (int i = index + 1; i < this.widgets.size(); i++) {
      if (this.widgets.elementAt(i) instanceof InputField) {
        return (InputField) this.widgets.elementAt(i);
      }
    }
    return null;
  }

  /** The text typed in InputForm goes into the focused field, and the second into the next one. */
  public void onMessage(String text, String second, int maxLength) {
    Widget focused = this.getFocused();
    // The text goes into the focused field, which need not be the field whose event opened the
    // form.
    if (focused instanceof InputField) {
      ((InputField) focused).setText(text);
      InputField next = this.fieldAfter(this.focusIndex);
      // An empty second entry leaves the next field's text as it was.
      if (next != null && !second.equals("")) {
        next.setText(second);
      }
    }
  }

  public void readFrom(DataInputStream stream) throws IOException {}

  public void onError(String error) {
    // Without a listener the error is dropped.
    if (this.listener != null) {
      this.listener.onError(error);
    }
  }
}
