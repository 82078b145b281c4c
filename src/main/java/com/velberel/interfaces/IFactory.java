package com.velberel.interfaces;

/**
 * The fourth parameter, IClan, is a type variable that hides the IClan interface throughout this
 * file.
 */
public interface IFactory<U extends IUser, B extends IBoard, T extends IGame<U, B>, IClan, UMng extends IUserMng<U>> {
	public U createUser();
	public UMng createUserMng();
	public T createGame();
	public IClan createClan();
	public B createBoard();
}
