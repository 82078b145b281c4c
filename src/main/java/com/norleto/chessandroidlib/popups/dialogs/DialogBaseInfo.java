/*
 * Fetches details for one core object from the server and hands the reply to a subclass hook. The
 * constructor picks a list type from the object's runtime class, and doQuery turns that type into
 * a query code and sends an INFO command. processEvent accepts only INFO_PROFILE replies whose id
 * and code match the last query, then passes their data to extractData.
 */
package com.norleto.chessandroidlib.popups.dialogs;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.common.CoreObject;
import com.velberel.element.game.Game;
import com.velberel.element.game.GameTimer;
import com.velberel.element.user.User;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.events.InternalEvent;

public class DialogBaseInfo<C> extends DialogTabListView<C> {

	/**
	 * Reserved play-log ids: an id equal to SpecialId_BookMark asks for bookmarks, and any id at
	 * or above SpecialId_Like asks for likes.
	 */
	protected static int SpecialId_BookMark = 1123456789;
	protected static int SpecialId_Like = 1326263453;
	
	public enum ListType
	{
		Game,
		Chat,
		User,
		Archievement,
		Clan,
		Mail,
		PlayLog,
		None;
	}
	
	protected CoreObject obj = null;
	protected ListType listType;
	
	protected DialogBaseInfo(CoreObject obj) {
		this.obj = obj;

		// Game and Chat are never chosen here; an object that is none of these four types,
		// including null, gets None and is queried as a user profile.
		if ( obj instanceof User )
			this.listType = ListType.User;
		else if ( obj instanceof Clan ) 
			this.listType = ListType.Clan;
		else if ( obj instanceof Mail ) 
			this.listType = ListType.Mail;
		else if ( obj instanceof PlayLog ) 
			this.listType = ListType.PlayLog;
		else
			this.listType = ListType.None;
	}

	/**
	 * Code of the last query sent; processEvent drops replies whose prp differs, so only that
	 * request's data reaches extractData.
	 */
	private String queryStr;
	@Override
	protected void doQuery() {
		this.showActivityIndicatorView(false);
		// Nothing is sent without a connection or an id; the list is still refreshed so the empty
		// message can show, and shouldQuery stays set so a later autoQuery call can retry.
		if ( !ChessMng.getInstance().isConnected() ||
				( obj == null ) ||
	 			( obj.getId() == null ) ) {
			this.updateListView();
			return;
		}

		// Cleared before the switch, so the Mail branch that returns early is not retried
		// automatically.
		shouldQuery = false;
		
		Cmd cmd = new Cmd(CmdType.INFO);
		Long theId = obj.getId();
		
		switch(listType)
		{
		case Clan:
			{
				queryStr = "pfc";
				break;
			}
		case Mail:
			{
				if ( ChessMng.getInstance().gameMng.me != null )
				{
					queryStr = "ml";
					break;
				}
				else
				{
					return;
				}
			}
			case PlayLog:
			{
				if (obj.getId() == SpecialId_BookMark) {
					queryStr = "bmk";
				}
				else if (obj.getId() >= SpecialId_Like) {
					queryStr = "lk";
					cmd.add("sprp", obj.getId() - SpecialId_Like);
				}
				else {
					queryStr = "log";
					if ( obj instanceof PlayLog )
					{
						PlayLog playLog = (PlayLog)obj;
						if ( playLog.obj instanceof Game )
						{
							Game theGame = (Game) playLog.obj;
							// A log wrapping a Game uses the per-game code and sends the game's id
							// under t, next to the log's own id under i.
							queryStr = "logtb";
							cmd.add("t", theGame.getId());
						}
					}
				}
				break;
			}
		default:
			{
				queryStr = "pfu";
				break;
			}
			
		}
		
		cmd.add("i", theId);
		cmd.add("prp", queryStr);
		
        ChessMng.getInstance().sendToServer(cmd);
		
		this.showActivityIndicatorView(true);
	}

	@Override
	public boolean processEvent(InternalEvent evt) {
		if ( evt.eventType == InternalEvent.EventType.INFO_PROFILE ) {
			
			if ( this.obj == null ) {
				return true;
			}
			if ( this.queryStr == null ) {
				return true;
			}
			
			if (evt.object instanceof Cmd ) {
				
				this.showActivityIndicatorView(false);
				
				Cmd cmd = (Cmd)evt.object;
				
				Long id = (Long)cmd.get("i");
				String prp = (String)cmd.get("prp");
				// Replies for another object or with no code are swallowed; every path returns
				// true, so the event counts as handled whatever its type.
				if ( ( prp == null ) || ( !this.obj.getId().equals(id)) ) {
					return true;
				}
				if (this.queryStr.equals(prp)) {
					Object jsonProfileData = cmd.get("dt");
					
					this.extractData(jsonProfileData);
				}
				
				return true;
			}
		}
		return true;
	}

	public boolean extractData(Object jsonObject) {
		//dummy
		return false;
	}
	
	public static class Mail extends CoreObject 
	{
		public User fromUser = null;
		public String message = null;
		public long time;
		
		public Mail()
		{
			
		}
		
		public Mail(boolean isSafe)
		{
			// The id is the current user's id, or -1 with nobody logged in; doQuery sends it under
			// i for the mail query.
			Long id = ChessMng.getInstance().gameMng.me != null ? ChessMng.getInstance().gameMng.me.getId() : -1L;
			this.setId(id);
		}
	}

	public static class PlayLog extends CoreObject 
	{
		public Object obj;
		public User whiteUser = null;
		public User blackUser = null;
		public String result = null;
		public int movelen;
		public GameTimer gametimer = GameTimer.Rapid30;
		public Integer timelen = null;
		public String date = null;
		public int likeCount = 0;
		public boolean liked = false;
	}
}
