/*
 * Declares GUI board actions: move, take back, reset, and opening a client game's board.
 */
package com.velberel.gui.facade;

import com.velberel.net.client.ClientGame;

public interface IGuiActionBoard {
	public boolean makeMove (int from, int dest);
	public boolean takeBack();
	public void reset();
	public void openBoard(ClientGame<?> game);
}
