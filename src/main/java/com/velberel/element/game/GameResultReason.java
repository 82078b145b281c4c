/*
 * Lists the reasons a game ended, and each id matches its ordinal so get(int) can index values().
 * Ids 0 to 14 resolve, while get(15), a negative id and a null Long give null.
 */
package com.velberel.element.game;

import com.velberel.interfaces.IHasId;

import java.util.HashMap;
import java.util.Map;

public enum GameResultReason implements IHasId {
	None(0l, "None"),
	Mate(1l, "Mate"),
	TimeOver(2l, "Time over"),
	Resign(3l, "Resign"),
	Agreement(4l, "Agreement"),
	FiftyMove(5l, "50-move"),
	ThreeFold(6l, "Three fold"),
	InsufficientMaterial(7l, "Insufficient Material"),
	Stalemate(8l, "Stalemate"),
	PerpetualCheck(9l, "Perpetual check "),
	PerpetualChase(10l, "Perpetual chase"),
	BothPerpetualCheck(11l, "Both perpetual check "),
	BothPerpetualChase(12l, "Both perpetual chase"),
	KingPawnPerpetualChase(13l, "King/Pawn perpetual chase"),
	PerpetualChasePawnAtHomeLand(14l, "Allow perpetual chase none-crossed-river Pawn"),
	;
	
	/**
	 * Keyed by display name, which must match exactly, trailing spaces included, as in "Perpetual
	 * check ".
	 */
	private static Map<String, GameResultReason> map = new HashMap<String, GameResultReason>();
	static {
		GameResultReason[] values = GameResultReason.values();
		for(GameResultReason value: values) {
			map.put(value.getName(), value);
		}
	}
	public static GameResultReason get(int id) {
		return id>=0 && id<map.size() ? values()[id] : null;
	}
	public static GameResultReason get(Long id) {
		return id != null ? get(id.intValue()) : null;
	}
	public GameResultReason get(String name) {
		return name!=null ? map.get(name) : null;
	}

	GameResultReason(Long id, String name) {
		setId(id);
		setName(name);
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	private Long id;
	private String name;
	
	/**
	 * Prints id and name, as in "2-Time over".
	 */
	@Override
	public String toString() {
		return id+"-"+name;
	}
}
