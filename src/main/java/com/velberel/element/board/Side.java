/*
 * Lists the two players plus NONE; getValue gives 0 or 1 for the players, which Board uses as
 * array indices. getXSide swaps the players and keeps NONE, and each getSide lookup returns NONE
 * for null or unmatched input.
 */
package com.velberel.element.board;

public enum Side {
	WHITE(0, "white"), BLACK(1, "black"), NONE(2, "none");

	private int val;
	private String name;

	private Side(int value, String name) {
		this.val = value;
		this.name = name;
	}

	public int getValue() {
		return val;
	}

	public String getName() {
		return name;
	}

	public static Side getXSide(Side side) {
		return (side == WHITE) ? BLACK : ((side == BLACK) ? WHITE : NONE);
	}

	public Side getXSide() {
		return getXSide(this);
	}

	// getSide("white")
	public static Side getSide(String string) {
		// Matching is case-sensitive against "white" and "black".
		return string == null ? NONE : string.equals(WHITE.name) ? WHITE : string.equals(BLACK.name) ? BLACK : NONE;
	}

	// getSide(0), getSide(1)
	public static Side getSide(int val) {
		return val == WHITE.val ? WHITE : val == BLACK.val ? BLACK : NONE;
	}

	public static Side getSide(Long val) {
		return val == null ? NONE : getSide(val.intValue());
	}
}
