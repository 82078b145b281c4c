/*
 * Holds one player's stored profile: coins, experience, lifetime and session game counters,
 * per-category scores and badges, achievement stars and bookmarked game ids. Mutators raise
 * changedCount, which acts as a dirty marker. parseFromDbMap loads a database row and zeroes it.
 * getUpdateQuery turns a non-zero count into a parameterized column list with matching values,
 * then zeroes it again. Several JSON views (full, login, clan, top list, scores) feed the client,
 * and jsonParse reads the full view back. Per-category data is indexed by ScoreCategory ordinal
 * across three arrays and the scores list. Bookmarks are stored as a comma-separated string and
 * mirrored lazily into a set for lookups.
 */
package com.velberel.element.user;

import com.velberel.interfaces.IHasId;
import com.velberel.interfaces.IJSon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserProfile implements IJSon{
	/**
	 * addBookMark evicts the smallest ids once the set grows past this count; updateBookMark does
	 * not apply the limit.
	 */
	private static final int BookMarkLimitSize = 50; //Limit=50 
	public static final int FACTOR_SCORELADDER = 2; //Weight of blitz and ladder scores in calScore
	/**
	 * First badge starts at this score; each further bagdeScoreStep points moves one badge up in
	 * checkBadge.
	 */
	static private final int startBagdeScore = 1400;
	static private final int bagdeScoreStep = 200;
	/**
	 * Ordinals index allwins, allwinblack, allscoremax and scores, and form the digit in JSON keys
	 * such as pfw0. getName gives the suffix of database columns such as winfree, so reordering
	 * the constants changes stored keys and columns.
	 */
	public enum ScoreCategory {
		Free,  
		Ladder,
		Blitz;
		/**
		 * Parallel to the constants by ordinal, so it must keep their count and order.
		 */
		static String[] allNames = {"free","ladder","blitz"};
		public String getName() { return allNames[this.ordinal()]; } 
	}
	/**
	 * One UserScore per category in ordinal order; getScore, checkBadge and getUpdateQuery index
	 * it directly, so it must hold at least three entries.
	 */
	private ArrayList<UserScore> scores = new ArrayList<UserScore>(Arrays.asList(new UserScore(),new UserScore(),new UserScore()));
	// Free, Ladder, Blitz	
	private int coin=0;
	private int coinbonus=0;
	private int exp=0;
	//historico
	private int[] allwins = new int[3];
	private int[] allwinblack =new int[3];
	private int[] allscoremax = new int[3];
	private int loss=0;
	private int draw=0;
	private int donate=0;
	private int receive=0;
	//session
	private int swin=0;
	private int sloss=0;
	private int sdraw=0;
	private int sdonate=0;
	private int sreceive=0;
	private int currentreceived=0;

	//Misc
	private int playtime=0;
	private long stars = 0; //2 Bits per achievement, located by achievement ordinal 
	private int movecnt =0;
	private int corrcnt =0;
	private int promotecnt=0;
	private int capcnt = 0;
	private int pawnmove=0;
	
	/**
	 * Only zero versus non-zero matters: mutators increment it, and parseFromDbMap and
	 * getUpdateQuery reset it so a row is written only after a change.
	 */
	private int changedCount = 0;
	
	/**
	 * Lazy lookup copy of bookMarkString, null until the first bookmark call builds it; the string
	 * is what gets persisted.
	 */
	private Set<Long> bookMarkSet = null;
	private String bookMarkString="";
	
	/**
	 * Stored game total; getTotalGameCount returns the larger of this and the counted wins, losses
	 * and draws.
	 */
	private Long totalGames = 0L;
	
	private ArrayList<UserScore> getScores() {
		return scores;
	}	
	
	public void resetScores() {
		scores = new ArrayList<UserScore>(Arrays.asList(new UserScore(),new UserScore(),new UserScore()));
	}
	
	public int getCoin() {
		return coin;
	}
	public void setCoin(int coin) {
		this.coin = coin;
		changedCount++;
	}
	public void addCoin(int addCoin) {
		this.coin += addCoin;
		changedCount++;
	}
	
	public int getCoinBonus() {
		return coinbonus;
	}
	public void setCoinBonus(int coinbonus) {
		this.coinbonus = coinbonus;
		changedCount++;
	}
	public void addCoinBonus(int addCoin) {
		this.coinbonus += addCoin;
		changedCount++;
	}
	
	public int getExp() {
		return exp;
	}
	public void setExp(int exp) {
		this.exp = exp;
		changedCount++;
	}
	
	public int getLoss() {
		return loss;
	}
	public void setLoss(int loss) {
		this.loss = loss;
		changedCount++;
	}
	
	public int getDraw() {
		return draw;
	}
	public void setDraw(int draw) {
		this.draw = draw;
		changedCount++;
	}
	
	public long getStars() {
		return stars;
	}
	public void setStars(long stars) {
		this.stars = stars;
		changedCount++;
	}
	
	public int getStar(UserAchievement userArchievement) {
		// Each achievement owns two bits at twice its ordinal: ordinal 3 gives shift 6, and stars
		// 0xC0 yields level 3. The int cast is harmless as only the low two bits are kept.
		final long shift = userArchievement.ordinal() * 2;
		return ((int)(stars>>(int)shift))&0x03;
	}
	
	/**
	 * only for test !!! You get a free star for anything
	 */
	public void testClaimNewStar(UserAchievement userArchievement) {
		final long shift = userArchievement.ordinal() * 2;
		final long got = ((stars>>(int)shift)&0x03) + 01;
		// Clearing the two bits before OR-ing in the new level keeps the old level from mixing
		// with it.
		stars &= ~(3L<<(int)shift);
		stars |= got<<(int)shift;
		changedCount++;
	}
	
	
	public int getDonate() {
		return donate;
	}
	public void setDonate(int donate) {
		this.donate = donate;
		changedCount++;
	}
	
	public int getReceive() {
		return receive;
	}
	public void setReceive(int receive) {
		this.receive = receive;
		changedCount++;
	}
	
	public void addCorrCount(int add) {
		corrcnt+=add;
		changedCount++;
	}
	public int getCurrentReceived() {
		return currentreceived;
	}
	/**
	 * Unlike the other setters it leaves changedCount alone, so on its own it does not lead to an
	 * update query.
	 */
	public void setCurrentReceived(int receive) {
		this.currentreceived = receive;
		
	}
	
	/**
	 * Adds only to the lifetime total; currentreceived and the session total stay as they are.
	 */
	public void addReceivedCoin(int add) {
		receive += add;
		changedCount++;
	}
	/**
	 * Adds to both the current and the lifetime totals but not to the session total; justReceived
	 * also adds to the session total.
	 */
	public void addCurrentReceived(int add) {
		this.currentreceived += add;
		receive += add;
		changedCount++;
	}
	public Long getReceivedLimit() {
		return 30L;
	}
	
	/**
	 * Moves n coins out and counts them as donated (lifetime and session), granting one exp per
	 * coin: with coin 100 and n 5, coin becomes 95 and exp rises by 5.
	 */
	public void justDonated(int n) {
		coin-=n;
		donate+=n;
		
		//session
		sdonate+=n;
		exp+=n;
		
		changedCount++;
	}
	
	public void justReceived(int n) {
		currentreceived+=n;
		
		receive+=n;
		sreceive+=n;
		changedCount++;
	}
	
	
	public int getSessWin() {
		return swin;
	}
	public void setSessWin(int swin) {
		this.swin = swin;
		changedCount++;
	}
	
	public int getSessLoss() {
		return sloss;
	}
	public void setSessLoss(int sloss) {
		this.sloss = sloss;
		changedCount++;
	}
	
	public int getSessDraw() {
		return sdraw;
	}
	public void setSessDraw(int sdraw) {
		this.sdraw = sdraw;
		changedCount++;
	}
	
	public int getSessDonate() {
		return sdonate;
	}
	public void setSessDonate(int sdonate) {
		this.sdonate = sdonate;
		changedCount++;
	}
	
	public int getSessReceive() {
		return sreceive;
	}
	public void setSessReceive(int sreceive) {
		this.sreceive = sreceive;
		changedCount++;
	}
	
	public void incMoveCount(int inc) {
		movecnt +=inc;
		changedCount++;
	}

	/**
	 * Existing comment covers the guard; with playtime 100 and spenttime 30 the total simply
	 * becomes 130.
	 */
	public void addPlaytime(int spenttime) {
		playtime+=spenttime;
		// A non-positive increment is reported and leaves the total as it was; a non-positive
		// total becomes 1. Either still counts as a change.
		if (playtime<=0 || spenttime <=0) {
			System.err.println("Error: UserProfile, values <=0, playtime="+playtime+", spenttime="+spenttime);
			if (spenttime <= 0) playtime -= spenttime;
			if (playtime <= 0) playtime = 1;
		}
		changedCount++;
	}
	
	//Parse & get JSon	
	@Override
	public boolean jsonParse(final JSONObject jsonObject) {
		boolean changed = false;
		if (jsonObject!=null) {
			// Integers arrive as Long, as json-simple parses them; a key holding another type
			// throws ClassCastException. A missing scalar key keeps the current value.
			final Long k = ((Long)jsonObject.get("coi"));
			coin = (k!=null) ? k.intValue() : coin; System.out.println("UserProfile, jsonParse, k="+k+", coin="+coin+", jsonObject="+jsonObject);
			final Long l = ((Long)jsonObject.get("cob"));
			coinbonus = (l!=null) ? l.intValue() : coinbonus;
			final Long n = ((Long)jsonObject.get("ex"));
			exp = (n!=null) ? n.intValue() : exp;
			final Long cntGames = ((Long)jsonObject.get("cnt"));
			// Taken as is, so a missing cnt leaves totalGames null, which getTotalGameCount then
			// ignores.
			totalGames = cntGames;

			final Long cr = ((Long)jsonObject.get("crv"));
			currentreceived = (cr!=null) ? cr.intValue() : currentreceived;

			final Long pfn = ((Long)jsonObject.get("pfn"));
			donate = (pfn!=null) ? pfn.intValue() : donate;
			final Long pfr = ((Long)jsonObject.get("pfr"));
			receive = (pfr!=null) ? pfr.intValue() : receive;

			// Unlike the scalars, a missing per-category key resets that entry to 0. For Free the
			// keys are pfw0, pfwb0 and mx0.
			for (ScoreCategory scoreCategory:ScoreCategory.values()) {				  
				String key = "pfw"+scoreCategory.ordinal();
				final Long pfww = ((Long)jsonObject.get(key));
				allwins[scoreCategory.ordinal()] = (pfww!=null) ? pfww.intValue() : 0;

				key = "pfwb"+scoreCategory.ordinal();
				final Long pfwbb = ((Long)jsonObject.get(key));
				allwinblack[scoreCategory.ordinal()] = (pfwbb!=null) ? pfwbb.intValue() : 0;	

				key = "mx"+scoreCategory.ordinal();
				final Long pfmx = ((Long)jsonObject.get(key));
				allscoremax[scoreCategory.ordinal()] = (pfmx!=null) ? pfmx.intValue() : 0;

			}

			final Long pfl = ((Long)jsonObject.get("pfl"));
			loss = (pfl!=null) ? pfl.intValue() : loss;

			final Long pfd = ((Long)jsonObject.get("pfd"));
			draw = (pfd!=null) ? pfd.intValue() : draw;

			final Long pfsw = ((Long)jsonObject.get("pfsw"));
			swin = (pfsw!=null) ? pfsw.intValue() : swin;
			final Long prsl = ((Long)jsonObject.get("prsl"));
			sloss = (prsl!=null) ? prsl.intValue() : sloss;
			final Long prsd = ((Long)jsonObject.get("prsd"));
			sdraw = (prsd!=null) ? prsd.intValue() : sdraw;

			final Long pfsn = ((Long)jsonObject.get("pfsn"));
			sdonate = (pfsn!=null) ? pfsn.intValue() : sdonate;
			final Long pfsr = ((Long)jsonObject.get("pfsr"));
			sreceive = (pfsr!=null) ? pfsr.intValue() : sreceive;

			final Long pfm = ((Long)jsonObject.get("pfm"));
			movecnt = (pfm!=null) ? pfm.intValue() : movecnt;        	    
			final Long pft = ((Long)jsonObject.get("pft"));
			playtime = (pft!=null) ? pft.intValue() : playtime;      
			final Long star = ((Long)jsonObject.get("star"));
			stars = (star!=null) ? star.longValue() : stars;      
			
			final Long cntc = ((Long)jsonObject.get("cntc"));
			corrcnt = (cntc!=null) ? cntc.intValue() : corrcnt;      
			
			final Long cntp = ((Long)jsonObject.get("cntp"));
			promotecnt = (cntp!=null) ? cntp.intValue() : promotecnt;      
			final Long cnta = ((Long)jsonObject.get("cnta"));
			capcnt = (cnta!=null) ? cnta.intValue() : capcnt;      
			final Long cntw = ((Long)jsonObject.get("cntw"));
			pawnmove = (cntw!=null) ? cntw.intValue() : pawnmove;      
		}
		return (changed);
	}

	@SuppressWarnings("unchecked")
	public boolean jsonParseScores(final JSONObject jsonObject) {
		// The list is cleared first; an entry whose parse fails keeps its place with a default score,
		// and a short array is filled up with defaults, as getScore indexes by ordinal and needs all
		// three in category order. A missing "asc" restores three default scores.
		scores.clear();
		final JSONArray array = (JSONArray)jsonObject.get("asc");
    	if (array!=null) {
    		for(Object o:array) { 
    			final UserScore userScore = new UserScore();
    			if (userScore.jsonParse((JSONObject)o)) {			
    				scores.add(userScore);
    			} else scores.add(new UserScore());
    		}
    		while (scores.size() < 3) scores.add(new UserScore());
    		return (true);
    	} 	
    	resetScores();
    	return (true);
	}

	@SuppressWarnings("unchecked")
	public void jsonGetScore(final Map map) {
		// With an empty list nothing is written, so the map then has no asc key.
		if (scores.size()>0) {
			final JSONArray array = new JSONArray();
			for(UserScore score:getScores()) {
				array.add(score.jsonGetData());
			}
			map.put("asc", array );
			return;
		} 
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object jsonGetData() {
		final Map map = new LinkedHashMap();
		jsonGetData(map);
		return (map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void jsonGetData(@SuppressWarnings("rawtypes") final Map map) {		
		map.put("crv", currentreceived );
		map.put("ex", exp );

		for (ScoreCategory scoreCategory:ScoreCategory.values()) {			
		
			map.put("pfw"+scoreCategory.ordinal(), allwins[scoreCategory.ordinal()] );
			map.put("pfwb"+scoreCategory.ordinal(), allwinblack[scoreCategory.ordinal()] );
			map.put("mx"+scoreCategory.ordinal(), allscoremax[scoreCategory.ordinal()] );
		}

		map.put("pfl", loss );
		map.put("pfd", draw );

		map.put("pfn", donate );
		map.put("pfr", receive );

		map.put("pfsw", swin );
		map.put("prsl", sloss );
		map.put("prsd", sdraw );

		map.put("pfm", movecnt );
		map.put("pft", playtime );
		map.put("star", stars );
		
		map.put("cntc", corrcnt );
		
		map.put("cntp", promotecnt );
		map.put("cnta", capcnt );
		map.put("cntw", pawnmove );

		jsonGetDataForClanMember(map);
	}
	
	/**
	 * Shared by the full view and the clan view, so both carry exp and the session donate and
	 * receive totals.
	 */
	private void jsonGetDataForClanMember(@SuppressWarnings("rawtypes") final Map map) {
		map.put("ex", exp );
		map.put("pfsn", sdonate );
		map.put("pfsr", sreceive );
	}
	
	public Object jsonGetDataForClanProfile() {
		@SuppressWarnings("rawtypes") Map map = new LinkedHashMap();
		jsonGetDataForClanMember(map);
		return map;
	}
	
	public Object jsonGetDataForTopProfile() {
		@SuppressWarnings("rawtypes") Map map = new LinkedHashMap();
		map.put("ex", exp );
		return map;	
	}
	
	public int getScoreMax(@SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		 return (allscoremax[scoreCategory.ordinal()]);
	}

	public int getWin(@SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		 return (allwins[scoreCategory.ordinal()]);
	}
	public void setWin(int wincnt, @SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		allwins[scoreCategory.ordinal()] = wincnt;
		changedCount++;
	}
	public void addWin(int addwins, @SuppressWarnings("rawtypes") ScoreCategory scoreCategory, boolean black) {
		allwins[scoreCategory.ordinal()] += addwins;		
		if (black) {
			allwinblack[scoreCategory.ordinal()] += addwins;
		}
		changedCount++;
	}

	public int getWinBlack(@SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		return allwinblack[scoreCategory.ordinal()];
	}

	
	public void addPromoteCount(int addProm)
	{
		promotecnt+=addProm;
		changedCount++;
	}
	public void addCapCount(int addCap)
	{
		capcnt +=addCap;
		changedCount++;
	}
	public void addPawnMoveCount(int addPawnMoveCount)
	{
		pawnmove += addPawnMoveCount;
		changedCount++;
	}
	
	
	@SuppressWarnings("unchecked")
	public Object jsonGetDataForLogin() {
		@SuppressWarnings("rawtypes")
		final Map map = new LinkedHashMap();
		map.put("coi", coin );
		map.put("crv", currentreceived );
		map.put("ex", exp );
		// Counts games as all wins plus losses and draws, without the stored totalGames field that
		// getTotalGameCount also considers.
		Long totalGames = (long)allwins[0]+(long)allwins[1]+(long)allwins[2]+loss+draw;
		map.put("cnt", totalGames);
		map.put("star", stars );		
		return map;
		
	}

	public void addScore(int addScore,  @SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		// Adds to the category score and raises the running maximum: score 1480 plus 25 gives
		// 1505, and a maximum of 1500 becomes 1505.
		final UserScore userScore = getScore(scoreCategory);
		userScore.score += addScore;
		allscoremax[scoreCategory.ordinal()] = Math.max(allscoremax[scoreCategory.ordinal()], userScore.score);
		changedCount++;
	}
	
	
	public UserScore getScore(@SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {		
		return scores.get(scoreCategory.ordinal());
	}
	
	public void checkBadge(@SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		UserScore userScore = scores.get(scoreCategory.ordinal());
		int score = userScore.score;
		int oldbadge = userScore.badge.ordinal();
		int newbadge = UserScore.Badge.None.ordinal();
		UserScore.Badge badge;
		if (score >= startBagdeScore) {
			// The offset from Bronze_0 is one per full step above the start score, capped at
			// Champion's ordinal minus one: score 1850 gives (1850-1400)/200 = 2.
			newbadge = UserScore.Badge.Bronze_0.ordinal()+Math.min(UserScore.Badge.Champion.ordinal()-1, Math.max(0, (score-startBagdeScore)/bagdeScoreStep ) );
			badge = UserScore.Badge.get(newbadge);
			// Drops keep the old badge within 100 points: for an old ordinal of 4, scoremin is
			// (4-1)*200+1400 = 2000, so a score of 1950 gives dropdiff 50 and the badge stays.
			if (oldbadge>newbadge) {
				final int scoremin = (oldbadge-1)*bagdeScoreStep+startBagdeScore;
				final int dropdiff = (scoremin-score);
				if (dropdiff<100) { //small drop keeps the current badge					
					badge = userScore.badge;
				}
			}
		} else {
			// A player who held a badge and sits at most 100 below the start score, say 1350, is
			// kept at Bronze_0 rather than dropped to None.
			if (newbadge < oldbadge && startBagdeScore-score <=100 ) { //had a badge and is just below the start score
				newbadge = UserScore.Badge.Bronze_0.ordinal();
			}
			badge = UserScore.Badge.get(newbadge);
		}
		userScore.badge = badge;
		changedCount++;
	}
	
	public void resetBadge(@SuppressWarnings("rawtypes") ScoreCategory scoreCategory) {
		scores.get(scoreCategory.ordinal()).badge = UserScore.Badge.None;
		changedCount++;
	}

	public void addExp(int addExp) {
		this.exp += addExp;
		changedCount++;
	}

	public boolean parseFromDbMap(final Map<String,Object> profileaMap) {
		// Every key read here must be present and hold a Long, or the cast or intValue throws;
		// only bookmarks may be absent and then becomes empty.
		this.coin = ((Long)profileaMap.get("coin")).intValue();
		this.coinbonus = ((Long)profileaMap.get("coinbonus")).intValue();
		this.exp = ((Long)profileaMap.get("exp")).intValue();
		
		for (ScoreCategory scoreCategory:ScoreCategory.values()) {
			// Column names join the base with the lowercase category name, such as winfree,
			// winblackladder or scoremaxblitz.
			this.allwins[scoreCategory.ordinal()] = ((Long)profileaMap.get("win"+scoreCategory.getName())).intValue();
			this.allwinblack[scoreCategory.ordinal()] = ((Long)profileaMap.get("winblack"+scoreCategory.getName())).intValue();
			this.allscoremax[scoreCategory.ordinal()] = ((Long)profileaMap.get("scoremax"+scoreCategory.getName())).intValue();
			final UserScore userScore = getScore(scoreCategory);
			userScore.score = ((Long)profileaMap.get("score"+scoreCategory.getName())).intValue();
			final Long badgeIdx= (Long)profileaMap.get("badge"+scoreCategory.getName());

			// Stored as the badge ordinal, the same value getUpdateQuery writes back.
			userScore.badge = UserScore.Badge.get(badgeIdx);
		}

		this.loss = ((Long)profileaMap.get("loss")).intValue();
		this.draw = ((Long)profileaMap.get("draw")).intValue();

		this.donate = ((Long)profileaMap.get("donate")).intValue();
		this.receive = ((Long)profileaMap.get("receive")).intValue();

		this.swin = ((Long)profileaMap.get("swin")).intValue();
		this.sloss = ((Long)profileaMap.get("sloss")).intValue();
		this.sdraw = ((Long)profileaMap.get("sdraw")).intValue();
		this.sdonate = ((Long)profileaMap.get("sdonate")).intValue();
		this.sreceive = ((Long)profileaMap.get("sreceive")).intValue();

		this.currentreceived = ((Long)profileaMap.get("currentreceived")).intValue();
		this.movecnt = ((Long)profileaMap.get("move")).intValue();
		this.playtime = ((Long)profileaMap.get("playtime")).intValue();
		
		this.corrcnt = ((Long)profileaMap.get("corrcnt")).intValue();
		
		this.promotecnt = ((Long)profileaMap.get("prom")).intValue();
		this.capcnt = ((Long)profileaMap.get("cap")).intValue();
		this.pawnmove = ((Long)profileaMap.get("pawnmove")).intValue();
		
		this.stars = (Long)profileaMap.get("stars");
		// Only the string is loaded; bookMarkSet is rebuilt from it when a bookmark method first
		// finds the set null.
		this.bookMarkString = (String)profileaMap.get("bookmarks");
		if (this.bookMarkString == null) this.bookMarkString = "";
		
		// Zeroed so values just loaded are not written straight back.
		changedCount = 0;
		return true;
	}

	/**
	 * Returns null when nothing changed; otherwise appends values to the caller's list in
	 * placeholder order and clears changedCount. The caller must bind them in that order.
	 */
	public String getUpdateQuery(final List<Object> valueList) {
		String sqlStr = null;
		if (changedCount == 0) {
			return sqlStr;
		}
		changedCount = 0;
		sqlStr = "coin=?,coinbonus=?,exp=?, loss=?,draw=?,donate=?,receive=?, swin=?,sloss=?,sdraw=?,sdonate=?,sreceive=?,currentreceived=?,move=?,playtime=?, corrcnt=?,prom=?,cap=?,pawnmove=?, stars=?,bookmarks=?" +
				",score=?";
		valueList.add(coin);
		valueList.add(coinbonus);
		valueList.add(exp);
		
		valueList.add(loss);
		valueList.add(draw);
		valueList.add(donate);
		valueList.add(receive);
		
		valueList.add(swin);
		valueList.add(sloss);
		valueList.add(sdraw);
		valueList.add(sdonate);
		valueList.add(sreceive);

		valueList.add(currentreceived);
		valueList.add(movecnt);		
		valueList.add(playtime);
		
		valueList.add(corrcnt);
		
		valueList.add(promotecnt);
		valueList.add(capcnt);
		valueList.add(pawnmove);
		
		valueList.add(stars);
		valueList.add(bookMarkString);
		valueList.add(calScore());

		// Each category adds five placeholders and five values, such as winfree, winblackfree,
		// scoremaxfree, scorefree and badgefree, for 37 values in all.
		for (ScoreCategory scoreCategory:ScoreCategory.values()) {
			sqlStr += ",win"+scoreCategory.getName()+"=?";
			valueList.add(allwins[scoreCategory.ordinal()]);
			sqlStr += ",winblack"+scoreCategory.getName()+"=?";
			valueList.add(allwinblack[scoreCategory.ordinal()]);
			sqlStr += ",scoremax"+scoreCategory.getName()+"=?";
			valueList.add(allscoremax[scoreCategory.ordinal()]);
			
			final UserScore userScore = getScore(scoreCategory);
			sqlStr += ",score"+scoreCategory.getName()+"=?";
			valueList.add(userScore.score);
			sqlStr += ",badge"+scoreCategory.getName()+"=?";
			valueList.add(userScore.badge.ordinal());
		}
		return sqlStr;
	}

	/**
	 * Ladder and blitz weigh double: sort scores of blitz 1500, ladder 1300 and free 1200 give
	 * (1500+1300)*2+1200 = 6800.
	 */
	private int calScore() {
		return (( getScore(ScoreCategory.Blitz).getSortScore() + getScore(ScoreCategory.Ladder).getSortScore()) * FACTOR_SCORELADDER 
				+ getScore(ScoreCategory.Free).getSortScore());
	}
	
	public String getBookmarkString() {
		return bookMarkString;
	}

	
	/**
	 * Rebuilds the string from the set in HashSet iteration order, so ids are not sorted; an empty
	 * or null set yields an empty string.
	 */
	private void convertBookmarkSetToString() {
		bookMarkString="";
		if (bookMarkSet!=null && !bookMarkSet.isEmpty()) {
			final Iterator<Long> it = bookMarkSet.iterator();
			while (it.hasNext()) {
				Long gameId = it.next();
				if (!bookMarkString.isEmpty()) {
					bookMarkString += ",";
				}
				bookMarkString += gameId.toString();
			}
		}
	}
	private void convertBookmarkStringToSet() {		
		bookMarkSet = new HashSet<Long>();
		if (bookMarkString!=null) {
			String [] sBookmarks;
			// An empty string splits into one empty piece, which fails Long.valueOf and is skipped
			// by the catch, as is any non-numeric piece.
			sBookmarks = bookMarkString.split(",");
			for (String piece : sBookmarks) {				
				try {
					Long gameId = Long.valueOf(piece);
					if (gameId!=null || gameId>=0) {
						bookMarkSet.add(gameId);
					}
				} catch (Exception e) {					
				}
			}
		}
	}	
	
	
	public void addBookMark(Long gameId) {
		System.out.println("UserProfile, addBookMark gameId="+gameId);
		if (gameId==null) return;
		if (bookMarkString == null) bookMarkString = "";
		if (bookMarkSet==null) {
			convertBookmarkStringToSet();
		}
		// The set decides whether the id is new; the string is regenerated from the set below, so
		// its text matches the set afterwards.
		if (bookMarkSet.add(gameId)) { //not already present
			if (!bookMarkString.isEmpty()) {
				bookMarkString += ",";
			}
			// With 51 ids after an add, the smallest id is removed; if the new id is the smallest,
			// it is the one evicted.
			while (bookMarkSet.size()>BookMarkLimitSize) { //limit list size
				Long smallestId = 1073741824L;
				Iterator<Long> it = bookMarkSet.iterator();
				while (it.hasNext()) {
					Long amember = it.next();
					smallestId = Math.min(smallestId, amember);
				}
				// Stops the loop if removal fails, so it cannot spin forever.
				if (!bookMarkSet.remove(smallestId)) { //Remove the element with smallest value
					break;
				}
			}
			convertBookmarkSetToString();
			changedCount++;
		}
 	}

	
	
	public void removeBookMark(Long gameId) {
		if (gameId==null) return;
		if (bookMarkSet==null) {
			convertBookmarkStringToSet();
		}
		// Only an id actually present changes the string and marks the profile changed.
		if (bookMarkSet.remove(gameId)) {
			convertBookmarkSetToString();
			changedCount++;
		}
 	}

	/**
	 * Replaces every bookmark with the ids of the given games; the size limit of addBookMark is
	 * not applied here.
	 */
	public void updateBookMark(List<IHasId> gameList) {
		bookMarkSet = new HashSet<Long>(); //renew full set
		
		Iterator it = gameList.iterator();
		while (it.hasNext()) {
			IHasId game = (IHasId)it.next();
			bookMarkSet.add(game.getId());
		}
		convertBookmarkSetToString();
		changedCount++;
	}

	public void setBookMark(Long gameId, boolean on) {
		if (gameId==null) return;
		if (on) {
			addBookMark(gameId);
		} else {
			removeBookMark(gameId);
		}
	}

	public boolean isBookmarked(Long gameId) {
		if (gameId==null) {
			return false;
		} 
		if (bookMarkSet==null) {
			convertBookmarkStringToSet();
		}
		return (bookMarkSet.contains(gameId));
	}

	/**
	 * Maps each achievement to the counter it measures; wins across categories are summed, and an
	 * unmatched achievement yields 0.
	 */
	public int getUserArchievementValue(UserAchievement userArchievement) {
		int value = 0;
		switch (userArchievement) {
		case Exp: value = exp; break;
		case Donate: value = donate; break;
		case Draw: value = draw; break;
		case WinOverall: value = allwins[ScoreCategory.Free.ordinal()]+allwins[ScoreCategory.Ladder.ordinal()]+allwins[ScoreCategory.Blitz.ordinal()]; break;
		case WinBlack: value = allwinblack[ScoreCategory.Free.ordinal()]+allwinblack[ScoreCategory.Ladder.ordinal()]+allwinblack[ScoreCategory.Blitz.ordinal()]; break;
		case WinBlitz: value = allwins[ScoreCategory.Blitz.ordinal()]; break;
		case WinLadder:  value = allwins[ScoreCategory.Ladder.ordinal()]; break;
		case WinFree:  value = allwins[ScoreCategory.Free.ordinal()]; break;
		case CorrCount:  value = corrcnt; break;
		case ScoreMaxBlitz: value = allscoremax[ScoreCategory.Blitz.ordinal()]; break;
		case ScoreMaxLadder: value = allscoremax[ScoreCategory.Ladder.ordinal()]; break;
		case ScoreMaxFree: value = allscoremax[ScoreCategory.Free.ordinal()]; break;
		case MoveCount: value = movecnt; break;
		case PromotionCount: value = promotecnt; break;
		case CapCount: value = capcnt; break;
		case PawnMoveCount: value = pawnmove; break;		
		}
		return value;
	}
	

	/**
	 * True when the level earned from the current counter exceeds the level already claimed in the
	 * star bits.
	 */
	private boolean hasNewStar(UserAchievement userArchievement) {
		final int value = getUserArchievementValue(userArchievement);
		final int thestar = userArchievement.getStar(value);
		
		final long shift = userArchievement.ordinal() * 2;
		final int currentStar = ((int)(stars>>(int)shift))&0x03;
		return (currentStar < thestar);		
	}

	public boolean claimNewStar(UserAchievement userArchievement) {
		final long shift = userArchievement.ordinal() * 2;		
		final long currentStar = (stars>>(int)shift)&0x03;
		boolean isClaimed;
		if (hasNewStar(userArchievement)) {
			// Raises the level by exactly one per call, even when the counter has earned several
			// more; repeat calls claim the rest.
			final long claimedStar = currentStar + 01;
			stars &= ~(3L<<(int)shift);
			stars |= claimedStar<<(int)shift;
			//Add the bonus
			int bonusExp = userArchievement.getExpBonus((int)claimedStar);
			int bonusCoin = userArchievement.getCoinBonus((int)claimedStar);
			addExp(bonusExp);
			addCoin(bonusCoin);
			changedCount++;
			isClaimed = true;
		} else {
			int value = getUserArchievementValue(userArchievement);
			final int thestar = userArchievement.getStar(value);
			System.err.println("Error: UserProfile/claimNewStar, cannot claim, userArchievement="+userArchievement+", value="+value+", thestar="+thestar + ", currentStar="+currentStar);
			isClaimed = false;
		}
		return isClaimed;
	}

	/**
	 * Counts achievements with at least one unclaimed level, not the number of unclaimed levels.
	 */
	public int getNewArchievementCount() {
		int cnt=0;
		for (UserAchievement userArchievement:UserAchievement.values()) {
			if (hasNewStar(userArchievement)) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Copies only score and badge, leaving maxima and counters alone; indexes by the source's list
	 * size, so this list must be at least as long.
	 */
	public void copyScore(UserProfile fromUserProfile) {		
		for(int i=0; i<fromUserProfile.scores.size();i++) {
			UserScore userScore = scores.get(i);
			UserScore fromUserScore = fromUserProfile.scores.get(i);
			userScore.badge = fromUserScore.badge;
			userScore.score = fromUserScore.score;
		}
	}


	public int getClaimedStar(UserAchievement userArchievement) {
		final long shift = userArchievement.ordinal() * 2;
		return ((int)(stars>>(int)shift))&0x03;
	}

	public int getClaimbleStar(UserAchievement userArchievement) {
		final int value = getUserArchievementValue(userArchievement);
		return UserAchievement.getStar(userArchievement, value);
	}

	public void setTotalGameCount(long gameCount) {
		totalGames = gameCount;
	}
	
	/**
	 * Takes the larger of counted games and the stored total: wins 10+5+3 plus 2 draws and 4
	 * losses give 24, and a stored 30 returns 30.
	 */
	public int getTotalGameCount() {
		int totalGames = allwins[ScoreCategory.Free.ordinal()] + allwins[ScoreCategory.Ladder.ordinal()]
				+ allwins[ScoreCategory.Blitz.ordinal()] + draw + loss;
		if (this.totalGames!=null) totalGames = Math.max(this.totalGames.intValue(), totalGames);
		return totalGames;
	}
	
}
