/*
 * Shows a user's profile: header badges, three score categories, session counters and a two-column
 * achievement grid, plus a button that opens the user's clan in an extra tab. init inflates the
 * layout, wires a UserProfileAdaptor to tableData, shows the session end text and reveals the clan
 * button when the user has a clan. guiReady and extractData both refresh the header through
 * updateBasicInfo. extractData also appends UserAchievementPair rows built by createRecord, whose
 * static form DialogUserAchievement also uses, and TICK events keep the session end text current.
 */
package com.norleto.chessandroidlib.popups.dialogs.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.user.User;
import com.velberel.element.user.UserAchievement;
import com.velberel.element.user.UserProfile;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogClanProfile;

import org.json.simple.JSONObject;

public class DialogUserProfile extends DialogBaseInfo<DialogUserProfile.UserAchievementPair> {

	private static final int [] viewIds = {R.id.profileBadge0, R.id.profileBadge0num, R.id.profileBadge1, R.id.profileBadge1num, 
		R.id.profileBadge2, R.id.profileBadge2num, R.id.profilePlayerName,
		R.id.profileClanLayout, R.id.profileClanBadge, R.id.profileClanName
	};
	
	public DialogUserProfile(User user) {
		super(user);
	}

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dialog_user_profile, container, false);
		// obj is cast to User here and throughout, so the dialog must be constructed with a User.
		mainAdapter = new UserProfileAdaptor(mainView.getContext(), (User)obj, tableData);
		super.init(inflater, container, savedInstanceState);
		
		// The session end text is shown at once instead of waiting for the first TICK event.
		displaySessionEnds();
		User user = (User)obj;
		
		if (user.getClan() != null)
		{
			Button viewClanBtn = (Button)mainView.findViewById(R.id.viewClanBtn);
			viewClanBtn.setVisibility(View.VISIBLE);	
			viewClanBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// obj is read again at click time, and its clan is cast to Clan for the clan
					// dialog.
					User user = (User)obj;
					DialogClanProfile dialogClanProfile = new DialogClanProfile((Clan)user.getClan());
					DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialogClanProfile);
				}
			});
		}
	}
	
	@Override
	public boolean processEvent(InternalEvent event) {
		// Base handling runs first; the method returns true for every event type.
		super.processEvent(event);
		switch (event.eventType) {
		case TICK: {			
			displaySessionEnds();
			break;
		}	
		case FB_CHANGED: {
			// displayFbAccount works on views, so it is posted to the UI thread; subclasses can
			// override it.
			BasicActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					displayFbAccount();
				}
			});			
			break;
		}
		}
		return true;
	}

	@Override
	public String getName()
	{
		// The title is my_profile when the bound user has the same id as the game manager's own
		// user, and profile otherwise, including when obj is null.
		return BasicActivity.getResourceString(
			(obj != null && ((User)obj).sameId(ChessMng.getInstance().gameMng.me))?R.string.my_profile:R.string.profile
		);
	}
	
	@Override
	public void guiReady()
	{
		super.guiReady();
		updateBasicInfo();
	}
	
	private void updateBasicInfo()
	{
		// The header is filled with UserPurpose.ME whichever user is shown.
		GuiLib.setUser((User)obj, mainView, viewIds, GuiLib.UserPurpose.ME);
		
		UserProfile userProfile = ((User)obj).getUserProfile();
		// Without a loaded profile the score and session labels keep their current text.
		if (userProfile != null)
		{
			TextView profileScore0 = (TextView) mainView.findViewById(R.id.profileScore0);
			profileScore0.setText(""+ userProfile.getScore(UserProfile.ScoreCategory.Blitz).score);
			TextView profileScore1 = (TextView) mainView.findViewById(R.id.profileScore1);
			profileScore1.setText(""+ userProfile.getScore(UserProfile.ScoreCategory.Ladder).score);
			TextView profileScore2 = (TextView) mainView.findViewById(R.id.profileScore2);
			profileScore2.setText(""+ userProfile.getScore(UserProfile.ScoreCategory.Free).score);
			
			TextView sessWinLabel = (TextView) mainView.findViewById(R.id.profileWin);
			sessWinLabel.setText("" + userProfile.getSessWin());
			TextView sessDonatedLabel = (TextView) mainView.findViewById(R.id.profileDonation);
			sessDonatedLabel.setText("" + userProfile.getSessDonate());
			TextView sessReceivedLabel = (TextView) mainView.findViewById(R.id.profileReceived);
			sessReceivedLabel.setText("" + userProfile.getSessReceive());
		}
	}

	@Override
	public boolean extractData(Object jsonObject) {	
		// JSON is merged only when both it and a user are present; the header is refreshed either
		// way.
		if (jsonObject != null && obj != null)
		{
			((User)obj).getUserProfile().jsonParse((JSONObject)jsonObject);
		}		
		
		updateBasicInfo();			

		UserAchievement userAchievement0 = null;
		UserAchievement userAchievement1 = null;		
		
		// two achievements per row; the last row may hold only one
		for (int i=0;i<UserAchievement.values().length;i++)
		{
			// The ++i below also advances the loop counter, so with five values the rows are
			// (0,1), (2,3) and (4,null).
			userAchievement0 = UserAchievement.values()[i];
			userAchievement1 = null;
			if (i+1<UserAchievement.values().length)
			{
				userAchievement1 = UserAchievement.values()[++i];
			}			
			// A null second achievement makes createRecord return null, leaving record1 null for
			// the grid's last cell.
			addData(userAchievement0, userAchievement1);
		}		
		this.updateListView();
		return true;
	}
	
	private void addData(UserAchievement userAchievement0, UserAchievement userAchievement1)
	{
		UserAchievementPair pair = new UserAchievementPair();		
		// Either record can be null if the user's profile is not loaded yet.
		pair.record0 = createRecord(userAchievement0);
		pair.record1 = createRecord(userAchievement1);
		
		tableData.add(pair);
	}
	
	private UserAchievementRecord createRecord(UserAchievement userArchievement)
	{
		return createRecord((User)obj, userArchievement);
	}

	/**
	 * Static so other dialogs can build a record for any user, such as the game manager's own.
	 */
	public static UserAchievementRecord createRecord(User user, UserAchievement userArchievement)
	{
		// A user whose profile is not loaded yet gets no record either.
		if (user == null || userArchievement == null || user.getUserProfile() == null)
		{
			return null;
		}
		
		UserProfile userProfile = user.getUserProfile();
		UserAchievementRecord record = new UserAchievementRecord();
	
		record.userAchievement = userArchievement;
		record.title = UserAchievement.getTitle(userArchievement);
		// claimedStar counts stars already claimed; claimablestar counts stars earned so far.
		int claimedStar = userProfile.getClaimedStar(userArchievement);
		int claimablestar = userProfile.getClaimbleStar(userArchievement);
		record.star = claimedStar;
		record.claimableStar = claimablestar;
		
		int archievedValue = UserAchievement.getArchievedValue(userArchievement, claimedStar);
		// The next threshold is the value for one star above the claimed count, e.g. two claimed
		// stars gives the third star's value.
		int nextArchievedValue = UserAchievement.getArchievedValue(userArchievement, claimedStar + 1);
		int currValue = userProfile.getUserArchievementValue(userArchievement);

		// Experience values are turned into levels, so thresholds, progress and texts for Exp are
		// all in levels.
		if (userArchievement == UserAchievement.Exp)
		{
			archievedValue = GuiLib.experientToLevel(archievedValue).level;
			nextArchievedValue = GuiLib.experientToLevel(nextArchievedValue).level;
			currValue = GuiLib.experientToLevel(currValue).level;
		}

		record.archievedValue = archievedValue; 
		record.nextArchievedValue = nextArchievedValue;
		record.currValue = currValue;

		String desc = UserAchievement.getDesc(userArchievement);
		if (desc != null)
		{				
			// The same description format is filled with the reached and the next threshold.
			record.archievedText = String.format(desc, archievedValue);
			record.nextArchievedText = String.format(desc, nextArchievedValue);
		}

		String detail = UserAchievement.getDetail(userArchievement);
		if (detail != null)
		{
			// The footer shows the current value, or an empty string when the achievement has no
			// detail format.
			record.footer = String.format(detail, currValue);
		}
		else
		{
			record.footer = "";
		}
		return record;
	}
	
	
	/**
	 * One grid row; record1 is null for an odd last cell or when no record could be built.
	 */
	public static class UserAchievementPair
	{
		public UserAchievementRecord record0;
		public UserAchievementRecord record1;
	}	
	
	/**
	 * Display data for one achievement, filled by createRecord and read by the row adaptors.
	 */
	public static class UserAchievementRecord
	{
		public UserAchievement userAchievement = null;
		public String title;
		public String archievedText;
		public String nextArchievedText;
		public String footer;
		public int targetValue = 0;
		public int currValue = 0;
		public int archievedValue = 0;
		public int nextArchievedValue = 0;
		public int star = 0;
		public int claimableStar = 0;		
	}
		
	private void displaySessionEnds()
	{
		// The text is fetched from the game manager on each call, from init and from every TICK.
		TextView endTextView = (TextView)mainView.findViewById(R.id.profileSessEndText);
		endTextView.setText(ChessMng.getInstance().gameMng.getSessionEndString());		
	}
	
	protected void displayFbAccount()
	{
		
	}

}
