/*
 * A widget that can show plain or rich text, an image, a sprite and a progress bar in one box.
 * Items come from the constructors or from load, which reads one item from a data stream. paint
 * draws the background or bar, then the text placed around the image by the flag bits, then the
 * image, then the sprite through drawSprite and drawTimer. barValue is moved by stepLevel, while
 * resolveSprite, setRating and the setImage methods choose what is shown.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {
    private RichText richText;
    private Resources image;
    private AnimatedSprite sprite;
    private boolean animated;
    public String label;
    private byte align;
    private String text;
    // progress in tenths of a percent times ten, plus a palette index in the last digit
    public int barValue;
    private int offsetY;
    private int scrollOffset;
    public int overlayHeight;
    private int barHeight = -1;
    public int titleHeight = -1;

    public TextItem(String text, int bg, int width) {
        super(0, 0, width, -1);
        this.offsetY = 0;
        this.align = 0;
        this.label = "";
        this.barValue = -1;
        this.overlayHeight = 0;
        this.updateLayout();
        this.text = text;
        this.color = bg;
        if (font.stringWidth(this.text) <= this.width && (this.flags & 1) != 0) {
            this.flags |= 4;
        }

        this.state = 2;
    }

    public TextItem(String text, int x, int y, int w, int h) {
        super(x, y, w, h);
        this.offsetY = 0;
        this.align = 0;
        this.label = "";
        this.barValue = -1;
        this.overlayHeight = 0;
        this.updateLayout();
        this.flags |= w;
        this.text = text;
        if (font.stringWidth(this.text) <= this.width && (this.flags & 1) != 0) {
            this.flags |= 4;
        }

        this.state = 2;
    }

    /**
     * Reads, in this order, the common widget data, the text, an image id, an image index, one
     * ignored byte and a position byte; the image is built only for an id above 0. When both
     * position bits are set, bit 1 wins.
     */
    public static Widget load(int id, byte kind, DataInputStream stream) throws IOException {
        TextItem item = new TextItem("", 0, 0, 0, -1);
        Widget.readSpriteData(item, id, kind, stream);
        item.setText(stream.readUTF());
        int imageId = stream.readInt();
        byte imageIndex = stream.readByte();
        stream.readByte();
        if (imageId > 0) {
            item.setImage(new Resources(imageId, imageIndex));
        }

        byte pos = stream.readByte();
        byte align;
        if ((pos & 1) != 0) {
            align = 1;
        } else if ((pos & 2) != 0) {
            align = 2;
        } else {
            align = 0;
        }

        item.setAlign(mapAlign(align));
        item.updateLayout();
        return item;
    }

    /** Maps the position bits to the image transform: 1 mirrors (2), 2 flips upside down (1). */
    public static int mapAlign(byte align) {
        int transform = 0;
        if (align == 1) {
            transform = 2;
        } else if (align == 2) {
            transform = 1;
        }
        return transform;
    }

    public int getOffsetX() {
        return 0;
    }

    /** The button sprite the background is drawn with; 10 is Draw's first button sprite. */
    public int getStyle() {
        return 10;
    }

    public Resources getImage() {
        return this.image;
    }

    public AnimatedSprite getSprite() {
        return this.sprite;
    }

    /**
     * Picks the sprite by val / 100000. Categories 1 and 2 use unit type val / 10000, or the local
     * player's sprite when lane is 1. Categories 3 and 4 build from (val % 100000 / 100) * 10000,
     * so 312345 gives 1230000, set their own frame and return early. Category 8 opens an effect
     * slot, and any other category leaves no sprite.
     */
    public AnimatedSprite resolveSprite(int val, int row, int lane, int spawn) {
        int id = 0;
        int category = val / 100000;
        this.sprite = null;
        if (category != 1 && category != 2) {
            if (category != 4 && category != 3) {
                if (category == 8) {
                    this.sprite = Effects.openSlot(val, true, null);
                }
            } else {
                id = val % 100000 / 100 * 10000;
                if (category == 3) {
                    this.sprite = AnimatedSprite.create(id, 1);
                } else {
                    this.sprite = AnimatedSprite.create(id, 0);
                }

                if (this.sprite != null) {
                    if (category == 3) {
                        this.sprite.setFrame(Effects.lookupValue(1, 0, this.sprite), 0);
                    } else if (category == 4 && this.sprite != null) {
                        String shape = this.sprite.labelAt(val * 1000 + 11);
                        if (shape != null) {
                            this.sprite.setFrame(Integer.parseInt(shape), 0);
                        }
                    }
                }

                return this.sprite;
            }
        } else {
            id = val / 10000;
            if (lane == 1) {
                if (GameRegistry.localPlayer != null) {
                    this.sprite = GameRegistry.localPlayer.sprite;
                }

                return this.sprite;
            }

            this.sprite = AnimatedSprite.create(MapUnit.typeBase(id), 1);
            AnimatedSprite.scaleSlots(this.sprite, category, id % 10);
        }

        if (this.sprite != null) {
            this.sprite.setFrame(Effects.lookupValue(0, 0, this.sprite), 0);
        }

        return this.sprite;
    }

    @Override
    public String getText() {
        return this.text;
    }

    public void setAlign(int align) {
        this.align = (byte)align;
    }

    /**
     * A point accepted by isInBounds sends event 0; otherwise the key codes at Strings.keyCodes 6
     * and 1 send event 4, and without a listener nothing happens.
     */
    @Override
    public void onInput(int event, int keyCode, int x, int y) {
        if (this.isInBounds(x, y)) {
            if (this.listener != null) {
                this.listener.onEvent(0, this);
            }
        } else if ((keyCode == Strings.keyCodes[6] || keyCode == Strings.keyCodes[1]) && this.listener != null) {
            this.listener.onEvent(4, this);
        }

    }

    /**
     * setImage must come first, because a null image or id 5610000 would drop the sprite that
     * setRating is about to create.
     */
    public void applyFrom(Subscriber subscriber) {
        if (subscriber != null) {
            this.setImage(subscriber.getGradeZone());
            this.setRating(subscriber.getKind());
        }

    }

    public void setImage(Resources image) {
        this.image = image;
        if (image != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        }

        if (image == null || image.getId() == 5610000) {
            this.sprite = null;
        }

    }

    public void setImage(Resources image, int frame) {
        image.setFrame(frame);
        this.setImage(image);
    }

    /**
     * A null sprite is ignored, so this cannot clear the current one.
     */
    public void setSprite(AnimatedSprite sprite) {
        if (sprite != null) {
            this.sprite = sprite;
        }

    }

    /**
     * Flag 4, which makes paint centre the text, is only ever added here, so it stays after a
     * longer text is set.
     */
    public void setText(String text) {
        this.text = text;
        if (font.stringWidth(this.text) <= this.width && (this.flags & 1) != 0) {
            this.flags |= 4;
        }

    }

    @Override
    public void paint(Graphics g) {
        int off = getOffsetX();
        int scroll = 0;
        // The banner fill needs flag 16 with neither image nor sprite; in that case scroll stays
        // 0.
        if ((this.flags & 16) != 0 && this.image == null && this.sprite == null) {
            Draw.fillRectWithClip(g, this.x, this.y, this.width, this.height, Strings.bannerColor);
        } else {
            scroll = scrollOffsetOf(this.owner);
        }

        int by = this.y - scroll;
        int bx = this.x - off;
        int h = this.height;
        if (h == 0) {
            h = Strings.lineHeight;
        }

        if (!Widget.isOffscreen(by, h)) {
            if (this.barValue > -1) {
                if (this.height > 10) {
                    // Tall items draw an inner fill of barValue / 10 percent of width - 8, then a
                    // 12-pixel frame 3 pixels higher. For example, barValue 505 on a 108-wide item
                    // fills 50 pixels.
                    int barY = by + (this.height - 10) / 2;
                    if (this.barHeight == -1) {
                        this.barHeight = 13;
                    }

                    Draw.drawInsetFrame(g, bx + 4, barY, this.barValue / 10 * (this.width - 8) / 100, this.barHeight, this.getStyle());
                    Draw.drawInsetFrame(g, bx, barY - 3, this.width, 12, this.getStyle());
                } else {
                    // Short items use the shared progress bar, coloured by the palette index in
                    // barValue's last digit over palette colour 1.
                    GameScreen.drawProgressBar(g, bx, this.y, this.width, this.height, this.barValue / 10, 100, Strings.paletteColors[this.barValue % 10], Strings.paletteColors[1]);
                }
            } else if ((this.flags & 512) != 0) {
                Draw.fillRectWithClip(g, bx, by, this.width, this.height, this.color);
            }

            if ((this.flags & 64) != 0) {
                Draw.drawFramedBox(g, bx, by, this.width, this.height, true);
            } else if ((this.flags & 32) != 0) {
                g.setColor(0x91127);
                g.fillRect(bx, by, this.width, this.height);
            } else if ((this.flags & 1024) == 0 && (this.flags & 1) != 0 && this.image == null && this.sprite == null) {
                Draw.drawRepeatedSprite(g, this.getStyle(), bx, by, this.width, this.height);
            }

            int extra = this.image != null ? this.image.getWidth() : 0;
            int end;
            if ((this.text == null || this.text.equals("")) && this.richText == null) {
                if (this.image != null) {
                    // A nonzero offsetY, as left by setImageOffset, centres the image
                    // horizontally; offsetY is then replaced by the vertical centring offset.
                    if (this.offsetY != 0) {
                        end = (this.width - this.image.getWidth()) / 2 + bx;
                    } else {
                        end = bx;
                    }

                    this.offsetY = (this.height - this.image.getHeight()) / 2;
                } else {
                    end = bx;
                }
            } else {
                int w = this.richText != null ? this.richText.getWidth() : font.stringWidth(this.text);
                int start;
                // Flag 8 right-aligns and flag 4 centres, which gives a negative start for text
                // wider than the item. The image width is added afterwards so the text follows the
                // image.
                if ((this.flags & 8) != 0) {
                    if (w < this.width) {
                        start = this.width - w;
                    } else {
                        start = 0;
                    }
                } else if ((this.flags & 4) != 0) {
                    start = this.width - w >> 1;
                } else {
                    start = 0;
                }

                start += bx + extra;
                end = bx;
                // Flag 256 puts the image after the text: start moves back 1.5 image widths,
                // clamped at bx, and end is 2 past the text. With bx 0, a 20-wide image and
                // 40-wide text, start goes 20, then -10, then is clamped to 0, and end is 42.
                if ((this.flags & 256) != 0) {
                    start -= extra * 3 / 2;
                    if (start < bx) {
                        start = bx;
                    }

                    end = start + w + 2;
                }

                if (this.richText != null) {
                    // Centres the line vertically with (height - lineHeight + fontHeight) >> 1;
                    // for example, (20 - 16 + 14) >> 1 = 9.
                    int y = by + (this.height - Strings.lineHeight + Draw.fontHeight >> 1);
                    this.richText.paint(g, start, y, this.width, 0, false, 2, y);
                } else {
                    // text wider than the item scrolls to the left and wraps around
                    if (w > this.width) {
                        // Each paint moves the text one pixel left, and once scrollOffset + w
                        // reaches 0 it restarts at the right edge. With w 150 and width 100 it
                        // runs from 0 down to -150, then jumps to 100.
                        --this.scrollOffset;
                        if (this.scrollOffset + w + start <= start) {
                            this.scrollOffset = this.width;
                        }
                    }

                    g.setClip(start, by + (this.height - Strings.lineHeight + Draw.fontHeight >> 1), this.width, this.height);
                    Draw.drawShadowText(g, this.text, start + this.scrollOffset, by + (this.height - Strings.lineHeight + Draw.fontHeight >> 1), this.color, 0);
                    Draw.resetClip(g);
                }
            }

            if (this.image != null) {
                this.image.draw(g, end, this.offsetY + by, this.align);
            }

            this.drawSprite(g, scroll);
            if (this.overlayHeight > 0) {
                Draw.drawWhiteBox(g, bx, by + this.height, this.width, this.overlayHeight);
            }

        }
    }

    /**
     * The sprite is anchored at its bottom centre, 10 pixels above the item's bottom edge unless
     * animated. scroll is the vertical scroll to subtract.
     */
    public void drawSprite(Graphics g, int scroll) {
        // drawTimer goes first; if it has just dropped a finished sprite, nothing is drawn this
        // frame.
        if (!this.drawTimer(g, scroll) && this.sprite != null) {
            int cx = this.x + this.width / 2;
            int cy = this.y + this.height - 10;
            if (this.animated) {
                cy = this.y + (this.height - this.sprite.getMinOffset()) / 2 + this.sprite.getMinOffset();
            }

            this.sprite.paint(cx, cy - scroll, g);
            // Non-animated sprites advance by 100 on each paint; animated ones advance only once
            // repeatCount reaches 2.
            if (!this.animated || this.animated && this.sprite.repeatCount >= 2) {
                this.sprite.update(100);
            }

        }
    }

    /**
     * Moves the bar by step percent while keeping the palette digit, clamping at 0 and 100.
     * Returns true when it ends at either limit, so 955 stepped by 10 becomes 1005 and returns
     * true, while 355 stepped by -5 becomes 305 and returns false.
     */
    public boolean stepLevel(int step, boolean wrap) {
        boolean clamped = true;
        int paletteDigit = this.barValue % 10;
        this.barValue += step * 10;
        if (this.barValue / 10 >= 100) {
            clamped = true;
            this.barValue = 1000 + paletteDigit;
        } else if (this.barValue < 10) {
            this.barValue = paletteDigit;
        } else {
            clamped = false;
        }

        return clamped;
    }

    /**
     * Acts only with flag 128: it draws a titleHeight strip along the bottom when titleHeight is
     * not -1, and clears a sprite that has stopped running, returning true only then.
     */
    public boolean drawTimer(Graphics g, int yoff) {
        boolean dropped = false;
        if ((this.flags & 128) != 0) {
            if (this.titleHeight != -1) {
                Draw.drawBevelBox(g, this.x, this.y + this.height - this.titleHeight, this.width, this.titleHeight, this.width, 0);
            }

            if (this.sprite != null && !this.sprite.isRunning()) {
                this.sprite = null;
                dropped = true;
            }
        }

        return dropped;
    }

    public byte getAlign() {
        return this.align;
    }

    /**
     * Uses the ten-thousands digit of the unsigned rating, raised to at least 5, and shows frame
     * digit - 5, so digits 5 to 9 give frames 0 to 4. For example, 1234567 gives digit 3, which is
     * raised to 5 and shows frame 0. Setting animated changes how drawSprite places and advances
     * the sprite.
     */
    public void setRating(int rating) {
        int digit = (int)(Subscriber.toUnsigned(rating) % 100000L / 10000L);
        if (digit < 5) {
            digit = 5;
        }

        this.sprite = AnimatedSprite.create(2030000, 0);
        this.sprite.setFrame(digit - 5, 0);
        this.sprite.setFlag(1, true);
        this.animated = true;
    }

    public void setImageOffset(Resources image, int offset) {
        this.offsetY = (short)offset;
        this.setImage(image);
    }

    /**
     * The rich text is laid out at the plain string's width, and once set, paint draws it instead
     * of text.
     */
    public void setRichText(String text) {
        this.richText = RichText.create(text, Strings.font.stringWidth(text), false, false);
    }

    /**
     * True when GameScreen.isInside accepts the point and flag 1 is set.
     */
    public boolean isInBounds(int x, int y) {
        return GameScreen.isInside(x, y) && (this.flags & 1) != 0;
    }
}
