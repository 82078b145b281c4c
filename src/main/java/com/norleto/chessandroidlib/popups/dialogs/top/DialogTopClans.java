/*
 * Reuses the clan search dialog to show the top clans list, with a header that shows when the
 * session ends. init sets the list purpose before the base setup runs. doQuery refreshes the list
 * straight away when offline; otherwise it shows the busy indicator and sends a top clans search.
 * processEvent lets the base class handle every event first, then refreshes the header text on
 * ticks once little session time is left.
 */
package com.norleto.chessandroidlib.popups.dialogs.top;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogClanSearch;

public class DialogTopClans extends DialogClanSearch {

	private View headerView = null;


	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Set before super.init so the purpose is in place while the base dialog builds itself.
		clanListPurpose = ClanListPurpose.Top;
		super.init(inflater, container, savedInstanceState);

	}

	@Override
	public String getName() {
		return BasicActivity.getResourceString(R.string.top_clans);
	}


	@Override
	protected void doQuery() {

		if( !ChessMng.getInstance().isConnected() )
		{
			updateListView();		
		}
		else
		{
			showActivityIndicatorView(true);
			
			Cmd cmd = new Cmd( CmdType.SEARCH);
			cmd.add("prp", "cln");
			cmd.add("sprp", "top");
			
			ChessMng.getInstance().sendToServer(cmd);
		}

	}

	protected void addHeaderView( LayoutInflater inflater)
	{
		headerView = inflater.inflate(R.layout.topclanheader, null);
		// Passing false makes the header non-selectable, so tapping it does not select a list row.
		mainListView.addHeaderView(headerView, null, false);	

		displaySessionEnds();
	}

	private void displaySessionEnds()
	{
		TextView endTextView = ( TextView  ) headerView.findViewById( R.id.topSessEndTextView  );
		endTextView.setText( ChessMng.getInstance().gameMng.getSessionEndString());
	}


	@Override
	public boolean processEvent(InternalEvent event) {

		super.processEvent(event);

		switch (event.eventType) 
		{
		case TICK:
			// Refreshes only while sessionTimeLeft is below 3600, so ticks do not rewrite the
			// header before then.
			if(  ChessMng.getInstance().gameMng.sessionTimeLeft < 60 * 60 )
				displaySessionEnds();
			
			break;

		default:
			break;
		}
		// Returns true for every event, whatever the base class returned.
		return true;
	}
}
