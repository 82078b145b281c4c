/*
 * Implements Chinese chess (xiangqi) on a 9-column by 10-row board held as 90 ints, where index =
 * row * 9 + col and row 0 is the top edge, where the lowercase (black) pieces of the starting FEN
 * stand. reset parses a FEN into cells, gen produces pseudo-legal moves, and genLegalMoves,
 * canMakeMove and perft filter them by making each move, asking isIncheck (findKing plus
 * attacked), and taking it back. checkGameOver combines the draw tests with the legal-move count.
 * parseMoveString, stringToMove and makeMoveAndCreateMoveString convert between internal moves and
 * text notations. Move history, the side to move and the hash key live in the Board superclass.
 */
package com.velberel.xq.chess;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.velberel.interfaces.IBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each cell packs a piece type in the low bits and one side flag (WHITE 0x40 or BLACK 0x80); EMPTY
 * is 7 with no side flag, so (cell & MASK_SIDE) == 0 means an empty square.
 */
public class XqBoard extends Board {
    /**
     * Piece type values double as indexes into chessCharactors, so 'k' is 0, 'h' (knight) is 3 and
     * '.' is EMPTY.
     */
    public static final int KING = 0;
    public static final int ROOK = 1;
    public static final int CANNON = 2;
    public static final int KNIGHT = 3;
    public static final int ELEPHANT = 4;
    public static final int ADVISOR = 5;
    public static final int PAWN = 6;
    public static final int EMPTY = 7;

    public static final int WHITE = 0x40;
    public static final int BLACK = 0x80;
    /**
     * One past the last cell index, returned by findKing when no king is found in the palace.
     */
    public static final int NOPOS = 90;
    protected static final int MASK_SIDE = 0xC0;
    protected static final int MASK_PURE = 0x0F;
    /**
     * Letter for each piece type in index order; lowercase is black and uppercase is white in FEN
     * and in diagrams.
     */
    protected static final String chessCharactors = "krcheap.";

    /**
     * Built lazily by the first squareToInt call and shared by all boards.
     */
    private static Map<String, Integer> squareToIntMap = null;
    /**
     * Palace squares (columns 3 to 5): the first row covers rows 7 to 9 and the second rows 0 to
     * 2; findKing selects a row by the Side ordinal.
     */
    private final int[][] kingPalaces = {{66, 67, 68, 75, 76, 77, 84, 85, 86}, // white
            {3, 4, 5, 12, 13, 14, 21, 22, 23} // black
    };
    protected GameResultReason gameResultReason = GameResultReason.None;

    public XqBoard() {
        cells = new int[90];
    }

    @Override
    public int getColCount() {
        return 9;
    }

    /**
     * Copy constructor used by canMakeMove so that trial moves do not disturb this board.
     */
    public XqBoard(XqBoard fromBoard) {
        cells = new int[90];
        clone(fromBoard);
    }

    /**
     * Copies cells, side and hash key only; the move history is not part of the copy.
     */
    public void clone(XqBoard fromBoard) {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = fromBoard.cells[i];
        }
        side = fromBoard.side;
        hashKey = fromBoard.hashKey;
    }

    @Override
    public int getPieceTypeCount() {
        return 7;
    }

    @Override
    public String getOriginalFenString() {
        return "rheakaehr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RHEAKAEHR w - - 0 1";
    }

    /**
     * Mirrors the board top to bottom and swaps piece colours, so a cell at row r goes to row 9 -
     * r in the same column. Example: pos 0 (row 0, col 0) maps to (9 - 0) * 9 + 0 = 81. Only the
     * returned array changes; cells stays as it is.
     */
    protected int[] flipBoard() {
        int[] flipCells = new int[cells.length];
        for (int pos = 0; pos < cells.length; pos++) {
            int cell = cells[pos];
            int row = pos / 9;
            int col = pos % 9;

            int newpos = (9 - row) * 9 + col;
            if (cell == EMPTY) {
                flipCells[newpos] = EMPTY;
            } else {
                // Clears both side bits, then sets the opposite one; the piece type bits are kept.
                int newcell = (cell & (~MASK_SIDE)) | (((cell & WHITE) != 0) ? BLACK : WHITE);
                flipCells[newpos] = newcell;
            }
        }
        return flipCells;
    }

    protected void flipGenProperty() {
    }

    @Override
    public void reset(String fen) {
        // The start FEN is recorded as passed, before a null value is replaced by the standard
        // opening position.
        super.reset(fen);
        setStartFen(fen);
        if (fen == null) {
            fen = getOriginalFenString();
        }
        setSide(Side.WHITE);

        // Allocates a fresh array so that stale pieces from a previous game cannot remain, then
        // fills every cell with EMPTY before parsing.
        cells = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = EMPTY;
        }

        if (fen != null) {
            // x is the running cell index across the whole board. Because each rank holds exactly
            // 9 cells, '/' needs no action and x simply continues into the next row.
            int i = 0, x = 0;
            for (; i < fen.length(); i++) {
                char ch = fen.charAt(i);
                // The first space ends piece placement. The rest of the string sets the side:
                // white if it contains 'w' anywhere, otherwise black if it contains 'b', otherwise
                // white as set above.
                if (ch == ' ') {
                    String str = fen.substring(i + 1);
                    if (str.indexOf('w') >= 0) {
                        setSide(Side.WHITE);
                    } else if (str.indexOf('b') >= 0) {
                        setSide(Side.BLACK);
                    }
                    break;
                }
                int pure;
                if ((pure = chessCharactors.indexOf(Character.toLowerCase(ch))) >= 0) {
                    // Uppercase letters sort below 'a', so an uppercase piece letter gets the
                    // WHITE flag and a lowercase one gets BLACK.
                    cells[x] = (pure | ((ch < 'a') ? WHITE : BLACK));
                    x++;
                } else if (ch == ' ') {
                    break;
                } else if (ch >= '0' && ch <= '9') {
                    // A digit skips that many empty cells, which are already EMPTY from the fill
                    // above.
                    x = x + ch - '0';
                } else if (ch == '/') {

                } else {
                    System.err.println("Strange char i=" + i + ", fen=" + fen);
                }
            }
        }

        // Clears the history and recomputes the hash so that repetition checks start fresh from
        // the new position.
        moveList.clear();
        calHashKey();
    }

    @Override
    public String getCurrentBoardFen() {
        String str = "";
        int num = 0;
        for (int i = 0; i < cells.length; i++) {
            // At each rank boundary, pending empties are flushed before the '/' so that counts
            // never span two ranks.
            if (i > 0 && i % 9 == 0) {
                if (num > 0) {
                    str = str + num;
                    num = 0;
                }
                str = str + '/';
            }
            int p = cells[i];
            if (p == EMPTY) {
                num++;
            } else {
                if (num > 0) {
                    str = str + num;
                    num = 0;
                }
                char ch = chessCharactors.charAt(p & MASK_PURE);
                if ((p & WHITE) != 0) {
                    ch = Character.toUpperCase(ch);
                }
                str = str + ch;
            }
        }
        if (num > 0) {
            str = str + num;
        }
        return str;
    }

    /**
     * Sets gameResultReason as a side effect whenever it reports a draw. Three or more repetitions
     * (as reported by loopCount) mean a threefold draw. Otherwise the method counts consecutive
     * non-capturing plies from the end of the history, and 100 of them (fifty moves per side) mean
     * a draw.
     */
    private boolean isDraw() {
        if (loopCount() < 3) {
            // check Fifty Move
            int uncaptureMoveCnt = 0;
            // Walks backward and stops at the first capture; i is decremented only inside the
            // non-capture branch.
            for (int i = getHistMoveList().size() - 1; i >= 0; ) {
                HistMove histMove = getHistMoveList().get(i);
                if (histMove.capcell == EMPTY) {
                    i--;
                    uncaptureMoveCnt++;
                } else {
                    break;
                }
            }
            if (uncaptureMoveCnt >= 100) {
                gameResultReason = GameResultReason.FiftyMove;
                return true;
            }
        } else {
            gameResultReason = GameResultReason.ThreeFold;
            // for debug
            int count = 0;
            // Prints up to the last three history entries whose hash equals the current one,
            // marked with an arrow; this output does not affect the result.
            for (int i = moveList.size() - 1; i >= 0 && count < 3; i--) {
                HistMove histMove = moveList.get(i);
                String str = i + ") " + histMove.from + "->" + histMove.dest + ", " + histMove.hashKey;
                if (histMove.hashKey == this.hashKey) {
                    count++;
                    str += ("<----");
                }
                System.out.println(str);
            }
            return true;
        }
        return false;
    }

    @Override
    public GameResult checkGameOver() {
        GameResult result;
        if (isDraw()) {
            result = GameResult.Draw;
        } else {
            ArrayList<Integer> moveList = genLegalMoves(side);
            if (moveList.isEmpty()) {
                gameResultReason = isIncheck(side) ? GameResultReason.Mate : GameResultReason.Stalemate;
                result = side == Side.WHITE ? GameResult.Loss : GameResult.Win;
            } else {
                gameResultReason = GameResultReason.None;
                result = GameResult.None;
            }
        }
        return result;
    }

    @Override
    public GameResultReason checkGameOverReason() {
        return gameResultReason;
    }

    @Override
    public int getEmptyCell() {
        return EMPTY;
    }

    @Override
    public boolean canMakeMove(int from, int dest) {
        if (super.canMakeMove(from, dest)) {
            XqBoard cloneBoard = new XqBoard(this);
            ArrayList<Integer> genMoveList = cloneBoard.gen(getSide());
            for (Integer move : genMoveList) {
                // Moves are decoded here as from in bits 0 to 7, dest in bits 8 to 15 and
                // promotion in bits 16 to 23.
                if (from == (move & 0xFF) && dest == ((move >> 8) & 0xFF)) {
                    int promotion = (move >> 16) & 0xFF;
                    cloneBoard.makeMove(from, dest, promotion);
                    if (cloneBoard.isIncheck(side)) {
                        cloneBoard.takeBack();
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getCell(int pos) {
        // Off-board positions read as EMPTY, so callers can probe neighbouring squares without
        // bounds checks.
        return isPositionValid(pos) ? (cells[pos] & 0xFFFF) : getEmptyCell();
    }

    @Override
    public Side getCellSide(int pos) {
        // Off-board and empty cells both report Side.NONE.
        return (!isPositionValid(pos) || (cells[pos] == EMPTY)) ? Side.NONE : ((cells[pos] & WHITE) != 0 ? Side.WHITE : Side.BLACK);
    }

    @Override
    public int getCellPureByPos(int pos) {
        return isPositionValid(pos) ? (cells[pos] & MASK_PURE) : getEmptyCell();
    }

    /**
     * Tests only knights, rooks, cannons, pawns and the facing king of attackerSide; advisors and
     * elephants are never tested. Knight checks come first, then the four orthogonal rays.
     */
    private boolean attacked(int pos, Side attackerSide) {
        boolean result;
        if (!isPositionValid(pos)) {
            result = false;
        } else {
            int col = pos % 9;
            int atkSide = (attackerSide == Side.WHITE) ? WHITE : BLACK;
            int knight = atkSide | KNIGHT;
            // A knight at pos - 11 (one row up, two columns left) reaches pos through its leg
            // square pos - 10, which must be empty. Each knight test below pairs an offset with
            // the leg square next to the knight.
            if (pos > 9 && getCell(pos - 11) == knight && isPositionEmpty(pos - 10)) {
                result = true;
            } else if (pos > 18 && getCell(pos - 19) == knight && isPositionEmpty(pos - 10)) {
                result = true;
            } else if (pos > 18 && getCell(pos - 17) == knight && isPositionEmpty(pos - 8)) {
                result = true;
            } else if (pos > 9 && getCell(pos - 7) == knight && isPositionEmpty(pos - 8)) {
                result = true;
            } else if (pos < 81 && getCell(pos + 7) == knight && isPositionEmpty(pos + 8)) {
                result = true;
            } else if (pos < 72 && getCell(pos + 17) == knight && isPositionEmpty(pos + 8)) {
                result = true;
            } else if (pos < 72 && getCell(pos + 19) == knight && isPositionEmpty(pos + 10)) {
                result = true;
            } else if (pos < 81 && getCell(pos + 11) == knight && isPositionEmpty(pos + 10)) {
                result = true;
            } else {
                int rook = atkSide | ROOK;
                int pawn = atkSide | PAWN;
                int sq;
                int count;
                // Downward ray. A rook adjacent below attacks, and so does a white pawn, because
                // white pawns advance toward lower indexes.
                sq = pos + 9;
                count = 0;
                if (sq < 90) {
                    if (isPositionEmpty(sq)) {
                    } else {
                        count++;
                        // count already includes this adjacent piece, so in the loop below a
                        // second piece acts as a cannon target and a first piece further away can
                        // still be a rook.
                        if (getCell(sq) == rook || (atkSide == WHITE && getCell(sq) == pawn)) {
                            return true;
                        }
                    }
                    sq += 9;
                    for (; sq < 90; sq += 9) {
                        if (isPositionEmpty(sq)) {
                            //nothing
                        } else {
                            count++;
                            // On the first piece met, a rook or king of the attacker attacks. A
                            // king here means the two kings face each other on an open file. On
                            // the second piece, a cannon attacks by jumping the screen. The scan
                            // stops after the second piece.
                            if (getCellSide(sq) == attackerSide && ((count == 1 && (getCellPureByPos(sq) == ROOK || getCellPureByPos(sq) == KING)) || (count == 2 && getCellPureByPos(sq) == CANNON))) {
                                return true;
                            }
                            if (count == 2) {
                                break;
                            }
                        }
                    }
                }

                // Leftward ray, bounded by limit, the first cell of pos's row. An adjacent pawn of
                // either colour of attackerSide attacks sideways here.
                sq = pos - 1;
                count = 0;
                int limit = pos - col;
                if (isPositionEmpty(sq)) {
                } else {
                    count++;
                    if (getCell(sq) == rook || getCell(sq) == pawn) {
                        return true;
                    }
                }

                sq--;
                for (; sq >= limit; sq--) {
                    if (isPositionEmpty(sq)) {
                    } else {
                        count++;
                        if (getCellSide(sq) == attackerSide && (((count == 1 && getCellPureByPos(sq) == ROOK)) || ((count == 2 && getCellPureByPos(sq) == CANNON)))) {
                            return true;
                        }
                        if (count == 2) {
                            break;
                        }
                    }
                }

                sq = pos + 1;
                count = 0;
                // Rightward ray, bounded by the last cell of the row (row start + 8).
                limit = pos - col + 8;
                if (isPositionEmpty(sq)) {
                } else {
                    count++;
                    if (getCell(sq) == rook || getCell(sq) == pawn) {
                        return true;
                    }
                }

                sq++;
                for (; sq <= limit; sq++) {
                    if (isPositionEmpty(sq)) {
                    } else {
                        count++;
                        if (getCellSide(sq) == attackerSide && (((count == 1 && getCellPureByPos(sq) == ROOK)) || ((count == 2 && getCellPureByPos(sq) == CANNON)))) {
                            return true;
                        }
                        if (count == 2) {
                            break;
                        }
                    }
                }

                // Upward ray. Here the adjacent pawn must be black, because black pawns advance
                // toward higher indexes.
                sq = pos - 9;
                count = 0;
                if (sq >= 0) {
                    if (isPositionEmpty(sq)) {
                    } else {
                        count++;
                        if (getCell(sq) == rook || (atkSide == BLACK && getCell(sq) == pawn)) {
                            return true;
                        }
                    }
                    sq -= 9;

                    for (; sq >= 0; sq -= 9) {
                        if (isPositionEmpty(sq)) {
                            //nothing
                        } else {
                            count++;
                            if (getCellSide(sq) == attackerSide && ((count == 1 && (getCellPureByPos(sq) == ROOK || getCellPureByPos(sq) == KING)) || (count == 2 && getCellPureByPos(sq) == CANNON))) {
                                return true;
                            }
                            if (count == 2) {
                                break;
                            }
                        }
                    }
                }
                result = false;
            }
        }
        return result;
    }

    @Override
    public String getBoardDiagram() {
        String str = "";
        for (int i = 0; i < cells.length; i++) {
            if (i > 0 && i % 9 == 0) {
                str = str + "\n";
            }
            int cell = cells[i];
            if (cell == EMPTY) {
                str = str + ". ";
            } else {
                int piece = cell & MASK_PURE;
                int ch = chessCharactors.charAt(piece);
                if ((cell & WHITE) != 0) {
                    ch = ch - 'a' + 'A';
                }
                str = str + (char) ch;
                str = str + " ";
            }
        }
        str = str + "\n" + getSide().getName() + "\n";
        return str;
    }

    /**
     * position should be like "a9" -> square position
     */
    public static int squareToInt(String square) {
        if (squareToIntMap == null) {
            squareToIntMap = new HashMap<>();
            for (int i = 0; i < 90; i++) {
                int col = i % 9;
                int colchar = col + 'a';
                int row = i / 9;
                String str = "" + (char) (colchar) + (9 - row);
                squareToIntMap.put(str, i);
            }
        }
        return squareToIntMap.containsKey(square) ? squareToIntMap.get(square) : -1;
    }

    @Override
    public boolean makeMove(int from, int dest, int promotion, int property) {
        boolean result;
        if (super.makeMove(from, dest, promotion, property)) {
            HistMove histMove = getLastHistMove();
            // Marks the history entry as a capture when a non-empty cell was taken, after the
            // superclass has made the move.
            if (histMove.capcell != getEmptyCell()) {
                // flag the move as a capture
                histMove.moveProperty |= HistMove.MoveProperty_Capture;
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isCellAPawn(int cell) {
        return (cell & MASK_PURE) == PAWN;
    }

    @Override
    public boolean isCellACannon(int cell) {
        return (cell & MASK_PURE) == CANNON;
    }

    private void saveGenMove(ArrayList<Integer> genMoveList, int from, int dest) {
        // Rejects only a destination holding a piece of the mover's own colour; an empty
        // destination has no side bits and always passes.
        if ((getCell(from) & getCell(dest) & MASK_SIDE) == 0) {
            genMoveList.add(getMove(from, dest, 0));
        }
    }

    /**
     * Generates pseudo-legal moves for attackerSide. It obeys piece movement, blocking and board
     * limits but does not test whether the mover's own king is left in check; callers filter for
     * that. Facing kings are never produced as a move here and are only seen by attacked.
     */
    public ArrayList<Integer> gen(Side attackerSide) {
        int side = (attackerSide == Side.WHITE) ? WHITE : BLACK;
        ArrayList<Integer> genMoveList = new ArrayList<Integer>();

        for (int pos = 0; pos < 90; pos++) {
            int cell = cells[pos];
            if ((cell & side) == 0) {
                continue;
            }
            int pure = (cell & MASK_PURE);
            int to;
            switch (pure) {
                case KING:
                    // The king stays in palace columns 3 to 5. Vertically, black stays in rows 0
                    // to 2 (up only when pos > 8, down only when pos < 18) and white stays in rows
                    // 7 to 9 (up only when pos > 72, down only when pos < 80).
                    int col = pos % 9;
                    if (col != 3 && getCellSide(pos - 1) != attackerSide) {
                        saveGenMove(genMoveList, pos, pos - 1);
                    }
                    if (col != 5 && getCellSide(pos + 1) != attackerSide) {
                        saveGenMove(genMoveList, pos, pos + 1);
                    }
                    if (attackerSide == Side.BLACK) {
                        if (pos > 8 && getCellSide(pos - 9) != attackerSide) {
                            saveGenMove(genMoveList, pos, pos - 9);
                        }
                        if (pos < 18 && getCellSide(pos + 9) != attackerSide) {
                            saveGenMove(genMoveList, pos, pos + 9);
                        }
                    } else {
                        if (pos > 72 && getCellSide(pos - 9) != attackerSide) {
                            saveGenMove(genMoveList, pos, pos - 9);
                        }
                        if (pos < 80 && getCellSide(pos + 9) != attackerSide) {
                            saveGenMove(genMoveList, pos, pos + 9);
                        }
                    }
                    break;
                case ADVISOR:
                    // Each advisor target is accepted only if it is a palace diagonal point
                    // reachable with that offset. Example: from the centre 13, pos - 10 = 3 is
                    // allowed.
                    to = pos - 10;
                    if ((to == 3 || to == 13 || to == 66 || to == 76) && getCellSide(to) != attackerSide) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos - 8;
                    if ((to == 5 || to == 13 || to == 68 || to == 76) && getCellSide(to) != attackerSide) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 8;
                    if ((to == 13 || to == 21 || to == 84 || to == 76) && getCellSide(to) != attackerSide) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 10;
                    if ((to == 13 || to == 23 || to == 76 || to == 86) && getCellSide(to) != attackerSide) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    break;
                case ELEPHANT:
                    // Elephant targets must be one of the elephant points listed for that
                    // direction (2, 6, 18, 22, 26, 38, 42 on top and 47, 51, 63, 67, 71, 83, 87 on
                    // the bottom), and the midpoint "eye" square must be empty.
                    to = pos - 20;
                    if ((to == 2 || to == 6 || to == 18 || to == 22
                            || to == 47 || to == 51 || to == 63 || to == 67) && getCellSide(to) != attackerSide && isPositionEmpty(pos - 10)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos - 16;
                    if ((to == 2 || to == 6 || to == 22 || to == 26
                            || to == 47 || to == 51 || to == 67 || to == 71) && getCellSide(to) != attackerSide && isPositionEmpty(pos - 8)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 16;
                    if ((to == 18 || to == 22 || to == 38 || to == 42
                            || to == 63 || to == 67 || to == 83 || to == 87) && getCellSide(to) != attackerSide && isPositionEmpty(pos + 8)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 20;
                    if ((to == 22 || to == 26 || to == 38 || to == 42
                            || to == 67 || to == 71 || to == 83 || to == 87) && getCellSide(to) != attackerSide && isPositionEmpty(pos + 10)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    break;
                case KNIGHT:
                    // The column guards stop moves from wrapping to the next row. Moves two
                    // columns sideways (-11, +7 to the left; -7, +11 to the right) need col > 1 or
                    // col < 7 and an empty leg at pos -/+ 1. Moves two rows vertically need col >
                    // 0 or col < 8 and an empty leg at pos -/+ 9.
                    col = pos % 9;
                    to = pos - 11;
                    if (to >= 0 && col > 1 && getCellSide(to) != attackerSide && isPositionEmpty(pos - 1)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos - 19;
                    if (to >= 0 && col > 0 && getCellSide(to) != attackerSide && isPositionEmpty(pos - 9)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos - 17;
                    if (to >= 0 && col < 8 && getCellSide(to) != attackerSide && isPositionEmpty(pos - 9)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos - 7;
                    if (to >= 0 && col < 7 && getCellSide(to) != attackerSide && isPositionEmpty(pos + 1)) {
                        saveGenMove(genMoveList, pos, to);
                    }

                    to = pos + 7;
                    if (to < 90 && col > 1 && getCellSide(to) != attackerSide && isPositionEmpty(pos - 1)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 17;
                    if (to < 90 && col > 0 && getCellSide(to) != attackerSide && isPositionEmpty(pos + 9)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 19;
                    if (to < 90 && col < 8 && getCellSide(to) != attackerSide && isPositionEmpty(pos + 9)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    to = pos + 11;
                    if (to < 90 && col < 7 && getCellSide(to) != attackerSide && isPositionEmpty(pos + 1)) {
                        saveGenMove(genMoveList, pos, to);
                    }
                    break;
                case ROOK:
                    col = pos % 9;
                    int rowStart = pos - col;
                    // Each ray includes the first occupied square as a possible capture, then
                    // stops; saveGenMove discards it if it is a friendly piece.
                    for (to = pos - 1; to >= rowStart; to--) {
                        if (getCellSide(to) != attackerSide) {
                            saveGenMove(genMoveList, pos, to);
                        }
                        if (!isPositionEmpty(to)) {
                            break;
                        }
                    }

                    int rowEnd = pos - col + 8;
                    for (to = pos + 1; to <= rowEnd; to++) {
                        if (getCellSide(to) != attackerSide) {
                            saveGenMove(genMoveList, pos, to);
                        }
                        if (!isPositionEmpty(to)) {
                            break;
                        }
                    }

                    for (to = pos - 9; to >= 0; to -= 9) {
                        if (getCellSide(to) != attackerSide) {
                            saveGenMove(genMoveList, pos, to);
                        }
                        if (!isPositionEmpty(to)) {
                            break;
                        }
                    }

                    for (to = pos + 9; to < 90; to += 9) {
                        if (getCellSide(to) != attackerSide) {
                            saveGenMove(genMoveList, pos, to);
                        }
                        if (!isPositionEmpty(to)) {
                            break;
                        }
                    }
                    break;
                case CANNON:
                    col = pos % 9;
                    // screens counts pieces met along the ray. Empty squares before the first
                    // piece are quiet moves, squares between the first and second piece are
                    // skipped, and the second piece is a capture if it is an enemy.
                    int screens = 0;
                    rowStart = pos - col;
                    for (to = pos - 1; to >= rowStart; to--) {
                        if (isPositionEmpty(to)) {
                            if (screens == 0) {
                                saveGenMove(genMoveList, pos, to);
                            }
                        } else {
                            screens++;
                            if (screens == 2) {
                                if (getCellSide(to) != attackerSide) {
                                    saveGenMove(genMoveList, pos, to);
                                }
                                break;
                            }
                        }
                    }
                    screens = 0;
                    rowEnd = pos - col + 8;
                    for (to = pos + 1; to <= rowEnd; to++) {
                        if (isPositionEmpty(to)) {
                            if (screens == 0) {
                                saveGenMove(genMoveList, pos, to);
                            }
                        } else {
                            screens++;
                            if (screens == 2) {
                                if (getCellSide(to) != attackerSide) {
                                    saveGenMove(genMoveList, pos, to);
                                }
                                break;
                            }
                        }
                    }

                    screens = 0;
                    for (to = pos - 9; to >= 0; to -= 9) {
                        if (isPositionEmpty(to)) {
                            if (screens == 0) {
                                saveGenMove(genMoveList, pos, to);
                            }
                        } else {
                            screens++;
                            if (screens == 2) {
                                if (getCellSide(to) != attackerSide) {
                                    saveGenMove(genMoveList, pos, to);
                                }
                                break;
                            }
                        }
                    }
                    screens = 0;
                    for (to = pos + 9; to < 90; to += 9) {
                        if (isPositionEmpty(to)) {
                            if (screens == 0) {
                                saveGenMove(genMoveList, pos, to);
                            }
                        } else {
                            screens++;
                            if (screens == 2) {
                                if (getCellSide(to) != attackerSide) {
                                    saveGenMove(genMoveList, pos, to);
                                }
                                break;
                            }
                        }
                    }
                    break;
                case PAWN:
                    col = pos % 9;
                    // Black pawns advance with +9 and may also step sideways once pos > 44 (rows 5
                    // to 9). White pawns advance with -9 and step sideways once pos < 45 (rows 0
                    // to 4). Neither ever steps backward.
                    if (attackerSide == Side.BLACK) {
                        if (pos < 81 && getCellSide(pos + 9) != attackerSide) {
                            saveGenMove(genMoveList, pos, pos + 9);
                        }
                        if (pos > 44) {
                            if (col > 0 && getCellSide(pos - 1) != attackerSide) {
                                saveGenMove(genMoveList, pos, pos - 1);
                            }
                            if (col < 8 && getCellSide(pos + 1) != attackerSide) {
                                saveGenMove(genMoveList, pos, pos + 1);
                            }
                        }
                    } else {
                        if (pos > 8 && getCellSide(pos - 9) != attackerSide) {
                            saveGenMove(genMoveList, pos, pos - 9);
                        }
                        if (pos < 45) {
                            if (col > 0 && getCellSide(pos - 1) != attackerSide) {
                                saveGenMove(genMoveList, pos, pos - 1);
                            }
                            if (col < 8 && getCellSide(pos + 1) != attackerSide) {
                                saveGenMove(genMoveList, pos, pos + 1);
                            }
                        }
                    }
                    break;
            }
        }
        return genMoveList;
    }

    @Override
    public ArrayList<Integer> genLegalMoves(Side attackerSide) {
        ArrayList<Integer> rawMoveList = gen(attackerSide);
        ArrayList<Integer> resultList = new ArrayList<Integer>();
        for (Integer move : rawMoveList) {
            super.makeMove(Board.getFrom(move), Board.getDest(move), 0, 0);
            if (!isIncheck(attackerSide)) {
                resultList.add(move);
            }
            // Undoes through the last history entry and removes that entry here, so moveList ends
            // the same length it started.
            HistMove lastHistMove = moveList.get(moveList.size() - 1);
            takeBack(lastHistMove);
            moveList.remove(moveList.size() - 1);
        }
        return resultList;
    }

    @Override
    public int findKing(Side side) {
        int[] palaces = kingPalaces[side.ordinal()];
        for (int k = 0; k < palaces.length; k++) {
            int i = palaces[k];
            if (getCellPureByPos(i) == XqBoard.KING) {
                return i;
            }
        }
        assert (false);
        return NOPOS;
    }

    @Override
    public boolean isIncheck(Side side) {
        boolean attacked;
        int pos = findKing(side);
        if (pos != NOPOS) {
            // If findKing returns NOPOS, the position is treated as not in check.
            attacked = attacked(pos, side.getXSide());
        } else {
            assert (false);
            attacked = false;
        }
        return attacked;
    }

    protected String moveListToString(ArrayList<Integer> genMoveList) {
        String str = "";
        for (Integer move : genMoveList) {
            int from = (move & 0xFF);
            int dest = ((move >> 8) & 0xFF);
            str += "" + from + "->" + dest + "; ";
        }
        return str;
    }

    @Override
    public boolean refuseMakeMove(int move) {
        return refuseMakeMove(getFrom(move), getDest(move));
    }

    /**
     * Undoes the last move only when it matches from and dest; otherwise it returns false and
     * leaves the board unchanged.
     */
    public boolean refuseMakeMove(int from, int dest) {
        HistMove lastHistMove = getLastHistMove();
        return (lastHistMove != null && lastHistMove.from == from && lastHistMove.dest == dest) ? takeBack() : false;
    }

    @Override
    public String getMoveNotation(HistMove histMove) {
        // Writes origin and destination squares back to back. Example: from 64 (row 7, col 1) to
        // 67 gives "b2e2".
        return (histMove != null) ? posToString(histMove.from) + posToString(histMove.dest) : "";
    }

    private String posToString(int pos) {
        int col = pos % 9;
        int row = pos / 9;
        char ch = (char) (col + 'a');
        return "" + ch + (9 - row);
    }

    /**
     * Counts leaf positions of the legal move tree to the given depth. Moves are filtered after
     * being made: a move leaving the mover in check is still taken back but adds nothing. Depth 0
     * counts the current position as 1.
     */
    public long perft(int depth) {
        long nodes;
        if (depth == 0) {
            nodes = 1;
        } else {
            nodes = 0;
            Side side = getSide();
            ArrayList<Integer> genMoveList = gen(side);
            for (Integer move : genMoveList) {
                int from = (move & 0xFF);
                int dest = ((move >> 8) & 0xFF);
                int promotion = ((move >> 16) & 0xFF);
                makeMove(from, dest, promotion);
                if (!isIncheck(side)) {
                    nodes += perft(depth - 1);
                }
                takeBack();
            }
        }
        return nodes;
    }

    /**
     * Accepts an optional uppercase piece letter, an optional origin hint, then a two-character
     * destination at the end. The hint can be a file letter, a rank digit or a full square. A
     * lowercase or non-letter first character means a pawn with no letter. Returns the first legal
     * move that matches, or -1.
     */
    public int parseMoveString(String moveString) {
        int result;
        if (moveString.length() < 3) {
            result = -1;
        } else {
            int len = moveString.length();
            // Example: "Hc3" ends in "c3", giving col 2 and row 9 - 3 = 6, so dest = 56.
            int dest = moveString.charAt(len - 2) - 'a' + (9 - (moveString.charAt(len - 1) - '0')) * 9;
            if (!isPositionValid(dest)) {
                result = -1;
            } else {
                int pieceOffset;
                char pieceChar = moveString.charAt(0);
                if (pieceChar >= 'A' && pieceChar <= 'Z') {
                    pieceOffset = 1;
                } else {
                    pieceChar = 'P';
                    pieceOffset = 0;
                }
                // Adding 32 lowercases the ASCII letter so it can be looked up in chessCharactors;
                // 'H' becomes 'h', the knight.
                pieceChar += 32;
                int pure = chessCharactors.indexOf(pieceChar);
                if (pure >= 0) {
                    int from = -1;
                    int fromCol = -1;
                    int fromRow = -1;
                    // The characters between the piece letter and the destination: two are read as
                    // a full origin square, and one is a rank if it is a digit, otherwise a file.
                    int fromLength = moveString.length() - pieceOffset - 2;
                    if (fromLength > 0) {
                        if (fromLength > 1) {
                            from = moveString.charAt(pieceOffset) - 'a' + (9 - (moveString.charAt(pieceOffset + 1) - '0')) * 9;
                        } else {
                            char ch = moveString.charAt(pieceOffset);
                            if (ch >= '0' && ch <= '9') {
                                fromRow = 9 - (ch - '0');
                            } else {
                                fromCol = ch - 'a';
                            }
                        }
                    }
                    ArrayList<Integer> list = genLegalMoves(getSide());
                    for (Integer m : list) {
                        if (getDest(m) == dest) {
                            int fromSq = getFrom(m);
                            int pieceType = getCellPureByPos(fromSq);
                            if (pieceType == pure) {
                                if (from >= 0) {
                                    if (fromSq != from) {
                                        continue;
                                    }
                                }
                                if (fromCol >= 0) {
                                    if (fromCol != fromSq % 9) {
                                        continue;
                                    }
                                }
                                if (fromRow >= 0) {
                                    if (fromSq / 9 != fromRow) {
                                        continue;
                                    }
                                }
                                return m;
                            }
                        }
                    }
                    result = -1;
                } else {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Records which origin hint a move string needs when another piece of the same type can reach
     * the same destination.
     */
    enum Abiguous {
        None,
        SameColumn,
        SameRow;
    }

    @Override
    public boolean makeMoveAndCreateMoveString(int from, int dest, int promotion) {
        // movingSide is taken from the origin before the move. Legal moves are generated
        // beforehand too, so rival pieces that could have reached dest are still seen.
        Side movingSide = getCellSide(from);
        ArrayList<Integer> legalMoves = genLegalMoves(side);
        if (makeMove(from, dest, promotion)) {
            int pure = getCellPureByPos(dest);
            Abiguous abi = Abiguous.None;
            for (int m : legalMoves) {
                int destSq = Board.getDest(m);
                if (destSq == dest) {
                    int fromSq = Board.getFrom(m);
                    if (fromSq == from) {
                        continue;
                    }
                    // Another piece of the same type that can reach dest needs an origin hint: the
                    // rank if it shares the column, else the file.
                    if (pure == getCellPureByPos(fromSq)) {
                        if (fromSq % 9 == from % 9) {
                            abi = Abiguous.SameColumn;
                        } else {
                            abi = Abiguous.SameRow;
                        }
                    }
                }
            }
            HistMove histMove = getLastHistMove();
            // The piece letter is uppercased whatever the mover's colour.
            char ch = (char) (chessCharactors.charAt(pure) - 'a' + 'A');
            // coordinate notation: piece letter (none for pawns), then file or rank of the origin when ambiguous
            String str = (pure != PAWN) ? ("" + ch) : "";
            if (abi == Abiguous.SameRow) {
                str += (char) (from % 9 + 'a');
            } else if (abi == Abiguous.SameColumn) {
                str += (9 - from / 9);
            }
            str += posToString(dest);
            // A capture is marked by appending "+" to the coordinate notation.
            if (histMove.capcell != getEmptyCell()) {
                str += "+";
            }
            histMove.moveString = str;

            // file-number notation, counted from the moving side's right
            str = "" + ch;
            int fromCol = from % 9;
            int destCol = dest % 9;
            str += ((movingSide == Side.WHITE) ? (9 - fromCol) + "" : (fromCol + 1) + "");
            // Diagonal movers give "+" for forward or "-" for backward, then the destination file.
            // Forward for white is toward lower indexes.
            if (pure == ADVISOR || pure == KNIGHT || pure == ELEPHANT) {
                String adv = ((movingSide == Side.WHITE && from > dest) || (movingSide == Side.BLACK && from < dest)) ? "+" : "-";
                int col = (movingSide == Side.WHITE) ? (9 - destCol) : (destCol + 1);
                str += adv + col;
            } else if (fromCol == destCol) {
                // Straight moves along a file give the direction and the number of ranks moved;
                // all other moves are sideways and give "." and the destination file.
                int d = Math.abs(from / 9 - dest / 9);
                String s = (movingSide == Side.WHITE && from > dest) || (movingSide == Side.BLACK && from < dest) ? "+" : "-";
                str += s + d;
            } else {
                int colNum = (movingSide == Side.WHITE) ? 9 - destCol : (destCol + 1);
                str += "." + colNum;
            }
            histMove.otherMoveString = str;
            return true;
        } else {
            System.out.println("XqBoard, makeMoveAndCreateMoveString FAILED " + from + "->" + dest);
            return false;
        }
    }

    @Override
    public Side getSideByCell(int cell) {
        return (cell & WHITE) == WHITE ? Side.WHITE : ((cell & BLACK) == BLACK) ? Side.BLACK : Side.NONE;
    }

    @Override
    public int getPureByCell(int cell) {
        return cell & MASK_PURE;
    }

    @Override
    public Move stringToMove(String str) {
        Move move = null;
        if (str.equals("0-1") || str.equals("1-0") || str.equals("0.5-0.5") || str.equals("*")) {
            // ignore
        } else {
            char char0 = str.charAt(0);
            if (char0 != '(') {
                move = new Move();
                if ((char0 >= '0' && char0 <= '9') || char0 == '(' || str.length() < 4) {
                    move.ignored = true;
                } else {
                    char char1 = str.charAt(1);
                    char char2 = str.charAt(2);
                    int row1 = char1 - '0';
                    char char3 = str.charAt(3);
                    int row3 = char3 - '0';

                    int col0 = char0 - 'a';
                    int col2 = char2 - 'a';

                    move.from = (9 - row1) * 9 + col0;
                    move.dest = (9 - row3) * 9 + col2;
                    move.promotion = 0;
                    move.ignored = false;
                }
            }
        }
        return move;
    }

    /**
     * Static, so one choice applies to every board: 0 selects the coordinate string and any other
     * value selects the file-number string written by makeMoveAndCreateMoveString.
     */
    private static int moveNotation = 0;

    public static int getMoveNotation() {
        return moveNotation;
    }

    public static void setMoveNotation(int moveNotation) {
        XqBoard.moveNotation = moveNotation;
    }

    @Override
    public String getMoveString(HistMove histMove) {
        // A missing string for the selected notation is returned as an empty string.
        return moveNotation == 0 ? (histMove.moveString != null ? histMove.moveString : "") : (histMove.otherMoveString != null ? histMove.otherMoveString : "");
    }
}
