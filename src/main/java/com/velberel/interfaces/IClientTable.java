/*
 * Declares a client-side game table that is opened or closed either by game id or by game object.
 */
package com.velberel.interfaces;

import com.velberel.element.board.Board;
import com.velberel.net.client.ClientUser;

public interface IClientTable<B extends Board> extends IGame<ClientUser,B>{
	public boolean tableOpen(Long gameId);
	public boolean tableOpen(IGame<ClientUser,B> game);
	public boolean tableClose(Long gameId);
	public boolean tableClose(IGame<ClientUser,B> game );
}
