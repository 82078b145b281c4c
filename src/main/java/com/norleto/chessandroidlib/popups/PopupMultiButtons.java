/*
 * Builds a popup with an optional title and up to seven buttons from a list whose entries are
 * either string resource ids or literal text. The outer class passes the content fragment, a
 * center point and an anchor to PopupBaseFrag. The inner fragment inflates the layout, fills or
 * hides each fixed button slot in order, and attaches one shared click listener. That listener
 * later reads each button's tag and text.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.facade.IButtonPressed;

import java.util.List;

public class PopupMultiButtons extends PopupBaseFrag {
	/**
	 * Fixed button slots, filled in list order; entries past the seventh are never shown.
	 */
	private static final int[] allBtnIds = {R.id.popupBtn0, R.id.popupBtn1, R.id.popupBtn2, R.id.popupBtn3, R.id.popupBtn4, R.id.popupBtn5, R.id.popupBtn6};
	
  public PopupMultiButtons(String iTitle, List<Object> iBtnObjects, Point iPopupCenter, PointAnchor iAnchorPos, IButtonPressed iCallBack) { 
  	super(new ThePopupFrag(iTitle, iBtnObjects, iCallBack), iPopupCenter, iAnchorPos);
  }
  
  public static class ThePopupFrag extends Fragment {
  	private String title;          // nullable
  	private List<Object> btnObjectList; // Either a string, or an integer. 
  	IButtonPressed callBack;       // the callback
  	/**
  	 * One listener is shared by every visible button; it reads back this fragment's callBack when
  	 * clicked.
  	 */
  	View.OnClickListener listerner = new PopupMultiButtonsClickListener(this);

  	public ThePopupFrag(String iTitle, List<Object> iBtnObjects, IButtonPressed iCallBack) { 
  		title = iTitle; 
  		btnObjectList = iBtnObjects;
  		callBack = iCallBack;
  	}
  	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.popup_multibtns, container, false);
      
      TextView titleTextView = (TextView) v.findViewById(R.id.popupTextView);
      // An empty title counts as no title, so the title row is removed from the layout instead of
      // showing blank.
      if (title == null || title.isEmpty()) {
        titleTextView.setVisibility(View.GONE);
      }
      else {
        titleTextView.setText(title);
      }
      
      for (int i = 0; i < allBtnIds.length; i++) {
        final int id = allBtnIds[i];
        final Button btn = (Button) v.findViewById(id);
        if (i < btnObjectList.size()) {
        	Object obj = btnObjectList.get(i);
        	if (obj instanceof Integer) {
        	  // For a resource id, the tag is the id itself, so the callback can tell buttons
        	  // apart regardless of their position.
        	  btn.setText(BasicActivity.getResourceString(((Integer)obj).intValue()));
        	  btn.setTag((Integer) obj);
        	} else if (obj instanceof String) {
          	btn.setText((String) obj); 
        	  // For literal text, the tag is the list index: the third entry gets tag 2.
        	  btn.setTag(i);
        	}
        	btn.setOnClickListener(listerner);
        }
        else {
        	// Unused slots are set to GONE, so a two-entry list shows only popupBtn0 and
        	// popupBtn1.
        	btn.setVisibility(View.GONE);
        }
      }
      return v;
    }
  }
}
