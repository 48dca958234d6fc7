package app.game;

/**
 * A holder for the shared hudState only; it has no instances or methods.
 */
public class Hud {
   // Bit 0 hides the names of other players' creatures; from 2 up those creatures may not move.
   public static int hudState;
}
