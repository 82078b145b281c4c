/*
 * Shows the current player's achievements inside the shared user-profile layout, one achievement
 * per row. The constructor binds the dialog to the game manager's own user. init inflates the
 * layout and gives a UserAchievementAdaptor the shared tableData list. guiReady fills the header
 * badges and name. extractData merges optional server JSON into the profile, writes the session
 * counters, appends one record per UserAchievement value and refreshes the list.
 */
package com.norleto.chessandroidlib.popups.dialogs.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velberel.element.user.User;
import com.velberel.element.user.UserAchievement;
import com.velberel.element.user.UserProfile;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.coc.GuiLib.UserPurpose;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogUserProfile.UserAchievementRecord;

import org.json.simple.JSONObject;

public class DialogUserAchievement extends DialogBaseInfo<UserAchievementRecord>{

	private static final int [] viewIds = {R.id.profileBadge0, R.id.profileBadge0num, R.id.profileBadge1, R.id.profileBadge1num, 
		R.id.profileBadge2, R.id.profileBadge2num, R.id.profilePlayerName,
		R.id.profileClanLayout, R.id.profileClanBadge, R.id.profileClanName
	};
	
	public DialogUserAchievement() {
		super(ChessMng.getInstance().gameMng.me);
	}

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dialog_user_profile, container, false);
		// The adaptor is built before super.init and holds the same tableData list that
		// extractData fills, so records appended later show up after updateListView.
		mainAdapter = new UserAchievementAdaptor(mainView.getContext(), tableData);
		super.init(inflater, container, savedInstanceState);
		// Rows are not clickable as a whole; claiming goes through each row's own claim button.
		mainListView.setClickable(false);
	}	

	@Override
	public String getName()
	{
		return BasicActivity.getResourceString(R.string.achievements);
	}
	
	@Override
	public void guiReady() 
	{
		super.guiReady();
		// obj is cast to ClientUser, so the user passed to the constructor must be one.
		GuiLib.setUser((ClientUser)obj, mainView, viewIds, UserPurpose.ME);
	}

	@Override
	public boolean extractData(Object jsonObject) {	
		// With no bound user or no loaded profile, the JSON is ignored and the method returns
		// false without touching the view.
		UserProfile userProfile = obj != null ? ((User)obj).getUserProfile() : null;
		if (jsonObject != null && userProfile != null)
		{
			userProfile.jsonParse((JSONObject)jsonObject);
		}		
		
		if (userProfile == null)
		{
			return false;
		}		
		
		TextView sessWinLabel = (TextView) mainView.findViewById(R.id.profileWin);
		sessWinLabel.setText(""+ userProfile.getSessWin());		
		TextView sessDonatedLabel = (TextView) mainView.findViewById(R.id.profileDonation);
		sessDonatedLabel.setText(""+ userProfile.getSessDonate());
		TextView sessReceivedLabel = (TextView) mainView.findViewById(R.id.profileReceived);
		sessReceivedLabel.setText(""+ userProfile.getSessReceive());

		// tableData is not cleared here, so each successful call adds one row per UserAchievement
		// value to what the list already holds; a row can be null when createRecord finds no
		// profile, and the adaptor then hides it.
		for (UserAchievement userAchievement :UserAchievement.values())
		{
			UserAchievementRecord record = DialogUserProfile.createRecord(AndroidGameMng.getInstance().me, userAchievement);
			tableData.add(record);
		}		
		this.updateListView();
		return true;
	}


}
