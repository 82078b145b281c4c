package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.velberel.element.chat.Chat;
import com.velberel.element.user.User;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatPeopleTest extends AppTestBase {

	private static boolean fromSelf(ProtocolClient c, JSONObject m) {
		return ((JSONObject) ((JSONObject) m.get("chat")).get("r")).get("i").equals(c.id());
	}

	private String chatLine(ProtocolClient other) {
		JSONObject[] got = new JSONObject[1];
		waitFor(10, () -> (got[0] = other.find("ms", m -> !fromSelf(other, m))) != null);
		return (String) ((JSONObject) got[0].get("chat")).get("m");
	}

	/** Done sends, Clear empties, the badge counts unread lines while the menu is shut, a guest gets the hint, flooding bans. */
	@Test
	public void chatWithDoneClearBadgeHintAndFloodBan() throws Exception {
		login();
		EditText edit = (EditText) activity.findViewById(R.id.chatEditText);
		assertEquals(activity.getString(R.string.guest_cannot_talk), edit.getHint().toString());
		try (ProtocolClient other = connect(null)) {
			edit.setText("by keyboard");
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals("by keyboard", chatLine(other));
			assertEquals("", edit.getText().toString());

			edit.setText("never sent");
			activity.findViewById(R.id.clearBtn).performClick();
			assertEquals("", edit.getText().toString());

			// The right menu starts shut: lines from others count on the badge until it is opened.
			TextView badge = (TextView) activity.findViewById(R.id.rightMenuNotiTextView);
			other.send("ms", "m", "one");
			other.send("ms", "m", "two");
			waitFor(10, () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3"));
			tap(R.id.rightOpenButton);
			idle(400);
			assertEquals(View.GONE, badge.getVisibility());

			// Five more lines within 15 s: the sixth still goes, then a 30 s ban stops the seventh.
			for (int i = 2; i <= 6; i++) {
				edit.setText("line " + i);
				edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
			TextView sys = (TextView) activity.findViewById(R.id.systemMessageText);
			assertEquals(String.format(activity.getString(R.string.pleasewaitfor), 30), sys.getText().toString());
			edit.setText("banned");
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			for (int i = 2; i <= 6; i++) assertEquals("line " + i, chatLine(other));
			idle(1000);
			assertNull(other.find("ms", m -> !fromSelf(other, m)));
		}
	}

	/** Taps the row of this user's item in the right menu's list (chat tab: that user's latest line; players tab: the user). */
	private void tapRow(String user) {
		ListView list = (ListView) activity.findViewById(R.id.rightListView);
		waitFor(10, () -> {
			for (int i = 0; i < list.getCount(); i++) {
				Object o = list.getItemAtPosition(i);
				User u = o instanceof Chat ? ((Chat) o).getUser() : (User) o;
				if (user.equals(u.getName())) return list.performItemClick(null, i, i);
			}
			return false;
		});
		idle(200);
	}

	/** A person's popup from chat rows (view profile, report, view clan) and from a player row (invite to clan). */
	@Test
	public void personPopupFromChatAndPlayerRows() throws Exception {
		// Ann and Ben have accounts before I come, so the table's player list knows their names.
		startServer();
		try (ProtocolClient ann = account("Ann"); ProtocolClient ben = account("Ben")) {
			startAndLogIn();
			createAccount("Mina");
			assertNull(((EditText) activity.findViewById(R.id.chatEditText)).getHint());
			ann.send("crt", "prp", "cln", "n", "Owls", "ava", false, "des", "Wise ones", "jot", 0L);
			ann.await("crt", m -> m.get("cln") != null);
			ann.send("ms", "m", "hoot");
			ben.send("ms", "m", "you are all bad");
			tap(R.id.rightOpenButton);

			tapRow("Ben");
			assertEquals(Arrays.asList(activity.getString(R.string.pp_view_profile), activity.getString(R.string.pp_invite_play),
					activity.getString(R.string.pp_report_offensive)), popupButtons());
			press(R.string.pp_report_offensive);
			assertTrue(popupButtons().isEmpty());
			tapRow("Ben");
			press(R.string.pp_view_profile);
			waitFor(5, () -> DialogBaseFrag.isADialogOpening() && texts(shown(R.id.dialogContent)).contains("Ben"));
			tap(shown(R.id.closeDialogBtn));

			tapRow("Ann");
			press(R.string.pp_view_clan);
			waitFor(5, () -> shown(R.id.profileClanName) != null && texts(shown(R.id.tabListView)).contains("Ann"));
			assertEquals("Owls", ((TextView) shown(R.id.profileClanName)).getText().toString());
			shown(R.id.joinClanBtn).performClick();
			waitFor(5, () -> gameMng().me.getClan() != null);

			// Players tab: now in a clan, I may invite Ben, who has none.
			activity.findViewById(R.id.rightTabButton1).performClick();
			tapRow("Ben");
			press(R.string.pp_invite_join_clan);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(10, () -> ben.find("info", m -> "ml".equals(m.get("prp")) && m.get("lis") != null) != null);
			assertEquals("You have invited Ben to join your clan", ((TextView) activity.findViewById(R.id.systemMessageText)).getText().toString());
			// Another invitation a few seconds later waits for what is left of three minutes, counted in seconds.
			long later = System.currentTimeMillis() + 4000;
			waitFor(10, () -> System.currentTimeMillis() > later);
			tapRow("Ben");
			press(R.string.pp_invite_join_clan);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(5, () -> systemMessage().startsWith("Please wait for "));
			Matcher left = Pattern.compile("Please wait for (\\d+):(\\d\\d) before").matcher(systemMessage());
			assertTrue(systemMessage(), left.find());
			int seconds = Integer.parseInt(left.group(1)) * 60 + Integer.parseInt(left.group(2));
			assertTrue("" + seconds, seconds >= 168 && seconds <= 177);
		}
	}
}
