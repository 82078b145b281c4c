package com.velberel.xq.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;

import org.junit.Test;

public class XqBoardTest {

	private static XqBoard board(String fen) {
		XqBoard b = new XqBoard();
		b.reset(fen);
		return b;
	}

	/** "a0a1" in file+rank squares, rank 0 at White's side. */
	private static boolean can(XqBoard b, String move) {
		return b.canMakeMove(XqBoard.squareToInt(move.substring(0, 2)), XqBoard.squareToInt(move.substring(2)));
	}

	private static void move(XqBoard b, String move) {
		assertTrue(move, b.makeMove(XqBoard.squareToInt(move.substring(0, 2)), XqBoard.squareToInt(move.substring(2)), 0));
	}

	@Test
	public void eachPieceMovesByItsRuleFromTheStart() {
		XqBoard b = board(null);
		String[] legal = {"a0a1", "b0c2", "b0a2", "c0e2", "c0a2", "d0e1", "e0e1", "b2e2", "b2b6", "b2b9", "e3e4"};
		String[] illegal = {
				"a0a3", "a0b0",		// rook: own pieces block
				"b0d1",				// knight: leg c0 blocked
				"c0c2",				// elephant: only diagonal two
				"d0d1",				// advisor: only diagonal
				"e0e2",				// king: one step
				"b2b7",				// cannon: a capture needs a screen
				"e3d3", "e3e2",		// pawn: no sideways before the river, never back
				"a9a8"};			// Black on White's turn
		for (String m : legal) assertTrue(m, can(b, m));
		for (String m : illegal) assertFalse(m, can(b, m));
	}

	@Test
	public void riverPalaceAndFacingKings() {
		XqBoard b = board("4k4/9/9/9/4P4/2E6/9/9/9/3K5 w");
		assertTrue(can(b, "e5d5"));		// pawn across the river steps sideways
		assertTrue(can(b, "e5e6"));
		assertFalse(can(b, "e5e4"));
		assertTrue(can(b, "c4e2"));
		assertFalse(can(b, "c4a6"));	// elephant never crosses
		assertTrue(can(b, "d0d1"));
		assertFalse(can(b, "d0c0"));	// king stays in the palace

		b = board("4k4/9/9/9/9/9/9/9/4R4/4K4 w");
		assertFalse(can(b, "e1d1"));	// would leave the kings facing
		assertTrue(can(b, "e1e5"));
	}

	@Test
	public void checkMustBeAnswered() {
		XqBoard b = board("3ak4/9/9/9/9/9/9/9/R8/3K5 w");
		assertFalse(b.isIncheck(Side.BLACK));
		move(b, "a1e1");
		assertTrue(b.isIncheck(Side.BLACK));
		assertFalse(can(b, "e9e8"));	// stays on the checked file
		assertTrue(can(b, "d9e8"));		// advisor blocks
		assertTrue(can(b, "e9f9"));
	}

	@Test
	public void gameOverWhenTheSideToMoveHasNoMove() {
		XqBoard b = board(null);
		assertEquals(GameResult.None, b.checkGameOver());
		assertEquals(GameResultReason.None, b.checkGameOverReason());

		b = board("R3k4/1R7/9/9/9/9/9/9/9/3K5 b");
		assertEquals(GameResult.Win, b.checkGameOver());
		assertEquals(GameResultReason.Mate, b.checkGameOverReason());

		// White is not in check but cannot move: stalemate loses too.
		b = board("3k1r3/9/9/9/9/9/9/9/r8/4K4 w");
		assertFalse(b.isIncheck(Side.WHITE));
		assertEquals(GameResult.Loss, b.checkGameOver());
		assertEquals(GameResultReason.Stalemate, b.checkGameOverReason());
	}

	@Test
	public void moveTextNamesTheFileWhenAnotherPieceOfTheTypeReachesTheSquare() {
		String fen = "3k5/9/9/9/9/9/2R6/9/R8/4K4 w";	// rooks on a1 and c3 both reach a3
		XqBoard b = board(fen);
		assertTrue(b.makeMoveAndCreateMoveString(XqBoard.squareToInt("a1"), XqBoard.squareToInt("a3"), 0));
		String text = b.getLastHistMove().moveString;
		assertEquals(XqBoard.squareToInt("a1"), XqBoard.getFrom(board(fen).parseMoveString(text)));
	}

	@Test
	public void perpetualCheckLosesForTheChecker() {
		// White's horse on a0 keeps attacking the pawn on b2 all along.
		XqRuleBoard b = new XqRuleBoard();
		XqRuleBoard once = new XqRuleBoard();
		b.reset("3k5/9/9/9/9/9/9/1p7/4R4/H4K3 w");
		once.reset("3k5/9/9/9/9/9/9/1p7/4R4/H4K3 w");
		String[] cycle = {"e1d1", "d9e9", "d1e1", "e9d9"};
		for (int ply = 0; ply < 12; ply++) {
			move(b, cycle[ply % 4]);
			move(once, cycle[ply % 4]);
			assertEquals("ply " + ply, GameResult.None, b.checkLoop());
		}
		move(b, cycle[0]);
		move(once, cycle[0]);
		assertEquals(GameResult.Loss, b.checkLoop());
		// The attack sets cached in the history by the rulings on the way are those of a single ruling.
		assertEquals(GameResult.Loss, once.checkLoop());
		for (int i = 0; i < 12; i++) {
			Object[] cached = b.getHistMoveList().get(i).extraData, fresh = once.getHistMoveList().get(i).extraData;
			if (fresh != null)
				for (int k = 0; k < 2; k++) assertEquals("move " + i, ((AttackBits) fresh[k]).map, ((AttackBits) cached[k]).map);
		}
	}

	@Test
	public void drawByLackingMaterial() {
		XqRuleBoard b = new XqRuleBoard();
		b.reset("3ak4/9/9/9/9/9/9/9/9/2EAK4 w");
		assertTrue(b.isDrawByLackingMaterial());
		b.reset("3ak4/9/9/9/9/9/9/9/9/3AKR3 w");
		assertFalse(b.isDrawByLackingMaterial());
		b.reset("3ak4/9/9/9/4P4/9/9/9/9/3AK4 w");
		assertFalse(b.isDrawByLackingMaterial());
		// A cannon with a pawn on the far rank against an advisor, for either colour.
		b.reset("P2ak4/9/9/9/9/4C4/9/9/9/4K4 w");
		assertFalse(b.isDrawByLackingMaterial());
		b.reset("4k4/9/9/9/4c4/9/9/9/9/p2AK4 w");
		assertFalse(b.isDrawByLackingMaterial());
	}
}
