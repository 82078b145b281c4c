/*
 * Tests UserProfile's achievement stars, score-list parsing, playtime and badges against the
 * achievement data in the app's bonus.xml, which is loaded once before all tests. Goals must rise
 * star by star, and claiming must take one star at a time with its bonus. A short score list must
 * still fill every category, and the ladder badge must follow the score but with a 100-point
 * grace.
 */
package com.velberel.element.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velberel.element.user.UserProfile.ScoreCategory;
import com.velberel.element.user.UserScore.Badge;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserProfileTest {

	@BeforeClass
	public static void loadAchievements() throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		try (InputStream in = new FileInputStream("src/main/assets/bonus.xml")) {
			UserAchievement.initData(in);
		}
	}

	@Test
	public void bonusXmlGivesEveryAchievementThreeRisingStars() {
		for (UserAchievement a : UserAchievement.values()) {
			assertFalse(a.name(), UserAchievement.getTitle(a).isEmpty());
			assertEquals(a.name(), 0, UserAchievement.getArchievedValue(a, 0));
			for (int star = 1; star <= 3; star++) {
				int goal = UserAchievement.getArchievedValue(a, star);
				assertTrue(a.name(), goal > UserAchievement.getArchievedValue(a, star - 1));
				// At the star boundaries, one below a goal still counts the lower star and the
				// goal itself counts the new one.
				assertEquals(star - 1, a.getStar(goal - 1));
				assertEquals(star, a.getStar(goal));
			}
			assertEquals(3, a.getStar(Integer.MAX_VALUE));
			assertEquals(UserAchievement.getArchievedValue(a, 3), UserAchievement.getArchievedValue(a, 4));
			assertEquals(0, UserAchievement.getExpValue(a, 0) + UserAchievement.getCoinValue(a, 0));
		}
	}

	@Test
	public void claimingTakesOneStarAndItsBonus() {
		UserProfile p = new UserProfile();
		int goal2 = UserAchievement.getArchievedValue(UserAchievement.Draw, 2);
		// Setting the Draw count to its second-star goal makes two stars claimable, yet it counts
		// as only one new achievement.
		p.jsonParse((JSONObject) JSONValue.parse("{\"pfd\":" + goal2 + ",\"coi\":0}"));
		assertEquals(1, p.getNewArchievementCount());
		assertEquals(2, p.getClaimbleStar(UserAchievement.Draw));

		assertTrue(p.claimNewStar(UserAchievement.Draw));
		assertEquals(1, p.getClaimedStar(UserAchievement.Draw));
		assertEquals(UserAchievement.Draw.getCoinBonus(1), p.getCoin());
		assertEquals(UserAchievement.Draw.getExpBonus(1), p.getExp());
		assertTrue(p.claimNewStar(UserAchievement.Draw));
		assertFalse(p.claimNewStar(UserAchievement.Draw));
		assertEquals(0, p.getNewArchievementCount());
		// Stars are packed two bits per achievement, so two claimed Draw stars read as 2 shifted
		// by twice Draw's ordinal; with ordinal 3 that is 2 << 6 = 128.
		assertEquals(2L << (2 * UserAchievement.Draw.ordinal()), p.getStars());
	}

	@Test
	public void shortScoreListKeepsEveryCategoryAndPlaytimeOnlyGrows() {
		UserProfile p = new UserProfile();
		p.jsonParseScores((JSONObject) JSONValue.parse("{\"asc\":[{\"sco\":1500}]}"));
		assertEquals(1500, p.getScore(ScoreCategory.Free).score);
		assertEquals(0, p.getScore(ScoreCategory.Blitz).score);

		p.addPlaytime(300);
		p.addPlaytime(0);
		assertEquals(300, ((java.util.Map<?, ?>) p.jsonGetData()).get("pft"));
	}

	/**
	 * checkBadge compares the score with the badge already held, so results depend on the order of
	 * calls, and the cases below run in sequence on one profile.
	 */
	private static Badge badgeAfter(UserProfile p, int score) {
		p.getScore(ScoreCategory.Ladder).score = score;
		p.checkBadge(ScoreCategory.Ladder);
		return p.getScore(ScoreCategory.Ladder).badge;
	}

	@Test
	public void badgeFollowsScoreWithA100PointGrace() {
		UserProfile p = new UserProfile();
		assertEquals(Badge.None, badgeAfter(p, 1399));
		assertEquals(Badge.Bronze_0, badgeAfter(p, 1400));
		assertEquals(Badge.Bronze_1, badgeAfter(p, 1799));
		assertEquals(Badge.Silver_0, badgeAfter(p, 1850));
		assertEquals(Badge.Silver_0, badgeAfter(p, 1720));	// 80 below its floor: kept
		assertEquals(Badge.Bronze_1, badgeAfter(p, 1650));	// 150 below: down
		assertEquals(Badge.Champion, badgeAfter(p, 9000));
		assertEquals(Badge.Bronze_0, badgeAfter(p, 1300));	// had a badge, 100 below the start
		assertEquals(Badge.None, badgeAfter(p, 1299));
	}
}
