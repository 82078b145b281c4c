/*
 * Shows a help page in a tab's WebView. It loads the bundled help.html asset, or the URL given to
 * the two-argument constructor, and can show a back button that steps back through the WebView's
 * history.
 */
package com.norleto.chessandroidlib.popups.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

public class DialogHelp extends DialogBaseTabFrag {

	private String urlString = "file:///android_asset/help.html";
	protected boolean usingBackBtn = false;
	private WebView webView;
	
	public DialogHelp() {
		super();
	}
	
	public DialogHelp(String urlString, boolean usingBackBtn) {
		this.urlString = urlString;
		this.usingBackBtn = usingBackBtn;
	}
	
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dialog_help, container, false);
		this.webView = (WebView)mainView.findViewById(R.id.helpWebView);		
		webView.loadUrl(this.urlString);
        
		if(this.usingBackBtn) {
			ImageButton backBtn = (ImageButton)mainView.findViewById(R.id.helpBackBtn);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// At the first page of history the click does nothing.
					if(webView.canGoBack()) {
						webView.goBack();
					}
				}
			});		
		}
	}

	@Override
	public String getName() {
		// Tab title comes from a string resource.
		return BasicActivity.getResourceString(R.string.help);
	}

}
