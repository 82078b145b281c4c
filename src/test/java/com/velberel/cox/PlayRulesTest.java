/*
 * Ticks a parsed game's clocks for the side on move and checks which clocks drop, and that ticking
 * stops once the game is over.
 */
package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameStatus;
import com.velberel.net.client.ClientGame;
import com.velberel.xq.chess.XqBoard;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** The clocks a time-out is judged by: only the side on move loses time, and only while the game is played. */
public class PlayRulesTest {

	@Test
	public void onlyTheSideOnMoveRunsOutOfTimeWhilePlaying() {
		ClientGame<XqBoard> game = new ClientGame<XqBoard>();
		game.jsonParse((JSONObject) JSONValue.parse("{\"i\":4,\"n\":\"Table 5\",\"prp\":2,\"st\":2,\"gtr\":0,\"tl\":[20,20,60,60]}"));
		XqBoard board = new XqBoard();
		board.reset();
		board.makeMove(64, 65, 0);
		// After one move Black is on move: 20 ticks take its move clock from 20 to 0 and its game
		// clock from 60 to 40, while White stays at 60.
		for (int i = 0; i < 20; i++) game.tick(board.getSide());
		assertEquals(0, game.getMoveTimeLeft(Side.BLACK));
		assertEquals(40, game.getGameTimeLeft(Side.BLACK));
		assertEquals(60, game.getGameTimeLeft(Side.WHITE));
		game.setGameStatus(GameStatus.OVER);
		// Once the game is OVER, tick returns false and Black's game time stays at 40.
		assertFalse(game.tick(Side.BLACK));
		assertEquals(40, game.getGameTimeLeft(Side.BLACK));
	}
}
