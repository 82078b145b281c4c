/*
 * User manager for the client that also remembers which managed user is the local one. The local
 * user can be set directly or looked up by id among the managed users.
 */
package com.velberel.net.client;

import com.velberel.element.user.UserMng;
import com.velberel.interfaces.IClientUserMng;

public class ClientUserMng extends UserMng<ClientUser> implements IClientUserMng {

	protected ClientUser me;
	
	public ClientUserMng() {
		super();
	}

	public void setMe(ClientUser me) {
		this.me = me;
	}
	
	public void setMe(Long uid) {
		this.me= getWithId(uid);
	}
	
	public ClientUser getMe() {
		return me;
	}
	
	/**
	 * On top of the base checks, the manager counts as valid only once me is set and itself valid.
	 */
	@Override
	public boolean isValid() {
		return super.isValid() && me !=null && me.isValid();
	}

	@Override
	public ClientUser createObject() {
		return new ClientUser();
	}
	
}
