package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6: the map, walking and the world map. */
public class MapTest
{
	/**
	 * A 10 by 8 map; # is blocked for walking (layer 0), so the back-off route (layer 2) may
	 * cross it.
	 */
	static final String[] ROWS = {
		"##########",
		"#........#",
		"#...#....#",
		"#...#....#",
		"#...#.####",
		"#...#.#..#",
		"#.....#..#",
		"##########"};

	/**
	 * Made fresh and placed at (2, 2) before each test.
	 */
	MapScreen player;

	@BeforeClass
	public static void startHost() throws Exception
	{
		chen.Host.start();
	}

	@Before
	public void world()
	{
		GameMap map = GameMap.getInstance();
		map.load(100, 10, 8, new short[80]);
		for(int i = 0; i < 80; i++) {
			// Index i is row i / 10, column i % 10. Index 24 is row 2, column 4, a wall.
			map.blockMask[i] = (byte)(ROWS[i / 10].charAt(i % 10) == '#' ? 3 : 0);
		}
		GameRegistry.initLists();
		Background.layers.removeAllElements();
		// Static game-loop state that the tap and key tests change. It is reset so no tap or key
		// carries over.
		GameScreen.gameState = 0;
		GameScreen.lastKeyCode = 0;
		player = new MapScreen(2, 2, (byte)0, 0, 0, 0, 77, "me");
		GameRegistry.localPlayer = player;
		Unit.placeUnit(player, 2, 2, (byte)0);
	}

	static Vector path(int fromX, int fromY, int toX, int toY)
	{
		return PathFinder.getInstance().findPath((byte)0, new Cell(fromX, fromY), new Cell(toX, toY), 4096);
	}

	/** Frames of the world until the player stands still (or 200 frames pass). */
	void walk()
	{
		// i == 0 runs at least one frame before path and queue are looked at. The 200 cap ends a
		// test whose player never arrives.
		for(int i = 0; i < 200 && (i == 0 || player.path != null || player.queue != null); i++) {
			WorldView.update(0, -1, -1);
		}
	}

	@Test
	public void findsPathsRoundObstacles()
	{
		// Round the wall at column 4: every step is to a free neighbour.
		Vector route = path(2, 2, 7, 3);
		assertNotNull(route);
		// Element 0 is the start cell itself.
		Cell last = (Cell)route.elementAt(0);
		assertEquals(2, last.x);
		for(int i = 1; i < route.size(); i++) {
			Cell cell = (Cell)route.elementAt(i);
			assertFalse(GameMap.getInstance().isBlocked(0, cell.x, cell.y));
			assertTrue(Math.abs(cell.x - last.x) <= 1 && Math.abs(cell.y - last.y) <= 1);
			last = cell;
		}
		assertEquals(7, last.x);
		assertEquals(3, last.y);
		// A diagonal costs 14, less than two straight steps: three diagonals, not a staircase.
		assertEquals(3, path(5, 1, 7, 3).size());
		// The closed-off corner at (7..8, 5..6) and a blocked goal have no path.
		assertNull(path(2, 2, 8, 6));
		// (4, 3) is a wall. A blocked goal gives null, not a route to a neighbour.
		assertNull(path(2, 2, 4, 3));
	}

	@Test
	public void tapWalksThePlayerToTheTile()
	{
		// A tap on tile (7, 2) as the game loop hands it on: released, at the pixel.
		GameMap map = GameMap.getInstance();
		// 320 marks a released tap for this one update. It is set back to 0 before walking, so
		// later frames are not taps.
		GameScreen.gameState = 320;
		// The tap arrives in screen pixels: the tile's corner plus 3, less the map's scroll
		// offset.
		WorldView.update(0, 7 * GameMap.tileWidth + 3 - map.offsetX, 2 * GameMap.tileHeight + 3 - map.offsetY);
		GameScreen.gameState = 0;
		assertNotNull(player.path);
		walk();
		assertEquals(7, player.tileX);
		assertEquals(2, player.tileY);
		assertNull(player.path);
	}

	@Test
	public void blockedGoalBacksOffAlongTheRoute()
	{
		// (4, 3) is a wall: the player stops on the free tile before it on the way.
		player.moveTo(4, 3, false);
		walk();
		assertEquals(3, player.tileX);
		assertFalse(GameMap.getInstance().isBlocked(0, player.tileX, player.tileY));
	}

	@Test
	public void arrowKeysStepAndSlideRoundWalls()
	{
		Unit.placeUnit(player, 3, 2, (byte)0);
		int right = Strings.keyCodes[3];
		int x = player.pixelX;
		WorldView.update(right, -1, -1);
		// One frame of the key moves the player by exactly getSpeed pixels.
		assertEquals(x + player.getSpeed(), player.pixelX);
		// The wall at (4, 2) turns the step up round it, to (4, 1) over the wall's top.
		for(int i = 0; i < 20 && player.tileX < 4; i++) {
			// Bounded at 20 frames, so a stuck step fails the asserts instead of looping.
			WorldView.update(right, -1, -1);
		}
		assertEquals(4, player.tileX);
		assertEquals(1, player.tileY);
	}

	@Test
	public void routeQueueIsWalkedLegByLeg()
	{
		// The route the server returns for a 1145: {map key, x, y, ask for the next}.
		player.queue = new Vector();
		// Both legs end with 0, so no further leg is asked for. (2, 6) is straight down column 2
		// from the start, then (5, 6) lies along row 6.
		player.queue.addElement(new Property[] {new IntProperty(101), new IntProperty(2), new IntProperty(6), new IntProperty(0)});
		player.queue.addElement(new Property[] {new IntProperty(101), new IntProperty(5), new IntProperty(6), new IntProperty(0)});
		walk();
		assertNull(player.queue);
		assertEquals(5, player.tileX);
		assertEquals(6, player.tileY);
	}

	@Test
	public void theBufferScrollsEachAxisInTurnAndStopsAtTheMapsEdge()
	{
		Vector directions = new Vector();
		TileViewport view = new TileViewport(GameScreen.screenWidth, GameScreen.screenHeight, 32, 32) {
			@Override
			protected void drawTile(Graphics g, int map, int xT, int yT, int w, int h, int xS, int yS, int dir, boolean prefMin, int clipX, int clipY, int clipWid, int clipHei)
			{
				// Records only the direction each refresh passes; nothing is drawn.
				directions.addElement(dir);
			}
		};
		view.moveTo(100, 100, true);
		// Emptied after the first placement, so only scrollBy's refreshes count.
		directions.removeAllElements();
		// left and up by 20: a refresh to the left (3), then one upwards (2)
		view.scrollBy(-20, -20, false);
		assertTrue(directions.contains(3));
		assertTrue(directions.contains(2));
		// left by 90 from 80 stops at the map's left edge
		view.scrollBy(-90, 0, false);
		assertEquals(0, view.posX);
	}

	static Object get(Object target, String name) throws Exception
	{
		// getDeclaredField sees only fields declared on the target's own class, not inherited
		// ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void worldMapSnapsMovesAndLabels() throws Exception
	{
		// Targets (overlay 8 or 59) at (2, 2), (6, 2), (6, 12) and (20, 3).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 64 columns by 16 rows, at index y * 64 + x.
		byte[] overlays = new byte[64 * 16];
		overlays[2 * 64 + 2] = 8;
		overlays[2 * 64 + 6] = 59;
		overlays[12 * 64 + 6] = 8;
		overlays[3 * 64 + 20] = 59;
		// The layout is the count, a block of that many zero bytes, the overlays, then the number
		// of labels.
		out.writeShort(overlays.length);
		out.write(new byte[overlays.length]);
		out.write(overlays);
		out.writeByte(2);
		// A label is "x_y_text", and @ splits its text into popup lines.
		out.writeUTF("6_2_Lang@Village");
		out.writeUTF("6_12_Cave");
		TileMap tileMap = TileMap.getInstance();
		// Released and fetched again, so the load starts on a fresh instance.
		tileMap.release();
		tileMap = TileMap.getInstance();
		tileMap.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		int[] cursor = (int[])get(tileMap, "cursor");
		// The cursor starts on the first target in row order.
		assertArrayEquals(new int[] {2, 2}, cursor);
		HudPanel hud = HudPanel.getInstance();
		// -4 goes right and -2 goes down: (2, 2) to (6, 2), then (6, 2) to (6, 12).
		tileMap.moveByDirection(-4);
		assertArrayEquals(new int[] {6, 2}, cursor);
		assertArrayEquals(new String[] {"Lang", "Village"}, (String[])get(hud, "popupLines"));
		tileMap.moveByDirection(-2);
		assertArrayEquals(new int[] {6, 12}, cursor);
		assertArrayEquals(new String[] {"Cave"}, (String[])get(hud, "popupLines"));
		// Right from (6, 12): (20, 3) is off the 45 degrees, but the only target that way.
		tileMap.moveByDirection(-4);
		assertArrayEquals(new int[] {20, 3}, cursor);
		// (20, 3) has no label, so there is no popup.
		assertNull(get(hud, "popupLines"));
		// The view follows the cursor; moving only sideways leaves the vertical scroll alone.
		Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		tileMap.setCursor(2, 15);
		for(int i = 0; i < 30; i++) tileMap.paint(screen.getGraphics());
		int scrollY = ((Integer)get(tileMap, "scrollY")).intValue();
		tileMap.setCursor(37, 15);
		for(int i = 0; i < 30; i++) tileMap.paint(screen.getGraphics());
		assertEquals(scrollY, ((Integer)get(tileMap, "scrollY")).intValue());
		// With the cursor at column 37, the expected scroll is min(370 - half the screen, 640 -
		// screen width), at ten pixels a column over 64 columns. A 240-wide screen gives min(250,
		// 400) = 250.
		assertEquals(Math.min(370 - GameScreen.screenWidth / 2, 640 - GameScreen.screenWidth), ((Integer)get(tileMap, "scrollX")).intValue());
	}
}
