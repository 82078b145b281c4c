/*
 * Shows a list of achievement rows, each filling two slots from one UserAchievementPair held in
 * the list passed to the constructor. getView inflates or reuses a row view and calls setup once
 * per slot, giving it the record and that slot's row of view ids from btnIds. A null record hides
 * its slot, and the record's star count picks filled or empty star images. getCount and getItem
 * read the list passed to the constructor, not the base adapter's own storage.
 */
package com.norleto.chessandroidlib.popups.dialogs.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberel.element.user.User;
import com.norleto.chessandroidlib.R;

import java.util.List;

public class UserProfileAdaptor  extends ArrayAdapter< DialogUserProfile.UserAchievementPair> {

	
    private final Context context;
    private User user;
    private List< DialogUserProfile.UserAchievementPair> tableData;
    
    /**
     * One row per slot: the slot layout, the title, description and footer texts, then three star
     * images. Slot k of a row view uses btnIds[k].
     */
    static private final int [][] btnIds = 
    	{
    		{R.id.achievementLayout0, R.id.achievementTitleText0, R.id.achievementDescText0, R.id.achievementFooterText0, R.id.starImageView00, R.id.starImageView01, R.id.starImageView02},
    		{R.id.achievementLayout1, R.id.achievementTitleText1, R.id.achievementDescText1, R.id.achievementFooterText1, R.id.starImageView10, R.id.starImageView11, R.id.starImageView12},
    	};
    		
    public UserProfileAdaptor(Context context, User user, List< DialogUserProfile.UserAchievementPair> tableData) {
        super(context, R.layout.rowmenu_chat);
       
        this.context = context;
        this.tableData = tableData;    
        this.user = user;
    }

    /**
     * Runs again on recycled rows, so every view it touches is reset here, including visibility,
     * because a reused row may have been hidden for an earlier item.
     */
    private void setup( View rowView, DialogUserProfile.UserAchievementRecord record, int [] btnIds)
    {
    	View achievementLayout = rowView.findViewById(btnIds[0]);
    	if( record == null)
    	{
    		// INVISIBLE keeps the slot's space, so a row with one record keeps that record in its
    		// own slot.
    		achievementLayout.setVisibility(View.INVISIBLE);
    		return;
    	}
    	achievementLayout.setVisibility(View.VISIBLE);
    	user.getUserProfile();
    	

		TextView achievementTitleText = (TextView) rowView.findViewById( btnIds[1] );
		TextView achievementDescText = (TextView) rowView.findViewById( btnIds[2]  );
		TextView achievementFooterText = (TextView) rowView.findViewById( btnIds[3]  );
    	
		
    	achievementTitleText.setText(record.title);
    	achievementDescText.setText(record.nextArchievedText);
    	achievementFooterText.setText(record.footer);

    	int starNum = record.star;
    	
        // The first star images are filled and the rest are placeholders: star 2 gives star, star,
        // starholder; star 0 or less gives three placeholders; 3 or more fills all three.
        for(int i = 0; i < 3; i ++)
    	{
			ImageView starImageView =   ( ImageView  )rowView.findViewById( btnIds[4 + i]  );
			if( i < starNum)
				starImageView.setImageResource(R.drawable.star);
			else
				starImageView.setImageResource(R.drawable.starholder);    			
    	}
		
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		View rowView = convertView;
		if(rowView == null )
		{
			// The row layout is inflated here, not the layout passed to the base constructor.
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowuserprofile, parent, false);
		}
		
		DialogUserProfile.UserAchievementPair pair = getItem( position);

		setup( rowView, pair.record0, btnIds[0]);
		setup( rowView, pair.record1, btnIds[1]);

		return rowView;
    }

	public int getCount()
	{
		return tableData.size();
	}
	
	public DialogUserProfile.UserAchievementPair getItem(int location) 
	{
		// An index outside the list returns null instead of throwing.
		return location >= 0 && location < tableData.size() ? tableData.get( location) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

   
}
