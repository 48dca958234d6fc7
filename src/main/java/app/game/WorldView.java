package app.game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world under the layers once a map is loaded and the local player stands on it: the map
 * view (GameMap's buffer, then the units from the top row down) and, each frame, the units' tick
 * and the player's input. A tap on the map walks the player there (MapScreen.moveTo), a
 * direction key takes one step, the 0 key opens and closes the world map (TileMap), where
 * the direction keys move the cursor between its targets, and the * key opens the bag (BagView).
 */
public class WorldView {
    public static boolean worldMapOpen;

    public static boolean isActive() {
        // The world counts as active only with a local player and a map of at least one column.
        return GameRegistry.localPlayer != null && GameMap.getInstance().columns > 0;
    }

    public static void paint(Graphics g) {
        if (!isActive()) {
            return;
        }
        if (worldMapOpen) {
            TileMap.getInstance().paint(g);
            // The clip is reset to the full screen so that layers drawn afterwards are not cut by
            // the clip painting left behind.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            return;
        }
        GameMap map = GameMap.getInstance();
        map.paint(g, 0, 0);
        Vector order = new Vector();
        // The local player is drawn even when it is missing from map.units. It goes in first and
        // is then sorted with the rest.
        if (!map.units.contains(GameRegistry.localPlayer)) {
            order.addElement(GameRegistry.localPlayer);
        }
        // A unit lower on the map is drawn later, so it stands in front.
        for (int i = 0; i < map.units.size(); ++i) {
            MapEntity unit = (MapEntity) map.units.elementAt(i);
            int at = order.size();
            while (at > 0 && !unit.isBelow((MapEntity) order.elementAt(at - 1))) {
                --at;
            }
            order.insertElementAt(unit, at);
        }
        for (int i = 0; i < order.size(); ++i) {
            ((MapEntity) order.elementAt(i)).paint(g);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Rules.drawCooldown(g);
    }

    /**
     * One frame: the player's input when no layer but the game's own (61) and timed pages lie
     * over the world, then every unit's tick, the player's step along its path and the next leg
     * of a route the server sent (MapScreen.queue) once the player stands still on its map.
     */
    public static void update(int key, int pointerX, int pointerY) {
        if (!isActive()) {
            return;
        }
        MapScreen player = GameRegistry.localPlayer;
        Screen top = topLayer();
        // Input reaches the world only when no layer lies on top or the top layer is 61. topLayer
        // already skips timed pages (50).
        if (top == null || top.id == 61000) {
            // The 0 key is matched on lastKeyCode rather than key, and each press toggles the
            // world map.
            if (GameScreen.lastKeyCode == Strings.keyCodes[9]) {
                openWorldMap(!worldMapOpen);
            } else if (key == Strings.keyCodes[7] && !worldMapOpen) {
                // * opens the bag (BagView), and * closes it again
                BagView.open();
            } else if (worldMapOpen) {
                TileMap.getInstance().moveByDirection(key);
            } else if (player.castKey(GameScreen.lastKeyCode)) {
                // a number key cast a skill row (MapScreen.castKey)
            } else if (Draw.isArrowKey(key)) {
                Rules.interruptCast(player, key);
                player.tryItem(key);
            } else if (GameScreen.gameState / 10 == 32 && pointerX >= 0 && (top == null || top.widgetAt(pointerX, pointerY) < 0)) {
                GameMap map = GameMap.getInstance();
                // Screen pixels plus the map offset, divided by the tile size: pointerX 50 with
                // offsetX 30 and tileWidth 16 gives tile 5.
                int x = (pointerX + map.offsetX) / GameMap.tileWidth;
                int y = (pointerY + map.offsetY) / GameMap.tileHeight;
                // A tap on a unit the player may target selects it (MapScreen.pickTarget).
                if (!player.pickTarget(x, y)) {
                    player.moveTo(x, y, true);
                }
            }
        }
        Sprite.advanceTick();
        // Walking from the end means a unit that takes itself out of the list in its update does
        // not make the loop skip the next unit.
        for (int i = GameRegistry.characterList.size() - 1; i >= 0; --i) {
            ((MapUnit) GameRegistry.characterList.elementAt(i)).update();
        }
        for (int i = GameRegistry.stationList.size() - 1; i >= 0; --i) {
            ((MapUnit) GameRegistry.stationList.elementAt(i)).update();
        }
        player.update();
        Rules.autoUseItems(player);
        Rules.updateCooldowns();
        player.checkBounds();
        // The next leg starts only once the player has no path. An empty queue also calls
        // advanceRoute. Otherwise the leg's value and playerKey must agree after dividing by 100,
        // so 1203 and 1299 match.
        if (player.path == null && player.queue != null && (player.queue.size() == 0
                || ((Property[]) player.queue.elementAt(0))[0].getValue() / 100 == GameMap.getInstance().playerKey / 100)) {
            player.advanceRoute();
        }
    }

    // The topmost visible layer other than a timed page.
    private static Screen topLayer() {
        for (int i = Background.layers.size() - 1; i >= 0; --i) {
            Screen layer = (Screen) Background.layers.elementAt(i);
            if (layer.isVisible() && layer.id != 50000) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The world map's data ships in /w.o (TileMap.load); it is read the first time the map opens.
     */
    public static void openWorldMap(boolean open) {
        TileMap tileMap = TileMap.getInstance();
        // The data loads only while tiles is empty. A failed read is swallowed, the map opens
        // empty, and the next open tries again.
        if (open && tileMap.tiles.length == 0) {
            try {
                DataInputStream in = new DataInputStream(Draw.openResource(Strings.pathSegments[0] + "w.o"));
                tileMap.load(in);
                in.close();
            } catch (Exception e) {
            }
        }
        worldMapOpen = open;
        if (!open) {
            // Closing the world map also dismisses HUD panel 0.
            HudPanel.getInstance().dismiss(0);
        }
    }
}
