package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The in-game HUD state: the player's options (auto-potion slots, health bars, floating text),
 * the view mode, the HUD timer and the walk-to-destination flag. A single instance answers the
 * refresh calls the map entities make when the player's values change.
 */
public class Game {
    public static boolean visible;
    public static boolean enabled;
    public static boolean hovered;
    public static boolean pressed;
    public static int width;
    public static int height;
    public static int originX;
    public static int originY;
    public static int padding;
    public static int margin;
    public static String labelText;
    public static String tooltip;
    public static String ownerName;
    public static String subLabel;
    public static Image backImage;
    public static Image frameImage;
    public static long updateTime;
    public static Image cursorImage;
    public static Widget parentNode;
    public static long lastTick;
    public static int modeIndex;
    public static long totalTime;
    public static boolean ended;
    public static int slot;
    public static int lifetime;
    public static Vector childList;
    public static int level;
    public static Resources decor;
    public static long spawnTime;
    public static Property[] rowInfo;
    public static String nameText;

    /**
     * Auto-potion settings read by Rules.autoUseItems: 1 and 5 are the item names, 2 and 6 the
     * item kinds (0 is off), 3 and 7 the threshold levels (4 is off).
     */
    public static Property[] hudSlots;
    public static int hudTimer;
    public static Property[] lastSelection;
    public static int selectedIndex;
    public static boolean showBars;
    public static boolean showFloatingText;
    /** Bit 1 shows only the selected unit's marks; 2 and above draw units in part. */
    public static int viewMode;
    public static NumberLabel timerBar;
    public static NumberLabel levelBadge;
    public static Game instance;

    public Resources statusPanel;
    private boolean active;
    private KeyedCache flags;

    static {
        Static.regClass(9);
        cinitclone();
    }

    public Game() {
        this.active = false;
        this.flags = new KeyedCache();
    }

    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }

        return instance;
    }

    public static Game getScreen() {
        return getInstance();
    }

    public static Game currentHud() {
        return getInstance();
    }

    /**
     * Sets the HUD timer; start stamps lastTick with the current time, otherwise it is cleared.
     */
    public static void setTimer(int value, boolean start) {
        hudTimer = value;
        lastTick = start ? System.currentTimeMillis() : 0L;
    }

    public void update() {
        this.refresh();
    }

    public void refresh() {
        updateTime = System.currentTimeMillis();
    }

    public void updateHud() {
        this.refresh();
    }

    public void showStatus() {
        this.refresh();
    }

    public void resetView() {
        viewMode = 0;
        this.refresh();
    }

    /** True while the player walks a recorded path to a destination. */
    public boolean isPending() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFlag(int kind, boolean on) {
        if (on) {
            this.flags.put(kind, Boolean.TRUE);
        } else {
            this.flags.remove(kind);
        }
        this.refresh();
    }

    /** Widget ids carry their layer id in the thousands, as the layers' stored ids do. */
    public Widget findWidget(int id) {
        Screen layer = Background.findLayer(id / 1000);
        return layer == null ? null : layer.getWidget(id);
    }

    /** A null title closes the dialog layer. */
    public void showDialog(String title, String[] buttons) {
        if (title == null) {
            Background.closeLayer(1);
        } else {
            Background.openDialog(title, "", 0, 0, false, null, buttons);
        }
    }

    public static void cinitclone() {
        visible = false;
        enabled = false;
        hovered = false;
        pressed = false;
        width = 0;
        height = 0;
        originX = 0;
        originY = 0;
        padding = 0;
        margin = 0;
        labelText = null;
        tooltip = null;
        ownerName = null;
        subLabel = null;
        backImage = null;
        frameImage = null;
        updateTime = 0L;
        cursorImage = null;
        parentNode = null;
        lastTick = 0L;
        modeIndex = 0;
        totalTime = 0L;
        ended = false;
        slot = 0;
        lifetime = 0;
        childList = null;
        level = 0;
        decor = null;
        spawnTime = 0L;
        rowInfo = null;
        nameText = null;
        hudSlots = new Property[] { new IntProperty(0), new TextValue(""), new IntProperty(0), new IntProperty(4),
                new IntProperty(0), new TextValue(""), new IntProperty(0), new IntProperty(4) };
        hudTimer = 0;
        lastSelection = null;
        selectedIndex = -1;
        showBars = true;
        showFloatingText = true;
        viewMode = 0;
        timerBar = new NumberLabel(5, 76, 2, 24, 0);
        levelBadge = new NumberLabel(29, 76, 2, 24, 0);
    }
}
