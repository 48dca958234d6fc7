/*
 * Runs a socket connection with a reader loop and a queued writer. run opens the SocketConnection,
 * sends the handshake if asked, and starts the SendQueueWorker writer. It then reads
 * length-prefixed frames and hands each payload to the listener until closed is set. send only
 * encodes and enqueues frames, and write puts them on the wire. disconnect is the shared teardown
 * for read errors, write errors, onStop and onClose.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient extends NetClient {

	public static int counter;
	/**
	 * Static cursor for readLength, shared by all instances and reset to 0 before each length
	 * read.
	 */
	public static int readOffset;

	private SocketConnection socket;
	private InputStream input;
	private OutputStream output;
	private boolean closed;
	private boolean finished;
	private boolean ready;
	private final Vector outQueue; 
	Runnable runnable;

	public byte[] lastFrame;
	private int frameLength = 0;
	
	long lastSentTime = 0L;
	private long bytesSent = 0L;

	static {
		Static.regClass(6);
		cinitclone();
	}

	public SocketClient(String server) {
		super();
		socket = null;
		output = null;
		input = null;
		// closed starts true and onStart keeps it true, so the read loop in run ends at once
		// unless closed has been set false before the check.
		closed = true;
		finished = true;
		ready = true;
		outQueue = new Vector();
		runnable = this;
	}

	/**
	 * These static accessors let other classes in the package read and set private state; each
	 * setter returns the value it set.
	 */
	static InputStream getInput(SocketClient client) {
		return client.input;
	}

	static OutputStream getOutput(SocketClient client) {
		return client.output;
	}

	static Vector getOutQueue(SocketClient client) {
		return client.outQueue;
	}

	static SocketConnection getSocket(SocketClient client) {
		return client.socket;
	}

	static boolean isClosed(SocketClient client) {
		return client.closed;
	}

	static boolean setReady(SocketClient client, boolean ready) {
		client.ready = ready;
		return ready;
	}

	static boolean isFinished(SocketClient client) {
		return client.finished;
	}

	static boolean setClosed(SocketClient client, boolean closed) {
		client.closed = closed;
		return closed;
	}

	static boolean isReady(SocketClient client) {
		return client.ready;
	}

	public static void cinitclone() {
		counter = 0;
		readOffset = 0;
	}
	
	//Thread function
	@Override
	public void run() {
		try {
			socket = (SocketConnection) Connector.open(url);
			// DELAY 0 turns off write coalescing, so small frames go out at once.
			socket.setSocketOption(SocketConnection.DELAY, 0);
			output = socket.openOutputStream();
			input = socket.openInputStream();
			if(sendHandshake != 0) {
				output.write(handshake);
				output.flush();
			}

			startWriter();
		} catch (IOException e) {
			if (listener != null)
				listener.onError((new StringBuffer())
						.append("Error opening socket connection to: '")
						.append(url).append("'").toString());
			NetworkManager.enterServer(
					(new StringBuffer()).append("Liên kết mạng dị thường!!")
							.append(e.toString()).toString(), false);
			// After an open failure finished stays true and no read loop runs.
			return;
		}
		finished = false;
		do {
			if (closed)
				break;
			try {
				try {
					// Nghỉ 5ms
					lib.Thread.sleep(5L);
				} catch (InterruptedException e) {
				}
				readOffset = 0;

				byte lengthBytes[] = new byte[2];
				// The 2-byte length counts itself, so a value of 10 leaves 8 payload bytes; below
				// 2 the array size is negative and the handler disconnects.
				readFully(input, lengthBytes);
				readOffset = 0;
				int length = readLength(lengthBytes);
				frameLength = (short) length;
				byte payload[] = new byte[length - 2];

				readFully(input, payload);
				if (listener != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							payload);
					DataInputStream dis = new DataInputStream(bais);
					listener.readFrom(dis);
				}
			} catch (IOException e) {
				// Không ngắt kết nối ở đây
				if(NetworkManager.state == 0){
					// An IOException only moves NetworkManager.state from 0 to 1 the first time
					// and reports a lost link after that. Neither case disconnects, so the loop
					// keeps reading.
					NetworkManager.state = 1;
				}else
					NetworkManager.enterServer("Đứt liên kết!!", false);
			} catch (NegativeArraySizeException e) {
				disconnect();
			} catch (NullPointerException e) {
				// Runtime read or parse errors tear the connection down, which sets closed and
				// ends the loop, then take the same first-error state step.
				disconnect();
				if(NetworkManager.state == 0){
					NetworkManager.state = 1;
				}else
					NetworkManager.enterServer("Truyền số liệu lỗi!", false);
			} catch (ArrayIndexOutOfBoundsException e) {
				disconnect();
				if(NetworkManager.state == 0){
					NetworkManager.state = 1;
				}else
					NetworkManager.enterServer("Truyền số liệu lỗi!", false);
			} catch (Exception e) {
				disconnect();
				if(NetworkManager.state == 0){
					NetworkManager.state = 1;
				}else
					NetworkManager.enterServer(e.getMessage(), false);
			}
		} while (true);
		finished = true;
	}
	  
	public int readLength(byte buf[]) {
		int i = Draw.readShort(buf, readOffset);
		readOffset += 2;
		return i;
	}

	public static void readFully(InputStream input, byte[] buf)
			throws IOException {
		int offset = 0;
		// read may return fewer bytes than asked, so this loops until buf is full; end of stream
		// throws instead of leaving the buffer short.
		while (offset < buf.length) {
			int read = input.read(buf, offset, buf.length - offset);
			if (-1 == read)
				throw new IOException("Input stream closed");
			offset += read;
		}
	}

	@Override
	public void onStart() {
		closed = true;
		startReader();
	}
	
	// Chỉ đưa gói vào hàng đợi, không ghi trực tiếp
	@Override
	public void send(byte data[]) {
	    int length = data.length;

	    // Layout: a 2-byte header constant, the sequence byte, a 2-byte length field (payload +
	    // 2), the payload at offset 5, a 4-byte CRC and a 2-byte trailer. A 4-byte payload gives a
	    // 15-byte frame with the CRC at 9 and the trailer at 13.
	    lastFrame = new byte[length + 5 + 4 + 2];

	    readOffset = 0;
	    System.arraycopy(data, 0, lastFrame, 5, length);

	    Draw.writeShort(lastFrame, 0, (short) -258);

	    lastFrame[2] = sequence;

	    Draw.writeShort(lastFrame, 3, (short) (length + 2));

	    // The payload is encoded in place, keyed on the current sequence, before the CRC is taken,
	    // so the CRC covers the encoded bytes.
	    Draw.xorBytes(lastFrame, 5, length, sequence);

	    // The CRC starts at offset 2 and covers length + 3 bytes: the sequence byte, the length
	    // field and the payload.
	    int crc = Draw.crc32(lastFrame, 2, length + 3);
	    Draw.writeInt(lastFrame, length + 5, crc);

	    Draw.writeShort(lastFrame, length + 5 + 4, (short) -21846);

	    // Incremented only after the CRC has been taken, so each frame carries the sequence it was
	    // encoded with.
	    sequence++;

	    synchronized (outQueue) {
	        outQueue.addElement(lastFrame);
	        outQueue.notify();
	    }
	}
    
    // Khởi động luồng ghi
    public void startWriter() {
        new lib.Thread(new SendQueueWorker(this)).start();
    }
    
    // Ghi từng frame 1 (có báo lỗi)
    public void write(byte[] data) {
        try {
            output.write(data);
            output.flush();
            bytesSent += data.length;
        } catch (IOException e) {
            disconnect();
            // Bytes 2 and 3 hold the sequence and the high length byte, so len is not the payload
            // length.
            short len = (short) (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
            NetworkManager.enterServer("Thông tin gửi lỗi!" + len, false);
        }
    }
	
	public void disconnect() {
		// A second call does nothing while closed stays true.
		if (closed)
			return;
		synchronized (this) {
			closed = true;
		}
		synchronized (outQueue) {
			outQueue.notify();
		}
		if (output != null)
			try {
				output.close();
				synchronized (this) {
					// Each reference is cleared only if its close succeeded.
					output = null;
				}
			} catch (Exception e) {
			}
		if (input != null)
			try {
				input.close();
				synchronized (this) {
					input = null;
				}
			} catch (Exception e) {
			}
		if (socket != null)
			try {
				socket.close();
				synchronized (this) {
					socket = null;
				}
			} catch (Exception e) {
			}

		worker = null;
	}

	@Override
	public void onStop() {
		disconnect();
	}

	@Override
	public void clearQueue() {
		synchronized (this) {
			outQueue.removeAllElements();
		}
	}

	@Override
	public void onClose() {
		synchronized (this) {
			disconnect();
		}
	}

	public void startReader() {
        new lib.Thread(new ThreadStarter(this)).start();
    }

}
