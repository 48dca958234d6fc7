package app.game;

import javax.microedition.lcdui.Image;

/**
 * The logged-in account: login fields and the name shown for it.
 */
public class Account {
    public static Account instance;
    public static boolean loggedIn;
    public static int userId;
    public static int gold;
    public static int rank;
    public static String token;
    public static String email;
    public static String password;
    public static String nickname;
    public static Image avatar;
    public static String lastLogin;
    public static String displayName;
    public static String sessionId;
    public static int version;

    static {
        // The class registers with id 1 before its fields are reset.
        Static.regClass(1);
        cinitclone();
    }

    private Account() {
    }

    /**
     * Creates the account on first call. The same object is then returned until cinitclone clears
     * the instance.
     */
    public static Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }

        return instance;
    }

    /**
     * Uses an item or skill of the player on the spot, as handleMove in Rules does for its skill:
     * the local turn first (cooldown mark), then the action message to the server, item code 1 for
     * a skill (element 3 a ByteValue) and 2 otherwise. An item the player cannot use now is
     * skipped without a message.
     */
    public static void useItem(MapScreen player, Property[] item) {
        if (player.canUse(item, false)) {
            Rules.processTurn(player, null, item);
            Rules.sendAction(item[3] instanceof ByteValue ? 1 : 2, player, null, item[1].getValue(), item[2].getValue(), player.tileX, player.tileY);
        }
    }

    /**
     * Puts every static back to its default, including instance, so the next getInstance builds a
     * new Account and no login data carries over.
     */
    public static void cinitclone() {
        instance = null;
        loggedIn = false;
        userId = 0;
        gold = 0;
        rank = 0;
        token = null;
        email = null;
        password = null;
        nickname = null;
        avatar = null;
        lastLogin = null;
        displayName = null;
        sessionId = null;
        version = 0;
    }
}
