/*
 * Removes a game table either by game id or by game object.
 */
package com.velberel.interfaces;

public interface ITableAction<U extends IUser, B extends IBoard, T extends IGame<U, B>> {
	public boolean tableRemove(Long gameId);
	public boolean tableRemove(T game);
}
