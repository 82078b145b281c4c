package com.velberel.net.client;

import com.velberel.element.user.User;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONObject;

public class ClientUser extends User {

	public Set<Integer> notificatedCorrTable =new HashSet<Integer>();

	/**
	 * Returns null for a null map or a failed parse, never a half-filled user.
	 */
	public static ClientUser jsonParseData(JSONObject udt) {
		ClientUser ur =null;	
			if(udt ==null) return ur;
			ur =new ClientUser();
			if(!ur.jsonParse((JSONObject)udt)){
				ur =null;
			}
			
		return ur;
	}
}
