/*
 * Feeds an Android list with one row per client game from the shared AndroidGameMng list, keeping
 * only games whose property bits match a mask picked from the list's game type. getCount and
 * getItem walk that list under a lock on it with the same filter and the same cap of ten empty
 * games (the game being opened is exempt), so counts and positions agree. getView fills each row
 * with the name, timer text, seat names or join buttons and a background color. It registers the
 * row's buttons with GraphicBtnMng so that clicks come back to buttonClicked, which requests a
 * join for the game at that row.
 */
package com.norleto.chessandroidlib.menus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.game.Game;
import com.velberel.element.game.GameTimer;
import com.velberel.element.user.User;
import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class MenuGameAdapter<B extends Board> extends ArrayAdapter<ClientGame<B>> implements IButtonClick {
	/**
	 * Cap on empty matching games shown; getCount and getItem must apply it identically or
	 * positions drift from the count.
	 */
	private final static int maxEmtpyFreeGame = 10;
	private final Context context;
	private long propertyMask = 0;
	
	private GraphicBtnMng graphicBtnMng;
	
	/**
	 * Parallel slot layouts for the white and black seat views, handed to GuiLib.setUser; both
	 * arrays keep the same order.
	 */
	private final static int[] whiteViewIds = new int[] {R.id.gameWhiteBadge0, R.id.gameWhiteBadge0num, R.id.gameWhiteBadge1, R.id.gameWhiteBadge1num, -1, -1, R.id.gameWhitePlayerName, R.id.gameWhiteClanLayout, R.id.gameWhiteClanBadge, R.id.gameWhiteClanName}; 
	private final static int[] blackViewIds = new int[] {R.id.gameBlackBadge0, R.id.gameBlackBadge0num, R.id.gameBlackBadge1, R.id.gameBlackBadge1num, -1, -1, R.id.gameBlackPlayerName, R.id.gameBlackClanLayout, R.id.gameBlackClanBadge, R.id.gameBlackClanName};

	
	/**
	 * Each row holds a button id, two drawables and, last, the row position; getView overwrites
	 * that last slot before every setup because the array is shared by all rows.
	 */
	private int[][] rowbtnIds = new int[][] {{R.id.whiteGameItemJoinBtn, R.drawable.bkbtn, R.drawable.bkbtn_d, -1},
											 {R.id.blackGameItemJoinBtn, R.drawable.bkbtn, R.drawable.bkbtn_d, -1}};

	private Game.GameType gameType;
	
	public MenuGameAdapter(Context context, Game.GameType gt) {
	    super(context, R.layout.rowmenu_game);
	    this.context = context;
	    setGameType(gt);
	    graphicBtnMng = new GraphicBtnMng(this, null); 
	}
	
	public void setGameType(Game.GameType gt) {
		gameType = gt;
		// property bits of the games shown for each list type
		switch(gt) {
		case FREE:
			propertyMask = Game.GAME_PROPERTY_FREE | Game.GAME_PROPERTY_CLAN;
			break;
		case LADDER:
			propertyMask = Game.GAME_PROPERTY_LADDER;
			break;
		case CORR:
			propertyMask = Game.GAME_PROPERTY_SLOW;
			break;
		// Any other type keeps the previous mask; on the first call that is 0, which matches no
		// game.
		default:
		}
		// Makes the list re-query getCount and getItem under the new mask.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (AndroidGameMng.getInstance()==null)
			return 0;
		// Locks the list so it is not changed mid-iteration; getItem and getView lock the same
		// object.
		synchronized(AndroidGameMng.getInstance().getList()) {
			int count = 0; 
			int allowfree = maxEmtpyFreeGame;
			for (Object obj : AndroidGameMng.getInstance().getList()) {
				ClientGame thegame = (ClientGame)obj;
				if (0 != (thegame.getProperty() & propertyMask)) {
					// An empty game other than openingGame uses up one allowance; with 12 such
					// games, the first 10 count and the last 2 are skipped.
					if (!thegame.sameId(AndroidGameMng.getInstance().openingGame) && thegame.isEmpty()) {
						if (allowfree>0)
							allowfree--;
						else
							continue;
					}
					count++;
				}
			}
			return count;
		}
	}
	
	@Override
	public ClientGame getItem(int position) {
		synchronized(AndroidGameMng.getInstance().getList()) {
			int count = position;
			int allowfree = maxEmtpyFreeGame;
			for (Object obj : AndroidGameMng.getInstance().getList()) {
				ClientGame thegame = (ClientGame)obj;
				if (0 == (thegame.getProperty() & propertyMask))
					continue;
				if (!thegame.sameId(AndroidGameMng.getInstance().openingGame) && thegame.isEmpty()) {
					if (allowfree>0)
						allowfree--;
					else
						continue;
				}
				// count starts at position and drops once per shown game, so position 0 returns
				// the first shown game and position 2 the third.
				if (--count<0)
					return thegame;
			}
			// A position past the filtered rows falls back to the list's first element, whether or
			// not it matches the mask.
			return (ClientGame) AndroidGameMng.getInstance().getList().get(0);
		}
	}
	
	@Override
	public int getPosition(ClientGame game)	{
		// Delegates to the manager's lookup by id, not to the filtered order that getItem walks.
		return AndroidGameMng.getInstance().getRowWithId(game.getId());
	}

	@Override
	public long getItemId(int position) {
	    // The position doubles as the id, so ids change whenever the filtered list changes.
	    return position;
	}

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // 1. Reuse or inflate the row view
    View rowView = convertView;
    if (rowView == null) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // 2. Get rowView from inflater
	    rowView = inflater.inflate(R.layout.rowmenu_game, parent, false);
    }

    // 3. Get the game name view from the rowView
    TextView gameNameTextView = (TextView) rowView.findViewById(R.id.gameNameTextView);
    // 4. Set the text for textView 
    
    ClientGame thegame;
    // getItem locks the same list again; Java monitors are reentrant, so this nesting does not
    // block.
    synchronized(AndroidGameMng.getInstance().getList()) {
    	thegame = this.getItem(position);
    }
	gameNameTextView.setText(thegame.getName());

	String moveTimerStr;
	
	// Timers up to Blitz5 in enum order show no per-move time.
	if (thegame.getGameTimer().ordinal() <= GameTimer.Blitz5.ordinal())
		moveTimerStr = "";
	else {
		moveTimerStr = ClientGame.secondToGameMoveTimerString(thegame.getGameTimer().getMoveTime());
	}
	if (!thegame.isSlow() && !moveTimerStr.isEmpty()) {
		moveTimerStr = "/" + moveTimerStr;
	}
	// A non-slow game shows its game time, then "/" and the move time if any; a slow game shows
	// only the move time.
	String timerText = thegame.isSlow()?moveTimerStr:(GuiLib.secondToGameTimerString(thegame.getGameTimer().getGameTime()) + moveTimerStr);
	
	TextView gameTimerTextView = (TextView) rowView.findViewById(R.id.gameTimerTextView);
	gameTimerTextView.setText(timerText);
	
	// Stores this row's position so GraphicBtnMng can report it back to buttonClicked.
	rowbtnIds[0][3] = position;
	rowbtnIds[1][3] = position;
	graphicBtnMng.setup(this, rowbtnIds, rowView);

	// Being in a game blocks joins only for non-slow games.
	boolean amPlaying = (thegame!=null && !thegame.isSlow() && AndroidGameMng.getInstance().amIPlaying());
	boolean enteringThisGame = AndroidGameMng.getInstance().amIEntering();
	
	boolean hideJoin = amPlaying || enteringThisGame || thegame.isLadder() || thegame.isEmpty();
	// Ladder games never get a join button; a guest gets one only for a free, non-public game.
	boolean btnOK = !thegame.isLadder() && (!AndroidGameMng.getInstance().amIAGuest() || (thegame.isFree() && !thegame.isPublic())); //hideJoinbtn or hideJoinUser

	View whiteBtnLayout = rowView.findViewById(R.id.whiteGameItemJoinBtnLayout);
	View whiteNameLayout = rowView.findViewById(R.id.whiteGameItemUserLayout);
	View blackBtnLayout = rowView.findViewById(R.id.blackGameItemJoinBtnLayout);
	View blackNameLayout = rowView.findViewById(R.id.blackGameItemUserLayout);
	
	User whiteUser = thegame.getPlaying(Side.WHITE);
	User blackUser = thegame.getPlaying(Side.BLACK);
	// An empty seat that the user may not join shows as an empty name, like a hidden join.
	if (whiteUser!=null || hideJoin || !btnOK) { //hideJoinbtn or hideJoinUser
		GuiLib.setUser(whiteUser, rowView, whiteViewIds, GuiLib.UserPurpose.GAMELIST);
		whiteBtnLayout.setVisibility(View.GONE);
		whiteNameLayout.setVisibility(View.VISIBLE);
	} else {
		whiteBtnLayout.setVisibility(View.VISIBLE);
		whiteNameLayout.setVisibility(View.GONE);
	}
	if (blackUser!=null || hideJoin || !btnOK) { //hideJoinbtn or hideJoinUser
		GuiLib.setUser(blackUser, rowView, blackViewIds, GuiLib.UserPurpose.GAMELIST);
		blackBtnLayout.setVisibility(View.GONE);
		blackNameLayout.setVisibility(View.VISIBLE);
	} else {
		blackBtnLayout.setVisibility(View.VISIBLE);
		blackNameLayout.setVisibility(View.GONE);
	}


	// Compares by reference, while getCount matches openingGame by id.
	if (thegame==AndroidGameMng.getInstance().openingGame) {
		rowView.setBackgroundColor(Color.parseColor("#33aa33"));
	}
	else if (thegame.isClan()) {
		rowView.setBackgroundColor(Color.parseColor("#33aaaa"));
	}
	else
		rowView.setBackgroundColor(Color.TRANSPARENT);
    
    // 5. return rowView
    return rowView;
  }
	@Override
	public ImageButton getButtonById(int id) {
		// Returns no button for any id.
		return null;
	}	
	@Override
	public void buttonClicked(View btn, int position) { //indicates btn id clicked, and row index
		int viewId = btn.getId();
	    // Both seat buttons lead to the same join request.
	    if(viewId==R.id.whiteGameItemJoinBtn ||  viewId==R.id.blackGameItemJoinBtn) {
	    	ClientGame thegame;
            synchronized(AndroidGameMng.getInstance().getList()) {
            	thegame = this.getItem(position);
            }
	    	if (thegame!=null)
	    		ChessMng.getInstance().requestJoin(thegame, Side.WHITE); //color not matter here
	    }
	}
}
