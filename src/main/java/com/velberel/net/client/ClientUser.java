/*
 * Client user that also keeps the ids of games the server lists under "notig".
 * ClientGameMng.updateNotifiedSlowGames replaces this list wholesale.
 */
package com.velberel.net.client;

import com.velberel.element.user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class ClientUser extends User {

	public List<Long> notificatedCorrTable =new ArrayList<Long>();

	public List<Long> getNotificatedCorrTable() {
		return notificatedCorrTable;
	}

	/**
	 * Returns null both for null input and for data that fails jsonParse, so callers never get a
	 * half-parsed user.
	 */
	public static ClientUser jsonParseData(JSONObject userData) {
		ClientUser user =null;	
			if(userData ==null) return user;
			user =new ClientUser();
			if(!user.jsonParse(userData)){
				user =null;
			}
			
		return user;
	}
}
