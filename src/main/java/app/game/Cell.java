package app.game;

/**
 * Node in a singly linked chain through next, holding a size and a position given by left and top.
 */
public class Cell {

    public int height;
    public int index;
    public int left;
    public Cell next;
    public int top;
    public int width;

    public Cell(int width, int height) {
        this.width = width;
        this.height = height;
        this.next = null;
    }

}
