/*
 * Turns a markup string into a list of RecordEntry items (text runs, icons, sprites, colour
 * changes and line breaks), wraps them to a width, then paints them and maps focus and touches
 * back to selectable entries. parse tokenises the markup into items, and layoutItems rebuilds that
 * list through the static lines vector with line-break entries inserted. paint and hitTest then
 * walk the result line by line. Selection state is static and shared by every instance: ids come
 * from minId and maxId, link indexes from nextId and skipCount, and paint and hitTest publish the
 * focused entry through selectedValue, focusY and focusAlign. font, lineHeight and iconSize come
 * from initStatics, which runs at class load.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichText {
   /**
    * Scratch list that layoutItems fills and then hands over as items; parse replaces it, and it
    * is null again once layout finishes, so only one layout can be in progress at a time.
    */
   public static Vector lines;
   /**
    * Wrap width given to parse; also the width of the full-line highlight bar.
    */
   private int width;
   /**
    * Width already used on the line being built during layout.
    */
   private int lineWidth;
   /**
    * Equals the number of line-break entries times lineHeight; paint uses it to skip text lying
    * wholly above the clip.
    */
   private int totalHeight;
   public static int iconSize;
   public static Font font;
   private static int charWidth;
   public static int lineHeight;
   /**
    * Next link index handed out when links are numbered without renumbering; paint also overwrites
    * it with the focused link's stored index.
    */
   public static long nextId;
   /**
    * setFocusId accepts ids from minId up to but not including maxId; maxId grows as new
    * selectable entries are numbered, and renumbered text lowers minId.
    */
   public static int minId;
   public static int maxId;
   /**
    * Zero-based id of the focused entry, compared with count - 1 of each selectable entry.
    */
   public static int focusId;
   /**
    * Line top y and kind code from mapItemType of the focused entry, as found by the last paint or
    * hitTest.
    */
   public static int focusY;
   public static int focusAlign;
   private Vector items;
   /**
    * Set when paint meets the focused link and cleared at the next non-focused link, so it stays
    * set for the entries in between.
    */
   boolean highlighted = false;
   /**
    * Set to 2 when a focused icon is painted and lowered by each colour-change entry, so the
    * highlight box lasts until the second colour change.
    */
   byte highlightTicks = 0;
   /**
    * Link-index base for renumbered text; skipMarkup lowers it by the number of links so that
    * prepended links take the indexes just below the old base.
    */
   public static int skipCount;
   /**
    * Value of the focused entry: an icon's code as a decimal string, or a link's label.
    */
   public static String selectedValue;

   /**
    * Maps icon types to the code stored in focusAlign: 12 gives 3, 0 gives 1, 8 gives 2, and
    * anything else gives 0.
    */
   private byte mapItemType(int type) {
      return (byte)(type == 12?3:(type == 0?1:(type == 8?2:0)));
   }

   /**
    * An id outside minId to maxId - 1 leaves the focus unchanged; the result is maxId whether or
    * not the focus moved.
    */
   public static int setFocusId(int id) {
      if(id >= minId && id < maxId) {
         focusId = id;
      }

      return maxId;
   }

   /**
    * parse also lays the text out, so the returned object is ready to paint.
    */
   public static RichText create(String text, int width, boolean selectable, boolean renumber) {
      RichText richText;
      (richText = new RichText()).parse(text, width, selectable, renumber);
      return richText;
   }

   public static String getSelectedValue() {
      return selectedValue;
   }

   /**
    * Clears focus and numbering only; selectedValue, focusY and focusAlign keep their last values.
    */
   public static void reset() {
      focusId = 0;
      maxId = minId = 0;
      nextId = 0L;
      skipCount = 0;
   }

   /**
    * Any parse failure, including null or empty text, gives false; a leading minus sign is
    * accepted.
    */
   public static boolean isLong(String text) {
      boolean valid;
      try {
         Long.parseLong(text);
         valid = true;
      } catch (Exception e) {
         valid = false;
      }

      return valid;
   }

   public static boolean isInteger(String text) {
      boolean valid;
      try {
         Integer.parseInt(text);
         valid = true;
      } catch (Exception e) {
         valid = false;
      }

      return valid;
   }

   /**
    * Creates the shared lines vector only if none exists; parse replaces it anyway.
    */
   public RichText() {
      this.items = new Vector(1);
      if(lines == null) {
         lines = new Vector(1);
      }

   }

   /**
    * Mixes color with Strings.bannerColor by fade; every text run and colour change goes through
    * it, so the whole block fades together.
    */
   private int colorAt(int color, int fade) {
      return Draw.blendColor(Strings.bannerColor, color, fade, 2);
   }

   // Adds a text run to the current line, wrapping it onto new lines when it does not fit.
   private void addSegment(String text, int available, Font textFont, int code, String label, int count, int timestamp, byte flags) {
      if(text != null) {
         int index;
         // Fast path when the whole run fits, that is when lineWidth plus its width is at most
         // width.
         if(this.lineWidth + textFont.stringWidth(text) > this.width) {
            int length = text.length();

            // Finds the first prefix whose width reaches the space left, so index characters stay
            // on this line. Example: available 30 and characters 8 wide give prefixes of 8, 16, 24
            // and then 32, so index is 3 and three characters are kept.
            for(index = 0; index < length; ++index) {
               if(textFont.substringWidth(text, 0, index + 1) >= available) {
                  // Not even one character fits in the space left, so the whole run moves to a
                  // fresh line with the full width; the moved run gets count 0 and flags 0.
                  if(index == 0) {
                     lines.addElement(new RecordEntry((byte)5, 0, 0L, 0, (byte)0));
                     this.totalHeight += lineHeight;
                     this.lineWidth = 0;
                     this.addSegment(text, this.width, textFont, code, label, 0, timestamp, (byte)0);
                     return;
                  }

                  // The head keeps the caller's label, count and flags, while the recursive tail
                  // gets count 0 and flags 0, so only the head carries the link id and link flag.
                  lines.addElement(new RecordEntry(text.substring(0, index), 0, label, count, timestamp, flags));
                  lines.addElement(new RecordEntry((byte)5, 0, 0L, 0, (byte)0));
                  this.totalHeight += lineHeight;
                  this.lineWidth = 0;
                  if(index < text.length()) {
                     this.addSegment(text.substring(index, text.length()), this.width, textFont, code, label, 0, timestamp, (byte)0);
                  }
                  break;
               }
            }
         } else {
            // lineWidth advances only here; after a split it is reset to 0, and the recursive call
            // counts the tail.
            this.lineWidth += textFont.stringWidth(text);
            lines.addElement(new RecordEntry(text, 0, label, count, timestamp, flags));
         }
      }
   }

   // Walks the markup without building entries and rewinds the id counters by the number of selectable entries found.
   private void skipMarkup(String text, boolean selectable) {
      // idCount counts every entry that parse would give an id when selectable; linkCount counts
      // only links, which also take a link index.
      int idCount = 0;
      int linkCount = 0;

      while(true) {
         int starIndex = text.indexOf("*");
         int hashIndex = text.indexOf("#(");
         if(starIndex == -1 && hashIndex == -1) {
            minId -= idCount;
            skipCount -= linkCount;
            return;
         }

         // A '*' wins ties and is taken whenever no '#(' remains, matching how parse chooses its
         // branch.
         if(starIndex <= hashIndex && starIndex != -1 || hashIndex == -1) {
            String rest = text;
            int close;
            if(starIndex > 0) {
               rest = text.substring(starIndex, text.length());
            }

            int star = rest.indexOf("*");
            // A '*' as the last character ends the scan; the counts found so far are still
            // subtracted below.
            if(star + 1 >= rest.length()) {
               break;
            }

            close = rest.indexOf(")");
            // Not a link: parse turns '*' and the next character into a colour or literal entry,
            // so two characters are skipped.
            if(rest.charAt(star + 1) != '(' || rest.indexOf("(") >= close) {
               text = rest.substring(2, rest.length());
            } else if(selectable) {
               // A selectable link runs to its '+', the same end that parse uses.
               text = rest.substring(rest.indexOf("+") + 1, rest.length());
               ++linkCount;
               ++idCount;
            } else {
               text = rest.substring(close + 1, rest.length());
            }
         } else {
            String rest = text;
            if(hashIndex > 0) {
               rest = text.substring(hashIndex, text.length());
            }

            int open = rest.indexOf("#(");
            int close = rest.indexOf(")");
            int comma = rest.indexOf(",");
            // Same validity test as parse; an invalid '#(' is skipped one character at a time.
            if(comma > open + 2 && close > comma + 2 && isLong(rest.substring(open + 2, comma)) && isLong(rest.substring(comma + 1, close - 1))) {
               // "p" and capital-letter icons are never given an id in parse, so they are not
               // counted here either.
               if(selectable && rest.charAt(close - 1) != 'p' && (rest.charAt(close - 1) < 'A' || rest.charAt(close - 1) > 'Z')) {
                  text = rest.substring(close + 1, rest.length());
                  ++idCount;
               } else {
                  text = rest.substring(close + 1, rest.length());
               }
            } else {
               text = rest.substring(1, rest.length());
            }
         }
      }

      // Example: minId 10 and three selectable entries leave minId at 7, and parse then numbers
      // them 8, 9 and 10.
      minId -= idCount;
      skipCount -= linkCount;
   }

   // Splits the markup into entries: "#(a,bX)" icons, "*(text)code|label+" links, "*N" colour changes and plain text.
   public void parse(String text, int width, boolean selectable, boolean renumber) {
      // Renumbering first lowers minId and skipCount, so this text's ids and link indexes fall
      // just below those already handed out.
      if(renumber) {
         this.skipMarkup(text, true);
      }

      this.width = width;
      // Fresh scratch vector for layoutItems; items is emptied so that reparsing an instance
      // starts clean.
      lines = new Vector(1);
      this.items.removeAllElements();
      // Offsets from the lowered minId and skipCount, counted up as renumbered entries are made.
      int linkOffset = 0;
      int idOffset = 0;

      while(true) {
         int starIndex = text.indexOf("*");
         int hashIndex = text.indexOf("#(");
         if(starIndex == -1 && hashIndex == -1) {
            // Plain text after the last marker becomes one text entry; an empty remainder adds
            // nothing.
            if(text.length() > 0) {
               this.items.addElement(new RecordEntry(text.substring(0, text.length()), 0, "", 0, 0, (byte)0));
            }
            break;
         }

         // The earlier marker is handled first; any text before it becomes its own text entry.
         if((starIndex > hashIndex || starIndex == -1) && hashIndex != -1) {
            String rest = text;
            if(hashIndex > 0) {
               this.items.addElement(new RecordEntry(text.substring(0, hashIndex), 0, "", 0, 0, (byte)0));
               rest = text.substring(hashIndex, text.length());
            }

            int open = rest.indexOf("#(");
            int close = rest.indexOf(")");
            int comma = rest.indexOf(",");
            // Accepts only '#(number,numberK)' with one kind character K before ')', at least one
            // character on each side of the comma, and both numbers parsing as long. Example:
            // '#(5,3r)' gives first 5, second 3 and kind 'r'. Anything else emits a lone '#' as
            // text and rescans from the next character.
            if(comma <= open + 2 || close <= comma + 2 || !isLong(rest.substring(open + 2, comma)) || !isLong(rest.substring(comma + 1, close - 1))) {
               this.items.addElement(new RecordEntry(rest.substring(open, open + 1), 0, "", 0, 0, (byte)0));
               text = rest.substring(1, rest.length());
               continue;
            }

            char kind = rest.charAt(close - 1);
            long first = Long.parseLong(rest.substring(open + 2, comma));
            long second = Long.parseLong(rest.substring(comma + 1, close - 1));
            byte type;
            int repeat;
            // The kind character selects the type: 'r' gives 12, 'j' gives 8, 'p' gives 9, 'A' to
            // 'Z' give 10, and any other character gives 0.
            if(kind == 'r') {
               type = 12;
               repeat = 1;
            } else if(kind == 'j') {
               type = 8;
               repeat = 1;
            } else if(kind == 'p') {
               type = 9;
               // 'p' sprites reduce the first number modulo 23 and take a fixed second value,
               // which lays out 16 wide through code / 100 % 100.
               first %= 23L;
               repeat = 1;
               second = 4491616L;
            } else if('A' <= kind && kind <= 'Z') {
               type = 10;
               // A capital letter repeats the entry: 'A' adds it once and 'C' three times, and
               // layout places each copy separately.
               repeat = kind - 'A' + 1;
            } else {
               type = 0;
               repeat = 1;
            }

            int id = 0;
            byte flags = 0;
            // Types 9 and 10 never get an id or selectable flag 2; every other icon does when
            // selectable.
            if(selectable && type != 9 && type != 10) {
               flags = 2;
               // Renumbered ids count up from the lowered minId; otherwise each new id is one past
               // maxId, so after reset ids start at 1.
               if(renumber) {
                  ++idOffset;
                  id = minId + idOffset;
               } else {
                  id = ++maxId;
               }
            }

            for(int n = 0; n < repeat; ++n) {
               this.items.addElement(new RecordEntry(type, id, first, (int)second, flags));
            }

            text = rest.substring(close + 1, rest.length());
         } else if((starIndex < hashIndex || hashIndex == -1) && starIndex != -1) {
            String rest = text;
            if(starIndex > 0) {
               this.items.addElement(new RecordEntry(text.substring(0, starIndex), 0, "", 0, 0, (byte)0));
               rest = text.substring(starIndex, text.length());
            }

            int star = rest.indexOf("*");
            // A '*' as the last character ends parsing and is dropped.
            if(star + 1 >= rest.length()) {
               break;
            }

            int close = rest.indexOf(")");
            char marker = rest.charAt(star + 1);
            // A link needs '*(' with the first '(' before the first ')'.
            if(marker == '(' && rest.indexOf("(") < close) {
               if(selectable) {
                  int id;
                  int linkIndex;
                  if(renumber) {
                     ++idOffset;
                     id = minId + idOffset;
                     linkIndex = skipCount + linkOffset;
                     ++linkOffset;
                  } else {
                     id = ++maxId;
                     linkIndex = (int)(nextId++);
                  }

                  // Reads 'code|label+' after ')'. Example: '*(Buy)5|shop+' gives text 'Buy',
                  // value 5 and label 'shop', with link flag 4. A missing '|' or '+', or a
                  // non-numeric value, throws from substring or parseInt and aborts parse.
                  int pipe = rest.indexOf("|");
                  int plus = rest.indexOf("+");
                  int value = Integer.parseInt(rest.substring(close + 1, pipe));
                  this.items.addElement(new RecordEntry(rest.substring(star + 2, close), value, rest.substring(pipe + 1, plus), id, linkIndex, (byte)4));
                  text = rest.substring(plus + 1, rest.length());
               } else {
                  this.items.addElement(new RecordEntry(rest.substring(star + 2, close), 0, "", 0, 0, (byte)0));
                  // Without selection the text resumes right after ')', so anything that follows
                  // is parsed as ordinary text.
                  text = rest.substring(close + 1, rest.length());
               }
            } else {
               if(marker == 'a' || marker == 'b') {
                  // 'a' and 'b' select palette entries 10 and 11, and a digit selects 0 to 9; any
                  // other character after '*' is kept as two characters of text.
                  this.items.addElement(new RecordEntry((byte)2, 0, (byte)(marker - 'a' + 10), 0, (byte)0));
               } else if(Character.isDigit(marker)) {
                  this.items.addElement(new RecordEntry((byte)2, 0, Byte.parseByte(rest.substring(star + 1, star + 2)), 0, (byte)0));
               } else {
                  this.items.addElement(new RecordEntry(rest.substring(star, star + 2), 0, "", 0, 0, (byte)0));
               }

               text = rest.substring(2, rest.length());
            }
         }
      }

      // Layout replaces items with the wrapped list, so every later call sees the line-break
      // entries.
      this.layoutItems();
   }

   /**
    * Draws the zone picture for the entry's timestamp; an exception only skips this icon, and the
    * paint loop goes on.
    */
   private void drawIcon(Graphics g, RecordEntry entry, int x, int y, int anchor) {
      try {
         Subscriber.zoneFor((int)entry.timestamp, true).draw(g, x, y, anchor);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Builds the sprite from the entry's code and timestamp; failures are ignored, as in drawIcon.
    */
   private void drawSprite(Graphics g, RecordEntry entry, int x, int y, int anchor) {
      try {
         new Resources(entry.code, (int)entry.timestamp).draw(g, x, y, anchor);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * A focused link starting the line gets a bar the full text width; otherwise, while
    * highlightTicks is positive, the item gets a box two wider and three taller. An itemWidth of
    * 0, as sprites pass, allows only the bar.
    */
   private void drawHighlight(Graphics g, boolean focused, int x, int y, int itemWidth, int left) {
      g.setColor(16754246);
      if(this.highlighted && focused && x == left) {
         g.fillRect(x - 1, y - 1, this.width, lineHeight);
      } else if(this.highlightTicks > 0 && focused && itemWidth > 0) {
         g.fillRect(x - 1, y - 1, itemWidth + 2, lineHeight + 3);
      }
   }

   public static int getFocusId() {
      return focusId;
   }

   public static void clearFocusY() {
      focusY = 0;
   }

   public static int getFocusY() {
      return focusY;
   }

   public static int getFocusAlign() {
      return focusAlign;
   }

   // Returns the id of a selectable entry, -999 when none matches and -888 when only other icons were found.
   public int findEntryId(int kind, int position) {
      int size = this.items.size();
      int iconCount = 0;

      for(int index = 0; index < size; ++index) {
         RecordEntry entry = (RecordEntry)this.items.elementAt(index);
         switch(entry.type) {
         case 0:
         case 8:
         case 12:
            // Example: position 1 over a plain icon followed by a selectable one returns the
            // second icon's id; were the second not selectable, the result would be -888.
            if(kind == -1 && iconCount == position && (entry.flags & 2) != 0) {
               return entry.count - 1;
            }

            ++iconCount;
            break;
         case 1:
            if(entry.type == kind && (entry.flags & 4) != 0) {
               return entry.count - 1;
            }
            break;
         default:
            break;
         }
      }

      int result;
      if(kind == -1) {
         if(iconCount == 0) {
            result = -999;
         } else {
            result = -888;
         }
      } else {
         result = -999;
      }

      return result;
   }

   /**
    * Sums widths up to the first line-break entry, so after layout it measures only the first
    * line: font width for text, iconSize for icons, and code / 100 % 100 for sprites.
    */
   public int measureFirstLine() {
      int total = 0;

      for(int index = 0; index < this.items.size(); ++index) {
         RecordEntry entry = (RecordEntry)this.items.elementAt(index);
         switch(entry.type) {
         case 0:
         case 8:
         case 12:
            total += iconSize;
            break;
         case 1:
            // Falls through into the cases without width, so text adds only its own width.
            total += font.stringWidth(entry.name);
         case 2:
         case 3:
         case 4:
         case 6:
         case 7:
         case 11:
            break;
         case 5:
            return total;
         case 9:
         case 10:
            total += entry.code / 100 % 100;
         }
      }

      return total;
   }

   // Breaks the parsed entries into lines that fit the width; line breaks are entries of type 5.
   private void layoutItems() {
      this.lineWidth = 0;
      this.totalHeight = 0;
      int size = this.items.size();

      for(int index = 0; index < size; ++index) {
         RecordEntry entry = (RecordEntry)this.items.elementAt(index);
         switch(entry.type) {
         case 0:
         case 8:
         case 9:
         case 10:
         case 12: {
            // Sprites take their width from code / 100 % 100; for example, code 1234 gives 12.
            int itemWidth = iconSize;
            if(entry.type == 9 || entry.type == 10) {
               itemWidth = entry.code / 100 % 100;
            }

            // An icon that doesn't fit starts a new line first; an icon wider than width still
            // goes on a line by itself.
            if(this.width - this.lineWidth < itemWidth) {
               lines.addElement(new RecordEntry((byte)5, 0, 0L, 0, (byte)0));
               this.totalHeight += lineHeight;
               this.lineWidth = 0;
            }

            this.lineWidth += itemWidth;
            lines.addElement(entry);
            break;
         }
         case 1:
            // Text wraps using only the space left on the current line.
            this.addSegment(entry.name, this.width - this.lineWidth, font, entry.code, entry.label, entry.count, (int)entry.timestamp, entry.flags);
            break;
         // Colour, alignment and other entries take no width and pass through unchanged.
         default:
            lines.addElement(entry);
            break;
         }
      }

      // The closing break counts the last line, so totalHeight equals the number of breaks times
      // lineHeight.
      this.totalHeight += lineHeight;
      lines.addElement(new RecordEntry((byte)5, 0, 0L, 0, (byte)0));
      // The wrapped list becomes items, and the static scratch slot is cleared.
      this.items = lines;
      lines = null;
   }

   public int paint(Graphics g, int left, int top, int areaWidth, int anchor, boolean focused, int fade, int clipTop) {
      // Returns the bottom at once when the text ends above y 0 or above clipTop; otherwise
      // returns the y reached, stopping early once a line passes the screen height.
      int bottom = top + this.totalHeight;
      if(bottom < 0) {
         return bottom;
      } else if(bottom >= clipTop) {
         long align = 0L;
         // Starts in palette colour 0; each colour entry changes the colour for everything after
         // it.
         g.setColor(this.colorAt(Strings.paletteColors[0], fade));
         int size = this.items.size();
         int x = left;
         int y = top;

         for(int index = 0; index < size; ++index) {
            RecordEntry entry = (RecordEntry)this.items.elementAt(index);
            switch(entry.type) {
            case 0:
            case 8:
            case 12: {
               // A focused selectable icon publishes its code, y and kind and starts the
               // highlight. Example: icon, '*1', text, '*0': the icon and the text both get the
               // box, and the second colour change ends it.
               if((entry.flags & 2) != 0 && entry.count - 1 == focusId) {
                  this.highlightTicks = 2;
                  selectedValue = Integer.toString(entry.code);
                  focusY = y;
                  focusAlign = this.mapItemType(entry.type);
               }

               this.drawHighlight(g, focused, x, y, iconSize, left);
               this.drawIcon(g, entry, x, y, anchor);
               int color = g.getColor();
               x += iconSize;
               g.setColor(color);
               break;
            }
            case 1: {
               int textWidth = font.stringWidth(entry.name);
               int textX;
               // Alignment 2, taken from a type 4 entry, centres each text run in areaWidth; x
               // still advances as if left-aligned.
               if(align == 2L) {
                  textX = left + (areaWidth - textWidth >> 1);
               } else {
                  textX = x;
               }

               int color = g.getColor();
               // Only link entries change highlighted, so later text runs that start a line, such
               // as a wrapped link's tail, keep the last link's state.
               if((entry.flags & 4) != 0) {
                  if(entry.count - 1 == focusId) {
                     this.highlighted = true;
                     selectedValue = entry.label;
                     // The focused link's stored link index is copied into nextId, which
                     // getRemaining reads.
                     nextId = entry.timestamp;
                     focusY = y;
                     focusAlign = 0;
                  } else {
                     this.highlighted = false;
                  }
               }

               this.drawHighlight(g, focused, textX, y, textWidth, left);
               // Drawn one pixel up and to the left and faded; the colour is saved first because
               // drawHighlight changes it.
               Draw.drawShadowText(g, entry.name, textX - 1, y - 1, this.colorAt(color, fade), 0);
               g.setColor(color);
               x += font.stringWidth(entry.name);
               break;
            }
            case 2:
               if(this.highlightTicks > 0) {
                  --this.highlightTicks;
               }

               g.setColor(this.colorAt(Strings.paletteColors[(int)entry.timestamp], fade));
               break;
            case 4:
               align = entry.timestamp;
               break;
            case 5:
               // Each line break moves down one lineHeight and back to left.
               y += lineHeight;
               if(y > GameScreen.screenHeight) {
                  return y;
               }

               x = left;
               break;
            case 9:
            case 10:
               // Sprites pass width 0, so only a full-line bar can cover them.
               this.drawHighlight(g, focused, x, y, 0, left);
               this.drawSprite(g, entry, x, y, anchor);
               x += entry.code / 100 % 100;
               break;
            default:
               break;
            }
         }

         return y;
      } else {
         return bottom;
      }
   }

   public int getWidth() {
      return this.width;
   }

   /**
    * After renumbering lowers skipCount by n, the result grows by n.
    */
   public static int getRemaining() {
      return (int)nextId - skipCount;
   }

   /**
    * Needs Strings.font to be set first, since stringWidth and getBaselinePosition are called on
    * it; line height is the baseline plus two.
    */
   public static void initStatics() {
      iconSize = 16;
      font = Strings.font;
      charWidth = font.stringWidth("A");
      lineHeight = font.getBaselinePosition() + 2;
      focusY = 0;
      skipCount = 0;
      nextId = 0L;
      selectedValue = "";
   }

   /**
    * After layout this equals the number of lines, including the last one.
    */
   public int countLines() {
      int size = this.items.size();
      int count = 0;

      for(int index = 0; index < size; ++index) {
         if(((RecordEntry)this.items.elementAt(index)).type == 5) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Keeps only the last count lines: scanning backwards, found reaches count at the (count +
    * 1)-th break from the end, and everything up to and including that break is removed. Example:
    * five lines and count 2 keep two; with fewer than count + 1 lines nothing changes, and count 0
    * removes all.
    */
   public void dropLines(int count) {
      int found = -1;

      for(int index = this.items.size() - 1; index >= 0; --index) {
         if(((RecordEntry)this.items.elementAt(index)).type == 5) {
            if(++found >= count) {
               this.totalHeight = lineHeight * count;

               // Removes index + 1 entries from the front; index ends at -1, so the outer loop
               // stops too.
               while(index >= 0) {
                  this.items.removeElementAt(0);
                  --index;
               }
            }
         }
      }

   }

   public int getTotalHeight() {
      return this.totalHeight;
   }

   // Returns the bottom y of the text, or -999 / -888 when a selectable entry was hit or is focused.
   public int hitTest(int left, int top, int touchX, int touchY) {
      RecordEntry entry = null;
      int result;
      // When both touch coordinates equal GameScreen.defaultX and defaultY, the call only reports
      // whether the focused entry lies here. A real touch below the text returns its bottom.
      if(touchY != GameScreen.defaultY && this.totalHeight + top < touchY) {
         result = top + this.totalHeight;
      } else {
         int size = this.items.size();
         int x = left;

         for(int index = 0; index < size; ++index) {
            entry = (RecordEntry)this.items.elementAt(index);
            int nextX = x;
            switch(entry.type) {
            case 0:
            case 8:
            case 12: {
               int right = x + iconSize;
               // The icon spans x to x + iconSize across the band from top to top + lineHeight; a
               // tap there focuses it even without the selectable flag.
               if(touchX != GameScreen.defaultX && touchX >= right - iconSize && touchX <= right && touchY >= top && touchY <= lineHeight + top) {
                  setFocusId(entry.count - 1);
                  selectedValue = Integer.toString(entry.code);
                  focusY = top;
                  focusAlign = this.mapItemType(entry.type);
                  return -999;
               }

               nextX = right;
               // With no touch, a focused selectable icon here answers -999 and records its line
               // y.
               if(entry.count - 1 == focusId && (entry.flags & 2) != 0) {
                  focusY = top;
                  focusAlign = this.mapItemType(entry.type);
                  if(touchX == GameScreen.defaultX && touchY == GameScreen.defaultY) {
                     return -999;
                  }
               }
               break;
            }
            case 1: {
               int textWidth = font.stringWidth(entry.name);
               int right = x + textWidth;
               // With no touch the focused link answers -888; a tap on the focused link itself
               // produces no result here.
               if(entry.count - 1 == focusId && (entry.flags & 4) != 0) {
                  focusY = top;
                  focusAlign = 0;
                  if(touchX == GameScreen.defaultX && touchY == GameScreen.defaultY) {
                     return -888;
                  }
               } else if(touchX != GameScreen.defaultX && touchX >= right - textWidth && touchX <= right && touchY >= top && touchY <= lineHeight + top) {
                  // Look back past the colour change for the icon this text belongs to.
                  boolean pastColor = false;
                  int lineY = top;

                  // Before the colour change, only line breaks are tracked; after it, a plain type
                  // 0 icon is focused with its line's y, a break moves up a line, and anything
                  // else ends the search.
                  for(int back = index; back > 0; --back) {
                     RecordEntry previous = (RecordEntry)this.items.elementAt(back - 1);
                     if(!pastColor) {
                        if(previous.type == 5) {
                           lineY -= lineHeight;
                        } else if(previous.type == 2) {
                           pastColor = true;
                        }
                     } else {
                        switch(previous.type) {
                        case 0:
                           setFocusId(previous.count - 1);
                           selectedValue = Integer.toString(previous.code);
                           focusY = lineY;
                           focusAlign = this.mapItemType(previous.type);
                           return -999;
                        case 5:
                           lineY -= lineHeight;
                           break;
                        default:
                           back = 0;
                           break;
                        }
                     }
                  }
               }

               x = right;
               continue;
            }
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 11:
               break;
            case 5:
               // top moves down at each break, so after the loop it is the bottom of the text.
               top = lineHeight + top;
               x = left;
               continue;
            case 9:
            case 10:
               x += entry.code / 100 % 100;
               continue;
            default:
               nextX = x;
               break;
            }

            x = nextX;
         }

         result = top;
         // A real tap that hit no icon focuses the second entry in the list, takes its label and
         // answers -999.
         if(touchY != GameScreen.defaultY && touchY <= top && entry != null) {
            setFocusId(((RecordEntry)this.items.elementAt(1)).count - 1);
            selectedValue = ((RecordEntry)this.items.elementAt(1)).label;
            focusY = top;
            focusAlign = 0;
            result = -999;
         }
      }

      return result;
   }

   static {
      // Calls Static.regClass(12) and sets the statics at class load, so font metrics exist before
      // any RichText is built.
      Static.regClass(12);
      initStatics();
   }
}
