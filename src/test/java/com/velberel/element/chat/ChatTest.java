/*
 * Parses a chat whose "cds" map pairs user ids with amounts; getDonatedAmount gives 5 for id 7 and
 * gives 0 both for a null amount (id 8) and for an id not listed (9).
 */
package com.velberel.element.chat;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ChatTest {

	@Test
	public void donatedAmountIsZeroForAUserWithoutAnAmount() {
		Chat chat = new Chat();
		chat.jsonParse((JSONObject) JSONValue.parse("{\"i\":1,\"m\":\"coins please\",\"cds\":{\"7\":5,\"8\":null}}"));
		assertEquals(5, chat.getDonatedAmount(7L));
		assertEquals(0, chat.getDonatedAmount(8L));
		assertEquals(0, chat.getDonatedAmount(9L));
	}
}
