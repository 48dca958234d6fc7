package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileViewport {
    private int lastPosX;            // posX khi ve lan cuoi
    private int lastPosY;            // posY khi ve lan cuoi
    protected int posX;            // vi tri hien tai
    protected int posY;
    protected int bufWidth;            // chieu rong cua hinh dem
    protected int bufHeight;
    protected Graphics bufferGraphics;        // do hoa doi tuong dang ve hinh
    public Image buffer;        // hinh (ghep, ghep chong)
    public static int mapWidth;            // chieu rong ban do
    public static int mapHeight;        // chieu cao ban do
    public static int viewWidth;            // chieu rong khung hinh
    public static int viewHeight;
    public int offsetX;        // hoanh do
    public int offsetY;

    static {
        Static.regClass(16);
        initStatics();
    }

    public TileViewport(int widthPx, int heightPx, int paddingX, int paddingY) {
        TileViewport.viewWidth = widthPx;
        TileViewport.viewHeight = heightPx;
        // The back buffer is padded on every side so tiles just outside the view are drawn ahead
        // of scrolling.
        this.buffer = Image.createImage(widthPx + 2 * paddingX, heightPx + 2 * paddingY);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufWidth = this.buffer.getWidth();
        this.bufHeight = this.buffer.getHeight();
        this.bufferGraphics.setColor(5858931);
        this.bufferGraphics.fillRect(0, 0, widthPx + 2 * paddingX, heightPx + 2 * paddingY);
    }

    // ve day du
    private void drawWrapped(int x, int y, int offQuadrantX, int offQuadrantY, int dir, boolean prefMin, int clipX, int clipY, int clipWid, int clipHei) {
        // Draws the buffer as four quadrants split at the wrap point (x, y); masks 1, 2, 4, 8 tell
        // drawTile which quadrant, and quadrants wrapped to the left or top get source offsets
        // shifted back by one buffer size.
        drawTile(this.bufferGraphics, 1, x, y, this.bufWidth - x, this.bufHeight - y, offQuadrantX, offQuadrantY, dir, prefMin, clipX, clipY, clipWid, clipHei);
        if (x > 0) {
            drawTile(this.bufferGraphics, 2, 0, y, x, this.bufHeight - y, offQuadrantX - this.bufWidth, offQuadrantY, dir, prefMin, clipX, clipY, clipWid, clipHei);
        }

        if (y > 0) {
            drawTile(this.bufferGraphics, 4, x, 0, this.bufWidth - x, y, offQuadrantX, offQuadrantY - this.bufHeight, dir, prefMin, clipX, clipY, clipWid, clipHei);
        }

        if (x > 0 && y > 0) {
            drawTile(this.bufferGraphics, 8, 0, 0, x, y, offQuadrantX - this.bufWidth, offQuadrantY - this.bufHeight, dir, prefMin, clipX, clipY, clipWid, clipHei);
        }
    }

    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int clipW, int clipH, int transform, int destX, int destY, int anchor) {
        if (clipW > 0 && clipH > 0) {
            int clampedW;
            // Each piece is clamped to the view size, and drawRegion failures are ignored so a bad
            // region skips one piece rather than the frame.
            if (clipW > viewWidth) {
                clampedW = viewWidth;
            } else {
                clampedW = clipW;
            }
            int clampedH;
            if (clipH > viewHeight) {
                clampedH = viewHeight;
            } else {
                clampedH = clipH;
            }
            try{
                Sprite3.drawRegion(graphics, image, srcX, srcY, clampedW, clampedH, transform, destX, destY, anchor);
            }catch (Exception ex){

            }
        }
    }

    public static void initStatics() {
    }

    public final void paint(Graphics g, int x, int y) {
        // The buffer is a ring: the view starts at offset mod size and its wrapped remainder is
        // drawn from the buffer's start. With a 200-wide buffer and offsetX 250, srcX is 50,
        // firstW 150, and a 176-wide view takes the last 26 pixels from x 0.
        int srcX = this.offsetX % this.bufWidth;
        int srcY = this.offsetY % this.bufHeight;
        int firstW = this.bufWidth - srcX;
        int firstH = this.bufHeight - srcY;
        int restW = viewWidth - firstW;
        int restH = viewHeight - firstH;
        this.drawClipped(g, this.buffer, srcX, srcY, firstW, firstH, 0, x, y, 0);
        this.drawClipped(g, this.buffer, 0, srcY, restW, firstH, 0, firstW + x, y, 0);
        this.drawClipped(g, this.buffer, srcX, 0, firstW, restH, 0, x, firstH + y, 0);
        this.drawClipped(g, this.buffer, 0, 0, restW, restH, 0, firstW + x, firstH + y, 0);
    }

    protected abstract void drawTile(Graphics g, int map, int xT, int yT, int w, int h, int xS, int yS, int dir, boolean prefMin, int clipX, int clipY, int clipWid, int clipHei);

    protected void refreshBuffer(boolean paintAll, int direction) {
        if (((paintAll)) || (this.lastPosX != this.posX) || (this.lastPosY != this.posY)) {
            // Redraws only when forced or when the position changed since the last refresh.
            GameMap.getInstance().prepareRedraw(paintAll, GameMap.getInstance().drawState);
            int tileX = this.posX % this.bufWidth;
            int tileY = this.posY % this.bufHeight;
            int lastTileX = this.lastPosX % this.bufWidth;
            int lastTileY = this.lastPosY % this.bufHeight;
            int deltaX = this.posX - this.lastPosX;
            int deltaY = this.posY - this.lastPosY;
            // Predicts the new wrap position from the old one; outside 0 to buffer size means the
            // move crossed a buffer edge, so the redraw is split into the part up to the edge and
            // the part after it.
            int someX = deltaX % this.bufWidth + lastTileX;
            int someY = deltaY % this.bufHeight + lastTileY;

            if (someX < this.bufWidth && someX >= 0 && someY < this.bufHeight && someY >= 0 || paintAll) {
                this.drawWrapped(tileX, tileY, 0, 0, direction, paintAll, deltaX, deltaY, lastTileX, lastTileY);
            }
            else if (someX >= this.bufWidth) {
                this.drawWrapped(this.bufWidth, tileY, this.bufWidth, 0, direction, paintAll, this.bufWidth - lastTileX, deltaY, lastTileX, lastTileY);
                this.drawWrapped(tileX, tileY, 0, 0, direction, paintAll, someX - this.bufWidth, deltaY, 0, lastTileY);
            }
            else if (someX < 0) {
                this.drawWrapped(0, tileY, -this.bufWidth, 0, direction, paintAll, -lastTileX, deltaY, lastTileX, lastTileY);
                this.drawWrapped(tileX, tileY, 0, 0, direction, paintAll, someX, deltaY, this.bufWidth, lastTileY);
            }
            else if (someY >= this.bufHeight) {
                this.drawWrapped(tileX, this.bufHeight, 0, this.bufHeight, direction, paintAll, deltaX, this.bufHeight - lastTileY, lastTileX, lastTileY);
                this.drawWrapped(tileX, tileY, 0, 0, direction, paintAll, deltaX, someY - this.bufHeight, lastTileX, 0);
            }
            else if (someY < 0) {
                this.drawWrapped(tileX, 0, 0, -this.bufHeight, direction, paintAll, deltaX, -lastTileY, lastTileX, lastTileY);
                this.drawWrapped(tileX, tileY, 0, 0, direction, paintAll, deltaX, someY, lastTileX, this.bufHeight);
            }
            // Remembering the drawn position makes the next refresh incremental.
            this.lastPosX = this.posX;
            this.lastPosY = this.posY;
        }
    }

    public void moveTo(int moveX, int moveY, boolean prefMin) {
        this.scrollBy(moveX - this.posX, moveY - this.posY, prefMin);
    }

    public void scrollBy(int offsetX, int offsetY, boolean ensure) {
        int stepX = 0;
        int stepY = 0;
        // A forced move or one larger than the view jumps and repaints the whole buffer.
        if (ensure || viewWidth < Math.abs(offsetX) || viewHeight < Math.abs(offsetY)) {
            this.posX += offsetX;
            this.posY += offsetY;
            this.refreshBuffer(true, 0);
        }
        else {
            if (offsetX < 0) {
                // Scrolling is stepped at least 16 pixels and clamped to the map edges at 0 and
                // map size minus buffer size.
                if (this.posX - Math.max(16, -offsetX) < 0) {
                    stepX = -this.posX;
                }
                else {
                    stepX = offsetX;
                    if (16 > -offsetX) {
                        stepX = -16;
                    }
                }
            }
            else if (offsetX > 32) {
                if (this.posX + 16 > mapWidth - this.bufWidth) {
                    stepX = mapWidth - this.bufWidth - this.posX;
                }
                else {
                    stepX = offsetX;
                    if (offsetX - 32 < 16) {
                        stepX = 16;
                    }
                }
            }
            if (offsetY < 0) {
                if (this.posY - Math.max(16, -offsetY) < 0) {
                    stepY = -this.posY;
                }
                else {
                    stepY = offsetY;
                    if (16 > -offsetY) {
                        stepY = -16;
                    }
                }
            }
            else if (offsetY > 32) {
                if (this.posY + 16 > mapHeight - this.bufHeight) {
                    stepY = mapHeight - this.bufHeight - this.posY;
                }
                else {
                    stepY = offsetY;
                    if (offsetY - 32 < 16) {
                        stepY = 16;
                    }
                }
            }
            this.posX += stepX;
            int direction;
            // Horizontal and vertical steps are refreshed separately so each refresh gets one
            // direction: 1 right, 3 left, 0 down, 2 up.
            if (stepX != 0) {
                if (stepX > 0) {
                    direction = 1;
                }
                else {
                    direction = 3;
                }
                this.refreshBuffer(ensure, direction);
            }
            this.posY += stepY;
            if (stepY != 0) {
                if (stepY > 0) {
                    direction = 0;
                }
                else {
                    direction = 2;
                }
                this.refreshBuffer(ensure, direction);
            }
        }
    }
}
