/*
 * Unit is a map unit whose stats live in an attributes vector read and written by index. It colors
 * its label by side and Asset marking, and draws itself with labels, meters, icons and an optional
 * trailing sprite that replays recent positions. It may carry a Creature, which it keeps in step:
 * text color, speed, kind digit, visibility and per-frame update. The static tryDirection and
 * tryStep search for a free diagonal step and report it through the shared resultX and resultY, so
 * callers must read those right after a true result. getMaxSteps reads the shared terrainCosts
 * table, and initStatics resets all of this static state.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Unit extends MapUnit {
	/**
	 * X coordinate found by the last successful {@link #tryStep tryStep}
	 */
	public static int resultX;
	/**
	 * Movement costs per terrain type, split into three equal rows by movement class
	 */
	public static byte[] terrainCosts;
	/**
	 * When zero, draw tries the caption line first and shows the status line only if no caption
	 * was drawn.
	 */
	public static byte alignment;
	/**
	 * Y coordinate found by the last successful {@link #tryStep tryStep}
	 */
	public static int resultY;
	/**
	 * Number sprite drawn next to the name by {@link #draw draw}
	 */
	public static AnimatedSprite levelSprite;
	/**
	 * Order in which {@link #tryDirection tryDirection} tests the four directions
	 */
	public static byte[] directionOrder;
	public static byte baseSize;
	/**
	 * Drawn above the label area by draw when flag 0x2000000 is set.
	 */
	public static AnimatedSprite effectSprite;
	/**
	 * Drawn one line below labelY, shifted through adjustX, when flag 0x800000 is set.
	 */
	public static AnimatedSprite shadowSprite;
	/**
	 * Bit 1 draws the first marker word in textColor and bit 2 the second in palette color 2; bit
	 * 1 wins when both are set.
	 */
	public byte flags2;
	/**
	 * setCreature keeps this link and the creature's mount pointing at each other.
	 */
	public Creature creature = null;
	/**
	 * Moves the drawn position 20 right and 17 up through adjustX and adjustY, and lifts the label
	 * area by 10 in draw.
	 */
	public boolean raised;
	public boolean autoAttack;
	/**
	 * Recent positions, each [x, y, animation, frame, direction]
	 */
	private int[][] pathHistory;
	/**
	 * Sprite drawn at an older path position, trailing behind the unit
	 */
	private AnimatedSprite arrowSprite;

	static {
		Static.regClass(24);
		// Runs at class load, so directionOrder exists before any call to tryDirection.
		initStatics();
	}

	public Unit(int tileX, int tileY, byte direction, int look, int offset, int level, int mapId, String name) {
		super(tileX, tileY, direction, look, offset, level);
		flags2 = 0;
		raised = false;
		this.mapId = mapId;
		this.label = name;
		updateSprite(offset, look);
		textColor = Strings.paletteColors[4];
		// placeUnit treats only mode 1 as a MapScreen that the camera follows, so a new unit
		// starts outside that path.
		mode = 64;
		refresh();
	}

	public static Resources createSprite(int id) {
		return new Resources(4961616, id);
	}

	public static void initLevelSprite() {
		levelSprite = AnimatedSprite.create(4961616, 0);
	}

	/**
	 * The tile is set before refresh so that refresh sees the new position. The cast assumes every
	 * unit with mode 1 is a MapScreen.
	 */
	public static void placeUnit(Unit unit, int x, int y, byte direction) {
		unit.setTile(x, y);
		unit.savedDirection = direction;
		unit.refresh();
		if (unit.mode == 1) {
			((MapScreen) unit).syncTarget(true);
			GameMap.getInstance().follow(unit);
		}
	}

	/**
	 * Only the icon is drawn here; buildLabel returns text without drawing it in this class. E.g.
	 * x 100 and label width 60 give x 120, and text 20 wide puts the icon at 120 - 20 - 15 = 85.
	 */
	private void drawName(Graphics g, Unit caller, int x, int y) {
		int width = Strings.font.stringWidth(label) / 3;
		x += width;
		String name = buildLabel(caller, g, x + 4, y);
		int width2 = Strings.font.stringWidth(name);
		Draw.drawSprite(GameRegistry.secondaryTable, 2, x - width2 - 15, y + 3, g);
	}

	private void setRecord(int[] point, int pixelX, int pixelY, int baseFrame, int currentFrame, int direction) {
		point[0] = pixelX;
		point[1] = pixelY;
		point[2] = baseFrame;
		point[3] = currentFrame;
		point[4] = direction;
	}

	/**
	 * Tests one diagonal step; on success the new position is stored in resultX and resultY
	 */
	private static boolean tryStep(byte layer, int tileX, int tileY, int dir, int walkDist) {
		switch (dir) {
			case 0:
				tileY += walkDist;
				tileX += walkDist;
				break;
			case 1:
				tileX += walkDist;
				tileY -= walkDist;
				break;
			case 2:
				tileY -= walkDist;
				tileX -= walkDist;
				break;
			case 3:
				tileX -= walkDist;
				tileY += walkDist;
				break;
			default:
				break;
		}
		if (!GameMap.getInstance().isBlocked(layer, tileX, tileY)) {
			resultX = tileX;
			resultY = tileY;
			return true;
		}
		return false;
	}

	/**
	 * Returns true at the first free step, with its tile in resultX and resultY. For direction 0
	 * the order is 2, 3, 1, 0, so the opposite direction is tried first.
	 */
	public static boolean tryDirection(byte layer, int tileX, int tileY, int direction, int ignored, int walkDist) {
		boolean ret = true;
		// The preferred direction is tested last
		switch (direction) {
			case 0:
				directionOrder[0] = 2;
				directionOrder[1] = 3;
				directionOrder[2] = 1;
				directionOrder[3] = 0;
				break;
			case 1:
				directionOrder[0] = 3;
				directionOrder[1] = 0;
				directionOrder[2] = 2;
				directionOrder[3] = 1;
				break;
			case 2:
				directionOrder[0] = 0;
				directionOrder[1] = 3;
				directionOrder[2] = 1;
				directionOrder[3] = 2;
				break;
			case 3:
				directionOrder[0] = 1;
				directionOrder[1] = 0;
				directionOrder[2] = 2;
				directionOrder[3] = 3;
				break;
			default:
				break;
		}
		// For a direction outside 0..3 the order left by the previous call is reused; after
		// initStatics it is four zeros, so direction 0 is tried four times.
		if (directionOrder != null) {
			for (int i = 0; i < 4; i++) {
				if (tryStep(layer, tileX, tileY, directionOrder[i], walkDist)) {
					return ret;
				}
			}
		}

		ret = false;

		return ret;
	}

	/**
	 * Only status 1 adds a message to the lore name; any other nonzero status shows the lore name
	 * alone. It is shown for a mode 1 unit, or for any unit while bit 2 of the global flags is
	 * clear.
	 */
	private boolean drawStatus(Graphics g, int x, int y) {
		byte status = getStatus();
		if (status != 0 && (mode == 1 || (MapScreen.globalFlags & 2) == 0)) {
			String statusName;
			if (status == 1)
				statusName = Strings.messages[429];
			else
				statusName = "";
			statusName = new StringBuffer().append(getLorename()).append(statusName).toString();
			int w = Strings.font.stringWidth(statusName) / 2;
			int h = Strings.fontHeight;
			int nColorSave = g.getColor();
			Draw.drawColoredText(g, statusName, x - w, y - h, textColor);
			g.setColor(nColorSave);
			return true;
		}
		return false;
	}

	/**
	 * Entry 0 is the newest record; initPath creates four entries, so the clearing loop below only
	 * ever checks entry 3. An entry whose x is 0 counts as empty.
	 */
	private void recordPath(int pixelX, int pixelY, int direction) {
		if (pixelX == pathHistory[0][0]
		&& pixelY == pathHistory[0][1]) {
			if (sprite.animIndex == pathHistory[0][2]
			&& direction == pathHistory[0][4]) {
				// Standing still: clear the oldest filled entry first
				for (int n = pathHistory.length - 1; n > 2; n--) {
					if (pathHistory[n][0] != 0) {
						for (int i = pathHistory[n].length - 1; i >= 0; i--) {
							pathHistory[n][i] = 0;
						}
						return;
					}
				}
				// Then let the older entries take over the current animation and direction
				if (pathHistory[1][2] == pathHistory[0][2]
				&& pathHistory[1][4] == pathHistory[0][4]) {
					// Entries 1 and 2 already match, so nothing changes. Otherwise the new
					// animation and direction move one entry further back per call.
					if (pathHistory[1][2] == pathHistory[2][2]
					&& pathHistory[1][4] == pathHistory[2][4])
						return;
					copyHistoryRow(1);
					return;
				} else {
					// Row 1 is copied into row 2 before row 0 overwrites row 1, so row 2 receives
					// row 1's old values.
					copyHistoryRow(1);
					copyHistoryRow(0);
					return;
				}
			} else {
				// Position is unchanged but animation or direction changed: entries 0 and 1 take
				// the positions of 1 and 2, so after the shift the trail keeps its spacing instead
				// of repeating the front position.
				pathHistory[0][0] = pathHistory[1][0];
				pathHistory[0][1] = pathHistory[1][1];
				pathHistory[1][0] = pathHistory[2][0];
				pathHistory[1][1] = pathHistory[2][1];
			}
		}
		// Shift all entries back by one and store the current position at the front
		for (int n = pathHistory.length - 2; n >= 0; n--) {
			// Copying from the back avoids overwriting a row before it moves; the oldest record is
			// dropped.
			System.arraycopy(pathHistory[n], 0, pathHistory[n + 1], 0, pathHistory[n].length);
		}
		setRecord(pathHistory[0], pixelX, pixelY, sprite.animIndex, sprite.getFrameTick(), direction);
	}

	/**
	 * Centered on x, one line above y; a null or empty description draws nothing and returns
	 * false.
	 */
	private boolean drawCaption(Graphics g, int x, int y) {
		String caption = getDescription();
		if (caption != null && !caption.equals("")) {
			Draw.drawColoredText(g, caption, x - Strings.font.stringWidth(caption) / 2, y - Strings.fontHeight, textColor);
			return true;
		}
		return false;
	}

	public static void initStatics() {
		effectSprite = AnimatedSprite.create(2090000, 0);
		shadowSprite = AnimatedSprite.create(2120000, 0);
		alignment = 0;
		baseSize = 21;
		// While null, getMaxSteps returns 3 for every terrain.
		terrainCosts = null;
		resultX = 0;
		resultY = 0;
		directionOrder = new byte[4];
	}

	/**
	 * Copies only animation, frame and direction, leaving positions untouched.
	 */
	private void copyHistoryRow(int startIdx) {
		for (int j = 2; j < 5; j++) {
			pathHistory[startIdx + 1][j] = pathHistory[startIdx][j];
		}
	}

	protected int adjustX(int pixelX) {

		if (raised)
			pixelX += 20;

		return pixelX;
	}

	@Override
	protected int adjustY(int pixelY) {

		if (raised)
			pixelY -= 17;

		return pixelY;
	}

	@Override
	public int getRank() { return getAttribute(19); }
	@Override
	public int getUnitId() { return getIntAttribute(0); }
	@Override
	public String getName() { return getAttributeName(17); }
	@Override
	public int getVision() { return getIntAttribute(1); }
	@Override
	public int getTypeId() { return getIntAttribute(28); }
	@Override
	public int getFlags() { return getIntAttribute(2); }
	@Override
	public int getHpRegen() { return getShortAttribute(33); }
	@Override
	public int getMpRegen() { return getShortAttribute(34); }
	@Override
	public int getMinAttackRange() { return getShortAttribute(5); }
	@Override
	public int getAttack() { return getIntAttribute(29); }
	@Override
	public int getDefense() { return getIntAttribute(30); }
	@Override
	public int getMagic() { return getIntAttribute(31); }
	@Override
	public int getResistance() { return getIntAttribute(32); }
	// Hit points of another player or a monster, as for the local player: 10 current, 11 maximum.
	@Override
	public int getHp() { return getIntAttribute(10); }
	@Override
	public int getMaxHp() { return getIntAttribute(11); }
	@Override
	public void setCurrentHealth(int value) { ((Property) attributes.elementAt(10)).setValue(value); }
	/**
	 * Writes attribute 11, the value getMaxHp reads.
	 */
	@Override
	public void onHealthChanged(int value) { ((Property) attributes.elementAt(11)).setValue(value); }

	public byte getStatus() { return getAttribute(21); }
	public String getLorename() { return getAttributeName(23); }
	public String getDescription() { return getAttributeName(27); }

	@Override
	public int getMaxSteps(int terrain) {
		int type = terrain % 1000;
		if (terrainCosts != null) {
			// Select the row of the cost table by the unit's movement class
			int elementIndex = 0;
			switch (getVision() / 10000) {
				case 13:
				case 14:
				case 24:
					elementIndex = 1;
					break;
				case 22:
				case 26:
					elementIndex = 2;
					break;
				default:
					elementIndex = 0;
					break;
			}
			if (type < 21 || type > 61) {
			} else {
				type -= 21;
				// 21, 23, 25, ... -> 0, 1, 2, ...
				type >>= 1;
				if (type < terrainCosts.length / 3) {
					type += elementIndex * (terrainCosts.length / 3);
					return terrainCosts[type];
				}
			}
		}
		return 3;
	}

	@Override
	public int getBuildTime() {
		int race = getVision() / 100000 % 10;
		if (race == 1) {
			return 7;
		} else {
			return 5;
		}
	}

	@Override
	public void setTextColor(int idx) {
		super.setTextColor(idx);

		if (creature != null) {
			creature.setTextColor(idx);
		}
	}

	@Override
	public void onTurnStart() {
		if (MapScreen.screenTable.get(getUnitId()) != null) {
			setTextColor(Strings.paletteColors[2]);
			setFlag(256, Asset.isMarked(getUnitId()));
		} else {
			switch (getSide()) {
				case 0: {
					boolean attackable = (GameMap.getInstance().stateFlags & 1) == 0;
					setTextColor(attackable ? Strings.paletteColors[7] : Strings.paletteColors[6]);
					break;
				}
				case 1: {
					boolean selected = Asset.isMarked(getUnitId());
					setTextColor(selected ? Strings.paletteColors[3] : Strings.paletteColors[4]);
					setFlag(256, selected);
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public short getSpeed() {
		if (creature != null) {
			creature.speed = speed;
			creature.kind = ((byte) (creature.kind / 100 * 100 + kind % 100));
		}
		return speed;
	}

	@Override
	public int getNoTarget() {
		return getAttribute(25);
	}

	public Creature getCreature() {
		return creature;
	}

	public void onCommand(int value) {}

	/**
	 * Does nothing when no sprite exists yet.
	 */
	public void updateSprite(int offset, int look) {
		if (sprite != null) {
			// group holds look / 10000 and the sprite id is (group / 10) * 10000000 + (last digit
			// of group) * 1000 + offset, the form AnimatedSprite.scaleSlots gives a slot; e.g. look 230000
			// and offset 5 give 20003005.
			int group = look /= 10000;
			look %= 10;
			AnimatedSprite.setSlot(sprite, 0, (group / 10) * 10000000 + look * 1000 + offset);
		}
	}

	@Override
	protected void onFlagChange(int val) {
		((Property) attributes.elementAt(2)).setValue(val);
	}

	@Override
	public void setAttack(int value) {
		((Property) attributes.elementAt(29)).setValue(value);
		if (hasFlag(256)) {
			Asset.record(getUnitId(), 4, value);
		}
	}

	@Override
	public void setDefense(int value) {
		((Property) attributes.elementAt(30)).setValue(value);
		if (hasFlag(256)) {
			Asset.record(getUnitId(), 3, value);
		}
	}

	@Override
	public void setMagic(int value) {
		((Property) attributes.elementAt(31)).setValue(value);
		if (hasFlag(256)) {
			Asset.record(getUnitId(), 6, value);
		}
	}

	@Override
	public void setResistance(int value) {
		((Property) attributes.elementAt(32)).setValue(value);
		if (hasFlag(256)) {
			Asset.record(getUnitId(), 7, value);
		}
	}

	/**
	 * The old creature's mount is cleared before the new one is linked. Passing null detaches the
	 * current creature.
	 */
	public void setCreature(Creature creature) {
		if (this.creature != null) {
			this.creature.mount = null;
		}
		this.creature = creature;
		if (creature != null) {
			creature.mount = this;
		}
	}

	/**
	 * While pathHistory is null, drawBody draws no trail.
	 */
	public void clearPath() {
		pathHistory = null;
		arrowSprite = null;
	}

	/**
	 * Needs a sprite. Rows 0 to 2 start at the current state, each a frame tick earlier but not
	 * below 0; row 3 stays zero, so it counts as empty. Rows 1 and 2 sit 8 and 16 pixels behind
	 * the facing. The trail sprite is mirrored for direction 1 and not for 3.
	 */
	public void initPath() {
		if (sprite != null) {
			pathHistory = new int[4][5];
			setRecord(pathHistory[0], pixelX, pixelY, sprite.animIndex, sprite.getFrameTick(), direction);
			for (int i = 1; i < 3; i++) {
				System.arraycopy(pathHistory[i - 1], 0, pathHistory[i], 0, pathHistory[i].length);
				if (pathHistory[i][3] > 0) {
					pathHistory[i][3]--;
				}
			}
			arrowSprite = AnimatedSprite.createDefault(sprite.resourceId, 1);
			arrowSprite.imageIds = sprite.imageIds;
			arrowSprite.setFrame(pathHistory[2][2], pathHistory[2][3]);
			arrowSprite.setFlag(1, true);
			// Place the older entries behind the unit, against its facing
			switch (direction) {
				case 0:
					pathHistory[1][1] -= 8;
					pathHistory[2][1] -= 16;
					break;
				case 1:
					pathHistory[1][0] -= 8;
					pathHistory[2][0] -= 16;
					arrowSprite.setFlag(2, true);
					break;
				case 2:
					pathHistory[1][1] += 8;
					pathHistory[2][1] += 16;
					break;
				case 3:
					pathHistory[1][0] += 8;
					pathHistory[2][0] += 16;
					arrowSprite.setFlag(2, false);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void draw(Graphics g) {
		int screenX = GameMap.getInstance().toScreenX(pixelX);
		int screenY = GameMap.getInstance().toScreenY(pixelY) - GameMap.getInstance().getElevation(tileX, tileY);
		int spriteHeight = sprite.getMinOffset();
		int lineHeight = Strings.fontHeight;
		int flags = getFlags();
		int raise;
		if (raised) {
			raise = 10;
		} else {
			raise = 0;
		}
		// Top of the label area above the sprite
		int labelY = screenY - spriteHeight - lineHeight - raise;

		if ((0x800000 & flags) != 0)
			Draw.drawMeter(shadowSprite, 0, screenX, adjustX(Strings.fontHeight + labelY) + 60, g);

		drawBody(g, screenX, screenY);

		// When flag 0x1000000 draws the icon, the marker text moves 15 pixels right to clear it.
		int boss;
		if ((0x1000000 & flags) != 0) {
			Draw.drawSprite(GameRegistry.primaryTable, 1, screenX + 15, raise + (labelY + 20), g);
			boss = 15;
		} else {
			boss = 0;
		}

		drawHealthBar(g, screenX - 11, screenY - spriteHeight, 20, 4);

		int offset;
		if (isVisible()) {
			drawCaption(g, screenX, labelY, screenY);
			if (showsMarker()) {
				if ((flags2 & 1) != 0) {
					Draw.drawColoredText(g, "Minh", screenX + boss + 8, Strings.fontHeight + labelY - 4, textColor);
				} else if ((flags2 & 2) != 0) {
					Draw.drawColoredText(g, "\u0110\u1ecbch", screenX + boss + 8, Strings.fontHeight + labelY - 4, Strings.paletteColors[2]);
				}
			}
			int halfLabelWidth = Strings.font.stringWidth(label) / 2;
			int difficulty = getNoTarget();
			if (difficulty > 1 && levelSprite != null) {
				levelSprite.seekFrame(difficulty);
				levelSprite.paint(halfLabelWidth + screenX + 2 + 8, labelY, g);
				levelSprite.update(0);
			}
			// && binds tighter than ||, so the status is drawn only when the caption was skipped
			// or empty; either one lifts the panels below by one line.
			if (alignment == 0 && drawCaption(g, screenX, labelY) || drawStatus(g, screenX, labelY)) {
				offset = Strings.fontHeight;
			} else {
				offset = 0;
			}
		} else {
			offset = 0;
		}

		if ((0x20000 & flags) != 0) {
			Draw.drawPanelAt(6, screenX, labelY - offset, g);
		} else if ((flags & 0x80) != 0 && (GameMap.getInstance().stateFlags & 0x8000800) == 0) {
			Draw.drawMeter(GameRegistry.fieldTemplate, 0, screenX, labelY - offset, g);
			// Runs on each frame that draws this meter.
			changeState(5, -1);
		}

		if ((0x2000000 & flags) != 0)
			Draw.drawMeter(effectSprite, 0, screenX, labelY - offset, g);

		if (isBlocked(flags)) {
			drawName(g, this, screenX - Strings.font.stringWidth(label), labelY);
		}
		if ((0x40000 & flags) != 0)
			GameRegistry.tertiaryTable.draw(g, screenX + 12, screenY - spriteHeight - 2, 0);
		drawSprite(g, screenX, screenY);
		drawAll(g, screenX, screenY, spriteHeight);
	}

	@Override
	protected void drawBody(Graphics g, int x, int y) {
		if (usesFullDraw()) {
			if (hasFlag(64) && pathHistory != null) {
				recordPath(pixelX, pixelY, direction);
				// Find the oldest filled entry
				int last = pathHistory.length - 1;
				while (true) {
					if (last <= 0) {
						last = 0;
						break;
					}
					if (pathHistory[last][0] != 0) {
						break;
					}
					last--;
				}
				int index;
				if (isIdle(false)) {
					index = 0;
				} else {
					index = last;
				}
				if (index > 0) {
					boolean keepFrame;
					if (pathHistory[index][4] == 3) {
						if ((arrowSprite.flags & 2) != 0) {
							arrowSprite.setFlag(2, false);
							keepFrame = false;
						} else {
							keepFrame = true;
						}
					} else if (pathHistory[index][4] == 1 && (arrowSprite.flags & 2) == 0) {
						arrowSprite.setFlag(2, true);
						keepFrame = false;
					} else {
						keepFrame = true;
					}
					if (arrowSprite.animIndex == pathHistory[index][2] && keepFrame) {
						arrowSprite.update(100);
					} else {
						arrowSprite.setFrame(pathHistory[index][2], pathHistory[index][3]);
						arrowSprite.setFlag(1, true);
					}
					int trailX = GameMap.getInstance().toScreenX(pathHistory[index][0]);
					// Elevation uses the unit's own tile, not the tile under the trail position.
					int trailY = GameMap.getInstance().toScreenY(pathHistory[index][1]) - GameMap.getInstance().getElevation(tileX, tileY);
					// A trail below the unit is drawn in front of it
					if (trailY > y) {
						super.drawBody(g, x, y);
						arrowSprite.paint(trailX, trailY, g);
						return;
					}
					arrowSprite.paint(trailX, trailY, g);
				}
			}
			super.drawBody(g, x, y);
		} else {
			// With viewMode 2 or more, only the selection and the fallback sheet at offset (-18,
			// -8) are drawn.
			drawSelection(g, x, y);
			fallbackSheet.draw(g, x - 18, y - 8, 0);
		}
	}

	/**
	 * Example: attribute 12 holding 4 gives "4/9"; with labels disabled the result is empty.
	 */
	protected String buildLabel(Unit unit, Graphics g, int x, int y) {
		if (Strings.labelsEnabled) {
			StringBuffer text = Draw.appendLong(null, unit.getAttribute(12));
			Draw.appendString(text, "/");
			return Draw.appendLong(text, 9L).toString();
		}
		return "";
	}

	/**
	 * Everything is visible while bit 1 of viewMode is clear; otherwise only the unit whose mapId
	 * is selected.
	 */
	protected boolean isVisible() {
		return (Game.viewMode & 1) == 0 || getSelectedId() == mapId;
	}

	protected boolean showsMarker() {
		return true;
	}

	protected boolean isBlocked(int flags) {
		return (flags & 64) != 0;
	}

	@Override
	protected boolean usesFullDraw() {
		return Game.viewMode < 2;
	}

	@Override
	public void onRemoved() {
		if (isActive()) {
			Asset.update();
			int event;
			if (Asset.isMarked(getUnitId())) {
				event = -3;
			} else if (getSide() > 0) {
				event = -4;
			} else {
				event = -5;
			}
			notifyEvent(getUnitId(), event, tileX, tileY);
		}
	}

	@Override
	public byte getSide() {
		int id = getUnitId();
		byte result;
		// A unit found in screenTable is always on side 0, so onTurnStart and onRemoved treat it the
		// same way.
		if (MapScreen.screenTable.get(id) != null) {
			result = 0;
		} else {
			result = super.getSide();
		}
		return result;
	}

	@Override
	public boolean isSelected() {
		return GameRegistry.selectedUnits.contains(this);
	}

	@Override
	public void update() {
		super.update();
		if (moveCount != 0) {
			continueMove();
		} else {
			checkTile();
		}
		if (creature != null) {
			creature.update();
			creature.tryMoveTo(this);
		}
	}

	@Override
	public void setVisibility(int value) {
		super.setVisibility(value);
		if (this.creature != null) {
			Creature creature = this.creature;
			if (MapScreen.screenTable.get(getUnitId()) != null) {
				value = 0;
			}
			creature.setVisibility(value);
		}
	}

	protected void checkTile() {
		// Clears the target once the tile is no longer blocked for this unit's kind layer.
		if (!GameMap.getInstance().isBlocked(kind, tileX, tileY)) {
			setTarget(-1);
		}
	}

	/**
	 * Example: kind 105 with flag 0x2000 gives base 100 and kind 101. The creature is updated
	 * while kind still holds only the low digit, so it gets that digit plus its own hundreds.
	 */
	public void applyFlags(int flags) {
		// Keep the hundreds of kind, replace the low part
		byte base = (byte) (kind / 100 * 100);
		if ((flags & 0x2000) != 0) {
			kind = 1;
		} else {
			kind = 0;
		}
		if (creature != null) {
			creature.kind = (byte) (creature.kind / 100 * 100 + kind);
		}
		kind = (byte) (base + kind);
	}
}
