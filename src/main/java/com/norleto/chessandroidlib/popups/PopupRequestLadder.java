/*
 * Shows a ladder-fight request popup with four mode buttons and a cancel button. The popup is
 * centred at half the screen width and 40% of its height, with a half-transparent outer
 * background, and ignores taps outside. A mode button sends its position in btnIds to ChessMng as
 * the fight type and closes the popup; cancel only closes it.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ValueMng;

public class PopupRequestLadder extends PopupBaseFrag {
  public PopupRequestLadder() { 
  	super(new ThePopupFrag(), 
						new Point((int)(ValueMng.getInstance().screenSize.x * 0.5f), 
						           (int)(ValueMng.getInstance().screenSize.y * 0.4f)),
						PopupBaseFrag.PointAnchor.Middle);
  	clickOutsideToClose = false;
  	bkProperty = PopupBkView.Property_WhiteBk|PopupBkView.Property_HalfTransOuterBk;
  }
  
  public static class ThePopupFrag extends Fragment {
  	private View mainView;
  	/**
  	 * The order matters: the index sent to requestLadderFight is the position here, so bulletBtn
  	 * is 0, blitzBtn 1, ladderBtn 2 and anyBtn 3.
  	 */
  	final int[] btnIds = {R.id.bulletBtn, R.id.blitzBtn, R.id.ladderBtn, R.id.anyBtn};
  	
  	public ThePopupFrag() { }
  	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.v("DEV", "PopupRequestLadder, onCreateView, BEGIN");
      mainView = inflater.inflate(R.layout.popup_request_ladder, container, false);
      
      for (final int theId : btnIds) {
      	Button btn = (Button) mainView.findViewById(theId);
      	btn.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the clicked view's id in btnIds to get its index, and stops at the
						// first match.
						for (int i = 0; i < btnIds.length; i++) {
							if (v.getId() == btnIds[i]) {
								ChessMng.getInstance().requestLadderFight(i);
								break;
							}
						}
						// Closes whether or not an id matched, so a failed match sends nothing but
						// still dismisses the popup.
						PopupRequestLadder.closePopup();
					}
      	});
      }
      
      Button cancelBtn = (Button) mainView.findViewById(R.id.cancelBtn);
      cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupRequestLadder.closePopup();
			}
      });
      return mainView;
    }
  }
}
