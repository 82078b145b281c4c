/*
 * Shows one side's seat in the player bar: the seated user's badges, name and clan, or a join
 * button when the seat is empty, plus a leave button for the local user early in a game. guiReady
 * and the game events in processEvent call updateStatus, which reads the opening game from
 * AndroidGameMng. Button clicks reach buttonClicked through GraphicBtnMng and become join or leave
 * requests on ChessMng, or a profile popup. setSide should come before guiReady, since a null side
 * gives the black join text.
 */
package com.norleto.chessandroidlib.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

public class PlayerBarFragment extends BasicFragment implements IButtonClick {

	private GraphicBtnMng graphicBtnMng;

	private Side side; // owner of this panel in the player bar.

	private enum PlayerBarBtn {
		JOIN, LEAVE, INFO;
	}

	/**
	 * Each row holds the button view id, the normal drawable, the disabled drawable and the
	 * PlayerBarBtn ordinal that buttonClicked compares its tag against.
	 */
	private static final int[][] btnIds = { // this must correspond to PlayerBarBtns
			// id, normal, dis, func
			{ R.id.joinBtn, R.drawable.bkbtn, R.drawable.bkbtn_d, PlayerBarBtn.JOIN.ordinal() },
			{ R.id.leaveBtn, R.drawable.leave, R.drawable.leave_d, PlayerBarBtn.LEAVE.ordinal() },
			{ R.id.playerInfoBtn, R.drawable.info, R.drawable.info2, PlayerBarBtn.INFO.ordinal() }, };

	/**
	 * These ids are handed to GuiLib.setUser in a fixed order, so their positions matter.
	 */
	private static final int[] userViewIds = { R.id.badge0, R.id.badge0num, R.id.badge1, R.id.badge1num, -1, -1,
			R.id.playerName, R.id.clanLayout, R.id.clanBadge, R.id.clanName };

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init with the layout file
		mainView = inflater.inflate(R.layout.frag_playerbar, container, false);
		// Created only after mainView is inflated, because getButtonById, the lookup this fragment
		// provides, searches mainView.
		graphicBtnMng = new GraphicBtnMng(this, btnIds);
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	@Override
	public void guiReady() {
		updateStatus();
		/* Set join button text depending on side */
		String text = BasicActivity.getInstance().getResources()
				.getString(side == Side.WHITE ? R.string.join_white : R.string.join_black);
		TextView joinTextView = (TextView) mainView.findViewById(R.id.joinTextView);
		joinTextView.setText(text);

	}

	@Override
	public ImageButton getButtonById(int id) {
		return (ImageButton) mainView.findViewById(id);
	}

	private void updateStatus() {
		if (AndroidGameMng.getInstance() != null) {
			ClientGame<?> game = AndroidGameMng.getInstance().openingGame;
			// With no opening game the seat counts as empty, so GuiLib gets a null user and the
			// join branch runs.
			ClientUser user = (game != null) ? (game.getPlaying(side)) : null;
			GuiLib.setUser(user, mainView, userViewIds, GuiLib.UserPurpose.PLAYERBAR);
			View joinBtnLayout = mainView.findViewById(R.id.joinLayout);
			View leaveBtnLayout = mainView.findViewById(R.id.leaveLayout);
			View userLayout = mainView.findViewById(R.id.userLayout);
			/* Set Join/Leave button availability */
			joinBtnLayout.setVisibility(View.GONE);
			leaveBtnLayout.setVisibility(View.GONE);
			if (user != null) { // leave/user-info
				// user is non-null only when game is non-null, so game exists here; only the local
				// user's own seat can get a leave button.
				if (game.getPlaying(side).sameId(AndroidGameMng.getInstance().me)) {
					int moveCnt = ChessMng.getInstance().gameMng.guiDualBoard.getBoard().getHistMoveList().size();
					// Leaving is offered when the game is not being played, in a free game with
					// exactly one move in history, or in a ladder game with at most two, e.g. a
					// ladder game with 2 moves shows the button and one with 3 hides it.
					if (!game.isPlaying() || (game.isFree() && moveCnt == 1) || (game.isLadder() && moveCnt <= 2)) {
						leaveBtnLayout.setVisibility(View.VISIBLE);
					}
				}
				userLayout.setVisibility(View.VISIBLE);
			} else { // join
				userLayout.setVisibility(View.GONE);
				// game == null is tested first so the ladder checks never run on a missing game; a
				// ladder game offers join only when it is slow and the local user is a guest.
				if ((game == null) || !game.isLadder() || (game.isSlow() && ChessMng.getInstance().gameMng.me.isGuest())) {
					joinBtnLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void buttonClicked(View btn, int tag) {
		if (AndroidGameMng.getInstance() != null) {
			ClientGame<?> game = AndroidGameMng.getInstance().openingGame;
			// Requests need both an opening game and a known local user, so clicks are ignored
			// until both exist.
			if (game == null || AndroidGameMng.getInstance().me == null) {
				return;
			}
			if (tag == PlayerBarBtn.JOIN.ordinal()) {
				if (game.getPlaying(side) == null) {
					ChessMng.getInstance().requestJoin(game, side);
				}
			} else if (tag == PlayerBarBtn.LEAVE.ordinal()) {
				// Leaving is sent as a join request for Side.NONE, and only when the local user
				// has entered this game.
				if (game.isUserEnter(ChessMng.getInstance().gameMng.me)) {
					ChessMng.getInstance().requestJoin(game, Side.NONE);
				}
			} else if (tag == PlayerBarBtn.INFO.ordinal()) {
				if (game.getPlaying(side) != null) {
					PopupMng.getInstance().showDialog(PopupMng.DialogType.Profile, game.getPlaying(side));
				}
			}
		}
	}

	@Override
	public boolean processEvent(InternalEvent event) {
		switch (event.eventType) {
		case UPDATE_ALL_GAMES:
		case UPDATE_A_GAME:
		case MADE_MOVE:
		case TOOKBACK:
			// Views may only be changed on the UI thread, so the refresh is posted there.
			BasicActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStatus();
				}
			});
		default:
			break;
		}
		// Every event, handled or not, returns true.
		return true;
	}
}
