package com.velberel.interfaces;

/**
 * The fourth parameter, Cln, is the clan type that createClan returns.
 */
public interface IFactory<U extends IUser, B extends IBoard, T extends IGame<U, B>, Cln, UMng extends IUserMng<U>> {
	public U createUser();
	public UMng createUserMng();
	public T createGame();
	public Cln createClan();
	public B createBoard();
}
