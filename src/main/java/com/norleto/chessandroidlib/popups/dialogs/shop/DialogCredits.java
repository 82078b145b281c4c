/*
 * Inflates the credits panel and writes the app's version into its version text, joining the
 * package's versionName and versionCode with a dot; for example "1.2" and 15 show "1.2.15".
 */
package com.norleto.chessandroidlib.popups.dialogs.shop;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

public class DialogCredits extends DialogBaseTabFrag{



	
	
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mainView = inflater.inflate(R.layout.dialog_credits, container, false);

		// get the current version
		try {
			PackageInfo packageInfo; 

			// Reads the package info of the running app's own package; if the name is not found,
			// the exception is printed and the version text keeps its layout value.
			packageInfo = BasicActivity.getInstance().getPackageManager().getPackageInfo(BasicActivity.getInstance().getPackageName(), 0);
			TextView versionTextView = (TextView) mainView.findViewById(R.id.versionTextView);
			
			versionTextView.setText(packageInfo.versionName + "." + packageInfo.versionCode);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


	}

	@Override
	public String getName() {
		return "Credits";
	}



}
