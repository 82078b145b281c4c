package com.velberel.element.game;

/**
 * The wire value "st" is the ordinal. Null or unknown values give NONE.
 */
public enum GameStatus {
	NONE, READY, PLAYING, OVER;

	public static GameStatus get(Long id) {
		return id != null && id >= 0 && id < values().length ? values()[id.intValue()] : NONE;
	}
}
