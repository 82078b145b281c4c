/*
 * End-to-end checks of the app against a local server: extra ProtocolClient connections create
 * rival accounts, play games and send clan requests, then the test clicks through the app's views
 * and compares them with the model behind gameMng(). Server answers arrive later, so each step
 * that needs one is guarded by waitFor before it asserts. The private helpers at the bottom find
 * the list on show, shown views by their text, and the replay board.
 */
package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.dialogs.maillog.DialogBoard;
import com.velberel.element.user.UserAchievement;
import com.velberel.element.user.UserProfile;
import com.velberel.gui.panel.board.GuiDualBoard;
import com.velberel.net.client.ClientUser;

import org.junit.Test;

public class AccountTest extends AppTestBase {

	@Test
	public void guestCreatesAccountAndIsThatUserAfterRestart() throws Exception {
		startServer();
		// The rival's connection is closed once its account exists, so the name "Rival" is already
		// taken when the app checks it.
		try (ProtocolClient rival = connect(null)) {
			rival.createAccount("Rival");
		}
		startAndLogIn();
		assertTrue(gameMng().me.isGuest());

		tap(R.id.myInfoBtn);
		waitFor(5, () -> activity.findViewById(R.id.accountEditText) != null);
		EditText name = (EditText) activity.findViewById(R.id.accountEditText);
		Button check = (Button) activity.findViewById(R.id.checkButton);
		ImageView sign = (ImageView) activity.findViewById(R.id.checkImageView);
		name.setText("Rival");
		check.performClick();
		waitFor(5, () -> sign.getVisibility() == View.VISIBLE);
		// A taken name gets the bad sign and leaves the create button disabled.
		assertEquals(R.drawable.bad, shadowOf(sign.getDrawable()).getCreatedFromResId());
		assertFalse(activity.findViewById(R.id.createButton).isEnabled());

		name.setText("Alice");
		check.performClick();
		waitFor(5, () -> sign.getVisibility() == View.VISIBLE);
		// A free name gets the ok sign before create is clicked.
		assertEquals(R.drawable.ok, shadowOf(sign.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.createButton).performClick();
		// Creation counts as done once the user is no longer a guest.
		waitFor(5, () -> !gameMng().me.isGuest());
		assertEquals("Alice", gameMng().me.getName());
		assertNotNull(PreferenceMng.getInstance().get(PreferenceMng.PrefKey.LOGIN_CODE));
		idle(200);
		assertFalse(DialogBaseFrag.isADialogOpening());
		assertTrue(screenTexts().contains("Alice"));
		// My own row in the table's players list carries the new name.
		activity.findViewById(R.id.rightTabButton1).performClick();
		waitFor(5, () -> withText(activity.findViewById(R.id.rightListView), "Alice") != null);

		// The checks made before the restart are repeated after it to show the account persists.
		restartApp();
		assertEquals("Alice", gameMng().me.getName());
		assertFalse(gameMng().me.isGuest());
	}

	@Test
	public void profilesAndAchievementClaim() throws Exception {
		startServer();
		try (ProtocolClient bob = connect(null)) {
			// aliceWinsAsBlack returns Alice's login code, which is passed to loginAs to start the
			// app as her with five wins as Black.
			loginAs(aliceWinsAsBlack(bob, 5));
			UserProfile mine = gameMng().me.getUserProfile();
			// The cup's badge counts the achievements with a star to claim: WinBlack.
			waitFor(5, () -> "1".equals(text(R.id.cupNotiTextView)));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.cupNotiView).getVisibility());

			// My profile: name, scores and session figures, and the achievement rows two by two.
			tap(R.id.myInfoBtn);
			waitFor(5, () -> shownList() != null && shownList().getAdapter().getCount() > 1);
			assertEquals("Alice", text(R.id.profilePlayerName));
			// The shown Free score is compared with the profile model instead of a fixed number.
			assertEquals("" + mine.getScore(UserProfile.ScoreCategory.Free).score, text(R.id.profileScore2));
			assertNotEquals("1200", text(R.id.profileScore2));
			// Five wins, from aliceWinsAsBlack(bob, 5).
			assertEquals("5", text(R.id.profileWin));
			// Two achievements per row, rounded up, plus one more row: with 16 achievements, (16 +
			// 1) / 2 + 1 = 9.
			assertEquals((UserAchievement.values().length + 1) / 2 + 1, shownList().getAdapter().getCount());

			// Another user's profile, from the top players list, and that user's clan.
			tap(R.id.closeDialogBtn);
			tap(R.id.cupButton);
			activity.findViewById(R.id.dlTabButton1).performClick();
			waitFor(5, () -> shownList() != null && withText(shownList(), "Bob") != null);
			ListView players = shownList();
			// The matched text view is then climbed to the list's direct child, the row view that
			// performItemClick and getPositionForView take.
			View row = withText(players, "Bob");
			while (row.getParent() != players) row = (View) row.getParent();
			players.performItemClick(row, players.getPositionForView(row), 0);
			idle(100);
			activity.findViewById(R.id.popupBtn0).performClick();
			// Waits until both Bob's name and his achievement rows are shown.
			waitFor(5, () -> "Bob".equals(text(R.id.profilePlayerName)) && shownList().getAdapter().getCount() > 1);
			shown(R.id.viewClanBtn).performClick();
			waitFor(5, () -> screenTexts().contains("Knights"));

			// Achievements: five wins with Black reach the first star of "WinBlack"; its Claim pays the reward.
			tap(R.id.closeDialogBtn);
			tap(R.id.cupButton);
			activity.findViewById(R.id.dlTabButton3).performClick();
			String title = UserAchievement.getTitle(UserAchievement.WinBlack);
			waitFor(5, () -> shownList() != null && withText(shownList(), title) != null);
			// Climbed to the achievement's own layout, so the progress bar and claim button are
			// found in that row and not in another.
			View winBlack = withText(shownList(), title);
			while (winBlack.getId() != R.id.achievementLayout0) winBlack = (View) winBlack.getParent();
			ProgressBar progress = (ProgressBar) winBlack.findViewById(R.id.progressBar);
			// Progress is the five wins and its maximum the first-star threshold loaded by
			// UserAchievement.initData, so the star is reached and Claim is shown.
			assertEquals(5, progress.getProgress());
			assertEquals(UserAchievement.getArchievedValue(UserAchievement.WinBlack, 1), progress.getMax());
			Button claim = (Button) winBlack.findViewById(R.id.claimBtn);
			assertEquals(View.VISIBLE, claim.getVisibility());
			// Coins and experience are saved before the click so the reward can be checked as a
			// difference.
			int coins = mine.getCoin(), exp = mine.getExp();
			claim.performClick();
			// The claim counts as done once the profile records star 1 for WinBlack.
			waitFor(5, () -> gameMng().me.getUserProfile().getClaimedStar(UserAchievement.WinBlack) == 1);
			assertFalse(DialogBaseFrag.isADialogOpening());
			assertEquals(coins + UserAchievement.getCoinValue(UserAchievement.WinBlack, 1), gameMng().me.getUserProfile().getCoin());
			assertEquals(exp + UserAchievement.getExpValue(UserAchievement.WinBlack, 1), gameMng().me.getUserProfile().getExp());
			assertEquals("" + gameMng().me.getUserProfile().getCoin(), text(R.id.myCoinTextView));
			// No star is left to claim, so the cup badge goes away.
			waitFor(5, () -> activity.findViewById(R.id.cupNotiView).getVisibility() == View.GONE);
		}
	}

	@Test
	public void topListsLogsInboxAndReplay() throws Exception {
		startServer();
		try (ProtocolClient carol = connect(null)) {
			// Carol is an account with no games, used in the top lists below.
			carol.createAccount("Carol");
		}
		try (ProtocolClient bob = connect(null)) {
			// One game is enough here; its replay holds two moves.
			loginAs(aliceWinsAsBlack(bob, 1));
			// Bob's clan invitation waits as a mail: the mail button's badge counts it.
			waitFor(5, () -> activity.findViewById(R.id.mailNotiView).getVisibility() == View.VISIBLE);
			assertEquals("1", text(R.id.mailNotiTextView));

			// Top lists (cup): clans, players by each segment, games by trophy and by likes.
			tap(R.id.cupButton);
			waitFor(5, () -> shownList() != null && withText(shownList(), "Knights") != null);
			activity.findViewById(R.id.dlTabButton1).performClick();
			// Back on a segment already shown before the answer for another (by games, where Carol comes last) came:
			// that late answer changes nothing.
			waitFor(5, () -> shownList() != null && withText(shownList(), "Bob") != null);
			// Players shown for the current segment, taken before switching away and straight
			// back; after the idle the list must still read the same.
			String byScore = users();
			activity.findViewById(R.id.radioBtn3).performClick();
			activity.findViewById(R.id.radioBtn1).performClick();
			idle(500);
			assertEquals(byScore, users());
			// Each of the five segments must list both Alice and Bob.
			for (int k = 0; k < 5; k++) {
				activity.findViewById(new int[] {R.id.radioBtn0, R.id.radioBtn1, R.id.radioBtn2, R.id.radioBtn3, R.id.radioBtn4}[k]).performClick();
				waitFor(5, () -> shownList() != null && withText(shownList(), "Alice") != null && withText(shownList(), "Bob") != null);
			}
			activity.findViewById(R.id.dlTabButton2).performClick();
			// The games tab shows two rows; after button01 is clicked it still shows two, with
			// Alice among them.
			waitFor(5, () -> shownList() != null && shownList().getAdapter().getCount() == 2);
			activity.findViewById(R.id.button01).performClick();
			waitFor(5, () -> shownList().getAdapter().getCount() == 2 && withText(shownList(), "Alice") != null);
			tap(R.id.closeDialogBtn);

			// Logs (mail button): my games; a row opens the replay.
			tap(R.id.logButton);
			// Waits for the logs list to fill before opening its first row as a replay.
			waitFor(5, () -> shownList() != null && shownList().getAdapter().getCount() == 2);
			shownList().performItemClick(shownList().getChildAt(0), 0, 0);
			// The replay is ready when the board holds the game's two moves, one by Bob and one by
			// Alice.
			waitFor(5, () -> replay() != null && replay().getBoard().getHistMoveList().size() == 2);
			GuiDualBoard board = replay();
			assertEquals(2, board.getGuiBoard().getHistMoveList().size());
			// begin leaves 0 moves, next 1, and end then prev 2 - 1 = 1.
			tap(shown(R.id.beginBtn));
			assertEquals(0, board.getGuiBoard().getHistMoveList().size());
			tap(shown(R.id.nextBtn));
			assertEquals(1, board.getGuiBoard().getHistMoveList().size());
			tap(shown(R.id.endBtn));
			tap(shown(R.id.prevBtn));
			assertEquals(1, board.getGuiBoard().getHistMoveList().size());
			BoardFragment replayBoard = (BoardFragment) activity.getFragmentManager().findFragmentByTag("DialogBoardFragTag");
			boolean flipped = replayBoard.isFlip();
			tap(shown(R.id.flipBtn));
			assertNotEquals(flipped, replayBoard.isFlip());
			tap(shown(R.id.autoBtn));
			// Auto play must change the move count from 1 within ten seconds.
			waitFor(10, () -> board.getGuiBoard().getHistMoveList().size() != 1);

			tap(shown(R.id.likeBtn));
			assertEquals("1", text(R.id.likeTextView));
			tap(shown(R.id.bookMarkBtn));
			assertEquals(R.drawable.star, shadowOf(((ImageView) activity.findViewById(R.id.bookMarkBtn)).getDrawable()).getCreatedFromResId());
			ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			tap(shown(R.id.copyFenBtn));
			assertEquals(board.getGuiBoard().getCurrentBoardFen(), clip.getPrimaryClip().getItemAt(0).getText().toString());
			tap(shown(R.id.copyPgnBtn));
			String pgn = clip.getPrimaryClip().getItemAt(0).getText().toString();
			// Bob, playing White, resigned, so the result is a Black win, 0-1.
			assertTrue(pgn, pgn.contains("Alice") && pgn.contains("[Result \"0-1\"]"));

			// Inbox: opening it reads the mail and clears the badge; bookmarks list the game just marked.
			tap(R.id.dlBackBtn);
			activity.findViewById(R.id.dlTabButton1).performClick();
			waitFor(5, () -> shownList() != null && withText(shownList(), "Knights") != null);
			idle(100);
			assertEquals(View.GONE, activity.findViewById(R.id.mailNotiView).getVisibility());
			activity.findViewById(R.id.dlTabButton2).performClick();
			waitFor(5, () -> shownList() != null && shownList().getAdapter().getCount() == 2);
		}
	}

	/**
	 * Bob (White) and Alice (Black), both accounts, play a number of games at table 4 where Bob resigns after a move each;
	 * Bob then founds the clan "Knights" and invites Alice, which leaves her a mail. Returns Alice's login code.
	 */
	private String aliceWinsAsBlack(ProtocolClient bob, int games) throws Exception {
		// Alice's connection is closed once the clan request is sent; the caller uses the returned
		// code to log her in.
		try (ProtocolClient alice = connect(null)) {
			String code = alice.createAccount("Alice");
			bob.createAccount("Bob");
			// Both join table 4, sd 0 for Bob and sd 1 for Alice, as White and Black.
			bob.send("jo", "prp", "t", "it", 4L, "sd", 0L);
			alice.send("jo", "prp", "t", "it", 4L, "sd", 1L);
			for (int i = 0; i < games; i++) {
				// st 2 is GameStatus.PLAYING and st 3 below is OVER, since the ordinal is what
				// goes on the wire.
				bob.await("mv", m -> "st".equals(m.get("prp")) && m.get("st").equals(2L));
				// The move value packs two numbers into one long, 67 shifted up by 8 bits and 70
				// in the low byte: 67 * 256 + 70 = 17222.
				bob.send("mv", "prp", "mv", "it", 4L, "mv", 67L << 8 | 70);
				// Alice waits to see Bob's move before answering, and Bob waits for hers before
				// resigning, so the moves stay in turn.
				alice.await("mv", m -> "mv".equals(m.get("prp")) && m.get("mv").equals(67L << 8 | 70));
				alice.send("mv", "prp", "mv", "it", 4L, "mv", 24L << 8 | 7);
				bob.await("mv", m -> "mv".equals(m.get("prp")) && m.get("mv").equals(24L << 8 | 7));
				bob.send("mv", "prp", "mrs", "it", 4L);
				bob.await("mv", m -> "st".equals(m.get("prp")) && m.get("st").equals(3L));
				// A restart is sent only between games, so the last game stays over.
				if (i + 1 < games) bob.send("mv", "prp", "rst", "it", 4L);
			}
			bob.send("crt", "prp", "cln", "n", "Knights", "ava", false);
			// The invitation waits until the clan creation succeeds, with rs true.
			bob.await("crt", m -> Boolean.TRUE.equals(m.get("rs")));
			bob.send("req", "prp", "cln", "o", alice.id());
			return code;
		}
	}

	private String text(int id) {
		TextView v = shown(id);
		// A null from shown gives "", so waitFor conditions can compare without a null check.
		return v == null ? "" : v.getText().toString();
	}

	private GuiDualBoard replay() {
		BoardFragment f = (BoardFragment) activity.getFragmentManager().findFragmentByTag("DialogBoardFragTag");
		// Null unless the extra tab on show is a DialogBoard, so a leftover fragment under the tag
		// does not count.
		return f == null || !(DialogBaseFrag.getDialogBaseFrag().getExtraDialogBaseTabFrag() instanceof DialogBoard) ? null : f.getGuiDualBoard();
	}

	/** The names of the shown list's users, in order. */
	private String users() {
		ListAdapter adapter = shownList().getAdapter();
		String names = "";
		// Only ClientUser items count; each name ends with a comma, and the whole string is
		// compared, order included.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof ClientUser) names += ((ClientUser) adapter.getItem(i)).getName() + ",";
		return names;
	}

	/** The list of the dialog tab on show. */
	private ListView shownList() {
		return shown(R.id.tabListView);
	}

	private static View withText(View v, String s) {
		// Matches by substring and only on a shown view, so text in hidden rows or tabs is never
		// found.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s) && v.isShown()) return v;
		// Searches depth first and returns the first match in child order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View x = withText(((ViewGroup) v).getChildAt(i), s);
				if (x != null) return x;
			}
		return null;
	}
}
