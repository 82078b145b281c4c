/*
 * Turns a list of ClientUser objects into rows of the clan member layout for DialogUserList. The
 * row count and the items come from the list passed in, or later given to setTableData, and not
 * from ArrayAdapter's own storage, so changes to that list appear on the next redraw. Each row is
 * filled by GuiLib.setUser through the viewIds table, then numbered and given the user's three
 * scores and session donation figures.
 */
package com.norleto.chessandroidlib.popups.dialogs.clan;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velberel.element.user.UserProfile;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.GuiLib;

import java.util.List;

public class UserListAdaptor extends ArrayAdapter<ClientUser> {
    private final Context context;
    /**
     * Row view ids handed to GuiLib.setUser as one ordered table.
     */
    private static final int viewIds[] = {
        R.id.clanUserBadge0,
        R.id.clanUserBadge0num,
        R.id.clanUserBadge1,
        R.id.clanUserBadge1num,
        R.id.clanUserBadge2,
        R.id.clanUserBadge2num,
        R.id.clanUserNameTextView,
        R.id.clanUserLayout,
        R.id.clanBadge,
        R.id.clanNameTextView,
        -1,
        R.id.clanRoleTextView
    };
    private DialogUserList.UserListPurpose userListPurpose;

    private List<ClientUser> tableData;

    public UserListAdaptor(Context context, List<ClientUser> tableData, DialogUserList.UserListPurpose userListPurpose) {
        // No list is given to ArrayAdapter; getCount and getItem are overridden to read tableData
        // instead.
        super(context, R.layout.rowclanmember);
        this.context = context;
        this.tableData = tableData;
        this.userListPurpose = userListPurpose;
    }

    /**
     * Only swaps the list reference; the rows change on the next redraw.
     */
    public void setTableData(List<ClientUser> tableData) {
        this.tableData = tableData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field below is set on each call to overwrite
        // the previous user's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()) .inflate(R.layout.rowclanmember, parent, false);
        }
        ClientUser user = getItem(position);
        UserProfile userProfile = user.getUserProfile();

        // Clan mode fills the row in the clan member style, and Top mode uses the ME style.
        GuiLib.setUser(user, convertView, viewIds,
                userListPurpose == DialogUserList.UserListPurpose.ClanMember ? GuiLib.UserPurpose.CLANMEMBER : GuiLib.UserPurpose.ME);

        if (userListPurpose == DialogUserList.UserListPurpose.ClanMember) {
            TextView roleTextView = (TextView) convertView.findViewById(R.id.clanRoleTextView);
            roleTextView.setVisibility(View.VISIBLE);
        }

        // update order and score
        TextView memberOrderTextView = (TextView) convertView.findViewById(R.id.clanMemberOrderText);
        // Numbering is 1-based, so position 0 shows 1.
        memberOrderTextView.setText(""+(position+1));
        // Positions 0 to 2 get a light blue background and every other row a fully transparent
        // one, which also clears the highlight from recycled rows.
        memberOrderTextView.setBackgroundColor(Color.parseColor(position < 3 ? "#aaaaff" : "#00ffffff"));

        TextView clanBlitzPointTextView = (TextView) convertView.findViewById(R.id.clanBlitzPointTextView);
        // Blitz, Ladder and Free scores fill the three point columns in that order.
        clanBlitzPointTextView.setText(""+userProfile.getScore(UserProfile.ScoreCategory.Blitz).score);

        TextView clanLadderPointTextView = (TextView) convertView.findViewById(R.id.clanLadderPointTextView);
        clanLadderPointTextView.setText(""+userProfile.getScore(UserProfile.ScoreCategory.Ladder).score);

        TextView clanFriendlyPointTextView = (TextView) convertView.findViewById(R.id.clanFriendlyPointTextView);
        clanFriendlyPointTextView.setText(""+userProfile.getScore(UserProfile.ScoreCategory.Free).score);

        TextView clanDonationTextView = (TextView) convertView.findViewById(R.id.clanDonationTextView);
        // Session donation and receive counts come from the profile.
        clanDonationTextView.setText(""+userProfile.getSessDonate());

        TextView clanReceiveTextView = (TextView) convertView.findViewById(R.id.clanReceiveTextView);
        clanReceiveTextView.setText(""+userProfile.getSessReceive());

        return convertView;
    }

    @Override
    public int getCount() {
        return tableData.size();
    }

    @Override
    public ClientUser getItem(int position) {
        // Returns null for any position outside the list.
        if (position < 0 || position >= tableData.size()) {
            return null;
        }
        return tableData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id does not stay with a user when the list changes.
        return position;
    }
}
