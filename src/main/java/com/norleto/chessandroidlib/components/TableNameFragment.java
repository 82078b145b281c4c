/*
 * Shows the opening game's table name, like count and like state, with an info button that opens
 * the current game log dialog and a like button that votes for the current game through ChessMng.
 * guiReady and game update events refresh these views from ChessMng's opening game; when no game
 * is open, nothing is changed.
 */
package com.norleto.chessandroidlib.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.popups.PopupMng;

public class TableNameFragment extends BasicFragment implements IButtonClick {

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init with the layout file
		mainView = inflater.inflate(R.layout.frag_tablename, container, false);

		// Its tags come from the fourth column of btnIds and are matched in buttonClicked.
		new GraphicBtnMng(this, btnIds);
	}

	enum BtnFuncs {
		INFO, LIKE;
	}

	/**
	 * Each row holds the button view id, the normal drawable, the disabled drawable and the
	 * BtnFuncs ordinal used as the click tag.
	 */
	private static final int[][] btnIds = {
			// id, normal, dis, func
			{ R.id.tableInfoBtn, R.drawable.info, R.drawable.info2, BtnFuncs.INFO.ordinal() },
			{ R.id.tableLikeBtn, R.drawable.like, R.drawable.like_d, BtnFuncs.LIKE.ordinal() }, };

	@Override
	public void guiReady() {
		updateStatus();
	}

	@Override
	public ImageButton getButtonById(int id) {
		return (ImageButton) mainView.findViewById(id);
	}

	@Override
	public void buttonClicked(View btn, int tag) {
		if (tag == BtnFuncs.INFO.ordinal()) {
			PopupMng.getInstance().showDialog(PopupMng.DialogType.CurrentGameLog);
		} else if (tag == BtnFuncs.LIKE.ordinal()) {
			ChessMng.getInstance().voteTheCurrentGame();
		}
	}

	private void updateStatus() {
		ClientGame<?> game = ChessMng.getInstance().gameMng.openingGame;
		// With no opening game the views keep whatever they showed before.
		if (game != null) {
			TextView tableNameTextView = (TextView) mainView.findViewById(R.id.tableNameTextView);
			TextView tableLikeCountTextView = (TextView) mainView.findViewById(R.id.tableLikeCountTextView);
			ImageButton tableLikeBtn = (ImageButton) mainView.findViewById(R.id.tableLikeBtn);
			tableNameTextView.setText(game.getName());
			// Concatenating with "" passes a String, since setText with an int would be read as a
			// string resource id.
			tableLikeCountTextView.setText("" + game.getLikeCount());
			// A game already liked by the local user shows the like_d drawable.
			tableLikeBtn.setImageResource(game.getLikeByMe() ? R.drawable.like_d : R.drawable.like);
		}
	}

	@Override
	public boolean processEvent(InternalEvent event) {
		switch (event.eventType) {
		case UPDATE_ALL_GAMES:
		case UPDATE_A_GAME:
			// The refresh touches views, so it is posted to the UI thread.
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
