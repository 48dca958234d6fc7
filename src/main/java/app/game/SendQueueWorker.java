/*
 * Drains a socket client's outgoing byte-array queue on its own thread. It marks the client not
 * ready, writes the head element and removes it only after a successful write, and on failure
 * disconnects and reports a status text. The client is marked ready again once it is seen closed.
 */
package app.game;

public final class SendQueueWorker
implements Runnable {
    private final SocketClient owner;

    SendQueueWorker(SocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SocketClient.setReady(this.owner, false);
        while (!SocketClient.isClosed(this.owner)) {
            if (!SocketClient.getOutQueue(this.owner).isEmpty()) {
                byte[] data = (byte[])SocketClient.getOutQueue(this.owner).elementAt(0);
                try {
                    this.owner.write(data);
                    SocketClient.getOutQueue(this.owner).removeElement(data);
                } catch (Exception ex) {
                    this.owner.disconnect();
                    NetworkManager.enterServer("G\u1eedi s\u1ed1 li\u1ec7u th\u1ea5t b\u1ea1i!", false);
                }
                this.owner.lastSentTime = Draw.startTimeMillis;
            }
            // An empty queue blocks on its monitor, so adding data or closing must notify that
            // monitor to wake the loop.
            synchronized (SocketClient.getOutQueue(this.owner)) {
                if (SocketClient.getOutQueue(this.owner).size() == 0) {
                    try {
                        SocketClient.getOutQueue(this.owner).wait();
                    } catch (InterruptedException e) {
                        NetworkManager.enterServer("G\u1eedi s\u1ed1 li\u1ec7u th\u1ea5t b\u1ea1i!", false);
                    }
                }
            }
        }
        SocketClient.setReady(this.owner, true);
    }
}
