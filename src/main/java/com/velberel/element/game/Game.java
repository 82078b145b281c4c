/*
 * Models one two-seat game table that a client rebuilds from server JSON. Property bits fix its
 * kind, a user manager holds everyone at the table, and the white and black seat fields name the
 * seated players. update reads a table snapshot, and updateRateAvaiPriceCmd refreshes only the
 * rate, score and price lists. Seating runs through userJoin, userJoinSimple and userLeave, which
 * keep the seats and the manager in step; reset clears per-round state but keeps seats, timer and
 * lists.
 */
package com.velberel.element.game;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.chat.ChatMng;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CoreObject;
import com.velberel.element.user.User;
import com.velberel.element.user.UserMng;
import com.velberel.element.user.UserProfile;
import com.velberel.interfaces.IChatMng;
import com.velberel.interfaces.ICoreObject;
import com.velberel.interfaces.IGame;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Game <U extends User, B extends Board> extends CoreObject implements IGame<U, B> {
	/**
	 * ID bases: with GAME_NUMBER tables per kind, the manager assigns ids 0-99 to free tables,
	 * 200-299 to ladder tables and 400-499 to correspondence tables.
	 */
	public static final long GAME_ID_START_FREE = 0;
	public static final long GAME_ID_START_LADDER = 200;
	public static final long GAME_ID_START_SLOW = 400;
	public static final long GAME_ID_START_CLAN = 2000;
	public static final long GAME_NORMAL_END = 600;
	public static final long GAME_NUMBER = 100;
	/**
	 * Property bits are tested with a bitwise AND and combined with OR; for example a public free
	 * table carries 2 | 8 = 10, so isFree and isPublic are true while isLadder is false.
	 */
	public static final long GAME_PROPERTY_FREE = 2;
	public static final long GAME_PROPERTY_LADDER = 4;
	public static final long GAME_PROPERTY_SLOW = 16;
	public static final long GAME_PROPERTY_PUBLIC = 8;
	public static final long GAME_PROPERTY_CLAN = 1;
	
	public enum GameType {
		FREE,
		LADDER,
		CORR;
		public static final GameType allGameTypes[] = { FREE, LADDER, CORR };
	}

	public enum PayPurpose {
		PayFor_Takeback,
		PayFor_AddTime,
		PayFor_LeaveLadderGame,
		PayFor_CreateClan,
		None,
	}

	public boolean isLadder() {
		return (getProperty() & GAME_PROPERTY_LADDER) != 0;
	}
	public boolean isBlitzAndBullet() {
		return (this.getGameTimer()==GameTimer.Bullet || 
				this.getGameTimer()==GameTimer.Blitz5);
	}
	/**
	 * Ladder tables split by clock: Bullet or Blitz5 score as Blitz and any other timer as Ladder,
	 * while every non-ladder table, slow ones included, scores as Free.
	 */
	public UserProfile.ScoreCategory getScoreCategory() {
		return isLadder() ? 
				( isBlitzAndBullet() ? UserProfile.ScoreCategory.Blitz : UserProfile.ScoreCategory.Ladder )
				: UserProfile.ScoreCategory.Free;
	}
	public boolean isClan() {
		return (getProperty() & GAME_PROPERTY_CLAN) != 0;
	}
	public boolean isFree() {
		return (getProperty() & GAME_PROPERTY_FREE) != 0;
	}
	public boolean isSlow() {
		return (getProperty() & GAME_PROPERTY_SLOW) != 0;
	}

	public boolean isPublic() {
		return (getProperty() & GAME_PROPERTY_PUBLIC) != 0;
	}

	public boolean isFull() {
		return whitePlayer!=null && blackPlayer!=null;
	}

	public boolean isEmpty() {
		return whitePlayer==null && blackPlayer==null;
	}

	public GameTimer getGameTimer() {
		return gameTimer;
	}

	public void setGameTimer(GameTimer _gameTimer) {
		assert false;
		gameTimer = _gameTimer;
	}

	public GameStatus getGameStatus() {
		return gameStatus;
	}

	public boolean isPlaying() {
		return getGameStatus() == GameStatus.PLAYING;
	}

	public boolean isOver() {
		return getGameStatus() == GameStatus.OVER;
	}

	public void setGameStatus(GameStatus newGameStatus) {
		this.gameStatus = newGameStatus;
	}

	public UserMng<U> getUserMng() {
		return userMng;
	}

	public GameResult getGameResult() {
		return gameResult;
	}

	public void setGameResult(GameResult gameResult) {
		this.gameResult = gameResult;
	}

	public IChatMng getChatMng() {
		return chatMng;
	}

	public void setWhiteGainedCup(int gainedCup) {
		whiteGainedCup = gainedCup;
	}

	/**
	 * Registers the user in the table's manager only once, then seats them; a null user changes
	 * nothing and yields false.
	 */
	public boolean userJoin(U user, Side side) {
		boolean retVal = false;
		
		if (user != null) {
			if(!isUserInside(user)) {
				userMng.add(user);
			}
			retVal = userJoinSimple(user, side);
		}

		return retVal;
	}

	/**
	 * Any seat the user already holds is cleared first, so switching sides moves them rather than
	 * duplicating them. A side other than WHITE or BLACK, such as Side.NONE, leaves them seated
	 * nowhere, as a watcher. An occupied requested seat is overwritten, and every non-null user
	 * yields true.
	 */
	public boolean userJoinSimple(U user, Side side) {
		boolean retVal = false;

		if (user != null) {
			if(user.sameId(whitePlayer)) {
				whitePlayer = null;
			}

			if(user.sameId(blackPlayer)) {
				blackPlayer = null;
			}
			
			if(side == Side.WHITE) {
				whitePlayer = user;
			} else if(side == Side.BLACK) {
				blackPlayer = user;
			}

			retVal = true;
		}

		return retVal;
	}

	/**
	 * While a correspondence table is being played the seats are kept, so a leaving player stays
	 * assigned; otherwise their seat is cleared. The user must be non-null, since sameId is called
	 * on it.
	 */
	public boolean userLeave(U user) {
		if(!isSlow() || !isPlaying()) {
			if(user.sameId(whitePlayer)) {
				whitePlayer = null;
			}

			if(user.sameId(blackPlayer)) {
				blackPlayer = null;
			}
		}

		return userMng.remove(user);
	}

	/**
	 * Seated players are checked for validity and manager membership only on slow tables.
	 */
	public boolean isValid() {
		return super.isValid() && userMng.isValid() && (whitePlayer==null || !isSlow() || (whitePlayer.isValid() && userMng.isInside(whitePlayer)))
				&& (blackPlayer==null || !isSlow() || (blackPlayer.isValid() && userMng.isInside(blackPlayer)));
	}

	public boolean jsonParse(JSONObject jsonObject) {
		if(!super.jsonParse(jsonObject)) {
			return false;
		}
		
		update(jsonObject);
		
		return true;
	}

	/**
	 * Each number is read as a Long, the type json-simple gives integers, and a missing "gtr"
	 * falls back to Rapid30.
	 */
	public void update(JSONObject jsonObject) {
		Long value;
		value = (Long)jsonObject.get("st");
		gameStatus = GameStatus.get(value);
		value = (Long)jsonObject.get("rs");
		gameResult = GameResult.get(value);
		value = (Long)jsonObject.get("rsn");
		gameResultReason = GameResultReason.get(value);
		this.setWhitegainedcup((Long)jsonObject.get("wgc"));
		value = (Long)jsonObject.get("gtr");
		gameTimer = (value!=null) ? GameTimer.get(value) : GameTimer.Rapid30;

		jsonParseTimeLeft(jsonObject);

		// Seats are cleared before parsing, so a missing "w" or "b", or one that fails to parse,
		// leaves that seat empty.
		whitePlayer = null;
		Object subObj = jsonObject.get("w");
		if(subObj != null) {
			U user = createUser();
			if(user.jsonParse((JSONObject)subObj)) {
				whitePlayer = user;
			}
		}
		
		blackPlayer = null;
		subObj = jsonObject.get("b");
		if(subObj != null) {
			U user = createUser();
			if(user.jsonParse((JSONObject)subObj)) {
				blackPlayer = user;
			}
		}
		
		JSONArray jsonArray = (JSONArray)jsonObject.get("grt");
		
		// A present "grt" replaces the list and an absent one keeps the old list; reading stops at
		// the first null, so [5, null, 7] yields [5].
		if(null != jsonArray) {
			rates = new ArrayList<Integer>();
			for(int idx = 0; idx < jsonArray.size(); ++idx) {
				Long rate = (Long)jsonArray.get(idx);
				
				if(null == rate) {
					break;
				}
				
				rates.add(rate.intValue());
			}
		}
		
		jsonArray = (JSONArray)jsonObject.get("gag");
		if(null != jsonArray) {
			avaiscores = new ArrayList<Integer>();
			for(int idx = 0; idx < jsonArray.size(); ++idx) {
				Long avaiScore = (Long)jsonArray.get(idx);
				
				if(null == avaiScore) {
					break;
				}
				
				this.avaiscores.add(avaiScore.intValue());
			}
		}
		
		//prc
		JSONArray priceJSONArray = (JSONArray)jsonObject.get("prc");
		if(null != priceJSONArray) {
			// Prices are cleared in place, so a list taken earlier from getPrices sees the new
			// contents.
			this.getPrices().clear();
			for(Object object: priceJSONArray) {
				Long cup = (Long)object;
				
				if(null == cup) {
					break;
				}
				this.getPrices().add(cup.intValue());
			}
		}
		value = (Long)jsonObject.get("lkc");
		
		// A missing like count becomes 0, and likeByMe is true only for the exact string "yes".
		this.setLikeCount(value==null ? 0 : value.intValue());
		likeByMe = ("yes".equals(jsonObject.get("lk")));
		
	}

	private void jsonParseTimeLeft(JSONObject jsonObject) {
		jsonParseTimeLeftWithArray((JSONArray)jsonObject.get("tl"));
	}

	/**
	 * Expects [move0, move1] or [move0, move1, game0, game1]; fewer than two entries leaves both
	 * clocks untouched, and three entries update only the move clocks.
	 */
	public void jsonParseTimeLeftWithArray(JSONArray subArr) {
		if(subArr != null && subArr.size()>=2) { // a, b, [d,e]
			moveTimeLeft[0] = (int) ((Long)subArr.get(0)).longValue();
			moveTimeLeft[1] = (int) ((Long)subArr.get(1)).longValue();
			
			if(subArr.size()>=4) {
				gameTimeLeft[0] = (int) ((Long)subArr.get(2)).longValue();
				gameTimeLeft[1] = (int) ((Long)subArr.get(3)).longValue();
			}
		}
	}

	/**
	 * Takes the same keys as update, but there is no stop at null, so every element must be a
	 * non-null Long.
	 */
	public void updateRateAvaiPriceCmd(Cmd cmd) {
		JSONArray jsonArray = (JSONArray)cmd.get("grt");
		
		if(null != jsonArray) {
			this.rates = new ArrayList<Integer>();
			for(Object object: jsonArray) {
				Integer rate = ((Long)object).intValue();
				
				this.getRates().add(rate);
			}
		}
		
		jsonArray = (JSONArray)cmd.get("gag");
		
		if(null != jsonArray) {
			this.avaiscores = new ArrayList<Integer>();
			for(Object object: jsonArray) {
				Integer avaiScore = ((Long)object).intValue();
				
				this.getAvaiScores().add(avaiScore);
			}
		}
		
		JSONArray priceJSONArray  = (JSONArray)cmd.get("prc");
		if(null != priceJSONArray) {
			this.getPrices().clear();
			for(Object object: priceJSONArray ) {
				Integer cup = ((Long)object).intValue();
				this.getPrices().add(cup);
			}
		}
	}
	
	public void setLikeByMe(boolean value) {
		 likeByMe = value;
	}
	public boolean getLikeByMe() {
		return likeByMe;
	}

	/**
	 * The cast is unchecked, so a mismatch with U only shows where the value is used as U.
	 */
	public U createUser() {
		return (U)new User();
	}

	/**
	 * Beyond the base comparison, each seat must be empty on both tables or held by users with the
	 * same id.
	 */
	public boolean isEqual(ICoreObject _other) {
		boolean retVal = false;
		
		retVal = super.isEqual(_other);
		if(retVal) {
			retVal = ((whitePlayer==null && ((Game)_other).whitePlayer==null)
							|| (whitePlayer!=null && whitePlayer.sameId(((Game)_other).whitePlayer)))
						&& ((blackPlayer==null && ((Game)_other).blackPlayer==null)
							|| (blackPlayer!=null && blackPlayer.sameId(((Game)_other).blackPlayer)));
		}
		
		return retVal;
	}

	public U getPlaying(Side side) {
		if(side==Side.WHITE) {
			return whitePlayer;
		} else if(side==Side.BLACK) {
			return blackPlayer;
		}
		return null;
	}

	public void xchange() {
		U temp = whitePlayer;
		whitePlayer = blackPlayer;
		blackPlayer = temp;
	}
	
	/**
	 * Sends every managed user through userLeave, so seats on a correspondence table in play
	 * survive; it returns false in every case.
	 */
	public boolean close() {
		Iterator<Long> iter = userMng.getMap().keySet().iterator();
		while(iter.hasNext()) {
			Long id = iter.next();
			U user = userMng.getWithId(id);
			userLeave(user);
		}

		return false;
	}

	/**
	 * Inside means present in the manager, watchers included; isUserEnter asks for a seat, and
	 * isUserPlaying also needs status PLAYING.
	 */
	public boolean isUserInside(U client) {
		return client != null && userMng.isInside(client);
	}

	public boolean isUserEnter(U client) {
		return client != null  && (client.sameId(whitePlayer) || client.sameId(blackPlayer));
	}

	public boolean isUserPlaying(U client) {
		return isUserEnter(client) && isPlaying();
	}

	/**
	 * Sets READY, clears result, reason, purchased time and start/end times, and leaves seats,
	 * timer, clocks and lists as they are.
	 */
	public void reset() {
		setGameStatus(GameStatus.READY);
		setGameResult(GameResult.None);
		setGameResultReason(GameResultReason.None);
		
		purchasedTimeInSecond[0] = 0;
		purchasedTimeInSecond[1] = 0;

		endTime = 0;
		startTime = 0;
	}

	public GameResultReason getGameResultReason() {
		return gameResultReason;
	}

	public void setGameResultReason(GameResultReason _gameResultReason) {
		gameResultReason = _gameResultReason;
	}

	/**
	 * Seats refer to the source's user objects and rates/avaiscores share its lists, while
	 * gameRates and avaiGainCups are copied element by element. Result, reason, clocks, prices and
	 * likes are not copied.
	 */
	public void cloneFrom(Game<U,B> anotherGame) {
		setId(anotherGame.getId());
		setName(anotherGame.getName());
		setProperty(anotherGame.getProperty());
		setGameStatus(anotherGame.getGameStatus());
		
		whitePlayer = anotherGame.whitePlayer;
		blackPlayer = anotherGame.blackPlayer;
		
		setGameTimer(anotherGame.getGameTimer());

		rates = anotherGame.rates;
		avaiscores = anotherGame.avaiscores;
		int i;
		for(i=0; i<gameRates.length; ++i) {
			gameRates[i] = anotherGame.gameRates[i]; 
		}
		for(i=0; i<avaiGainCups.length; ++i) {
			avaiGainCups[i] = anotherGame.avaiGainCups[i];
		}
	}

	public ArrayList<Integer> getRates() {
		return rates;
	}
	public void setRates(ArrayList<Integer> rates) {
		this.rates = rates;
	}

	public void setAvaiScores(ArrayList<Integer> avaiscores) {
		this.avaiscores = avaiscores;
	}

	public ArrayList<Integer> getAvaiScores() {
		return avaiscores;
	}

	/**
	 * Ladder wins over slow when both bits are set, and the clan bit has no type of its own.
	 */
	public GameType getGameType() {
		return isLadder() ? GameType.LADDER : ( isSlow()?GameType.CORR:GameType.FREE);
	}
	public int getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	public Long getWhitegainedcup() {
		return whitegainedcup;
	}
	public void setWhitegainedcup(Long whitegainedcup) {
		this.whitegainedcup = whitegainedcup;
	}

	public ArrayList<Integer> getPrices() {
		return prices;
	}
	public void setPrices(ArrayList<Integer> prices) {
		this.prices = prices;
	}
	
	protected IChatMng chatMng;
	protected UserMng<U> userMng;
	
	protected U whitePlayer;
	protected U blackPlayer;
	
	protected long startTime;
	protected long endTime;

	protected Integer whiteGainedCup = 0;
	
	protected GameStatus gameStatus = GameStatus.NONE;
	protected GameResult gameResult = GameResult.None;
	protected GameResultReason gameResultReason = GameResultReason.None;
	
	protected GameTimer gameTimer = GameTimer.Rapid30;
	
	protected int purchasedTimeInSecond[] = new int[2];
	protected int extraMoveTimeAfterPurchasing = 0;
	
	/**
	 * These stay null until a snapshot or command supplies them, so their getters can return null;
	 * prices starts as an empty list.
	 */
	private ArrayList<Integer> rates = null;
	private ArrayList<Integer> avaiscores = null;
	
	private Long whitegainedcup = null;
	
	/**
	 * Filled from the "tl" array, and gameTimeLeft only when that array has four entries.
	 */
	protected int moveTimeLeft[] = new int[2];
	protected int gameTimeLeft[] = new int[2];
	
	protected int gameRates[] = new int[3];
	protected int avaiGainCups[] = new int[3];
	private ArrayList<Integer> prices = new ArrayList<Integer>();

	private int likeCount = 0;
	private boolean likeByMe = false;
	
	public Game() {
		chatMng = new ChatMng();
		userMng = new UserMng<U>();
		gameStatus = GameStatus.NONE;
	}
}
