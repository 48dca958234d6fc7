package app.game;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The layers read from the shipped layouts, their widgets' input, the dialog, the toast and text entry. */
public class WidgetsTest {
  /**
   * Set once in startGame from Strings.keyCodes; they are 0 until then.
   */
  static int LEFT, RIGHT, UP, DOWN, FIRE;

  /** Records the events a layer hands on to its listener. */
  static final class Events implements NetListener {
    final Vector codes = new Vector();
    Widget last;

    public void readFrom(java.io.DataInputStream stream) {}

    public void onMessage(String text, String second, int maxLength) {}

    public void onEvent(int code, Widget widget) {
      codes.addElement(Integer.valueOf(code));
      last = widget;
    }

    public void onError(String error) {}
  }

  @BeforeClass
  public static void startGame() throws Exception {
    chen.Host.start();
    // Another test class in the same JVM may already have started the game, and choosing it again
    // is skipped.
    if (GameScreen.instance == null) {
      chen.Host.choose(0);
    }
    LEFT = Strings.keyCodes[2];
    RIGHT = Strings.keyCodes[3];
    UP = Strings.keyCodes[4];
    DOWN = Strings.keyCodes[5];
    FIRE = Strings.keyCodes[6];
  }

  /** Reads a shipped layer through Background and takes it off the stack, so the game loop leaves it alone. */
  static Screen layer(int id, Events events) {
    Screen screen = Background.newLayer(id);
    Background.closeLayer(id);
    // Replaces the listener the layout set, so every event is recorded.
    screen.listener = events;
    return screen;
  }

  static int indexOf(Screen screen, int id) {
    return screen.widgets.indexOf(screen.getWidget(id));
  }

  /** The key goes to the focused widget, or moves the focus, as Background's dispatch hands it on. */
  static void key(Screen screen, int code) {
    // Touches in these tests pass codes 0 and a real point; -1, -1 carries no point, so this call
    // acts as the key alone.
    screen.handlePointer(code, code, -1, -1);
  }

  @Test
  public void theAfterLoadingLayerReadsEachWidgetKindAndKeysMoveTheFocus() {
    Screen screen = layer(61, new Events());
    assertEquals(61000, screen.id);
    assertTrue(screen.getWidget(61001) instanceof TextItem);
    assertEquals("Chào mừng", screen.getWidget(61001).getText());
    assertTrue(screen.getWidget(61002) instanceof ItemList);
    assertTrue(screen.getWidget(61003) instanceof InputField);
    assertTrue(screen.getWidget(61004) instanceof TextFlow);
    assertTrue(screen.getWidget(61005) instanceof GridMenu);
    // The menu is the first element that takes the focus; down on its last row goes to its neighbour.
    assertSame(screen.getWidget(61002), screen.getFocused());
    // Down moves two items (Hai to Bốn), so the six items fill three rows: two downs reach the
    // last row and the third leaves the menu.
    key(screen, DOWN);
    key(screen, DOWN);
    key(screen, DOWN);
    assertSame(screen.getWidget(61003), screen.getFocused());
    assertTrue(screen.getWidget(61003).isActive());
    assertFalse(screen.getWidget(61002).isActive());
  }

  @Test
  public void aButtonAnswersFireAndTouch() {
    Events events = new Events();
    Screen screen = layer(61, events);
    Widget button = screen.getWidget(61006);
    screen.setFocus(indexOf(screen, 61006));
    key(screen, FIRE);
    // Fire on a button hands on code 4; the touch below hands on code 0.
    assertEquals(Integer.valueOf(4), events.codes.lastElement());
    assertSame(button, events.last);
    screen.handlePointer(0, 0, button.x + 2, button.y + 2);
    assertEquals(Integer.valueOf(0), events.codes.lastElement());
  }

  @Test
  public void theMenuSelectsByKeysPagesAndTouch() {
    Events events = new Events();
    Screen screen = layer(61, events);
    ItemList menu = (ItemList) screen.getWidget(61002);
    assertEquals(6, menu.itemCount);
    assertEquals("Một", menu.selectedLabel());
    key(screen, RIGHT);
    assertEquals("Hai", menu.selectedLabel());
    key(screen, DOWN);
    assertEquals("Bốn", menu.selectedLabel());
    key(screen, UP);
    assertEquals("Hai", menu.selectedLabel());
    screen.handlePointer(0, 0, menu.itemX(2) + 2, menu.itemY(2) + 2);
    assertEquals("Ba", menu.selectedLabel());
    assertEquals(Integer.valueOf(19876543), events.codes.lastElement());
  }

  @Test
  public void multiTapTypesLettersAndDigits() throws Exception {
    Screen screen = layer(61, new Events());
    InputField field = (InputField) screen.getWidget(61003);
    assertEquals(2, field.getMode());
    // lastKeyCode is static and read by the game loop too; finally puts it back even when an
    // assertion fails.
    short saved = GameScreen.lastKeyCode;
    try {
      // Key 2 three times cycles 2, A, a; key 3 commits it, and right commits the 3.
      for (int i = 0; i < 3; i++) {
        // handleInput takes the digit from GameScreen.lastKeyCode, not from its arguments, so it
        // is set before each call. Strings.keyCodes[11] is key 2, [12] key 3, [14] key 5 and [16]
        // key 7.
        GameScreen.lastKeyCode = Strings.keyCodes[11];
        field.handleInput(0, 0, -1, -1);
      }
      GameScreen.lastKeyCode = Strings.keyCodes[12];
      field.handleInput(0, 0, -1, -1);
      // Cleared so the direction calls below do not also type a digit.
      GameScreen.lastKeyCode = 0;
      field.handleInput(0, RIGHT, -1, -1);
      field.handleInput(0, Strings.keyCodes[7], -1, -1);
      assertEquals("a", field.getText());
      // In mode 1 a single press of key 7 types the 7 straight away.
      field.setMode(1);
      GameScreen.lastKeyCode = Strings.keyCodes[16];
      field.handleInput(0, 0, -1, -1);
      assertEquals("a7", field.getText());
      // left past the start stays there; a digit goes in at the cursor
      GameScreen.lastKeyCode = 0;
      for (int i = 0; i < 3; i++) {
        field.handleInput(0, LEFT, -1, -1);
      }
      GameScreen.lastKeyCode = Strings.keyCodes[14];
      field.handleInput(0, 0, -1, -1);
      assertEquals("5a7", field.getText());
    } finally {
      GameScreen.lastKeyCode = saved;
    }
  }

  @Test
  public void richTextFlowsFocusesByKeyAndKeepsACappedHistory() {
    Events events = new Events();
    Screen screen = layer(61, events);
    TextFlow flow = (TextFlow) screen.getWidget(61004);
    assertTrue(flow.getTotalHeight() > 0);
    screen.setFocus(indexOf(screen, 61004));
    key(screen, FIRE);
    assertEquals(Integer.valueOf(7), events.codes.lastElement());
    // Up at the top hands the focus to the neighbour above.
    key(screen, UP);
    assertSame(screen.getWidget(61003), screen.getFocused());
    // The third argument caps the lines the flow keeps.
    TextFlow chat = new TextFlow(0, 0, 3, 120, -1);
    for (int i = 0; i < 5; i++) {
      chat.addWord("*2dòng " + i);
    }
    // The five entries already fill the cap, so one more must leave the total height unchanged.
    int three = chat.getTotalHeight();
    chat.addWord("*adòng 5");
    assertEquals(three, chat.getTotalHeight());
    // a block asked to keep more lines than it has keeps its height
    RichText block = RichText.create("một hai ba bốn năm sáu", 40, false, false);
    int height = block.getTotalHeight();
    block.dropLines(20);
    assertEquals(height, block.getTotalHeight());
    // half-way from green to black: the green halves and red stays 0
    assertEquals(0x007F00, Draw.blendColor(0x00FF00, 0x000000, 1, 2));
    // renumbering rewinds the ids by the selectable icons only: "A" icons take no id
    RichText.reset();
    // The reset before and after keeps other tests' ids out of minId and this test's out of
    // theirs.
    RichText.create("#(1,2A)#(3,4r)", 200, true, true);
    assertEquals(-1, RichText.minId);
    RichText.reset();
  }

  @Test
  public void theGridMovesItsCursorByKeysAndTouch() {
    Events events = new Events();
    Screen screen = layer(61, events);
    GridMenu grid = (GridMenu) screen.getWidget(61005);
    assertEquals(3, grid.getColumnCount());
    assertEquals(6, grid.getCellCount());
    screen.setFocus(indexOf(screen, 61005));
    // Three columns: right goes 0 to 1, down adds a row (1 to 4), left goes 4 to 3.
    key(screen, RIGHT);
    assertEquals(1, grid.getCursor());
    key(screen, DOWN);
    assertEquals(4, grid.getCursor());
    key(screen, LEFT);
    assertEquals(3, grid.getCursor());
    // A cursor move hands on code 5.
    assertEquals(Integer.valueOf(5), events.codes.lastElement());
    screen.handlePointer(0, 0, grid.cellX(2, true), grid.cellY(2, true));
    grid.selectAt(grid.cellX(2, true), grid.cellY(2, true));
    assertEquals(2, grid.getCursor());
  }

  @Test
  public void aMenuNumbersItsItemsAndANumberKeyPicksOne() {
    Events events = new Events();
    Screen screen = layer(61, events);
    ItemList menu = (ItemList) screen.getWidget(61002);
    // The shortcut keys skip 2, 4, 6 and 8, the direction keys: 1 picks the first item, 3 the second.
    screen.sendKey(30, events);
    assertEquals("Hai", menu.selectedLabel());
    screen.sendKey(29, events);
    assertEquals("Hai", menu.selectedLabel());
    assertEquals(Integer.valueOf(29), events.codes.lastElement());
  }

  @Test
  public void theBagLayoutReadsATabStripAndAGridThatPagesWithHash() {
    Screen screen = layer(9, new Events());
    ItemList tabs = (ItemList) screen.getWidget(9001);
    // Four labels replace the layout's, so the wrap past the last tab is checked on a known count.
    tabs.setItems(new String[] {"A", "B", "C", "D"});
    // A strip: right steps through the tabs and past the last one wraps to the first.
    for (int i = 0; i < 3; i++) {
      key(screen, RIGHT);
    }
    assertEquals("D", tabs.selectedLabel());
    key(screen, RIGHT);
    assertEquals("A", tabs.selectedLabel());
    key(screen, DOWN);
    GridMenu grid = (GridMenu) screen.getWidget(9002);
    assertSame(grid, screen.getFocused());
    assertTrue("the blinking cursor", grid.hasFlag(64));
    grid.resizeCells(5, true);
    for (int i = 0; i < 5; i++) {
      grid.setCell(new TextItem("o" + i, 0, 0), i);
    }
    GridMenu.initScroll(grid, true);
    // With five cells loaded, the count is that of the page shown, three rows.
    assertEquals(3, grid.getCellCount());
    key(screen, Strings.keyCodes[8]);
    // The last page stays full: rows 2 to 4.
    assertEquals("o2", grid.cellAt(0).getText());
    key(screen, UP);
    // Up on the page's first row scrolls back one row instead of leaving the grid.
    assertEquals("o1", grid.cellAt(0).getText());
    key(screen, UP);
    // The first up reaches o0, and the second leaves the grid.
    key(screen, UP);
    assertSame("up on the first row goes back to the tabs", tabs, screen.getFocused());
  }

  /** A layer holding one flow of the text, the given width wide. */
  static Screen flowLayer(int width, String text, Events events) {
    Screen screen = new Screen(0, 0, 0, -1);
    screen.listener = events;
    TextFlow flow = new TextFlow(0, 0, 10, width, -1);
    flow.setSize(width, 60);
    flow.addWords(text);
    flow.setFlag(1, true);
    screen.addWidget(flow);
    return screen;
  }

  @Test
  public void aLinkInLayoutTextTakesTheFocus() {
    Events events = new Events();
    Screen screen = flowLayer(150, "Xem *(tại đây)1|5+ nhé", events);
    key(screen, DOWN);
    assertEquals(Integer.valueOf(6), events.codes.lastElement());
    // a link too wide for the rest of its line is wrapped and still takes the focus
    events.codes.removeAllElements();
    screen = flowLayer(60, "Xem *(tại đây nhé bạn)1|5+", events);
    key(screen, DOWN);
    assertEquals(Integer.valueOf(6), events.codes.lastElement());
    // a flow with no lines takes the key without moving
    ((TextFlow) screen.widgets.elementAt(0)).clear();
    // Nothing is asserted: the call only must not throw on an empty flow.
    key(screen, DOWN);
  }

  @Test
  public void aCellTakesTheHeightOfItsOwnRow() throws Exception {
    GridMenu grid = new GridMenu(10, 10, 0, -1);
    grid.setLayout(new int[] {30, 30}, new int[] {20, 40}, null);
    TextItem cell = new TextItem("x", 0, 0);
    // Two columns: cell 1 is in row 0 (height 20) and cell 2 in row 1 (height 40).
    grid.setCell(cell, 1);
    assertEquals(20, cell.height);
    grid.setCell(cell, 2);
    assertEquals(40, cell.height);
  }

  @Test
  public void theTwoButtonsAreBoxesOfTheSameWidth() {
    javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(120, 100);
    Draw.drawDualButtons(image.getGraphics(), 0, 0, 110, 100);
    int[] rgb = new int[1];
    // the right box's outer edge at x 110, half-way down the strip
    image.getRGB(rgb, 0, 1, 110, 100 - Draw.rowHeight / 2, 1, 1);
    assertEquals(0xFF2F5153, rgb[0]);
  }

  @Test
  public void aNumberLabelShowsItsValue() {
    NumberLabel label = new NumberLabel(0, 0, 2, 8, 0);
    label.setValue(305);
    assertEquals("305", label.getText());
    label.setText("12");
    assertEquals("12", label.getText());
  }

  @Test
  public void theDialogConfirmsWithItsButtonsAndCloses() {
    Events events = new Events();
    Screen dialog = Background.openDialog("Hỏi", "Bạn chắc chứ?", 0, 0, false, events, new String[] {"Có", "Không"});
    try {
      assertNotNull(dialog);
      // The dialog is layer 1.
      assertSame(dialog, Background.findLayer(1));
      Widget yes = dialog.getWidget(1001);
      assertEquals("Có", yes.getText());
      // A touch on the top layer's area reaches the widget under it.
      Background.dispatchPointer(0, 0, yes.x + 2, yes.y + 2);
      assertSame(yes, events.last);
      dialog.setFocus(indexOf(dialog, 1002));
      key(dialog, FIRE);
      assertEquals(Integer.valueOf(4), events.codes.lastElement());
      assertEquals("Không", events.last.getText());
    } finally {
      // Closing in finally keeps a failing assertion from leaving the dialog on the stack for
      // later tests. It returns true here because the dialog is still open.
      assertTrue(Background.closeLayer(1));
    }
    assertNull(Background.findLayer(1));
  }

  @Test
  public void theToastClosesItselfOnceItsTimeIsUp() {
    Screen page = Background.openTimedPage("", "Đã lưu", 112, 3500L);
    assertSame(page, Background.findLayer(50));
    // The page was given 3500 ms, and 3000 leaves room for a slow start.
    assertTrue(page.closeTime - System.currentTimeMillis() > 3000L);
    // An event before closeTime leaves the page open; one after it closes the page (layer 50).
    page.handlePointer(0, 0, -1, -1);
    assertSame(page, Background.findLayer(50));
    page.closeTime = System.currentTimeMillis() - 1;
    page.handlePointer(0, 0, -1, -1);
    assertNull(Background.findLayer(50));
  }

  @Test
  public void theKeyMapTurnsDeviceCodesIntoTheGamesKeys() {
    // The map is indexed like Strings.keyCodes, so pressing keys[2] must give LEFT.
    short[] keys = GameScreen.loadKeyMap();
    GameScreen screen = GameScreen.instance;
    assertEquals(LEFT, keys[2]);
    screen.keyPressed(keys[2]);
    assertEquals(LEFT, GameScreen.currentKey);
    screen.keyReleased(keys[2]);
    screen.keyPressed(keys[12]);
    assertEquals(Strings.keyCodes[12], GameScreen.lastKeyCode);
    screen.keyReleased(keys[12]);
    // Key 5 is also the fire key.
    screen.keyPressed(keys[14]);
    assertEquals(FIRE, GameScreen.currentKey);
    screen.keyReleased(keys[14]);
    // An unmapped device code gives 0.
    screen.keyPressed(12345);
    assertEquals(0, GameScreen.currentKey);
    screen.keyReleased(12345);
  }

  /** Fire on a field opens the native form; OK writes it, and the next field, back; Back does not. */
  @Test
  public void fireOnAFieldOpensTheNativeFormThatOkWritesAndBackLeaves() throws Exception {
    Screen screen = new Screen(0, 0, 0, -1);
    for (int i = 0; i < 2; i++) {
      // Max length 10: "mười hai chữ", 12 chars, shows as its first 10, "mười hai c". The second
      // field is built with 4 instead of 2, and its form comes up as a password.
      InputField field = new InputField("old" + i, 10, 2 + 2 * i, 0, 0, 60);
      field.id = 70001 + i;
      field.setFlag(1, true);
      screen.addWidget(field);
    }
    ((InputField) screen.getWidget(70002)).setText("mười hai chữ");
    GameScreen.resetPointer();
    key(screen, FIRE);
    // InputForm.current holds the open form and is null again once it fires.
    InputForm form = InputForm.current;
    assertEquals(2, form.size());
    assertEquals("mười hai c", ((TextField) form.get(1)).getString());
    ((TextField) form.get(0)).setString("mot");
    ((TextField) form.get(1)).setString("hai");
    // fire(true) is OK: both strings are written back.
    form.fire(true);
    assertEquals("mot", screen.getWidget(70001).getText());
    assertEquals("hai", screen.getWidget(70002).getText());
    assertNull(InputForm.current);

    // The last field is masked: a password form for it alone, as long as the field allows.
    screen.setFocus(1);
    key(screen, FIRE);
    form = InputForm.current;
    TextField text = (TextField) form.get(0);
    assertEquals(1, form.size());
    assertEquals("hai", text.getString());
    assertEquals(TextField.PASSWORD, text.getConstraints());
    assertEquals(10, text.getMaxSize());
    text.setString("ba");
    // fire(false) is Back: the field keeps "hai".
    form.fire(false);
    assertEquals("hai", screen.getWidget(70002).getText());
    // The display switches back on its own, so this waits up to 40 × 50 ms = 2 s.
    for (int i = 0; i < 40 && app.game.work.main.MyMidlet.display.getCurrent() != GameScreen.instance; i++) {
      Thread.sleep(50);
    }
    assertSame(GameScreen.instance, app.game.work.main.MyMidlet.display.getCurrent());
  }
}
