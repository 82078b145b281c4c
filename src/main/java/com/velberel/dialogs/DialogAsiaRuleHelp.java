/*
 * Help dialog that loads a bundled HTML rules page from the app assets and is titled "Asia Rules".
 */
package com.velberel.dialogs;

import com.norleto.chessandroidlib.popups.dialogs.DialogHelp;

public class DialogAsiaRuleHelp extends DialogHelp {

	public DialogAsiaRuleHelp() {
		super("file:///android_asset/asiarule/asiarule.htm", true);
	}

	@Override
	public String getName() {
		return "Asia Rules";
	}

}
