/*
 * Contract for a handler that receives button clicks and looks up buttons by id.
 */
package com.norleto.chessandroidlib.facade;

import android.view.View;
import android.widget.ImageButton;

public interface IButtonClick {
	void buttonClicked(View clickedView, int tag);
	public ImageButton getButtonById(int id);
}
