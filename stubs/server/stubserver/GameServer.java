/*
 * Stand-in game server, NOT the game's real server: a plain loopback TCP server that lets the client's code run.
 * One JSON object per "\n"-terminated UTF-8 line (json-simple), all state in memory, every answer computed from the
 * requests and that state; every message it sends carries an integer "ci". This file holds the sockets, login and
 * lobby, tables, chat and play; Records.java the accounts, records and clans; Model.java the stored shapes.
 * Run: main() listens on 127.0.0.1:7120 until killed. Tests: new GameServer(port).start(), then stop().
 */
package stubserver;

import static stubserver.Model.OVER;
import static stubserver.Model.PLAYING;
import static stubserver.Model.READY;

import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameTimer;
import com.velberel.xq.chess.XqBoard;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GameServer {
	static final long FIGHT_WAIT = 120;

	final List<Session> sessions = new ArrayList<Session>();
	final Map<Long, Model.Acc> accs = new LinkedHashMap<Long, Model.Acc>();
	final Map<Long, Model.Room> rooms = new LinkedHashMap<Long, Model.Room>();
	final Map<Long, Model.Clan> clans = new LinkedHashMap<Long, Model.Clan>();
	final List<Model.Log> logs = new ArrayList<Model.Log>();
	/** Waiting fighters: {ladder 1/0, timer index 0-3 (3 any), since}. */
	final Map<Session, long[]> fighters = new LinkedHashMap<Session, long[]>();
	/** Open invitations by invitee id: {inviter id, friendly 1/0, gtr}. */
	final Map<Long, long[]> invites = new LinkedHashMap<Long, long[]>();
	final Random random = new Random();
	final Records records = new Records(this);
	long nextUser = 1, nextClan = 2000, nextLog = 1, nextChat = 1, nextMail = 1;
	final long seasonEnd = now() + 7 * 86400;

	private final int port;
	private ServerSocket server;
	private Thread acceptor;
	private ScheduledExecutorService clock;

	public GameServer(int port) {
		this.port = port;
		for (int i = 0; i < 100; i++) {
			add(new Model.Room(i, i < 4 ? "Public table " + (i + 1) : "Table " + (i + 1), i < 4 ? 10 : 2, i < 4 ? i : 2, null));
			add(new Model.Room(200 + i, "Ladder " + (i + 1), 4, 2, null));
			add(new Model.Room(400 + i, "Correspondence " + (i + 1), 16, 5, null));
		}
	}

	public static void main(String[] args) throws Exception {
		GameServer g = new GameServer(7120);
		g.start();
		System.out.println("Stand-in game server on 127.0.0.1:" + g.getPort());
		g.acceptor.join();
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(this::accept, "stub-server");
		acceptor.start();
		clock = Executors.newSingleThreadScheduledExecutor();
		clock.scheduleAtFixedRate(this::tick, 500, 500, TimeUnit.MILLISECONDS);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the listening socket and every connection. */
	public void stop() {
		clock.shutdownNow();
		quiet(server);
		synchronized (this) {
			for (Session s : new ArrayList<Session>(sessions)) quiet(s.socket);
		}
	}

	/** The operator's notice to everyone logged in: maintenance in so many seconds; 0 means now, which ends each connection. */
	public synchronized void maintenance(long seconds) {
		for (Session s : new ArrayList<Session>(sessions)) {
			if (s.acc == null) continue;
			s.tell("cmd", seconds > 0 ? "sm" : "ter", "m", 4, "tl", seconds > 0 ? seconds : null);
			if (seconds == 0) drop(s);
		}
	}

	private static void quiet(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Session s = new Session(server.accept());
				synchronized (this) {
					sessions.add(s);
				}
				new Thread(s::read, "stub-session").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One client connection. */
	final class Session {
		private final Socket socket;
		private final Writer out;
		private long ci;
		Model.Acc acc;
		Model.Room room;
		/** The client's chat list of the open table as {client id, chat}: the client renumbers chats (ChatMng.add). */
		final List<Object[]> mirror = new ArrayList<Object[]>();

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		void read() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) {
					Object j;
					try {
						j = new JSONParser().parse(line);
					} catch (Exception e) {
						continue;
					}
					synchronized (GameServer.this) {
						try {
							if (j instanceof JSONObject) handle(this, (JSONObject) j);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				// dropped
			}
			synchronized (GameServer.this) {
				drop(this);
				sessions.remove(this);
			}
			quiet(socket);
		}

		void send(JSONObject m) {
			m.put("ci", ci++);
			try {
				out.write(m.toJSONString() + "\n");
				out.flush();
			} catch (IOException e) {
				quiet(socket);
			}
		}

		void tell(Object... kv) {
			send(o(kv));
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A JSON object from key, value pairs; null values are left out. */
	static JSONObject o(Object... kv) {
		JSONObject m = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
		return m;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static long num(JSONObject j, String k, long dflt) {
		return j.get(k) instanceof Number n ? n.longValue() : dflt;
	}

	static String str(JSONObject j, String k) {
		return j.get(k) instanceof String s ? s : null;
	}

	void add(Model.Room r) {
		rooms.put(r.id, r);
	}

	Model.Room room(long id) {
		return rooms.get(id);
	}

	void toAll(JSONObject m, Session except) {
		for (Session x : sessions)
			if (x != except && x.acc != null) x.send(m);
	}

	void toRoom(Model.Room r, Object... kv) {
		for (Session x : r.users) x.send(o(kv));
	}

	/** The game object to those who see the table (clan rooms: members only); inRoom also to those at it. */
	void update(Model.Room r, String sprp, boolean inRoom) {
		for (Session x : sessions)
			if (x.acc != null && (r.clan == null || x.acc.clan == r.clan) && (inRoom || x.room != r))
				x.tell("cmd", "ud", "sprp", sprp, "t", r.json(x.acc));
	}

	JSONObject cod(Model.Acc a) {
		long n = now(), f = a.on != null && fighters.containsKey(a.on) ? fighters.get(a.on)[2] + FIGHT_WAIT - n : 0;
		return o("codf", Math.max(0, f), "codc", Math.max(0, a.nextCoins - n), "codm", Math.max(0, a.nextMail - n),
				"codg", Math.max(0, a.nextShare - n));
	}

	/** INFO r: the user's own record, with extras such as the changes "chco", "chsc", "chex". */
	void me(Model.Acc a, Object... extra) {
		if (a.on == null) return;
		JSONObject m = o(extra);
		m.putAll(o("cmd", "info", "prp", "r", "u", a.own()));
		a.on.send(m);
	}

	JSONObject chat(long cr, Model.Acc r, Model.Acc oth, String m) {
		return o("i", nextChat++, "tm", now(), "cr", cr == 0 ? null : cr, "r", r.json(), "oth", oth != null ? oth.json() : null, "m", m);
	}

	/** Stores a chat in a table's room and sends it to everyone at the table. */
	void post(Model.Room r, JSONObject c) {
		r.chats.add(c);
		if (r.chats.size() > 50) r.chats.remove(0);
		for (Session x : r.users) {
			mirror(x, c);
			x.tell("cmd", "ms", "chat", c);
		}
	}

	static boolean funded(JSONObject c) {
		return num(c, "cr", 0) == 11 && num(c, "crv", 0) >= num(c, "coi", 1);
	}

	/** Follows ChatMng.add: ids count on from the last; a new coin or join request replaces the user's older one. */
	static void mirror(Session x, JSONObject c) {
		List<Object[]> l = x.mirror;
		long id = l.isEmpty() ? 0 : (Long) l.get(l.size() - 1)[0] + 1;
		long cr = num(c, "cr", 0), uid = num((JSONObject) c.get("r"), "i", -1);
		if (cr == 11 || cr == 7) {
			unmirror(l, uid, cr);
			if (funded(c)) return;
		} else if (cr == 6 || cr == 3) {
			unmirror(l, uid, 11);
			unmirror(l, uid, 7);
		}
		while (l.size() > 50) l.remove(0);
		l.add(new Object[] {id, c});
	}

	private static void unmirror(List<Object[]> l, long uid, long cr) {
		for (Object[] e : l)
			if (num((JSONObject) e[1], "cr", 0) == cr && num((JSONObject) ((JSONObject) e[1]).get("r"), "i", -1) == uid) {
				l.remove(e);
				return;
			}
	}

	/** Sends a changed chat to everyone at the table under each client's own id for it. */
	void rechat(Model.Room r, JSONObject c) {
		for (Session x : r.users)
			for (Object[] e : x.mirror)
				if (e[1] == c) {
					JSONObject copy = new JSONObject();
					copy.putAll(c);
					copy.put("i", e[0]);
					x.tell("cmd", "ud", "chat", copy);
					if (funded(c)) x.mirror.remove(e);
					break;
				}
	}

	// ---------------------------------------------------------------- dispatch

	void handle(Session s, JSONObject j) {
		String cmd = str(j, "cmd"), prp = str(j, "prp");
		if ("he".equals(cmd)) hello(s, j);
		else if ("pi".equals(cmd)) s.tell("cmd", "po", "tm", j.get("tm"));
		else if (s.acc != null && cmd != null) {
			s.acc.seen = now();
			switch (cmd) {
				case "qu" -> drop(s);
				case "ms" -> say(s, str(j, "m"));
				case "jo" -> join(s, prp, j);
				case "mv" -> move(s, prp, j);
				case "req" -> request(s, prp, j);
				case "ud" -> change(s, prp, j);
				default -> records.handle(s, cmd, prp, j);
			}
		}
	}

	// ---------------------------------------------------------------- login and lobby

	/** HELLO: the account of a known login code "scr", else a new guest; INITDATA, then a seat at table 0. */
	private void hello(Session s, JSONObject j) {
		drop(s);
		Model.Acc a = null;
		for (Model.Acc x : accs.values())
			if (x.scr != null && x.scr.equals(str(j, "scr"))) a = x;
		if (a == null) {
			a = new Model.Acc(nextUser++);
			accs.put(a.id, a);
		}
		if (a.on != null) {
			Session old = a.on;
			old.tell("cmd", "sm", "m", 10);
			drop(old);
			quiet(old.socket);
		}
		a.on = s;
		s.acc = a;
		JSONArray tbs = new JSONArray();
		Model.Room back = room(0);
		for (Model.Room r : rooms.values()) {
			if (r.clan == null ? !r.plain() : r.clan == a.clan) tbs.add(r.json(a));
			if (r.seatOf(a) >= 0 && r.st == PLAYING) back = r;
		}
		s.tell("cmd", "ini", "u", a.own(), "scr", a.guest ? null : a.scr, "seti", now(), "sstl", Math.max(0, seasonEnd - now()),
				"cod", cod(a), "dt", o("tbs", tbs));
		int k = back.seatOf(a);
		enter(s, back, k < 0 ? 2 : k, false);
		if (k >= 0) toRoom(back, "cmd", "sm", "m", 7, "i", a.id);
		if (!a.mails.isEmpty()) records.mailList(a);
	}

	/** A user leaves (QUIT, dropped socket, a new login); a seat in a running game stays. */
	void drop(Session s) {
		Model.Acc a = s.acc;
		if (a == null) return;
		s.acc = null;
		a.on = null;
		fighters.remove(s);
		invites.remove(a.id);
		invites.values().removeIf(iv -> iv[0] == a.id);
		Model.Room r = s.room;
		s.room = null;
		if (r == null) return;
		r.users.remove(s);
		int k = r.seatOf(a);
		if (k >= 0 && r.st == PLAYING && !r.slow()) {
			toRoom(r, "cmd", "sm", "m", 6, "i", a.id);
			return;
		}
		if (k >= 0 && r.st != PLAYING) r.seat[k] = null;
		toAll(o("cmd", "qu", "i", a.id), null);
	}

	// ---------------------------------------------------------------- tables

	private void join(Session s, String prp, JSONObject j) {
		if ("t".equals(prp)) {
			Model.Room r = room(num(j, "it", -1));
			int sd = (int) num(j, "sd", 2);
			if (r != null && (r.clan == null || r.clan == s.acc.clan) && sd >= 0 && sd <= 2) enter(s, r, sd, false);
		} else if ("fi".equals(prp) && "oth".equals(str(j, "sprp"))) playMore(s, "yes".equals(str(j, "rs")));
		else if ("fi".equals(prp)) fight(s, "lad".equals(str(j, "sprp")), (int) num(j, "gtr", 3));
		else if ("cln".equals(prp)) records.joinClan(s, j);
	}

	/** Stands a user up: a running game counts as resigned, except on a slow table, where the seat stays. */
	private boolean stand(Model.Room r, Model.Acc a) {
		int k = r.seatOf(a);
		if (k < 0) return true;
		if (r.st == PLAYING && r.slow()) return false;
		end(r, k == 0 ? 3 : 1, 3, a);
		r.seat[k] = null;
		return true;
	}

	/**
	 * Opens a table for a user and seats them at side sd (2 none): a taken seat gives the other one. Full JOIN to the
	 * user, plain JOIN to the others; two seated players start a game. force seats at ladder tables (fights, invites).
	 */
	void enter(Session s, Model.Room r, int sd, boolean force) {
		Model.Acc a = s.acc;
		Model.Room old = s.room;
		if (old != r) {
			if (old != null) {
				stand(old, a);
				old.users.remove(s);
			}
			r.users.add(s);
			s.room = r;
		}
		int k = r.seatOf(a), was = k;
		if (sd == 2) {
			if (k >= 0 && old == r && stand(r, a)) k = -1;
		} else if (r.st != PLAYING && (force || !r.ladder()) && k != sd) {
			if (r.seat[sd] != null && k < 0) sd = 1 - sd;
			if (r.seat[sd] == null) {
				if (k >= 0) r.seat[k] = null;
				r.seat[k = sd] = a;
			}
		}
		int side = k < 0 ? 2 : k;
		if (k >= 0) fighters.remove(s);
		JSONArray chs = new JSONArray();
		chs.addAll(r.chats);
		s.mirror.clear();
		for (JSONObject c : r.chats) mirror(s, c);
		JSONObject full = o("cmd", "jo", "prp", "t", "i", r.id, "sd", side, "r", a.json(), "usrs", r.usrs(), "chs", chs,
				"brd", r.brd(), "dt", r.json(a), "prc", r.prc(), "lk", r.likes.contains(a.id) ? "yes" : null);
		s.send(r.ladder() ? a.coins(full) : full);
		toAll(o("cmd", "jo", "prp", "t", "i", r.id, "sd", side, "r", a.json()), s);
		if (k >= 0 && k != was && r.full() && r.st != PLAYING) start(r);
	}

	private void start(Model.Room r) {
		if (r.board.size() > 0 || r.st == OVER) toRoom(r, "cmd", "mv", "prp", "rst", "it", r.id);
		r.reset();
		r.st = PLAYING;
		r.turnAt = r.startAt = System.currentTimeMillis();
		JSONObject g = r.json(null);
		toRoom(r, "cmd", "mv", "prp", "st", "it", r.id, "st", PLAYING, "rs", 0, "rsn", 0, "tl", r.tl(), "prc", r.prc(),
				"grt", g.get("grt"), "gag", g.get("gag"));
		update(r, null, false);
	}

	/** Ends a running game (rs from White's side): stats, scores, a play log, and the news to the table and the lobby. */
	void end(Model.Room r, int rs, int rsn, Model.Acc leaver) {
		if (r.st != PLAYING) return;
		int t = r.turn(), cat = r.category();
		r.game[t] -= r.running();
		r.move[t] -= r.running();
		r.st = OVER;
		r.rs = rs;
		r.rsn = rsn;
		long dw = r.rated() ? r.gains()[rs - 1] : 0, secs = (System.currentTimeMillis() - r.startAt) / 1000;
		long[][] got = new long[2][];
		for (int k = 0; k < 2; k++) {
			Model.Acc p = r.seat[k];
			if (p == null) continue;
			int res = rs == 2 ? 0 : (rs == 1) == (k == 0) ? 1 : -1;
			long ex = res > 0 ? 10 : res == 0 ? 5 : 2, coi = res > 0 ? 5 : 0;
			p.sco[cat] += k == 0 ? dw : -dw;
			String[] keys = res > 0 ? new String[] {"pfw" + cat, "pfsw", "pfwb" + cat} : res == 0 ? new String[] {"pfd", "prsd"} : new String[] {"pfl", "prsl"};
			for (int i = 0; i < keys.length - (res > 0 && k == 0 ? 1 : 0); i++) p.add(keys[i], 1);
			p.add("ex", ex);
			p.add("coi", coi);
			p.add("pft", secs);
			if (r.slow()) p.add("cntc", 1);
			p.pf.put("mx" + cat, Math.max(p.get("mx" + cat), p.sco[cat]));
			if (res > 0 && p.clan != null) p.clan.pt += Math.max(1, Math.abs(dw));
			got[k] = new long[] {k == 0 ? dw : -dw, coi, ex};
		}
		logs.add(new Model.Log(nextLog++, r, Math.abs(dw)));
		Model.Acc w = r.seat[0], b = r.seat[1];
		toRoom(r, "cmd", "mv", "prp", "st", "it", r.id, "st", OVER, "rs", rs, "rsn", rsn, "tl", r.tl(),
				"w", w != null ? w.json() : null, "b", b != null ? b.json() : null, "wgc", dw);
		update(r, null, false);
		for (int k = 0; k < 2; k++)
			if (got[k] != null) me(r.seat[k], "chsc", got[k][0], "chco", got[k][1], "chex", got[k][2]);
		if (leaver == null && r.ladder() && r.full() && w.on != null && b.on != null) {
			w.on.tell("cmd", "jo", "prp", "fi");
			b.on.tell("cmd", "jo", "prp", "fi");
		}
		for (int k = 0; k < 2; k++)
			if (r.seat[k] != null && r.seat[k].on == null) {
				toAll(o("cmd", "qu", "i", r.seat[k].id), null);
				r.seat[k] = null;
			}
	}

	/** Server clock: a side whose game or move time runs out loses; stale fighters leave the queue. */
	private synchronized void tick() {
		try {
			for (Model.Room r : rooms.values()) {
				int t = r.turn();
				if (r.st == PLAYING && Math.min(r.game[t], r.move[t]) <= r.running()) end(r, t == 0 ? 3 : 1, 2, null);
			}
			fighters.values().removeIf(f -> f[2] + FIGHT_WAIT < now());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void say(Session s, String m) {
		if (m != null && !m.trim().isEmpty() && s.room != null) post(s.room, chat(0, s.acc, null, m));
	}

	// ---------------------------------------------------------------- play

	/** MOVE by "prp": mv, mrs, mdw, rst, xchg, gtr, mb, mat, mle; only at the table the user has open. */
	private void move(Session s, String prp, JSONObject j) {
		Model.Acc a = s.acc;
		Model.Room r = room(num(j, "it", -1));
		if (r == null || r != s.room || prp == null) return;
		int k = r.seatOf(a);
		boolean playing = r.st == PLAYING && r.full() && k >= 0;
		switch (prp) {
			case "mv" -> makeMove(s, r, k, (int) num(j, "mv", 0), playing);
			case "mrs" -> {
				if (playing) end(r, k == 0 ? 3 : 1, 3, null);
			}
			case "mdw" -> {
				int d = r.board.size() - r.drawAt[1 - Math.max(0, k)];
				if (playing && d >= 0 && d <= 4) end(r, 2, 4, null);
				else if (playing) {
					r.drawAt[k] = r.board.size() - (r.turn() == k ? 0 : 1);
					toRoom(r, "cmd", "mv", "prp", "mdw", "it", r.id, "i", a.id);
				}
			}
			case "rst" -> {
				if (k < 0 || r.st == PLAYING) return;
				r.reset();
				r.st = READY;
				toRoom(r, "cmd", "mv", "prp", "rst", "it", r.id);
				if (r.full()) start(r);
				else update(r, null, false);
			}
			case "xchg" -> {
				if (r.st == PLAYING || r.ladder() || k < 0 || k == 1 && r.seat[0] != null) return;
				r.swap();
				update(r, "xchg", true);
			}
			case "gtr" -> {
				int g = (int) num(j, "sprp", -1);
				if (r.st == PLAYING || k < 0 || (r.prp & (4 | 8 | 16)) != 0 || g < 0 || g > 4) return;
				r.timer(g);
				update(r, "gtr", true);
			}
			case "mb", "mat" -> buy(s, r, k, prp, playing, "cpd".equals(str(j, "sprp")));
			case "mle" -> {
				if (!playing || !r.ladder()) return;
				a.add("coi", -Math.min(500, a.get("coi")));
				end(r, k == 0 ? 3 : 1, 3, a);
				s.send(a.coins(o("cmd", "mv", "prp", "mle", "it", r.id)));
				if (r.seat[1 - k].on != null) r.seat[1 - k].on.tell("cmd", "sm", "m", 22);
				r.seat[k] = null;
				toAll(o("cmd", "jo", "prp", "t", "i", r.id, "sd", 2, "r", a.json()), null);
			}
			default -> { }
		}
	}

	/** A move by the side on move, legal by the project's rules (XqBoard); relayed to the table, mate or stalemate ends. */
	private void makeMove(Session s, Model.Room r, int k, int mv, boolean playing) {
		int from = mv & 0xFF, dest = mv >> 8 & 0xFF;
		long m = dest << 8 | from, now = System.currentTimeMillis();
		if (!playing || k != r.turn() || !r.board.canMakeMove(from, dest) || Math.min(r.game[k], r.move[k]) <= r.running()) {
			if (playing && Math.min(r.game[k], r.move[k]) <= r.running()) end(r, k == 0 ? 3 : 1, 2, null);
			s.tell("cmd", "mv", "prp", "mv", "it", r.id, "mv", m, "mr", "x");
			return;
		}
		r.game[k] -= now - r.turnAt;
		r.move[k] = GameTimer.get(r.gtr).getMoveTime() * 1000L;
		r.turnAt = now;
		if (r.board.getCell(dest) != XqBoard.EMPTY) s.acc.add("cnta", 1);
		if (r.board.getCellPureByPos(from) == XqBoard.PAWN) s.acc.add("cntw", 1);
		s.acc.add("pfm", 1);
		r.board.makeMove(from, dest, 0);
		toRoom(r, "cmd", "mv", "prp", "mv", "it", r.id, "mv", m, "tl", r.tl());
		GameResult res = r.board.checkGameOver();
		if (res != GameResult.None) end(r, res.getId().intValue(), r.board.checkGameOverReason().getId().intValue(), null);
	}

	/** Takeback (mb: 2 plies if the buyer is on move, else 1) or added time (mat: a tenth of the game time), at the "prc" price. */
	private void buy(Session s, Model.Room r, int k, String prp, boolean playing, boolean clanCoins) {
		boolean back = "mb".equals(prp);
		int n = r.turn() == k ? 2 : 1;
		long price = playing ? r.price(k, back ? 0 : 1) : 0, now = System.currentTimeMillis();
		if (price == 0 || back && r.board.size() < n || !records.pay(s.acc, price, clanCoins)) {
			s.tell("cmd", "mv", "prp", prp, "it", r.id, "i", s.acc.id, "mr", "x");
			return;
		}
		r.used[k * 2 + (back ? 0 : 1)]++;
		if (back) {
			r.game[r.turn()] -= now - r.turnAt;
			for (int i = 0; i < n; i++) r.board.takeBack();
			r.move[r.turn()] = GameTimer.get(r.gtr).getMoveTime() * 1000L;
			r.turnAt = now;
			r.drawAt[0] = r.drawAt[1] = -100;
		} else {
			long bonus = Math.max(1, GameTimer.get(r.gtr).getGameTime() / 10) * 1000L;
			r.game[k] += bonus;
			r.move[k] += bonus;
		}
		for (Session x : r.users) {
			JSONObject m = o("cmd", "mv", "prp", prp, "it", r.id, "i", s.acc.id, "tl", r.tl(), "prc", r.prc());
			x.send(x == s ? s.acc.coins(m) : m);
		}
	}

	/** Fight queue (ladder, or friendly): two compatible requests meet at a free table, colours drawn. */
	private void fight(Session s, boolean ladder, int idx) {
		idx = idx < 0 || idx > 3 ? 3 : idx;
		fighters.remove(s);
		for (Map.Entry<Session, long[]> e : fighters.entrySet()) {
			long[] f = e.getValue();
			Session other = e.getKey();
			if (f[0] != (ladder ? 1 : 0) || idx != 3 && f[1] != 3 && idx != f[1]) continue;
			fighters.remove(other);
			Model.Room r = freeRoom(ladder ? 200 : 4, ladder ? 300 : 100);
			if (r == null) {
				s.tell("cmd", "sm", "m", 13);
				return;
			}
			if (ladder) r.timer(idx != 3 ? idx : f[1] != 3 ? (int) f[1] : random.nextInt(3));
			boolean swap = random.nextBoolean();
			enter(swap ? s : other, r, 0, true);
			enter(swap ? other : s, r, 1, true);
			s.tell("cmd", "ud", "cod", cod(s.acc));
			other.tell("cmd", "ud", "cod", cod(other.acc));
			return;
		}
		fighters.put(s, new long[] {ladder ? 1 : 0, idx, now()});
		s.tell("cmd", "ud", "cod", cod(s.acc));
	}

	Model.Room freeRoom(long from, long to) {
		for (long id = from; id < to; id++)
			if (room(id).users.isEmpty() && room(id).seat[0] == null && room(id).seat[1] == null) return room(id);
		return null;
	}

	/** After a ladder game both players may agree to play again, colours swapped. */
	private void playMore(Session s, boolean yes) {
		Model.Room r = s.room;
		if (r == null || !r.ladder() || r.st != OVER || !r.full() || r.seatOf(s.acc) < 0) return;
		if (!yes) r.more.clear();
		else if (r.more.add(s.acc.id) && r.more.size() == 2) {
			r.swap();
			update(r, "xchg", true);
			start(r);
		}
	}

	// ---------------------------------------------------------------- invitations, table like

	/** REQUEST ivt: an invitation to play (frd: a free table with that timer, else correspondence), its answer or cancel. */
	private void request(Session s, String prp, JSONObject j) {
		Model.Acc a = s.acc;
		String rs = str(j, "rs");
		if (!"ivt".equals(prp)) records.request(s, prp, j);
		else if (rs == null) {
			Model.Acc t = accs.get(num(j, "o", -1));
			boolean frd = !Boolean.FALSE.equals(j.get("frd"));
			long gtr = num(j, "gtr", frd ? 2 : 5);
			if (t == null || t == a || t.on == null || gtr < 0 || gtr > 5 || t.on.room.seatOf(t) >= 0 && t.on.room.st == PLAYING) {
				s.tell("cmd", "req", "prp", "ivt", "rs", "no");
				return;
			}
			invites.put(t.id, new long[] {a.id, frd ? 1 : 0, gtr});
			t.on.tell("cmd", "req", "prp", "ivt", "r", a.json(), "frd", frd, "gtr", gtr);
		} else if ("canc".equals(rs)) {
			for (Map.Entry<Long, long[]> e : new ArrayList<Map.Entry<Long, long[]>>(invites.entrySet()))
				if (e.getValue()[0] == a.id && invites.remove(e.getKey()) != null && accs.get(e.getKey()).on != null)
					accs.get(e.getKey()).on.tell("cmd", "req", "prp", "ivt", "rs", "canc");
		} else {
			long[] iv = invites.get(a.id);
			if (iv == null || iv[0] != num(j, "o", -1) || accs.get(iv[0]).on == null) return;
			invites.remove(a.id);
			Session inviter = accs.get(iv[0]).on;
			Model.Room r = !"yes".equals(rs) ? null : iv[1] == 1 ? freeRoom(4, 100) : freeRoom(400, 500);
			if (r == null) {
				inviter.tell("cmd", "req", "prp", "ivt", "rs", "no");
				return;
			}
			if (iv[1] == 1) r.timer((int) iv[2]);
			enter(inviter, r, 0, true);
			enter(s, r, 1, true);
		}
	}

	private void change(Session s, String prp, JSONObject j) {
		Model.Room r = s.room;
		if (!"lk".equals(prp) || j.get("it") != null) records.update(s, prp, j);
		else if (r.st == PLAYING && !s.acc.guest) {
			if (!r.likes.remove(s.acc.id)) r.likes.add(s.acc.id);
			for (Session x : r.users)
				x.tell("cmd", "ud", "prp", "lk", "lkc", r.likes.size(), "lk", r.likes.contains(x.acc.id) ? "yes" : "no");
		}
	}
}
