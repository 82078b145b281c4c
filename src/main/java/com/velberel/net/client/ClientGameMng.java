/*
 * Client-side manager of all games the server reports, together with the local user me, the game
 * being viewed (openingGame), chat, users, the board display and cooling counters. processCmd
 * parses each server string into a Cmd and dispatches on its type. Most handlers are empty
 * protected hooks that a subclass can override, while INITDATA rebuilds the whole local state.
 * Outgoing traffic goes the other way: cmdSendMessage and cmdRequest build a Cmd, and sendToServer
 * compiles it and passes it to writeToServer.
 */
package com.velberel.net.client;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.chat.Chat;
import com.velberel.element.chat.ChatMng;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.GameMng;
import com.velberel.gui.panel.board.GuiDualBoard;
import com.velberel.interfaces.IBoard;
import com.velberel.interfaces.IChatMng;
import com.velberel.interfaces.IClientGameMng;
import com.velberel.interfaces.IFactory;
import com.velberel.interfaces.IGame;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class ClientGameMng
	<B extends Board> 
		extends GameMng
			<ClientUser
			, B
			, ClientGame<B>
			, Clan 
			, ClientUserMng
			>
	implements IClientGameMng <B, ClientGame<B>>
	{

	
	public static enum UpdateGui {UPDATE_WHOLE_TABLE_USER, UPDATE_WHOLE_TABLE_GAME, UPDATE_WHOLE_TABLE_CHAT, UPDATE_BOARD,UPDATE_ME, NEW_ME}

	protected static final long StartCoolingPeriod_join =6;
	
	public ClientUser me;

	private String secret;

	private ConnectionState connectionState =ConnectionState.Disconnected;

	public long coolingPeriod_join = 0;
	public long coolingPeriod_fight = 0;
	public long coolingPeriod_fightIdx = -1;
	public long coolingPeriod_reqCoins = 0;
	public long coolingPeriod_mail = 0;
	public long coolingPeriod_sharegame = 0;
	public int sessionTimeLeft = 0;

	public ClientGame<B> openingGame =null;
	public IChatMng chatMng =new ChatMng();			
	public ClientUserMng userMng =new ClientUserMng();
	public GuiDualBoard guiDualBoard;
    
	/**
	 * Builds two boards: the first is reset and the second is then filled by cloneToGuiBoard. Both
	 * must be set on guiDualBoard before the clone, or there is nothing to copy from or to.
	 */
	public ClientGameMng(IFactory<ClientUser, B, ClientGame<B>,Clan, ClientUserMng> factory){
		super(factory);
		
		IBoard curboard =createBoard();
		curboard.reset();
				
		IBoard guiboard =createBoard();
		
		guiDualBoard =new GuiDualBoard();
		
		guiDualBoard.setBoard(curboard);
		guiDualBoard.setGuiBoard(guiboard);
		guiDualBoard.cloneToGuiBoard();
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Returns true only when the state actually changes, so callers can react to a transition once
	 * rather than on every repeat.
	 */
	public boolean setConnectionState(ConnectionState curcs) {
		
		if(this.connectionState != curcs){
			this.connectionState = curcs;
			return true;
		}
		return false;
	}
	
	public boolean isConnected(){
		return (connectionState ==ConnectionState.Connected);
	}
	
	public boolean isDisconnected(){
		return (connectionState ==ConnectionState.Disconnected);
	}

	public boolean isConnecting(){
		return (connectionState ==ConnectionState.Connecting);
	}
	
	public IChatMng getChatMng() {

		return chatMng;
	}

	
	protected void requestUpdate(Object updateElement){
		
	}

	@Override
	public ClientGame<B> createObject() {
		
		return factory.createGame();
	}

	@Override
	public void processCmd(String cmdString) {

		// Only commands containing the quoted key "pi" are logged here.
		if(cmdString.contains("\"pi\"")){
			log("ClientGameMng, processCmd BEGIN Cmd=["+cmdString+"]");
		}
		
		Cmd c = Cmd.parse(cmdString);
		if(c !=null){
			displayServerMsg(c);
		}else{
			System.err.println("Cannot parse Cmd " +cmdString);
			// An unparsable string is reported and dropped before any dispatch.
			return;
		}
		
		ClientUser curu=null;
		ClientGame<B> curtb =null;
		
		switch (c.cmdType) {
		case MSG:
			
			Object chatData = c.get("chat");
			if(chatData ==null){
				log("Error, cannot parse chatData ="+chatData);
			}else{
				Chat curchat = new Chat();
				// A chat that fails to parse is silently skipped, and no chat refresh is
				// requested.
				if(curchat.jsonParse((JSONObject)chatData)){
					chatMng.add(curchat);
					requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_CHAT);
				}
			}
			
			break;
		
		case LOGIN:

			loginingCmd(c);
			break;

		case QUIT:
			Long userId = (Long)c.get("i");

			if(userId !=null){
				// The user object carries only the id, which is enough for the id-based leave and
				// remove calls in userQuit.
				ClientUser curuser =new ClientUser();
				curuser.setId(userId);
				userQuit(curuser);
			}
			
			break;
		case JOIN:
			
			String prp = (String)c.get("prp");
			
			// A JOIN with no prp is ignored. "fi" shows the play-more popup only when the viewed
			// game is a ladder game, is full and me is entering it.
			if(prp == null){
				
			}else if("t".equals(prp)){		
				userJoin(c);
			}else if(prp.equals("fi")){
				
				if(openingGame !=null && openingGame.isLadder() 
						&& openingGame.isFull() && amIEntering()
					){
					
					showPlayMorePopup();
				}
			}
				
			break;
			
		case LEAVE:
			
			processLeaveCmd(c);
			break;
		case MOVE:
			moveCmd(c);
			break;
			
		case INITDATA:
				// Everything local is cleared first. updateMe then runs before
				// updateNotifiedSlowGames, which needs me to be present. The gap between clocks is
				// local seconds minus the server's "seti": 1000 locally and 990 from the server
				// give 10. The "dt" game list is parsed last.
				sessionTimeLeft =0;
				removeAll();		
				userMng.removeAll();
				chatMng.removeAll();
				updateMe(c);
				
				updateNotifiedSlowGames(c);
				
				updateCoolingPeriods(c);
				
				Long setiObj = (Long)c.get("seti");
				if(setiObj !=null){
					Chat.serverClientGapTime = Chat.currentSystemTimeInSecond() - setiObj; 					
				}
				
				jsonParse((JSONObject)c.get("dt"));
				
				log("ClientGameMng: After setting up all data, size="+this.size()+", userMng.size="+ userMng.size());
				
				requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_GAME);
				requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_USER);
				
				break;
				
			case INFO:
				
				processInfoCmd(c);
				break;

			case PING:				
				pingCmd(c);
				break;

			case UPDATE:
				updateCmd(c);
				break;

			case CREATE:
				
				createCmd(c);
				
				break;
			
			case SEARCH:
				
				passCmd(c);
				break;

			case REQUEST:
				requestCmd(c);
				break;
				
			case TERMINATE:
				
				terminateConnection();
				break;				
			default:
				break;
		}
		
		requestUpdate(curu);
		requestUpdate(curtb);
	}
	
	
	public void displayServerMsg(Cmd c){
		
	}

	protected void loginingCmd(Cmd c) {
	}

	
	protected void moveCmd(Cmd c) {
	}

	protected void pingCmd(Cmd c) {
	}
	
	protected void terminateConnection() {
	}

	protected void requestCmd(Cmd c) {
	}
	
	protected void createCmd(Cmd c) {
	}

	protected void updateCmd(Cmd c) {
	}

	private void userQuit(ClientUser curuser) {
		// The user leaves every game, but is removed from userMng only when one of those games is
		// the viewed one.
		for (ClientGame<B> curg : list) {
			curg.userLeave(curuser);
			if(curg.sameId(openingGame)){
				userMng.remove(curuser);
				requestUpdate(UpdateGui.UPDATE_WHOLE_TABLE_USER);
				requestUpdate(curg);
			}
		}
	}

	protected void passCmd(Cmd c) {
	}

	protected void processLeaveCmd(Cmd c) {
	}

	protected void processInfoCmd(Cmd c) {
	}

	protected void showPlayMorePopup() {
	}

	public boolean amIEntering() {
		return me !=null && openingGame !=null && openingGame.isUserEnter(me);
	}

	public boolean amIPlaying() {
		return amIEntering()
					&&
				openingGame.isPlaying();
	}
	
	public boolean amIAGuest() {
		return me ==null || me.isGuest();
	}

	public boolean amIAnOfficer() {
		return me ==null || me.isAnOfficer();
	}
	
	public Side getMySide() {
	
		// An entering user who is not the white player is reported as BLACK. NONE is returned only
		// when not entering.
		return amIEntering() ?(me.sameId(openingGame.getPlaying(Side.WHITE)) ? Side.WHITE : Side.BLACK): Side.NONE; 
	}

	protected boolean userJoin(Cmd c) {
		return false;
	}
	
	protected void updateCoolingPeriods(Cmd c){
		// Without "cod", all four counters keep their values. With it, any key that is absent
		// resets its counter to 0. coolingPeriod_join is not set here.
		JSONObject dict = (JSONObject)c.get("cod");
		if(dict !=null){
			Long period =(Long)dict.get("codf");
			coolingPeriod_fight = period !=null?period:0; 
			
			period =(Long)dict.get("codc");
			coolingPeriod_reqCoins = period !=null?period:0; 
			
			period =(Long)dict.get("codm");
			coolingPeriod_mail = period !=null?period:0; 

			period =(Long)dict.get("codg");
			coolingPeriod_sharegame = period !=null?period:0; 
		}
	}
	
	/**
	 * The table is replaced wholesale, and only when both the list and me are present. Returns true
	 * in that case.
	 */
	protected boolean updateNotifiedSlowGames(Cmd c){
		boolean done =false;
		
		JSONArray notificated =(JSONArray)c.get("notig");
		
		if(notificated !=null && me !=null){
			
			done =true;
			
			me.notificatedCorrTable.clear();
			for(Object gameId: notificated){
				me.notificatedCorrTable.add((Long)gameId);
			}
		}
		
		return done;
	}

	protected boolean updateMe(Cmd c){
		return false;
	}	

	private void userJoin(Cmd c, ClientUser curUser, ClientGame<B> curtb) {

		if(curUser ==null) return;
		
		IGame old =curUser.getGame();
		

		Side s = Side.getSide((Long)c.get("sd"));
	
		userJoin(curUser, curtb, s );
		
		requestUpdate(curUser);
		requestUpdate(curtb);
		requestUpdate(old);
	}
	
	public boolean cmdSendMessage(String message){
		return cmdSendMessage(openingGame, message, false);
	}
	
	public boolean cmdSendMessage(ClientGame<B> curtb, String message, boolean tell){
	
		Cmd curCmd =new Cmd(CmdType.MSG);

		curCmd.add("m",  message);
		// Without a game the message is sent with no "it" table id.
		if(curtb !=null){
			curCmd.add("it",  curtb.getId());
		}
		
		return sendToServer(curCmd);
	}
	
	public boolean sendToServer(Cmd curCmd) {

		// Returns false only for a null command. Whatever writeToServer does with the text is not
		// reflected in the result.
		boolean done =false;
		if(curCmd !=null){
			writeToServer(curCmd.compile());
			done =true;
		}
		return done;
	}
	
	//send message to server
	public boolean cmdRequest(CmdType cmdType, IGame curtb, Object value){
	
		System.out.println("cmdRequest cmdType="+cmdType+", game id="+(curtb !=null ? curtb.getId() : null)+", val= "+value);
		Cmd curCmd =new Cmd(cmdType);

		boolean done =false;
		// Without a game nothing is sent. The value is typed per command: Side for JOIN, Long
		// for MOVE and PING. The asserts run only with -ea. Other command types send just the game
		// id.
		if(curtb ==null) return done;

		curCmd.add("it",  curtb.getId());
		if(value !=null){
			switch(cmdType){
			case JOIN:			
				assert value instanceof Side;
				curCmd.add("sd", ((Side)value).getValue());
				break;
			case MOVE:
				assert value instanceof Long; 		
				curCmd.add("mv", value);
				break;
			case PING:
				assert value instanceof Long; 
				curCmd.add("tm", value);
				break;
			default:
			}
		}
		
		sendToServer(curCmd);
		done =true;

		return done;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String sec) {
		this.secret =sec;
	}
	
	public GuiDualBoard getGuiDualBoard() {

		return guiDualBoard;
	}
	
	@Override
	public boolean jsonParse(JSONObject map) {
		// initData runs before the list is read. Each entry with a non-negative id updates the
		// existing game with that id in place, or creates a new one. A new game is added only if
		// its own parse succeeds: clan games go to index 0, and the rest are appended.
		initData();

		JSONArray jsonAlltb = (JSONArray)map.get("tbs");
		
		if(jsonAlltb !=null){
			for(Object o : jsonAlltb){
				
				JSONObject jsonThegame = (JSONObject)o;

				Long id = (Long)jsonThegame.get("i");
				
				if(id !=null && id >=0){
					
					boolean addcurtb = false;
					ClientGame<B> thegame = getWithId(id);
					if(thegame ==null){
						addcurtb =true;
						thegame = factory.createGame();
					}
						
					if(thegame.jsonParse(jsonThegame) && addcurtb){
						if(thegame.isClan()){
							add(thegame, 0);
						}else{
							add(thegame);
						}
					}
					
					log("ClientGameMng, jsonParse, thegame="+thegame+", tableMap="+jsonThegame);
				}
			}
	
			return true;
		}
		return true;
	}
	
	/**
	 * openingGame must be set, because it is reset without a null check.
	 */
	public void resetBoard(){
		openingGame.reset();	
		guiDualBoard.reset(null);
	}

	@Override
	public boolean userJoin(ClientUser curUser, ClientGame<B> curtb,
			Side side) {

		// Before joining, the user leaves any other game where they hold the white or black seat,
		// so they sit in at most one game. A null curtb therefore only makes them leave. If the
		// user is me, the target becomes openingGame.
		for (ClientGame<B> game : list) {

			if(!game.sameId(curtb)){
				if(curUser.sameId(game.getPlaying(Side.WHITE))
					|| curUser.sameId(game.getPlaying(Side.BLACK))
					){
					game.userLeave(curUser);
				}
			}
		}

		if(curtb !=null){
			
			curtb.userJoin(curUser, side);
			
			if(curUser.sameId(me)){
				openingGame =curtb;
			}
		}
	
		return true;
	}

	/**
	 * Each call removes one from every counter, including the join counter. There is no lower
	 * bound, so the values go negative once they pass zero.
	 */
	protected void countDownCoolingPeriods() {
		coolingPeriod_fight --;
		coolingPeriod_reqCoins --;
		coolingPeriod_mail --;
		coolingPeriod_sharegame --;
		coolingPeriod_join --;
	}
}
