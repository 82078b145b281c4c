/*
 * Single validity check, shared by IBoard, IUser and ICoreObject.
 */
package com.velberel.interfaces;

public interface IIsValid {
	public boolean isValid();
}
