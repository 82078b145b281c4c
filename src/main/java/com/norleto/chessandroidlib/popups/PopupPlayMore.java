/*
 * Shows a timed prompt asking whether to play another ladder game against the named user. The
 * popup is centred at half the screen width and 40% of its height and cannot be closed by tapping
 * outside. Agree and cancel both send the answer through ChessMng and close the popup. Each
 * second-tick event counts down from 30, and at zero the popup closes without sending any answer.
 */
package com.norleto.chessandroidlib.popups;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velberel.element.user.User;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.events.InternalEvent;

public class PopupPlayMore extends PopupBaseFrag {
  public PopupPlayMore(User iUser) { 
  	super(new ThePopupFrag(iUser), 
						new Point((int)(ValueMng.getInstance().screenSize.x * 0.5f), 
						           (int)(ValueMng.getInstance().screenSize.y * 0.4f)),
						PopupBaseFrag.PointAnchor.Middle);
  	((ThePopupFrag)getContentFrag()).theParent = this;
  	clickOutsideToClose = false;
  	bkProperty = PopupBkView.Property_WhiteBk|PopupBkView.Property_HalfTransOuterBk;
  }
  
  public static class ThePopupFrag extends BasicFragment {
  	private final User user;
  	private PopupPlayMore theParent;
  	/**
  	 * Seconds left; decremented once per TICK_SECOND event by processEvent.
  	 */
  	private int tick = 30;   // 30 second to click
  	
  	public ThePopupFrag(User iUser) {
  		user = iUser;
  	}
  	
    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mainView = inflater.inflate(R.layout.popup_playmore, container, false);
      
      TextView playerNameTextView = (TextView) mainView.findViewById(R.id.playerNameTextView);
      playerNameTextView.setText(user.getName());
      
      Button agreeBtn = (Button) mainView.findViewById(R.id.agreeBtn);
      agreeBtn.setOnClickListener(new android.view.View.OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		agreeToPlayMore(true);
			}
      });
      
      Button cancelBtn = (Button) mainView.findViewById(R.id.cancelBtn);
      cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		agreeToPlayMore(false);
    	  }
      });
      
      // Shows the starting value ("30s") before the first tick arrives.
      displayTick();
    }

    /**
     * Sends the answer before closing, so the request goes out even though the popup is gone.
     */
    final void agreeToPlayMore(boolean bAgree) {
      ChessMng.getInstance().requestToPlayMoreLadderGame(bAgree);
      PopupPlayMore.closePopup();
	  }
    
    @Override
    public boolean processEvent(InternalEvent event) {
    	if (event.eventType == InternalEvent.EventType.TICK_SECOND) {
        // After 30 tick events this reaches 0, and the label shows "0s" just before the popup
        // closes.
        tick--;
        displayTick();
      
        if (tick == 0) {
        	PopupPlayMore.closePopup();   // Time out without a response.
        }
      }
    	
      // Returns true for every event, including ones other than ticks.
      return true;
    }
  
    public void displayTick() {
    	// The view is looked up again on every call rather than cached.
    	TextView tickerView = (TextView) mainView.findViewById(R.id.tickerView);
    	tickerView.setText(tick + "s");
    }
  }
}
