/*
 * Builds the bar of game-control buttons and decides for each one whether it is clickable, greyed
 * or hidden, based on the move history and on whether the user is in a connected online game. init
 * inflates a bottom or side layout and wires the buttons. updateStatus recomputes the state array,
 * applies it to the button and label views, and counts the visible buttons. A layout listener
 * compares that count with the last one it reported and sends a size-changed event, so other views
 * can react when the bar grows or shrinks. Board and draw events arriving through processEvent
 * trigger updateStatus again.
 */
package com.norleto.chessandroidlib.components;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.velberel.element.board.Side;
import com.velberel.gui.panel.board.GuiDualBoard;
import com.velberel.interfaces.IBoard;
import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class ControlBarFragment extends BasicFragment implements IButtonClick {
    /**
     * ACTIVE means shown and clickable, DEACTIVE means shown but not clickable, and HIDEN means
     * removed from the layout and left out of visibleBtnCnt.
     */
    private enum BtnState {
        ACTIVE, DEACTIVE, HIDEN
    }

    public enum ControlBtnType {
        Begin, Prev, Next, End, Flip, Draw, Resign, TakeBack, Leave,
        Reset, Xchange, Timer, Share, Copy, Like, Bookmark, Faster, Slower, Auto;

        /**
         * Maps an ordinal tag back to its type. For example, 4 gives Flip, while 19, a negative
         * value or null gives null.
         */
        public static ControlBtnType get(Integer tag) {
            return (tag != null && tag >= 0 && tag < ControlBtnType.values().length)
                    ? ControlBtnType.values()[tag]
                    : null;
        }
    }

    /**
     * Each row holds the button's view id, two drawable resources, and the ordinal of its
     * ControlBtnType; updateStatus uses that last column as the index into activeBtns.
     */
    private static final int[][] btnIds = {
            {R.id.beginBtn, R.drawable.begin, R.drawable.begin_d, ControlBtnType.Begin.ordinal()},
            {R.id.prevBtn, R.drawable.prev, R.drawable.prev_d, ControlBtnType.Prev.ordinal()},
            {R.id.nextBtn, R.drawable.next, R.drawable.next_d, ControlBtnType.Next.ordinal()},
            {R.id.endBtn, R.drawable.end, R.drawable.end_d, ControlBtnType.End.ordinal()},
            {R.id.flipBtn, R.drawable.flip, R.drawable.flip_d, ControlBtnType.Flip.ordinal()},
            {R.id.resetBtn, R.drawable.reset, R.drawable.reset_d, ControlBtnType.Reset.ordinal()},
            {R.id.timerBtn, R.drawable.timer, R.drawable.timer_d, ControlBtnType.Timer.ordinal()},
            {R.id.drawBtn, R.drawable.draw, R.drawable.draw_d, ControlBtnType.Draw.ordinal()},
            {R.id.resignBtn, R.drawable.resign, R.drawable.resign_d, ControlBtnType.Resign.ordinal()},
            {R.id.takebackBtn, R.drawable.takeback, R.drawable.takeback_d, ControlBtnType.TakeBack.ordinal()}
    };

    /**
     * This table has the same view ids, types and row order as btnIds and differs only in its
     * drawables. It is chosen in place of btnIds when the screen height exceeds 700 dp.
     */
    private static final int[][] btnIds_large = {
            {R.id.beginBtn, R.drawable.begin_ipad, R.drawable.begin_ipad_d, ControlBtnType.Begin.ordinal()},
            {R.id.prevBtn, R.drawable.prev_ipad, R.drawable.prev_ipad_d, ControlBtnType.Prev.ordinal()},
            {R.id.nextBtn, R.drawable.next_ipad, R.drawable.next_ipad_d, ControlBtnType.Next.ordinal()},
            {R.id.endBtn, R.drawable.end_ipad, R.drawable.end_ipad_d, ControlBtnType.End.ordinal()},
            {R.id.flipBtn, R.drawable.flip_ipad, R.drawable.flip_ipad_d, ControlBtnType.Flip.ordinal()},
            {R.id.resetBtn, R.drawable.reset_ipad, R.drawable.reset_ipad_d, ControlBtnType.Reset.ordinal()},
            {R.id.timerBtn, R.drawable.timer_ipad, R.drawable.timer_ipad_d, ControlBtnType.Timer.ordinal()},
            {R.id.drawBtn, R.drawable.draw_ipad, R.drawable.draw_ipad_d, ControlBtnType.Draw.ordinal()},
            {R.id.resignBtn, R.drawable.resign_ipad, R.drawable.resign_ipad_d, ControlBtnType.Resign.ordinal()},
            {R.id.takebackBtn, R.drawable.takeback_ipad, R.drawable.takeback_ipad_d, ControlBtnType.TakeBack.ordinal()}
    };

    /**
     * This array is aligned by index with the rows of btnIds. updateStatus shows or hides entry i
     * together with button row i, so both arrays must keep the same order.
     */
    private static final int[] expTextIds = {
            R.id.beginTextView, R.id.prevTextView, R.id.nextTextView, R.id.endTextView,
            R.id.flipTextView, R.id.resetTextView, R.id.timerTextView, R.id.drawTextView,
            R.id.resignTextView, R.id.takebackTextView
    };

    private int[][] graphicBtnIds;

    private GraphicBtnMng graphicBtnMng = null;

    private boolean belowMode = false;

    /**
     * Holds one state per ControlBtnType, indexed by ordinal. Only the types listed in btnIds have
     * a button whose view this state changes.
     */
    private final BtnState[] activeBtns = new BtnState[ControlBtnType.values().length];
    public boolean isBelowMode() {
        return belowMode;
    }

    /**
     * visibleBtnCnt is recomputed on every updateStatus. noticedVisibleBtnCnt is the count that
     * was last announced as a size change.
     */
    private int visibleBtnCnt = 0;
    private int noticedVisibleBtnCnt = 0;

    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        belowMode = (Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.CONTROL_BELLOW);

        mainView = inflater.inflate(belowMode ? R.layout.frag_controller : R.layout.frag_controller_side, container, false);

        graphicBtnIds = btnIds;
        if (ValueMng.getInstance().dpHeight > 700) graphicBtnIds = btnIds_large;
        graphicBtnMng = new GraphicBtnMng(this, graphicBtnIds, mainView, true);

        View dumpView = mainView.findViewById(R.id.controlBarDumpView);
        dumpView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A size change is announced only once per new count. For example, if updateStatus
                // goes from 4 to 6 visible buttons, the next layout pass sends one
                // CONTROL_CHANGED_SIZE and stores 6, and later passes stay silent until the count
                // changes again. A count of 0 means updateStatus has not run yet.
                if ((visibleBtnCnt > 0) && (visibleBtnCnt != noticedVisibleBtnCnt)) {
                    Log.v("TONY", "ControlBarDumpView, onLayoutChange called");
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONTROL_CHANGED_SIZE);
                    noticedVisibleBtnCnt = visibleBtnCnt;
                }
            }
        });

        // Asks for a layout pass so that the dump view's listener gets a chance to run.
        mainView.requestLayout();
    }

    public void guiReady() {
        updateStatus();
    }

    /**
     * The id must belong to an ImageButton in this fragment's layout, or the cast fails.
     */
    public ImageButton getButtonById(int id) {
        return (ImageButton) mainView.findViewById(id);
    }

    @Override
    public void buttonClicked(View btn, int tag) {
        // The click tag is passed on unchanged as the CONTROL event's value, and
        // ControlBtnType.get can turn it back into a button type.
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONTROL, tag);
    }

    public void updateStatus() {
        // Every state is first reset to ACTIVE, so a type not assigned below, such as Flip, stays
        // active on each call.
        for (int i = 0; i < activeBtns.length; i++) activeBtns[i] = BtnState.ACTIVE;

        GuiDualBoard guiDualBoard = ChessMng.getInstance().gameMng.guiDualBoard;
        IBoard guiBoard = guiDualBoard.getGuiBoard();
        IBoard board = guiDualBoard.getBoard();
        // guiSz is the number of moves shown on the display board and sz the number in the real
        // game. With guiSz 3 and sz 5, all four navigation buttons are active. With guiSz 5 and sz
        // 5, Next and End are greyed. With both 0, all four are greyed.
        int guiSz = guiBoard.getHistMoveList().size();
        int sz = board.getHistMoveList().size();

        activeBtns[ControlBtnType.Begin.ordinal()] = (guiSz > 0) ? BtnState.ACTIVE : BtnState.DEACTIVE;
        activeBtns[ControlBtnType.Prev.ordinal()] = (guiSz > 0) ? BtnState.ACTIVE : BtnState.DEACTIVE;
        activeBtns[ControlBtnType.Next.ordinal()] = (guiSz < sz) ? BtnState.ACTIVE : BtnState.DEACTIVE;
        activeBtns[ControlBtnType.End.ordinal()] = (guiSz < sz) ? BtnState.ACTIVE : BtnState.DEACTIVE;

        // The online-game buttons are hidden by default and are shown only in the connected,
        // entered-game branch below.
        activeBtns[ControlBtnType.Reset.ordinal()] = BtnState.HIDEN;
        activeBtns[ControlBtnType.Timer.ordinal()] = BtnState.HIDEN;
        activeBtns[ControlBtnType.Draw.ordinal()] = BtnState.HIDEN;
        activeBtns[ControlBtnType.Resign.ordinal()] = BtnState.HIDEN;
        activeBtns[ControlBtnType.TakeBack.ordinal()] = BtnState.HIDEN;

        ClientGame<?> game = AndroidGameMng.getInstance().openingGame;
        if ((game != null) && ChessMng.getInstance().isConnected() && AndroidGameMng.getInstance().amIEntering()) {
            if (ChessMng.getInstance().gameMng.amIPlaying()) {
                activeBtns[ControlBtnType.Draw.ordinal()] = BtnState.ACTIVE;
                activeBtns[ControlBtnType.Resign.ordinal()] = BtnState.ACTIVE;
                // Take-back is greyed until the game has at least one move.
                activeBtns[ControlBtnType.TakeBack.ordinal()] = (sz > 0) ? BtnState.ACTIVE : BtnState.DEACTIVE;

                // The draw-offer flag is read from AndroidGameMng's board rather than the ChessMng
                // board used for the counts above.
                board = AndroidGameMng.getInstance().guiDualBoard.getBoard();
                boolean offering = (board != null) && board.isDrawOffering();

                View drawBtn = mainView.findViewById(R.id.drawBtn);
                // A white rounded border marks a pending draw offer, and resource 0 removes the
                // background.
                drawBtn.setBackgroundResource(offering ? R.drawable.roundcornerborder_white : 0);
            } else {
                // For a spectator, Reset is active only in a non-ladder game that either still has
                // a free seat or whose white player is the user.
                activeBtns[ControlBtnType.Reset.ordinal()] =
                        (game != null && !game.isLadder() &&
                                (!game.isFull() || ChessMng.getInstance().gameMng.me.sameId(game.getPlaying(Side.WHITE))))
                                ? BtnState.ACTIVE : BtnState.DEACTIVE;

                // Timer stays hidden unless the game is free or clan and not public. It is then
                // greyed only when the game is full and the user is not playing white.
                if ((game.isFree() || game.isClan()) && !game.isPublic()) {
                    activeBtns[ControlBtnType.Timer.ordinal()] = (game.isFull() && !ChessMng.getInstance().gameMng.me.sameId(game.getPlaying(Side.WHITE)))
                            ? BtnState.DEACTIVE : BtnState.ACTIVE;
                }
            }
        }

        visibleBtnCnt = 0;
        for (int i = 0; i < btnIds.length; i++) {
            ImageButton btn = (ImageButton) mainView.findViewById(btnIds[i][0]);
            View text = mainView.findViewById(expTextIds[i]);
            // The state is looked up through the row's type column rather than by i, because
            // btnIds does not follow the enum order.
            BtnState state = activeBtns[btnIds[i][3]];

            switch (state) {
                case ACTIVE:
                    btn.setVisibility(View.VISIBLE);
                    btn.setClickable(true);
                    text.setVisibility(View.VISIBLE);
                    visibleBtnCnt++;
                    break;
                case DEACTIVE:
                    btn.setVisibility(View.VISIBLE);
                    btn.setClickable(false);
                    text.setVisibility(View.VISIBLE);
                    visibleBtnCnt++;
                    break;
                // GONE also frees the button's space, which is why hidden buttons are not counted
                // toward the bar's size.
                case HIDEN:
                    btn.setVisibility(View.GONE);
                    btn.setClickable(false);
                    text.setVisibility(View.GONE);
                    break;
            }
        }

        graphicBtnMng.updateEnabledStates();
    }

    @Override
    public boolean processEvent(InternalEvent event) {
        // Only events that can change the move lists or the draw offer refresh the buttons. Every
        // event, handled or not, returns true.
        switch (event.eventType) {
            case UPDATE_BOARD:
            case MADE_MOVE:
            case TOOKBACK:
            case REFUSE_MOVE:
            case DRAW_OFFERING:
                updateStatus();
                break;
        }
        return true;
    }
}
