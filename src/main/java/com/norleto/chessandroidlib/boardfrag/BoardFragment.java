/*
 * Draws a board game as stacked ImageViews in a FrameLayout and turns touches into piece drags,
 * board panning or pinch scaling. Moves are then handed on to the game manager and the server. The
 * GuiDualBoard holds two IBoards: getBoard() keeps the full move history and getGuiBoard() keeps
 * the position on screen. When their history sizes differ, the user is reviewing and may not move.
 * pieceArray maps each cell index to the view drawn there; createAllPieces and makeMoveGui keep it
 * matched to the GUI board. The mode field gates touches, and INTERPROCESS holds the board closed
 * while a move is pending.
 */
package com.norleto.chessandroidlib.boardfrag;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.GameStatus;
import com.velberel.gui.panel.board.GuiDualBoard;
import com.velberel.interfaces.IBoard;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.SoundMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.components.Arrow;
import com.norleto.chessandroidlib.components.ControlBarFragment;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;
import com.norleto.chessandroidlib.popups.PopupSpendCoins;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for a board screen. Touch input runs through onTouch, touchPieceBegan and
 * touchPieceEnded, then userMakesMove, makeMoveCore, makeMoveGui and completeMakeMoveGui. The
 * static boardRowNum, boardColNum and pieceResourceIds must be set before any drawing, because
 * every index conversion divides by boardColNum and every piece image is looked up in that table.
 * init must run before guiReady, and guiReady must run once views are measured, because cell sizes
 * come from a measured sample view.
 */
public abstract class BoardFragment<B extends Board> extends BasicFragment {
    /**
     * Side in pixels of the square move-hint balls; locateImageView centres them in a cell even
     * when they are larger than the cell.
     */
    protected static final int GuiPieceWidth = 150;
    /**
     * Shared by all instances; a cell index is row * boardColNum + col, counted from the top-left
     * of an unflipped board.
     */
    protected static int boardRowNum, boardColNum;

    /**
     * Set by the first instance whose init runs; later instances never replace it.
     */
    private static BoardFragment mainInstance = null;
    public static BoardFragment getInstance() {
        return mainInstance;
    }

    /**
     * Chooses the behaviour of makeMoveGui and makeMoveSound: Takeback plays a move in reverse,
     * Human places the piece at once without animation, and only Human and Computer moves play a
     * sound.
     */
    public enum MakeMoveType {
        Human, Computer, Takeback, Review,
    }

    /**
     * Indexed by RejectdMoveReason ordinal, so the order of these ids must follow the enum's
     * declaration order, and a new enum constant needs a matching entry here.
     */
    public static int[] rejectdMoveReasonStringIds  = { R.string.none, R.string.cannot_makemove_disc,
            R.string.cannot_makemove_watching, R.string.cannot_makemove_turn, R.string.cannot_makemove_not_full,
            R.string.cannot_makemove_need_reset, R.string.cannot_makemove_invalid, R.string.cannot_makemove_incheck,
            R.string.cannot_makemove_reviewing};
    /**
     * Turns a rejection reason into localized text through the ordinal lookup in
     * rejectdMoveReasonStringIds.
     */
    public static String getRejectdMoveReasonString(IBoard.RejectdMoveReason rejectdMoveReason) {
        return BasicActivity.getInstance().getResources().getString(rejectdMoveReasonStringIds[rejectdMoveReason.ordinal()]);
    }

    private boolean           bMainBoard = false;
    /**
     * bMainBoard decides which arrow container init fills with this board's Arrow fragment.
     */
    public BoardFragment(boolean bMainBoard) {
        this.bMainBoard = bMainBoard;
    }

    protected FrameLayout     frameLayout  = null;
    /**
     * Cell of the piece picked up during the current press, or -1; touchPieceEnded resets it to -1
     * once the release is handled.
     */
    protected int             selectedPos  = -1;

    /**
     * Pixel offset of cell 0 from the view origin; guiReady sets both offsets to the board margin.
     */
    protected float           startX       = 0;
    protected float           startY       = 0;
    /**
     * When true, cell i is drawn at the mirrored index boardColNum*boardRowNum - i - 1, so the
     * board appears turned half a circle.
     */
    protected boolean         flip         = false;
    protected GuiDualBoard    guiDualBoard_   = null;
    /**
     * Uses the explicitly set dual board if there is one, otherwise falls back to the game
     * manager's board; returns null when neither exists.
     */
    public GuiDualBoard getGuiDualBoard() {
        if (guiDualBoard_ == null && AndroidGameMng.getInstance() != null) {
            return AndroidGameMng.getInstance().guiDualBoard;
        }
        return guiDualBoard_;
    }
    public void setGuiDualBoard(GuiDualBoard guiDualBoard) {
        guiDualBoard_ = guiDualBoard;
    }
    private Arrow            arrow             = null;
    protected ImageView      fromImageView     = null;
    protected ImageView      destImageView     = null;
    protected ImageView      selectionImageView = null;
    protected ImageView      incheckImageView  = null;
    /**
     * One slot per board cell, holding that cell's piece view or null for an empty cell; it is
     * allocated on the first createAllPieces call.
     */
    protected ImageView[]    pieceArray  = null;
    /**
     * Pool of hint-ball views reused between drags: index 0 is the yellow ball on the dragged
     * piece's cell and the rest are green destination balls.
     */
    protected List<ImageView>      guiList         = new ArrayList<>();
    protected FrameLayout.LayoutParams    imageParams = null;
    /**
     * Sample cell image whose measured size gives the cell size in guiReady; it is removed and
     * nulled there.
     */
    protected ImageView      tmpImageView      = null;

    /**
     * Decodes the full-size bitmap for a piece without adding any view to the layout.
     */
    public Bitmap getFullPieceImage(int pure, Side side) {
        int imgId = getPieceImageResource(pure, side);
        return BitmapFactory.decodeResource(getResources(), imgId);
    }

    protected TouchMode      mode         = TouchMode.NONE;
    /**
     * Finger spacing divided by the board scale at the second finger's press, so that current
     * spacing divided by oldDist gives an absolute scale. Example: at scale 1.0 with fingers 200
     * px apart, oldDist is 200; at 300 px apart the scale becomes 1.5.
     */
    protected float          oldDist      = 1.0f;       // Scaling
    /**
     * Raw screen point of the press; move events subtract it to get the drag distance.
     */
    protected PointF         startPointF        = new PointF();
    /**
     * View position at the press; a board drag adds the finger's travel to it.
     */
    protected PointF         startRootViewPointF = new PointF();
    /**
     * Cell whose piece is being dragged, or -1; putDraggingPieceBack clears it.
     */
    protected int            startDragPos = -1;
    /**
     * Bounds for the view's X and Y during a board drag, computed at each press.
     */
    float minX, maxX, minY, maxY;
    /**
     * Shared scratch array: ACTION_DOWN and ACTION_UP fill it with the board view's screen
     * position, and startDraggingPiece overwrites it with the drag layer's position, so that drag
     * coordinates are relative to whichever layout holds the piece.
     */
    private final int[]      locationOnScreen = new int[2];
    protected FrameLayout    moveGuiLayout = null;
    /**
     * Cell under the finger at the latest press; it may be invalid when the press lands off the
     * board.
     */
    protected int            beginPos     = 90;
    /**
     * True when the latest press started off the board.
     */
    protected boolean        moveOutOfBeginPos = false;
    /**
     * Selection saved by storeSelectingMark for restoreSelectingMark, or -1.
     */
    protected int            storeSelectedPos = -1;
    /**
     * Cell chosen by a tap that stays selected between presses, so that a later tap on another
     * cell can move that piece there; -1 means no selection.
     */
    protected int            previosSelectedPos = -1;
    /**
     * Time a human move was sent to the server; rejectLastMove sets it to -1.
     */
    protected long          moveInAdvanceTime;
    private int             moveInAdvanceFrom = 0;
    private int             moveInAdvanceDest = 0;
    private int             moveInAdvancePromotion = 0;

    private ImageView createImageView(int resourceId) {
        return createImageView(resourceId, null);
    }

    /**
     * A non-null bitmap takes priority over the resource id. Every view is appended to
     * frameLayout, so views created later draw on top.
     */
    protected ImageView createImageView(int resourceId, Bitmap bm) {
        ImageView imageView = new ImageView(mainView.getContext());
        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else {
            imageView.setImageResource(resourceId);
        }
        imageView.setLayoutParams(imageParams);
        frameLayout.addView(imageView);
        return imageView;
    }

    /**
     * Replaces the shared wrap-content params with a fixed GuiPieceWidth square.
     */
    private ImageView createGuiImageView(int resourceId) {
        ImageView imageView = createImageView(resourceId);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(GuiPieceWidth, GuiPieceWidth));
        return imageView;
    }

    /**
     * Inflates the layout and creates the shared imageParams before any createImageView call needs
     * them. It also puts an Arrow fragment into one of two containers. The lightwood sample is
     * added so that its measured size can become the cell size once guiReady runs.
     */
    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.board_frag, container, false);
        frameLayout = (FrameLayout) mainView.findViewById(R.id.boardFrameLayout);

        imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FragmentManager fragmentManager = getFragmentManager();
        arrow = new Arrow();
        fragmentManager.beginTransaction().replace(bMainBoard ? R.id.arrowFrameLayout0 : R.id.arrowFrameLayout1, arrow).commit();
        // For the main board the second container's id is changed, so a later lookup by
        // arrowFrameLayout1 no longer finds this view.
        if (bMainBoard) mainView.findViewById(R.id.arrowFrameLayout1).setId(111111);

        tmpImageView = createImageView(R.drawable.lightwood);
        if (mainInstance == null) mainInstance = this;
    }

    private static final float maxBoardScale = 2.0f;
    private static final float minBoardScale = 0.15f;

    /**
     * Runs once the layout is measured. The cell size must be read from the sample view before
     * createMarks, because mark bitmaps are cell-sized, and before createAllPieces, because pieces
     * are placed using cell sizes.
     */
    @Override
    public void guiReady() {
        ValueMng.cellWidth = tmpImageView.getWidth();
        ValueMng.cellHeight = tmpImageView.getHeight();
        startX = ValueMng.BoardMargin;
        startY = ValueMng.BoardMargin;

        // The sample view has served its purpose; removing it keeps it from covering the board.
        frameLayout.removeView(tmpImageView);
        tmpImageView = null;

        createMarks();
        createAllPieces();
        BoardBkView boardBkView = (BoardBkView) mainView.findViewById(R.id.boardBk);
        boardBkView.invalidate();
        // BOARD_READY tells listeners that pieces and marks now exist.
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.BOARD_READY);
    }

    /**
     * The marks are added before the pieces, so in the FrameLayout they are drawn beneath the
     * pieces.
     */
    private void createMarks() {
        fromImageView      = createMark(Color.GREEN);
        destImageView      = createMark(Color.GREEN);
        selectionImageView = createMark(Color.parseColor("#aaaaff"));
        incheckImageView   = createMark(Color.parseColor("#ffaaaa"));
    }

    /**
     * Half-transparent and hidden until showMark positions it on a valid cell.
     */
    private ImageView createMark(int color) {
        ImageView imageView = new ImageView(mainView.getContext());
        imageView.setImageBitmap(createMarkBitmap(color));
        imageView.setLayoutParams(imageParams);
        imageView.setAlpha(0.50f);
        imageView.setVisibility(View.INVISIBLE);
        frameLayout.addView(imageView);
        return imageView;
    }

    /**
     * Fills a cell-sized ARGB bitmap entirely with one colour.
     */
    protected Bitmap createMarkBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap((int)ValueMng.cellWidth,(int)ValueMng.cellHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        return bitmap;
    }

    protected ImageView createPiece(int pure, Side side) {
        int imgId = getPieceImageResource(pure, side);
        return createImageView(imgId);
    }

    /**
     * Static variant that reads the GUI board through ChessMng rather than through this fragment.
     */
    public static int getPieceImageResource(int cell) {
        IBoard board = ChessMng.getInstance().gameMng.guiDualBoard.getGuiBoard();
        int pure = board.getPureByCell(cell);
        Side side = board.getSideByCell(cell);
        return getPieceImageResource(pure, side);
    }

    /**
     * The STYLE_PIECE preference is clamped into the table's range before indexing. Example: with
     * 5 styles, a stored value of 7 becomes 4 and -1 becomes 0. The table is indexed by style,
     * then side ordinal, then piece code.
     */
    public static int getPieceImageResource(int pure, Side side) {
        // [styleIdx][side][pieceIdx]
        Integer styleIdx = (Integer) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.STYLE_PIECE);
        styleIdx = Math.max(0, Math.min(styleIdx, pieceResourceIds.length - 1));
        return pieceResourceIds[styleIdx][side.ordinal()][pure];
    }

    protected static int[][][] pieceResourceIds = null;

    // Pieces
    protected void removePiece(ImageView pieceView) {
        if (pieceView != null) {
            pieceView.setVisibility(View.GONE);
            frameLayout.removeView(pieceView);
        }
    }

    /**
     * Does nothing while no dual board exists. Otherwise every cell's old view is removed and a
     * new one is created from the GUI board, so each call fully rebuilds the pieces and leaves no
     * duplicates. The array is sized from the board's cell count only once.
     */
    protected void createAllPieces() {
        if (getGuiDualBoard() != null) {
            IBoard board = getGuiDualBoard().getGuiBoard();
            if (pieceArray == null) {
                pieceArray = new ImageView[board.getCells().length];
                for (int i = 0; i < board.getCells().length; i++) {
                    pieceArray[i] = null;
                }
            }

            for (int i = 0; i < board.getCells().length; i++) {
                if (pieceArray[i] != null) {
                    frameLayout.removeView(pieceArray[i]);
                    pieceArray[i] = null;
                }

                if (!board.isPositionEmpty(i)) {
                    int pure = board.getCellPureByPos(i);
                    Side side = board.getCellSide(i);
                    ImageView imageView = createPiece(pure, side);
                    locateImageView(imageView, i);
                    pieceArray[i] = imageView;
                }
            }
        }
    }

    /**
     * All pooled balls are hidden first, so calling this with false just clears them. With true,
     * the pool grows only when a drag has more destinations than before. Reused views are removed
     * and re-added to bring them above the pieces. Example: a piece with 3 legal targets uses pool
     * indices 0 to 3, and any other pooled views stay hidden.
     */
    protected void showMoveGuis(boolean show) {
        for (ImageView view : guiList) view.setVisibility(View.INVISIBLE);

        IBoard board = getGuiDualBoard().getGuiBoard();
        if (show) {
            if (board.isPositionValid(startDragPos)) {
                ImageView imageView = null;
                if (guiList.isEmpty()) {
                    imageView = createGuiImageView(R.drawable.ballyellow);
                    guiList.add(imageView);
                } else {
                    imageView = guiList.get(0);
                    frameLayout.removeView(imageView);
                    frameLayout.addView(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }
                locateImageView(imageView, GuiPieceWidth, GuiPieceWidth, startDragPos);

                // Legal moves are generated for the side to move, and only those starting at the
                // dragged cell get a ball, when the move target setting is on.
                ArrayList<Integer> moveList = board.genLegalMoves(board.getSide());
                boolean moveTarget = (Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.MOVETARGET);
                int ballIdx = 1;
                for (Integer move : moveList) {
                    if (moveTarget && Board.getFrom(move) == startDragPos) {
                        int dest = Board.getDest(move);
                        if (ballIdx >= guiList.size()) {
                            imageView = createGuiImageView(R.drawable.ballgreen);
                            guiList.add(imageView);
                        } else {
                            imageView = guiList.get(ballIdx);
                            frameLayout.removeView(imageView);
                            frameLayout.addView(imageView);
                            imageView.setVisibility(View.VISIBLE);
                        }
                        locateImageView(imageView, GuiPieceWidth, GuiPieceWidth, dest);
                        ballIdx++;
                    }
                }
            }
        }
    }

    /**
     * The MARKMOVE preference chooses the style: 0 shows nothing, 1 shows squares on the last
     * move's cells, and any higher value shows an arrow. With no last move, or with show false,
     * both styles are hidden.
     */
    protected void showMoveMarks(boolean show) {
        IBoard.HistMove lastHistMove = null;
        int markMode;
        // The assignments inside the condition only happen while the earlier tests pass, which is
        // why the else branch never reads lastHistMove.
        if (show && (markMode = (Integer)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.MARKMOVE)) > 0 &&
                (lastHistMove = getGuiDualBoard().getGuiBoard().getLastHistMove()) != null) {
            if (markMode == 1) {
                showMark(fromImageView, lastHistMove.from);
                showMark(destImageView, lastHistMove.dest);
                showArrow(-1, -1);
            } else {
                showArrow(lastHistMove.from, lastHistMove.dest);
                showMark(fromImageView, -1);
                showMark(destImageView, -1);
            }
        } else  {
            showArrow(-1, -1);
            showMark(fromImageView, -1);
            showMark(destImageView, -1);
        }
    }

    /**
     * Anchors the arrow's left-middle point at the centre of the from cell and rotates it about
     * that point. Angles are in screen terms, where y grows downward, so 90 points down and -90
     * points up. A negative from hides the arrow.
     */
    protected void showArrow(int from, int dest) {
        View arrowView = arrow.getMainView();
        if (from < 0) {
            arrowView.setVisibility(View.INVISIBLE);
        } else {
            PointF fromPt = indexToPoint(from);
            float x = fromPt.x + ValueMng.cellWidth / 2.0f;
            float y = fromPt.y + ValueMng.cellHeight / 2.0f;
            arrowView.setRotation(0);
            arrowView.setX(x);
            arrowView.setY(y - arrowView.getHeight()/2);

            // indexToPoint already mirrored the position, so the indices are mirrored too, making
            // the rows and columns below match what is on screen.
            if (flip) {
                from = boardColNum * boardRowNum - from - 1;
                dest = boardColNum * boardRowNum - dest - 1;
            }
            int frow = from / boardColNum;
            int fcol = from % boardColNum;

            int drow = dest / boardColNum;
            int dcol = dest % boardColNum;

            int acol = Math.abs(fcol - dcol);
            int arow = Math.abs(frow - drow);
            float rotation;
            float arrowLength;
            if (frow == drow) {   // Horizontal
                rotation = fcol < dcol? 0 : 180;
                arrowLength = ValueMng.cellWidth * acol;
            } else if (fcol == dcol) {  // Vertical
                rotation = frow < drow? 90 : -90;
                arrowLength = ValueMng.cellHeight * arow;
            } else {  // Oblique
                double tan = ((double)arow / (double)acol);
                rotation = (float) (-Math.toDegrees(Math.atan(tan)));
                if (frow > drow) {
                    if (fcol > dcol) {
                        rotation = 180.0f - rotation;
                    }
                } else {
                    if (fcol > dcol) {
                        rotation = -180.0f + rotation;
                    } else {
                        rotation = -rotation;
                    }
                }
                arrowLength = (float) Math.sqrt( (ValueMng.cellWidth * acol * ValueMng.cellWidth * acol) +
                        (ValueMng.cellHeight * arow * ValueMng.cellHeight * arow) );
            }
            // Shortened by a quarter of a cell so the head stops before the destination's centre.
            // Example: with cellWidth 100 and one cell sideways, the length is 100 - 25 = 75.
            arrowLength = (float) (arrowLength - (0.25 * ValueMng.cellWidth));
            arrowView.setPivotX(0);
            arrow.setArrowLength(arrowLength);
            arrowView.setPivotY(arrowView.getHeight() / 2);
            arrowView.setRotation(rotation);
            arrowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the selection mark on selectedPos, or hides it when show is false.
     */
    protected void showSelectionMarks(boolean show) {
        showMark(selectionImageView, (show)? selectedPos : -1);
    }

    /**
     * Any position the GUI board reports as invalid, including -1, hides the mark rather than
     * moving it.
     */
    protected void showMark(ImageView markImageView, int pos) {
        IBoard board = getGuiDualBoard().getGuiBoard();
        if (board.isPositionValid(pos)) {
            locateImageView(markImageView, pos);
            markImageView.setVisibility(View.VISIBLE);
        } else {
            markImageView.setVisibility(View.INVISIBLE);
        }
    }

    protected void locateImageView(ImageView imageView, int pos) {
        locateImageView(imageView, ValueMng.cellWidth, ValueMng.cellHeight, pos);
    }

    /**
     * Centres an image of any size inside the cell. Example: with a 120 px cell and a 150 px ball,
     * both offsets are -15, so the ball overhangs evenly. Null views and negative positions are
     * ignored.
     */
    protected void locateImageView(ImageView imageView, float imgWidth, float imgHeight, int pos) {
        if (imageView != null && pos >= 0) {
            PointF pt = indexToPoint(pos);
            float x = pt.x + (ValueMng.cellWidth - imgWidth)/2.0f;
            float y = pt.y + (ValueMng.cellHeight - imgHeight)/2.0f;
            imageView.setX(x);
            imageView.setY(y);
        }
    }

    /**
     * Example on 8x8: index 10 gives row 1, column 2; with flip on it becomes 53, which gives row
     * 6, column 5.
     */
    protected PointF indexToPoint(int i) {
        if (flip) {
            i = boardColNum*boardRowNum - i - 1;
        }
        int row = i / boardColNum;
        int col = i % boardColNum;
        return new PointF(startX + col * ValueMng.cellWidth, startY + row * ValueMng.cellHeight);
    }

    /**
     * Inverse of indexToPoint for touch points. It divides by the cell size times the view's
     * current scale, so it works while zoomed. Points left of or above the start, or beyond the
     * last row or column, give -1.
     */
    protected int xyToPos(int x, int y) {
        int pos = -1;
        if (x > startX && y > startY) {
            float w = ValueMng.cellWidth * mainView.getScaleX() * boardColNum + 2*ValueMng.BoardMargin;
            float h = ValueMng.cellHeight * mainView.getScaleY() * boardRowNum + 2*ValueMng.BoardMargin;
            if (x <= startX + w && y <= startY + h) {
                int col = (int) ((x - startX)/(ValueMng.cellWidth * mainView.getScaleX()));
                int row = (int) ((y - startY)/(ValueMng.cellHeight * mainView.getScaleY()));
                if (row < boardRowNum && col < boardColNum) {
                    pos = row * boardColNum + col;
                }
                if (flip) {
                    pos = boardColNum*boardRowNum - pos - 1;
                }
            }
        }
        return pos;
    }

    /**
     * Uses raw screen coordinates minus the board's screen position captured at the press or
     * release, so the result does not depend on which child view received the event.
     */
    private int eventToPos(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        int x1 = x - locationOnScreen[0];
        int y1 = y - locationOnScreen[1];
        int pos = xyToPos(x1, y1);

        System.out.println("BoardFragment X, eventToPos, xy=" + x + ", " + y + ", xy1=" + x1 + ", " + y1 + ", pos=" + pos + ", locationOnScreen=" + locationOnScreen[0] + ", " + locationOnScreen[1]);
        return pos;
    }

    /**
     * The gap between the view's X and Y and its screen location is added, so the x and y passed
     * in act as screen coordinates.
     */
    public void relocateBoard(int x, int y) {
        int[] locationOnScreen = new int[2];
        mainView.getLocationOnScreen(locationOnScreen);
        int dx = (int)mainView.getX() - locationOnScreen[0];
        int dy = (int)mainView.getY() - locationOnScreen[1];
        mainView.setX(x + dx);
        mainView.setY(y + dy);
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index, so second-finger presses arrive as ACTION_POINTER_DOWN
        // and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mainView.getLocationOnScreen(locationOnScreen);
                Log.v("DEVLOG", "event x=" + event.getX() + ", rawX=" + event.getRawX() + ", mainView x=" + mainView.getX());


                startDragPos = -1;
                // Each press starts as a board drag, unless a move is in process. touchPieceBegan
                // may turn it into a piece drag or cancel it.
                if (mode != TouchMode.INTERPROCESS) mode = TouchMode.DRAG_BOARD;
                startPointF.set(event.getRawX(), event.getRawY());
                startRootViewPointF.set(mainView.getX(), mainView.getY());

                // The bounds allow the board to slide until half of it is off either side of the
                // screen, horizontally and vertically.
                float dx = startRootViewPointF.x - locationOnScreen[0];
                float dy = startRootViewPointF.y - locationOnScreen[1];
                minX = dx - getWidth() / 2.0f;
                maxX = ValueMng.getInstance().screenSize.x + dx - getWidth() / 2.0f;
                minY = dy - getHeight() / 2.0f;
                maxY = ValueMng.getInstance().screenSize.y + dy - getHeight() / 2.0f;

                int pos = eventToPos(event);
                touchPieceBegan(pos);

                BasicActivity.resetIdleTime();
            }
                break;

            case MotionEvent.ACTION_UP:
                mainView.getLocationOnScreen(locationOnScreen);
                int pos = eventToPos(event);
                touchPieceEnded(pos);
                break;

            case MotionEvent.ACTION_MOVE: {
                if (mode != TouchMode.NONE)
                    if (mode == TouchMode.DRAG_BOARD) {
                        // New position equals the start position plus the finger's travel, clamped
                        // to the bounds set at the press.
                        float newX = Math.min(maxX, Math.max(minX, startRootViewPointF.x + (event.getRawX() - startPointF.x)));
                        float newY = Math.min(maxY, Math.max(minY, startRootViewPointF.y + (event.getRawY() - startPointF.y)));
                        mainView.setX(newX);
                        mainView.setY(newY);
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.BOARD_CHANGED_SIZE_LOCATION);
                    } else if (mode == TouchMode.DRAG_PIECE) {
                        // The piece view sits in the drag layer, so it is centred on the finger
                        // using that layer's screen offset stored by startDraggingPiece.
                        if (startDragPos >= 0 && startDragPos < pieceArray.length && pieceArray[startDragPos] != null) {
                            ImageView imageView = pieceArray[startDragPos];
                            imageView.setX(event.getRawX() - locationOnScreen[0] - imageView.getWidth() / 2);
                            imageView.setY(event.getRawY() - locationOnScreen[1] - imageView.getHeight() / 2);
                        }
                    } else if (mode == TouchMode.SCALE) {
                        // The ratio against oldDist is an absolute scale, not a step, so small
                        // rounding errors do not build up across move events.
                        float newD = spacing(event);
                        float scale = newD / oldDist;
                        scaleBoard(scale);
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.BOARD_CHANGED_SIZE_LOCATION);
                    }
            }
            break;

            // A second finger cancels a piece drag entirely; otherwise it starts pinch scaling
            // from the current scale.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (mode == TouchMode.DRAG_PIECE) {
                    // Stop the previous piece drag
                    putDraggingPieceBack();
                    showMoveGuis(false);
                    mode = TouchMode.NONE;
                } else {
                    mode = TouchMode.SCALE;
                    oldDist = spacing(event) / mainView.getScaleX();
                }
            } break;

            // Lifting one of two fingers ends scaling or a drag, and the remaining finger does
            // nothing until the next press.
            case MotionEvent.ACTION_POINTER_UP: {
                if (mode == TouchMode.DRAG_PIECE) {
                    putDraggingPieceBack();
                }
                mode = TouchMode.NONE;
            }
            break;
        }

        return true;
    }

    /**
     * Validity, side and history are read from the full board. A press on one of the touchable
     * side's pieces becomes a piece drag, unless the user is reviewing, in which case the mode
     * becomes NONE. All other presses stay a board drag. INTERPROCESS makes the whole method do
     * nothing.
     */
    protected void touchPieceBegan(int pos) {
        if (mode != TouchMode.INTERPROCESS) {
            mode = TouchMode.DRAG_BOARD;

            beginPos = pos;
            IBoard board = getGuiDualBoard().getBoard();
            if (!board.isPositionValid(beginPos)) {
                moveOutOfBeginPos = true;
            } else {
                putDraggingPieceBack();
                moveOutOfBeginPos = false;

                Side touchableSide = getTouchableSide();
                if (board.getCellSide(beginPos) == touchableSide) {
                    // Cannot pick up a piece while reviewing
                    IBoard guiBoard = getGuiDualBoard().getGuiBoard();
                    if (board.getHistMoveList().size() != guiBoard.getHistMoveList().size()) {
                        mode = TouchMode.NONE;
                    } else {
                        mode = TouchMode.DRAG_PIECE;

                        // A press on a cell other than the tap-selected one drops the old
                        // selection.
                        if (beginPos != previosSelectedPos) {
                            previosSelectedPos = -1;
                            showSelectingMark();
                        }

                        selectedPos = beginPos;
                        startDragPos = pos;
                        // The hint balls appear only once a piece view actually exists on that
                        // cell and has been lifted into the drag layer.
                        if (startDraggingPiece()) {
                            showMoveGuis(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two paths. After a drag (selectedPos set), it moves from the picked cell to the
     * release cell. With no piece picked, a press and release on one cell moves the tap-selected
     * piece there. The first path calls unableDoMoveCleaning to handle a release on the same cell.
     */
    protected void touchPieceEnded(int pos) {
        putDraggingPieceBack();
        showMoveGuis(false);

        System.out.println("BoardFragment, touchPieceEnded, BEGIN pos=" + pos + ", selectedPos=" + selectedPos);

        // A move in process keeps the board closed to touches until it completes.
        if (mode != TouchMode.INTERPROCESS) mode = TouchMode.NONE;
        if (selectedPos >= 0) {   // Press and move to a new position
            IBoard.RejectdMoveReasonRef rejectdMoveReasonRef = new IBoard.RejectdMoveReasonRef();
            // The default reason is Invalid, so a release on the same cell, or a refusal that sets
            // no reason, reports that.
            rejectdMoveReasonRef.rejectdMoveReason = IBoard.RejectdMoveReason.Invalid;
            if (selectedPos == pos || !meHasRightToMakeMove(rejectdMoveReasonRef)) {
                unableDoMoveCleaning(pos, rejectdMoveReasonRef);
            } else {
                // Set before the request so no new drag can start until afterMake sets the mode
                // back to NONE.
                mode = TouchMode.INTERPROCESS;

                System.out.println("BoardFragment, touchPieceEnded, 08 pos=" + pos + ", selectedPos=" + selectedPos);

                userMakesMove(selectedPos, pos, new IMakeCallback() {
                    @Override
                    public void afterMake(boolean succ, IBoard.RejectdMoveReasonRef rejectdMoveReasonRef) {
                        mode = TouchMode.NONE;
                        if (succ) {
                            previosSelectedPos = -1;
                            showSelectingMark();
                        } else {
                            unableDoMoveCleaning(pos, rejectdMoveReasonRef);
                        }
                    }
                });
            }

            // Cleared here and not in the callback, so the next press starts fresh even while a
            // move is pending.
            selectedPos = -1;
        } else {   // No piece picked up: try moving the previously selected piece here
            IBoard board = getGuiDualBoard().getBoard();
            if (board.isPositionValid(beginPos) && previosSelectedPos >= 0) {
                IBoard.RejectdMoveReasonRef rejectdMoveReasonRef = new IBoard.RejectdMoveReasonRef();
                rejectdMoveReasonRef.rejectdMoveReason = IBoard.RejectdMoveReason.Invalid;
                // All of these must hold: the press and release were on the same cell, that cell
                // is not the selected one, the selection mark is still visible, and the user may
                // move.
                if (beginPos == pos && previosSelectedPos != beginPos &&
                        selectionImageView.getVisibility() == View.VISIBLE && meHasRightToMakeMove(rejectdMoveReasonRef)) {
                    mode = TouchMode.INTERPROCESS;
                    userMakesMove(previosSelectedPos, beginPos, new IMakeCallback() {
                        @Override
                        public void afterMake(boolean succ, IBoard.RejectdMoveReasonRef rejectdMoveReasonRef) {
                            mode = TouchMode.NONE;
                            if (succ) {
                                previosSelectedPos = -1;
                                showSelectingMark();
                            } else {
                                unableDoMoveCleaning(pos, rejectdMoveReasonRef);
                            }
                        }
                    });
                }
            }
        }
        showSelectingMark();
    }

    /**
     * Moves the piece view out of the board layout into the activity's drag layer so it can be
     * drawn above other views, and makes it translucent. locationOnScreen is then set to the
     * layer's screen position for the move handler. Returns false when the cell has no view.
     */
    protected boolean startDraggingPiece() {
        boolean ok = false;
        if (startDragPos >= 0 && startDragPos < pieceArray.length && pieceArray[startDragPos] != null) {
            ok = true;
                ImageView view = pieceArray[startDragPos];
                frameLayout.removeView(view);
                view.setAlpha(0.60f);
                moveGuiLayout = (FrameLayout) BasicActivity.getInstance().findViewById(R.id.moveGuiLayout);
                moveGuiLayout.addView(view);
                moveGuiLayout.getLocationOnScreen(locationOnScreen);
        }

        return ok;
    }

    /**
     * Returns a lifted piece to its cell at full size and opacity and clears startDragPos. It is
     * re-added at the end of frameLayout, so it draws above other views. Does nothing when no drag
     * is active.
     */
    protected void putDraggingPieceBack() {
        if (startDragPos >= 0 && startDragPos < pieceArray.length && pieceArray[startDragPos] != null) {
                ImageView view = pieceArray[startDragPos];
                locateImageView(view, startDragPos);
                startDragPos = -1;
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                view.setAlpha(1.0f);
                ((ViewGroup) (view.getParent())).removeView(view);
                frameLayout.addView(view);
        }
    }

    /**
     * Clamps to the range 0.15 to 2.0 before applying; for example 3.0 becomes 2.0.
     */
    public void scaleBoard(Float scale) {
        Float f = Math.max(minBoardScale, Math.min(maxBoardScale, scale));
        mainView.setScaleX(f);
        mainView.setScaleY(f);
    }

    /**
     * Distance between the first two pointers, so it needs an event with at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The board's scaled size, offset to where the view sits on screen.
     */
    public RectF getBoardFrame() {
        int[] location = new int[2];
        mainView.getLocationOnScreen(location);
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        r.offset(location[0], location[1]);
        return r;
    }

    /**
     * Unscaled size: cells plus a margin on each side.
     */
    public float getOriginalWidth() {
        return ValueMng.cellWidth * boardColNum + 2*ValueMng.BoardMargin;
    }

    public float getOriginalHeight() {
        float h = ValueMng.cellHeight * boardRowNum + 2*ValueMng.BoardMargin;
        Log.v("DEVLOG", "getOriginalHeight, cellHeight=" + ValueMng.cellHeight + ", h=" + h);
        return h;
    }

    /**
     * Same sizes multiplied by the view's current scale.
     */
    public float getWidth() {
        return (ValueMng.cellWidth * boardColNum + 2*ValueMng.BoardMargin) * mainView.getScaleX();
    }
    public float getHeight() {
        return (ValueMng.cellHeight * boardRowNum + 2*ValueMng.BoardMargin) * mainView.getScaleY();
    }

    public float getBoardScale() {
        return mainView.getScaleX();
    }

    /**
     * INTERPROCESS marks a move that is being carried out; onTouch and touchPieceBegan keep it in
     * place until the move's handling sets the mode to NONE.
     */
    public enum TouchMode {
        NONE, DRAG_PIECE, DRAG_BOARD, SCALE, INTERPROCESS,
    }

    /**
     * Rebuilds the pieces and then refreshes, so new piece images appear.
     */
    public void graphicsChanged() {
        createAllPieces();
        refreshBoard();
    }

    /**
     * The review buttons change only the GUI board and read moves from the full board's history.
     * Example for Prev: with 10 moves played and 7 shown, the GUI board drops to 6, and the full
     * board's entry 6 (the 7th move) is animated backwards. Next applies entry 7 forwards.
     */
    public void control(ControlBarFragment.ControlBtnType type) {
        IBoard guiBoard = getGuiDualBoard().getGuiBoard();
        IBoard board = getGuiDualBoard().getBoard();
        switch (type) {
            case Begin: {
                boolean ok = false;
                // Takes back until the GUI board refuses, which returns the display to the
                // starting position.
                while (guiBoard.takeBack()) {
                    ok = true;
                }
                if (ok) {
                    refreshBoard();
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.TOOKBACK);
                }

                showMarks();
            }
            break;

            case Prev:
                if (guiBoard.takeBack()) {
                    IBoard.HistMove histMove = board.getHistMoveList().get(guiBoard.getHistMoveList().size());
                    makeMoveGui(histMove, MakeMoveType.Takeback);
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.TOOKBACK);
                }
                break;

            case Next:
                if (guiBoard.getHistMoveList().size() < board.getHistMoveList().size()) {
                    IBoard.HistMove histMove = board.getHistMoveList().get(guiBoard.getHistMoveList().size());
                    if (guiBoard.makeMove(histMove)) {
                        makeMoveGui(histMove, MakeMoveType.Review);
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.MADE_MOVE);
                    }
                }
                break;

            case End: {
                boolean ok = false;
                // Replays the full board's moves one by one into the GUI board until both
                // histories have the same length.
                while (guiBoard.getHistMoveList().size() < getGuiDualBoard().getBoard().getHistMoveList().size()) {
                    IBoard.HistMove hist = board.getHistMoveList().get(guiBoard.getHistMoveList().size());
                    if (guiBoard.makeMove(hist)) {
                        ok = true;
                    }
                }

                if (ok) {
                    refreshBoard();
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.MADE_MOVE);
                }

                showMarks();
            }
            break;

            case Flip:
                // Flips the view only; the board data and the cell indices in pieceArray are
                // unchanged.
                flip = !flip;
                doFlip();
                break;


            case Draw: {
                drawFunc();
            }
            break;

            // Allowed only when the user is in the open game and it is PLAYING; the command is
            // sent only after the user confirms.
            case Resign:
                if (AndroidGameMng.getInstance() != null) {
                    final ClientGame game = AndroidGameMng.getInstance().openingGame;
                    if (game == null || AndroidGameMng.getInstance().me == null || !game.isUserEnter(AndroidGameMng.getInstance().me) ||
                            game.getGameStatus() != GameStatus.PLAYING) {
                        Log.v("DEVLOG","You cannot resign");
                    } else {
                        int msgId = R.string.resign_explain, okStrId = R.string.resign, closeStrId = R.string.close;
                        BasicActivity.getInstance().alert(msgId, R.string.are_u_sure, okStrId, closeStrId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Cmd cmd = new Cmd(CmdType.MOVE);
                                cmd.add("prp", "mrs");
                                cmd.add("it", game.getId());
                                ChessMng.getInstance().sendToServer(cmd);
                            }
                        });
                    }
                }
            break;

            case TakeBack:
                // Taking back goes through a coin-spending popup and is not done here.
                new PopupSpendCoins(ChessMng.SpendType.ForTakingBack).show();
                break;

            case Reset:
                System.out.println("BoardFragment, reset 01");
                if (AndroidGameMng.getInstance() != null) {
                    System.out.println("BoardFragment, reset 04");

                    // The reset command is sent only when the game manager reports that this user
                    // is entering the open game.
                    if (AndroidGameMng.getInstance().amIEntering()) {
                        System.out.println("BoardFragment, reset 08");

                        Cmd cmd = new Cmd(CmdType.MOVE);
                        cmd.add("prp", "rst");
                        cmd.add("it", AndroidGameMng.getInstance().openingGame.getId());
                        ChessMng.getInstance().sendToServer(cmd);
                    }
                    System.out.println("BoardFragment, reset End");
                }
                break;

            case Xchange:
                if (AndroidGameMng.getInstance() != null) {
                    ClientGame game = AndroidGameMng.getInstance().openingGame;
                    // In a full game where this user plays black, a warning is shown and nothing
                    // is sent.
                    if (game != null && game.isFull() && game.getPlaying(Side.BLACK).sameId(AndroidGameMng.getInstance().me)) {
                        String msg = BasicActivity.getInstance().getResources().getString(R.string.black_cannot_exchange);
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_WARNING, msg);
                    } else if (game != null) {
                        Cmd cmd = new Cmd(CmdType.MOVE);
                        cmd.add("it", game.getId());
                        cmd.add("prp", "xchg");
                        ChessMng.getInstance().sendToServer(cmd);
                    }
                }
                break;

            case Timer:
                PopupMng.getInstance().alertSelectGameTimer();
            break;
        }
    }

    /**
     * Static, so it works without a fragment instance. If this user already has an offer pending,
     * it shows a notice and returns. If the opponent made the offer, the dialog text changes to
     * accepting it. Offering and accepting send the same command.
     */
    public static void drawFunc() {
        if (AndroidGameMng.getInstance() != null) {
            IBoard board = AndroidGameMng.getInstance().getGuiDualBoard().getBoard();
            final ClientGame game = AndroidGameMng.getInstance().openingGame;
            if (board == null || game == null || AndroidGameMng.getInstance().me == null || !game.isUserEnter(AndroidGameMng.getInstance().me) ||
                    game.getGameStatus() != GameStatus.PLAYING) {
                Log.v("DEVLOG", "You cannot offer a draw");
            } else {
                int msgId = R.string.draw_offer, closeStrId = R.string.close;
                if (board.isDrawOffering()) {
                    ClientUser offerUser = (ClientUser) game.getPlaying(board.sideDrawOffering());
                    if (AndroidGameMng.getInstance().me.sameId(offerUser)) {
                        int msgId0 = R.string.draw_offer_too_soon;
                        int msgId1 = R.string.draw_offer_try_later;
                        BasicActivity.getInstance().alert(msgId0, msgId1, null, closeStrId, null);
                        return;
                    }
                    msgId = R.string.draw_accept;
                }
                int okStrId = R.string.draw;

                BasicActivity.getInstance().alert(msgId, R.string.are_u_sure, okStrId, closeStrId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cmd cmd = new Cmd(CmdType.MOVE);
                        cmd.add("prp", "mdw");
                        cmd.add("it", game.getId());
                        ChessMng.getInstance().sendToServer(cmd);
                    }
                });
            }
        }
    }

    /**
     * Does nothing while isGuiReady is false. Any lifted piece is returned first, so
     * createAllPieces finds it in frameLayout.
     */
    protected void refreshBoard() {
        if (isGuiReady) {
            putDraggingPieceBack();
            createAllPieces();
            showMarks();
        }
    }

    public boolean isFlip() {
        return flip;
    }
    public void setFlip(boolean flip) {
        this.flip = flip;
        doFlip();
    }

    /**
     * pieceArray stays indexed by board cell. Each piece is animated to where indexToPoint now
     * places its own cell under the new flip value, and the background and marks are redrawn to
     * match.
     */
    protected void doFlip() {
        int duration = 100;
        for (int i = 0; i < (boardColNum * boardRowNum)/2; i++) {
            int k = (boardColNum * boardRowNum) - 1 - i;
            ImageView iv = pieceArray[i];
            pieceArray[i] = pieceArray[k];
            pieceArray[i] = iv;
            if (pieceArray[i] != null) {
                aniMovePiece(pieceArray[i], i, duration, null);
            }
            if (pieceArray[k] != null) {
                aniMovePiece(pieceArray[k], k, duration, null);
            }
        }
        BoardBkView boardBkView = (BoardBkView) mainView.findViewById(R.id.boardBk);
        boardBkView.setFlip(flip);
        showMarks();
    }

    protected interface IAniMovePiece {
        public void onAnimationEnd();
    }

    /**
     * A TranslateAnimation only moves the drawing, so when it ends the view's real X and Y are set
     * to the target. The offsets are taken from the view's position when the animation starts.
     */
    protected void aniMovePiece(ImageView pieceImageView, int newPos, int duration, final IAniMovePiece aniMovePiece) {
        PointF pt = indexToPoint(newPos);
        TranslateAnimation anim = new TranslateAnimation
                (0, pt.x - pieceImageView.getX(),
                        0, pt.y - pieceImageView.getY());
        anim.setFillEnabled(true);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pieceImageView.setX(pt.x);
                pieceImageView.setY(pt.y);
                if (aniMovePiece != null) aniMovePiece.onAnimationEnd();
            }
        });
        pieceImageView.startAnimation(anim);
    }

    /**
     * Order matters less than coverage: the selection, last-move, in-check and hint marks are all
     * brought up to date, and hint balls are always hidden.
     */
    protected void showMarks() {
        showSelectingMark();
        showMoveMarks(true);
        showIncheckMark();
        showMoveGuis(false);
    }

    /**
     * Rebuilds pieces and drops the tap selection, since the old cell may no longer hold the
     * user's piece.
     */
    protected void boardChanged() {
        createAllPieces();
        resetSelector();
        showMarks();
    }

    private void resetSelector() {
        previosSelectedPos = -1;
    }

    /**
     * Saves the tap selection only when the user is not reviewing, it is a valid cell and its mark
     * is visible; otherwise nothing is saved.
     */
    protected void storeSelectingMark(boolean store) {
        storeSelectedPos = -1;
        IBoard guiBoard = getGuiDualBoard().getGuiBoard();
        IBoard board = getGuiDualBoard().getBoard();
        if (store && board.getHistMoveList().size() == guiBoard.getHistMoveList().size() && board.isPositionValid(previosSelectedPos) &&
                selectionImageView.getVisibility() == View.VISIBLE) {
            storeSelectedPos = previosSelectedPos;
        }
    }

    /**
     * Restores the saved cell only if it is still right to select: not reviewing, a piece view is
     * there, and both the touchable side and that piece's side are the side to move. The saved
     * value is always cleared.
     */
    protected void restoreSelectingMark() {
        previosSelectedPos = -1;
        IBoard guiBoard = getGuiDualBoard().getGuiBoard();
        IBoard board = getGuiDualBoard().getBoard();
        if (board.isPositionValid(storeSelectedPos) && board.getHistMoveList().size() == guiBoard.getHistMoveList().size() &&
                pieceArray[storeSelectedPos] != null && board.getSide() == getTouchableSide() &&
                board.getSide() == board.getCellSide(storeSelectedPos)) {
            previosSelectedPos = storeSelectedPos;
        }
        storeSelectedPos = -1;
        showSelectingMark();
    }

    /**
     * When this user is entering the open game, returns their own colour: white if they are that
     * game's white player, otherwise black. Otherwise it returns the side to move on the GUI
     * board, so either colour can be moved in turn.
     */
    protected Side getTouchableSide() {
        return (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().amIEntering())?
                (AndroidGameMng.getInstance().me.sameId(AndroidGameMng.getInstance().openingGame.getPlaying(Side.WHITE))? Side.WHITE : Side.BLACK) :
                getGuiDualBoard().getGuiBoard().getSide();
    }
    /**
     * A selection shows only when the histories are equal and the cell is valid; otherwise the
     * selection is cleared, so reviewing always drops it.
     */
    protected void showSelectingMark() {
        IBoard guiBoard = getGuiDualBoard().getGuiBoard();
        IBoard board = getGuiDualBoard().getBoard();

        if (board.getHistMoveList().size() == guiBoard.getHistMoveList().size() &&
                board.isPositionValid(previosSelectedPos)) {
            showMark(selectionImageView, previosSelectedPos);
        } else {
            previosSelectedPos = -1;
            showSelectionMarks(false);
        }
    }

    /**
     * The mark goes on the king of the side to move. If no valid king cell is found, the mark
     * stays hidden and the case is logged.
     */
    protected void showIncheckMark() {
        IBoard guiBoard = getGuiDualBoard().getGuiBoard();
        if (guiBoard.isIncheck(guiBoard.getSide())) {
            int kingPos = guiBoard.findKing(guiBoard.getSide());
            if (guiBoard.isPositionValid(kingPos)) {
                showMark(incheckImageView, kingPos);
            } else {
                incheckImageView.setVisibility(View.INVISIBLE);
                Log.v("DEVLOG", "Error: Cannot find King kingPos=" + kingPos);
            }
        } else {
            incheckImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The reason is written into the ref. True comes only from the open game's own check, and only
     * when not reviewing; no game gives Disconnected and unequal histories give Reviewing.
     */
    protected boolean meHasRightToMakeMove(IBoard.RejectdMoveReasonRef rejectdMoveReasonRef) {
        if (AndroidGameMng.getInstance() == null || AndroidGameMng.getInstance().openingGame == null) {
            rejectdMoveReasonRef.rejectdMoveReason = IBoard.RejectdMoveReason.Disconnected;
        } else {
            IBoard board = getGuiDualBoard().getBoard();
            IBoard guiBoard = getGuiDualBoard().getGuiBoard();

            if (board.getHistMoveList().size() == guiBoard.getHistMoveList().size()) {
                return AndroidGameMng.getInstance().openingGame.userHasRightToMakeMove(AndroidGameMng.getInstance().me,
                        board.getSide(), rejectdMoveReasonRef);
            } else {
                rejectdMoveReasonRef.rejectdMoveReason = IBoard.RejectdMoveReason.Reviewing;
            }
        }
        return false;
    }

    /**
     * Handles a tap that toggles selection. Example: tapping the piece on cell 12 with nothing
     * selected keeps cell 12 selected; tapping it again clears the selection. A release on a
     * different cell clears the selection and shows the warning with sound.
     */
    protected void unableDoMoveCleaning(int toPos, IBoard.RejectdMoveReasonRef rejectdMoveReasonRef) {
        putDraggingPieceBack();

        int prevPos = previosSelectedPos;
        if (selectedPos == toPos) {  // Released on the same piece: keep it selected
            previosSelectedPos = selectedPos;
        } else {
            previosSelectedPos = -1;
        }
        System.out.println("BoardFragment, unableDoMoveCleaning, 08 toPos=" + toPos + ", previosSelectedPos=" + previosSelectedPos);

        IBoard board = getGuiDualBoard().getBoard();

        // A second tap on an already selected piece deselects it
        if (prevPos == previosSelectedPos && prevPos >= 0) {
            previosSelectedPos = -1;
        }

        if (selectedPos != toPos) {
            warningMoveCannotDo(rejectdMoveReasonRef.rejectdMoveReason);
        }

        System.out.println("BoardFragment, unableDoMoveCleaning, 18 toPos=" + toPos + ", previosSelectedPos=" + previosSelectedPos);
    }

    /**
     * Shows the reason's text as an error event and plays the error sound.
     */
    protected void warningMoveCannotDo(IBoard.RejectdMoveReason rejectdMoveReason) {
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_ERROR, getRejectdMoveReasonString(rejectdMoveReason));
        SoundMng.getInstance().playSound(SoundMng.TheSound.ERROR);
    }

    /**
     * Takes back up to length moves from the full board, stopping at the first refusal, then trims
     * the GUI board until it is no longer ahead. Returns true when at least one move was taken
     * back. Example: with length 2 and one move played, the count ends at 1, so it returns true;
     * length 0 returns false.
     */
    protected boolean takeBack(int length) {
        lock();
        IBoard board = getGuiDualBoard().getBoard();
        IBoard guiBoard = getGuiDualBoard().getGuiBoard();
        int cnt;
        for (cnt = length; cnt > 0 && board.takeBack(); cnt--) {}
        Log.v("DEVLOG", "BoardFragment, takeBack, board AFTER taking back=" + board.getBoardDiagram());
        Log.v("DEVLOG", "BoardFragment, takeBack, length=" + length + ", after, cnt=" + cnt);
        while (guiBoard.getHistMoveList().size() > board.getHistMoveList().size()) {
            guiBoard.takeBack();
        }
        Log.v("DEVLOG", "BoardFragment, takeBack, guiBoard AFTER taking back=" + guiBoard.getBoardDiagram());
        Log.v("DEVLOG", "BoardFragment, before refreshBoard");
        refreshBoard();
        Log.v("DEVLOG", "BoardFragment, after refreshBoard");
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.TOOKBACK);
        unlock();
        Log.v("DEVLOG", "BoardFragment, DONE");
        return cnt < length;
    }

    /**
     * Hook called once a piece reaches its cell. capPiece is the view that stood on the
     * destination, or null for a takeback or an empty cell. It does nothing here.
     */
    protected void completeMakeMoveGui(IBoard.HistMove histMove, ImageView capPiece, MakeMoveType makeMoveType) {

    }

    /**
     * Hook, empty here; takeBack calls it before changing the boards.
     */
    protected void lock() {

    }

    /**
     * Hook, empty here; failure paths in the move code call it to release whatever lock() took.
     */
    protected void unlock() {

    }

    protected boolean reviewCanTakeback() {
        // True whenever the full game has any move, whether or not the user is reviewing.
        return (! getGuiDualBoard().getBoard().getHistMoveList().isEmpty());
    }

    protected boolean reviewCanMoveNext() {
        // True while the display is behind the full game's history.
        return (getGuiDualBoard().getGuiBoard().getHistMoveList().size() < getGuiDualBoard().getBoard().getHistMoveList().size());
    }

    public interface IMakeCallback {
        public void afterMake(boolean succ, IBoard.RejectdMoveReasonRef rejectdMoveReasonRef);
    }

    /**
     * Hook, empty here. Touch code sets mode to INTERPROCESS before calling it, and the callback's
     * afterMake sets the mode back to NONE.
     */
    protected void userMakesMove(int from, int dest, final IMakeCallback callback) {
    }

    /**
     * Applies the move locally first; only when that succeeds are the move and the time recorded
     * and the move requested from the server.
     */
    protected boolean userMakeThatMove(int from, int dest, int promotion) {
        boolean ok = false;

        if (makeMoveCore(from, dest, promotion, MakeMoveType.Human)) {
            moveInAdvanceFrom = from;
            moveInAdvanceDest = dest;
            moveInAdvancePromotion = promotion;
            moveInAdvanceTime = System.currentTimeMillis();
            ChessMng.getInstance().requestMakeMove(from, dest, promotion);
            ok = true;
        }
        return ok;
    }

    /**
     * Default for server-sent moves; returns false here.
     */
    protected boolean serverMakeMove(int move) {
        return false;
    }

    /**
     * Default for server refusals; returns false here.
     */
    protected boolean serverRefusesMove(int move) {
        return false;
    }

    /**
     * Undoes the last move only when this user is in the open game and the full board's last move
     * matches from and dest. It then animates it back. The GUI board is taken back only when that
     * leaves it ahead. Any other case calls unlock and returns false.
     */
    protected boolean rejectLastMove(int from, int dest) {
        if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().openingGame != null &&
                AndroidGameMng.getInstance().openingGame.isUserEnter(AndroidGameMng.getInstance().me)
                ) {
            IBoard board = getGuiDualBoard().getBoard();
            IBoard.HistMove histMove = board.getLastHistMove();
            moveInAdvanceTime = -1;
            if (histMove.from == from && histMove.dest == dest) {
                board.takeBack();
                IBoard guiBoard = getGuiDualBoard().getGuiBoard();
                if (guiBoard.getHistMoveList().size() > board.getHistMoveList().size()) {
                    guiBoard.takeBack();
                }
                return makeMoveGui(histMove, MakeMoveType.Takeback);
            }
        }
        unlock();
        return false;
    }

    /**
     * Applies the move to the full board. If the GUI board was showing the latest position, it is
     * moved too and animated. If the user was reviewing, only the full board changes, and for
     * non-review moves a sound, a new-move warning and a timer warning follow. Returns false only
     * when the full board rejects the move.
     */
    protected boolean makeMoveCore(int from, int dest, int promotion, MakeMoveType makeMoveType) {
        boolean ok = true;
        // Set first so touches stay blocked until the move's handling ends; every failure branch
        // below puts it back to NONE.
        mode = TouchMode.INTERPROCESS;

        IBoard board = getGuiDualBoard().getBoard();

        System.out.println("BoardFragment, makeMoveCore BEGIN " + from + "->" + dest);

        if (board.makeMoveAndCreateMoveString(from, dest, promotion)) {
            System.out.println("BoardFragment, makeMoveCore HERE 04 " + from + "->" + dest);

            IBoard.HistMove histMove = board.getLastHistMove();

            IBoard guiBoard = getGuiDualBoard().getGuiBoard();
            // Example: the full board goes from 20 to 21 moves; a GUI board at 20 is in step and
            // follows it, while one at 18 means the user is reviewing.
            if (guiBoard.getHistMoveList().size() + 1 == board.getHistMoveList().size()) {
                guiBoard.makeMove(from, dest, promotion);
                makeMoveGui(histMove, makeMoveType);
            } else {  // out of sync
                if (makeMoveType != MakeMoveType.Review) {
                    makeMoveSound(histMove, makeMoveType);
                    String str = BasicActivity.getInstance().getResources().getString(R.string.new_move_made);
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_WARNING, str);
                    Side side = AndroidGameMng.getInstance().getMySide();
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.WARNING_TIMER, side);
                }

                mode = TouchMode.NONE;
                unlock();
            }
        } else {
            mode = TouchMode.NONE;
            unlock();
            System.out.println("BoardFragment, makeMoveCore END, FAILED " + from + "->" +dest);
            ok = false;
        }

        return ok;
    }

    /**
     * The side to move after the move is the one that could be in check, and check sound takes
     * priority over move and capture sounds. Review and takeback moves are silent.
     */
    protected void makeMoveSound(IBoard.HistMove histMove, MakeMoveType makeMoveType) {
        if (makeMoveType == MakeMoveType.Computer || makeMoveType == MakeMoveType.Human) {
            IBoard board = getGuiDualBoard().getBoard();
            boolean incheck = board.isIncheck(board.getSide());
            SoundMng.TheSound sound = incheck ? SoundMng.TheSound.CHECK :
                    ((histMove.capcell == board.getEmptyCell()) ? SoundMng.TheSound.MOVE : SoundMng.TheSound.CAP);
            SoundMng.getInstance().playSound(sound);
        }
    }

    /**
     * For a takeback the direction is reversed and a captured piece is rebuilt from the full
     * board's capture cell. That piece is placed, hidden, on the cell the mover leaves. If the
     * source cell has no view, it logs, ends the mode, calls unlock and returns false.
     */
    protected boolean makeMoveGui(IBoard.HistMove histMove, MakeMoveType makeMoveType) {
        boolean ok = true;

        ImageView capPiece = null;
        int from = (makeMoveType == MakeMoveType.Takeback)? histMove.dest : histMove.from;
        int dest = (makeMoveType == MakeMoveType.Takeback)? histMove.from : histMove.dest;

        ImageView movingpiece = pieceArray[from];
        if (movingpiece == null) {
            Log.v("DEVLOG", "Error makeMove pieces[" + from + "] is null");
            mode = TouchMode.NONE;
            unlock();
            ok = false;
        } else {
            pieceArray[from] = null;
            if (makeMoveType != MakeMoveType.Takeback) {
                // The captured view is not removed here; it is passed on to completeMakeMoveGui.
                capPiece = pieceArray[dest];
            }
            pieceArray[dest] = movingpiece;

            IBoard guiBoard = getGuiDualBoard().getGuiBoard();
            if (makeMoveType == MakeMoveType.Takeback && histMove.capcell != guiBoard.getEmptyCell()) {
                IBoard board = getGuiDualBoard().getBoard();
                int cappure = board.getPureByCell(histMove.capcell);
                Side capside = board.getSideByCell(histMove.capcell);
                ImageView thecap = createPiece(cappure, capside);
                thecap.setVisibility(View.INVISIBLE);
                locateImageView(thecap, from);
                pieceArray[from] = thecap;
            }

            final ImageView view = capPiece;

            // A human move was already dragged by the finger, so it is placed at once; other types
            // animate over 100 ms before the completion hook.
            if (makeMoveType != MakeMoveType.Human) {
                aniMovePiece(movingpiece, dest, 100, new IAniMovePiece() {
                    @Override
                    public void onAnimationEnd() {
                        completeMakeMoveGui(histMove, view, makeMoveType);
                    }
                });
            } else {
                locateImageView(movingpiece, dest);
                completeMakeMoveGui(histMove, capPiece, makeMoveType);
            }
        }
        return ok;
    }

    /**
     * Draws the board into a bitmap at a quarter of the original size without alpha; example: a
     * 1000x1000 board gives 250x250. The inner layout is scaled from its top-left corner so the
     * drawing fits, and its scale is reset to 1 afterwards.
     */
    public Bitmap getCurrentBoardBitmap() {
        float scale = 0.25f;

        View midBoardLayout = mainView.findViewById(R.id.midBoardLayout);
        midBoardLayout.setPivotX(1);
        midBoardLayout.setPivotY(1);
        midBoardLayout.setScaleX(scale);
        midBoardLayout.setScaleY(scale);
        midBoardLayout.setX(0);
        midBoardLayout.setY(0);

        Bitmap bitmap = Bitmap.createBitmap((int)(getOriginalWidth()*scale),(int)(getOriginalHeight()*scale),Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        mainView.draw(canvas);

        midBoardLayout.setScaleX(1);
        midBoardLayout.setScaleY(1);

        return bitmap;
    }
}
