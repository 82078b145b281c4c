/*
 * Stand-in game server (not the real server), part two: accounts, profiles, logs, tops, mail, coins and clans,
 * answered from what stubserver.GameServer holds in memory.
 */
package stubserver;

import static stubserver.GameServer.now;
import static stubserver.GameServer.num;
import static stubserver.GameServer.o;
import static stubserver.GameServer.str;

import com.velberel.element.user.UserAchievement;
import com.velberel.element.user.UserProfile;

import java.io.*;
import java.util.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

final class Records {
	static final long COIN_LIMIT = 30, DONATE_LIMIT = 8, COINS_WAIT = 3600, MAIL_WAIT = 12 * 3600, SHARE_WAIT = 600;
	private final GameServer g;

	Records(GameServer g) {
		this.g = g;
	}

	/** Achievement goals and rewards, as the client reads them (a claim is checked by the project's own UserProfile rule). */
	static {
		try (InputStream in = new FileInputStream("src/main/assets/bonus.xml")) {
			UserAchievement.initData(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void handle(GameServer.Session s, String cmd, String prp, JSONObject j) {
		switch (cmd) {
			case "crt" -> create(s, prp, j);
			case "se" -> search(s, prp, j);
			case "info" -> info(s, prp, j);
			case "pt" -> promote(s, j);
			case "le" -> leaveClan(s);
			case "pc" -> {
				long n = Math.max(0, num(j, "coi", 0));
				s.acc.add("coi", n);
				g.me(s.acc, "chco", n);
			}
			default -> { }
		}
	}

	/** Pays a price, partly with received clan coins (worth 4 each) when asked; false if the coins do not reach. */
	boolean pay(Model.Acc a, long price, boolean clanCoins) {
		long v = clanCoins ? Math.min((price + 3) / 4, a.get("crv")) : 0, rest = Math.max(0, price - v * 4);
		if (a.get("coi") < rest) return false;
		a.add("crv", -v);
		a.add("coi", -rest);
		return true;
	}

	/** An account or clan name is free if it has 3 characters or more and no other account or clan has it. */
	private boolean taken(String name, boolean clan) {
		if (name == null || name.trim().length() < 3) return true;
		for (Object x : clan ? g.clans.values() : g.accs.values())
			if ((clan ? ((Model.Clan) x).name : ((Model.Acc) x).name).equalsIgnoreCase(name)) return true;
		return false;
	}

	// ---------------------------------------------------------------- CREATE: account, clan, clan mail

	private void create(GameServer.Session s, String prp, JSONObject j) {
		Model.Acc a = s.acc;
		String n = str(j, "n");
		boolean check = Boolean.TRUE.equals(j.get("ava"));
		if ("r".equals(prp)) {
			boolean free = !taken(n, false) && a.guest;
			s.tell("cmd", "crt", "prp", "r", "n", n, "ava", free);
			if (free && !check) {
				a.name = n;
				a.guest = false;
				a.scr = UUID.randomUUID().toString();
				g.me(a, "scr", a.scr);
				// User lists keep a known id as it is: the others drop the guest, then join the named user;
				// the creator gets the table's whole list again.
				long sd = s.room.seatOf(a) < 0 ? 2 : s.room.seatOf(a);
				g.toAll(o("cmd", "qu", "i", a.id), s);
				g.toAll(o("cmd", "jo", "prp", "t", "i", s.room.id, "sd", sd, "r", a.json()), s);
				s.tell("cmd", "jo", "prp", "t", "i", s.room.id, "sd", sd, "r", a.json(), "usrs", s.room.usrs());
			}
		} else if ("cln".equals(prp)) {
			if (a.guest) { s.tell("cmd", "sm", "m", 25); return; }
			boolean free = !taken(n, true) && a.clan == null;
			if (check || !free) { s.tell("cmd", "crt", "prp", "cln", "n", n, "ava", free); return; }
			Model.Clan c = new Model.Clan(g.nextClan++, n);
			edit(c, j);
			c.room = new Model.Room(c.id, n, 3, 2, c);
			g.clans.put(c.id, c);
			g.rooms.put(c.id, c.room);
			c.members.add(a);
			a.clan = c;
			a.crl = 5;
			s.send(a.coins(o("cmd", "crt", "prp", "cln", "n", n, "ava", true, "rs", true, "cln", c.json())));
			s.tell("cmd", "ud", "u", a.own(), "t", c.room.json(a));
		} else if ("ml".equals(prp)) {
			Model.Clan c = a.clan;
			String text = str(j, "dt");
			if (c == null || a.crl < 4 || text == null || a.nextMail > now()) { s.tell("cmd", "sm", "m", 21); return; }
			for (Model.Acc m : c.members) mail(m, a, text);
			a.nextMail = now() + MAIL_WAIT;
			s.tell("cmd", "ud", "cod", g.cod(a));
		}
	}

	private void mail(Model.Acc to, Model.Acc from, String text) {
		to.mails.add(o("i", g.nextMail++, "dt", o("r", from.json(), "ml", text, "tm", now()).toJSONString()));
		mailList(to);
	}

	void mailList(Model.Acc a) {
		if (a.on == null) return;
		StringBuilder lis = new StringBuilder();
		for (JSONObject m : a.mails) lis.append(lis.length() > 0 ? "," : "").append(m.get("i"));
		a.on.tell("cmd", "info", "prp", "ml", "lis", lis.toString());
	}

	private static void edit(Model.Clan c, JSONObject j) {
		c.des = str(j, "des") != null ? str(j, "des") : c.des;
		c.bad = num(j, "bad", c.bad);
		c.jot = Math.max(0, Math.min(2, num(j, "jot", c.jot)));
		c.loc = num(j, "loc", c.loc);
		c.trp0 = num(j, "trp0", c.trp0);
		c.trp1 = num(j, "trp1", c.trp1);
	}

	// ---------------------------------------------------------------- SEARCH and INFO

	private void search(GameServer.Session s, String prp, JSONObject j) {
		JSONArray dt = new JSONArray();
		if ("cln".equals(prp)) {
			List<Model.Clan> l = new ArrayList<Model.Clan>(g.clans.values());
			if ("top".equals(str(j, "sprp")))
				l.sort((x, y) -> Long.compare(y.pt, x.pt));
			String q = str(j, "dt") != null ? str(j, "dt").toLowerCase() : "";
			for (Model.Clan c : l)
				if (dt.size() < 50 && ("top".equals(str(j, "sprp")) || c.name.toLowerCase().contains(q))) dt.add(c.json());
		} else if ("r".equals(prp)) {
			final int by = (int) num(j, "dt", 1);
			List<Model.Acc> l = new ArrayList<Model.Acc>();
			for (Model.Acc a : g.accs.values())
				if (!a.guest && (by != 0 || a.seen > now() - 86400)) l.add(a);
			l.sort((x, y) -> Long.compare(key(y, by), key(x, by)));
			for (Model.Acc a : l.subList(0, Math.min(50, l.size()))) dt.add(a.json());
		} else return;
		s.tell("cmd", "se", "prp", prp, "dt", dt);
	}

	/** Top players by 0 today's best score, 1 best score, 2 likes of their games, 3 games, 4 experience. */
	private long key(Model.Acc a, int by) {
		if (by == 2) {
			long n = 0;
			for (Model.Log lg : g.logs)
				if (lg.w == a.id || lg.b == a.id) n += lg.likes.size();
			return n;
		}
		return by == 3 ? a.cnt() : by == 4 ? a.get("ex") : a.maxScore();
	}

	private Model.Log log(long id) {
		for (Model.Log lg : g.logs)
			if (lg.id == id) return lg;
		return null;
	}

	private void info(GameServer.Session s, String prp, JSONObject j) {
		Model.Acc me = s.acc;
		long i = num(j, "i", -1);
		Object dt = null;
		if ("pfu".equals(prp)) {
			Model.Acc a = g.accs.get(i);
			dt = a != null ? a.profile() : new JSONObject();
		} else if ("pfc".equals(prp)) {
			Model.Clan c = g.clans.get(i);
			JSONArray usrs = new JSONArray();
			if (c != null)
				for (Model.Acc m : c.members) usrs.add(m.json());
			dt = o("cln", c != null ? c.json() : null, "usrs", usrs);
		} else if ("ml".equals(prp)) {
			JSONArray l = new JSONArray();
			for (int k = me.mails.size() - 1; k >= 0; k--) l.add(me.mails.get(k));
			dt = l;
		} else if ("log".equals(prp) || "logtb".equals(prp) || "bmk".equals(prp) || "lk".equals(prp)) {
			dt = logs(me, prp, i, num(j, "t", -1), (int) num(j, "sprp", 0));
		} else if ("brd".equals(prp)) {
			Model.Log lg = log(i);
			if (lg != null)
				s.tell("cmd", "info", "prp", "brd", "i", i, "it", lg.id, "usrs", lg.usrs, "mvs", lg.moveText(), "rs", lg.rs,
						"rsn", lg.rsn, "gtr", lg.gtr, "bmk", me.bookmarks.contains(lg.id) ? "yes" : "no",
						"lk", lg.likes.contains(me.id) ? "yes" : "no", "lkc", lg.likes.size());
			return;
		}
		if (dt != null) s.tell("cmd", "info", "prp", prp, "i", i, "dt", dt);
	}

	/** Play logs, newest first: a user's, a table's, my bookmarks, or the top ones (k/3: 0 cups, 1 likes; k%3: 30 days, all, 7 days). */
	private JSONArray logs(Model.Acc me, String prp, long i, long table, final int k) {
		List<Model.Log> l = new ArrayList<Model.Log>();
		long since = k % 3 == 0 ? now() - 30 * 86400 : k % 3 == 2 ? now() - 7 * 86400 : 0;
		for (int n = g.logs.size() - 1; n >= 0; n--) {
			Model.Log lg = g.logs.get(n);
			if ("log".equals(prp) ? lg.w == i || lg.b == i : "logtb".equals(prp) ? lg.table == table
					: "bmk".equals(prp) ? me.bookmarks.contains(lg.id) : lg.tm >= since)
				l.add(lg);
		}
		if ("lk".equals(prp))
			l.sort((x, y) -> k / 3 == 0 ? Long.compare(y.cups, x.cups) : y.likes.size() - x.likes.size());
		JSONArray a = new JSONArray();
		for (Model.Log lg : l.subList(0, Math.min(50, l.size()))) a.add(lg.json(me));
		return a;
	}

	// ---------------------------------------------------------------- REQUEST and UPDATE

	void request(GameServer.Session s, String prp, JSONObject j) {
		Model.Acc a = s.acc;
		Model.Clan c = a.clan;
		if ("clm".equals(prp)) {
			int k = (int) num(j, "clm", -1);
			UserProfile p = new UserProfile();
			p.jsonParse(a.profile());
			if (k < 0 || k >= UserAchievement.values().length || !p.claimNewStar(UserAchievement.values()[k])) return;
			long coi = p.getCoin() - a.get("coi"), ex = p.getExp() - a.get("ex");
			a.pf.put("star", p.getStars());
			a.add("coi", coi);
			a.add("ex", ex);
			g.me(a, "chco", coi, "chex", ex);
		} else if ("coi".equals(prp)) {
			if (c == null || a.get("crv") >= COIN_LIMIT || a.nextCoins > now()) { s.tell("cmd", "sm", "m", 16); return; }
			drop(c.room, a.id, 11);
			JSONObject ch = g.chat(11, a, null, str(j, "m"));
			ch.putAll(o("crv", 0L, "coi", COIN_LIMIT, "cds", new JSONObject(), "lis", new JSONArray()));
			g.post(c.room, ch);
			a.nextCoins = now() + COINS_WAIT;
			s.tell("cmd", "ud", "cod", g.cod(a));
		} else if ("cdn".equals(prp)) {
			Model.Room r = g.room(num(j, "it", -1));
			Model.Acc to = g.accs.get(num(j, "o", -1));
			long n = num(j, "coi", 0);
			JSONObject ch = r != null && r.clan != null && r.clan == c && to != null ? find(r, to.id, 11) : null;
			if (ch == null || n <= 0 || a.get("coi") < n || to == a) return;
			JSONObject cds = (JSONObject) ch.get("cds");
			String key = String.valueOf(a.id);
			long mine = num(cds, key, 0), crv = num(ch, "crv", 0);
			n = Math.min(n, Math.min(DONATE_LIMIT - mine, COIN_LIMIT - crv));
			if (n <= 0) return;
			for (String k : new String[] {"ex", "pfn", "pfsn"}) a.add(k, n);
			for (String k : new String[] {"crv", "pfr", "pfsr"}) to.add(k, n);
			a.add("coi", -n);
			ch.put("crv", crv + n);
			cds.put(key, mine + n);
			if (mine == 0) ((JSONArray) ch.get("lis")).add(a.name);
			g.rechat(r, ch);
			g.me(a);
			g.me(to);
		} else if ("shr".equals(prp)) {
			Model.Log lg = log(num(j, "it", -1));
			if (c == null || lg == null || a.nextShare > now()) { s.tell("cmd", "sm", "m", 18); return; }
			JSONObject ch = g.chat(12, a, null, str(j, "m"));
			ch.putAll(o("it", lg.id, "rs", (long) lg.rs, "rsn", (long) lg.rsn, "usrs", lg.usrs));
			g.post(c.room, ch);
			a.nextShare = now() + SHARE_WAIT;
			s.tell("cmd", "ud", "cod", g.cod(a));
		} else if ("cln".equals(prp)) {
			Model.Acc to = g.accs.get(num(j, "o", -1));
			if (c != null && to != null && to.clan == null) mail(to, a, a.name + " invites you to the clan " + c.name);
		}
	}

	void update(GameServer.Session s, String prp, JSONObject j) {
		Model.Acc a = s.acc;
		if ("lk".equals(prp) || "bmk".equals(prp)) {
			Model.Log lg = log(num(j, "it", -1));
			boolean yes = "yes".equals(str(j, prp));
			if (lg == null || a.guest) return;
			if ("bmk".equals(prp) && yes) a.bookmarks.add(lg.id);
			else if ("bmk".equals(prp)) a.bookmarks.remove(lg.id);
			else if (yes) lg.likes.add(a.id);
			else lg.likes.remove(a.id);
		} else if ("cln".equals(prp)) {
			Model.Clan c = g.clans.get(num(j, "i", -1));
			if (c == null || a.clan != c || a.crl < 4) return;
			edit(c, j);
			for (Model.Acc m : c.members)
				if (m.on != null) m.on.tell("cmd", "ud", "cln", c.json());
		}
	}

	// ---------------------------------------------------------------- clans

	private JSONObject find(Model.Room r, long uid, long cr) {
		for (int k = r.chats.size() - 1; k >= 0; k--) {
			JSONObject c = r.chats.get(k);
			if (num(c, "cr", 0) == cr && num((JSONObject) c.get("r"), "i", -1) == uid) return c;
		}
		return null;
	}

	private void drop(Model.Room r, long uid, long cr) {
		for (JSONObject c; (c = find(r, uid, cr)) != null;) r.chats.remove(c);
	}

	/** JOIN cln: by the clan's join type (0 anyone, 1 on request, 2 closed), or an officer's answer to a request. */
	void joinClan(GameServer.Session s, JSONObject j) {
		Model.Acc a = s.acc;
		String sp = str(j, "sprp");
		if (sp == null) {
			Model.Clan c = g.clans.get(num(j, "c", -1));
			if (c == null || a.clan != null) return;
			if (a.guest) s.tell("cmd", "sm", "m", 25);
			else if (c.jot == 0) add(c, a, null);
			else if (c.jot == 1) {
				drop(c.room, a.id, 7);
				g.post(c.room, g.chat(7, a, null, str(j, "m")));
			} else s.tell("cmd", "sm", "m", 17);
			return;
		}
		Model.Clan c = a.clan;
		Model.Acc t = g.accs.get(num(j, "o", -1));
		if (c == null || a.crl < 3 || t == null || find(c.room, t.id, 7) == null) return;
		drop(c.room, t.id, 7);
		if (t.clan != null) return;
		if ("yes".equals(sp)) add(c, t, a);
		else {
			g.post(c.room, g.chat(9, t, a, null));
			if (t.on != null) t.on.tell("cmd", "sm", "m", 15, "cln", c.json());
		}
	}

	private void add(Model.Clan c, Model.Acc t, Model.Acc by) {
		t.clan = c;
		t.crl = 1;
		c.members.add(t);
		g.post(c.room, g.chat(by == null ? 6 : 8, t, by, null));
		if (t.on != null) {
			t.on.tell("cmd", "ud", "u", t.own(), "t", c.room.json(t));
			t.on.tell("cmd", "sm", "m", 14);
		}
	}

	/** Takes a member out; the clan room is left first, as the client keeps the open table. */
	private void remove(Model.Clan c, Model.Acc t) {
		if (t.on != null && t.on.room == c.room) g.enter(t.on, g.room(0), 2, false);
		c.members.remove(t);
		if (t.crl == 5 && !c.members.isEmpty()) c.members.get(0).crl = 5;
		t.clan = null;
		t.crl = 0;
		if (t.on != null) t.on.tell("cmd", "le", "prp", "cln", "rs", true);
		if (c.members.isEmpty()) {
			g.clans.remove(c.id);
			g.rooms.remove(c.id);
		}
	}

	private void leaveClan(GameServer.Session s) {
		Model.Clan c = s.acc.clan;
		if (c != null) {
			remove(c, s.acc);
			g.post(c.room, g.chat(3, s.acc, null, null));
		}
	}

	/** PROMOTE rs: 0 kick, 1 promote, 2 demote; only by a higher officer (Elder or above). */
	private void promote(GameServer.Session s, JSONObject j) {
		Model.Acc a = s.acc;
		Model.Clan c = a.clan;
		Model.Acc t = g.accs.get(num(j, "o", -1));
		long rs = num(j, "rs", -1);
		if (c == null || t == null || t.clan != c || a.crl < 3 || a.crl <= t.crl
				|| rs == 1 && t.crl + 1 >= a.crl || rs == 2 && t.crl <= 1 || rs < 0 || rs > 2)
			return;
		if (rs == 0) remove(c, t);
		else t.crl += rs == 1 ? 1 : -1;
		g.post(c.room, g.chat(rs == 0 ? 2 : rs == 1 ? 4 : 5, t, a, str(j, "m")));
		if (rs != 0) g.me(t);
	}
}
