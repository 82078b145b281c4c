/*
 * Returns the shared activity as a BasicActivity by casting the inherited static mainActivity.
 */
package com.norleto.chessandroidlib.coc;

public class BasicActivity extends FbActivity {
	public static BasicActivity getInstance() {
		return (BasicActivity) mainActivity;
	}
}
