/*
 * Restarts a socket client's worker: it calls disconnect every half second until the client is
 * closed, finished and ready, with no worker, socket or streams left, then clears the closed flag
 * and starts a new worker on the client's runnable.
 */
package app.game;

public final class ThreadStarter
implements Runnable {
    private final SocketClient owner;

    ThreadStarter(SocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (!SocketClient.isClosed(this.owner) || this.owner.worker != null || !SocketClient.isFinished(this.owner) || !SocketClient.isReady(this.owner) || SocketClient.getSocket(this.owner) != null || SocketClient.getInput(this.owner) != null || SocketClient.getOutput(this.owner) != null) {
            try {
                this.owner.disconnect();
                lib.Thread.sleep(500L);
            } catch (InterruptedException e) {}
        }
        SocketClient.setClosed(this.owner, false);
        this.owner.worker = new lib.Thread(this.owner.runnable);
        this.owner.worker.start();
    }
}
