package app.game;

/**
 * Node in a singly linked chain through next. A map cell keeps its x and y in width and height;
 * PathFinder keeps the cost so far in index, the estimate to the goal in left and their sum in top,
 * the key SortedQueue orders by.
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
