package app.game;

/**
 * Load counter; Sprite3.clearCache resets it with the shared load buffers.
 */
public class MK {
    public static int loadCount;
}
