/*
 * Shows an incoming invitation to play from a user. The popup is centred at mid-width, 30% down
 * the screen, dims the rest and ignores taps outside. Its content fragment shows the inviter's
 * name and a toggle loaded from the INVITE preference. Accept or cancel closes the popup, saves
 * the toggle and passes the answer to ChessMng.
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
import android.widget.ToggleButton;

import com.velberel.element.user.User;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.ValueMng;

public class PopupBeingInvitedPlaying extends PopupBaseFrag {

	public PopupBeingInvitedPlaying(User user, long timerType) {
		// With a 1080x1920 screen the point is (540, 576), and the Middle anchor centres the
		// content on it.
		super(new ThePopupFrag(user,timerType)
				,new Point((int)(ValueMng.getInstance().screenSize.x*0.5f)
						,(int)(ValueMng.getInstance().screenSize.y*0.3f))
				,PointAnchor.Middle);
		// Set after super but before show, so init and guiReady already see these values.
		clickOutsideToClose = false;
		bkProperty = PopupBkView.Property_WhiteBk | PopupBkView.Property_HalfTransOuterBk;
	}
	
	public static class ThePopupFrag extends Fragment {
		User user;
		long timerType;
		public ThePopupFrag(User user, long timerType) {
			this.user = user;
			this.timerType = timerType;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View theView = inflater.inflate(R.layout.popup_being_invited_play, container, false);
			
			TextView playerNameTextView = (TextView)theView.findViewById(R.id.playerNameTextView);
			playerNameTextView.setText(user.getName());
			
			ToggleButton allowToggleButton = (ToggleButton)theView.findViewById(R.id.allowToggleButton);
			boolean checked = (Boolean)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.INVITE);
			allowToggleButton.setChecked(checked);
			
			
			Button acceptBtn = (Button)theView.findViewById(R.id.acceptBtn);
			acceptBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replyInvite(true);
				}
			});
			
			Button cancelBtn = (Button)theView.findViewById(R.id.cancelBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replyInvite(false);
				}
			});

			return theView;
		}

		/**
		 * closePopup only schedules the removal, so the toggle can still be read. Its state is
		 * saved on both accept and cancel.
		 */
		final void replyInvite(boolean accept) {
			PopupBaseFrag.closePopup();

			ToggleButton allowToggleButton = (ToggleButton)getView().findViewById(R.id.allowToggleButton);
			PreferenceMng.getInstance().save(PreferenceMng.PrefKey.INVITE, allowToggleButton.isChecked());

			ChessMng.getInstance().replyInvite(user, accept);
		}
	}
}
