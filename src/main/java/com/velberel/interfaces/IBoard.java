/*
 * Declares the contract of a turn-based board game: cells addressed by integer position, sides and
 * check, legal move generation and validation, making and taking back moves recorded as HistMove
 * entries, hash keys with loop counts, draw offers, and FEN, diagram, move-string and PGN text.
 * GuiDualBoard holds two IBoard instances, a real one and a GUI one, and keeps them in step
 * through getStartFen, getHistMoveList, makeMove, clone and takeBack.
 */
package com.velberel.interfaces;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;

import java.util.ArrayList;

/**
 *
 * <h2>Purpose</h2>
 * <p>This interface defines behavior of a board game.</p>
 *
 */

public interface IBoard extends IIsValid, IJSon {

public static enum RejectdMoveReason{None, Disconnected, Watching, NotInTurn, GameNotFull, GameNotPlaying, Invalid, InCheck, Reviewing};

/**
 * Mutable holder, so the three-argument canMakeMove can hand a reason back to its caller alongside
 * its boolean result.
 */
public static class RejectdMoveReasonRef {
    public RejectdMoveReason rejectdMoveReason;
};

/**
 * Plain move data, the type that stringToMove returns.
 */
public static class Move {
    public int from;
    public int dest;
    public int promotion;
    public boolean ignored;
};


public static class HistMove {
	/**
	 * Distinct powers of two (1, 2, 4, 8), so several fit in one int: a capture that also promotes
	 * is 1|4 = 5, and (5 & MoveProperty_Castle) is 0.
	 */
	public static final int MoveProperty_Capture	= 1;
	public static final int MoveProperty_Castle	= 1<<1;
	public static final int MoveProperty_Promotion	= 1<<2;
	public static final int MoveProperty_Enpasant	= 1<<3;
    public String moveString;

    public Object[] extraData;
    public int from;
    public int dest;
    public int movecell;
    public int capcell;
    public int promotion;
    public int property;
    
    public int moveProperty=0;
	
	
	public int nLoopLen;
	public boolean special;
	
	public long hashKey;
	public long timeInSecond;
	public boolean incheck;
	public String otherMoveString;
	public int noCapLen;

	
	/**
	 * Stamps the move with the current time in whole seconds, System.currentTimeMillis()/1000,
	 * then delegates to the full constructor.
	 */
	public HistMove(int from, int dest, int movecell, int capcell, int promotion, int property, long hashKey) {
	    this(from, dest, movecell, capcell, promotion, property, System.currentTimeMillis()/1000, hashKey);
	}
	
	/**
	 * Leaves moveString and extraData null and incheck and special false; nLoopLen, noCapLen and
	 * otherMoveString keep their Java defaults (0 or null), and moveProperty keeps its initialiser
	 * 0.
	 */
	public HistMove(int from, int dest, int movecell, int capcell, int promotion, int property, long timeInSecond, long hashKey) {
	    this.from= from;
	    this.dest= dest;
	    this.movecell=movecell;
	    this.capcell=capcell;   
	    this.promotion= promotion;
	    this.property=property;  
	    this.hashKey= hashKey;
	    this.timeInSecond= timeInSecond;
	    incheck= false;
	    special= false;
	    extraData=null;
	    moveString= null; 
	}
	
	/**
	 * Compares only from, dest, movecell, capcell, property and hashKey, so promotion, time,
	 * strings and extra data may differ between equal moves. A null argument throws
	 * NullPointerException. GuiDualBoard.updateGuiBoard walks both histories with this check to
	 * choose between replaying one move and cloning the whole board.
	 */
	public boolean isEqual(HistMove histMove) {
	    return from==histMove.from&&dest==histMove.dest&&movecell==histMove.movecell&&
			capcell==histMove.capcell&&property==histMove.property&&hashKey==histMove.hashKey;
	}
}

public boolean isIncheck(Side side);
public Side getSide(); 

public int findKing(Side side);

public boolean setCell(int pos, int cell); 

public int getPureByCell(int cell);
public int getCellPureByPos(int pos);
public Side getCellSide(int pos);
public boolean isPositionValid(int pos);
public boolean isPositionEmpty(int pos);
public int getColCount();
public int getBoardPropertyInt();

public Side sideDrawOffering();
public boolean isDrawOffering();
public void setDrawOffering(int moveAt); 
public void setDrawOffering(Side side);
public long getHashKey();
public void setHashKey (long hashKey); 
public void calHashKey(); 
public void updateHashKey(int pos, int pure, Side side);
public void updateHashKeyBeforeMoving (int from, int dest); 

public ArrayList<Integer> genLegalMoves(Side side);
public ArrayList<HistMove> getHistMoveList();
public HistMove getLastHistMove();

public String getBoardDiagram();
public String getCurrentBoardFen();
public String getOriginalFenString();
public String getMoveString(HistMove histMove);
public String getMoveNotation(HistMove histMove);

public String createPgnString(String programName, String whitePlayerName, String blackPlayerName, String gameTimerString, String resultString,
	String endString);

public Side getSideByCell(int cell);
public int getCell(int pos);
public int getEmptyCell();
public int size();
public int getPieceTypeCount();

public void setStartFen(String boardFen);
public String getStartFen();
public void resetDrawOffers();
public boolean isOrigin();

public int[] getCells();

/**
 * GuiDualBoard calls this on the GUI board, passing the real board, when the start FENs differ or
 * the move histories diverge.
 */
public boolean clone(IBoard board);

public void reset(String boardFen);
public void reset();
public boolean makeMove(int from, int dest, int promotion);
public boolean makeMove(int from, int dest, int promotion, int property); 
public boolean makeMove(HistMove histMove);
public boolean makeMoveAndCreateMoveString(int from, int dest, int promotion);

public boolean takeBack();
public boolean takeBack(HistMove histMoveTobeDeleted);

public boolean canMakeMove(int move);
public boolean refuseMakeMove(int move);

public GameResult checkGameOver();
public GameResultReason checkGameOverReason();
public boolean canMakeMove(int from, int dest);
public boolean canMakeMove(int from, int dest, IBoard.RejectdMoveReasonRef rejectdMoveReasonRef);
public Move stringToMove(String moveString);

public int loopCount();

public int loopCount(long hashKey);

public boolean isMoveValid(int move);
public boolean isMoveValid (int from, int dest);




}
