/*
 * Builds and holds the full table list together with a server-wide user manager, both made through
 * the factory. The factory constructor fills 300 tables, while jsonParse rebuilds the list from a
 * snapshot, registering users first and then seating them by id. userJoin and userLogout keep each
 * user's current game and the tables' own seating in step, and isValid checks that seating for
 * every table.
 */
package com.velberel.element.game;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.common.ListMng;
import com.velberel.element.user.User;
import com.velberel.interfaces.IBoard;
import com.velberel.interfaces.IFactory;
import com.velberel.interfaces.IGameMng;
import com.velberel.interfaces.IListMng;
import com.velberel.interfaces.ITimer;
import com.velberel.interfaces.IUserMng;

import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GameMng<U extends User, B extends Board, G extends Game<U, B>, Cln extends Clan, UMng extends IUserMng<U> > 
			extends ListMng<G> implements IGameMng<U, B, G>, ITimer {
	protected final IFactory<U, B, G, Cln, UMng> factory;
	
	/**
	 * Leaves factory and userMng null and creates no tables.
	 */
	public GameMng() {
		factory = null;
	}

	public GameMng(IFactory<U, B, G, Cln, UMng> _factory) {
		factory = _factory;
		userMng = factory.createUserMng();

		initData();
	}

	public IBoard createBoard() {
		return factory.createBoard();
	}

	/**
	 * Builds three blocks of GAME_NUMBER tables: free, ladder and correspondence. The first four
	 * free tables are public and take timers GameTimer.get(0) to get(3); at i = 4 the name becomes
	 * "Table 5". Ladder tables keep the default Rapid30 timer.
	 */
	protected void initData() {
		int i;

		for(i=0; i < Game.GAME_NUMBER; ++i) {
			G table = factory.createGame();
			table.setId( new Long(Game.GAME_ID_START_FREE + i) );
			String gamename = "Table " + (i + 1);
			long prop = Game.GAME_PROPERTY_FREE;
			if(i<4) {
				gamename = "Public table " + (i + 1);
				prop |= Game.GAME_PROPERTY_PUBLIC;
				table.setGameTimer(GameTimer.get(i));
			}
			table.setName( gamename);
			table.setProperty(prop);
			table.reset();
			this.add(table);
		}

		for(i=0; i < Game.GAME_NUMBER; ++i) {
			G table = factory.createGame();
			table.setId( new Long(Game.GAME_ID_START_LADDER + i) );
			table.setName("Ladder " + (i+1));
			table.setProperty(Game.GAME_PROPERTY_LADDER);
			table.reset();
			this.add(table);
		}

		for(i=0; i < Game.GAME_NUMBER; ++i) {
			G table = factory.createGame();
			table.setId( new Long(Game.GAME_ID_START_SLOW + i) );
			table.setName("Correspondence " + (i+1));
			table.setProperty(Game.GAME_PROPERTY_SLOW);
			table.setGameTimer(GameTimer.Correspondence);
			table.reset();
			this.add(table);
		}
	}
	
	public UMng getUserMng() {
		return userMng;
	}
	
	protected void log(String string) {
		System.out.println(string);
	}

	/**
	 * The list is emptied before the base parse, so a failed parse leaves no tables. Users come
	 * first because table seating looks them up by id.
	 */
	public boolean jsonParse(JSONObject map) {
		log("GameMng, jsonParse(JSONObject map)="+map + ", sz="+map.size());
		removeAll();
		if(!super.jsonParse(map)) {
			log("GameMng, error: jsonParse");
			return false;
		}

		Object obj;
		JSONArray userArray = (JSONArray)map.get("usrs");
		log("GameMng, jsonParse userArray="+userArray);
		if(userArray != null) {
			log("GameMng, jsonParse userArray sz="+userArray.size());
			Iterator<Object> it = userArray.iterator();
			while(it.hasNext()) {
				U user = factory.createUser();
				
				obj = it.next();
				JSONObject jsonObject = (JSONObject)obj;
				// Users that fail to parse are dropped; those that pass get their clan from "cln"
				// before registration.
				if(user.jsonParse(jsonObject)) {
					Cln clan = jsonParseClan(jsonObject);
					user.setClan(clan);
					userMng.add( user);
				}
			}
		}
		
		JSONArray allGameArray = (JSONArray)map.get("tbs");
		if(allGameArray != null) {
			Iterator<Object> it = allGameArray.iterator();
			while(it.hasNext()) {
				obj = it.next();
				JSONObject tableMap = (JSONObject)obj;
				G game = factory.createGame();
				if(game.jsonParse(tableMap)) {
					JSONArray gameUserArray= (JSONArray)tableMap.get("usrs");
					// Ids in the table's "usrs" join as watchers with Side.NONE, then "w" and "b"
					// take the seats. Seating runs only when "usrs" is present, and userJoin acts
					// only on users the manager already holds.
					if(gameUserArray != null) {
						Iterator<Object> itUsrid = gameUserArray.iterator();
						while(itUsrid.hasNext()) {
							Object objUsrid = itUsrid.next();
							U gameUser = userMng.getWithId((Long)objUsrid);
							userJoin(gameUser, game, Side.NONE);
						} // for usrs

						Long whitepId = (Long)tableMap.get("w");
						U whitep = userMng.getWithId(whitepId);
						userJoin(whitep, game, Side.WHITE);
						Long blackpId = (Long)tableMap.get("b");
						U blackp = userMng.getWithId(blackpId);
						userJoin(blackp, game, Side.BLACK);
					}
					// Add to game mng
					this.add(game);
				}
			} // while(it.hasNext())
		} // if(allGameArray != null)

		return true;
	}

	public Cln jsonParseClan(JSONObject jsonObject) {
		Cln clan = null;

		JSONObject jsonClan = (JSONObject) jsonObject.get("cln");
		if(jsonClan != null) {
			Cln newClan = factory.createClan();
			if(newClan.jsonParse( jsonClan)) {
				clan = newClan;
			}
		}
		return clan;
	}

	/**
	 * Always refuses to merge another list and returns false.
	 */
	public boolean add( IListMng<G> anotherList) {
		return false;
	}

	/**
	 * Each table must be valid; one with no users in its manager may have no one seated, and
	 * otherwise each seated player must be in that manager. A null userMng skips the manager
	 * check.
	 */
	public boolean isValid() {
		if(userMng != null && !userMng.isValid()) {
			System.err.println("GameMng invalid because userMng invalid");
			return false;
		}

		G table;

		Iterator<G> it = this.list.iterator();
		while(it.hasNext()) {
			table = it.next();
			if(table == null || !table.isValid()) {
				System.err.println("GameMng invalid table="+table);
				return false;
			} else if(table.userMng.size()==0) {
				if(!(table.whitePlayer==null && table.blackPlayer == null)) {
					System.err.println("GameMng invalid table playing user wrongly="+table);
					return false;
				}
			} else {
				if(table.whitePlayer != null
						&& !table.userMng.isInside( table.whitePlayer)) {
					System.err.println("GameMng invalid table whitePlayer must be inside="+table);
					return false;
				} else if(table.blackPlayer != null
						&& !table.userMng.isInside( table.blackPlayer)) {
					System.err.println("GameMng invalid table whitePlayer wrong="+table);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Unknown users give false; a known user first leaves their game and is then removed from the
	 * server manager.
	 */
	public boolean userLogout(U user) {
		if(userMng.isInside(user)) {
			if(user.getGame() != null) {
				((Game<U, Board> )user.getGame()).userLeave(user);
			}
			userMng.remove(user);

			return true;
		}

		return false;
	}

	/**
	 * A user coming from a different table leaves it first, while rejoining the same table only
	 * changes side through Game.userJoin. With a null table the user only leaves the old one, and
	 * the result is still true.
	 */
	public boolean userJoin(U user, G table, Side side) {
		if(userMng.isInside(user)) {
			G oldgame = (G)user.getGame();
			if(oldgame != null && oldgame != table) {
				oldgame.userLeave(user);
			}
			if(table != null) {
				table.userJoin(user, side);
				user.setGame(table);
			}

			return true;
		}

		return false;
	}

	protected UMng userMng;

	/**
	 * Returns 0, and the timer callbacks below do nothing in this class.
	 */
	protected int getServerTime() {
		return 0;
	}

	@Override
	public void tickSecond(long time) {

	}

	@Override
	public void tickHour(long time) {

	}
}
