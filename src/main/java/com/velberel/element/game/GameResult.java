/*
 * Lists game outcomes, each with an id equal to its ordinal, a score string as its name and a text
 * description. get(int) indexes values() directly, so get(2) is Draw and get(4) or get(-1) is
 * null; get(Long) returns null for null.
 */
package com.velberel.element.game;

import com.velberel.interfaces.IHasId;

import java.util.HashMap;
import java.util.Map;

public enum GameResult implements IHasId {
	None(0l, "0-0", ""),
	Win(1l, "1-0", ""), 
	Draw(2l, "0.5-0.5", "Draw"), 
	Loss(3l, "0-1", "Loss"),
	;
	
	/**
	 * Keyed by score string, such as "1-0" for Win.
	 */
	private static Map<String, GameResult> map = new HashMap<String, GameResult>();
	static {
		GameResult[] values = GameResult.values();
		for(GameResult value: values) {
			map.put(value.getName(), value);
		}
	}
	public static GameResult get(int id) {
		return id>=0 && id<map.size() ? values()[id] : null;
	}
	public static GameResult get(Long id) {
		return id != null ? get(id.intValue()) : null;
	}
	public GameResult get(String name) {
		return name!=null ? map.get(name) : null;
	}

	GameResult(Long id, String name, String description) {
		setId(id);
		setName(name);
		setDescription(description);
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
	private String description;
	
	/**
	 * Prints id and name, for example "2)0.5-0.5".
	 */
	@Override
	public String toString() {
		return id+")"+name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
