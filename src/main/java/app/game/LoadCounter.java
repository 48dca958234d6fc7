package app.game;

/**
 * Load counter; Sprite3.clearCache resets it with the shared load buffers.
 */
public class LoadCounter {
    public static int loadCount;
}
