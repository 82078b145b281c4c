package com.norleto.chessandroidlib.popups.dialogs.top;

import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.user.User;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogUserList;
import com.norleto.chessandroidlib.popups.dialogs.clan.UserListAdaptor;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

public class DialogTopUsers extends DialogUserList {

	public enum TopBy
	{
		TopBy_Today,
		TopBy_All,
		TopBy_LikeCount,
		TopBy_GameCount,
		TopBy_Exp,
	}
	
	/**
	 * Result cache with one slot per TopBy ordinal; only the first five of the nine slots are
	 * used.
	 */
	private Object [] storeDataList = new Object[9];
	/** The category of the latest request, which its answer belongs to. */
	private TopBy queriedTopBy;


	public DialogTopUsers() 
	{
		super(null);
		userListPurpose = UserListPurpose.Top;
	}

	public String getName() {
		return BasicActivity.getResourceString(R.string.top_players);
	}

	
	protected void doQuery() {
		if( !ChessMng.getInstance().isConnected() )
		{
			showActivityIndicatorView(false);
			updateListView();		
		}
		else
		{
			// A cached list for this category is shown without asking the server again.
			tableData = (List<ClientUser>) storeDataList[ currentTopBy.ordinal()];
			if( tableData != null   )
			{
				((UserListAdaptor) mainAdapter).setTableData(tableData);
				updateListView();
			}
			
			else
			{
				// A new empty list replaces the old rows while the answer is awaited, so the
				// previous category's users don't stay visible.
				tableData = new ArrayList<ClientUser>(); 
				((UserListAdaptor) mainAdapter).setTableData(tableData);
				
				mainAdapter.notifyDataSetChanged();
				
				Cmd cmd = new Cmd( CmdType.SEARCH);
				cmd.add("prp", "r");
				cmd.add("sprp", "top");
				
				// The ordinal is sent as "dt", so reordering TopBy changes the request.
				cmd.add("dt", currentTopBy.ordinal());
				queriedTopBy = currentTopBy;
					
				
				ChessMng.getInstance().sendToServer(cmd);
				
				// Show the activity indicator until the answer arrives
				showActivityIndicatorView(true);			
			}
		}

	}


	@Override
    public boolean processEvent(InternalEvent event) {

 
        if (event.eventType == InternalEvent.EventType.CMD) {
            if (event.object instanceof Cmd) 
            {
                Cmd cmd = (Cmd) event.object;

                if (cmd.cmdType == CmdType.SEARCH) 
                {
                	if( "r".equals( cmd.get("prp")))
                	{
						showActivityIndicatorView(false);
						// A late answer for a category no longer shown is dropped, so it cannot
						// fill or cache another category's list; that category asks again when
						// chosen.
						if (queriedTopBy != currentTopBy) return true;

                		// The answer fills the list given to the adapter and is cached under its
                		// category.
                		tableData.clear();
                		JSONArray  topBoard = (JSONArray) cmd.get("dt");
                		extractAllUsers( topBoard );
                		storeDataList[currentTopBy.ordinal()] = tableData;
	                	updateListView();	

                	}
                }
             }
        }

        // Always reports the event as handled.
        return true;
    }
}
