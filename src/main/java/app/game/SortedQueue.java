package app.game;

import java.util.Vector;

public class SortedQueue extends Vector {

	/**
	 * Returns null when the queue is empty.
	 */
	public Cell poll() {
		Cell cell = null;
		if (size() > 0) {
			cell = (Cell) elementAt(0);
			removeElement(cell);
		}
		return cell;
	}

	/**
	 * Scans from the end, so cells with equal total keep insertion order, and a new cell goes after
	 * existing ones with the same total.
	 */
	public void insertSorted(Cell cell) {
		int idx;
		for (idx = size() - 1; idx >= 0; idx--) {
			if (((Cell) elementAt(idx)).total <= cell.total) {
				break;
			}
		}
		insertElementAt(cell, idx + 1);
	}

}
