package app.game;

/**
 * Node in a singly linked chain through next. A map cell keeps its x and y in x and y;
 * PathFinder keeps the cost so far in cost, the estimate to the goal in estimate and their sum in
 * total, the key SortedQueue orders by.
 */
public class Cell {

    public int y;
    public int cost;
    public int estimate;
    public Cell next;
    public int total;
    public int x;

    public Cell(int x, int y) {
        this.x = x;
        this.y = y;
        this.next = null;
    }

}
