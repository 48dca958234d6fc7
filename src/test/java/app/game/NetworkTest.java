package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The transports' framing, the reading of values, the dispatch, and a session with the stand-in server (stubs/GameServer). */
public class NetworkTest {

	@BeforeClass
	public static void startHost() throws Exception {
		chen.Host.start();
	}

	/**
	 * Reflected CRC-32 with polynomial 0xEDB88320 and start value 0xFFFFFFFF, but without the
	 * final inversion java.util.zip.CRC32 applies. The frames carry this raw value.
	 */
	static int crc(byte[] b, int from, int to) {
		int c = 0xFFFFFFFF;
		for (int i = from; i < to; i++) {
			c ^= b[i] & 255;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
		}
		return c;
	}

	static byte[] body(int id, int... values) {
		// A two-byte big-endian id, then each value cut to its low byte, so 300 would become 44.
		byte[] b = new byte[2 + values.length];
		b[0] = (byte) (id >> 8);
		b[1] = (byte) id;
		for (int i = 0; i < values.length; i++) b[2 + i] = (byte) values[i];
		return b;
	}

	@Test
	public void socketFrameHasMarkersSeqLengthXorAndCrc() {
		SocketClient client = new SocketClient("127.0.0.1");
		// The sequence is both the frame's third byte and the XOR key for the body.
		NetClient.sequence = 7;
		client.send(new byte[] {1, 2, 3});
		byte[] f = client.lastFrame;
		// FE FE, sequence 7, length 5 (the 3 body bytes plus 2), then each body byte XOR 7.
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFE, 7, 0, 5, 1 ^ 7, 2 ^ 7, 3 ^ 7}, java.util.Arrays.copyOf(f, 8));
		// The CRC covers bytes 2 to 7, from sequence through body, and sits at bytes 8 to 11. Two
		// 0xAA bytes close the frame.
		assertEquals(crc(f, 2, 8), new DataInputStreamOf(f, 8).readIntQuietly());
		assertEquals((byte) 0xAA, f[12]);
		assertEquals((byte) 0xAA, f[13]);
		// Each send advances the sequence by one.
		assertEquals(8, NetClient.sequence);
	}

	@Test
	public void readValuesReadsEveryTagAndStopsAtFF() {
		byte[] in = {1, 0, 5, 2, -3, 3, 1, 0, 4, 0, 0, 1, 0, 5, -1, -1, -1, -1, 6, 0, 2, 'h', 'i', 7, 0, 2, 9, 8, -1, 2, 1};
		ValueStore store = new ValueStore();
		store.readValues(new DataInputStream(new ByteArrayInputStream(in)));
		// Reading ends at the -1 tag, so what follows it adds no eighth value.
		assertEquals(7, store.values.size());
		assertEquals(5, store.getShort(0));
		assertEquals(-3, store.getByte(1));
		assertEquals(256, store.getShort(2));
		assertEquals(256, store.getInt(3));
		assertEquals(-1, store.getInt(4));
		assertEquals("hi", store.getString(5));
		assertArrayEquals(new byte[] {9, 8}, store.getBytes(6));
		// a socket may deliver the bytes a few at a time: the values read are the same
		ValueStore trickled = new ValueStore();
		// Each read returns at most one byte, so readValues must keep reading until a value is
		// complete.
		trickled.readValues(new DataInputStream(new ByteArrayInputStream(in) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertEquals(7, trickled.values.size());
		assertArrayEquals(new byte[] {9, 8}, trickled.getBytes(6));
	}

	@Test
	public void incomingMessageReachesItsHandler() throws Exception {
		GameRegistry.initLists();
		// a batch of action results (socket: one message a frame) goes to Rules.mergeItems under its key
		new MessageHub(false).readFrom(new DataInputStream(new ByteArrayInputStream(body(MessageHub.RESULTS,
				3, 0, 42, 4, 0, 0, 0, 9, 4, 0, 0, 0, 11, 4, 0, 0, 0, 20, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0))));
		// readFrom only queues; the handlers run in dispatchAll.
		MessageHub.dispatchAll();
		java.util.Vector rows = (java.util.Vector) Rules.pendingResults.get(42);
		assertEquals(1, rows.size());
		assertEquals(9, ((Property[]) rows.elementAt(0))[0].getValue());
		assertEquals(20, ((Property[]) rows.elementAt(0))[2].getValue());
		// an id no handler holds changes nothing and does not stop the queue
		new MessageHub(false).readFrom(new DataInputStream(new ByteArrayInputStream(body(9999, 2, 1))));
		// The unknown id is still queued, and dispatchAll drains it like any other.
		assertEquals(1, MessageHub.inbox.size());
		MessageHub.dispatchAll();
		assertEquals(0, MessageHub.inbox.size());
	}

	/** A responder that answers each of the statuses in turn (200 with reply), keeping each request's body. */
	static Thread respond(ServerSocket server, java.util.List<byte[]> requests, byte[] reply, int... statuses) {
		// One accepted connection per status, in order. Headers are read up to the blank line, and
		// the body length comes from Content-Length, whose name with its colon is 15 characters.
		Thread responder = new Thread(() -> {
			for (int status : statuses) {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					int length = 0;
					for (String line; !(line = readLine(in)).isEmpty(); )
						if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
					byte[] request = new byte[length];
					in.readFully(request);
					requests.add(request);
					// Any status other than 200 answers with an empty body.
					byte[] body = status == 200 ? reply : new byte[0];
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
					out.write(body);
					out.flush();
				} catch (Exception e) {
				}
			}
		});
		responder.start();
		return responder;
	}

	/** HTTP exchanges against a local responder: the batch's bytes, then the reply's ids and messages; a message too big for a batch, and an error status. */
	@Test
	public void httpBatchAndReplyParsing() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		java.util.List<byte[]> requests = new java.util.Vector<>();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(reply);
		byte[] a = body(MessageHub.TEXT, 6, 0, 1, 'a'), b = body(MessageHub.ACK);
		// The leading short counts the 8 bytes of the two session ids plus each message with its
		// 2-byte prefix. Each prefix counts itself as well as its message.
		o.writeShort(8 + a.length + b.length + 4);
		o.writeInt(77);
		o.writeInt(88);
		o.writeShort(a.length + 2);
		o.write(a);
		o.writeShort(b.length + 2);
		o.write(b);
		// Three 200s serve the first batch and the two flushes of the big message, then a 500,
		// then a 200 for the resent frame.
		Thread responder = respond(server, requests, reply.toByteArray(), 200, 200, 200, 500, 200);
		Preferences.httpUrl = "http://127.0.0.1:" + server.getLocalPort();
		HttpSender http = new HttpSender("127.0.0.1");
		http.setListener(new MessageHub(true));
		http.state |= 1;
		NetClient.sessionIdA = 0;
		NetClient.sessionIdB = 0;
		// Session ids at 0 and sequence 3 fix the plain bytes checked below.
		NetClient.sequence = 3;
		MessageHub.inbox.removeAllElements();
		http.send(new byte[] {4, 1, 2, 9});
		http.flushQueue();

		byte[] r = requests.get(0);
		assertEquals(0xFEFE, ((r[0] & 255) << 8) | (r[1] & 255));
		assertEquals(3, r[2]);
		// The length field, 15, is the plain body length.
		assertEquals(9 + 6, ((r[3] & 255) << 8) | (r[4] & 255));
		byte[] plain = new byte[15];
		for (int i = 0; i < 15; i++) plain[i] = (byte) (r[5 + i] ^ 3);
		// Eight zero bytes for the session ids, a 1, the length 6 (4 message bytes plus 2), then
		// the message.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 6, 4, 1, 2, 9}, plain);
		// The CRC covers bytes 2 to 19 and sits at 20 to 23; the 0xAA bytes start at 24. The frame
		// is 26 bytes: 11 of framing around 15 plain.
		assertEquals(crc(r, 2, 20), new DataInputStreamOf(r, 20).readIntQuietly());
		assertEquals((byte) 0xAA, r[24]);
		// The ids from the reply are kept for the requests that follow.
		assertEquals(77, NetClient.sessionIdA);
		assertEquals(88, NetClient.sessionIdB);
		assertEquals(2, MessageHub.inbox.size());
		assertEquals(MessageHub.TEXT, ((Integer) ((Object[]) MessageHub.inbox.elementAt(0))[0]).intValue());
		assertEquals("a", ((ValueStore) ((Object[]) MessageHub.inbox.elementAt(0))[1]).getString(0));

		// a message of 1000 bytes goes in a batch of its own, and the one queued after it follows
		http.send(new byte[998]);
		http.send(new byte[] {4, 1, 2, 9});
		http.flushQueue();
		// The first flush sends only the big message; the small one waits for the next flush.
		assertEquals(1, HttpSender.pendingMessages.size());
		http.flushQueue();
		assertEquals(0, HttpSender.pendingMessages.size());
		// 1020 bytes: 11 of framing, 9 of ids and header, and the 998 bytes with their 2-byte
		// prefix.
		assertEquals(14 + 1000 + 6, requests.get(1).length);
		// a 500 is a failed attempt: the same frame goes again
		http.send(new byte[] {4, 1, 2, 9});
		http.flushQueue();
		// Waits up to 10 s for the responder to serve all five statuses.
		responder.join(10000);
		server.close();
		assertEquals(5, requests.size());
		// The 500's frame and the retry match byte for byte, sequence included.
		assertArrayEquals(requests.get(3), requests.get(4));
		MessageHub.inbox.removeAllElements();
		// The static settings go back, so other tests see the defaults.
		NetClient.sessionIdA = 0;
		NetClient.sessionIdB = 0;
		Preferences.httpUrl = "http://127.0.0.1:8080";
	}

	/** The game connects over the socket, gets the world, and a cast comes back computed. */
	@Test
	public void gameReceivesTheStandInWorldAndAnswers() throws Exception {
		// stubs/GameServer.java, built with the tests; it has no package, so it is reached by name
		Class<?> stub = Class.forName("GameServer");
		// Ports of 0: the server's real ports are read back below rather than fixed.
		Object server = stub.getConstructor(int.class, int.class).newInstance(0, 0);
		try {
			System.setProperty("game.server.port", String.valueOf(stub.getMethod("socketPort").invoke(server)));
			System.setProperty("game.http.port", String.valueOf(stub.getMethod("httpPort").invoke(server)));
			System.setProperty("game.transport", "0");
			// the connect path GameScreen.getInstance runs, without taking the launcher's display
			GameRegistry.initLists();
			// the loading screen (GameScreen.setLoadPercent) takes this screen, which opens no second link
			if (GameScreen.instance == null) GameScreen.instance = new GameScreen();
			NetworkManager.setup();
			NetworkManager.prepare();
			NetworkManager.getInstance().openConnections();
			// Waits up to 10 s (200 x 50 ms) for the 13 world messages to arrive before dispatch.
			for (int i = 0; i < 200 && MessageHub.inbox.size() < 13; i++) Thread.sleep(50);
			MessageHub.dispatchAll();
			assertEquals(10001, GameRegistry.localPlayer.getMapId());
			assertEquals(20, GameMap.getInstance().columns);
			assertTrue(GameMap.getInstance().isBlocked(0, 0, 0));
			assertFalse(GameMap.getInstance().isBlocked(0, 5, 5));
			assertEquals(4, GameRegistry.characterList.size());
			assertEquals(2, GameRegistry.skillList.size());
			// the map's object images were decoded while the loading screen showed, and then layer 61 opened
			assertEquals(900, java.util.Arrays.stream(Resources.images).filter(java.util.Objects::nonNull).count());
			Screen welcome = Background.findLayer(61);
			assertNotNull(welcome);
			// a tap on its button closes it, and the tap does not reach the map
			Widget ok = welcome.getWidget(MessageHub.WELCOME_OK);
			// Set as a released tap, so the assert below can see the layer took it.
			GameScreen.gameState = 320;
			Background.dispatchPointer(0, 0, ok.x + 2, ok.y + 2);
			assertNull(Background.findLayer(61));
			// 0 shows the layer used up the tap and did not pass it to the map.
			assertEquals(0, GameScreen.gameState);
			assertEquals(5, GameRegistry.bagList.size());

			Unit wolf = GameRegistry.findCharacter(20001);
			// skill 1 (the basic attack), level 1; the result sets the wolf's hp (attribute 10)
			Rules.sendAction(1, GameRegistry.localPlayer, wolf, 1, 1, 0, 0);
			// Polls for up to 5 s, pumping the connection, until hp leaves 60.
			for (int i = 0; i < 100 && wolf.getIntAttribute(10) == 60; i++) {
				Thread.sleep(50);
				NetworkManager.getInstance().update();
			}
			// The answer takes 12 hp off 60.
			assertEquals(60 - 12, wolf.getIntAttribute(10));
		} finally {
			// the link is closed before the server goes, so that no lost-link message is left on the display
			NetworkManager.getInstance().paused = true;
			NetworkManager.sessionStarted = false;
			MessageHub.connection.onClose();
			stub.getMethod("stop").invoke(server);
			System.clearProperty("game.server.port");
			System.clearProperty("game.http.port");
			System.clearProperty("game.transport");
		}
	}

	/** A lost link keeps the session and is shown once; the wait for an answer runs from the oldest request, and its time-out ends the session. */
	@Test
	public void lostLinkLeavesTheEndToTheTimeOut() throws Exception {
		MessageHub.connection = new SocketClient("127.0.0.1");
		NetworkManager.sessionStarted = true;
		NetworkManager.retryCount = 0;
		// The first lost link opens layer 50, and the session stays on.
		NetworkManager.enterServer("Đứt liên kết!!", false);
		assertNotNull(Background.findLayer(50));
		Background.closeLayer(50);
		// A second lost-link message after the first was shown opens nothing.
		NetworkManager.enterServer("Liên kết mạng dị thường!!", false);
		assertNull(Background.findLayer(50));
		assertTrue(NetworkManager.sessionStarted);
		// a request sent while one has waited for a second does not restart the wait
		long waitingSince = System.currentTimeMillis() - 1000;
		GameScreen.startTimer(false, true);
		// Backdated by a second, so a request has already been waiting that long.
		GameScreen.startTime = waitingSince;
		// Counts as a new request going out.
		NetClient.sequence++;
		new NetworkManager().update();
		// The wait still runs from the older request.
		assertEquals(waitingSince, GameScreen.startTime);
		// Only the time-out ends the session.
		NetworkManager.enterServer("Liên kết quá thời gian!!", true);
		assertFalse(NetworkManager.sessionStarted);
		// Leaves no result screen or layer behind for later tests.
		GameScreen.showingResult = false;
		Background.closeLayer(50);
	}

	static String readLine(DataInputStream in) throws java.io.IOException {
		StringBuilder b = new StringBuilder();
		// Stops at LF or at end of stream and drops CR, so an empty line ends the headers.
		for (int c; (c = in.read()) != '\n' && c >= 0; ) if (c != '\r') b.append((char) c);
		return b.toString();
	}

	/** Reads a big-endian int at an offset. */
	static class DataInputStreamOf {
		final DataInputStream in;
		DataInputStreamOf(byte[] b, int at) { in = new DataInputStream(new ByteArrayInputStream(b, at, b.length - at)); }
		/**
		 * Fewer than 4 bytes left gives 0 instead of an exception.
		 */
		int readIntQuietly() { try { return in.readInt(); } catch (java.io.IOException e) { return 0; } }
	}
}
