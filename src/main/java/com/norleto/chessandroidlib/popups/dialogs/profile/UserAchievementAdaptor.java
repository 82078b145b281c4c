/*
 * Binds UserAchievementRecord entries to rowachievement rows, one record per row. getCount and
 * getItem read the list passed to the constructor instead of the ArrayAdapter's own storage, so
 * records added to that list appear once the list view is refreshed. setup fills the title, next
 * threshold text, three star icons, rewards for the claimable star level and a progress bar. It
 * then shows either a completed label or a claim button, which closes all dialogs and sends a
 * claim request.
 */
package com.norleto.chessandroidlib.popups.dialogs.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.user.UserAchievement;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.popups.PopupMng;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogUserProfile.UserAchievementRecord;

import java.util.List;

public class UserAchievementAdaptor extends ArrayAdapter<UserAchievementRecord> {
	
	private final Context context;
	private List<UserAchievementRecord> tableData;
	
	/**
	 * setup reads these ids by position: layout at 0, title at 1, description at 2, then the three
	 * star icons from 4 on, so the order must stay.
	 */
	private static final int [] btnIds0 = {
		R.id.achievementLayout0, R.id.achievementTitleText0, R.id.achievementDescText0, R.id.achievementFooterText0, 
		R.id.starImageView00, R.id.starImageView01, R.id.starImageView02
	};
	
	public UserAchievementAdaptor(Context context, List<UserAchievementRecord> tableData) {
		super(context, R.layout.rowachievement);			
		this.context = context;
		this.tableData = tableData;
	}	
	
	private void setup(View view, final UserAchievementRecord record, int [] btnIds) {	    
		View layout0 = view.findViewById(btnIds[0]);
		
		if (record != null) 
	    {
			layout0.setVisibility(View.VISIBLE);
		    TextView titleTextView = (TextView)view.findViewById(btnIds[1]);
		    TextView descTextView = (TextView)view.findViewById(btnIds[2]);
		    
		    titleTextView.setText(record.title);		    
		    descTextView.setText(record.nextArchievedText);
			
		    int starLevel = record.star;
		    int claimableStar = record.claimableStar;
			// Stars fill from the left up to the claimed count, e.g. star 2 gives two filled icons
			// and one placeholder.
			for (int i=0;i< 3;i++)
			{
				ImageView starImageView = (ImageView)view.findViewById(btnIds[4 + i]);
				starImageView.setImageResource(i <starLevel?R.drawable.star:R.drawable.starholder);
			}
				

			TextView rewardExpText = (TextView)view.findViewById(R.id.rewardExpText);
			TextView rewardCoinText = (TextView)view.findViewById(R.id.rewardCoinText);
			TextView achievementCompletedText = (TextView)view.findViewById(R.id.achievementCompletedText);			
			ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			Button claimBtn = (Button)view.findViewById(R.id.claimBtn);

			// Rewards shown are those for the claimable star level, not the claimed one.
			int expReward = UserAchievement.getExpValue(record.userAchievement, claimableStar);
			int coinReward = UserAchievement.getCoinValue(record.userAchievement, claimableStar);
			
			rewardExpText.setText(""+ expReward);
			rewardCoinText.setText(""+ coinReward);
			// The bar runs up to the next threshold and progress is capped at it, e.g. current 12
			// with next 10 gives a full bar of 10.
			progressBar.setMax(record.nextArchievedValue);
			int currValue = Math.min(record.currValue, record.nextArchievedValue);
			progressBar.setProgress(currValue);

			// Both views are set on every bind, so a recycled row never keeps a visible claim
			// button from another record.
			// Completed shows once all three stars are claimed; Claim while more stars are
			// claimable than claimed.
			if (claimableStar <= starLevel)
			{
				// E.g. three claimed stars shows Completed, while one claimed and one claimable
				// hides both views.
				achievementCompletedText.setVisibility(starLevel < 3 ? View.GONE : View.VISIBLE);
				claimBtn.setVisibility(View.GONE);
			}
			else
			{
				achievementCompletedText.setVisibility(View.GONE);
				claimBtn.setVisibility(View.VISIBLE);

				claimBtn.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						// All dialogs and popups close before the request is sent.
						PopupMng.getInstance().closeAllDialogAndPopups();
						
						Cmd cmd = new Cmd(CmdType.REQUEST);
						cmd.add("prp", "clm");
						// The server identifies the achievement by its enum ordinal, so the order
						// of UserAchievement values matters.
						cmd.add("clm", record.userAchievement.ordinal());
						ChessMng.getInstance().sendToServer(cmd);
					}
				});
			}
	    }
	    else
	    {	    	
	    	// INVISIBLE keeps the row's height so the list layout does not shift for a null
	    	// record.
	    	layout0.setVisibility(View.INVISIBLE);
	    }	    
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		// A recycled row is reused; setup resets every view it shows, so old values do not leak.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.rowachievement, parent, false);			
		}
		final UserAchievementRecord userAchievementRecord = getItem(position);
		setup(view, userAchievementRecord, btnIds0);
				
		return view;
	}	
	
	@Override
	public int getCount() {
		return tableData.size();
	}

	@Override
	public UserAchievementRecord getItem(int position) {
		// An out-of-range position yields null, which setup shows as an invisible row.
		return (position >=0&&position < tableData.size())?tableData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since records carry no id of their own.
		return position;
	}
}
