/*
 * Shows the current board position as FEN and a given PGN text in two editable fields, with three
 * buttons that copy the FEN text, the PGN text or a picture of the board. GraphicBtnMng wires the
 * buttons from btnIds and routes presses to buttonClicked, which picks the action by the pressed
 * view's id. Touching the dialog background hides the soft keyboard.
 */
package com.norleto.chessandroidlib.popups.dialogs.maillog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.boardfrag.BoardPaneFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

public class DialogPgn extends DialogBaseTabFrag implements IButtonClick {
    enum CopyType { Fen, Pgn, Img };
    /**
     * Each row holds a button view id, two drawables and the ordinal of the matching CopyType.
     */
    private static final int[][] btnIds = new int[][]{
        {R.id.copyFenBtn,  R.drawable.copyfen,  R.drawable.copyfen_d,  CopyType.Fen.ordinal()},
        {R.id.copyPgnBtn,  R.drawable.copypgn,  R.drawable.copypgn_d,  CopyType.Pgn.ordinal()},
        {R.id.copyImgBtn,  R.drawable.copyimg,  R.drawable.copyimg_d,  CopyType.Img.ordinal()}
    };
    private GraphicBtnMng graphicBtnMng = null;

    private String pgnString;

    public DialogPgn(String pgnString) {
        this.pgnString = pgnString;
    }

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.dialog_pgn, container, false);

        graphicBtnMng = new GraphicBtnMng(this, btnIds, mainView, true);

        EditText fenEditText = (EditText)mainView.findViewById(R.id.fenEditText);
        EditText pgnEditText = (EditText)mainView.findViewById(R.id.pgnEditText);

        // The FEN is read from the board once, when the view is built, so later moves do not
        // update this field.
        fenEditText.setText(ChessMng.getInstance().gameMng.guiDualBoard.getGuiBoard().getCurrentBoardFen());
        pgnEditText.setText(pgnString);

        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                BasicActivity.hideKeyboard();
                // Returning false leaves the touch unconsumed, so the view's normal handling still
                // runs after the keyboard is hidden.
                return false;
            }
        });
    }

    @Override
    public String getName() {
        return "PGN";
    }

    @Override
    public void buttonClicked(View btn, int tag) {
        int id = btn.getId();

        if (id == R.id.copyFenBtn) {
            // The copy takes the field's current text, so any edits the user made in the field are
            // copied instead of the original string.
            EditText fenEditText = (EditText)mainView.findViewById(R.id.fenEditText);
            BasicActivity.getInstance().copyToClipboard(fenEditText.getText().toString());
        }
        else if (id == R.id.copyPgnBtn) {
            EditText pgnEditText = (EditText)mainView.findViewById(R.id.pgnEditText);
            BasicActivity.getInstance().copyToClipboard(pgnEditText.getText().toString());
        }
        else if (id == R.id.copyImgBtn) {
            System.out.println("Copy image into clipboard");
            // The board picture comes from the fragment registered under
            // BoardPaneFragment.TAG_BOARD_FRAG, so it shows whatever that fragment is drawing at
            // the time of the press.
            BoardFragment boardFragment = (BoardFragment)BasicActivity.getInstance().getFragmentManager().findFragmentByTag(BoardPaneFragment.TAG_BOARD_FRAG);

            BasicActivity.getInstance().copyToClipboard(boardFragment.getCurrentBoardBitmap());
        }
    }
}
