/*
 * Handles a click on any multi-button popup button. It reads the tag before closing the popup,
 * then passes the button's text and tag to the callback if one is set.
 */
package com.norleto.chessandroidlib.popups;

import android.view.View;
import android.widget.Button;

class PopupMultiButtonsClickListener implements android.view.View.OnClickListener {
  final PopupMultiButtons.ThePopupFrag popupFrag;
	PopupMultiButtonsClickListener(PopupMultiButtons.ThePopupFrag f) {
	  popupFrag = f;
	}

	@Override
	public void onClick(View v) {
	  int tag = (Integer) v.getTag();
	  PopupMultiButtons.closePopup();
	  if (popupFrag.callBack != null) {
	  	popupFrag.callBack.buttonPressed(((Button) v).getText().toString(), tag);
	  }
	}
}
