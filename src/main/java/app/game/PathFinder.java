/*
 * A* search over the GameMap grid on one layer, moving in eight directions at cost 10 straight and
 * 14 diagonal. findPath clamps the goal and keeps candidate cells in a SortedQueue ordered by
 * total. It marks cells open or closed in a packed two-bit array and links each new cell to its
 * parent through next. buildPath then follows those links into a start-to-end Vector. Diagonal
 * steps are refused when they would cut past a blocked corner.
 */
package app.game;

import java.util.Vector;

public class PathFinder {
   public static PathFinder instance;
   // Two bits per cell in the visited map: the low bit marks an open cell, the high bit a closed one.
   private final short[] lowBitMasks = new short[]{1, 4, 16, 64};
   private final short[] highBitMasks = new short[]{2, 8, 32, 128};
   private final byte straightCost = 10;
   private final byte diagonalCost = 14;
   private final byte dirDownRight = 1;
   private final byte dirDownLeft = 4;
   private final byte dirUpRight = 6;
   private final byte dirUpLeft = 8;

   static {
      Static.regClass(2);
      cinitclone();
   }

   private PathFinder() {
   }

   /**
    * Neighbours differ by at most 1 on each axis, so a step costs 10 straight or 14 diagonal.
    */
   private int moveCost(byte layer, Cell from, Cell to) {
      int dx = Math.abs(from.x - to.x);
      int dy = Math.abs(from.y - to.y);
      return dx == 1 && dy == 1 ? this.diagonalCost : (dx + dy) * this.straightCost;
   }

   private int heuristic(Cell from, Cell to) {
      // Manhattan distance scaled by 14; from (2,3) to (5,7) the estimate is 7 * 14 = 98.
      int distance = Math.abs(from.x - to.x) + Math.abs(from.y - to.y);
      return distance * 14;
   }

   public static PathFinder getInstance() {
      if(instance == null) {
         instance = new PathFinder();
      }

      return instance;
   }

   private Vector buildPath(Cell end) {
      Vector path = new Vector();
      path.addElement(end);

      // Follows parent links back to the cell whose next is null, which is the start, inserting
      // each at the front. The result therefore runs from start to end.
      for(Cell cell = end; cell.next != null; cell = cell.next) {
         path.insertElementAt(cell.next, 0);
      }

      return path;
   }

   private void addNeighbour(byte layer, Vector neighbours, Cell cell, int dx, int dy) {
      int x = cell.x + dx;
      int y = cell.y + dy;
      // Each diagonal is matched to a corner code (-1,-1 to 1, -1,1 to 4, 1,-1 to 6, 1,1 to 8);
      // straight steps need only an unblocked target.
      if(!this.isBlocked(layer, x, y) && (dx != -1 || dy != -1 || !this.isCornerBlocked(layer, 1, x, y)) && (dx != -1 || dy != 1 || !this.isCornerBlocked(layer, 4, x, y)) && (dx != 1 || dy != -1 || !this.isCornerBlocked(layer, 6, x, y)) && (dx != 1 || dy != 1 || !this.isCornerBlocked(layer, 8, x, y))) {
         Cell neighbour = new Cell(x, y);
         neighbours.addElement(neighbour);
      }

   }

   private void setVisited(byte[] visited, int rowWidth, int x, int y, boolean open) {
      // Four cells share a byte. For example, cell (5,2) in a 20-wide row has index 45, which is
      // byte 11 with masks 4 (open) and 8 (closed). Bits are only ever set, so a closed cell keeps
      // its open bit.
      int index = y * rowWidth + x;
      int slot;
      if(open) {
         slot = index / 4;
         visited[slot] = (byte)(visited[slot] | this.lowBitMasks[index % 4]);
      } else {
         slot = index / 4;
         visited[slot] = (byte)(visited[slot] | this.highBitMasks[index % 4]);
      }

   }

   private boolean isBlocked(byte layer, int x, int y) {
      return GameMap.getInstance().isBlocked(layer, x, y);
   }

   // A diagonal step is refused when one of the two cells it cuts past is blocked.
   private boolean isCornerBlocked(byte layer, int direction, int x, int y) {
      boolean blocked = false;
      int sideX;
      int sideY;
      switch(direction) {
      case 1:
         sideY = y + 1;
         sideX = x + 1;
         break;
      case 4:
         sideY = y - 1;
         sideX = x + 1;
         break;
      case 6:
         sideY = y + 1;
         sideX = x - 1;
         break;
      case 8:
         sideY = y - 1;
         sideX = x - 1;
         break;
      default:
         y = 0;
         sideX = 0;
         sideY = 0;
         x = 0;
         break;
      }

      // From (5,5) to (4,4) the target is (4,4) with code 1, so this checks (4,5) and (5,4), the
      // two cells beside both ends of the step.
      if(this.isBlocked(layer, x, sideY) || this.isBlocked(layer, sideX, y)) {
         blocked = true;
      }

      return blocked;
   }

   private boolean isSamePosition(Cell first, Cell second) {
      return first.x == second.x && first.y == second.y;
   }

   public Vector getNeighbours(byte layer, Cell cell) {
      Vector neighbours = new Vector();
      this.addNeighbour(layer, neighbours, cell, -1, -1);
      this.addNeighbour(layer, neighbours, cell, -1, 0);
      this.addNeighbour(layer, neighbours, cell, -1, 1);
      this.addNeighbour(layer, neighbours, cell, 0, -1);
      this.addNeighbour(layer, neighbours, cell, 0, 1);
      this.addNeighbour(layer, neighbours, cell, 1, -1);
      this.addNeighbour(layer, neighbours, cell, 1, 0);
      this.addNeighbour(layer, neighbours, cell, 1, 1);
      return neighbours;
   }

   public Vector findPath(byte layer, Cell start, Cell goal, int maxSteps) {
      byte mapWidth = GameMap.getInstance().columns;
      byte mapHeight = GameMap.getInstance().rows;
      // The goal object passed in is changed in place, clamped to 1 up to columns - 1 and rows -
      // 1.
      if(goal.x < 1) {
         goal.x = 1;
      } else if(goal.x > mapWidth - 1) {
         goal.x = mapWidth - 1;
      }

      if(goal.y < 1) {
         goal.y = 1;
      } else if(goal.y > mapHeight - 1) {
         goal.y = mapHeight - 1;
      }

      SortedQueue open = new SortedQueue();
      // One extra byte covers the remainder when the cell count is not a multiple of four.
      byte[] visited = new byte[mapHeight * mapWidth / 4 + 1];
      start.cost = 0;
      start.estimate = this.heuristic(start, goal);
      start.total = start.estimate + start.cost;
      start.next = null;
      // The start's null next is what ends the walk in buildPath.
      open.insertSorted(start);
      this.setVisited(visited, mapWidth, start.x, start.y, true);
      int steps = 0;
      Cell current;
      while(true) {
         if(open.size() <= 0) {
            // An empty open list means every reachable cell was expanded without reaching the
            // goal.
            return null;
         }

         int step = steps + 1;
         // Out of search budget: return the path to the best open cell so far.
         if(step > maxSteps) {
            // When the step budget runs out, the path ends at the open cell with the lowest total;
            // with maxSteps 0 it holds only the start.
            return this.buildPath(open.poll());
         }

         current = open.poll();
         if(this.isSamePosition(current, goal)) {
            break;
         }

         this.setVisited(visited, mapWidth, current.x, current.y, false);
         Vector neighbours = this.getNeighbours(layer, current);
         for(int n = 0; n < neighbours.size(); n++) {
            Cell neighbour = (Cell)neighbours.elementAt(n);
            int index = neighbour.x + neighbour.y * mapWidth;
            byte bits = visited[index / 4];
            // A cell already marked open or closed is never queued again, even if a cheaper route
            // to it turns up later.
            if((this.highBitMasks[index % 4] & bits) == 0 && (this.lowBitMasks[index % 4] & bits) == 0) {
               neighbour.cost = current.cost + this.moveCost(layer, current, neighbour);
               neighbour.estimate = this.heuristic(neighbour, goal);
               neighbour.total = neighbour.cost + neighbour.estimate;
               neighbour.next = current;
               open.insertSorted(neighbour);
               this.setVisited(visited, mapWidth, neighbour.x, neighbour.y, true);
            }
         }

         steps = step;
      }

      return this.buildPath(current);
   }

   public static void cinitclone() {
      instance = null;
   }
}
