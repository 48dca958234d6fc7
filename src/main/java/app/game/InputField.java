/*
 * A single-line text field fed by keypad presses: in mode 1 digits go straight in, while in modes
 * 2 and 4 repeated presses of one key cycle through that key's entry in Strings.digitLetterMap as
 * a pending character. The pending character joins the text only through commitPending, after more
 * than a second idle or at once when another key, cursor move, exit or getText forces it.
 * handleInput drives editing, first turning the latest digit key into input through refreshPending
 * and handleKey, then handling delete, cursor moves and the event key. paint draws the text with
 * the pending character spliced in at the cursor, a blinking cursor, and stars in mode 4.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class InputField
  extends Widget
{
  private StringBuffer text;
  /**
   * Index 0 holds the maximum length, 1 the mode and 2 the digit key pressed last in modes 2 and
   * 4.
   */
  private int[] config = new int[3];
  private String pendingText;
  private String maskText;
  private int cursor;
  /**
   * Position in the current key's letter entry; currentChar wraps it to 0 past the end.
   */
  private byte cycleIndex;
  // cursor blink states
  private String[] cursorFrames;
  private byte frame;
  private long lastPressTime;
  private String lastKey;
  /**
   * Time of the last multi-tap press; setting it to 0 makes commitPending insert at once.
   */
  private long lastKeyTime;
  private long lastActivity;
  
  public InputField(String text, int maxLength, int mode, int width, int height, int attributes)
  {
    super(width, height, attributes, -1);
    this.pendingText = "";
    this.text = new StringBuffer("");
    this.maskText = null;
    this.cursorFrames = new String[] { "|", "" };
    this.lastKey = "";
    this.text = this.text.append(text);
    this.config[0] = maxLength;
    setMode(mode);
  }
  
  public static Widget load(int componentId, byte layoutType, DataInputStream ds)
    throws java.io.IOException
  {
    InputField widget = new InputField("", 10, 0, 0, 0, 0);
    Widget.readSpriteData(widget, componentId, layoutType, ds);
    // Stream order is max length, a UTF string read only to move past it, then a flag byte; bit
    // 0x2 is applied last, so mode 4 wins over bits 0x8 and 0x4.
    widget.setMaxSize(ds.readByte());
    ds.readUTF();
    byte flags = ds.readByte();
    if ((flags & 0x8) != 0) {
      widget.setMode(1);
    } else if ((flags & 0x4) != 0) {
      widget.setMode(2);
    }
    if ((flags & 0x2) != 0)
    {
      widget.setFlag(64, true);
      widget.setMode(4);
    }
    if ((flags & 0x1) != 0) {
      widget.setFlag(32, true);
    }
    widget.updateLayout();
    return widget;
  }
  
  private String currentChar(String chars)
  {
    // With "abc" and cycleIndex 3 this wraps and returns "a".
    if (this.cycleIndex >= chars.length()) {
      this.cycleIndex = 0;
    }
    return chars.substring(this.cycleIndex, this.cycleIndex + 1);
  }
  
  private String mask(String text)
  {
    if (this.maskText == null) {
      this.maskText = "*";
    }
    int maskLength = this.maskText.length();
    int textLength = text.length();
    String ret;
    // The cached row of stars grows to the text length and is cut back by substring: 3 chars from
    // "*" make "***", and a later 2-char text gives "**".
    if (maskLength > textLength) {
      ret = this.maskText.substring(0, textLength);
    } else {
      if (maskLength < textLength)
      {
        StringBuffer newMask = Draw.appendString(null, this.maskText);
        for (int i = textLength - maskLength; i > 0; i--) {
          Draw.appendString(newMask, "*");
        }
        this.maskText = newMask.toString();
      }
      ret = this.maskText;
    }
    return ret;
  }
  
  @Override
  public void handleInput(int action, int code, int x, int y)
  {
    refreshPending();
    // After more than a second without input the cycle restarts, so the next press starts at the
    // key's first character.
    if (System.currentTimeMillis() - this.lastActivity > 1000L)
    {
      this.lastActivity = System.currentTimeMillis();
      this.cycleIndex = 0;
      this.lastKey = "";
    }
    if (!this.lastKey.equals("")) {
      this.frame = 0;
    }
    String s = this.text.toString();
    // Keys at keyCodes 7 and 45 discard a pending character first; with none pending they delete
    // the character before the cursor, so "abcd" with cursor 2 becomes "acd" with cursor 1.
    if ((code == Strings.keyCodes[7]) || (code == Strings.keyCodes[45]))
    {
      this.lastKey = "";
      this.cycleIndex = 0;
      if (!this.pendingText.equals("")) {
        this.pendingText = "";
      } else {
        int txtlen = this.text.length();
        if (txtlen > 0)
        {
          if (this.cursor < 1) {
            return;
          }
          if (this.cursor > s.length()) {
            this.cursor = s.length();
          }
          StringBuffer buffer = null;
          buffer = Draw.appendString(buffer, s.substring(0, this.cursor - 1));
          if (this.cursor != txtlen) {
            buffer = Draw.appendString(buffer, s.substring(this.cursor, txtlen));
          }
          this.text = new StringBuffer("");
          this.text.append(buffer.toString());
          this.cursor -= 1;
        }
      }
      if (this.cursor < 0) {
        this.cursor = 0;
      }
    }
    else if ((code == Strings.keyCodes[6]) && (GameScreen.lastKeyCode != Strings.keyCodes[14]))
    {
      if (this.listener != null) {
        this.listener.onEvent(4, this);
      }
    }
    else if (code == Strings.keyCodes[2])
    {
      // Shows the cursor solid and zeroes lastKeyTime so any pending character is inserted before
      // the cursor moves.
      this.lastPressTime = System.currentTimeMillis();
      this.frame = 0;
      this.lastKeyTime = 0L;
      if (this.cursor < 0) {
        this.cursor = 0;
      }
      if (this.cursor > s.length()) {
        this.cursor = s.length();
      }
      commitPending();
      this.cursor = Math.max(this.cursor - 1, 0);
    }
    else if (code == Strings.keyCodes[3])
    {
      this.lastPressTime = System.currentTimeMillis();
      this.frame = 0;
      this.lastKeyTime = 0L;
      if (this.cursor < 0) {
        this.cursor = 0;
      }
      if (this.cursor > s.length()) {
        this.cursor = s.length();
      }
      commitPending();
      // No upper clamp here; a cursor past the end is cut back on the next key or in paint.
      this.cursor += 1;
    }
  }
  
  public void setText(String s)
  {
    this.text = null;
    this.cursor = s.length();
    this.text = new StringBuffer("");
    this.text.append(s);
  }
  
  @Override
  public void paint(javax.microedition.lcdui.Graphics g)
  {
    super.paint(g);
    // offsetY centres one text line: height 20 with a line height of 14 gives 3.
    int yoff = (this.attributes & 0x10) != 0 ? 0 : scrollOffsetOf(this.owner);
    int tmpY = this.y - yoff;
    int verticalGap = this.height - Strings.lineHeight;
    int offsetY = verticalGap >> 1;
    String drawStr = this.text.toString();
    if (this.config[1] == 4) {
      drawStr = mask(drawStr);
    }
    if (isActive())
    {
      Draw.drawRaisedBox(g, this.x, tmpY, this.width, this.height, 16777215, 0, Strings.paletteColors[1]);
      // The pending character is placed where commitPending would insert it, so the preview
      // matches the result.
      if (this.cursor == 0) {
        drawStr = new StringBuffer().append(this.pendingText).append(drawStr).toString();
      } else if ((this.cursor >= 1) && (this.cursor < this.text.length()) && (!this.pendingText.equals(""))) {
        drawStr = new StringBuffer().append(drawStr.substring(0, this.cursor)).append(this.pendingText).append(drawStr.substring(this.cursor, drawStr.length())).toString();
      } else if (this.cursor >= this.text.toString().length()) {
        drawStr = new StringBuffer().append(drawStr).append(this.pendingText).toString();
      }
      int curOff = 0;
      // Cursor x is the summed width of the first cursor + pendingText.length() drawn characters;
      // a cursor beyond the drawn string is cut back to its length.
      for (int i = 0; i < this.cursor + this.pendingText.length(); i++)
      {
        if (drawStr.length() > i) {
          curOff += this.font.charWidth(drawStr.charAt(i));
        } else {
          this.cursor = drawStr.length();
        }
      }
      if (curOff < this.width) {
        g.drawString(this.cursorFrames[this.frame], this.x + 1 + curOff, tmpY + offsetY, 0);
      }
      tickFrame();
    }
    else
    {
      Draw.drawRaisedBox(g, this.x, tmpY, this.width, this.height, 13552590, 0, Strings.paletteColors[1]);
    }
    // Clipping to the box cuts text longer than the field at its edge.
    g.setClip(this.x, tmpY, this.width + 1, this.height + 1);
    g.setColor(0);
    g.drawString(drawStr, this.x + 2, tmpY + offsetY, 0);
    Draw.resetClip(g);
  }
  
  public void setMode(int mode)
  {
    this.config[1] = mode;
  }
  
  private void tickFrame()
  {
    // Flips frame at most every 100 ms, alternating the cursor between "|" and an empty string.
    if (System.currentTimeMillis() - this.lastPressTime >= 100L)
    {
      this.lastPressTime = System.currentTimeMillis();
      this.frame = ((byte)(this.frame + 1));
      if (this.frame > 1) {
        this.frame = 0;
      }
    }
  }
  
  public void setMaxSize(int maxSize)
  {
    this.config[0] = maxSize;
  }
  
  private void refreshPending()
  {
    // Digits are taken only while the text is below the maximum, keyCodes 9 to 18 mapping to
    // digits 0 to 9; when full, a pending character is dropped.
    if (this.config[0] > this.text.length()) {
      for (int i = 0; i < 10; i++) {
        if (GameScreen.lastKeyCode == Strings.keyCodes[(i + 9)]) {
          handleKey(i, true);
        }
      }
      commitPending();
    } else {
      this.pendingText = "";
    }
  }
  
  /**
   * Maps mode 1 to 2 and mode 4 to 65536; any other mode gives 0.
   */
  public static int modeToFlag(int mode)
  {
    int result = 0;
    switch (mode)
    {
    case 2: 
    case 3: 
      break;
    case 1: 
      result = 2;
      break;
    case 4: 
      result = 65536;
    }
    return result;
  }
  
  @Override
  public int resolveKey(int code)
  {
    int action = -1;
    // keyCodes 2 leaves through anchorLeft only with the cursor at 0, keyCodes 3 through anchorTop
    // only at the text end; keys 4 and 5 need just their anchor set.
    if ((code == Strings.keyCodes[2]) && (this.anchorLeft != -1) && (this.cursor <= 0)) {
      action = this.anchorLeft;
    } else if ((code == Strings.keyCodes[3]) && (this.anchorTop != -1) && (this.cursor >= this.text.length())) {
      action = this.anchorTop;
    } else if ((code == Strings.keyCodes[4]) && (this.anchorRight != -1)) {
      action = this.anchorRight;
    } else if ((code == Strings.keyCodes[5]) && (this.anchorBottom != -1)) {
      action = this.anchorBottom;
    }
    if ((action != -1) && (!this.pendingText.equals("")))
    {
      this.lastKeyTime = 0L;
      commitPending();
    }
    return action;
  }
  
  /**
   * Commits the pending character at the cursor whatever its timing, so calling it changes the
   * text.
   */
  @Override
  public String getText()
  {
    this.lastKeyTime = 0L;
    commitPending();
    return this.text.toString();
  }
  
  public int getMaxSize()
  {
    return this.config[0];
  }
  
  // inserts the pending multi-tap character once the key has been idle for a second
  private boolean commitPending()
  {
    if (System.currentTimeMillis() - this.lastKeyTime > 1000L)
    {
      if (this.pendingText.equals("")) {
        return false;
      }
      String text = this.text.toString();
      String finalText = "";
      // Cursor 0 prepends, inside the text splices, at or past the end appends; "abd" with cursor
      // 2 and pending "c" becomes "abcd" with cursor 3.
      if (this.cursor == 0) {
        finalText = new StringBuffer().append(this.pendingText).append(text).toString();
      } else if ((this.cursor >= 1) && (this.cursor < text.length())) {
        finalText = new StringBuffer().append(text.substring(0, this.cursor)).append(this.pendingText).append(text.substring(this.cursor, text.length())).toString();
      } else {
        finalText = new StringBuffer().append(text).append(this.pendingText).toString();
      }
      this.cursor += 1;
      this.text = new StringBuffer(finalText);
      this.pendingText = "";
      this.cycleIndex = 0;
      this.lastKey = "";
      this.lastActivity = System.currentTimeMillis();
      return true;
    }
    return false;
  }
  
  private void handleKey(int key, boolean preset)
  {
    this.lastActivity = System.currentTimeMillis();
    if (this.config[1] == 1)
    {
      // Mode 1 inserts the digit at once, with the position clamped to the text length.
      this.text.insert(Math.min(this.cursor, this.text.length()), key);
      this.cursor += 1;
    }
    else if ((this.config[1] == 2) || (this.config[1] == 4))
    {
      // When the cycle reaches the character just offered, as with a one-character entry wrapping
      // back to itself, it is committed at once.
      if (this.lastKey.equals(currentChar(Strings.digitLetterMap[key])))
      {
        this.lastKeyTime = 0L;
        this.pendingText = currentChar(Strings.digitLetterMap[key]);
        commitPending();
      }
      else
      {
        // A different key commits the previous key's pending character and restarts the cycle.
        if (this.config[2] != key)
        {
          this.config[2] = key;
          this.lastKeyTime = 0L;
          commitPending();
          this.cycleIndex = 0;
        }
        String newChar = currentChar(Strings.digitLetterMap[key]);
        this.pendingText = newChar;
        this.lastKey = newChar;
        this.cycleIndex = ((byte)(this.cycleIndex + 1));
        this.lastKeyTime = System.currentTimeMillis();
      }
    }
  }
  
  public int getIntValue()
  {
    int result = -1;
    // Returns -1 when mode bit 0x1 is clear or the text is empty; otherwise the text goes to
    // Integer.parseInt.
    if ((this.config[1] & 0x1) != 0)
    {
      String value = this.text.toString();
      if (value.compareTo("") != 0) {
        result = Integer.parseInt(value);
      }
    }
    return result;
  }
  
  public int getMode()
  {
    return this.config[1];
  }
}
