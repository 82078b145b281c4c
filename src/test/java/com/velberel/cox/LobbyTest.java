/*
 * Logs in as a guest and checks the lobby's name, table list and Join buttons; a second connection
 * then takes a seat, and chat travels between the app and that connection both ways.
 */
package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.velberel.element.board.Side;
import com.velberel.element.chat.Chat;
import com.velberel.net.client.ClientGame;

import org.json.simple.JSONObject;
import org.junit.Test;

public class LobbyTest extends AppTestBase {

	@Test
	public void guestLogsInAndSeesNameAndTables() throws Exception {
		login();
		idle(300);
		String name = gameMng().me.getName();
		assertTrue(name.startsWith("Guest"));
		assertEquals(name, ((TextView) activity.findViewById(R.id.myNameTextView)).getText().toString());
		ListView tables = (ListView) activity.findViewById(R.id.leftListView);
		assertTrue(tables.getAdapter().getCount() > 0);
		assertTrue(screenTexts().contains("Public table 1"));

		// Public table 2 with one player: a guest gets no Join for the free seat.
		try (ProtocolClient other = connect(null)) {
			// Joins table id 1 at seat 0, which the wait below reads as the white seat.
			other.send("jo", "prp", "t", "it", 1L, "sd", 0L);
			waitFor(10, () -> {
				int i = row(tables, 1);
				// getView with a null convertView builds a fresh row from the adapter's current
				// item, so the Join layout's visibility follows the latest table data.
				return ((ClientGame<?>) tables.getAdapter().getItem(i)).getPlaying(Side.WHITE) != null
						&& tables.getAdapter().getView(i, null, tables).findViewById(R.id.blackGameItemJoinBtnLayout).getVisibility() == View.GONE;
			});
		}
	}

	@Test
	public void chatReachesTheTableBothWays() throws Exception {
		login();
		try (ProtocolClient other = connect(null)) {
			((EditText) activity.findViewById(R.id.chatEditText)).setText("hello table");
			tap(R.id.chatBtn);
			JSONObject[] got = new JSONObject[1];
			// The one-slot array lets the lambda keep the matched message; find drops earlier
			// messages of other commands.
			waitFor(10, () -> (got[0] = other.find("ms", m -> true)) != null);
			assertEquals("hello table", ((JSONObject) got[0].get("chat")).get("m"));

			other.send("ms", "m", "hi there");
			ListView chats = (ListView) activity.findViewById(R.id.rightListView);
			waitFor(10, () -> {
				// Every row is scanned, so the check holds wherever the new message lands in the
				// list.
				for (int i = 0; i < chats.getAdapter().getCount(); i++)
					if ("hi there".equals(((Chat) chats.getAdapter().getItem(i)).getMessage())) return true;
				return false;
			});
		}
	}
}
