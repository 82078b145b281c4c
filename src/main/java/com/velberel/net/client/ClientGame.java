/*
 * Client-side game: it holds a game's state, counts down both players' clocks, decides whether a
 * user may move, and builds a PGN string from the game and a board. Clocks live in per-side arrays
 * indexed by Side.ordinal(). ClientGameMng creates these objects, fills them from JSON and moves
 * users in and out of them.
 */
package com.velberel.net.client;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.common.CoreObject;
import com.velberel.element.game.Game;
import com.velberel.element.game.GameResultReason;
import com.velberel.element.game.GameStatus;
import com.velberel.interfaces.IBoard;
import com.velberel.interfaces.IClientTable;
import com.velberel.interfaces.IGame;

import org.json.simple.JSONObject;

public class ClientGame<B extends Board>  extends Game<ClientUser, B>  implements IClientTable<B>
{

	
	public ClientGame(){
	}

	@Override
	public boolean tableOpen(IGame<ClientUser, B> game) {
		return false;
	}

	@Override
	public boolean tableOpen(Long gameId) {
		return false;
	}

	@Override
	public boolean tableClose(IGame<ClientUser, B> game) {
		return false;
	}

	@Override
	public boolean tableClose(Long gameId) {
		return false;
	}

	/**
	 * Called once per clock tick for the side to move. Only a game that is playing loses time: one
	 * second comes off both the total and per-move counters of that side. The return value says
	 * whether anything changed, so the caller can skip redrawing when it did not.
	 */
	public boolean tick(Side curSide) {

		boolean update =false;
		if (isPlaying() ) {

			gameTimeLeft[curSide.ordinal()]--;
			moveTimeLeft[curSide.ordinal()]--;
			update =true;
		}
		
		return update;
	}

	@Override
	public ClientUser createUser() {
		return new ClientUser();
	}

	
	/**
	 * The checks run in a fixed order, and the first that applies sets the reason. A null user or
	 * a user who is neither player is Watching. A game missing either player is GameNotFull.
	 * Otherwise the user may move only on their own side's turn. For example, the white player
	 * asking with curSide BLACK gets NotInTurn. The ref is written only when the result is false.
	 */
	public boolean userHasRightToMakeMove(ClientUser curuser, Side curSide, IBoard.RejectdMoveReasonRef rejectdMoveReasonRef) {

		if(curuser ==null || (!curuser.sameId(whitePlayer) && !curuser.sameId(blackPlayer))){
			rejectdMoveReasonRef.rejectdMoveReason =IBoard.RejectdMoveReason.Watching;
		}else if( whitePlayer ==null || blackPlayer ==null){
			rejectdMoveReasonRef.rejectdMoveReason =IBoard.RejectdMoveReason.GameNotFull;
		}else if((curSide == Side.WHITE && curuser.sameId(whitePlayer)) ||(curSide == Side.BLACK && curuser.sameId(blackPlayer))){
			return true;
		}else{
			rejectdMoveReasonRef.rejectdMoveReason =IBoard.RejectdMoveReason.NotInTurn;
		}
	
		return false;
	}

	@Override
	public CoreObject jsonUpdate(JSONObject map) {
		
		// A null map, or a failed base update, returns null without calling update(map).
		if(map ==null || super.jsonUpdate(map) ==null){
			return null;
		}

		update(map);
		
		return this;
	}
	
	/**
	 * Shows whole minutes only and ignores the sign. 3725 gives 62 minutes, so 2m and 1h, and the
	 * result is "1h 2m". 3600 gives "1h". 45 has no whole minute, and since the result is still
	 * empty, "0m" is written so the string is never empty.
	 */
	public static String secondToGameMoveTimerString(int second) {
		
		int minutes =  Math.abs(second);
		minutes /= 60;
		
		int mn =  minutes%60;
		int hr =  minutes/60;
		
		String ret ="";
		if(hr>0){
			ret +=hr +"h";
		}
		
		if(mn>0||ret.isEmpty()){
			if(!ret.isEmpty()){
				ret +=" ";
			}
			ret += mn+"m";
		}
		return ret;
	}

	/**
	 * theGameResult is the result name, or "*" while the game is not over. result is the result
	 * name plus the reason unless the reason is None, and it stays null before the end. Time
	 * control joins the two formatted times, for example 600 and 30 seconds give "10m/0m".
	 */
	public String createPgnString(String name, IBoard board) {
		
		String theGameResult;
		if(gameStatus ==GameStatus.OVER){
			theGameResult =gameResult.getName();
		}else{
			theGameResult ="*";
		}
		
		String timeControl =secondToGameMoveTimerString(gameTimer.getGameTime())
				+"/"+secondToGameMoveTimerString(gameTimer.getMoveTime());

		String result =null;

		if(gameStatus ==GameStatus.OVER){
			
			result =gameResult.getName();
			if(gameResultReason !=GameResultReason.None){
				result += " "+gameResultReason.getName();
			}
		}
		
		return 
				board.createPgnString(
					name
					, whitePlayer !=null?whitePlayer.getName():null
					, blackPlayer !=null?blackPlayer.getName():null
					, timeControl
					, theGameResult
					, result
				);
	}

	public int getGameTimeLeft(Side curside) {
		
		return gameTimeLeft[curside.ordinal()];
	}

	public int getMoveTimeLeft(Side curside) {

		return moveTimeLeft[curside.ordinal()];
	}
			
}
