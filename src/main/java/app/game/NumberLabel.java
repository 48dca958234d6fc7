/*
 * Draws a number or a short numeric string with one of four bitmap digit fonts that every instance
 * shares. setValue and setText keep the value, the text and its pixel width in step, and widen the
 * widget when the text needs more room. paint places the characters left, centred or right and
 * passes each one to drawChar, which clips one glyph cell out of the font strip. Both constructors
 * load the fonts, set the text and only then read the metrics, so each metric comes from the
 * label's own font.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class NumberLabel extends Widget {
    /**
     * Loaded once, on first construction, and shared by all labels; each label picks entry 0 to 3
     * through fontIndex.
     */
    public static Resources[] fonts;
    private int value;
    private String text;
    private int textWidth;
    private int fontHeight;
    private int glyphWidth;
    /**
     * Font height; drawDigit uses it to grow a label that has a smaller height, so the glyphs are
     * not clipped away.
     */
    private int minHeight;
    private int fontIndex;

    static {
        Static.regClass(36);
        cinitclone();
    }

    public NumberLabel(int x, int y, int fontIndex, int w, int h) {
        super(x, y, w, h);
        this.fontIndex = fontIndex;
        loadFonts();
        // The value field already starts at 0, but setValue treats 0 as a change, so this call
        // still builds the text and its width.
        setValue(0);
        updateMetrics();
    }

    public NumberLabel(int x, int y, int fontIndex, int w, String text) {
        // Height starts at 0 here; drawDigit raises it to the font height on the first draw.
        super(x, y, w, 0);
        this.fontIndex = fontIndex;
        loadFonts();
        setText(text);
        updateMetrics();
    }

    private static int getFontWidth(byte index) {
        return fonts[index].getFrameWidth();
    }

    /**
     * Every character except a comma counts one glyph width, and a comma counts 3 pixels, as
     * drawChar advances for it. For "1,000" with 6-pixel glyphs the width is 4*6+3 = 27.
     */
    private int measureText(String text) {
        int length = text.length();
        int total = 0;

        for (int index = 0; index < length; ++index) {
            if (text.charAt(index) == 44) {
                total += 3;
            } else {
                total += this.getCurrentFontWidth();
            }
        }

        return total;
    }

    private int drawChar(Graphics graphics, char ch, int x, int y) {
        // These are character codes: '+', '-', '/' and '%' map to glyph cells 10 to 13, after the
        // ten digits. Any other character draws nothing and leaves x unchanged.
        if (ch == 43) {
            x = this.drawDigit(graphics, x, y, 10);
        } else if (ch == 45) {
            x = this.drawDigit(graphics, x, y, 11);
        } else if (ch == 47) {
            x = this.drawDigit(graphics, x, y, 12);
        } else if (ch == 37) {
            x = this.drawDigit(graphics, x, y, 13);
        } else if (ch == 44) {
            // A comma has no glyph cell, so the glyph clip is lifted and the comma is drawn as a
            // string 3 pixels higher.
            Draw.resetClip(graphics);
            graphics.setColor(this.color);
            graphics.drawString(",", x, y - 3, 0);
            x += 3;
        } else if (ch >= 48 && ch <= 57) {
            x = this.drawDigit(graphics, x, y, ch - 48);
        }

        return x;
    }

    private int drawDigit(Graphics graphics, int x, int y, int index) {
        if (this.height < this.minHeight) {
            this.height = this.minHeight;
        }

        // The glyph cells sit side by side in one strip. Clipping to one cell and shifting the
        // whole strip left by glyphWidth*index shows only that cell; index 3 at width 6 draws the
        // strip at x-18.
        graphics.setClip(x, y, this.glyphWidth, this.height);
        fonts[this.fontIndex].draw(graphics, x - this.glyphWidth * index, y, 0);
        return x + this.glyphWidth;
    }

    private static int getFontHeight(byte index) {
        return fonts[index].getHeight();
    }

    public static void cinitclone() {
        fonts = null;
    }

    private static void loadFonts() {
        if (fonts == null) {
            fonts = new Resources[4];
            fonts[0] = new Resources(4601824);
            fonts[1] = new Resources(4630708);
            fonts[2] = new Resources(4620507);
            fonts[3] = new Resources(6091116);
        }
    }

    private void updateMetrics() {
        this.fontHeight = fonts[this.fontIndex].getHeight();
        this.glyphWidth = getFontWidth((byte) this.fontIndex);
        this.minHeight = getFontHeight((byte) this.fontIndex);
    }

    private int getCurrentFontWidth() {
        return getFontWidth((byte) this.fontIndex);
    }

    @Override
    public String getText() {
        return this.text;
    }

    public void setValue(int value) {
        if (value == 0 || this.value != value) {
            this.value = value;
            this.text = Integer.toString(value);
            this.textWidth = this.measureText(this.text);
            // Width only ever grows, so a shorter text keeps the wider width.
            if (this.width < this.textWidth) {
                this.width = this.textWidth;
            }

        }
    }

    @Override
    public void setFlag(int flag, boolean enabled) {
        super.setFlag(flag, enabled);
    }

    public void setText(String text) {
        if (text != null) {
            // Text that is not an integer is still shown as given, but getValue then reports 0.
            if (RichText.isInteger(text)) {
                this.value = Integer.parseInt(text);
            } else {
                this.value = 0;
            }

            this.text = text;
            this.textWidth = this.measureText(text);
            if (this.width < this.textWidth) {
                this.width = this.textWidth;
            }
        }

    }

    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        int drawX = 0;
        // With flag 16 clear, the owner's scroll offset feeds only the offscreen test; the
        // characters are drawn at the stored y.
        if ((this.flags & 16) == 0) {
            drawX = this.scrollOffsetOf(this.owner);
        }

        if (!Widget.isOffscreen(this.y - drawX, this.height)) {
            drawX = this.x;
            short y = this.y;
            int height = this.height;
            int fontHeight = this.fontHeight;
            if ((this.flags & 8) != 0) {
                // Example: width 40 and text width 24 start right-aligned text at x+16 and centred
                // text at x+8.
                drawX = this.x + this.width - this.textWidth;
            } else if ((this.flags & 4) != 0) {
                drawX = this.x + (this.width - this.textWidth >> 1);
            }

            if (this.text != null) {
                int length = this.text.length();

                for (int idx = 0; idx < length; ++idx) {
                    // Each glyph's top is centred vertically: a height of 20 with a 12-pixel font
                    // draws at y+4.
                    drawX = this.drawChar(graphics, this.text.charAt(idx), drawX, y + (height - fontHeight >> 1));
                }
            }

            // drawDigit leaves the clip set to the last glyph cell, so the clip is reset here.
            Draw.resetClip(graphics);
        }
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /** Sets the alignment flags: 8 right-aligns, 4 centres, 16 ignores the layer's scroll. */
    public void setStyle(int style) {
        this.flags = (byte) style;
    }

    public int getValue() {
        return this.value;
    }
}
