/*
 * GameServer: a plain stand-in for the game's server, for running and testing the client on this
 * machine. It is not the real server. It listens on loopback for both transports of the client:
 * the socket transport (default port 8888) and the HTTP transport (default port 8080), does its
 * own server side of the framing (checks the CRC, undoes the XOR), sends each new session a small
 * world and answers each request from what the request carries.
 *
 * Start: javac -d target/stubs stubs/GameServer.java && java -cp target/stubs GameServer [socketPort [httpPort]]
 *
 * Framing. Client to server, socket: FE FE | seq | u16(n+2) | body XOR seq | CRC32 | AA AA, the CRC
 * (table 0xEDB88320, init 0xFFFFFFFF, no final XOR) over the bytes from seq to the body's end.
 * Server to client, socket: u16 (2+n) then the body. HTTP POST: FE FE | seq | u16(9+P) | i32 sidA |
 * i32 sidB | u8 count | P | CRC32 | AA AA, XOR from sidA on, each message u16(2+n) + body; or the idle
 * poll 00 00 sidA sidB FE. The reply: u16 (8+P), i32 sidA, i32 sidB, then P = messages, each
 * u16(2+n) + body. A body is u16 id then tagged values: 02 i8, 03 i16, 04 i32, 06 u16 length +
 * UTF-8, 07 u16 length + bytes.
 *
 * Messages the server sends (ids as in the client's MessageHub):
 *  3001 MAP        i32 key, i8 columns, i8 rows, bytes cells (i16 each), bytes block mask, bytes elevations, bytes packed map objects (zlib)
 *  3002 SELF       i8 x, i8 y, i32 look, then the local player's attributes from index 0 (2 id, 4 name, 10/11 hp/max, 12/13 mp/max ...)
 *  3003 CHARACTER  i32 id, string name, i8 x, i8 y, i32 look, i8 level, then its attributes (players and monsters)
 *  3004 CHARACTER_GONE i32 id;  3006 STATION_GONE i32 id;  3007 STATION_STYLE i32 id, i8 style
 *  3005 STATION    i32 id, i32 type, i8 x, i8 y, i8 style, then its attributes (NPCs)
 *  3008 STAT       i32 id, i8 attribute index, i32 value;  3009 CHARACTER_VALUE i32 id, i8 field, i32 value
 *  3010 SKILL_ROWS i32 count, then 22 values a skill (0 key = skill*1000+level, 1 skill, 2 level, 12 range ...)
 *  3011 SLOT_ROWS  i8 list, rows of 7;  3012 RESET i8 full;  3013 SKILL_DATA bytes (i16 version, i16 count, (i32 key, i32 effect, i32 skill, i32 level) each)
 *  3014 RESULTS    i16 key, rows of 5 (unit id, code, value, extra, face);  3015 RESULT i32 skill key, i32 caster, i32 target, i32 code, i32 extra
 *  3016 ROUTE      rows of (i32 map key, i8 x, i8 y, i8 ask for next);  3017 PET i32 id, i32 look, then attributes
 *  3018 BAG_ITEM   i32 id, i32 kind, string label, then its row;  3019 TEXT string;  3020 ACK
 *  3021 HOSTILE_TYPES i32 type ids of the hostile units (a character's type, attribute 28, is its id here)
 * Requests it answers: 1041 cast -> after the skill's cast time, RESULTS (the target's damage and hp
 * left, the caster's cooldown) + RESULT naming that skill, caster and target, and the caster's mp
 * (STAT); a monster struck that survives strikes back: the player's hp, kept in the session,
 * falls by three times its level, to no less than 1 (STAT 10); one whose hp reaches 0 leaves
 * (CHARACTER_GONE) and comes back at its cell with full hp RESPAWN_MS later (CHARACTER). 1041 of
 * kind 2 uses an item, named by its code: the session's hp or mp rises by what REFILLS gives it
 * (STAT 10 or 12), and RESULTS + RESULT carry its cooldown (an item's attribute 18, its cooldown
 * key, is its code). 1145 -> ROUTE towards the asked cell; 1311 (i8 6, i16 stored version) ->
 * SKILL_DATA, or ACK when the version is current; 1006 -> STAT (hp refilled); 1040 sync -> the
 * player's cell is kept; every other request (1001, 1042, 1415, 2032 ...) -> ACK.
 */
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.zip.Deflater;

public class GameServer {
    static final int W = 20, H = 15, KEY = 100, SELF_ID = 10001;
    static final int MAP = 3001, SELF = 3002, CHARACTER = 3003, CHARACTER_GONE = 3004, STATION = 3005, STAT = 3008, SKILL_ROWS = 3010,
            SKILL_DATA = 3013, RESULTS = 3014, RESULT = 3015, ROUTE = 3016, PET = 3017, BAG_ITEM = 3018, TEXT = 3019, ACK = 3020, HOSTILE_TYPES = 3021;

    static final int MAX_HP = 100, MAX_MP = 50, RESPAWN_MS = 10000;
    /** The monsters: id, cell x, y, level, full hp; their names in MONSTER_NAMES. */
    static final int[][] MONSTERS = {{20001, 6, 7, 3, 60}, {20002, 7, 4, 4, 80}, {20003, 4, 8, 5, 120}};
    static final String[] MONSTER_NAMES = {"Sói xám", "Rắn độc", "Heo rừng"};
    /** What an item used gives: its code, the attribute it refills (10 hp, 12 mp), how much, its cooldown ms. */
    static final int[][] REFILLS = {{1001, 10, 30, 3000}, {2001, 12, 20, 3000}};

    /** One client's world: where the player stands, its hp and mp, and each monster's hp. */
    static class Session {
        int x = 5, y = 5, resultKey = 1, mp = MAX_MP, life = MAX_HP;
        final Map<Integer, Integer> hp = new HashMap<>();
        final List<byte[]> outbox = new ArrayList<>();
        /** The socket's stream (null for HTTP, whose replies wait in outbox for the next poll). */
        DataOutputStream socketOut;
        Session() { for (int[] m : MONSTERS) hp.put(m[0], m[4]); }
    }

    final ServerSocket socketServer;
    final ServerSocket httpServer;
    final Map<Long, Session> httpSessions = new HashMap<>();
    volatile boolean running = true;

    public GameServer(int socketPort, int httpPort) throws IOException {
        socketServer = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
        httpServer = new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress());
        thread(() -> accept(socketServer, this::serveSocket));
        thread(() -> accept(httpServer, this::serveHttp));
    }

    public int socketPort() { return socketServer.getLocalPort(); }
    public int httpPort() { return httpServer.getLocalPort(); }

    public void stop() throws IOException { running = false; socketServer.close(); httpServer.close(); }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("GameServer (stand-in) on 127.0.0.1: socket " + server.socketPort() + ", HTTP " + server.httpPort());
    }

    interface Handler { void serve(Socket s) throws IOException; }

    static void thread(Runnable r) { Thread t = new Thread(r); t.setDaemon(false); t.start(); }

    void accept(ServerSocket server, Handler handler) {
        while (running) {
            try {
                Socket s = server.accept();
                thread(() -> { try (s) { handler.serve(s); } catch (IOException e) { } });
            } catch (IOException e) { return; }
        }
    }

    // ---- socket transport ----
    void serveSocket(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        Session session = new Session();
        session.socketOut = out;
        List<byte[]> replies = new ArrayList<>();
        world(session, replies);
        for (byte[] body : replies) { out.writeShort(body.length + 2); out.write(body); }
        out.flush();
        while (true) {
            int a = in.readUnsignedByte();
            if (a == 0x42) { in.readUnsignedByte(); continue; }          // handshake 42 31
            if (a != 0xFE || in.readUnsignedByte() != 0xFE) throw new IOException("bad frame start");
            int seq = in.readUnsignedByte();
            int len = in.readUnsignedShort();
            byte[] body = new byte[len - 2];
            in.readFully(body);
            int crc = in.readInt();
            if (in.readUnsignedShort() != 0xAAAA) throw new IOException("bad frame end");
            byte[] checked = new byte[3 + body.length];
            checked[0] = (byte) seq; checked[1] = (byte) (len >> 8); checked[2] = (byte) len;
            System.arraycopy(body, 0, checked, 3, body.length);
            if (crc(checked) != crc) { System.out.println("socket: CRC mismatch, frame dropped"); continue; }
            for (int i = 0; i < body.length; i++) body[i] ^= seq;
            replies.clear();
            synchronized (session) {
                answer(session, body, replies);
                for (byte[] r : replies) { out.writeShort(r.length + 2); out.write(r); }
                out.flush();
            }
        }
    }

    // ---- HTTP transport (a minimal HTTP/1.x POST handler) ----
    void serveHttp(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        while (true) {
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            int length = 0;
            boolean close = false;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                if (lower.startsWith("connection:") && lower.contains("close")) close = true;
            }
            byte[] request = new byte[length];
            in.readFully(request);
            byte[] reply = httpAnswer(request);
            String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length + "\r\n\r\n";
            out.write(head.getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
            if (close) return;
        }
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return b.length() == 0 ? null : b.toString(); if (c != '\r') b.append((char) c); }
        return b.toString();
    }

    byte[] httpAnswer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int start = in.readUnsignedShort();
        List<byte[]> bodies = new ArrayList<>();
        int sidA, sidB;
        if (start == 0) {                                   // idle poll 00 00 sidA sidB FE
            sidA = in.readInt(); sidB = in.readInt();
        } else if (start == 0xFEFE) {
            int seq = request[2] & 255;
            int len = ((request[3] & 255) << 8) | (request[4] & 255);
            int crcAt = 5 + len;
            int crc = ((request[crcAt] & 255) << 24) | ((request[crcAt + 1] & 255) << 16) | ((request[crcAt + 2] & 255) << 8) | (request[crcAt + 3] & 255);
            if (crc(Arrays.copyOfRange(request, 2, crcAt)) != crc) { System.out.println("http: CRC mismatch, batch dropped"); return reply(0, 0, null); }
            byte[] plain = Arrays.copyOfRange(request, 5, crcAt);
            for (int i = 0; i < plain.length; i++) plain[i] ^= seq;
            DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain));
            sidA = p.readInt(); sidB = p.readInt();
            int count = p.readUnsignedByte();
            for (int i = 0; i < count; i++) { byte[] b = new byte[p.readUnsignedShort() - 2]; p.readFully(b); bodies.add(b); }
        } else {
            return reply(0, 0, null);
        }
        Session session;
        synchronized (httpSessions) {
            session = httpSessions.get(((long) sidA << 32) | (sidB & 0xFFFFFFFFL));
            if (session == null) {
                session = new Session();
                sidA = 1 + new Random().nextInt(1 << 30); sidB = 1 + new Random().nextInt(1 << 30);
                httpSessions.put(((long) sidA << 32) | (sidB & 0xFFFFFFFFL), session);
                world(session, session.outbox);
            }
        }
        synchronized (session) {
            for (byte[] b : bodies) answer(session, b, session.outbox);
            byte[] r = reply(sidA, sidB, session.outbox);
            session.outbox.clear();
            return r;
        }
    }

    static byte[] reply(int sidA, int sidB, List<byte[]> bodies) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);
        if (bodies != null) for (byte[] b : bodies) { p.writeShort(b.length + 2); p.write(b); }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeShort(8 + payload.size()); o.writeInt(sidA); o.writeInt(sidB); o.write(payload.toByteArray());
        return all.toByteArray();
    }

    static int crc(byte[] b) {
        int c = 0xFFFFFFFF;
        for (byte x : b) { c ^= x & 255; for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1; }
        return c;
    }

    // ---- the world ----
    static boolean blocked(int x, int y) {
        return x <= 0 || y <= 0 || x >= W - 1 || y >= H - 1 || (x == 9 && y >= 3 && y <= 10) || (y == 11 && x >= 12 && x <= 16);
    }

    /** Values, written with their tags. */
    static class Msg {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(b);
        Msg(int id) { try { o.writeShort(id); } catch (IOException e) { } }
        Msg i8(int v) { try { o.writeByte(2); o.writeByte(v); } catch (IOException e) { } return this; }
        Msg i16(int v) { try { o.writeByte(3); o.writeShort(v); } catch (IOException e) { } return this; }
        Msg i32(int v) { try { o.writeByte(4); o.writeInt(v); } catch (IOException e) { } return this; }
        Msg str(String s) { try { byte[] u = s.getBytes("UTF-8"); o.writeByte(6); o.writeShort(u.length); o.write(u); } catch (IOException e) { } return this; }
        Msg bytes(byte[] v) { try { o.writeByte(7); o.writeShort(v.length); o.write(v); } catch (IOException e) { } return this; }
        /** Attributes from index 0: types maps an index to 'b', 's', 't' (else i32); values by index. */
        Msg attrs(int count, String types, Map<Integer, Object> values) {
            for (int i = 0; i < count; i++) {
                Object v = values.get(i);
                char t = i < types.length() ? types.charAt(i) : 'i';
                if (t == 't') str(v == null ? "" : (String) v);
                else if (t == 'b') i8(v == null ? 0 : (Integer) v);
                else if (t == 's') i16(v == null ? 0 : (Integer) v);
                else i32(v == null ? 0 : (Integer) v);
            }
            return this;
        }
        byte[] bytes() { return b.toByteArray(); }
    }

    static Map<Integer, Object> map(Object... kv) {
        Map<Integer, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((Integer) kv[i], kv[i + 1]);
        return m;
    }

    // Attribute types by index ('b' i8, 's' i16, 't' string, else i32), as each class reads them.
    static final String PLAYER_TYPES = "..iitbb...iiiis.......b..........i....tb..t.iss.b";
    static final String UNIT_TYPES = "iiiiis......b....t.b.b.t.b.t.iiiiss";
    static final String PET_TYPES = "iiitsb..sitss.iiiib";

    void world(Session s, List<byte[]> out) throws IOException {
        byte[] cells = new byte[W * H * 2], mask = new byte[W * H], elev = new byte[W * H];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            boolean b = blocked(x, y);
            cells[(y * W + x) * 2] = (byte) ((y * W + x) >> 8); cells[(y * W + x) * 2 + 1] = (byte) (y * W + x);
            mask[y * W + x] = (byte) (b ? 3 : 0);
        }
        out.add(new Msg(MAP).i32(KEY).i8(W).i8(H).bytes(cells).bytes(mask).bytes(elev).bytes(packedObjects()).bytes());
        out.add(new Msg(SELF).i8(s.x).i8(s.y).i32(1110000).attrs(49, PLAYER_TYPES.replace('.', 'i'),
                map(2, SELF_ID, 3, 5, 4, "Anh Hùng", 6, 10, 10, s.life, 11, MAX_HP, 12, s.mp, 13, MAX_MP, 14, 5, 38, "Kiếm khách", 42, "Người chơi", 45, 100, 46, 100, 48, 10)).bytes());
        out.add(new Msg(HOSTILE_TYPES).i32(20001).i32(20002).i32(20003).bytes());
        out.add(character(10002, "Lan", 8, 7, 1110000, 12, 90));
        for (int i = 0; i < MONSTERS.length; i++) out.add(monster(i));
        out.add(new Msg(STATION).i32(30001).i32(1110000).i8(11).i8(3).i8(0).attrs(2, "", map(0, 30001, 1, 1)).bytes());
        out.add(new Msg(PET).i32(40001).i32(1110000).attrs(19, PET_TYPES.replace('.', 'i'), map(0, 40001, 2, 40001, 3, "Mèo con", 5, 1, 10, "Thú cưng", 11, 30, 12, 30)).bytes());
        Msg skills = new Msg(SKILL_ROWS).i32(SKILLS.length);
        for (int[] k : SKILLS) {
            // 1 skill, 2 level, 3 (i8) marks a skill, 5/6 mp cost (absolute: cost * 10 + 2), 8 type 1 (hostile target), 12 range, 16 cast ms, 18 cooldown key
            Map<Integer, Object> v = map(0, k[0] * 1000 + 1, 1, k[0], 2, 1, 5, k[3] > 0 ? 2 : 0, 6, k[3] * 10 + 2, 8, 10, 12, k[4], 16, k[1], 18, k[0]);
            for (int c = 0; c < 22; c++) { if (c == 3) skills.i8(1); else skills.i32(v.get(c) == null ? 0 : (Integer) v.get(c)); }
        }
        out.add(skills.bytes());
        out.add(item(50001, 1, "Bình máu nhỏ", 1001, 5));
        out.add(item(50002, 2, "Bình phép nhỏ", 2001, 3));
        // Bag items by kind code (Subscriber.matchesFlag): small codes are consumables (tab 8),
        // 150000000 equipment (2), 2100000001 quest (4), -1800000000 a material (16, also in 8).
        out.add(item(50003, 150000000, "Kiếm gỗ", 3001, 1));
        out.add(item(50004, 2100000001, "Thư tín", 4001, 1));
        out.add(item(50005, -1800000000, "Gỗ thô", 5001, 7));
        out.add(new Msg(TEXT).str("Chào mừng đến máy chủ thử!").bytes());
    }

    static byte[] character(int id, String name, int x, int y, int look, int level, int hp) {
        return new Msg(CHARACTER).i32(id).str(name).i8(x).i8(y).i32(look).i8(level)
                .attrs(35, UNIT_TYPES.replace('.', 'i'), map(0, id, 10, hp, 11, hp, 17, name, 28, id)).bytes();
    }

    static byte[] monster(int i) {
        int[] m = MONSTERS[i];
        return character(m[0], MONSTER_NAMES[i], m[1], m[2], 1110000, m[3], m[4]);
    }

    static byte[] item(int id, int kind, String label, int code, int count) {
        Msg m = new Msg(BAG_ITEM).i32(id).i32(kind).str(label);
        Map<Integer, Object> v = map(0, id, 1, code, 2, count, 3, kind, 18, code);
        for (int c = 0; c < 22; c++) m.i32(v.get(c) == null ? 0 : (Integer) v.get(c));
        return m.bytes();
    }

    static byte[] skillData() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(SKILL_VERSION); o.writeShort(SKILLS.length);
        for (int[] k : SKILLS) { o.writeInt(k[0]); o.writeInt(k[0] * 1000); o.writeInt(k[0]); o.writeInt(1); }
        return new Msg(SKILL_DATA).bytes(b.toByteArray()).bytes();
    }

    /**
     * The map's packed objects: i16 records, i16 images, the records' offsets, then one record per
     * cell (i16 flags, u8 kind 0 floor / 1 wall, u8 0, u8 3 entries), whose entries (i16 image,
     * i16 dx, i16 dy, u8 flip) draw its ground, object and top images r, 300 + r and 600 + r (r =
     * y * W + x): the client decodes each from /mimg.o, which lists 0..899, while its loading
     * screen shows.
     */
    static byte[] packedObjects() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(W * H); o.writeShort(3 * W * H);
        for (int r = 0; r < W * H; r++) o.writeShort(r * 26);
        for (int r = 0; r < W * H; r++) {
            o.writeShort(0); o.writeByte(blocked(r % W, r / W) ? 1 : 0); o.writeByte(0); o.writeByte(3);
            for (int layer = 0; layer < 3; layer++) { o.writeShort(layer * W * H + r); o.writeInt(0); o.writeByte(0); }
        }
        Deflater d = new Deflater();
        d.setInput(b.toByteArray()); d.finish();
        byte[] buf = new byte[b.size() + 64];
        return Arrays.copyOf(buf, d.deflate(buf));
    }

    // ---- requests ----
    void answer(Session s, byte[] body, List<byte[]> out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int id = in.readUnsignedShort();
        List<Integer> v = new ArrayList<>();
        for (int tag; (tag = in.read()) >= 0; ) {
            if (tag == 2) v.add((int) in.readByte());
            else if (tag == 3) v.add((int) in.readShort());
            else if (tag == 4 || tag == 5) v.add(in.readInt());
            else if (tag == 6) { byte[] u = new byte[in.readUnsignedShort()]; in.readFully(u); v.add(0); }
        }
        System.out.println("request " + id + " " + v);
        switch (id) {
            case 1040: s.x = v.get(0); s.y = v.get(1); out.add(new Msg(ACK).bytes()); break;
            case 1041: cast(s, v, out); break;
            case 1145: route(s, v, out); break;
            case 1311: out.add(v.get(1) == SKILL_VERSION ? new Msg(ACK).bytes() : skillData()); break;
            case 1006: s.life = MAX_HP; out.add(new Msg(STAT).i32(SELF_ID).i8(10).i32(s.life).bytes()); break;
            default: out.add(new Msg(ACK).bytes()); break;
        }
    }

    /** The skills: id, cast ms, cooldown ms, mp cost, range, damage (id 1, the first row, is the basic attack). */
    static final int[][] SKILLS = {{1, 0, 1000, 0, 3, 12}, {2, 1500, 5000, 20, 5, 25}};
    static final int SKILL_VERSION = 1;

    /**
     * 1041: i32 kind (1 skill, 2 other), caster id, caster mode, target id, target mode, skill, level,
     * i16 x, i16 y. Once the cast time has passed: RESULTS (key, the target's row: code = mode bit *
     * 10000 + type 22 * 10, damage, hp left; the caster's row: type 37, skill, cooldown ms), RESULT
     * (skill * 1000 + level, caster, target, key * 100000 + target bit * 1000 + caster bit * 10 + mode 1,
     * 0) and the caster's mp (STAT 12).
     */
    void cast(Session s, List<Integer> v, List<byte[]> out) {
        if (v.get(0) == 2) { use(s, v, out); return; }
        int caster = v.get(1), target = v.get(3), skill = v.get(5), level = v.get(6);
        int[] k = Arrays.stream(SKILLS).filter(row -> row[0] == skill).findFirst().orElse(null);
        if (k == null || k[3] > s.mp) { out.add(new Msg(ACK).bytes()); return; }
        s.mp -= k[3];
        int key = s.resultKey++ % 300 + 1;
        int casterBit = Integer.numberOfTrailingZeros(v.get(2)), targetBit = v.get(4) == 0 ? 0 : Integer.numberOfTrailingZeros(v.get(4));
        Integer hp = s.hp.get(target);
        int left = hp == null ? 0 : Math.max(hp - k[5], 0);
        Msg rows = new Msg(RESULTS).i16(key);
        if (hp != null) rows.i32(target).i32(targetBit * 10000 + 220).i32(k[5]).i32(left).i32(0);
        rows.i32(caster).i32(casterBit * 10000 + 370).i32(skill).i32(k[2]).i32(0);
        List<byte[]> result = new ArrayList<>();
        result.add(rows.bytes());
        result.add(new Msg(RESULT).i32(skill * 1000 + level).i32(caster).i32(target).i32(key * 100000 + targetBit * 1000 + casterBit * 10 + 1).i32(0).bytes());
        if (k[3] > 0) result.add(new Msg(STAT).i32(SELF_ID).i8(12).i32(s.mp).bytes());
        int m = 0;
        while (m < MONSTERS.length && MONSTERS[m][0] != target) m++;
        if (hp != null && left > 0) {
            s.hp.put(target, left);
            s.life = Math.max(s.life - 3 * MONSTERS[m][3], 1);
            result.add(new Msg(STAT).i32(SELF_ID).i8(10).i32(s.life).bytes());
        } else if (hp != null) {
            s.hp.remove(target);
            result.add(new Msg(CHARACTER_GONE).i32(target).bytes());
            int[] back = MONSTERS[m];
            later(s, k[1] + RESPAWN_MS, List.of(monster(m)), () -> s.hp.put(back[0], back[4]));
        }
        if (k[1] == 0) { out.addAll(result); return; }
        out.add(new Msg(ACK).bytes());
        later(s, k[1], result, null);
    }

    /**
     * An item used (1041 of kind 2, naming its code as the skill) refills the session's hp or mp by
     * what REFILLS gives (STAT), and its cooldown, keyed by its code, is the caster's row of the result.
     */
    void use(Session s, List<Integer> v, List<byte[]> out) {
        int caster = v.get(1), code = v.get(5), casterBit = Integer.numberOfTrailingZeros(v.get(2));
        int[] r = Arrays.stream(REFILLS).filter(row -> row[0] == code).findFirst().orElse(null);
        if (r == null) { out.add(new Msg(ACK).bytes()); return; }
        if (r[1] == 10) s.life = Math.min(s.life + r[2], MAX_HP); else s.mp = Math.min(s.mp + r[2], MAX_MP);
        out.add(new Msg(STAT).i32(SELF_ID).i8(r[1]).i32(r[1] == 10 ? s.life : s.mp).bytes());
        int key = s.resultKey++ % 300 + 1;
        out.add(new Msg(RESULTS).i16(key).i32(caster).i32(casterBit * 10000 + 370).i32(code).i32(r[3]).i32(0).bytes());
        out.add(new Msg(RESULT).i32(code * 1000).i32(caster).i32(0).i32(key * 100000 + casterBit * 10 + 1).i32(0).bytes());
    }

    /** After ms, runs then (if any) and sends the messages: on the socket, or into the outbox for HTTP's next poll. */
    static void later(Session s, long ms, List<byte[]> messages, Runnable then) {
        thread(() -> {
            try {
                Thread.sleep(ms);
                synchronized (s) {
                    if (then != null) then.run();
                    if (s.socketOut == null) { s.outbox.addAll(messages); return; }
                    for (byte[] r : messages) { s.socketOut.writeShort(r.length + 2); s.socketOut.write(r); }
                    s.socketOut.flush();
                }
            } catch (Exception e) { }
        });
    }

    /** 1145: (0, key, x, y) asks a route to cell (x, y); (3, key) asks the next leg. Legs of up to 4 steps. */
    void route(Session s, List<Integer> v, List<byte[]> out) {
        if (v.get(0) != 0) { out.add(new Msg(ACK).bytes()); return; }
        int tx = v.get(2), ty = v.get(3);
        List<int[]> path = bfs(s.x, s.y, tx, ty);
        Msg m = new Msg(ROUTE);
        if (path.isEmpty()) m.i32(KEY).i8(s.x).i8(s.y).i8(0);
        for (int i = 3; i < path.size() + 3; i += 4) {
            int[] c = path.get(Math.min(i, path.size() - 1));
            m.i32(KEY).i8(c[0]).i8(c[1]).i8(0);
        }
        out.add(m.bytes());
    }

    static List<int[]> bfs(int sx, int sy, int tx, int ty) {
        int[] from = new int[W * H];
        Arrays.fill(from, -2);
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(sy * W + sx); from[sy * W + sx] = -1;
        int best = sy * W + sx, bestD = Math.abs(tx - sx) + Math.abs(ty - sy);
        while (!q.isEmpty()) {
            int c = q.poll(), x = c % W, y = c / W;
            int d = Math.abs(tx - x) + Math.abs(ty - y);
            if (d < bestD) { best = c; bestD = d; }
            int[][] n = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] k : n) {
                int nx = x + k[0], ny = y + k[1];
                if (nx < 0 || ny < 0 || nx >= W || ny >= H || blocked(nx, ny) || from[ny * W + nx] != -2) continue;
                from[ny * W + nx] = c; q.add(ny * W + nx);
            }
        }
        LinkedList<int[]> path = new LinkedList<>();
        for (int c = best; from[c] != -1; c = from[c]) path.addFirst(new int[]{c % W, c / W});
        return path;
    }
}
