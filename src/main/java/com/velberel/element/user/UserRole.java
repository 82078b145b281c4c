package com.velberel.element.user;

/**
 * The wire value "rl" is the ordinal: 0 Normal, 1 Officer (moderator).
 */
public enum UserRole {
	Normal, Officer;

	public static UserRole get(Long id) {
		return id != null && id == 1 ? Officer : Normal;
	}

	public boolean isOfficer() {
		return this == Officer;
	}
}
