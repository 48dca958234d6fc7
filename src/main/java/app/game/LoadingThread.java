/*
 * Repaints the owner's loading screen about every 10 ms while GameScreen.loadPercent is strictly
 * between 0 and 100, then clears the owner's animation thread.
 */
package app.game;

public final class LoadingThread extends lib.Thread {
    private final GameScreen owner;

    LoadingThread(GameScreen screen) {
        this.owner = screen;
    }

    @Override
    public void run() {
        while(GameScreen.loadPercent > 0 && GameScreen.loadPercent < 100) {
            try {
                GameScreen.drawLoadingFor(this.owner, this.owner.graphics);
                this.owner.flushGraphics();
                lib.Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        GameScreen.setAnimThread(this.owner, null);
    }
}
