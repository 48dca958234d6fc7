package app.game;

public class GameEvents {
   // A game event goes to the local player, as unit events do in MapUnit.notifyEvent.
   public static void fire(int event) {
      GameRegistry.localPlayer.onEvent(event, 0);
   }
}
