/*
 * Keeps an off-screen image slightly larger than the view as a wrap-around cache of map tiles, so
 * that a scroll redraws only the newly exposed strip. posX/posY is the scroll position; taken
 * modulo the buffer size it gives the wrap point where the buffer's logical origin sits. scrollBy
 * and moveTo change the position and call refreshBuffer, which splits the dirty area at the wrap
 * point and has the subclass's drawTile fill each piece. paint copies the buffer to the screen in
 * up to four pieces around offsetX/offsetY.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileViewport {
    /**
     * lastPosX and lastPosY are updated only at the end of refreshBuffer, so the next refresh
     * measures its movement from the last drawn position.
     */
    private int lastPosX;            // posX khi ve lan cuoi
    private int lastPosY;            // posY khi ve lan cuoi
    protected int posX;            // vi tri hien tai
    protected int posY;
    protected int bufWidth;            // chieu rong cua hinh dem
    protected int bufHeight;
    protected Graphics bufferGraphics;        // do hoa doi tuong dang ve hinh
    public Image buffer;        // hinh (ghep, ghep chong)
    /**
     * mapWidth, mapHeight, viewWidth and viewHeight are static and shared by every instance; each
     * constructor call overwrites viewWidth and viewHeight.
     */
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
        // The buffer is the view plus padding on each side. Example: width 176 with paddingX 16
        // gives a buffer 208 pixels wide.
        this.buffer = Image.createImage(widthPx + 2 * paddingX, heightPx + 2 * paddingY);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufWidth = this.buffer.getWidth();
        this.bufHeight = this.buffer.getHeight();
        this.bufferGraphics.setColor(5858931);
        this.bufferGraphics.fillRect(0, 0, widthPx + 2 * paddingX, heightPx + 2 * paddingY);
    }

    // ve day du
    private void drawWrapped(int x, int y, int offQuadrantX, int offQuadrantY, int dir, boolean paintAll, int clipX, int clipY, int clipWid, int clipHei) {
        drawTile(this.bufferGraphics, 1, x, y, this.bufWidth - x, this.bufHeight - y, offQuadrantX, offQuadrantY, dir, paintAll, clipX, clipY, clipWid, clipHei);
        if (x > 0) {
            drawTile(this.bufferGraphics, 2, 0, y, x, this.bufHeight - y, offQuadrantX - this.bufWidth, offQuadrantY, dir, paintAll, clipX, clipY, clipWid, clipHei);
        }

        if (y > 0) {
            drawTile(this.bufferGraphics, 4, x, 0, this.bufWidth - x, y, offQuadrantX, offQuadrantY - this.bufHeight, dir, paintAll, clipX, clipY, clipWid, clipHei);
        }

        if (x > 0 && y > 0) {
            drawTile(this.bufferGraphics, 8, 0, 0, x, y, offQuadrantX - this.bufWidth, offQuadrantY - this.bufHeight, dir, paintAll, clipX, clipY, clipWid, clipHei);
        }
    }

    /**
     * Skips pieces with zero or negative size and clamps each piece to the view size. If
     * drawRegion throws, that piece is left undrawn.
     */
    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int clipW, int clipH, int transform, int destX, int destY, int anchor) {
        if (clipW > 0 && clipH > 0) {
            int clampedW;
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
                AnimatedSprite.drawRegion(graphics, image, srcX, srcY, clampedW, clampedH, transform, destX, destY, anchor);
            }catch (Exception ex){

            }
        }
    }

    public static void initStatics() {
    }

    /**
     * Example: bufWidth 200, viewWidth 176 and offsetX 150 give srcX = 150, firstW = 50 and restW
     * = 126, so columns 150 to 199 are drawn first and columns 0 to 125 follow at x + 50. With
     * offsetX 0, firstW = 200 is clamped to 176 and restW = -24, so the second and fourth pieces
     * are skipped.
     */
    public final void paint(Graphics g, int x, int y) {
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

    protected abstract void drawTile(Graphics g, int quadrant, int xT, int yT, int w, int h, int xS, int yS, int dir, boolean paintAll, int clipX, int clipY, int clipWid, int clipHei);

    protected void refreshBuffer(boolean paintAll, int direction) {
        // Does nothing unless a full repaint is asked for or the position has changed since the
        // last refresh.
        if (((paintAll)) || (this.lastPosX != this.posX) || (this.lastPosY != this.posY)) {
            GameMap.getInstance().prepareRedraw(paintAll, GameMap.getInstance().groundColor);
            int wrapX = this.posX % this.bufWidth;
            int wrapY = this.posY % this.bufHeight;
            int lastWrapX = this.lastPosX % this.bufWidth;
            int lastWrapY = this.lastPosY % this.bufHeight;
            int deltaX = this.posX - this.lastPosX;
            int deltaY = this.posY - this.lastPosY;
            // unwrappedX is where the old wrap point lands after the move, before it wraps around.
            // If it stays inside the buffer on both axes, a single drawWrapped pass is enough.
            int unwrappedX = deltaX % this.bufWidth + lastWrapX;
            int unwrappedY = deltaY % this.bufHeight + lastWrapY;

            if (unwrappedX < this.bufWidth && unwrappedX >= 0 && unwrappedY < this.bufHeight && unwrappedY >= 0 || paintAll) {
                this.drawWrapped(wrapX, wrapY, 0, 0, direction, paintAll, deltaX, deltaY, lastWrapX, lastWrapY);
            }
            else if (unwrappedX >= this.bufWidth) {
                this.drawWrapped(this.bufWidth, wrapY, this.bufWidth, 0, direction, paintAll, this.bufWidth - lastWrapX, deltaY, lastWrapX, lastWrapY);
                this.drawWrapped(wrapX, wrapY, 0, 0, direction, paintAll, unwrappedX - this.bufWidth, deltaY, 0, lastWrapY);
            }
            else if (unwrappedX < 0) {
                this.drawWrapped(0, wrapY, -this.bufWidth, 0, direction, paintAll, -lastWrapX, deltaY, lastWrapX, lastWrapY);
                this.drawWrapped(wrapX, wrapY, 0, 0, direction, paintAll, unwrappedX, deltaY, this.bufWidth, lastWrapY);
            }
            else if (unwrappedY >= this.bufHeight) {
                this.drawWrapped(wrapX, this.bufHeight, 0, this.bufHeight, direction, paintAll, deltaX, this.bufHeight - lastWrapY, lastWrapX, lastWrapY);
                this.drawWrapped(wrapX, wrapY, 0, 0, direction, paintAll, deltaX, unwrappedY - this.bufHeight, lastWrapX, 0);
            }
            else if (unwrappedY < 0) {
                this.drawWrapped(wrapX, 0, 0, -this.bufHeight, direction, paintAll, deltaX, -lastWrapY, lastWrapX, lastWrapY);
                this.drawWrapped(wrapX, wrapY, 0, 0, direction, paintAll, deltaX, unwrappedY, lastWrapX, this.bufHeight);
            }
            this.lastPosX = this.posX;
            this.lastPosY = this.posY;
        }
    }

    public void moveTo(int moveX, int moveY, boolean force) {
        this.scrollBy(moveX - this.posX, moveY - this.posY, force);
    }

    /**
     * A forced move, or a jump larger than the view on either axis, moves straight to the new
     * position and repaints everything with direction 0. Otherwise each axis moves by a clamped
     * step that redraws only the exposed strip.
     */
    public void scrollBy(int dx, int dy, boolean force) {
        int stepX = 0;
        int stepY = 0;
        if (force || viewWidth < Math.abs(dx) || viewHeight < Math.abs(dy)) {
            this.posX += dx;
            this.posY += dy;
            this.refreshBuffer(true, 0);
        }
        else {
            // Leftward steps are at least 16 pixels and never go below 0. Example: dx = -5 at posX
            // 100 gives a step of -16, but at posX 10 it gives -10.
            if (dx < 0) {
                if (this.posX - Math.max(16, -dx) < 0) {
                    stepX = -this.posX;
                }
                else {
                    stepX = dx;
                    if (16 > -dx) {
                        stepX = -16;
                    }
                }
            }
            else if (dx > 32) {
                if (this.posX + 16 > mapWidth - this.bufWidth) {
                    stepX = mapWidth - this.bufWidth - this.posX;
                }
                else {
                    stepX = dx;
                    if (dx - 32 < 16) {
                        stepX = 16;
                    }
                }
            }
            if (dy < 0) {
                if (this.posY - Math.max(16, -dy) < 0) {
                    stepY = -this.posY;
                }
                else {
                    stepY = dy;
                    if (16 > -dy) {
                        stepY = -16;
                    }
                }
            }
            else if (dy > 32) {
                if (this.posY + 16 > mapHeight - this.bufHeight) {
                    stepY = mapHeight - this.bufHeight - this.posY;
                }
                else {
                    stepY = dy;
                    if (dy - 32 < 16) {
                        stepY = 16;
                    }
                }
            }
            // X is applied and refreshed before Y is changed, so each refreshBuffer call sees
            // movement on one axis only. Here force is always false, since a true value takes the
            // first branch.
            this.posX += stepX;
            int direction;
            if (stepX != 0) {
                if (stepX > 0) {
                    direction = 1;
                }
                else {
                    direction = 3;
                }
                this.refreshBuffer(force, direction);
            }
            this.posY += stepY;
            if (stepY != 0) {
                if (stepY > 0) {
                    direction = 0;
                }
                else {
                    direction = 2;
                }
                this.refreshBuffer(force, direction);
            }
        }
    }
}
