/*
 * Base network client whose hooks (start, stop, close, send, run, queue clearing) do nothing here,
 * for subclasses such as SocketClient to fill in. It keeps the shared connection settings: url, a
 * host taken from NetworkManager at construction, optional handshake bytes, the listener, and a
 * static frame sequence counter set to 1 when the class loads. Two static helpers open a
 * read/write connection and close one, swallowing IOException.
 */
package app.game;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class NetClient implements Runnable {
    public static int sessionIdA;
    public static int sessionIdB;
    public static int maxRetries;
    public static byte sequence;
    public lib.Thread worker;
    public String url = "";
    public String host = "";
    public byte sendHandshake;
    public byte[] handshake = { 0x42, 0x31 };
    public NetListener listener;
    public long lastExchangeTime;
    public byte state;

    public NetClient() {
    	host = NetworkManager.getInstance().getServerHost("", false);
    }

    public void setListener(NetListener l) {
        this.listener = l;
    }

    public void onStart() {
    }

    public void onStop() {
        // Default: do nothing, override nếu cần
    }
    
    public void clearQueue(){
    	
    }

    public void onClose() {
    }

    public boolean isConnected() {
        // Default trả về true
        return true;
    }

    public void send(byte[] data) {
        // Lớp con override
    }

    @Override
    public void run() {
        // Lớp con override
    }
    
    public static Connection openConnection(String url) {
        Connection conn = null;
        try {
            // Returns null instead of throwing when the open fails with IOException, so callers
            // must check the result.
            conn = Connector.open(url, Connector.READ_WRITE, true);
        } catch (IOException e) {
        }
        return conn;
    }

    public static Object closeQuietly(Object obj) {
        if (obj != null) {
            try {
                ((Connection) obj).close();
            } catch (IOException e) {
            }
        }
        // Always returns null, so a caller can write field = closeQuietly(field) to close and
        // clear in one step.
        return null;
    }
    // Static initializer
    static {
		Static.regClass(7);
		cinitclone();    	
    }

	public static void cinitclone() {
		sequence = 1;
	}
}
