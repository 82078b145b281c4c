/*
 * Shows the last move of the game held by AndroidGameMng: the move text, the moved and captured
 * piece images, and either a pending draw offer or the game's cups and rates. Its two buttons are
 * wired through GraphicBtnMng and either open the Pgn dialog or call BoardFragment.drawFunc.
 * processEvent redraws everything on moves, takebacks and game updates, and on a draw offer also
 * shakes the draw offer layout. Every update reads fresh from the AndroidGameMng and BoardFragment
 * singletons; the fragment keeps no game state of its own.
 */
package com.norleto.chessandroidlib.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.interfaces.IBoard;
import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

public class MoveFragment extends BasicFragment implements IButtonClick {

	/**
	 * Three columns only, so GraphicBtnMng sets no tag and no starting image. buttonClicked tells
	 * the buttons apart by view id, since both arrive with tag -1.
	 */
	private static final int[][] btnIds = {
		// BTN_ID, BTN_NORMAL, BTN_PRESSED
		{ R.id.moveInfoBtn, R.drawable.info2, R.drawable.info },
		{ R.id.drawBtn, R.drawable.draw, R.drawable.draw_d }
	};
	
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.frag_move, container, false);
		new GraphicBtnMng(this, btnIds);
	}

	@Override
	public void guiReady() {
	}

	@Override
	public void buttonClicked(View btn, int tag) {
        int id = btn.getId();
        if (id == R.id.moveInfoBtn) {
            PopupMng.getInstance().showDialog(PopupMng.DialogType.Pgn);
        }
        else if (id == R.id.drawBtn) {
            BoardFragment.drawFunc();
        }
	}
	
	private void updateStatus() {
    	IBoard.HistMove histMove = null;
        IBoard board = null;
        if (AndroidGameMng.getInstance() != null) {
        	IBoard guiBoard = AndroidGameMng.getInstance().guiDualBoard.getGuiBoard();
        	board = AndroidGameMng.getInstance().guiDualBoard.getBoard();
        	// The GUI board's history length picks the index, but the entry is read from the other
        	// board's history; with 5 moves on the GUI board, entry 4 of board's list is shown.
        	if (guiBoard.getHistMoveList().size() > 0) {
        		histMove = board.getHistMoveList().get(guiBoard.getHistMoveList().size() - 1);
        	}
        }

        // "#" is shown when there is no game manager or no move yet.
        String moveString = "#";
        if (histMove != null) {
        	moveString = board.getMoveString(histMove);
        	if (!moveString.isEmpty()) {
        		char ch = moveString.charAt(0);
        		// A leading capital is dropped, so "Nf3" shows as "f3" beside the piece image,
        		// while a move string such as "e4" stays as it is.
        		if ((ch >= 'A') && (ch <= 'Z')) {
        			moveString = moveString.substring(1);
        		}
        	}
        }
		TextView moveTextView = (TextView)mainView.findViewById(R.id.moveTextView);
		moveTextView.setText(moveString);

		ImageView movedPieceImageView = (ImageView)mainView.findViewById(R.id.movedPieceImageView);
		ImageView capturedPieceImageView = (ImageView)mainView.findViewById(R.id.capturedPieceImageView);
		// Hidden on every update and shown again only when the move captured something, so an old
		// capture image never lingers.
		capturedPieceImageView.setVisibility(View.GONE);
		if (histMove != null) {
	        // Side and piece come from the cell the move landed on in the current position.
	        int pure = board.getPureByCell(histMove.movecell);
	        Side side = board.getSideByCell(histMove.movecell);
	        Bitmap bm = BoardFragment.getInstance().getFullPieceImage(pure, side);
			movedPieceImageView.setImageBitmap(bm);
			movedPieceImageView.setVisibility(View.VISIBLE);

			if (histMove.capcell != board.getEmptyCell()) {
		        int cappure = board.getPureByCell(histMove.capcell);
		        Side capside = board.getSideByCell(histMove.capcell);
		        Bitmap capbm = BoardFragment.getInstance().getFullPieceImage(cappure, capside);
				capturedPieceImageView.setImageBitmap(capbm);
				capturedPieceImageView.setVisibility(View.VISIBLE);
			}
		}
		else {
			movedPieceImageView.setVisibility(View.GONE);
		}
		
		TextView cupAvaiTextView = (TextView)mainView.findViewById(R.id.cupAvaiTextView);
		TextView ratioTextView = (TextView)mainView.findViewById(R.id.ratioTextView);
		View drawOfferingLayout = mainView.findViewById(R.id.drawOfferingLayout);
		View avaiLayout = mainView.findViewById(R.id.avaiLayout);
		// All three views are hidden first so that exactly the branch below decides what shows.
		cupAvaiTextView.setVisibility(View.GONE);
		ratioTextView.setVisibility(View.GONE);
		drawOfferingLayout.setVisibility(View.GONE);
		if ((board != null) && board.isDrawOffering()) {
			ImageView userSideImageView = (ImageView)mainView.findViewById(R.id.userSideImageView);
			// The user image marks a white offerer; userb marks any other side.
			userSideImageView.setImageResource((board.sideDrawOffering() == Side.WHITE) ? R.drawable.user : R.drawable.userb);
			drawOfferingLayout.setVisibility(View.VISIBLE);
			avaiLayout.setVisibility(View.GONE);
		}
		else {
			// With no draw offer and no game manager, avaiLayout keeps whatever visibility it had.
			if (AndroidGameMng.getInstance() != null) {
				drawOfferingLayout.setVisibility(View.GONE);
				avaiLayout.setVisibility(View.VISIBLE);
				ClientGame game = AndroidGameMng.getInstance().openingGame;
				if ((game != null) && (game.getAvaiScores() != null)) {
					// Needs at least three entries; scores [10, 5, 0] give "Avai cups: 10/5/0",
					// and rates are formatted the same way below.
					String s = "Avai cups: " + game.getAvaiScores().get(0) + "/" + game.getAvaiScores().get(1) + "/" + game.getAvaiScores().get(2);
					cupAvaiTextView.setText(s);
					cupAvaiTextView.setVisibility(View.VISIBLE);
				}
				if ((game != null) && (game.getRates() != null)) {
					String s = "Rate: " + game.getRates().get(0) + "/" + game.getRates().get(1) + "/" + game.getRates().get(2);
					ratioTextView.setText(s);
					ratioTextView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean processEvent(InternalEvent event) {
        // Any other event type leaves the views untouched, and every event is reported as handled.
        switch (event.eventType) {
            case MADE_MOVE:
            case TOOKBACK:
            case UPDATE_ALL_GAMES:
            case UPDATE_A_GAME:
                updateStatus();
            	break;
            case DRAW_OFFERING:
                updateStatus();
                shakeDrawBtn();
            	break;
        }
	   	return true;
	}
	
	private void shakeDrawBtn() {
        // Slides from -30 to 30 pixels; 80 ms with 4 reversing repeats gives 5 passes, about 400
        // ms in all. clearAnimation restarts the shake when offers arrive close together.
        TranslateAnimation trans = new TranslateAnimation(-30, 30, 0, 0);
        trans.setDuration(80);
        trans.setRepeatCount(4);
        trans.setRepeatMode(Animation.REVERSE);
        View drawOfferingLayout = mainView.findViewById(R.id.drawOfferingLayout);
        drawOfferingLayout.clearAnimation();
        drawOfferingLayout.startAnimation(trans);
	}
	
}
