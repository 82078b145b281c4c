/*
 * Declares one callback that asks the GUI to refresh all chat contents.
 */
package com.velberel.gui.facade;

public interface IGuiChat {
	public void updateAllChatContents();
}
