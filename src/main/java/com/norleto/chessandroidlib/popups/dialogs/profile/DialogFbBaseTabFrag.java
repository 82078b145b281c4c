/*
 * Base for profile tabs that show the current Facebook account. processEvent reacts only to
 * FB_CHANGED, posting displayFbAccount to the UI thread through runOnUiThread. init here is empty,
 * so subclasses must inflate mainView themselves before displayFbAccount can find
 * gcAccountTextView.
 */
package com.norleto.chessandroidlib.popups.dialogs.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Profile;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

public class DialogFbBaseTabFrag extends DialogBaseTabFrag
{
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
	}
	@Override
	public boolean processEvent(InternalEvent ev)
	{
		switch(ev.eventType)
		{
		case FB_CHANGED:
			BasicActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					displayFbAccount();
				}
			});
			break;
		default:
			break;
		}
		return true;
	}
	protected void displayFbAccount()
	{
		String name = null;
		Profile fbProfile = Profile.getCurrentProfile();
		if (fbProfile != null)
		{
			name = fbProfile.getFirstName() + " " + fbProfile.getLastName();
		}
		// Without a current profile, the name falls back to the FBAcc resource string.
		if (name == null)
		{
			name = BasicActivity.getResourceString(R.string.FBAcc);
		}
		TextView textView = (TextView) mainView.findViewById(R.id.gcAccountTextView);
		// The name is shown in parentheses, for example "(First Last)".
		textView.setText("(" + name + ")");
		Log.v("FBDEV", "displayFbAccount str=" + name);
	}
}
