package com.velberel.element.user;

/**
 * Sent as its ordinal under "dvt".
 */
public enum DeviceType {
	ANDROID
}
