/*
 * Time controls, each with a label, a total game time and a time per move in seconds, looked up
 * from the wire ordinal.
 */
package com.velberel.element.game;

/**
 * The wire value "gtr" is the ordinal. Times are in seconds. Null or unknown values give Rapid30.
 */
public enum GameTimer {
	/**
	 * Declaration order is the wire value, so constants are only appended; Rapid30, at ordinal 2,
	 * is also the fallback.
	 */
	Bullet("Bullet 1m", 60, 60),
	Blitz5("Blitz 5m", 300, 300),
	Rapid30("Rapid 30m", 1800, 120),
	Blitz10("Blitz 10m", 600, 60),
	Rapid15("Rapid 15m", 900, 90),
	Correspondence("Correspondence", 30 * 86400, 3 * 86400);

	private final String name;
	private final int gameTime;
	private final int moveTime;

	GameTimer(String name, int gameTime, int moveTime) {
		this.name = name;
		this.gameTime = gameTime;
		this.moveTime = moveTime;
	}

	public static GameTimer get(int k) {
		return k < 0 || k >= values().length ? Rapid30 : values()[k];
	}

	public static GameTimer get(Long k) {
		return k != null ? get(k.intValue()) : Rapid30;
	}

	public String getName() {
		return name;
	}

	public int getGameTime() {
		return gameTime;
	}

	public int getMoveTime() {
		return moveTime;
	}
}
