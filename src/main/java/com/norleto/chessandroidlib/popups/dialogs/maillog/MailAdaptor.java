/*
 * Fills list rows from a list of mail entries. Each row shows the sender through GuiLib.setUser,
 * the time since the mail through GuiLib.timePeriodString, and either the message text or, for a
 * clan invitation, a join layout. getCount and getItem read the list given to the constructor
 * directly rather than the ArrayAdapter's own storage. Rows are recycled, so every visible field
 * is set again on each call.
 */
package com.norleto.chessandroidlib.popups.dialogs.maillog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;

import java.util.List;

public class MailAdaptor extends ArrayAdapter<DialogBaseInfo.Mail>
{
	private final Context context;
	private List<DialogBaseInfo.Mail> tableData;
	/**
	 * A mail counts as a clan invitation only when its message equals this marker exactly, so
	 * extra whitespace makes it an ordinary message.
	 */
	private static final String SpecialMailContentForInvitingToClan = "@#$%INVITE-TO-CLAN%$#@";
	private static final int[] viewIds = { R.id.mailBadge0, R.id.mailBadge0num, R.id.mailBadge1, R.id.mailBadge1num, -1, -1,
			R.id.mailPlayerName, R.id.mailClanLayout, R.id.mailClanBadge, R.id.mailClanName };
	public MailAdaptor(Context context, List<DialogBaseInfo.Mail> tableData)
	{
		super(context, R.layout.rowmenu_chat);
		this.context = context;
		this.tableData = tableData;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A row is inflated only when the list has no recycled row to hand over; attachToRoot is
		// false because the list view attaches rows itself.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.rowmail, parent, false);
		}
		// Out-of-range positions give null here rather than an exception.
		DialogBaseInfo.Mail mail = getItem(position);
		GuiLib.setUser(mail.fromUser, convertView, viewIds, GuiLib.UserPurpose.ME);
		TextView timeTextView = (TextView) convertView.findViewById(R.id.mailTimeTextView);
		timeTextView.setText(GuiLib.timePeriodString(mail.time));
		TextView contentTextView = (TextView) convertView.findViewById(R.id.mailContentTextView);
		contentTextView.setText(mail.message);
		View joinLayout = convertView.findViewById(R.id.mailJoinLayout);
		// a clan invitation shows the join layout instead of the message text
		boolean isClanInvite = SpecialMailContentForInvitingToClan.equals(mail.message);
		// Both visibilities are set on every call because a recycled row still carries the
		// previous mail's state.
		contentTextView.setVisibility(isClanInvite ? View.GONE : View.VISIBLE);
		joinLayout.setVisibility(isClanInvite ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public int getCount()
	{
		// The constructor never passes the list to super, so the count has to come from tableData.
		return tableData.size();
	}

	@Override
	public DialogBaseInfo.Mail getItem(int position)
	{
		// Only 0 to size-1 is valid; for example, position 5 on a five-item list returns null.
		return 0 <= position && position < tableData.size() ? tableData.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they change whenever the list changes.
		return position;
	}
}
