/*
 * Declares callbacks that ask the GUI to add or refresh lines of the users or games table, refresh
 * chat and board, update one object, or open a game.
 */
package com.velberel.gui.facade;

import com.velberel.element.common.CoreObject;
import com.velberel.net.client.ClientGame;

public interface IGuiDelegate {
	public static enum GuiTable {
		USERS, GAMES
	}

	public void addAllLines(GuiTable tableName);
	public void updateAllLines(GuiTable tableName);
	public void updateAllChatContents();
	public void updateBoard();
	public void update(CoreObject object);
	public void openGame(ClientGame<?> game);
}
