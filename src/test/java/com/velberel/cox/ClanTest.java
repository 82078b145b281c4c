package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.velberel.elelement.clan.Clan;
import com.velberel.elelement.clan.ClanRole;
import com.velberel.element.chat.Chat;

import java.util.Arrays;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClanTest extends AppTestBase {

	/** Opens the Profile dialog (MyInfo "me") at tab k. */
	private void profileTab(int k) {
		tap(R.id.myInfoBtn);
		waitFor(5, () -> shown(R.id.dlTabButton0) != null);
		activity.findViewById(new int[] {R.id.dlTabButton0, R.id.dlTabButton1, R.id.dlTabButton2}[k]).performClick();
		idle(300);
	}

	/** The clan chat row of this role and user, waiting for it to show in the right menu. */
	private View chatRow(Chat.ChatRole role, String user) {
		ListView list = (ListView) activity.findViewById(R.id.rightListView);
		View[] row = new View[1];
		waitFor(10, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				Chat c = (Chat) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				if (c != null && c.getChatRole() == role && user.equals(c.getUser().getName())) return (row[0] = list.getChildAt(i)) != null;
			}
			return false;
		});
		return row[0];
	}

	/** My clan's member row of this name, in the Profile dialog's clan tab. */
	private int memberRow(String name) {
		profileTab(1);
		ListView list = shown(R.id.tabListView);
		int[] row = {-1};
		waitFor(5, () -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(name)) row[0] = i;
			return row[0] >= 0;
		});
		return row[0];
	}

	private String memberRole(String name) {
		int i = memberRow(name);
		ListView list = shown(R.id.tabListView);
		return ((TextView) list.getChildAt(i).findViewById(R.id.clanRoleTextView)).getText().toString();
	}

	/** Taps a member row in my clan's tab: the member's popup opens. */
	private void memberPopup(String name) {
		int i = memberRow(name);
		ListView list = shown(R.id.tabListView);
		list.performItemClick(list.getChildAt(i), i, i);
		idle(200);
	}

	private void request(String text) {
		waitFor(5, () -> shown(R.id.requestEditText) != null);
		((EditText) shown(R.id.requestEditText)).setText(text);
		shown(R.id.requestBtn).performClick();
		idle(100);
	}

	/** Profile dialog, search tab: finds the clan, opens its profile with the member list and taps Join. */
	private void findAndJoin(String query, String clan, String member) {
		profileTab(2);
		((EditText) shown(R.id.searchEditText)).setText(query);
		shown(R.id.searchBtn).performClick();
		ListView found = shown(R.id.tabListView);
		waitFor(5, () -> texts(found).contains(clan));
		for (int i = 0; i < found.getChildCount(); i++)
			if (texts(found.getChildAt(i)).contains(clan)) found.performItemClick(found.getChildAt(i), i, i);
		waitFor(5, () -> shown(R.id.profileClanName) != null && texts(shown(R.id.tabListView)).contains(member));
		assertEquals(clan, ((TextView) shown(R.id.profileClanName)).getText().toString());
		shown(R.id.joinClanBtn).performClick();
		idle(200);
	}

	@Test
	public void userFindsJoinsAndLeavesClans() throws Exception {
		login();
		createAccount("Seeker");
		try (ProtocolClient owner = account("Owner")) {
			owner.send("crt", "prp", "cln", "n", "Tigers", "ava", false, "des", "Our den", "jot", 2L);
			long clanId = (Long) ((JSONObject) owner.await("crt", m -> m.get("cln") != null).get("cln")).get("i");
			owner.send("jo", "prp", "t", "it", clanId, "sd", 2L);

			// A closed clan refuses; an invite-only one takes a request with a message, which the leader rejects.
			findAndJoin("tig", "Tigers", "Owner");
			request("Please");
			waitFor(5, () -> systemMessage().equals(activity.getString(R.string.server_msg_17)));
			owner.send("ud", "prp", "cln", "i", clanId, "jot", 1L);
			findAndJoin("Tigers", "Tigers", "Owner");
			request("Let me in");
			assertEquals(activity.getString(R.string.request_join_clan_sent), systemMessage());
			JSONObject asked = (JSONObject) owner.await("ms", m -> Long.valueOf(7).equals(((JSONObject) m.get("chat")).get("cr"))).get("chat");
			assertEquals("Let me in", asked.get("m"));
			owner.send("jo", "prp", "cln", "sprp", "no", "o", gameMng().me.getId());
			waitFor(5, () -> systemMessage().equals(String.format(activity.getString(R.string.server_msg_15), "Tigers")));

			// An open clan takes me at once; then I leave it from my clan tab.
			owner.send("ud", "prp", "cln", "i", clanId, "jot", 0L);
			findAndJoin("ers", "Tigers", "Owner");
			waitFor(5, () -> gameMng().me.getClan() != null);
			assertEquals("Tigers", ((Clan) gameMng().me.getClan()).getName());
			assertEquals(ClanRole.NewMember, gameMng().me.getClanRole());
			// A new member may act on no higher member, nor edit or mail the clan.
			memberPopup("Owner");
			assertEquals(Arrays.asList(activity.getString(R.string.pp_view_profile)), popupButtons());
			assertNull(shown(R.id.editClanBtn));
			assertNull(shown(R.id.mailClanBtn));
			assertEquals(activity.getString(R.string.leave), ((TextView) shown(R.id.joinClanBtn)).getText().toString());
			shown(R.id.joinClanBtn).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(5, () -> gameMng().me.getClan() == null);
			owner.await("ms", m -> Long.valueOf(3).equals(((JSONObject) m.get("chat")).get("cr")));
		}
	}

	@Test
	public void leaderCreatesClanAndRunsIt() throws Exception {
		login();
		createAccount("Leader");
		try (ProtocolClient bob = account("Bob"); ProtocolClient cat = account("Cat")) {
			// Create tab: check the name, step badge, join type and trophies, pick the country, describe, create.
			profileTab(1);
			((EditText) shown(R.id.clanNameEditText)).setText("Dragons");
			shown(R.id.checkButton).performClick();
			waitFor(5, () -> shown(R.id.checkImageView) != null);
			assertEquals(R.drawable.ok, shadowOf(((ImageView) shown(R.id.checkImageView)).getDrawable()).getCreatedFromResId());
			for (String tag : new String[] {"1", "3", "5", "5", "7"}) shown(R.id.createButton).getRootView().findViewWithTag(tag).performClick();
			assertEquals(activity.getString(R.string.clan_join_type_invite_only), ((TextView) shown(R.id.typeTextView)).getText().toString());
			shown(R.id.browseButton).performClick();
			idle(300);
			ListView countries = shown(R.id.countryListView);
			countries.performItemClick(null, 5, 5);
			idle(300);
			((EditText) shown(R.id.descEditText)).setText("We breathe fire");
			shown(R.id.createButton).performClick();
			waitFor(5, () -> gameMng().me.getClan() != null);
			Clan clan = (Clan) gameMng().me.getClan();
			assertEquals("Dragons", clan.getName());
			assertEquals(1, clan.getBadgeIdx());
			assertEquals(Clan.ClanJoinType.InviteOnly, clan.getJoinType());
			assertEquals(200, clan.getTrophy0());
			assertEquals(100, clan.getTrophy1());
			assertEquals(5, clan.getCountryIdx());
			assertEquals("We breathe fire", clan.getDesc());
			assertEquals(ClanRole.Leader, gameMng().me.getClanRole());
			long clanId = clan.getId();

			// Enter the clan room from the table list, where it is row 0.
			waitFor(10, () -> gameMng().coolingPeriod_join == 0 && !DialogBaseFrag.isADialogOpening());
			ListView tables = (ListView) activity.findViewById(R.id.leftListView);
			tables.performItemClick(null, 0, 0);
			waitFor(10, () -> gameMng().openingGame.getId() == clanId);
			tap(R.id.rightOpenButton);

			// Requests to join, answered from their chat rows.
			bob.send("jo", "prp", "cln", "c", clanId, "m", "let me in");
			cat.send("jo", "prp", "cln", "c", clanId, "m", "me too");
			tap(chatRow(Chat.ChatRole.JoinRequest, "Bob").findViewById(R.id.chatAcceptButton));
			tap(chatRow(Chat.ChatRole.JoinRequest, "Cat").findViewById(R.id.chatRejectButton));
			chatRow(Chat.ChatRole.JoinAccept, "Bob");
			chatRow(Chat.ChatRole.JoinReject, "Cat");
			cat.await("sm", m -> Long.valueOf(15).equals(m.get("m")));

			// Members: promote, demote and kick, each shown in the clan chat and in the member's role.
			memberPopup("Bob");
			assertEquals(Arrays.asList(activity.getString(R.string.pp_view_profile), activity.getString(R.string.pp_kick),
					activity.getString(R.string.pp_promote), activity.getString(R.string.pp_demote)), popupButtons());
			press(R.string.pp_promote);
			chatRow(Chat.ChatRole.Promote, "Bob");
			assertEquals(2L, ((JSONObject) bob.await("info", m -> "r".equals(m.get("prp"))).get("u")).get("crl"));
			assertEquals("Member", memberRole("Bob"));
			memberPopup("Bob");
			press(R.string.pp_demote);
			chatRow(Chat.ChatRole.Demote, "Bob");
			assertEquals(1L, ((JSONObject) bob.await("info", m -> "r".equals(m.get("prp"))).get("u")).get("crl"));

			// Edit the clan: the description and join type reach the members.
			profileTab(1);
			shown(R.id.editClanBtn).performClick();
			idle(300);
			((EditText) shown(R.id.descEditText)).setText("Open to all");
			shown(R.id.createButton).getRootView().findViewWithTag("2").performClick();
			shown(R.id.createButton).performClick();
			JSONObject edited = (JSONObject) bob.await("ud", m -> m.get("cln") != null).get("cln");
			assertEquals("Open to all", edited.get("des"));
			assertEquals(0L, edited.get("jot"));
			waitFor(5, () -> "Open to all".equals(((Clan) gameMng().me.getClan()).getDesc()));

			// Mail the clan: 10 to 300 characters; every member's inbox gets it and the mail badge shows.
			profileTab(1);
			shown(R.id.mailClanBtn).performClick();
			request("too short");
			assertEquals("10 - 300", ShadowToast.getTextOfLatestToast());
			request("Meet at table 5 tonight");
			bob.await("info", m -> "ml".equals(m.get("prp")) && m.get("lis") != null);
			TextView mailBadge = (TextView) activity.findViewById(R.id.mailNotiTextView);
			waitFor(5, () -> mailBadge.getVisibility() == View.VISIBLE && "1".equals(mailBadge.getText().toString()));
			tap(shown(R.id.closeDialogBtn));

			// Clan coins: my request gets Bob's coin; Bob's request gets 5 of mine through the Donate popup.
			tap(R.id.requestCoinBtn);
			request("Need coins");
			chatRow(Chat.ChatRole.CoinRequest, "Leader");
			bob.send("req", "prp", "cdn", "it", clanId, "coi", 1L, "o", gameMng().me.getId());
			waitFor(10, () -> texts(chatRow(Chat.ChatRole.CoinRequest, "Leader")).matches("(?s).*\\(Bob\\)\\s+1/30.*"));
			waitFor(5, () -> gameMng().me.getUserProfile().getCurrentReceived() == 1);
			bob.send("req", "prp", "coi", "m", "Bob is broke");
			tap(chatRow(Chat.ChatRole.CoinRequest, "Bob").findViewById(R.id.chatDonateButton));
			waitFor(5, () -> shown(R.id.donateBtn1) != null);
			shown(R.id.donateBtn1).performClick();
			waitFor(5, () -> texts(chatRow(Chat.ChatRole.CoinRequest, "Bob")).contains("5/30"));
			shown(R.id.cancelBtn).performClick();
			assertEquals(95, gameMng().me.getUserProfile().getCoin());

			// Share a game from a log row (Top dialog, games tab) into the clan chat; View opens the replay.
			bob.send("jo", "prp", "t", "it", 5L, "sd", 0L);
			cat.send("jo", "prp", "t", "it", 5L, "sd", 1L);
			bob.await("mv", m -> Long.valueOf(2).equals(m.get("st")));
			bob.send("mv", "prp", "mrs", "it", 5L);
			bob.await("mv", m -> Long.valueOf(3).equals(m.get("st")));
			tap(R.id.cupButton);
			waitFor(5, () -> shown(R.id.dlTabButton2) != null);
			shown(R.id.dlTabButton2).performClick();
			waitFor(5, () -> shown(R.id.logShareButton) != null);
			shown(R.id.logShareButton).performClick();
			request("Look at this");
			tap(chatRow(Chat.ChatRole.ShareGame, "Leader").findViewById(R.id.chatGameShareButton));
			waitFor(5, () -> shown(R.id.gameInfoFrameLayout) != null && texts(shown(R.id.gameInfoFrameLayout)).contains("Cat"));
			tap(shown(R.id.closeDialogBtn));

			// Kick with a message: Bob is out of the clan.
			memberPopup("Bob");
			press(R.string.pp_kick);
			request(activity.getString(R.string.kick_msg));
			bob.await("le", m -> Boolean.TRUE.equals(m.get("rs")));
			chatRow(Chat.ChatRole.Kick, "Bob");
		}
	}
}
