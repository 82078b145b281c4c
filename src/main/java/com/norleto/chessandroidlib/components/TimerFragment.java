/*
 * Shows one side's remaining game time and move time for the open game. It redraws from events
 * passed to processEvent: board and move events refresh the border and clocks, each second tick
 * refreshes the clocks, and a timer warning shakes the view. updateTimer reads the game and board
 * from AndroidGameMng on every call, so this class keeps only its side and a flash toggle. When
 * the shown side is low on time, is the board's side and is played by the local user, each refresh
 * plays a tick and flashes a red border.
 */
package com.norleto.chessandroidlib.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameTimer;
import com.velberel.interfaces.IBoard;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.coc.SoundMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupSpendCoins;

@SuppressWarnings("FieldCanBeLocal")
public class TimerFragment extends BasicFragment implements IButtonClick {

    /**
     * The side whose clocks are shown, compared against the board's side and against warning
     * payloads.
     */
    private final Side side;
    private boolean flipColor = true;

    public TimerFragment(Side side) {
        this.side = side;
    }

    /**
     * For the framework, which rebuilds fragments after a recreation; BoardPaneFragment then puts
     * fresh timers for both sides in place.
     */
    public TimerFragment() {
        this(Side.WHITE);
    }

    public Side getSide() {
        return side;
    }

    /**
     * Each row gives a button id with its normal and disabled images, for GraphicBtnMng to wire up
     * the add-time button.
     */
    private static final int[][] btnIds = {
            // buttonId  , imageId for button, imageId for disable button
            {R.id.addTimeBtn, R.drawable.add, R.drawable.add_d},
    };

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.frag_timer, container, false);
        new GraphicBtnMng(this, btnIds);
    }

    @Override
    public void guiReady() {
        // Draws the clocks as soon as the views exist, before the first tick arrives.
        updateTimer(0);
    }


    @Override
    public ImageButton getButtonById(int id) {
        return (ImageButton)mainView.findViewById(id);
    }

    @Override
    public void buttonClicked(View btn, int tag) {
        // There is only one button, so the tag is not checked and any click opens the coin popup
        // for buying time.
        new PopupSpendCoins(ChessMng.SpendType.ForTime).show();
    }

    @Override
    public boolean processEvent(InternalEvent event) {
        switch (event.eventType) {
            case UPDATE_BOARD:
            case MADE_MOVE:
            case TOOKBACK:
            case UPDATE_ALL_GAMES:
            case UPDATE_A_GAME:
                updateStatus();
                updateTimer(0);
                break;
            case TICK_SECOND:
                updateTimer((Long)event.object);
                break;
            case WARNING_TIMER:
                // A null payload shakes every timer, while a Side payload shakes only that side's
                // timer.
                if (event.object==null || event.object instanceof Side && (Side)event.object==side) {
                    shakeTimer();
                }
                break;
            default: break;
        }
        return true;
    }

    private static final int minTimeLeftToWarning = 15;
    /**
     * Lowest number of seconds displayed; shakeTimer also uses it as the sway distance in pixels.
     */
    private static final int minTimeLeftToDisplay = -30;


    private void shakeTimer() {

        // Sways from 30 pixels left to 30 pixels right; with four reversing repeats of 80 ms the
        // shake runs five passes, about 400 ms.
        TranslateAnimation trans = new TranslateAnimation(minTimeLeftToDisplay, -minTimeLeftToDisplay, 0, 0);
        trans.setDuration(80);
        trans.setRepeatCount(4);
        trans.setRepeatMode(Animation.REVERSE);
        // Clearing first lets a new warning restart a shake that is still running.
        mainView.clearAnimation();
        mainView.startAnimation(trans);
    }

    private void updateTimer(final long tick_) {
        View addTimeBtn;

        addTimeBtn = mainView.findViewById(R.id.addTimeBtn);
        // Hidden first so that every early return leaves it hidden; only the final check shows it
        // again.
        addTimeBtn.setVisibility(View.INVISIBLE);

        if (AndroidGameMng.getInstance() == null) {return;}
        ClientGame game = AndroidGameMng.getInstance().openingGame;
        IBoard board = AndroidGameMng.getInstance().guiDualBoard.getBoard();

        if (game == null || board == null) return;
        // Negative times are clamped to zero, so a clock that has run over reads zero.
        int gameTimeLeft = Math.max(0, game.getGameTimeLeft(side));
        int moveTimeLeft = Math.max(0, game.getMoveTimeLeft(side));


        String totalTimeString;
        // For a slow game the total time is shown as x.
        if (game.isSlow()) {
            totalTimeString = "x";
        } else {
            totalTimeString = GuiLib.secondToTimeLeftString(Math.max(minTimeLeftToDisplay, gameTimeLeft));
        }

        String moveTimeString;
        // Bullet and Blitz5 timers show x for the move clock.
        if (game.getGameTimer() == GameTimer.Bullet || game.getGameTimer() == GameTimer.Blitz5) {
            moveTimeString = "x";
        } else {
            moveTimeString = GuiLib.secondToTimeLeftString(Math.max(minTimeLeftToDisplay, moveTimeLeft));
        }

        ClientUser me = ChessMng.getInstance().gameMng.me;
        View timerLayout = mainView.findViewById(R.id.timerLayout);
        timerLayout.setBackgroundResource(board.getSide() == side ? R.drawable.roundcornerborder_white : 0);

        // if rest time <= 15, tick a sound every "second"
        if (   (moveTimeLeft <= minTimeLeftToWarning || !game.isSlow() && gameTimeLeft <= minTimeLeftToWarning)
            && board.getSide() == side
            && me != null
            && game.isPlaying()
            && me.sameId(game.getPlaying(side)) )
        {
            // Reached only when the move clock, or the total clock outside slow games, is at or
            // below 15 seconds and the local user plays this side while it is the board's side.
            SoundMng.getInstance().playSound(SoundMng.TheSound.TICK);

            // The toggle flips on each qualifying refresh, so red shows every other call: from
            // true, the first call sets false and keeps the white border, and the second sets true
            // and paints red.
            flipColor = !flipColor;
            if (flipColor) {timerLayout.setBackgroundResource(R.drawable.roundcornerborder_red);
            }

        }

        TextView totalTimeTextView =(TextView) mainView.findViewById(R.id.totalTimeTextView);
        totalTimeTextView.setText(totalTimeString);

        TextView moveTimeTextView =(TextView)mainView.findViewById(R.id.moveTimeTextView);
        moveTimeTextView.setText(moveTimeString);

        // The add-time button appears only while the local user is playing.
        if (AndroidGameMng.getInstance().amIPlaying()) {
            addTimeBtn.setVisibility(View.VISIBLE);
        }
    }


    private void updateStatus() {
        IBoard board = ChessMng.getInstance().gameMng.guiDualBoard.getBoard();
        if (board == null) return;
        View timerLayout = mainView.findViewById(R.id.timerLayout);
        timerLayout.setBackgroundResource(board.getSide() == side ? R.drawable.roundcornerborder_white : 0);
    }
}
