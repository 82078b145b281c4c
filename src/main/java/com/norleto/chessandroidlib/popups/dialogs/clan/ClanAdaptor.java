/*
 * Binds a list of Clan objects to rowclan rows for a list view. The adapter keeps a reference to
 * the caller's list instead of handing it to ArrayAdapter, so getCount and getItem read that list
 * directly, and any in-place change the owner makes shows once the view is refreshed. The purpose
 * given at construction decides whether rows show a rank column.
 */
package com.norleto.chessandroidlib.popups.dialogs.clan;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberel.elelement.clan.Clan;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.GuiLib;

import java.util.List;

public class ClanAdaptor extends ArrayAdapter<Clan> {

    /**
     * Divisor for the displayed points: getView shows getPoint() divided by this value, not the
     * raw total.
     */
    final public static int ClanPointFactor = 1100;
    private final Context context;
    private List<Clan> tableData;
    private DialogClanSearch.ClanListPurpose clanListPurpose;

    public ClanAdaptor(Context context, List<Clan> tableData, DialogClanSearch.ClanListPurpose clanListPurpose) {
        // The list is not passed to super, so ArrayAdapter's own storage stays empty and the
        // overrides below supply the count and the items.
        super(context, R.layout.rowclan);
        this.context = context;
        this.tableData = tableData;
        this.clanListPurpose = clanListPurpose;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = convertView;
        if (currentView == null) {
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.rowclan, parent, false);
        }

        Clan clan = getItem(position);

        TextView order = (TextView) currentView.findViewById(R.id.clanOrderText);
        if (clanListPurpose == DialogClanSearch.ClanListPurpose.Top) {
            order.setVisibility(View.VISIBLE);
            order.setText("" + ( position + 1));
            // Ranks 1 to 3 (positions 0 to 2) get a tinted background and the rest a fully
            // transparent one; setting both cases matters because a recycled row could otherwise
            // keep an old tint.
            order.setBackgroundColor(Color.parseColor(position < 3 ? "#aadddd" : "#00ffffff"));
        } else {
            order.setVisibility(View.GONE);
        }

        TextView clanName = (TextView) currentView.findViewById(R.id.clanNameTextView);
        clanName.setText(clan.getName());

        TextView clanType = (TextView) currentView.findViewById(R.id.clanTypeTextView);
        clanType.setText("" + clan.getJoinType() );

        TextView clanSize = (TextView) currentView.findViewById(R.id.clanSizeTextView);
        clanSize.setText(clan.getSize() + "/50");

        TextView clanPoint = (TextView) currentView.findViewById(R.id.clanPointTextView);
        clanPoint.setText("" + clan.getPoint() / ClanPointFactor);

        ImageView clanBadge =  (ImageView)currentView.findViewById(R.id.clanBadgeImageView);
        GuiLib.setupClanBadge(clanBadge, clan);

        return currentView;
    }

    @Override
    public int getCount() {
        return this.tableData.size();
    }

    @Override
    public Clan getItem(int position) {
        Clan clan = null;
        // An out-of-range position yields null instead of throwing.
        if (position >= 0 && position < this.tableData.size()) {
            clan = this.tableData.get(position);
        }
        return clan;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
