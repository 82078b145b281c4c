/*
 * Receives parsed server commands through the ClientGameMng handlers, updates the local model
 * (game list, open game, board, user and chat tables, the current user `me`) and turns each change
 * into an InternalEventMng event for the GUI. Outgoing commands go through ChessMng, which owns
 * the connection. `requestUpdate` is the common bridge from model changes to GUI events. Join,
 * move, info and update handlers check whether a command concerns `openingGame` before touching
 * the board or tables. The class also builds login, bookmark and like requests, and splits prices
 * between clan coins and regular coins.
 */
package com.norleto.chessandroidlib.games;

import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.chat.Chat;
import com.velberel.element.chat.ChatMng;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.common.CoreObject;
import com.velberel.element.common.ServerMsg;
import com.velberel.element.game.Game;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.velberel.element.game.GameStatus;
import com.velberel.element.user.DeviceType;
import com.velberel.element.user.User;
import com.velberel.element.user.UserProfile;
import com.velberel.interfaces.IFactory;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientGameMng;
import com.velberel.net.client.ClientUser;
import com.velberel.net.client.ClientUserMng;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ChessMng.SpendType;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.PreferenceMng.PrefKey;
import com.norleto.chessandroidlib.coc.SoundMng;
import com.norleto.chessandroidlib.coc.SoundMng.TheSound;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.events.InternalEvent.EventType;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.popups.PopupBaseFrag;
import com.norleto.chessandroidlib.popups.PopupDonating;
import com.norleto.chessandroidlib.popups.PopupMng;

import java.util.HashSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("rawtypes")
public class AndroidGameMng<B extends Board> extends ClientGameMng<B> {
	/**
	 * Sent as "ver" in the HELLO command built by doLogin.
	 */
	private final static int CMD_VERSION = 1;
	
	/**
	 * Per-donor ceiling checked in update: once the current user's donated amount in a coin
	 * request chat reaches this value, an open donating popup is closed.
	 */
	private static final long COIN_DONATATION_LIMIT_EACHTIME = 8;
	
	/**
	 * One clan coin covers this many coins of a price in pricesFor, so a price of 10 needs
	 * ceil(10/4) = 3 clan coins.
	 */
	private final static int clanCoinPayFactor = 4; 

	/**
	 * Fixed price that pricesFor returns for ForLeavingLadderGame, whatever the open game's price
	 * list holds.
	 */
	private static final int PriceForLeavingLadderGame = 500;

	/**
	 * Set by the constructor; null until a manager is built, and each new construction replaces
	 * it.
	 */
	private static AndroidGameMng instance = null;
	
	
	/**
	 * Number of mail ids newer than the last displayed one; gotMailList sets it only when it finds
	 * at least one.
	 */
	private int newMailCount = 0;

	/**
	 * Indexed by ServerMsg ordinal in displayServerMsg; slot 0 holds no resource. The order must
	 * follow the enum, and an ordinal past the end throws ArrayIndexOutOfBoundsException.
	 */
	int[] serverMsgIds;
	
	
	/**
	 * Returns the most recently constructed manager, or null before any construction.
	 */
	public static AndroidGameMng getInstance() {
		return instance;
	}
    
    
	public AndroidGameMng(IFactory<ClientUser, B, ClientGame<B>, Clan, ClientUserMng> aFactory) {
		super(aFactory);
		
		serverMsgIds = new int[]{
				0,
				R.string.server_msg_1,
				R.string.server_msg_2,
				R.string.server_msg_3,
				R.string.server_msg_4,
				R.string.server_msg_5,
				R.string.server_msg_6,
				R.string.server_msg_7,
				R.string.server_msg_8,
				R.string.server_msg_9,

				R.string.server_msg_10,
				R.string.server_msg_11,
				R.string.server_msg_12,
				R.string.server_msg_13,
				R.string.server_msg_14,
				R.string.server_msg_15,
				R.string.server_msg_16,
				R.string.server_msg_17,
				R.string.server_msg_18,
				R.string.server_msg_19,

				R.string.server_msg_20,
				R.string.server_msg_21,
				R.string.server_msg_22,
				R.string.server_msg_23,
				R.string.server_msg_24,
				R.string.server_msg_25,
		};
		// Published only after the resource table is filled, so callers of getInstance on this
		// thread never see an empty table.
		instance = this;
	}

	
	/**
	 * Delegates to ChessMng, which sends the text over its connection.
	 */
	@Override
	public void writeToServer(String msg) {
		ChessMng.getInstance().writeToServer(msg);
	}


	@Override
	protected void log(String msg) {
        Log.v("TONY", "AndroidClientGameMng: " + msg);
	}



	
	/**
	 * Game and User objects are propagated with the object attached, and UpdateGui values map
	 * one-to-one onto table, board and me events. A null argument or any other type produces no
	 * event.
	 */
	@Override
	protected void requestUpdate(Object o) {
		if (o != null) {
			if (o instanceof Game) {
				InternalEventMng.getInstance().propagada(EventType.UPDATE_A_GAME, o);
			} else if (o instanceof User) {
				InternalEventMng.getInstance().propagada(EventType.UPDATE_A_USER, o);
			} else if (o instanceof UpdateGui) {
				EventType et = null;
				switch ((UpdateGui)o) {
				case UPDATE_WHOLE_TABLE_USER:
					et = EventType.UPDATE_ALL_USERS;
					break;
				case UPDATE_WHOLE_TABLE_GAME:
					et = EventType.UPDATE_ALL_GAMES;
					break;
				case UPDATE_WHOLE_TABLE_CHAT:
					et = EventType.UPDATE_ALL_CHATS;
					break;
				case UPDATE_BOARD:
					et = EventType.UPDATE_BOARD;
					break;
				case UPDATE_ME:
					et = EventType.UPDATE_ME;
					break;
				case NEW_ME:
					et = EventType.NEW_ME;
					break;
				}
				InternalEventMng.getInstance().propagada(et);
			} 
			
		}
	}

	/**
	 * Builds the HELLO command with the protocol version, device model and device type ordinal.
	 * The saved login code and linked Google Play id are added only when they are non-null and
	 * non-empty.
	 */
	public void doLogin(boolean gglOnly) {
		Cmd cmd = new Cmd(CmdType.HELLO);
		cmd.add("ver", CMD_VERSION);
		cmd.add("dv", getDeviceInfo());
		cmd.add("dvt", DeviceType.ANDROID.ordinal());
		
		String loginCode = (String) PreferenceMng.getInstance().get(PrefKey.LOGIN_CODE);
		if (loginCode != null && loginCode.isEmpty() == false) {
			cmd.add("scr", loginCode);
		}

		String ggpidString = (String) PreferenceMng.getInstance().get(PrefKey.GGP_KEY);
		if (ggpidString != null && (!ggpidString.isEmpty())) {
			cmd.add("gcid", ggpidString);
		}
		BasicActivity.getInstance().getGooglePlayer();

		sendToServer(cmd);
	}
	


	private String getDeviceInfo() {
		return Build.MODEL;
	}


	
	/**
	 * Handles a join where "r" is the user, "i" the game id and "sd" the side. It returns false
	 * only when the user cannot be parsed. After the base userJoin runs, one of three branches
	 * applies: no game drops the user from the user table; joining the open game refreshes users,
	 * chat, board, status, like and prices; joining elsewhere after being inside the open game
	 * removes the user. Then me-specific handling and a game table refresh follow.
	 */
	@Override
	protected boolean userJoin(Cmd cmd) {
		boolean ret = false;
		ClientUser user = ClientUser.jsonParseData((JSONObject) cmd.get("r"));
		if (user != null) {
			ClientGame thegame = null;

			Long tid = (Long)cmd.get("i");
			if (tid != null) {
				thegame = getWithId(tid);
			}			

			Side side = Side.NONE;
			Long sidevalueLong = (Long)cmd.get("sd");
			if (sidevalueLong != null) {
				side = Side.getSide(sidevalueLong);
			}			

			// Captured before the base userJoin call. Comparing it with openingGame's id
			// afterwards tells whether the open game changed, which decides whether the user and
			// chat tables must be cleared.
			Long oldGameId = (openingGame != null) ? openingGame.getId() : -1L;
			
			// Filled with the user's games before the join and again at the end, so the set
			// gathers games from both before and after.
			HashSet<ClientGame> upGameDict = new HashSet<ClientGame>(); 
			getAllGamesWithEnteringUser(user, upGameDict);

			// Read before the join because the last branch needs the user's earlier membership.
			boolean wasInsideGame = userMng.isInside(user.getId());
			
			
			userJoin(user, thegame, side);

			// A null game means the user is not at a table here. The table is refreshed only when
			// remove reports that something was removed.
			if (thegame == null) {
				if (user != null) {
					if (userMng.remove(user.getId())) {
						requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_USER);
					}
				}
			} else if (thegame.sameId(openingGame)) {

				// A full "usrs" list replaces the table. Otherwise the single user is added, and
				// the table is cleared first if the open game changed.
				JSONArray jarray = (JSONArray) cmd.get("usrs");				
				if (jarray != null) {
					userMng.removeAll();
					userMng.jsonParse(jarray);
				} else {
					if (!openingGame.getId().equals(oldGameId)) {
						userMng.removeAll();
					}
					userMng.add(user);
				}
				requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_USER);


				// ---- check cmd.get("chs")
				jarray = (JSONArray) cmd.get("chs");
				// Same rule for chat: a "chs" list replaces the chat manager's contents, and
				// without one the chats are cleared only if the open game changed.
				if (jarray != null) {
					chatMng.removeAll();
					chatMng.jsonParse(jarray);
				} else {
					if (!openingGame.getId().equals(oldGameId))  
						chatMng.removeAll();
				}
				requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_CHAT);


				boolean ud = false;
				// ---- check board data
				JSONObject jobj = (JSONObject) cmd.get("brd");
				// The board snapshot is parsed into the underlying board and then cloned to the
				// GUI board; ud records that a board refresh is due.
				if (jobj != null) {
					Board pboard = (Board) guiDualBoard.getBoard();
					pboard.jsonParse(jobj);
					guiDualBoard.cloneToGuiBoard(); 
					ud = true;
				}

				String subprop = (String) cmd.get("sprp");
				// Runs after any "brd" parse, so a reset overrides a snapshot in the same command.
				if ("rst".equals(subprop)) {// --- restart board
					resetBoard(); 
					ud = true;
				}
				
				// ---- check game data
				jobj = (JSONObject) cmd.get("dt");
				// Full game data in "dt" takes priority. Otherwise "st" sets the status, and
				// result and reason are read only when that status is OVER.
				if (jobj != null) {
					openingGame.jsonParse(jobj);
				} else {
					Long lx = (Long) cmd.get("st");
					if (lx != null) {
						openingGame.setGameStatus(GameStatus.get(lx));
						if (openingGame.getGameStatus() == GameStatus.OVER) {
							lx = (Long) cmd.get("rs");
							if (lx != null) {
								openingGame.setGameResult(GameResult.get(lx));
							}
							
							lx = (Long) cmd.get("rsn");
							if (lx != null) {
								openingGame.setGameResultReason(GameResultReason.get(lx));
							}
						}
					}
				}
				
				// --- TAG: check like
				openingGame.setLikeByMe("yes".equals(cmd.get("lk")));

				
				
				if (ud) {
					requestUpdate(UpdateGui.UPDATE_BOARD);
				}

				thegame.updateRateAvaiPriceCmd(cmd);
				
				// When the current user joins a ladder game as a spectator (Side.NONE), coin and
				// exp info is refreshed. Taking a seat instead closes the open popup.
				if (thegame.isLadder() && me.sameId(user)) { 					
					if (side == Side.NONE) {
						updateCoinExpInfo(cmd);
					} else {
						closeAllPopups();						
					}
				}

				
				upGameDict.add(thegame);

				if (side != Side.NONE && amIEntering()) {
					log("Check guest/clan game, openingGame.isClan() = " + openingGame.isClan());
					
					boolean isGuestGame = (openingGame.getPlaying(Side.WHITE) != null && openingGame.getPlaying(Side.WHITE).isGuest()) 
							|| (openingGame.getPlaying(Side.BLACK) != null && openingGame.getPlaying(Side.BLACK).isGuest());
					if (isGuestGame || openingGame.isClan()) {
						String msg = BasicActivity.getResourceString(isGuestGame ? R.string.guest_game_unrated : R.string.clan_game_unrated); 
						log("Check guest/clan game, msg = " + msg);
						InternalEventMng.getInstance().propagada(EventType.MSG_WARNING, msg);
					}
				}
				
			} else if (wasInsideGame) {
				userMng.remove(user);
				requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_USER);
			}


			// For my own join: reset the join cooling period, auto-flip using the whole command,
			// and when seated close popups and clear fight cooling if the game is playing. For
			// others taking a seat in the open game: alert sound, plus a warning if a dialog is
			// covering the screen.
			if (user.sameId(me)) { 
				coolingPeriod_join = StartCoolingPeriod_join;
				
				InternalEventMng.getInstance().propagada(EventType.AUTO_FLIPBOARD, cmd);
				
				// thegame may be null here; HashSet accepts a null element.
				upGameDict.add(thegame);

				// --- close popups when taking a side
				if (side != Side.NONE) {
					closeAllPopups();
					if (openingGame.isPlaying()) {
						coolingPeriod_fight = 0;
					}
				}
			} else {
				if (thegame != null && thegame.sameId(openingGame)) {

					if (side != Side.NONE) {
						SoundMng.getInstance().playSound(TheSound.ALERT1);

						if (amIEntering() && PopupMng.getInstance().isADialogOpening()) {
							String msg = BasicActivity.getResourceString(R.string.rival_joins);
							InternalEventMng.getInstance().propagada(EventType.MSG_WARNING, msg);	
						}
					}	
				}
			}
			// Second collection, after the join, so games the user entered during it are included.
			getAllGamesWithEnteringUser(user, upGameDict);
			
			requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_GAME);


			if (user.sameId(me)) { 
				InternalEventMng.getInstance().propagada(EventType.MY_JOIN);     
				System.out.println("AndroidGameMng, userJoin, 16");
			}
			
			ret = true;
		}
		return ret;
	}

	
	
	
	@Override
	protected void showPlayMorePopup() {
		if (openingGame.isLadder() 
				&& openingGame.isFull() 
				&& amIEntering()
				) {
			ClientUser otherUser = me.sameId(openingGame.getPlaying(Side.WHITE)) ? 
					openingGame.getPlaying(Side.BLACK) : openingGame.getPlaying(Side.WHITE);
			PopupMng.getInstance().showPopup(PopupMng.PopupType.InvitePlayingMore, otherUser);
		}
	}
	
	
	/**
	 * "r" refreshes me and reports rewards, and "pshi" is ignored. "ml" with a "lis" list is
	 * handled as a mail list. Every other subproperty, including "ml" without a list, is forwarded
	 * as INFO_PROFILE with the whole command.
	 */
	@Override
	protected void processInfoCmd(Cmd cmd) {
		System.out.println("processInfoCmd cmd=" + cmd);
		String subprop = (String) cmd.get("prp");
		if ("r".equals(subprop)) { // --- TAG: INFO r
			updateMe(cmd);
			
			Long chco = (Long)cmd.get("chco");
			Long chsc = (Long)cmd.get("chsc");
			Long chex = (Long)cmd.get("chex");
			// Missing counters default to 0 only when at least one is present, and the format
			// arguments go in the order chsc, chco, chex.
			if (chco != null || chsc != null || chex != null) {
				chco = chco != null ? chco : 0L;
				chsc = chsc != null ? chsc : 0L;
				chex = chex != null ? chex : 0L;
				
				String msg = BasicActivity.getResourceString(R.string.you_got); 
				msg = String.format(msg, chsc, chco, chex);
				
				InternalEventMng.getInstance().propagada(EventType.MSG_INFO, msg);
			}
			
		} else if (!"pshi".equals(subprop)) {
			if ("ml".equals(subprop)) { // --- mail list: the list of mail belonging to this user
				String lis = (String) cmd.get("lis");
				if (lis != null) {
					gotMailList(lis);
					return;
				}
			}
			InternalEventMng.getInstance().propagada(EventType.INFO_PROFILE, cmd);
		}
	}
	
	

	public int getNewMailCount() {
		return newMailCount;
	}

	
	public void setNewMailCount(int newMailCount) {
		this.newMailCount = newMailCount;
	}

	/**
	 * Splits a comma-separated id list, trims each token and skips blank or unparsable ones, then
	 * counts ids above the last displayed mail id. For "5, 9,x,12" with last id 8 the count is 2.
	 * A count of 0 leaves newMailCount unchanged and sends no event.
	 */
	private void gotMailList(String mailList) {
		long lastDisplayMailId = (Long) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.LAST_MAIL_ID);
		String[] splitted = mailList.split(",");
		int count = 0;
		for (String aString : splitted) {
			aString = aString.trim();
			if (!aString.isEmpty()) {
				try {
					Long mailId = Long.parseLong(aString);
					if (mailId != null && mailId > lastDisplayMailId) {
						count++;
					}
				} catch (Exception e) {
				}
			}
		}

		if (count > 0) {
			this.newMailCount = count;
			InternalEventMng.getInstance().propagada(EventType.INFO_NEW_MAIL);
		}
	}

	
	/**
	 * Acts only on a successful clan leave ("cln" with "rs" true). It clears my clan, drops the
	 * clan game from row 0 if one is there, closes dialogs and popups, and shows an info message.
	 */
	@Override
	protected void processLeaveCmd(Cmd cmd) {
		String subprop = (String) cmd.get("prp");
		if ("cln".equals(subprop)) {// --- clan 
			Boolean b = (Boolean) cmd.get("rs");
			if (b != null && b == true) {
				me.setClan(null);
				// A clan game is kept at row 0, because jsonUpdate inserts new clan games at index
				// 0.
				ClientGame clanGame = getWithRow(0);
				if (clanGame != null && clanGame.isClan()) {
					remove(clanGame);	
					InternalEventMng.getInstance().propagada(EventType.UPDATE_ALL_GAMES);
				}
				PopupMng.getInstance().closeAllDialogAndPopups();

				String msg = BasicActivity.getResourceString(R.string.you_left_clan);
				InternalEventMng.getInstance().propagada(EventType.MSG_INFO , msg);	
			}
		}
	}
	
	
	@Override
	protected void passCmd(Cmd cmd) {
		// Forwards the raw command to listeners as a CMD event.
		InternalEventMng.getInstance().propagada(EventType.CMD, cmd);
	}
	
	
	
	
	/**
	 * Counts down the cooling periods, then ticks the open game's clock for the side to move on
	 * the GUI board.
	 */
	@Override
	public void tickSecond(long second) {
		
		long currentTime = System.currentTimeMillis();
		

		countDownCoolingPeriods();
		
		
		if (openingGame != null) {
			Side currentTurnSide = guiDualBoard.getBoard().getSide();
			openingGame.tick(currentTurnSide);
		}
	}

	

	/**
	 * Adds every game in the list that the user has entered; the set removes duplicates across
	 * calls.
	 */
	private void getAllGamesWithEnteringUser(ClientUser user,
			HashSet<ClientGame> upGameDict) {
		for (ClientGame g : list) {
			if (g.isUserEnter(user)) {
				upGameDict.add(g);
			}
		}
	}



	/**
	 * Reads "ex", "coi", "crv" and "cnt", and needs at least one of the first three. Only values
	 * that differ from the profile are counted, so if exp is unchanged and coin changed the count
	 * is 1 and UPDATE_ME fires. "cnt" is written without being counted, and values are narrowed to
	 * int.
	 */
	private void updateCoinExpInfo(Cmd cmd) {

		Long lex = (Long) cmd.get("ex");
		Long lcoi = (Long) cmd.get("coi");
		Long lcrv = (Long) cmd.get("crv");
		Long lcnt = (Long) cmd.get("cnt");
		
		if (lex != null || lcoi != null || lcrv != null) {
			UserProfile pro = me.getUserProfile();
			if (pro != null) {
				int count = 0;
				if (lex != null && pro.getExp() != lex.intValue()) {
					pro.setExp((int)lex.longValue());
					count ++;
				}
				
				if (lcoi != null && pro.getCoin() != lcoi.intValue()) {
					pro.setCoin((int)lcoi.longValue());
					count ++;
				}
				if (lcrv != null && pro.getCurrentReceived() != lcrv.intValue()) {
					pro.setCurrentReceived((int)lcrv.longValue());
					count ++;
				}
				if (lcnt != null) {
					pro.setTotalGameCount(lcnt);
				}
				
				if (count > 0) {
					InternalEventMng.getInstance().propagada(EventType.UPDATE_ME);	
				}
			}
		}		
	} 

	
	/**
	 * Closes only the popup managed by PopupBaseFrag, unlike PopupMng.closeAllDialogAndPopups used
	 * elsewhere.
	 */
	private void closeAllPopups() {
		PopupBaseFrag.closePopup();
	}


	@Override
	public void resetBoard() {
		super.resetBoard();
	}

	
	
	
	/**
	 * After refreshing me, the command is handled as exactly one payload kind, in this priority:
	 * "t" game update, "cln" clan, "chat", or else slow-game notifications, cooling periods and
	 * likes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void updateCmd(Cmd cmd) { 
		updateMe(cmd);			
		
		Object jdata = cmd.get("t");
		if (jdata != null) {
			// Read before jsonUpdate so that a PLAYING to OVER change can be detected afterwards.
			// With no game open there is none to compare.
			GameStatus oldStatus = openingGame != null ? openingGame.getGameStatus() : null;
			
			CoreObject aUpdatedObj = jsonUpdate((JSONObject) jdata);
			if (aUpdatedObj instanceof Game) {
				ClientGame agame = (ClientGame) aUpdatedObj;
				
				if (me != null) {
					boolean thisIsAboutMe = false;
					if (me.sameId(agame.getPlaying(Side.WHITE))) {
						me.copyScore(agame.getPlaying(Side.WHITE));
						requestUpdate(UpdateGui.UPDATE_ME);
						thisIsAboutMe = true;
					} else if (me.sameId(agame.getPlaying(Side.BLACK))) {
						me.copyScore(agame.getPlaying(Side.BLACK));
						requestUpdate(UpdateGui.UPDATE_ME);
						thisIsAboutMe = true;
					}
					
					
					if (agame.sameId(openingGame)) {

						String subprop = (String) cmd.get("sprp");
						if ("xchg".equals(subprop) && thisIsAboutMe) {
							InternalEventMng.getInstance().propagada(EventType.AUTO_FLIPBOARD);
						} else if ("tm".equals(subprop) || "gtr".equals(subprop)) {
							InternalEventMng.getInstance().propagada(EventType.WARNING_TIMER, Side.WHITE);
							InternalEventMng.getInstance().propagada(EventType.WARNING_TIMER, Side.BLACK);
						}

						
						Object bdata = cmd.get("brd");
						if (bdata != null) {
							guiDualBoard.getBoard().jsonParse((JSONObject) bdata);
							requestUpdate(UpdateGui.UPDATE_BOARD);
						}
					}
				}
				
				
				requestUpdate(agame);
			}
			
			
			// The win sound plays only on a PLAYING to OVER transition of the open game. A null
			// oldStatus never matches PLAYING.
			if (openingGame != null && oldStatus != openingGame.getGameStatus()) {
				if (oldStatus == GameStatus.PLAYING && openingGame.getGameStatus() == GameStatus.OVER) {
					// --- play the winning sound
					SoundMng.getInstance().playSound(TheSound.WIN);
					
					requestUpdate(openingGame);
				}
			}

		} else {
			Object clandata = cmd.get("cln");
			if (clandata != null) {
				// Parsed into a temporary object first, only to compare ids. The existing clan
				// object is then parsed in place, so every holder of that reference sees the new
				// data.
				Clan aclan = new Clan();
				if (aclan.jsonParse((JSONObject) clandata)) {
					if (aclan.sameId(me.getClan())) {
						me.getClan().jsonParse((JSONObject) clandata);
					
						requestUpdate(me.getClan());
					}
				}
			} else {
				Object chatdata = cmd.get("chat");
				if (chatdata != null) {
					Chat achat = new Chat();
					if (achat.jsonParse((JSONObject) chatdata)) {
						// update returns true only when the chat already exists, so unknown chats
						// are neither added nor signalled.
						if (update((ChatMng)chatMng, achat)) {
							requestUpdate(achat);							
						}
					}
				} else { // -- check slow game notification
					
					if (updateNotifiedSlowGames(cmd)) { 
						requestUpdate(openingGame);
					}
					
					updateCoolingPeriods(cmd);
					
					
					// --- like handling
					String prp = (String) cmd.get("prp");
					// A like update needs "lkc". The count and my like flag are then set together.
					if (prp != null && prp.equals("lk") && openingGame != null) {
						Long lkc = (Long) cmd.get("lkc");
						if (lkc != null) {
							openingGame.setLikeCount(lkc.intValue());
							openingGame.setLikeByMe("yes".equals(cmd.get("lk")));

							requestUpdate(openingGame);
						}
					}					
				}
			}
		}
	}



	/**
	 * Looks the game up by "i" and updates an existing one in place, returning what its jsonUpdate
	 * returns. An unknown id creates a game only when it is at or above GAME_ID_START_CLAN; the
	 * new game goes to row 0 and replaces any clan game there, so at most one is kept. A failed
	 * parse returns null and still refreshes the table, and other unknown ids return null.
	 */
	@Override
	public CoreObject jsonUpdate(JSONObject jobj) {
		CoreObject aUpdatedObj = null;
		
		if (jobj != null) {
			Long theid = (Long)jobj.get("i"); 
			if (theid != null) {
				ClientGame game = getWithId(theid);
				if (game != null) {
					aUpdatedObj = game.jsonUpdate(jobj);
				} else {
					
					if (theid >= Game.GAME_ID_START_CLAN) { 
						ClientGame oldGame = getWithRow(0);
						if (oldGame != null && oldGame.getId() >= Game.GAME_ID_START_CLAN) { 
							removeFirst();
						}
						
						ClientGame agame = new ClientGame<B>();
						aUpdatedObj = agame;
						if (agame.jsonParse(jobj)) {
							add((ClientGame<B>) aUpdatedObj, 0);
							requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_GAME);
							return aUpdatedObj;
						} else {
							requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_GAME);
							aUpdatedObj = null;
						}
					}
				}
			}
		}					
		return aUpdatedObj;
	}
	
	
	
	/**
	 * Handles invitation results. "canc" closes popups; "no" closes them and warns. With no "rs"
	 * and a parsable user in "r", the invite popup is shown with "gtr" if the INVITE preference is
	 * on, and otherwise the invite is declined automatically.
	 */
	@Override
	protected void requestCmd(Cmd cmd) {
		String subprop = (String) cmd.get("prp");
		
		if ("ivt".equals(subprop)) {// --- invite to play
			String sv = (String)cmd.get("rs"); 
			if ("canc".equals(sv)) {// --- done inviting an user to play
				PopupMng.getInstance().closeAllDialogAndPopups();
			} else if ("no".equals(sv)) { // --- can not play 
				PopupMng.getInstance().closeAllDialogAndPopups();
				String msg = BasicActivity.getResourceString(R.string.cannot_invite);
				InternalEventMng.getInstance().propagada(EventType.MSG_WARNING, msg);
			} else if (sv == null) {
				Object jdata = cmd.get("r");
				if (jdata != null) {
					ClientUser user = new ClientUser();
					if (user.jsonParse((JSONObject)jdata)) {
						// --- inviting a friend play
						Boolean b = (Boolean) PreferenceMng.getInstance().get(PrefKey.INVITE);
						if (b) {
							Boolean frd = (Boolean)cmd.get("frd");
							if (frd == null) {
								frd = true;
							}
							
							Long gtr = (Long) cmd.get("gtr"); 
							PopupMng.getInstance().showPopup(PopupMng.PopupType.BeingInvitedPlaying, user, gtr);
						} else {
							ChessMng.getInstance().replyInvite(user, false);
						}
					}
				}
			}
		}
		
	}


	

	
	/**
	 * A successful clan creation sets my clan from "cln" and refreshes coin info. Every create
	 * command, whatever its "prp", is then forwarded as a CMD event.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void createCmd(Cmd cmd) {
		String subprop = (String) cmd.get("prp");
		if ("cln".equals(subprop)) {// --- clan 
			Boolean b = (Boolean) cmd.get("rs");
			if (b != null && b == true) {
				Object val = cmd.get("cln");
				if (val != null) {
					Clan clan = new Clan();
					clan.jsonParse((JSONObject) val);
					me.setClan(clan);
				}
				
					updateCoinExpInfo(cmd);
			}
		}
		
		// --- pass it on
		passCmd(cmd);
	}

	
	
	
	
	
	/**
	 * Acts only when "it" matches the open game. Status, players and prices are updated first for
	 * every subproperty. ud from updateGameStatus triggers a final game refresh unless "rst"
	 * cleared it or a refused move returned early.
	 */
	@Override
	protected void moveCmd(Cmd cmd) {
		Long tableid = (Long)cmd.get("it"); 
		Log.v("TONY", "moveCmd, gameId=" + tableid);
		if (openingGame != null && openingGame.getId().equals(tableid)) {
			String subprop = (String)cmd.get("prp");
			
			String moveRefused = (String)cmd.get("mr"); // --- move refused
			boolean ud = updateGameStatus(cmd, openingGame);
			updatePlayers(cmd);	
			
			openingGame.updateRateAvaiPriceCmd(cmd);

			if ("mv".equals(subprop)) { // --- TAG: make a move
				Long mv = (Long)cmd.get("mv");
				
				if (mv != null) {
					if (moveRefused != null) {
						InternalEventMng.getInstance().propagada(EventType.REFUSE_MOVE, mv);
						// Returns before the final refresh; the status change was already
						// signalled by GAME_STATUS_CHANGED inside updateGameStatus.
						return;
					} else {
						if (coolingPeriod_fight > 0 && amIPlaying()) {
							coolingPeriod_fight = 0;
						}
						InternalEventMng.getInstance().propagada(EventType.MAKE_MOVE, mv);
					}
					
				}
			} else if ("mb".equals(subprop)) {// --- TAG: takeback
				if (moveRefused != null) {
					String msg = BasicActivity.getResourceString(R.string.cannot_take_back);
					InternalEventMng.getInstance().propagada(EventType.MSG_ERROR, msg);	
				} else {
					Long uid = (Long)cmd.get("i");  
					
					int takebackLength;
					
					// If the requester is the player whose turn it is on the GUI board, the last
					// move was the opponent's, so two plies go back; otherwise one. For example,
					// white requesting while white is to move gives 2.
					if (openingGame.getPlaying(guiDualBoard.getBoard().getSide()).getId().equals(uid)) {
						takebackLength = 2;
					} else {
						takebackLength = 1;
					}
					Log.v("TONY", "moveCmd, KEY_MOVE_TAKEBACK, userId=" + uid + 
							", takebackLength=" + takebackLength);
					
					InternalEventMng.getInstance().propagada(EventType.TAKEBACK, new Long(takebackLength));

					if (uid != null && uid.equals(me.getId())) {
						updateCoinExpInfo(cmd);
					}
						
					// The side name is white when uid matches the white player and black
					// otherwise, including when uid is null.
					String side = BasicActivity.getResourceString(
							(openingGame.getPlaying(Side.WHITE).getId().equals(uid)) ? R.string.white : R.string.black);

					String msg = BasicActivity.getResourceString(
							R.string.has_taken_back);
					msg = String.format(msg, side);
					
					InternalEventMng.getInstance().propagada(EventType.MSG_INFO, msg);
				}
			} else if ("mat".equals(subprop)) {//  --- added time
				if (moveRefused != null) {
					String msg = BasicActivity.getResourceString(R.string.cannot_add_time);
					InternalEventMng.getInstance().propagada(EventType.MSG_ERROR, msg);					
				} else {
					Long uid = (Long)cmd.get("i");  
					
					if (uid != null && uid.equals(me.getId())) {
						updateCoinExpInfo(cmd);
					}					
					updateGameStatus(cmd, openingGame);  
					
						
					String side = BasicActivity.getResourceString(
							(openingGame.getPlaying(Side.WHITE).getId().equals(uid)) ? R.string.white : R.string.black);

					String msg = BasicActivity.getResourceString(
							R.string.has_added_time);
					msg = String.format(msg, side);
					
					InternalEventMng.getInstance().propagada(EventType.MSG_INFO, msg);
					
					// Warns the timer of whichever side added the time.
					Side sd = openingGame.getPlaying(Side.WHITE).getId().equals(uid) ? Side.WHITE:Side.BLACK;
					InternalEventMng.getInstance().propagada(EventType.WARNING_TIMER , sd);
				}
			} else if ("mdw".equals(subprop)) {// --- draw offering
				Long uid = (Long)cmd.get("i"); 
				
				// A draw offer counts only while the game is playing and only from a seated
				// player.
				if (uid != null && openingGame.getGameStatus() == GameStatus.PLAYING) {
					Side sd = Side.NONE;
					if (openingGame.getPlaying(Side.WHITE).getId().equals(uid)) {
						sd = Side.WHITE;
					} else if (openingGame.getPlaying(Side.BLACK).getId().equals(uid)) {
						sd = Side.BLACK;
					}
					
		            if (sd != Side.NONE) {
						
			            // The offer is pinned to a history index. If the offering side is not to
			            // move, it has just moved, so the index steps back onto that move: with 10
			            // moves and white offering while black is to move, the index is 9.
			            int drawIndex = guiDualBoard.getBoard().getHistMoveList().size();
	                    if (guiDualBoard.getBoard().getSide() != sd) {
	                    	drawIndex--;
	                    }
	                    guiDualBoard.getBoard().setDrawOffering(drawIndex);
	                    
			            InternalEventMng.getInstance().propagada(EventType.DRAW_OFFERING, sd);
						
	                    SoundMng.getInstance().playSound(TheSound.ALERT2);
					}
				}
			} else if ("rst".equals(subprop)) {// --- restart board
				// Resets the board and requests an open-game refresh here, then clears ud so the
				// final block does not repeat it.
				tableid = (Long)cmd.get("it");
				if (openingGame != null && openingGame.getId().equals(tableid)) {
					resetBoard(); 
					requestUpdate(openingGame);		
					ud = false;
				}
			} else if ("st".equals(subprop)) {// --- game status changed: nothing more to do
			} else if ("mle".equals(subprop)) {
				updateCoinExpInfo(cmd);
			}
			
			if (ud) {
				requestUpdate(openingGame);
			}
			
		}
	}


	
	/**
	 * Parses "w" and "b" as users and copies the matching profile's score into mine. Both go to
	 * requestUpdate, which ignores null. Returns true if either user parsed.
	 */
	private boolean updatePlayers(Cmd cmd) {
		JSONObject winObj = (JSONObject) cmd.get("w");
		ClientUser winUser = ClientUser.jsonParseData(winObj);
		JSONObject loseObj = (JSONObject) cmd.get("b");
		ClientUser loseUser = ClientUser.jsonParseData(loseObj);
		if (me != null) {
			if (me.sameId(winUser)) {
				me.getUserProfile().copyScore(winUser.getUserProfile());
			} else if (me.sameId(loseUser)) {
				me.getUserProfile().copyScore(loseUser.getUserProfile());
			}
		}

		requestUpdate(winUser);
		requestUpdate(loseUser);
		
		return winUser != null || loseUser != null;
	}

	
	
	/**
	 * Works only on the open game. Status, result and reason are each set when present, and time
	 * left is parsed from "tl". GAME_STATUS_CHANGED is propagated even when none of these fields
	 * is present. Returns true if any of the three fields was present.
	 */
	private boolean updateGameStatus(Cmd cmd, ClientGame<B> thegame) {
		boolean ud = false;
		if (thegame != null && thegame.sameId(openingGame)) {
			Long lx = (Long)cmd.get("st");  
			if (lx != null) {
				thegame.setGameStatus(GameStatus.get(lx));
				ud = true;
			}
			lx = (Long)cmd.get("rs");
			if (lx != null) {
				thegame.setGameResult(GameResult.get(lx)); 
				ud = true;
			}
			lx = (Long)cmd.get("rsn");
			if (lx != null) {
				thegame.setGameResultReason(GameResultReason.get(lx)); 
				ud = true;
			}
			
			JSONArray jarray = (JSONArray) cmd.get("tl");
			thegame.jsonParseTimeLeftWithArray(jarray);


			InternalEventMng.getInstance().propagada(EventType.GAME_STATUS_CHANGED);
		}
		return ud;
	}
	
    

	/**
	 * Answers a ping with a PONG carrying the same "tm" value; a ping without "tm" gets no reply.
	 */
	@Override
	protected void pingCmd(Cmd cmd) {
		Long tm = (Long) cmd.get("tm");
		if (tm != null) {
			Cmd cmdPong = new Cmd(CmdType.PONG);
			cmdPong.add("tm", tm);
			ChessMng.getInstance().sendToServer(cmdPong);
		} 
	}



	@Override
	protected void terminateConnection() {
		ChessMng.getInstance().terminateConnection();
	}



	/**
	 * Stores whatever "gcid" arrives, including null. When a Google player id and a name are
	 * present and the subproperty is not a share: with no user or a registered user, a
	 * confirmation dialog is shown before logging in again, and Cancel has no listener. A guest is
	 * logged in again directly.
	 */
	@Override
	protected void loginingCmd(Cmd cmd) {
		String ggpidString = (String) cmd.get("gcid");
		BasicActivity.getInstance().saveLinkedGooglePlayerId(ggpidString);
		
		if (ggpidString != null) {
			String prop = (String) cmd.get("prp");
			if (!"shr".equals(prop)) { // ---- != share google player 
				// --- TAG: try login with google account
				String userName = (String) cmd.get("n");
				if (userName != null) {
					if (me == null || me.isGuest() == false) {
						String title = BasicActivity.getResourceString(R.string.login_acc_title);

						String msg = BasicActivity.getResourceString(R.string.login_acc_msg);
						msg = String.format(msg, userName);
						
						String okString = BasicActivity.getResourceString(R.string.login_acc_btn);
						String cancelString = BasicActivity.getResourceString(R.string.cancel);

						BasicActivity.getInstance().alert(title, msg, okString, cancelString, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doLogin(true);
							}
						}, null);
					} else {
						doLogin(true);
					}
				}
			}
		}
	}

	
	
	
	/**
	 * Only an existing chat is updated, by cloning the new data into it, and only then is true
	 * returned. For a coin request chat, "full" means received coins have reached the request
	 * limit. The donating popup closes when the chat is full or my donation has reached the
	 * per-donor ceiling, and a full chat is removed with an extra delayed table refresh on top of
	 * the immediate one.
	 */
	protected boolean update(ChatMng chatMng, Chat c) { 
        Log.v("TONY", "update BEGIN, ChatMng c=" + c + ", chatMng sz=" + chatMng.size());
		boolean ret = false;
		Chat chat = (Chat)chatMng.getWithId(c.getId());
		if (chat != null) {
			chat.cloneFrom(c);
			ret = true;
	        Log.v("TONY", "update 02, ChatMng chat=" + chat + ", chatMng sz=" + chatMng.size());
			
			if (chat.getChatRole() == Chat.ChatRole.CoinRequest) {
				boolean full = chat.getCoinReceived() >= ChessMng.getInstance().getRequestCoinLimit();
		    	boolean shouldTurnOffDonateBox = full;
		    	if (!shouldTurnOffDonateBox && chat.getUserAmountDonationMap().containsKey(me.getId())) {
		    		shouldTurnOffDonateBox = (chat.getUserAmountDonationMap().get(me.getId()) >= COIN_DONATATION_LIMIT_EACHTIME); 
		    	}
		        Log.v("TONY", "update ChatMng chat, 08, full=" + full
		        		+ ", shouldTurnOffDonateBox=" + shouldTurnOffDonateBox);

		    	
		    	if (shouldTurnOffDonateBox) {
		    		if (PopupMng.getInstance().isAPopupOpening()) {
			    		PopupBaseFrag popupBaseFrag = PopupBaseFrag.getPopupBaseFragOpening();
			    		if (popupBaseFrag != null && (popupBaseFrag instanceof PopupDonating)) {
			    			PopupBaseFrag.closePopup();
			    		}
		    		}
		    	} 
		    	if (full) {
					chatMng.remove(chat);
					InternalEventMng.getInstance().propagada(EventType.UPDATE_ALL_CHATS, null, 2000);
				}
			}
			
			InternalEventMng.getInstance().propagada(EventType.UPDATE_ALL_CHATS);
	        Log.v("TONY", "update ChatMng chat, END, chatMng sz=" + chatMng.size());
		}
		return ret;
	}


	
	

	/**
	 * Formats the remaining session time, which updateMe sets from "sstl", into the session-end
	 * message.
	 */
	public String getSessionEndString() {
		String time = GuiLib.secondToSessionTimeLeftString(sessionTimeLeft);
		String msg = BasicActivity.getResourceString(R.string.session_end);
		msg = String.format(msg, time);
		return msg;
	}
	
	
	/**
	 * Sends an UPDATE with "bmk" set to "yes" or "no"; a null id sends nothing.
	 */
	public void requestBookMark(Long gameId, boolean bmk) {
		if (gameId != null) {
			Cmd cmd = new Cmd(CmdType.UPDATE);
			cmd.add("it", gameId);
			cmd.add("prp", "bmk");
			cmd.add("bmk", bmk ? "yes" : "no");
			ChessMng.getInstance().sendToServer(cmd);
		}
	}
	
	
	/**
	 * Sends an UPDATE with "lk" set to "yes" or "no". The resulting like count comes back as a
	 * "lk" update handled in updateCmd.
	 */
	public void requestLike(Long gameId, boolean like) {
		if (gameId != null) {
			Cmd cmd = new Cmd(CmdType.UPDATE);
			cmd.add("it", gameId);
			cmd.add("prp", "lk");
			cmd.add("lk", like ? "yes" : "no");
			ChessMng.getInstance().sendToServer(cmd);
		}
	}

	
	/**
	 * Returns an empty string when no game is open.
	 */
	public String createCurrentGamePgnString() {
		return openingGame == null ? "" 
				: openingGame.createPgnString(ValueMng.getInstance().getProgramName(), guiDualBoard.getBoard());
	}

	
	
	@Override
	protected boolean updateMe(Cmd cmd) {
		boolean ret = true;
		Long lx = (Long) cmd.get("sstl");
		if (lx != null) {
			sessionTimeLeft = lx.intValue();
		} 

		
		ClientUser user = ClientUser.jsonParseData((JSONObject) cmd.get("u"));
		if (user == null) {
			ret = false;
		} else {
			boolean newMe = !user.sameId(me); 
			me = user;
			String loginCode = (String) cmd.get("scr");
			if (loginCode != null && !me.isGuest()) {
				PreferenceMng.getInstance().save(PrefKey.LOGIN_CODE, loginCode);
			}
			
			String ggpidString = (String) cmd.get("gcid");
			if (ggpidString != null) {
				BasicActivity.getInstance().saveLinkedGooglePlayerId(ggpidString);
			}
			
			
			// --- drop the clan game when no longer in a clan
			if (me.getClan() == null) {
				ClientGame clanGame = getWithRow(0);
				if (clanGame != null && (clanGame.getProperty().longValue() & Game.GAME_PROPERTY_CLAN) != 0L) {
					removeFirst();
				}
			}

			requestUpdate(UpdateGui.UPDATE_ME);
			
			if (!me.isGuest()) {
				BasicActivity.getInstance().sendGcmRegId();
			}

			if (newMe) {
				requestUpdate(UpdateGui.NEW_ME);
			}

		}
		return ret;
	}



	/**
	 * Result of pricesFor: price is the total, and clanCoins plus extraCoins say how it is paid.
	 */
	public static class Price {
		public int price = 0;
		public int extraCoins = 0;
		public int clanCoins = 0;
	}


	/** TAG: pricesFor 
	 * @param useClanCoin whether clan coins may pay part of the price */
	public Price pricesFor(SpendType sType, boolean useClanCoin) {
		// Returns null when there is no instance or no open game.
		Price ret = null;
		if (getInstance() != null && getInstance().openingGame != null) {
			ret = new Price();
			if (sType == SpendType.ForLeavingLadderGame) {
				ret.price = PriceForLeavingLadderGame;
			} else if (openingGame.getPrices() != null) {
				int idx = sType.ordinal() + (me.sameId(openingGame.getPlaying(Side.WHITE)) ? 0 : 2);
				ret.price = openingGame.getPrices().get(idx);
			}
			
			if (ret.price > 0) {
				if (useClanCoin && me.getUserProfile().getReceive() > 0) {
					// Clan coins used are min(ceil(price/4), available) and the rest is paid in
					// coins. For price 10: with 2 available, 2 clan coins plus 2 coins; with 5
					// available, 3 clan coins and 0 coins. A price of 0 or less leaves both parts
					// at 0.
					int v = Math.min((ret.price + clanCoinPayFactor - 1) / clanCoinPayFactor, me.getUserProfile().getReceive());
					ret.clanCoins = v;
					ret.extraCoins = Math.max(0, ret.price - v * clanCoinPayFactor);
				} else {
					ret.extraCoins = ret.price;
				}
			}
		}
		return ret;
	}

	/**
	 * Removes the open game's id from my notified correspondence table and returns true only if
	 * the id was there.
	 */
	public boolean updateNotificationCorrGame() {
		boolean ret = false;
		if (me != null && openingGame != null && me.getNotificatedCorrTable() != null 
				&& me.getNotificatedCorrTable().contains(openingGame.getId())) {
			me.getNotificatedCorrTable().remove(openingGame.getId());
			ret = true;
		}
		return ret;
	}


	/**
	 * "m" selects the message; a negative, unknown or NONE value is ignored. Maintenance during
	 * TERMINATE, old version and another user logging in show alerts and return. The other handled
	 * cases fill in a minute count, a player name or a clan name, and every path that does not
	 * return ends with a MSG_WARNING event.
	 */
	@Override
	public void displayServerMsg(Cmd cmd) {
		Long lng = (Long) cmd.get("m");
		if (lng != null && lng >= 0) {
			ServerMsg smsg = ServerMsg.get(lng);
			if (smsg == null || smsg == ServerMsg.NONE) {
				return;
			}
			
			// Looked up before the switch, so the ordinal must fall inside serverMsgIds.
			String msg = BasicActivity.getResourceString(serverMsgIds[smsg.ordinal()]);
			
			if (smsg != ServerMsg.NONE){
				switch (smsg){
				case MAINTENENANCEBREAK:
					if (cmd.cmdType == CmdType.TERMINATE) {
						BasicActivity.getInstance().alertSimple(msg, BasicActivity.getResourceString(R.string.come_back_later));
						return;
					} 
					
					String t = "few minutes";
					Long tl = (Long) cmd.get("tl");
					if (tl != null) {
						// Integer division truncates: 150 seconds gives "2 minutes", and 30
						// seconds gives "0 minute" because 0 is at most 1.
						tl /= 60;	// --- second --> minute
						t = tl + " minute" + (tl <= 1 ? "" : "s");
					}
					msg = BasicActivity.getResourceString(R.string.maintenance_in);
					msg = String.format(msg, t);
					break;
				case OLDVERSION:
					BasicActivity.getInstance().alertSimple(BasicActivity.getResourceString(R.string.good_news), msg);
					return;
				case USERRECONNECTED:
				case USERDISCONNECTED:
					if (getInstance() != null && getInstance().openingGame != null) {
						Long uid = (Long) cmd.get("i");
						ClientGame<B> agame = getInstance().openingGame;
						// "*" is used when no id is given or the id matches neither seated player.
						String name = "*";
						if (uid != null) {
							if (agame.getPlaying(Side.WHITE) != null && agame.getPlaying(Side.WHITE).getId().equals(uid)) {
								name = agame.getPlaying(Side.WHITE).getName();
							} else if (agame.getPlaying(Side.BLACK) != null && agame.getPlaying(Side.BLACK).getId().equals(uid)) {
								name = agame.getPlaying(Side.BLACK).getName();
							}
						}
						
						msg = String.format(msg, name);
					}
					break;
				case OTHERUSERLOGINNING:
					// The connection is dropped first, and reconnecting happens only if the user
					// accepts the dialog.
					ChessMng.getInstance().terminateConnection();
					
					String reloginMsg = BasicActivity.getResourceString(R.string.want_to_relogin); 
					String okString = BasicActivity.getResourceString(R.string.yes);

					BasicActivity.getInstance().alert(msg, reloginMsg, okString, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ChessMng.getInstance().forceReconnect();
						}
					}, null);
					
					return;
				case CLANREJECTED:
					// Falls back to "*" when the clan data is missing, fails to parse or has no
					// name.
					String clanname = "*";
					Object clandata = cmd.get("cln");
					if (clandata != null) {
						Clan aclan = new Clan();
						if (aclan.jsonParse((JSONObject) clandata)) {
							clanname = aclan.getName() != null ? aclan.getName() : "*";
						}
					}
					msg = String.format(msg, clanname);
					break;
				}
				
				InternalEventMng.getInstance().propagada(EventType.MSG_WARNING, msg);
			}
		}
	}
	

}
