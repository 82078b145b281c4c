/*
 * Stand-in game server (not the real server): the records that stubserver.GameServer keeps in memory,
 * accounts, tables, clans and play logs, and the JSON shapes the client parses from them.
 */
package stubserver;

import static stubserver.GameServer.o;

import com.velberel.element.game.GameStatus;
import com.velberel.element.game.GameTimer;
import com.velberel.interfaces.IBoard;
import com.velberel.xq.chess.XqBoard;

import java.text.SimpleDateFormat;
import java.util.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

final class Model {
	/** The wire numbers "st" of the project's GameStatus. */
	static final int READY = GameStatus.READY.ordinal(), PLAYING = GameStatus.PLAYING.ordinal(), OVER = GameStatus.OVER.ordinal();

	/** An account; the profile counters are kept under their wire keys. */
	static final class Acc {
		static final String[] PF = {"coi", "cob", "ex", "crv", "pfn", "pfr", "pfw0", "pfw1", "pfw2", "pfwb0", "pfwb1",
				"pfwb2", "mx0", "mx1", "mx2", "pfl", "pfd", "pfsw", "prsl", "prsd", "pfsn", "pfsr", "pfm", "pft", "star",
				"cntc", "cntp", "cnta", "cntw"};
		final long id;
		String name, scr;
		boolean guest = true;
		Clan clan;
		int crl;
		final long[] sco = {1200, 1200, 1200};
		final Map<String, Long> pf = new HashMap<String, Long>();
		final Set<Long> bookmarks = new HashSet<Long>();
		final List<JSONObject> mails = new ArrayList<JSONObject>();
		long nextCoins, nextMail, nextShare, seen;
		GameServer.Session on;

		Acc(long id) {
			this.id = id;
			name = "Guest" + id;
			for (String k : PF) pf.put(k, 0L);
			pf.put("coi", 100L);
		}

		long get(String k) { return pf.get(k); }

		void add(String k, long n) {
			pf.put(k, pf.get(k) + n);
		}

		long cnt() { return get("pfw0") + get("pfw1") + get("pfw2") + get("pfl") + get("pfd"); }
		long maxScore() { return Math.max(sco[0], Math.max(sco[1], sco[2])); }

		/** User: i, n, prp (1 = guest), rl, crl, cln?, asc [{sco, bad}] in Free, Ladder, Blitz order, and flat counters. */
		JSONObject json() {
			JSONArray asc = new JSONArray();
			for (long s : sco) asc.add(o("sco", s, "bad", s < 1400 ? 0 : 1 + Math.min(8, (s - 1400) / 200)));
			return o("i", id, "n", name, "prp", guest ? 1 : 0, "rl", 0, "crl", crl, "cln", clan != null ? clan.json() : null,
					"asc", asc, "coi", get("coi"), "crv", get("crv"), "ex", get("ex"), "cnt", cnt(), "star", get("star"),
					"pfsn", get("pfsn"), "pfsr", get("pfsr"));
		}

		/** The user as sent to itself: with every profile counter, from which the client counts the stars to claim. */
		JSONObject own() {
			JSONObject u = json();
			u.putAll(profile());
			return u;
		}

		JSONObject profile() {
			JSONObject p = new JSONObject();
			p.putAll(pf);
			p.put("cnt", cnt());
			return p;
		}

		/** Adds my coins, experience, received clan coins and game count to a message. */
		JSONObject coins(JSONObject m) {
			m.putAll(o("coi", get("coi"), "ex", get("ex"), "crv", get("crv"), "cnt", cnt()));
			return m;
		}
	}

	static final class Clan {
		final long id;
		String name, des;
		long bad, loc, jot, trp0, trp1, pt;
		final List<Acc> members = new ArrayList<Acc>();
		Room room;

		Clan(long id, String name) {
			this.id = id;
			this.name = name;
		}

		JSONObject json() {
			return o("i", id, "n", name, "bad", bad, "loc", loc, "sz", members.size(), "pt", pt, "trp0", trp0, "trp1", trp1,
					"jot", jot, "des", des);
		}
	}

	/** A table; seats hold accounts, users the sessions that have it open. */
	static final class Room {
		final long id, prp;
		final String name;
		final int defGtr;
		final Clan clan;
		int gtr, st = READY, rs, rsn;
		final Acc[] seat = new Acc[2];
		final List<GameServer.Session> users = new ArrayList<GameServer.Session>();
		final List<JSONObject> chats = new ArrayList<JSONObject>();
		final XqBoard board = new XqBoard();
		final long[] game = new long[2], move = new long[2];
		long turnAt, startAt;
		final int[] drawAt = {-100, -100}, used = new int[4];
		final Set<Long> likes = new HashSet<Long>(), more = new HashSet<Long>();

		Room(long id, String name, long prp, int gtr, Clan clan) {
			this.id = id;
			this.name = name;
			this.prp = prp;
			this.clan = clan;
			defGtr = gtr;
			timer(gtr);
			board.reset();
		}

		boolean ladder() { return (prp & 4) != 0; }
		boolean slow() { return (prp & 16) != 0; }
		boolean full() { return seat[0] != null && seat[1] != null; }
		/** The users who have the table open, as the JOIN's "usrs" list carries them. */
		JSONArray usrs() {
			JSONArray l = new JSONArray();
			for (GameServer.Session x : users) l.add(x.acc.json());
			return l;
		}
		int seatOf(Acc a) { return seat[0] == a ? 0 : seat[1] == a ? 1 : -1; }
		int turn() { return board.getSide().getValue(); }

		boolean plain() {
			return seat[0] == null && seat[1] == null && st == READY && gtr == defGtr && board.size() == 0 && likes.isEmpty();
		}

		boolean rated() { return full() && !seat[0].guest && !seat[1].guest && clan == null; }
		int category() { return ladder() ? (gtr <= 1 ? 2 : 1) : 0; }

		void timer(int g) {
			gtr = g;
			for (int k = 0; k < 2; k++) {
				game[k] = GameTimer.get(gtr).getGameTime() * 1000L;
				move[k] = GameTimer.get(gtr).getMoveTime() * 1000L;
			}
		}

		/** A new game: board, result, clocks, draw offers, purchases, likes and play-more votes. */
		void reset() {
			board.reset();
			rs = rsn = 0;
			timer(gtr);
			drawAt[0] = drawAt[1] = -100;
			Arrays.fill(used, 0);
			likes.clear();
			more.clear();
		}

		void swap() {
			Acc w = seat[0];
			seat[0] = seat[1];
			seat[1] = w;
		}

		/** Milliseconds used by the side on move since its turn began. */
		long running() { return st == PLAYING ? System.currentTimeMillis() - turnAt : 0; }

		JSONArray tl() {
			long[] g = game.clone(), m = move.clone();
			int t = turn();
			g[t] -= running();
			m[t] -= running();
			JSONArray a = new JSONArray();
			for (long x : new long[] {m[0], m[1], g[0], g[1]}) a.add(Math.max(0, (x + 999) / 1000));
			return a;
		}

		/** Takeback and add-time prices per side: 10, 20, 40 coins, then 0 (no more). */
		long price(int side, int kind) {
			int u = used[side * 2 + kind];
			return u < 3 ? 10L << u : 0;
		}

		JSONArray prc() {
			JSONArray a = new JSONArray();
			for (int i = 0; i < 4; i++) a.add(price(i / 2, i % 2));
			return a;
		}

		/** White's score change for a win, draw and loss (Elo, K 32). */
		long[] gains() {
			double e = 1 / (1 + Math.pow(10, (seat[1].sco[category()] - seat[0].sco[category()]) / 400.0));
			return new long[] {Math.round(32 * (1 - e)), Math.round(32 * (0.5 - e)), Math.round(-32 * e), Math.round(100 * e)};
		}

		JSONObject brd() {
			JSONArray mvs = new JSONArray();
			for (IBoard.HistMove m : board.getHistMoveList()) mvs.add((long) (m.dest << 8 | m.from));
			int w = board.size() - drawAt[0], b = board.size() - drawAt[1];
			return o("mvs", mvs, "mdw", w >= 0 && w <= 4 ? (Object) drawAt[0] : b >= 0 && b <= 4 ? (Object) drawAt[1] : null);
		}

		JSONObject json(Acc viewer) {
			JSONObject g = o("i", id, "n", name, "prp", prp, "st", st, "rs", rs, "rsn", rsn, "gtr", gtr, "tl", tl(),
					"w", seat[0] != null ? seat[0].json() : null, "b", seat[1] != null ? seat[1].json() : null, "prc", prc(),
					"lkc", likes.size(), "lk", viewer != null && likes.contains(viewer.id) ? "yes" : null);
			if (rated()) {
				long[] x = gains();
				g.put("gag", list(x[0], x[1], x[2]));
				g.put("grt", list(x[3], 0, 100 - x[3]));
			}
			return g;
		}
	}

	/** A finished game. */
	static final class Log {
		final long id, table, tm, tln, cups;
		final int gtr, rs, rsn;
		final String usrs;
		final List<Integer> mvs = new ArrayList<Integer>();
		final Set<Long> likes;
		final long w, b;

		Log(long id, Room r, long cups) {
			this.id = id;
			table = r.id;
			tm = GameServer.now();
			tln = (System.currentTimeMillis() - r.startAt) / 1000;
			this.cups = cups;
			gtr = r.gtr;
			rs = r.rs;
			rsn = r.rsn;
			w = r.seat[0] != null ? r.seat[0].id : -1;
			b = r.seat[1] != null ? r.seat[1].id : -1;
			usrs = o("w", r.seat[0] != null ? r.seat[0].json() : null, "b", r.seat[1] != null ? r.seat[1].json() : null).toJSONString();
			for (IBoard.HistMove m : r.board.getHistMoveList()) mvs.add(m.dest << 8 | m.from);
			likes = new HashSet<Long>(r.likes);
		}

		JSONObject json(Acc viewer) {
			return o("i", id, "usrs", usrs, "gtr", gtr, "tln", tln, "len", mvs.size(), "lkc", likes.size(),
					"lk", likes.contains(viewer.id) ? "yes" : null, "tm", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(tm * 1000)),
					"rs", rs);
		}

		/** Moves as "h2e2 h9g7 ...": file a + column, rank 9 - row. */
		String moveText() {
			StringBuilder sb = new StringBuilder();
			for (int m : mvs) sb.append(sb.length() > 0 ? " " : "").append(square(m & 0xFF)).append(square(m >> 8 & 0xFF));
			return sb.toString();
		}

		private static String square(int pos) { return "" + (char) ('a' + pos % 9) + (9 - pos / 9); }
	}

	static JSONArray list(Object... items) {
		JSONArray a = new JSONArray();
		for (Object x : items) a.add(x);
		return a;
	}

	private Model() {
	}
}
