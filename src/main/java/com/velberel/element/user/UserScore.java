/*
 * A category score and its badge, read from and written back to JSON under the same keys.
 */
package com.velberel.element.user;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * One category score, {"sco": score, "bad": badge ordinal}.
 */
public class UserScore {
	/**
	 * None, then two steps per rank, 200 points apart from 1400 on (UserProfile.checkBadge).
	 */
	public enum Badge {
		None, Bronze_0, Bronze_1, Silver_0, Silver_1, Gold_0, Gold_1, Master_0, Master_1, Champion;

		public static Badge get(int k) {
			// Ten badges exist, so get(10) or get(-1) gives None.
			return k < 0 || k >= values().length ? None : values()[k];
		}

		public static Badge get(Long k) {
			return k != null ? get(k.intValue()) : None;
		}
	}

	public int score = 0;
	public Badge badge = Badge.None;

	public int getSortScore() {
		return score;
	}

	public boolean jsonParse(JSONObject jsonObject) {
		Long sco = (Long) jsonObject.get("sco");
		// A missing "sco" keeps the old score, yet a missing "bad" resets the badge to None; the
		// method returns true in every case.
		if (sco != null) score = sco.intValue();
		badge = Badge.get((Long) jsonObject.get("bad"));
		return true;
	}

	public Object jsonGetData() {
		Map map = new LinkedHashMap();
		map.put("sco", score);
		map.put("bad", badge.ordinal());
		return map;
	}
}
