/*
 * Declares a game played by users of type U on a board of type B. Users join by side and leave.
 * There are checks on whether a user is inside, has entered or is playing, plus status, result,
 * full and slow flags, ladder and clan flags, a chat list, reset and close.
 */
package com.velberel.interfaces;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameStatus;

public interface IGame<U extends IUser, B extends IBoard> extends ICoreObject {
	public boolean isClan();
	public boolean isLadder();
	public boolean isUserInside(U user);
	public boolean isFull();
	public boolean isUserEnter(U user);
	public void reset();
	public void setGameStatus(GameStatus gameStatus);
	public GameStatus getGameStatus();
	public boolean isPlaying();
	public boolean isUserPlaying(U user);
	/**
	 * Returns the user who plays the given side.
	 */
	public U getPlaying(Side side);
	public boolean isSlow();
	public boolean close();
	public boolean userJoin(U user, Side side);
	public boolean userLeave(U user);
	public IChatMng getChatMng();
	public GameResult getGameResult();
}
