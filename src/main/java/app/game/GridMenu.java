/*
 * GridMenu lays child widgets out in a grid of column widths and row heights, keeps a cursor over
 * the cells and paints them. Cells sit in one row-major array, so cell i is in column i % columns
 * and row i / columns, and cursorState[1] holds the cell count. setLayout or setCellCount sizes
 * the grid and always reallocates an empty cells array, so cells must be placed afterwards. With
 * attribute 0x2000 a list longer than the grid is kept in cellsBackup, and copyVisible copies a
 * window of rows into cells. initScroll sets that window up, and handleKey and scrollBy move it.
 * handleInput turns keys into cursor moves and reports them to the owner.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GridMenu extends Widget {
	/**
	 * One bit per column index 0 to 10; paintCells tests the column's bit against flags to
	 * left-align that column instead of centring it.
	 */
	public static short[] bitMasks;
	/**
	 * Holds the visible cells only; for scrolling lists the full list lives in cellsBackup.
	 */
	private Widget[] cells;
	/**
	 * Starts as the same array as cells; it stays the full list once setCellCount gives cells a
	 * new, smaller array.
	 */
	private Widget[] cellsBackup;
	/**
	 * Its length is the column count that every index calculation divides by.
	 */
	public int[] colWidths;
	private int[] rowHeights;
	/* 0: cursor cell
	 * 1: cell count
	 * 2: extra margin above the panel
	 */
	private int[] cursorState;
	private long lastBlinkTime;
	/**
	 * Indexed by column (index % columns); when set, moveCursorUp and moveCursorDown step until
	 * they land on a cell whose column entry is true.
	 */
	private boolean[] blocked;
	/* 0: first visible row
	 * 1: visible rows
	 * 2: total rows
	 */
	public int[] scrollState;
	/**
	 * Per-column alignment bits set through setFlag; separate from the flags value passed to the
	 * superclass constructor.
	 */
	private int flags=0;
	static {
		// Registers with Static under id 30, then builds bitMasks once when the class loads.
		Static.regClass(30);
		initBitMasks();
	}

	/**
	 * The cursor and the extra panel margin start at 0; width and height are assigned again after
	 * the superclass constructor.
	 */
	public GridMenu(int w, int h, int attributes, int flags) {
		super(w, h, attributes, flags);
		this.cursorState = new int[3];
		this.cursorState[0] = this.cursorState[2] = 0;
		this.width = w;
		this.height = h;
		initLayout();
	}

	/**
	 * Reads sprite data, then a signed count byte followed by that many unsigned column widths,
	 * then the same for rows, then cell-style bytes that are read only to move the stream past
	 * them. The sums give the panel size, e.g. columns 40,40 and rows 20,20,20 give 80x60 with 6
	 * cells.
	 */
	public static Widget load(int spriteId, byte elementState, DataInputStream dis) throws IOException {
		int sum = 0;
		GridMenu menu = new GridMenu(10, 10, 0, -1);
		Widget.readSpriteData(menu, spriteId, elementState, dis);
		byte lenW = dis.readByte();
		int[] colW = new int[lenW];
		for (int i = 0; i < lenW; ++i) {
			colW[i] = Draw.unsignedByte(dis.readByte());
			sum += colW[i];
		}
		byte lenH = dis.readByte();
		int[] rowH = new int[lenH];
		int sumH = 0;
		for (int i = 0; i < lenH; ++i) {
			rowH[i] = Draw.unsignedByte(dis.readByte());
			sumH += rowH[i];
		}
		byte cellStylesLen = dis.readByte();
		int[] cellStyles = null;
		if (cellStylesLen > 0) {
			cellStyles = new int[cellStylesLen];
		}
		for (int i = 0; i < cellStylesLen; ++i) {
			cellStyles[i] = dis.readByte();
		}
		menu.setLayout(colW, rowH, new int[]{sum, sumH});
		menu.initLayout();
		return menu;
	}

	/**
	 * Removes the whole row that holds pos (the cursor when pos is negative) and returns
	 * joinedTexts without that row's entries, which are separated by "_@". For example, with 2
	 * columns, 6 cells and pos 3, row 1 goes and cells 0,1,4,5 stay. A cursor at 5 moves to 4 - 2
	 * + 1 = 3. When only one row is left, the widget is removed from the screen and "" is
	 * returned.
	 */
	public static String cutPage(Screen screen, int menuId, int pos, String joinedTexts) {
		int i, j;
		int delRow;
		String[] texts = null;
		StringBuffer textBuff;
		GridMenu menu = (GridMenu) screen.getWidget(menuId);
		if (pos < 0) {
			pos = menu.getCursor();
		}
		int numCols = menu.getColumnCount();
		delRow = pos / numCols;
		int menuCellCount = menu.getCellCount();
		int left = menuCellCount - numCols;
		if (left > 0) {
			if(joinedTexts != null && !joinedTexts.equals("")) {
				texts = Draw.splitString(joinedTexts, "_@");
			}
			Widget[] cells = new Widget[left];
			j = 0;
			// The buffer starts empty, so the result is "" when no texts were passed.
			textBuff = Draw.appendString(null, "");
			for (i = 0; i < menuCellCount; ++i) {
				if (i / numCols != delRow) {
					cells[j] = menu.cellAt(i);
					if(texts != null) {
						Draw.appendString(textBuff, texts[i]);
						Draw.appendString(textBuff, "_@");
					}
					j++;
				}
			}
			// setCellCount reshapes the rows and height but allocates an empty array, which the
			// collected cells then replace.
			menu.setCellCount(left);
			if (menu.getCursor() >= left) {
				menu.setCursor(left - numCols + menu.getCursor() % numCols);
			}
			menu.cells = cells;
			joinedTexts = textBuff.toString();
			// Drops the separator added after the last kept text.
			if(joinedTexts.endsWith("_@")) {
				joinedTexts = joinedTexts.substring(0, joinedTexts.length()-2);
			}
		} else {
			menu.clearCells();
			screen.removeWidget(menuId);
			joinedTexts = "";
		}
		return joinedTexts;
	}

	/**
	 * Copies columns*rows cells, starting at the first visible row, from the backup into cells.
	 * For example, 3 columns, 4 rows and first row 2 copy backup[6..17] to cells[0..11].
	 */
	private static void copyVisible(GridMenu menu) {
		int numCols = menu.getColumnCount();
		int offstart = menu.scrollState[0]*numCols;
		int numRows = menu.getRowCount();
		System.arraycopy(menu.cellsBackup, offstart, menu.cells, 0, numCols*numRows);
	}

	/**
	 * Call this once cells holds the full list. The backup must be taken before resizeCells,
	 * because setCellCount replaces cells and the backup keeps the full list. The first visible
	 * row is reset for a new list, or else clamped so the last page is full. For example, 10 total
	 * rows and 4 visible move a first row of 8 back to 10 - 4 = 6.
	 */
	public static void initScroll(GridMenu menu,boolean isNewList) {
		if ((menu.attributes & 0x2000) != 0) {
			menu.cellsBackup = menu.cells;
			menu.scrollState[2] = menu.getRowCount();
			if (menu.scrollState[2] > menu.scrollState[1]) {
				menu.resizeCells(menu.scrollState[1]*menu.getColumnCount(), false);
				if(!isNewList) {
					int remain = menu.scrollState[2]-menu.scrollState[1];
					if(remain<menu.scrollState[0]) {
						menu.scrollState[0] = remain;
					}
				}else{
					menu.scrollState[0] = 0;
				}
				copyVisible(menu);
			}else {
				menu.scrollState[0] = 0;
			}
		}
	}

	public static void scrollBy(GridMenu menu, boolean isNewList, int keyCode) {
		if (isNewList && (menu.attributes & 0x2000) != 0) {
			// Any keyCode other than this one pages up, and only when the list is already scrolled.
			if (keyCode == Strings.keyCodes[8]) {
				int numRows = menu.getRowCount();
				// Pages down only while rows remain past the window, then clamps so the last page
				// stays full. For example, 10 rows, a window of 4 and first row 4 give 8, clamped
				// to 6.
				if(menu.scrollState[0]+numRows < menu.scrollState[2]) {
					menu.scrollState[0] += numRows;
					int remain = menu.scrollState[2]-numRows;
					if(remain<menu.scrollState[0]) {
						menu.scrollState[0] = remain;
					}
					copyVisible(menu);
				}
			} else if(menu.scrollState[0] > 0) {
				// Pages up by the window height and stops at row 0, e.g. first row 2 becomes 0.
				menu.scrollState[0] -= menu.getRowCount();
				if(menu.scrollState[0] < 0) {
					menu.scrollState[0] = 0;
				}
				copyVisible(menu);
			}
		}
	}

	/**
	 * Paints at most cursorState[1] cells, so it never goes past the current cell count even if
	 * the array is longer.
	 */
	private void paintCells(Graphics g, boolean cursorValid, boolean selectable, boolean useFrame) {
		if (this.cells != null) {
			int cellCount = this.cells.length;
			int numCols = this.colWidths.length;
			if (cellCount > this.cursorState[1]) {
				cellCount = this.cursorState[1];
			}
			for (int i = 0; i < cellCount; ++i) {
				int currCol = i % numCols;
				int currRow = i / numCols;
				Widget cell = this.cells[i];
				int cellY = cellY(i, false);
				int cellX = cellX(i, false);
				// Row stripes are drawn once per row, on the cell in the first column, with
				// colours alternating by row parity. The clip set here stays in force until
				// paintContent resets it.
				if (selectable && !useFrame && cellX == this.x) {
				   	g.setClip(this.x,cellY , this.width,this.rowHeights[currRow]-1);
			   	 	int rectBgColor;
			   	 	int rectFrameColor;
					
			   	 	if(currRow % 2 == 0) {
			   		    rectBgColor = 0x1A4A4C;
			   	 	}else {
			   		    rectBgColor = 0x1D565E;
			   	 	}
					g.setColor(rectBgColor);
					g.fillRect(this.x, cellY, this.width, this.rowHeights[currRow]-1);
			   		rectFrameColor = 0x20534B;
				    g.setColor(rectFrameColor);
				    g.drawLine(this.x, cellY, this.x + this.width, cellY);
			   	 	if(currRow % 2 == 0) {
			   		    rectFrameColor = 0x1D565E;
			   	 	}else {
			   		    rectFrameColor = 0x1C4C4D;
			   	 	}
				    g.setColor(rectFrameColor);
				    g.drawLine(
				               this.x, this.rowHeights[currRow] + cellY - 2,
				               this.x + this.width, this.rowHeights[currRow] + cellY - 2
				              );
				}
				if(cell!=null) {
					// check for custom alignment cell coordinates
					int draw_x = cellX, draw_y = cellY;
					// A column marked in flags stays left-aligned; otherwise a narrower widget is
					// centred in its column. Integer halving puts an odd leftover pixel on the
					// right.
					if (currCol < bitMasks.length && (flags & bitMasks[currCol]) != 0) { // left alignment
						draw_x = cellX;
					} else if (cell.width < colWidths[currCol]) {
						// center a smaller widget
						draw_x += (colWidths[currCol] - cell.width)>>1;
					} else {
						draw_x = cellX;	
					}
					if(cell.height < rowHeights[currRow]) {
						draw_y += (rowHeights[currRow] - cell.height)>>1;
					}
					cell.x = (short)draw_x;
					cell.y = (short)draw_y;
					// Later cells lie lower, so painting ends at the first cell below the screen.
					if (draw_y > GameScreen.screenHeight) {
						return;
					}
					// Cells wholly above the top are positioned but not painted.
					if ((draw_y + cell.height) >= 0) {
						if (cursorValid && (cell.attributes & 1) != 0) {
							// State bit 2 marks selection: the cursor cell, or in row-selection
							// mode (selectable) every cell in the cursor's row. Only cells with
							// attribute bit 1 are updated.
							boolean selected = (this.cursorState[0] == i)
							|| (selectable && this.cursorState[0] / numCols == i/numCols);
						    	if(selected) {
						    		cell.state |= 2;
						    	}else {
						    		cell.state &=~2;
						    	}
						}
						cell.paint(g);
					}
				}
			}
		}
	}
	/**
	 * Draws a box over the cursor cell when the cursor is non-negative and the widget is active.
	 */
	private void paintCursor(Graphics g) {
		if (this.cursorState[0] >= 0 && isActive()) {
			int x = this.cursorState[0] % this.colWidths.length;
			int y = this.cursorState[0] / this.colWidths.length;
			int boxY = cellY(this.cursorState[0], false);
			int boxX = cellX(this.cursorState[0], false);
			// blink between red and white
			if ((System.currentTimeMillis() - lastBlinkTime) < 250) {
				g.setColor(255, 0, 0);
			} else if ((System.currentTimeMillis() - lastBlinkTime) > 500) {
				lastBlinkTime = System.currentTimeMillis();
			} else if (((System.currentTimeMillis() - lastBlinkTime) < 500)&& ((System.currentTimeMillis() - lastBlinkTime) > 250)) {
				g.setColor(255, 255, 255);
			}

			// With attribute 0x800 the box hugs the cell's widget, centred in its cell, instead of
			// outlining the whole cell.
			if ((attributes & 0x800) != 0) {
				int boxWidth = cells[this.cursorState[0]].width + 2;
				int boxHeight = cells[this.cursorState[0]].height + 2;
				g.drawRect(
				           boxX + ((colWidths[x] - boxWidth) >> 1) -1,
				           (boxY + ((rowHeights[y] - boxHeight) >> 1) - 1),
				           boxWidth+2, boxHeight+2);
			} else {
				g.drawRect(boxX, boxY, colWidths[x], rowHeights[y]);
			}
		}
	}
	
	/**
	 * Drops the old cells; the new array is all null.
	 */
	private void allocCells(int count) {
		this.cells = null;
		this.cells = new Widget[count];
	}

	private void paintContent(Graphics g) {
		if (this.colWidths != null && this.rowHeights != null) {
			// The owner's scroll offset moves the grid unless attribute 0x10 pins it.
			int scrollOffset = (attributes & 0x10) == 0 ? scrollOffsetOf(this.owner) : 0;
			int top = this.y - scrollOffset;
			if (!Widget.isOffscreen(top, this.height)) {
				boolean useFrame = (attributes & 0x4000) != 0;
				if ((attributes & 0x200) != 0) {
					// The panel reaches 3 pixels past the grid on each side and extends upward by
					// the margin in cursorState[2].
					Draw.fillRectWithClip(g, this.x - 3, top - this.cursorState[2] - 3, this.width + 6, this.height + this.cursorState[2] + 6, Strings.panelColor);
					Draw.drawWhiteBox(g, this.x - 3, top - this.cursorState[2] - 3, this.width + 6, this.height + this.cursorState[2] + 6);
				} else if (useFrame) {
					Draw.drawFramedBox(g, this.x, top, this.width, this.height, false);
				}
				boolean cursorValid = isActive();
				boolean selectable = hasFlag(32);
				// Flag 64 puts a raised highlight under the cursor cell before the cells are
				// painted, so the cell draws over it.
				if (cursorValid && hasFlag(64)) {
					Draw.drawRaisedBox(g, cellX(this.cursorState[0], false), cellY(this.cursorState[0], false),
							this.colWidths[this.cursorState[0] % this.colWidths.length],
							this.rowHeights[this.cursorState[0] / this.colWidths.length], Strings.highlightColor, 0xFFFFFF, 0xFFFFFF);
				}
				paintCells(g, cursorValid, selectable, useFrame);
				// In row-selection mode without a frame, an inset frame spans the whole cursor
				// row.
				if (cursorValid && selectable && !useFrame) {
					Draw.drawInsetFrame(g, this.x, cellY(this.cursorState[0], false), this.width,
							this.rowHeights[this.cursorState[0] / this.colWidths.length % this.rowHeights.length] - 2, Strings.highlightColor);
				}
				// Restores the full-screen clip that the row stripes in paintCells narrowed.
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				if (!selectable && hasFlag(64) && !hasFlag(4096)) {
					paintCursor(g);
				}
			}
		}
	}
	
	/**
	 * Adds the heights of the rows above the cell's row. For example, rows 20,30,25, 2 columns and
	 * cell 5 give row 2, so y + 50, and center adds 12.
	 */
	public int cellY(int cell, boolean center) {
		int scrollOffset = (attributes & 0x10) != 0 ? 0 : scrollOffsetOf(this.owner);
		int cellY_ = this.y - scrollOffset;
		int row = cell / this.colWidths.length;
		if (row < this.colWidths.length*this.rowHeights.length) { 
			for (int i = 0; i < row; ++i) {
				cellY_ += this.rowHeights[i];
			}
		}
		if (center) {
			cellY_ += (this.rowHeights[row] / 2);
		}
		return cellY_;
	}
	
	public Widget cellAt(int cell) {		
		return (this.cells != null && cell < this.cells.length) ? this.cells[cell] : null;
	}

	@Override
	public String getCellText() {
		Widget widget;
		if ((widget = cellAt(hasFlag(32) ? getCurrentRow()*getColumnCount() : cursorState[0])) == null) {
			return "";
		} else {
			return widget.getCellText();
		}
	}

	@Override
	public void initLayout() {
		super.initLayout();
		if ((attributes & 0x2000) != 0) {
			cellsBackup = cells;
			this.scrollState = new int[]{0, getRowCount(), getRowCount()};
		}
	}

	/**
	 * Rounds the count up to whole rows, gives every row the first row's height, recomputes the
	 * height and leaves cells empty. For example, 3 columns and a count of 7 give 3 rows and 9
	 * cells, and a count of 0 gives height 0.
	 */
	public void setCellCount(int count) {
		int numCols;
		int numRows;
		int rowHeight;
		int[] rowHeights;

		numCols = this.colWidths.length;
		rowHeight = this.rowHeights[0];
		if (count % numCols > 0) {
			count += numCols;
		}
		rowHeights = new int[count/numCols];
		numRows = rowHeights.length;
		this.height = numRows*rowHeight; 
		for (int i = 0; i < numRows; ++i) {
			rowHeights[i] = rowHeight;
		}
		this.rowHeights = rowHeights;
		this.cursorState[1] = numCols*numRows;
		allocCells(this.cursorState[1]);
	}

	@Override
	public void handleInput(int action, int keyCode, int pointerX, int pointerY) {
		if (handleKey(action)) {
			if (this.owner != null) {
				this.owner.onWidgetEvent(5, this);
			}
		} else if (keyCode == Strings.keyCodes[6]) {
			if (this.owner != null) {
				this.owner.onWidgetEvent(4, this);
			}			
		} else if (keyCode == Strings.keyCodes[8] && scrollState != null) {
			// # turns a page of a list longer than the grid (attribute 0x2000, initScroll).
			scrollBy(this, true, keyCode);
		}
	}

	@Override
	public void setOption(int option, boolean enabled) {
		super.setOption(option, enabled);
		// Switching scrolling off drops the reference to the full list.
		if ((option & 0x2000)!=0 && (enabled == false)) {
			this.cellsBackup = null;
		}
	}

	
	/**
	 * keyCodes[2] and [3] step one cell back or forward with wrap-around, unless attribute 0x20 is
	 * set. keyCodes[4] and [5] step one row, and at the window edge a scrolling list shifts its
	 * window by one row. Returns true for all four keys even when nothing moved.
	 */
	private boolean handleKey(int keyCode) {
		boolean keyHandled;
		keyHandled = true;
		if (keyCode == Strings.keyCodes[2] && (attributes & 0x20) == 0) {
			moveCursorUp();
		} else if ((keyCode == Strings.keyCodes[3] && (attributes & 0x20) == 0)) {
			moveCursorDown();
		} else if ((keyCode == Strings.keyCodes[4])) { //vertical navigation
			if (this.cursorState[0] -this.colWidths.length >= 0) {
				this.cursorState[0] -= this.colWidths.length;
			} else if ((attributes & 0x2000) != 0){
				if(this.scrollState[0] > 0) {
					this.scrollState[0] -= 1;
					copyVisible(this);
				}
			}
		} else if ((keyCode == Strings.keyCodes[5])) { //vertical navigation
			// Moves down a row only if the target stays within the cell count.
			if (this.cursorState[0] + this.colWidths.length < this.cursorState[1]) {
				this.cursorState[0] += this.colWidths.length;
			} else if ((attributes & 0x2000) != 0){
				if ((this.scrollState[0] + this.rowHeights.length) < this.scrollState[2]) {
					this.scrollState[0] += 1;
					copyVisible(this);
				}				
			}
		} else {
			keyHandled = false;
		}
		return keyHandled;
	}

		public static void initBitMasks() {
			// Masks 1, 2, 4 up to 1024, one per column 0 to 10.
			bitMasks = new short[11];
			for (int i = 0; i < bitMasks.length; ++i) {
				bitMasks[i] = (short)(1 << i);
			}
		}

		/**
		 * Without blocked it steps back one cell, wrapping from 0 to the last cell. With blocked
		 * it searches backwards for a cell whose column entry is true, accepting index 0. If it
		 * reaches 0 without a match, it restarts from the cell count.
		 */
		private void moveCursorUp(){
			if (blocked != null) {
				int movement = 1;
				for(;;) {
					boolean cellIsBlocked;
					int index = this.cursorState[0] - movement;
					cellIsBlocked = blocked[index % this.colWidths.length];
					if (index <= 0 || cellIsBlocked) {
						if (index >= 0 && cellIsBlocked) {
							this.cursorState[0] -= movement;
							break;
						}
						// wrap around and keep searching
						this.cursorState[0] = this.cursorState[1];
						movement = 1;
					} else {
						++movement;
					}
				}
			} else
			{
				if (this.cursorState[0] > 0) {
					--this.cursorState[0];
				} else {
					this.cursorState[0] = this.cursorState[1]-1;
				}
			}
		}
		
		/**
		 * Without blocked it steps forward, wrapping to 0 after the last cell. With blocked it
		 * searches forward, and at the end restarts at 0 with movement 0 so cell 0 is checked
		 * next. For example, with 2 columns, blocked {true,false} and cursor 0, index 1 is skipped
		 * and the cursor lands on 2.
		 */
		private void moveCursorDown(){
			if (blocked != null) {
				int movement = 1;
				for(;;) {
					boolean cellIsBlocked;
					int index = this.cursorState[0] + movement;
					cellIsBlocked = blocked[index % this.colWidths.length];
					if (cellIsBlocked || index >= this.cursorState[1]) {
						if (cellIsBlocked && index == this.cursorState[1] - 1) {
							this.cursorState[0] = this.cursorState[1] - 1;
							break;
						} else if (cellIsBlocked && index < this.cursorState[1] - 1) {
							this.cursorState[0] += movement;
							break;
						}
						// wrap around and keep searching
						this.cursorState[0] = 0;
						movement = 0;
					} else {
						++movement;
					}
				}
			} else
			{
				if (this.cursorState[0] < this.cursorState[1] - 1) {
					++this.cursorState[0];
				} else {
					this.cursorState[0] = 0;
				}
			}	
		}

		public void setCell(Widget cell, int i) {
			// An index outside the array is ignored.
			if (i >= 0 && i < this.cells.length) {
				this.cells[i] = cell;

				// size a newly placed widget to its grid cell
				if (cell != null) {
					// A placed widget is resized to fit its grid cell. Rows wrap with the row
					// count, so a cell past the last row takes a row height by modulo.
					cell.width = this.colWidths[i % this.colWidths.length];
					cell.height = this.rowHeights[i / this.colWidths.length % this.rowHeights.length];
				}
			}
		}
		
		public void setCellText(String text, int font, int index) {
			// setCell then sizes the new TextItem to its grid cell.
			this.setCell(new TextItem(text, font, 0), index);
		}

		@Override
		public void paint(Graphics g) {
			paintContent(g);
		}
		/**
		 * A null array keeps the current one, and a null size means the panel is the sum of widths
		 * and heights. Cells are reallocated empty for columns*rows, and the cursor is left
		 * unchanged.
		 */
		public void setLayout(int[] colWidths, int[] rowHeights, int[] size) {
			if (colWidths != null) {
				this.colWidths = colWidths;
			}
			if (rowHeights != null) {
				this.rowHeights = rowHeights;
			}
			if (size == null) {
				this.width = 0;
				for (int i = 0; i < this.colWidths.length; ++i) {
					this.width += this.colWidths[i];
				}
				this.height = 0;
				for (int i = 0; i < this.rowHeights.length; ++i) {
					this.height += this.rowHeights[i];
				}
			} else {
				this.width = size[0];
				this.height = size[1];
			}
			this.cursorState[1] = this.colWidths.length*this.rowHeights.length;
			allocCells(this.cursorState[1]);
		}
		
		/**
		 * Adds the widths of the columns to the left. For example, widths 40,30,50 and cell 5 give
		 * column 2, so x + 70, and center adds 25.
		 */
		public int cellX(int cell, boolean center) {
			int cellX_ = this.x;
			int col = cell % this.colWidths.length;
			if (col < this.colWidths.length*this.rowHeights.length) { 
				for (int i = 0; i < col; ++i) {
					cellX_ += this.colWidths[i];
				}
			}
			if (center) {
				cellX_ += (this.colWidths[col] / 2);
			}
			return cellX_;
		}

		public void setCursor(int pos) {
			this.cursorState[0] = pos;
		}
		
		/**
		 * Without clear, a cursor past the new count keeps its column but moves into the last row,
		 * e.g. count 6, 3 columns and cursor 10 give 6 + 1 - 3 = 4. With clear the cursor returns
		 * to 0. Either way setCellCount leaves cells empty.
		 */
		public void resizeCells(int count, boolean clear) {
			int numCols;
			if (!clear) {
				numCols = this.colWidths.length;
				if (this.cursorState[0] >= count) {
					setCursor(count + this.cursorState[0] % numCols - numCols);
	            }
			} else {
				this.cursorState[0] = 0;
			}
			setCellCount(count);
		}

		/** At an edge the cursor cannot pass (canMoveCursor), the key hands the focus to that neighbour. */
		@Override
		public int keyAction(int keyCode) {
			// -1 means the grid handles the key itself.
			return canMoveCursor(keyCode) ? -1 : getAnchor(keyCode);
		}

		public boolean canMoveCursor(int keyCode) {
			// With attribute 0x20 the horizontal keys always hand focus away; handleKey then
			// ignores them.
			if( ((attributes & 0x20) != 0) && (keyCode == Strings.keyCodes[3])) {
				return false;
			} else if( ((attributes & 0x20) != 0) && (keyCode == Strings.keyCodes[2])) {
				return false;
			} else {
				int row = this.cursorState[0] / this.colWidths.length;
				// At the last or first row a vertical key stays in the grid only if a scrolling
				// list has rows beyond the window on that side.
				if ((row >= (this.rowHeights.length - 1)) && (keyCode == Strings.keyCodes[5])) {
					return ((attributes & 0x2000) != 0) && (this.scrollState[0] + this.rowHeights.length) < this.scrollState[2]; 
			       	} else if ((row <= 0) && (keyCode == Strings.keyCodes[4])) {
					return (attributes & 0x2000) != 0 && this.scrollState[0] > 0;
			       	} else if ((this.cursorState[0] % this.colWidths.length <= 0) && (keyCode == Strings.keyCodes[2])) {
					return false;
			       	} else if ((this.cursorState[0] % this.colWidths.length >= (this.colWidths.length - 1)) && (keyCode == Strings.keyCodes[3])) {
					return false;
			       	} else  {
					return true;
			       	}	
			}
			
		}
		
		/**
		 * Tests each cell's rectangle in index order. The first hit becomes the cursor and sends
		 * event 5 to the owner, which must be set.
		 */
		public boolean selectAt(int x, int y) {
			if (GameScreen.isInside(x, y)) {
				for (int i = 0; i < this.cursorState[1]; ++i) {
					final int numCols = this.colWidths.length;
					final int currRow = i / this.colWidths.length;
					int cellY = cellY(i, false);
					int cellX = cellX(i, false);								
					if (Draw.isInsideRect(x, y, cellX, cellX + colWidths[i % numCols], cellY, cellY + rowHeights[currRow])) {
						this.cursorState[0] = i;
						this.owner.onWidgetEvent(5, this);
						return true;	
					}
				}
			}
  			return false;
		}
		
		@Override
		public int getCursorY() {
			// Uses the height of row 0 for every row, which matches the uniform rows that
			// setCellCount builds.
			int scrollOffset = (attributes & 0x10) != 0 ? 0 : scrollOffsetOf(this.owner);					
			return this.y + (this.getCurrentRow() * getRowHeight(0)) - scrollOffset;
		}	
		
		/**
		 * The number of rows that fit is kept between 1 and maxRows. For example, 100 pixels with
		 * 24-pixel rows give 4, capped to 3 when maxRows is 3. The cells are left empty for the
		 * caller to refill.
		 */
		public void setVisibleRows(int avHeight, int maxRows) {
			int visRows = (avHeight/this.rowHeights[0]) < 1 ?
				1 : avHeight/this.rowHeights[0];
			
			visRows = visRows > maxRows ? maxRows : visRows;

			setCellCount((this.getColumnCount()) * visRows);
		}

		/**
		 * Sets or clears per-column alignment bits, which only paintCells reads.
		 */
		public void setFlag(int mask, boolean on) {
			if (on) {
				this.flags |= mask;
			} else {
				this.flags &= ~mask;
			}
		}
		
		public int getColWidth(int col) {
			return (col >= 0 && col < this.colWidths.length) ? this.colWidths[col] : 0;
		}

		public void clearCells() {
			//collect garbage
			for(int i=0, e=this.cells.length; i<e; ++i) {
				this.cells[i] = null;
			}
		}

		public int getCursor() {
			return this.cursorState[0];
		}

		public int getRowHeight(int row) {
			return (row >= 0 && row < this.rowHeights.length) ? this.rowHeights[row] : 0;
		}

		public int getRowCount() {
			return this.rowHeights.length;
		}

		public int getCellCount() {
			return this.cursorState[1];
		}

		public int getColumnCount() {
			return this.colWidths.length;
		}

		public int getCurrentRow() {
			// The row within the visible window, not within the full scrolling list.
			return this.cursorState[0]/ this.colWidths.length;
		}
}
