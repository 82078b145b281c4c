package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IProcessEvent;
import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameStatus;
import com.velberel.element.game.GameTimer;
import com.velberel.element.user.UserProfile;
import com.velberel.interfaces.IBoard;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Playing at a table, through MainActivity's board, bars and popups, against the stand-in server. */
public class PlayTest extends AppTestBase {
	private ProtocolClient other;

	@Override
	public void tearDown() {
		try {
			if (other != null) other.close();
		} catch (Exception e) {
			// closed
		}
		super.tearDown();
	}

	@Test
	public void watchSitMoveReviewMateAndExportPgn() throws Exception {
		login();
		other = connect(null);
		// A row tap opens the table as a spectator (JOIN sd 2).
		waitCool();
		ListView tables = (ListView) activity.findViewById(R.id.leftListView);
		tables.performItemClick(null, row(tables, 4), 0);
		waitFor(10, () -> game().getId() == 4 && !gameMng().amIEntering());
		other.send("jo", "prp", "t", "it", 4L, "sd", 1L);
		waitFor(10, () -> game().getPlaying(Side.BLACK) != null);
		// Taking the white seat from the player bar, still in the join cooldown, waits for its end;
		// then the game starts and the clocks run.
		tap(activity.findViewById(R.id.whitePlayerFrag).findViewById(R.id.joinBtn));
		assertEquals(BasicActivity.getResourceString(R.string.pleasewait), systemMessage());
		waitFor(10, () -> game().getGameStatus() == GameStatus.PLAYING);
		int left = game().getGameTimeLeft(Side.WHITE);
		waitFor(10, () -> game().getGameTimeLeft(Side.WHITE) < left);
		assertFalse(boardFrag().isFlip());

		drag(64, 65);
		waitFor(10, () -> other.find("mv", m -> num(m, "mv") == (65 << 8 | 64)) != null);
		idle(300); // the server's echo of my move is in
		drag(70, 67); // out of turn: refused on my board
		assertEquals(1, board().getHistMoveList().size());
		assertEquals(BasicActivity.getResourceString(R.string.cannot_makemove_turn), systemMessage());
		other.send("mv", "prp", "mv", "it", 4L, "mv", (long) (13 << 8 | 5));
		waitFor(10, () -> board().getHistMoveList().size() == 2);
		tapSquare(65); // tap the piece, then the target
		tapSquare(29);
		waitFor(10, () -> other.find("mv", m -> num(m, "mv") == (29 << 8 | 65)) != null);
		// While the other's move is still being shown (its MADE_MOVE goes out first), the board takes no move.
		boolean[] tried = {false};
		IProcessEvent midMove = e -> {
			if (e.eventType == InternalEvent.EventType.MADE_MOVE && !tried[0]) {
				tried[0] = true;
				drag(29, 2);
			}
			return true;
		};
		InternalEventMng.getInstance().addDelegator(midMove);
		other.send("mv", "prp", "mv", "it", 4L, "mv", (long) (20 << 8 | 19));
		waitFor(10, () -> tried[0] && board().getHistMoveList().size() == 4);
		InternalEventMng.getInstance().removeDelegator(midMove);
		idle(200);
		assertEquals(4, board().getHistMoveList().size());

		// Review and flip act on the shown board only.
		control(R.id.beginBtn);
		assertEquals(0, guiBoard().getHistMoveList().size());
		control(R.id.nextBtn);
		assertEquals(1, guiBoard().getHistMoveList().size());
		control(R.id.endBtn);
		assertEquals(4, guiBoard().getHistMoveList().size());
		control(R.id.flipBtn);
		assertTrue(boardFrag().isFlip());
		drag(29, 2); // the server's rules find the mate
		waitFor(10, () -> game().isOver());
		assertEquals(GameResult.Win, game().getGameResult());
		assertTrue(banner().contains("Mate"));
		waitFor(10, () -> gameMng().me.getUserProfile().getCoin() == 105);

		// The move panel's info opens the PGN tab; copy puts the text on the clipboard.
		tap(R.id.moveInfoBtn);
		waitFor(10, () -> activity.findViewById(R.id.pgnEditText) != null);
		String fen = ((EditText) activity.findViewById(R.id.fenEditText)).getText().toString();
		String pgn = ((EditText) activity.findViewById(R.id.pgnEditText)).getText().toString();
		assertEquals(guiBoard().getCurrentBoardFen(), fen);
		assertTrue(pgn, pgn.contains("1-0"));
		tap(R.id.copyPgnBtn);
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(pgn, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void coinsDrawResignResetTimerAndTableBar() throws Exception {
		login();
		other = connect(null);
		// The row's Join button seats me at the free seat.
		waitCool();
		ListView tables = (ListView) activity.findViewById(R.id.leftListView);
		int r = row(tables, 4);
		tap(tables.getChildAt(r - tables.getFirstVisiblePosition()).findViewById(R.id.whiteGameItemJoinBtn));
		waitFor(10, () -> game().getId() == 4 && gameMng().getMySide() == Side.WHITE);
		other.send("jo", "prp", "t", "it", 4L, "sd", 1L);
		waitFor(10, () -> game().getGameStatus() == GameStatus.PLAYING);
		// Zoomed in, the lower right corner still takes touches: the rook steps up.
		boardFrag().scaleBoard(2f);
		drag(89, 80);
		waitFor(10, () -> other.find("mv", m -> num(m, "mv") == (80 << 8 | 89)) != null);
		other.send("mv", "prp", "mv", "it", 4L, "mv", (long) (24 << 8 | 7));
		waitFor(10, () -> board().getHistMoveList().size() == 2);

		// Takeback and added time are paid in coins.
		control(R.id.takebackBtn);
		spend();
		waitFor(10, () -> board().getHistMoveList().isEmpty() && coins() == 90);
		int time = game().getGameTimeLeft(Side.WHITE);
		tap(activity.findViewById(R.id.whiteTimerFrag).findViewById(R.id.addTimeBtn));
		spend();
		waitFor(10, () -> coins() == 80 && game().getGameTimeLeft(Side.WHITE) > time + 100);

		// My draw offer from the control bar shows on the move panel; a second tap is too soon; the other accepts.
		control(R.id.drawBtn);
		confirm();
		waitFor(10, () -> board().isDrawOffering() && other.find("mv", m -> "mdw".equals(m.get("prp"))) != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drawOfferingLayout).getVisibility());
		control(R.id.drawBtn);
		assertTrue(alertText().contains(BasicActivity.getResourceString(R.string.draw_offer_too_soon)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		other.send("mv", "prp", "mdw", "it", 4L);
		waitFor(10, () -> game().isOver());
		assertEquals(GameResult.Draw, game().getGameResult());
		assertTrue(banner().contains("Agreement"));

		// Reset starts a new game at the full table; I resign it.
		control(R.id.resetBtn);
		waitFor(10, () -> game().getGameStatus() == GameStatus.PLAYING);
		control(R.id.resignBtn);
		confirm();
		waitFor(10, () -> game().isOver() && gameMng().me.getUserProfile().getTotalGameCount() == 2);
		assertEquals(GameResult.Loss, game().getGameResult());
		assertTrue(banner().contains("Resign"));

		// Between games the timer is chosen from the list.
		control(R.id.timerBtn);
		waitFor(10, () -> activity.findViewById(R.id.popupBtn1) != null);
		activity.findViewById(R.id.popupBtn1).performClick();
		waitFor(10, () -> game().getGameTimer() == GameTimer.Blitz5);

		// A move the server refuses (the other resigned first) is undone on my board.
		control(R.id.resetBtn);
		waitFor(10, () -> game().getGameStatus() == GameStatus.PLAYING);
		other.send("mv", "prp", "mrs", "it", 4L);
		Thread.sleep(300);
		drag(70, 67);
		assertEquals(1, board().getHistMoveList().size());
		waitFor(10, () -> game().isOver() && board().getHistMoveList().isEmpty());
		assertEquals(GameResult.Win, game().getGameResult());

		// The table bar: a guest cannot like; the info button lists the games played here.
		tap(R.id.tableLikeBtn);
		assertTrue(alertText().contains(BasicActivity.getResourceString(R.string.guest_cannot_vote)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap(R.id.tableInfoBtn);
		waitFor(10, () -> shown(R.id.tabListView) != null && ((HeaderViewListAdapter) ((ListView) shown(R.id.tabListView)).getAdapter()).getWrappedAdapter().getCount() == 3);
		// Leave the seat from my player bar between games.
		tap(activity.findViewById(R.id.whitePlayerFrag).findViewById(R.id.leaveBtn));
		waitFor(10, () -> !gameMng().amIEntering() && game().getPlaying(Side.WHITE) == null);
	}

	@Test
	public void timeRunsOutOnTheServerClock() throws Exception {
		login();
		other = connect(null);
		// Public table 1, where I watch after login, plays Bullet: one minute a game, no move clock.
		waitCool();
		tap(activity.findViewById(R.id.whitePlayerFrag).findViewById(R.id.joinBtn));
		other.send("jo", "prp", "t", "it", 0L, "sd", 1L);
		waitFor(10, () -> game().getGameStatus() == GameStatus.PLAYING);
		long until = System.currentTimeMillis() + 25000;
		waitFor(40, () -> game().isOver() || System.currentTimeMillis() > until);
		assertFalse(game().isOver());
		waitFor(40, () -> game().isOver());
		assertEquals(GameResult.Loss, game().getGameResult());
		assertTrue(banner().contains("Time"));
	}

	@Test
	public void quickMatchLadderPlayMoreAndPaidLeave() throws Exception {
		loginAs(account("Alice", 500));
		other = connect(null);
		other.send("crt", "prp", "r", "n", "Bobby", "ava", false);
		other.await("info", m -> m.get("scr") != null);

		// Friendly tab: Join pairs two waiting users.
		tap(R.id.gameJoinButton);
		other.send("jo", "prp", "fi", "sprp", "frd");
		waitFor(10, () -> gameMng().amIPlaying() && game().getId() >= 4 && game().getId() < 100);
		other.send("mv", "prp", "mrs", "it", game().getId());
		waitFor(10, () -> game().isOver() && coins() == 605);
		assertTrue(gameMng().me.getUserProfile().getScore(UserProfile.ScoreCategory.Free).score > 1200);

		// Ladder tab: Fight with a timer choice pairs us at a ladder table.
		activity.findViewById(R.id.leftTabButton1).performClick();
		tap(R.id.gameJoinButton);
		waitFor(10, () -> activity.findViewById(R.id.bulletBtn) != null);
		activity.findViewById(R.id.bulletBtn).performClick();
		waitFor(10, () -> gameMng().coolingPeriod_fight > 0);
		other.send("jo", "prp", "fi", "sprp", "lad", "gtr", 0L);
		waitFor(10, () -> gameMng().amIPlaying() && game().isLadder());
		assertEquals(GameTimer.Bullet, game().getGameTimer());
		assertEquals(gameMng().getMySide() == Side.BLACK, boardFrag().isFlip());
		Side first = gameMng().getMySide();

		// After the game both agree to play more, colours swapped.
		other.send("mv", "prp", "mrs", "it", game().getId());
		waitFor(10, () -> activity.findViewById(R.id.agreeBtn) != null);
		activity.findViewById(R.id.agreeBtn).performClick();
		other.send("jo", "prp", "fi", "sprp", "oth", "rs", "yes");
		waitFor(10, () -> gameMng().amIPlaying() && gameMng().getMySide() != first);
		assertEquals(gameMng().getMySide() == Side.BLACK, boardFrag().isFlip());

		// Leaving a ladder game in progress costs its price.
		int before = coins();
		leave();
		spend();
		waitFor(10, () -> !gameMng().amIEntering() && coins() == before - 500);

		// Again, with too few coins: the shop alert.
		tap(R.id.gameJoinButton);
		waitFor(10, () -> activity.findViewById(R.id.bulletBtn) != null);
		activity.findViewById(R.id.bulletBtn).performClick();
		waitFor(10, () -> gameMng().coolingPeriod_fight > 0);
		other.send("jo", "prp", "fi", "sprp", "lad", "gtr", 0L);
		waitFor(10, () -> gameMng().amIPlaying());
		leave();
		spend();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(BasicActivity.getResourceString(R.string.coin_shop), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertTrue(gameMng().amIPlaying());
	}

	@Test
	public void invitationsBothWays() throws Exception {
		loginAs(account("Carol", 0));
		other = connect(null);
		long me = gameMng().me.getId();
		// An incoming invite shows the popup; Decline answers no.
		other.send("req", "prp", "ivt", "o", me, "frd", true, "gtr", 1L);
		waitFor(10, () -> activity.findViewById(R.id.acceptBtn) != null);
		activity.findViewById(R.id.cancelBtn).performClick();
		waitFor(10, () -> other.find("req", m -> "no".equals(m.get("rs"))) != null);
		// Declining with "allow" switched off; later invites are declined by themselves.
		other.send("req", "prp", "ivt", "o", me, "frd", true, "gtr", 1L);
		waitFor(10, () -> activity.findViewById(R.id.allowToggleButton) != null);
		activity.findViewById(R.id.allowToggleButton).performClick();
		activity.findViewById(R.id.cancelBtn).performClick();
		waitFor(10, () -> other.find("req", m -> "no".equals(m.get("rs"))) != null);
		other.send("req", "prp", "ivt", "o", me, "frd", true, "gtr", 1L);
		waitFor(10, () -> other.find("req", m -> "no".equals(m.get("rs"))) != null);
		idle(200);
		assertNull(activity.findViewById(R.id.acceptBtn));

		// I invite from the person's popup: declined, cancelled, then accepted.
		invite();
		other.send("req", "prp", "ivt", "o", me, "rs", "no");
		waitFor(10, () -> activity.findViewById(R.id.friendlyBtn) == null);
		invite();
		activity.findViewById(R.id.cancelBtn).performClick();
		waitFor(10, () -> other.find("req", m -> "canc".equals(m.get("rs"))) != null);
		invite();
		other.send("req", "prp", "ivt", "o", me, "rs", "yes");
		waitFor(10, () -> gameMng().amIPlaying() && game().getPlaying(Side.BLACK).getId() == other.id());
		assertEquals(Side.WHITE, gameMng().getMySide());
		// A registered user likes the table from the table bar.
		tap(R.id.tableLikeBtn);
		waitFor(10, () -> game().getLikeCount() == 1 && game().getLikeByMe());
		assertEquals("1", ((TextView) activity.findViewById(R.id.tableLikeCountTextView)).getText().toString());
	}

	// ---------------------------------------------------------------- helpers

	/** A registered account made by another connection, with extra coins bought; its login code. */
	private String account(String name, long coins) throws Exception {
		startServer();
		try (ProtocolClient c = connect(null)) {
			String scr = c.createAccount(name);
			if (coins > 0) {
				c.send("pc", "prp", "coi", "coi", coins, "dt", "receipt");
				c.await("info", m -> m.get("chco") != null);
			}
			return scr;
		}
	}

	/** Waits out the join cooldown that follows each of my own joins, as a user would. */
	private void waitCool() {
		waitFor(10, () -> gameMng().coolingPeriod_join <= 0);
	}

	private ClientGame<?> game() {
		return gameMng().openingGame;
	}

	private IBoard board() {
		return gameMng().guiDualBoard.getBoard();
	}

	private IBoard guiBoard() {
		return gameMng().guiDualBoard.getGuiBoard();
	}

	private int coins() {
		return gameMng().me.getUserProfile().getCoin();
	}

	private static long num(JSONObject m, String k) {
		return m.get(k) instanceof Long ? (Long) m.get(k) : -1;
	}

	private void drag(int from, int dest) {
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, dest);
		touch(MotionEvent.ACTION_UP, dest);
	}

	private void tapSquare(int pos) {
		touch(MotionEvent.ACTION_DOWN, pos);
		touch(MotionEvent.ACTION_UP, pos);
		idle(50);
	}

	private void control(int id) {
		tap(activity.findViewById(R.id.controllerFrag).findViewById(id));
		idle(100);
	}

	private String banner() {
		return ((TextView) activity.findViewById(R.id.gameResultTextView)).getText().toString();
	}

	private static String alertText() {
		return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** PopupSpendCoins: the pay button. */
	private void spend() {
		waitFor(10, () -> activity.findViewById(R.id.purchaseBtn) != null);
		activity.findViewById(R.id.purchaseBtn).performClick();
		idle(100);
	}

	/** Leave from my own player bar. */
	private void leave() {
		int bar = gameMng().getMySide() == Side.WHITE ? R.id.whitePlayerFrag : R.id.blackPlayerFrag;
		tap(activity.findViewById(bar).findViewById(R.id.leaveBtn));
	}

	/** The right menu's people list: the other user's row, then "Invite to play", then Friendly. */
	private void invite() throws Exception {
		activity.findViewById(R.id.rightTabButton1).performClick();
		ListView people = (ListView) activity.findViewById(R.id.rightListView);
		waitFor(10, () -> people.getAdapter().getCount() == 2);
		for (int i = 0; i < people.getAdapter().getCount(); i++)
			if (((ClientUser) people.getAdapter().getItem(i)).getId() == other.id()) people.performItemClick(null, i, i);
		waitFor(10, () -> activity.findViewById(R.id.popupBtn0) != null);
		Button b = (Button) activity.findViewById(R.id.popupBtn0);
		assertEquals(BasicActivity.getResourceString(R.string.pp_invite_play), b.getText().toString());
		b.performClick();
		waitFor(10, () -> activity.findViewById(R.id.friendlyBtn) != null);
		activity.findViewById(R.id.friendlyBtn).performClick();
		waitFor(10, () -> other.find("req", m -> m.get("r") != null && m.get("rs") == null) != null);
	}
}
