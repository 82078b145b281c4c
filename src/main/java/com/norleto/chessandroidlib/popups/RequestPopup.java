package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.ValueMng;

/**
 * Asks for one line of text. The button accepts it only when its length is within minLen..maxLen;
 * then the popup closes and gotString receives the text. Tapping outside cancels.
 */
public class RequestPopup extends PopupBaseFrag {
	public RequestPopup(String title, String buttonString, String defaultString, int minLen, int maxLen, PopupMng.IGotString gotString) {
		super(new ThePopupFrag(title, buttonString, defaultString, minLen, maxLen, gotString),
				new Point((int)(ValueMng.getInstance().screenSize.x * 0.5f),
						(int)(ValueMng.getInstance().screenSize.y * 0.4f)),
				PopupBaseFrag.PointAnchor.Middle);
		bkProperty = PopupBkView.Property_WhiteBk|PopupBkView.Property_HalfTransOuterBk;
	}

	public static class ThePopupFrag extends Fragment {
		private final String title, buttonString, defaultString;
		private final int minLen, maxLen;
		private final PopupMng.IGotString gotString;

		public ThePopupFrag(String title, String buttonString, String defaultString, int minLen, int maxLen, PopupMng.IGotString gotString) {
			this.title = title;
			this.buttonString = buttonString;
			this.defaultString = defaultString;
			this.minLen = minLen;
			this.maxLen = maxLen;
			this.gotString = gotString;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.popup_request, container, false);
			((TextView) v.findViewById(R.id.requestTitleTextView)).setText(title);
			final EditText editText = (EditText) v.findViewById(R.id.requestEditText);
			editText.setText(defaultString);
			Button btn = (Button) v.findViewById(R.id.requestBtn);
			btn.setText(buttonString);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String text = editText.getText().toString();
					if (text.length() < minLen || text.length() > maxLen) {
						// No string resource says this, so the allowed range is shown as numbers.
						Toast.makeText(getActivity(), minLen + " - " + maxLen, Toast.LENGTH_SHORT).show();
						return;
					}
					// Closed first, so a popup the callback may open stays open.
					RequestPopup.closePopup();
					gotString.gotString(text);
				}
			});
			return v;
		}
	}
}
