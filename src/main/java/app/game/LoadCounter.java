package app.game;

/**
 * Load counter; AnimatedSprite.clearCache resets it with the shared load buffers.
 */
public class LoadCounter {
    /**
     * Static, so one count is shared by every loader.
     */
    public static int loadCount;
}
