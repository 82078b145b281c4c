/*
 * Supplies the client-side user, user manager and clan objects for the IFactory contract.
 * createGame, which ClientGameMng calls, is not defined here, so a concrete subclass must provide
 * it.
 */
package com.velberel.net.client;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.board.Board;
import com.velberel.interfaces.IFactory;

public abstract class ClientFactory<B extends Board> implements IFactory<ClientUser, B, ClientGame<B>, Clan, ClientUserMng> {

	
	public ClientFactory() {
		super();
	}
	
	@Override
	public ClientUser createUser() {
		return new ClientUser();
	}

	@Override
	public ClientUserMng createUserMng() {
		return new ClientUserMng();
	}

	@Override
	public Clan createClan() {
		return new Clan();
	}
}
