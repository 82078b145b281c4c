/*
 * Builds and manages the Chinese chess board view on top of the shared BoardFragment: a 9-column,
 * 10-row board whose piece images are each drawn from a piece-background bitmap with the piece
 * picture painted over it. createPiece builds those composites and caches them per side and piece
 * in a static map that all instances share; getFullPieceImage reads from the same cache. The three
 * move handlers (user, server and server refusal) each take the board lock first and reset the
 * touch selection. completeMakeMoveGui ends a move by restoring marks, setting the touch mode back
 * to NONE and unlocking.
 */
package com.velberel.boardfrag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.velberel.cox.R;
import com.velberel.element.board.Side;
import com.velberel.interfaces.IBoard;
import com.velberel.xq.chess.XqBoard;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.SoundMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description XQ board fragment.
 */
public class XqBoardFragment extends BoardFragment
{
    /**
     * Indexed as [piece style][side][piece kind]: four styles, each with two rows of seven
     * drawables; the style index comes from the STYLE_PIECE preference.
     */
    private static final int[][][] chessPieceResourceIds = {
    		{{R.drawable.beiwk, R.drawable.beiwr, R.drawable.beiwc, R.drawable.beiwn, R.drawable.beiwe, R.drawable.beiwa, R.drawable.beiwp}, 
    		 {R.drawable.beibk, R.drawable.beibr, R.drawable.beibc, R.drawable.beibn, R.drawable.beibe, R.drawable.beiba, R.drawable.beibp}}, 
    		 
            {{R.drawable.commwk, R.drawable.commwr, R.drawable.commwc, R.drawable.commwn, R.drawable.commwe, R.drawable.commwa, R.drawable.commwp}, 
    		 {R.drawable.commbk, R.drawable.commbr, R.drawable.commbc, R.drawable.commbn, R.drawable.commbe, R.drawable.commba, R.drawable.commbp}},

            {{R.drawable.grapwk, R.drawable.grapwr, R.drawable.grapwc, R.drawable.grapwn, R.drawable.grapwe, R.drawable.grapwa, R.drawable.grapwp}, 
             {R.drawable.grapbk, R.drawable.grapbr, R.drawable.grapbc, R.drawable.grapbn, R.drawable.grapbe, R.drawable.grapba, R.drawable.grapbp}},

             {{R.drawable.westernwk, R.drawable.westernwr, R.drawable.westernwc, R.drawable.westernwn, R.drawable.westernwe, R.drawable.westernwa, R.drawable.westernwp}, 
              {R.drawable.westernbk, R.drawable.westernbr, R.drawable.westernbc, R.drawable.westernbn, R.drawable.westernbe, R.drawable.westernba, R.drawable.westernbp}}
    };

    /**
     * piece background resources.
     */
    private static final int[] pieceBkIds =
        {
			R.drawable.pbkwood2, R.drawable.pbkwood3, R.drawable.pbksimp, R.drawable.pbkstone, R.drawable.pbkwater, R.drawable.pbkblueball, R.drawable.pbkgreenball
    	};

    /**
     * @Description Constructor.
     *
     * @param forMainBoard For main board.
     */
    public XqBoardFragment(boolean forMainBoard)
    {
        super(forMainBoard);
        // The table is handed to the inherited pieceResourceIds field, and the board size is fixed
        // at 9 columns by 10 rows.
        pieceResourceIds = chessPieceResourceIds;
        boardColNum = 9;
        boardRowNum = 10;
    }

    /**
     * For the framework, which rebuilds fragments after a recreation; BoardPaneFragment then puts
     * a fresh main board in place.
     */
    public XqBoardFragment()
    {
        this(true);
    }
    
    /**
     * 用第二个位图覆盖第一个位图，并以Bitmap形式输出
     * 
     * @param bmp1
     * @param bmp2
     * @return 输出的Bitmap
     */
    private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
    {
        // The result takes bmp1's size and config, so bmp2 is drawn at the top-left corner and
        // anything of it beyond bmp1's bounds is clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        
        return bmOverlay;
    }


    /**
     * These hold the preference values the cache was last built for; -1 is not a style value, so
     * the first call always clears the cache.
     */
    private static Integer pieceStyleIdx = -1;
    private static Integer pieceBkIdx = -1;

    /**
     * The cache is static, so every board fragment reuses the same composite bitmaps until a piece
     * preference changes.
     */
    private static Map<Integer, Bitmap> bmCacheMap = new HashMap<Integer, Bitmap>();

    @Override
    protected ImageView createPiece(int pure, Side side)
    {
        Integer styleIdx = (Integer)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.STYLE_PIECE);
        Integer bkIdx = (Integer)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.STYLE_PIECE_BK);

        // A change to either the piece style or the piece background drops every cached composite,
        // since both are baked into each bitmap.
        if (styleIdx != pieceStyleIdx || pieceBkIdx != bkIdx)
        {
            pieceStyleIdx = styleIdx;
            pieceBkIdx = bkIdx;
            bmCacheMap.clear();
        }

        Bitmap bm;
        // The key packs the side into the bits above the low eight; for example side ordinal 1
        // with pure 3 gives 256 | 3 = 259. Keys stay distinct only while pure is below 256.
        Integer key = (side.ordinal() << 8) | pure;
        if (bmCacheMap.containsKey(key))
        {
            bm = bmCacheMap.get(key);
        }
        else
        {
            int imgId = this.getPieceImageResource(pure, side);
            Bitmap pieceImage = BitmapFactory.decodeResource(getResources(), imgId);
            // bkIdx indexes pieceBkIds directly, so the STYLE_PIECE_BK preference must lie in 0..6.
            Bitmap bkPieceImage = BitmapFactory.decodeResource(getResources(), pieceBkIds[bkIdx]);
            // The background goes underneath and the piece on top, and the composite takes the
            // background image's size.
            bm = overlay(bkPieceImage, pieceImage);

            bmCacheMap.put(key, bm);
        }

        // Every call builds a new ImageView, even when the bitmap came from the cache.
        return createImageView(-1, bm);
    }
    
    @Override
    public Bitmap getFullPieceImage(int pure, Side side)
    {
       // Returns null unless createPiece has already cached this side and piece under the current
       // preferences.
       Integer key = (side.ordinal() << 8) | pure;
       return bmCacheMap.containsKey(key) ? bmCacheMap.get(key) : null;
    }
    
    @Override
	protected void userMakesMove(int from, int dest, BoardFragment.IMakeCallback callback)
	{
		// The lock is held for the whole check-and-make sequence and released right after the
		// callback in both branches.
		lock();

        // Maybe a mark exists.
        storeSelectingMark(false);

        putDraggingPieceBack();
        previosSelectedPos = -1;
        selectedPos = -1;
        showSelectingMark();

        boolean made;
        IBoard.RejectdMoveReasonRef rejectdMoveReasonRef = new IBoard.RejectdMoveReasonRef();
        // The reason starts as Invalid; when not connected, canMakeMove is never reached, so the
        // callback receives Invalid.
        rejectdMoveReasonRef.rejectdMoveReason = IBoard.RejectdMoveReason.Invalid;
        IBoard board = getGuiDualBoard().getBoard();

        if (ChessMng.getInstance().isConnected() && board.canMakeMove(from, dest, rejectdMoveReasonRef))
        {
            // The move can still fail here after canMakeMove accepted it, so made is what gets
            // reported.
            made = userMakeThatMove(from, dest, 0);
            callback.afterMake(made, rejectdMoveReasonRef);
            unlock();
        }
        else
        {
            // The callback runs exactly once per call, here with made = false and whatever reason
            // canMakeMove set.
            callback.afterMake(false, rejectdMoveReasonRef);
            unlock();
        }
	}

	/**
     * Server makes move.
     *
     * @param move move
     *
     * @return True if the move was made.
     */
    @Override
    protected boolean serverMakeMove(int move)
    {
        lock();
        // INTERPROCESS marks a move coming from the server; outside the echo branch this method
        // neither unlocks nor resets the mode, and completeMakeMoveGui below does both.
        mode = TouchMode.INTERPROCESS;
        putDraggingPieceBack();
        storeSelectingMark(true);
        previosSelectedPos = -1;
        selectedPos = -1;
        showSelectingMark();
        int from = XqBoard.getFrom(move);
        int dest = XqBoard.getDest(move);
        // The promotion is always 0 here.
        int promotion = 0;
        moveInAdvanceTime = -1;

        // When two phones, if I'm in the game and move come from him, I did
        // this move before, so I ignore it.
        if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().openingGame != null
                && AndroidGameMng.getInstance().openingGame.isUserEnter(AndroidGameMng.getInstance().me))
        {
            IBoard board = getGuiDualBoard().getBoard();
            IBoard.HistMove histMove = board.getLastHistMove();
            // An echo matches on from and dest only. It still raises MADE_MOVE and returns true,
            // but the piece is not moved a second time; the board is freed for touches again.
            if (histMove != null && histMove.from == from && histMove.dest == dest)
            {
                mode = TouchMode.NONE;
                unlock();
                InternalEventMng.getInstance().propagada(InternalEvent.EventType.MADE_MOVE);
                return true;
            }
        }

        // Only a move that was actually made raises MADE_MOVE; on failure the method returns false
        // with no event.
        boolean made = makeMoveCore(from, dest, promotion, MakeMoveType.Computer);
        if (made)
        {
            InternalEventMng.getInstance().propagada(InternalEvent.EventType.MADE_MOVE);
        }

        return made;
    }
    

    /**
	 * Respond to server's move reject.
	 *
	 * @param move
	 *            move
	 */
	@Override
	protected boolean serverRefusesMove(int move)
	{
	    boolean undone;
	    
		// The method takes the lock but does not release it; the undo is done by rejectLastMove.
		lock();
        putDraggingPieceBack();

		int from = XqBoard.getFrom(move);
		int dest = XqBoard.getDest(move);

		// The error sound plays only when the last move matching from and dest was taken back, and
		// that outcome is what the method returns.
		if (rejectLastMove(from, dest))
		{
			SoundMng.getInstance().playSound(SoundMng.TheSound.ERROR);
			undone = true;
		}
		else
		{
			undone = false;
		}

		return undone;
	}
	
	/**
     * Complete make move in GUI, after do it in board.
     */
    @Override
    protected void completeMakeMoveGui(IBoard.HistMove histMove, ImageView capPiece, MakeMoveType makeMoveType)
    {
        makeMoveSound(histMove, makeMoveType);

        // Remove capture piece;
        int from = (makeMoveType == BoardFragment.MakeMoveType.Takeback) ? histMove.dest : histMove.from;
        // On a takeback the history move runs backwards, so the piece now stands on histMove.dest;
        // from is therefore taken from dest and dest from from.
        int dest = (makeMoveType == BoardFragment.MakeMoveType.Takeback) ? histMove.from : histMove.dest;
        removePiece(capPiece);

        // The piece on the origin square may be absent, hence the null check before making it
        // visible again.
        if (pieceArray[from] != null)
        {
            pieceArray[from].setVisibility(View.VISIBLE);
        }

        showMoveMarks(true);
        showIncheckMark();
        restoreSelectingMark();

        // This ends any INTERPROCESS move started by serverMakeMove and frees the board for
        // touches.
        mode = TouchMode.NONE;

        unlock();
    }
}
