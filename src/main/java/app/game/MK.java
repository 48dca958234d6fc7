package app.game;

/**
 * Load counter; AnimatedSprite.clearCache resets it with the shared load buffers.
 */
public class MK {
    public static int loadCount;
}
