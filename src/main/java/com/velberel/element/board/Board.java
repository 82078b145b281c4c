/*
 * Holds the board cells, the side to move, a move history and a Zobrist-style hash key shared by
 * concrete board games, and gives them default move, take-back, repetition, draw-offer and
 * JSON/PGN logic. makeMove snapshots the captured cell and current hash into a HistMove, updates
 * the hash, moves the piece, extends the capture and repetition counters and flips the side;
 * takeBack reverses this from that snapshot. Subclasses supply cell encoding (getEmptyCell,
 * getCellSide, getCellPureByPos, getPieceTypeCount) and may override the hooks that return false
 * or null here. calHashKey must run before any move so that the static hashTable exists.
 */
package com.velberel.element.board;

import com.velberel.interfaces.IBoard;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class Board implements IBoard {
	/**
	 * Number of plies, counted inclusively from the history index stored for an offer, during
	 * which that offer stays active.
	 */
	public static final int DRAW_MOVES = 4;
	protected Side side = Side.WHITE;
	protected ArrayList<HistMove> moveList = new ArrayList<HistMove>();

	protected int[] cells;
	protected String startFen;

	protected long hashKey;
	protected static long[][][] hashTable = null;
	/**
	 * History index at which each side made its draw offer, indexed by Side value; -100 keeps diff
	 * in isDrawOfferingBy far above DRAW_MOVES, so no offer is active.
	 */
	private final int[] histIdxOfferingDraw = { -100, -100 };

	public Board() {
		resetDrawOffers();
	}

	@Override
	public void resetDrawOffers() {
		histIdxOfferingDraw[0] = -100;
		histIdxOfferingDraw[1] = -100;
	}

	public boolean isDrawOfferingBy(Side side) {
		// Example: offer stored at 10 with 12 moves played gives diff 2, so active; with 15 moves,
		// diff 5, so expired; a stored index beyond the history size gives a negative diff and is
		// inactive.
		int diff = moveList.size() - histIdxOfferingDraw[side.getValue()];
		return (diff >= 0 && diff <= DRAW_MOVES);
	}

	@Override
	public boolean isDrawOffering() {
		return isDrawOfferingBy(Side.WHITE) || isDrawOfferingBy(Side.BLACK);
	}

	@Override
	public void setDrawOffering(int moveAt) {
		// The offer goes to the side on move at history index moveAt, counted back from the side
		// on move now. From a white start, moveAt 7 records a black offer.
		histIdxOfferingDraw[(getSide().getValue() + moveList.size() + moveAt) & 1] = moveAt;
		System.out.println("Board, setDrawOffering, moveAt=" + moveAt
				+ ", side=" + sideDrawOffering());
	}

	@Override
	public void setDrawOffering(Side offeringSide) {
		// If the offering side is not on move, it offered with its own last move, so the offer is
		// dated one ply back: 6 moves with white to move and black offering stores 5.
		int cnt = moveList.size();
		if (side != offeringSide)
			cnt--;
		histIdxOfferingDraw[offeringSide.getValue()] = cnt;
	}

	@Override
	public Side sideDrawOffering() {
		// White is checked first, so if both offers are live, white is reported.
		return isDrawOfferingBy(Side.WHITE) ? Side.WHITE
				: isDrawOfferingBy(Side.BLACK) ? Side.BLACK : Side.NONE;
	}

	@Override
	public boolean clone(IBoard fromBoard) {
		if (fromBoard != null) {
			startFen = fromBoard.getStartFen();
			side = fromBoard.getSide();
			cells = new int[fromBoard.getCells().length];
			for (int i = 0; i < fromBoard.getCells().length; i++)
				cells[i] = fromBoard.getCells()[i];
			moveList = new ArrayList<HistMove>(fromBoard.getHistMoveList());
			hashKey = ((Board) fromBoard).hashKey;
			histIdxOfferingDraw[0] = ((Board) fromBoard).histIdxOfferingDraw[0];
			histIdxOfferingDraw[1] = ((Board) fromBoard).histIdxOfferingDraw[1];
			return true;
		}
		return false;
	}

	@Override
	public boolean isValid() {
		boolean valid = false;
		// Only WHITE or BLACK may be on move, and black to move needs a startFen, because a game
		// from the origin starts with white.
		if (side != null && side != Side.NONE
				&& (side == Side.WHITE || (startFen != null))) {
			if (startFen == null) {
				// From the origin, parity fixes the side: an odd number of moves must leave black
				// to move, an even number white.
				int moveLength = moveList.size();
				boolean odd = (moveLength & 1) == 1;
				if (odd ? (side == Side.WHITE) : (side == Side.BLACK))
					return valid;
			}
			// Any history entry that fails isMoveValid makes the whole board invalid.
			for (HistMove histMove : moveList) {
				if (!(isMoveValid(histMove.from) && isMoveValid(histMove.dest)))
					return valid;
			}

			valid = true;
		}
		return valid;
	}

	@Override
	public String toString() {
		return "fen=[" + startFen + "], #move=" + moveList.size();
	}

	@Override
	public boolean isOrigin() {
		return startFen == null;
	}

	@Override
	public String getStartFen() {
		return startFen;
	}

	@Override
	public void setStartFen(String fen) {
		startFen = fen;
	}

	@Override
	public Side getSide() {
		return side;
	}

	protected void setSide(Side side) {
		this.side = side;
	}

	@Override
	public void reset() {
		reset(null);
	}

	@Override
	public void reset(String fen) {
		// Only clears draw offers here; subclasses that override it set up cells, side and history
		// from fen.
		resetDrawOffers();
	}

	@Override
	public ArrayList<HistMove> getHistMoveList() {
		return moveList;
	}

	@Override
	public HistMove getLastHistMove() {
		return moveList.size() > 0 ? moveList.get(moveList.size() - 1) : null;
	}

	@Override
	public int size() {
		return moveList.size();
	}

	@Override
	public int[] getCells() {
		return cells;
	}

	@Override
	public int getCell(int pos) {
		return isPositionValid(pos) ? cells[pos] : getEmptyCell();
	}

	@Override
	public boolean setCell(int pos, int newcell) {
		boolean set = false;

		if (isPositionValid(pos)) {
			cells[pos] = newcell;
			set = true;
		}
		return set;
	}

	@Override
	public int getBoardPropertyInt() {
		return 0;
	}

	@Override
	public boolean makeMove(HistMove hist) {
		return makeMoveAndCreateMoveString(hist.from, hist.dest, hist.promotion);
	}

	@Override
	public boolean makeMove(int from, int dest, int promotion) {
		return makeMove(from, dest, promotion, getBoardPropertyInt());
	}

	@Override
	public boolean isIncheck(Side side) {
		return false;
	}

	@Override
	public boolean makeMove(int from, int dest, int promotion, int property) {
		// Captured and moving cells are read before the board changes so the history entry can
		// restore both.
		int capcell = cells[dest];
		int movecell = cells[from];
		HistMove histMove = new HistMove(from, dest, movecell, capcell,
				promotion, property, hashKey);

		// update hashKey
		updateHashKeyBeforeMoving(from, dest);

		// move cells[from] to cells[dest]
		cells[from] = getEmptyCell();
		cells[dest] = movecell;

		// update history data
		if (capcell != getEmptyCell()) {
			histMove.noCapLen = 0;
			histMove.nLoopLen = 0;
		} else {
			// A pawn moving more than one cell index counts as an advance and resets the
			// repetition counter, as a capture does.
			boolean pawnAdvance = (isCellAPawn(movecell))
					&& (Math.abs(from - dest) > 1);

			if (moveList.isEmpty()) {
				histMove.noCapLen = 1;
				histMove.nLoopLen = pawnAdvance ? (0) : (1);
			} else {
				HistMove lastHistMove = getLastHistMove();
				// Example: previous counters noCapLen 3 and nLoopLen 2 with a non-pawn quiet move
				// give 4 and 3.
				histMove.noCapLen = lastHistMove.noCapLen + 1;
				histMove.nLoopLen = pawnAdvance ? (0) : (lastHistMove.nLoopLen + 1);
			}
		}
		moveList.add(histMove);
		// The side flips before isIncheck, so the stored flag describes the side now on move.
		side = side.getXSide();
		
		histMove.incheck = isIncheck(side);
		return true;
	}

	/**
	 * Bare move with no hash, history or side change; pair with takebackSimple using the returned
	 * captured cell.
	 */
	protected int makeSimple(int from, int dest) {
		int cap = cells[dest];
		cells[dest] = cells[from];
		cells[from] = getEmptyCell();
		return cap;
	}

	protected void takebackSimple(int from, int dest, int cap) {
		cells[from] = cells[dest];
		cells[dest] = cap;
	}

	@Override
	public boolean takeBack() {
		boolean taken = false;

		if (moveList.size() > 0) {
			// The entry is removed from the list only when it was undone.
			taken = takeBack(moveList.get(moveList.size() - 1));
			if (taken)
				moveList.remove(moveList.size() - 1);
		}
		return taken;
	}

	@Override
	public boolean takeBack(HistMove histMove) {
		boolean taken = false;

		if (histMove != null) {
			cells[histMove.from] = histMove.movecell;
			cells[histMove.dest] = histMove.capcell;

			side = side.getXSide();
			// Restores the key saved before the move instead of reversing the XORs.
			setHashKey(histMove.hashKey);
			taken = true;
		}
		return taken;
	}

	public String jsonGet() {
		return null;
	}

	public boolean jsonParse(String jsonString) {
		return false;
	}

	@Override
	public boolean jsonParse(JSONObject jsonObject) {
		System.out.println("Board, jsonParse BEGIN");

		// get fen
		String fen = (String) jsonObject.get("fen");

		// reset runs first so the draw offer and replayed moves start from the stored fen.
		reset(fen);

		Long drawAt = (Long) jsonObject.get("mdw");
		System.out.println("Board, jsonParse, drawAt=" + drawAt);
		if (drawAt != null && drawAt >= 0)
			setDrawOffering(drawAt.intValue());

		// get moves
		boolean invalid = false;
		JSONArray moveArray = (JSONArray) jsonObject.get("mvs");
		if (moveArray != null) {
			for (Object moveObject : moveArray) {
				int move = ((Long) moveObject).intValue();
				// Replay stops at the first rejected move; moves already made stay on the board
				// and false is returned.
				if (!makeMoveAndCreateMoveString(getFrom(move), getDest(move),
						getPromotion(move))) {
					invalid = true;
					break;
				}
			}
		}
		return !invalid;
	}

	@Override
	public Object jsonGetData() {
		Map map = new LinkedHashMap();
		jsonGetData(map);
		return map;
	}

	@Override
	public void jsonGetData(Map map) {
		// fen is stored only for non-origin games and mvs only when there are moves; mdw takes the
		// white offer when both are active, as sideDrawOffering does.
		if (!isOrigin())
			map.put("fen", getStartFen());

		if (moveList.size() > 0) {
			JSONArray moveArray = new JSONArray();
			for (Board.HistMove move : moveList)
				moveArray.add(Long.valueOf(getMove(move.from, move.dest, move.promotion)));

			map.put("mvs", moveArray);
		}
		
		if (isDrawOfferingBy(Side.WHITE))
			map.put("mdw", histIdxOfferingDraw[Side.WHITE.getValue()]);
		else if (isDrawOfferingBy(Side.BLACK))
			map.put("mdw", histIdxOfferingDraw[Side.BLACK.getValue()]);		
	}

	@Override
	public boolean isMoveValid(int move) {
		return isMoveValid(getFrom(move), getDest(move));
	}

	// here is to make sure not off boundary; do not verify every rule
	@Override
	public boolean isMoveValid(int from, int dest) {
		return isPositionValid(from) && isPositionValid(dest) && (from != dest);
	}

	/**
	 * Packs from into bits 0-7, dest into 8-15 and promotion into 16-23; each field round-trips
	 * through getFrom, getDest and getPromotion only in 0..255. Example: from 12, dest 28,
	 * promotion 0 gives 28<<8|12 = 7180.
	 */
	public static int getMove(int from, int dest, int promotion) {
		return dest << 8 | from | promotion << 16;
	}

	public static int getFrom(int move) {
		return move & 0xFF;
	}

	public static int getDest(int move) {
		return move >> 8 & 0xFF;
	}

	public static int getPromotion(int move) {
		return move >> 16 & 0xFF;
	}

	@Override
	public boolean canMakeMove(int move) {
		return canMakeMove(getFrom(move), getDest(move));
	}

	// board.getSide() -> side
	@Override
	public boolean canMakeMove(int from, int dest) {
		boolean allowed = false;

		if (isMoveValid(from, dest)) {
			Side fromSide = getCellSide(from);
			Side destSide = getCellSide(dest);
			// The moving piece must belong to the side on move, and dest must be empty or hold a
			// piece of the other side.
			if (fromSide == side && fromSide != destSide) {
				allowed = true;
			}
		}
		return allowed;
	}

	// board.getSide() -> side
	@Override
	public boolean canMakeMove(int from, int dest,
			RejectdMoveReasonRef rejectdMoveReasonRef) {
		boolean allowed = false;

		if (canMakeMove(from, dest)) {
			allowed = true;
		} else {
			// Only a false result writes a reason; on success the ref is left unchanged.
			rejectdMoveReasonRef.rejectdMoveReason = RejectdMoveReason.Invalid;
		}
		return allowed;
	}

	@Override
	public boolean isPositionValid(int pos) {
		return pos >= 0 && pos < cells.length;
	}

	@Override
	public boolean isPositionEmpty(int pos) {
		return getCell(pos) == getEmptyCell();
	}

	@Override
	public long getHashKey() {
		return hashKey;
	}

	@Override
	public void setHashKey(long hashKey) {
		this.hashKey = hashKey;
	}

	@Override
	public void updateHashKey(int pos, int pure, Side sd) {
		// XOR is its own inverse, so the same call both adds and removes a piece at pos.
		hashKey ^= hashTable[sd.getValue()][pos][pure];
	}

	@Override
	public void updateHashKeyBeforeMoving(int from, int dest) {
		// update hashKey
		int pure = getCellPureByPos(from);
		Side sd = getCellSide(from);
		updateHashKey(from, pure, sd); // removing from
		updateHashKey(dest, pure, sd); // adding to dest with same side

		// hashKey removing a piece in dest
		if (!isPositionEmpty(dest)) {
			int cappure = getCellPureByPos(dest);
			// A captured piece is XORed out under the mover's opposite side.
			updateHashKey(dest, cappure, sd.getXSide());
		}
	}

	@Override
	public int loopCount(long hashKey) {
		int count = 0;

		// Each HistMove holds the key from before its move, so this counts earlier occurrences of
		// the position, not the current one.
		for (int i = moveList.size() - 1; i >= 0; i--) {
			HistMove histMove = moveList.get(i);
			if (histMove.hashKey == hashKey)
				count++;
		}
		return count;
	}

	@Override
	public int loopCount() {
		return loopCount(getHashKey());
	}

	@Override
	public void calHashKey() {
		// The table is static, so it is built once, sized by the first board to call this, and
		// shared by every Board instance; values are random on each run, so keys are not stable
		// across runs.
		if (hashTable == null) {
			int[] dims = { 2, getCells().length, getPieceTypeCount() };
			hashTable = (long[][][]) Array.newInstance(long.class, dims);

			// generating random long table first time only
			Random randomGenerator = new Random();
			for (int i = 0; i < hashTable[0].length; i++) {
				for (int p = 0; p < getPieceTypeCount(); p++) {
					hashTable[0][i][p] = randomGenerator.nextLong();
					hashTable[1][i][p] = randomGenerator.nextLong();
				}
			}
		}
		// calculate the key
		hashKey = 0;
		for (int pos = 0; pos < getCells().length; pos++) {
			if (!isPositionEmpty(pos)) {
				int pure = getCellPureByPos(pos);
				Side sd = getCellSide(pos);
				updateHashKey(pos, pure, sd);
			}
		}
	}

	public boolean isCellAPawn(int cell) {
		return false;
	}

	public boolean isCellACannon(int cell) {
		return false;
	}

	@Override
	public String createPgnString(String programName, String whitePlayerName,
			String blackPlayerName, String gameTimerString,
			String resultString, String endString) {
		String whiteString = (whitePlayerName != null) ? whitePlayerName : "*";
		String blackString = (blackPlayerName != null) ? blackPlayerName : "*";
		String result = (resultString != null) ? resultString : "*";
		Date today = Calendar.getInstance().getTime();
		// hh is the 12-hour clock and no AM/PM marker is written.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm");
		String dateString = formatter.format(today);
		String gameTimerStringLine = (gameTimerString == null) ? "" : ("[TimeControl \""
				+ gameTimerString + "\"]\n");

		String str = "[Event \"" + programName + "\"]\n"
				+ "[Site \"boardgames.example+\"]\n" + "[Date \"" + dateString
				+ "\"]\n" + "[White \"" + whiteString + "\"]\n" + "[Black \""
				+ blackString + "\"]\n" + gameTimerStringLine + "[Result \""
				+ result + "\"]\n\n";

		int cnt = 0;
		for (HistMove histMove : getHistMoveList()) {
			// A move number starts each even ply, giving for example "1. a  b 2. c " for three
			// moves.
			if ((cnt & 1) == 0) {
				str += (cnt / 2 + 1) + ".";
			}
			str += " ";
			str += getMoveString(histMove);
			str += " ";
			cnt++;
		}
		if (endString != null) {
			str += endString;
		}
		return str;
	}

	@Override
	public String getMoveString(HistMove histMove) {
		// Returns an empty string when no move string was recorded for the entry.
		return histMove.moveString != null ? histMove.moveString : "";
	}
}
