package com.velberel.gui.panel.board;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.interfaces.IBoard;
import com.velberel.interfaces.IGuiDualBoard;

/**
 *
 * <h2>Purpose</h2>
 * <p>Dual board: 
 *  - One board (real board) which receive move and manage itself.
 *  - One board (gui board) is used for playing by Gui.
 *  The two boards communicate with each others to ensure sync needed.</p>
 *
 * <h2>Interface usage</h2>
 * <p>This class use interface to build a relationship with and from other components</p>
 * <h3>Depends on </h3>
 * <p>IBoard</p>
 *
 */

public class GuiDualBoard implements IGuiDualBoard {
    /**
     * Holds the moves as received; updateGuiBoard and the review methods only read from it.
     */
    protected IBoard board;
    /**
     * The position the GUI shows and steps through; review methods can leave it behind board.
     */
    protected IBoard guiBoard;

    @Override
    public void setGuiBoard(IBoard board) {
	this.guiBoard= board;
    }

    
    
    public IBoard getGuiBoard() {
	return guiBoard;
    }

    @Override
    public void setBoard(IBoard board) {
	this.board= board;
    }

    @Override
    public IBoard getBoard() {
	return this.board;
    }

    /**
     * clone real board to gui board
     */
    @Override
    public void cloneToGuiBoard() {
	// The copy runs from the real board into the gui board, never the other way.
	guiBoard.clone(board);
    };

    /**
     * update changes of real board to gui board
     */
    @Override
    public void updateGuiBoard() {
	// With either board unset there is nothing to sync, so return quietly.
	if (board == null || guiBoard == null)
	    return;
	else {
	    // A clone is needed when start positions differ, a shared move differs, or guiBoard has
	    // more moves than board.
	    boolean needClone= false;
	    // checking move list from start of both boards, in case there is any difference between
	    if (!java.util.Objects.equals(guiBoard.getStartFen(), board.getStartFen()))
		needClone= true;
	    else {
		// check the difference of mutual-existed moves
		if (guiBoard.size()<=board.size()) {
		    // Every gui move must equal the board move at the same index; one mismatch forces a
		    // full clone.
		    for (int i= 0; i<guiBoard.size(); i++) {
			IBoard.HistMove guiMove= guiBoard.getHistMoveList().get(i);
			IBoard.HistMove boardMove= board.getHistMoveList().get(i);
			// if there is a different, clone the real board and exit route
			if (!guiMove.isEqual(boardMove)) {
			    needClone= true;
			    break;
			}
		    }
		    // if the different is that real board has one move out "more"
		    // then call makeMove in gui board and no clone is needed
		    if (!needClone&&(guiBoard.size()+1==board.size())) {
			// Exactly one move behind, e.g. 5 gui moves against 6: replay move index 5 instead of
			// cloning. Two or more behind with a matching prefix leaves guiBoard as it is.
			IBoard.HistMove boardMove= board.getHistMoveList().get(board.size()-1);
			guiBoard.makeMove(boardMove.from, boardMove.dest, boardMove.property);
		    }
		} else
		    needClone= true;
	    }

	    if (needClone)
		guiBoard.clone(board);
	}
    }

    /**
     * Navigation
     */

    @Override
    public void reviewFirstMove() {
	// Relies on takeBack shortening the history on each call; otherwise this loop never ends.
	while (guiBoard.getHistMoveList().size()>0)
	    reviewPreviousMove();
    }

    @Override
    public void reviewLastMove() {
	// Stops once both histories have the same length.
	while (guiBoard.getHistMoveList().size()<board.getHistMoveList().size())
	    reviewNextMove();
    }

    @Override
    public void reviewNextMove() {
	if (guiBoard.getHistMoveList().size()<board.getHistMoveList().size()) {
	    // The next move to show sits at the index equal to guiBoard's history length: 3 shown
	    // moves means board move 3.
	    IBoard.HistMove histMove= board.getHistMoveList().get(guiBoard.getHistMoveList().size());
	    guiBoard.makeMove(histMove.from, histMove.dest, histMove.property);
	}
    }

    @Override
    public void reviewPreviousMove() {
	guiBoard.takeBack();
    }

    /**
     * Delegate
     */

    public String getOriginalFenString() {
	return guiBoard.getOriginalFenString();
    }

    public String getCurrentBoardFen() {
	return guiBoard.getCurrentBoardFen();
    }

    public void reset(String fen) {
	// Both boards reset from the same FEN so they start in sync.
	board.reset(fen);
	guiBoard.reset(fen);
    }
    
    
    /**
     * The result is judged on the real board, not on the position under review.
     */
    public GameResult checkGameOver() {
	return board.checkGameOver();
    }

    /**
     * Cell queries read guiBoard, so they reflect the displayed position.
     */
    public int getEmptyCell() {
	return guiBoard.getEmptyCell();
    }

    public Side getCellSide(int pos) {
	return guiBoard.getCellSide(pos);
    }
    
    
}
