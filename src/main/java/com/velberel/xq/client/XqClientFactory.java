/*
 * Makes a new ClientGame and a new XqBoard for ClientFactory, and logs how many boards have been
 * made.
 */
package com.velberel.xq.client;

import com.velberel.net.client.ClientFactory;
import com.velberel.net.client.ClientGame;
import com.velberel.xq.chess.XqBoard;

public class XqClientFactory extends ClientFactory<XqBoard>{

	private static int createBoardCount = 0;

	@Override
	public ClientGame<XqBoard> createGame() {
		return new ClientGame<XqBoard>();
	}

	@Override
	public XqBoard createBoard() {
		// The count is static, so it totals boards across all factory instances; the first call
		// prints 1.
		createBoardCount++;
		System.out.println("XqClientFactory createBoard, " + createBoardCount);
		return new XqBoard();
	}
}
