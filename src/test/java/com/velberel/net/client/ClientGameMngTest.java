/*
 * Feeds raw INITDATA and JOIN command strings to a ClientGameMng subclass and checks the resulting
 * state: the parsed user, the table list and the seat the user takes. Mng supplies the parts the
 * base class leaves to subclasses: it reads the user from "u" and a join from "r", "i" and "sd",
 * and it sends nothing. Achievement data from bonus.xml must be loaded first, because the parsed
 * profile counts new achievements. The JOIN checks rely on the INITDATA having run, since the
 * joined tables come from the manager's list.
 */
package com.velberel.net.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velberel.elelement.clan.Clan;
import com.velberel.elelement.clan.ClanRole;
import com.velberel.element.board.Side;
import com.velberel.element.common.Cmd;
import com.velberel.element.game.Game;
import com.velberel.element.game.GameStatus;
import com.velberel.element.game.GameTimer;
import com.velberel.element.user.UserAchievement;
import com.velberel.element.user.UserProfile.ScoreCategory;
import com.velberel.element.user.UserScore.Badge;
import com.velberel.xq.chess.XqBoard;
import com.velberel.xq.client.XqClientFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientGameMngTest {
	static {
		// Game.setGameTimer holds "assert false"; Android runs with assertions off.
		Game.class.getClassLoader().setClassAssertionStatus(Game.class.getName(), false);
	}

	/**
	 * The user record is used both as "u" in INITDATA and as "r" in JOIN. assertAnn lists the
	 * values it must produce; for example, the third "asc" entry becomes the Blitz score.
	 */
	private static final String ME = "{\"i\":7,\"n\":\"Ann\",\"prp\":0,\"rl\":1,\"crl\":5,"
			+ "\"cln\":{\"i\":2001,\"n\":\"Dragons\",\"bad\":3},"
			+ "\"asc\":[{\"sco\":1500,\"bad\":1},{\"sco\":1200,\"bad\":0},{\"sco\":1900,\"bad\":3}],"
			+ "\"coi\":120,\"crv\":4,\"ex\":800,\"cnt\":12,\"star\":0,\"pfsn\":2,\"pfsr\":3}";

	/** As a subclass reads "u" of an INITDATA and "r", "i", "sd" of a JOIN. */
	static class Mng extends ClientGameMng<XqBoard> {
		Mng() {
			super(new XqClientFactory());
		}

		@Override
		public void writeToServer(String cmd) {
		}

		@Override
		protected boolean updateMe(Cmd c) {
			// A record that fails to parse leaves me null and reports failure.
			me = ClientUser.jsonParseData((JSONObject) c.get("u"));
			return me != null;
		}

		@Override
		protected boolean userJoin(Cmd c) {
			// The table is looked up in the list that INITDATA filled, and the side is converted
			// from the numeric "sd".
			return userJoin(ClientUser.jsonParseData((JSONObject) c.get("r")), getWithId((Long) c.get("i")), Side.getSide((Long) c.get("sd")));
		}
	}

	@BeforeClass
	public static void loadAchievements() throws Exception {
		try (InputStream in = new FileInputStream("src/main/assets/bonus.xml")) {
			UserAchievement.initData(in);
		}
	}

	private static void assertAnn(ClientUser u) {
		assertEquals("Ann", u.getName());
		assertFalse(u.isGuest());
		assertTrue(u.isAnOfficer());
		assertEquals(ClanRole.Leader, u.getClanRole());
		assertEquals("Dragons", ((Clan) u.getClan()).getName());
		assertEquals(3, u.getClan().getBadgeIdx());
		assertEquals(120, u.getUserProfile().getCoin());
		assertEquals(800, u.getUserProfile().getExp());
		assertEquals(1900, u.getUserProfile().getScore(ScoreCategory.Blitz).score);
		assertEquals(Badge.Silver_0, u.getUserProfile().getScore(ScoreCategory.Blitz).badge);
		assertEquals(Badge.Bronze_0, u.getUserProfile().getScore(ScoreCategory.Free).badge);
		assertEquals(1, u.newArchievementCount);	// 800 exp reaches the first Exp star
	}

	@Test
	public void initDataThenJoins() {
		Mng mng = new Mng();
		mng.processCmd("{\"cmd\":\"ini\",\"ci\":1,\"u\":" + ME + ",\"notig\":[401,402],\"cod\":{\"codf\":5},"
				+ "\"dt\":{\"tbs\":[{\"i\":4,\"n\":\"T5\",\"prp\":2,\"st\":2,\"gtr\":3,\"tl\":[60,60,600,600],"
				+ "\"w\":{\"i\":8,\"n\":\"Guest8\",\"prp\":1}}]}}");

		assertAnn(mng.me);
		assertEquals(12, mng.me.getUserProfile().getTotalGameCount());
		assertEquals(Arrays.asList(401L, 402L), mng.me.getNotificatedCorrTable());
		assertEquals(5, mng.coolingPeriod_fight);
		// The list holds 300 tables even though the message listed one; table 400, which was never
		// sent, still exists with the Correspondence timer.
		assertEquals(300, mng.size());
		ClientGame<XqBoard> t4 = mng.getWithId(4L);
		assertEquals(GameStatus.PLAYING, t4.getGameStatus());
		assertEquals(GameTimer.Blitz10, t4.getGameTimer());
		assertTrue(t4.getPlaying(Side.WHITE).isGuest());
		assertEquals(ClanRole.None, t4.getPlaying(Side.WHITE).getClanRole());
		assertFalse(t4.getPlaying(Side.WHITE).isAnOfficer());
		assertEquals(GameTimer.Correspondence, mng.getWithId(400L).getGameTimer());

		// the user written back reads the same
		assertAnn(ClientUser.jsonParseData((JSONObject) JSONValue.parse(JSONValue.toJSONString(mng.me.jsonGetData()))));

		mng.processCmd("{\"cmd\":\"jo\",\"ci\":2,\"prp\":\"t\",\"i\":4,\"sd\":1,\"r\":" + ME + "}");
		// Joining table 4 with sd 1 makes that same table object the opening game and seats this
		// user as Black.
		assertSame(t4, mng.openingGame);
		assertTrue(mng.amIPlaying());
		assertEquals(Side.BLACK, mng.getMySide());

		// a seat elsewhere frees the old one
		mng.processCmd("{\"cmd\":\"jo\",\"ci\":3,\"prp\":\"t\",\"i\":5,\"sd\":0,\"r\":" + ME + "}");
		// Joining table 5 must clear the Black seat at table 4, so the user is not left seated at
		// two tables.
		assertNull(t4.getPlaying(Side.BLACK));
		assertEquals(5L, (long) mng.openingGame.getId());
		assertEquals(Side.WHITE, mng.getMySide());
	}
}
