package com.norleto.chessandroidlib.facade;

import android.view.View;
import android.widget.ImageButton;

public interface IButtonClick {
	void buttonClicked(View clickedView, int id);
	public ImageButton getButtonById(int id);
}
