package com.velberel.elelement.clan;

import java.util.HashMap;
import java.util.Map;

/**
 * Clan ranks whose ids 0 to 5 equal their declaration order, with a name-to-role map built once in
 * the static block.
 */
public enum ClanRole {
	None(0l, "None"), NewMember(1l, "New"), Member(2l, "Member"),
	Elder(3l, "Elder"), CoLeader(4l, "Co-Leader"),
	Leader(5l, "Leader");
	
	private static Map<String, ClanRole> map = new HashMap<String, ClanRole>();
	
	private Long id;
	private String name;
	
	static {
		for (ClanRole role : values()) {
			map.put(role.getName(), role);
		}
	}
	
	private ClanRole(Long id, String name) {
		setId(id);
		setName(name);
	}
	
	public static ClanRole get(int id) {
		// Checks bounds against the map size (6) and indexes values() by position, so it relies on
		// each id matching its ordinal.
		return id < 0 || id >= map.size() ? None : ClanRole.values()[id];
	}
	
	public static ClanRole get(Long id) {
		return id != null ? get(id.intValue()) : None;
	}
	
	public ClanRole get(String name) {
		// An unknown name returns null, not None.
		return name != null ? map.get(name) : None;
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

	public void setName(String name) {
		this.name = name;
	}
	
	public ClanRole promoteRole(long add) {
		ClanRole role;
		// Example: NewMember+1 jumps straight to Elder. Member(2)+1 gives Elder(3). Leader+1 gives
		// 6, above Leader, so the result is null. Any result below Member, such as demoting
		// NewMember, is also null.
		if (this == NewMember && add == 1 ) {
			role = Elder;
		} else {
			long k = this.id + add;
			role = (k < Member.getId() || k > Leader.getId()) ? null : get(k);
		}
		return role;
	}
	
	@Override
	public String toString() {	
		return id + "-" + name;
	}

}
