/*
 * Base for the pages of DialogBaseFrag, which sets hasBeenActive and calls activeTab; the default
 * activeTab does nothing.
 */
package com.norleto.chessandroidlib.popups;

import com.norleto.chessandroidlib.boardfrag.BasicFragment;

public class DialogBaseTabFrag extends BasicFragment {

	public enum TabAction {Active, Deactive, Close};
	public boolean hasBeenActive;
	public DialogBaseTabFrag() {
		super();
		hasBeenActive=false;
	}

	public void activeTab(TabAction tabAction) {
		
	}

}
