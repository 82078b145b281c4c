package com.velberel.element.user;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The ordinal is on the wire (2 bits per ordinal in "star", "clm"), so new constants go last.
 * Titles, patterns and the three stars come from assets/bonus.xml through initData.
 */
public enum UserAchievement {
	Exp, Donate, Draw, WinOverall, WinBlack, WinBlitz, WinLadder, WinFree, CorrCount,
	ScoreMaxBlitz, ScoreMaxLadder, ScoreMaxFree, MoveCount, PromotionCount, CapCount, PawnMoveCount;

	private String title;
	private String desc;
	private String detail;
	/**
	 * Indexed by star; entry 0 (no star) stays 0. A threshold of 0 means not loaded.
	 */
	private final int[] values = new int[4];
	private final int[] exps = new int[4];
	private final int[] coins = new int[4];

	/**
	 * The number of stars, 0..3, whose threshold value reaches.
	 */
	public int getStar(int value) {
		int star = 0;
		while (star < 3 && values[star + 1] > 0 && value >= values[star + 1]) star++;
		return star;
	}

	public static int getStar(UserAchievement a, int value) {
		return a.getStar(value);
	}

	public int getExpBonus(int star) {
		return exps[star];
	}

	public int getCoinBonus(int star) {
		return coins[star];
	}

	public static int getExpValue(UserAchievement a, int star) {
		return a.getExpBonus(star);
	}

	public static int getCoinValue(UserAchievement a, int star) {
		return a.getCoinBonus(star);
	}

	/**
	 * Threshold of that star; star 4 (one past the last) gives the last one.
	 */
	public static int getArchievedValue(UserAchievement a, int star) {
		return a.values[Math.min(star, 3)];
	}

	public static String getTitle(UserAchievement a) {
		return a.title;
	}

	public static String getDesc(UserAchievement a) {
		return a.desc;
	}

	public static String getDetail(UserAchievement a) {
		return a.detail;
	}

	/**
	 * Reads {@code <achievement name title desc detail>} elements, each with three
	 * {@code <star value exp coin>} children in star order.
	 */
	public static void initData(InputStream inputStream) throws IOException {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getElementsByTagName("achievement");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				UserAchievement a = valueOf(e.getAttribute("name"));
				a.title = e.getAttribute("title");
				a.desc = e.getAttribute("desc");
				a.detail = e.getAttribute("detail");
				NodeList stars = e.getElementsByTagName("star");
				for (int s = 0; s < stars.getLength(); s++) {
					Element star = (Element) stars.item(s);
					a.values[s + 1] = Integer.parseInt(star.getAttribute("value"));
					a.exps[s + 1] = Integer.parseInt(star.getAttribute("exp"));
					a.coins[s + 1] = Integer.parseInt(star.getAttribute("coin"));
				}
			}
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}
}
