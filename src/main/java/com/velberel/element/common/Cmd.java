/*
 * Wraps one protocol message as a JSON map of short keys to values. Each new instance takes the
 * next number from a shared static counter as its cid and stores it under KEY_CID. setCmdType
 * records the command twice: in the CmdType field and as its short name under KEY_CMD. Callers
 * fill in further entries with add, and compile turns the map into one newline-terminated line and
 * records its length. parse runs the reverse path from received text and keeps that text's length;
 * isValid needs a resolved command type.
 */
package com.velberel.element.common;

import com.velberel.interfaces.IIsValid;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Cmd implements IIsValid {

  /**
   * Short field names used as keys in the message map; add, get, parse and CoreObject read and
   * write entries by these exact strings, so changing a value changes what every reader finds.
   */
  public static final String KEY_CMD             = "cmd";
  public static final String KEY_REASON          = "rsn";
  public static final String KEY_NAME            = "n";
  public static final String KEY_DESCRIPTION     = "des";
  public static final String KEY_VERSION         = "ver";
  public static final String KEY_DEVICE          = "dv";
  public static final String KEY_ID_TABLE        = "it";
  public static final String KEY_ID_CHAT         = "ch";
  public static final String KEY_ID              = "i";
  public static final String KEY_USER            = "r";
  public static final String KEY_YOU             = "u";
  public static final String KEY_ID_FB           = "fbi";
  public static final String KEY_NAME_FB_FIRST   = "fbf";
  public static final String KEY_NAME_FB_LAST    = "fbl";
  public static final String KEY_USER_BLACK      = "b";
  public static final String KEY_USER_WHITE      = "w";
  public static final String KEY_TABLE           = "t";
  public static final String KEY_MSG             = "m";
  public static final String KEY_PLAYING_SIDE    = "s";
  public static final String KEY_RESULT          = "rs";
  public static final String KEY_SCORE           = "sco";
  public static final String KEY_WHITE_GAINED_CUP= "wgc";
  public static final String KEY_CHATROLE        = "cr";
  public static final String KEY_CLANROLE        = "crl";
  public static final String KEY_CID             = "ci";
  public static final String KEY_SIDE            = "sd";
  public static final String KEY_TIME            = "tm";
  public static final String KEY_FEN             = "fen";
  public static final String KEY_GCID            = "gcid";
  public static final String KEY_POINT           = "pt";
  public static final String KEY_ROOM            = "rm";
  public static final String KEY_MOVE_MAKE       = "mv";
  public static final String KEY_MOVE_TAKEBACK   = "mb";
  public static final String KEY_MOVE_DRAW       = "mdw";
  public static final String KEY_MOVE_REFUSED    = "mr";
  public static final String KEY_MOVE_RESIGN     = "mrs";
  public static final String KEY_MOVE_LEAVE      = "mle";
  public static final String KEY_MOVE_XCHG       = "xchg";
  public static final String KEY_MOVE_ADDTIME    = "mat";
  public static final String KEY_TIMELEN         = "tln";
  public static final String KEY_TIME_LEFT       = "tl";
  public static final String KEY_GAMETIMER       = "gtr";
  public static final String KEY_GAMERATE        = "grt";
  public static final String KEY_GAMEAVAIGAINS   = "gag";
  public static final String KEY_INACTIVE        = "iat";
  public static final String KEY_SLOW            = "slw";
  public static final String KEY_SHARE           = "shr";
  public static final String KEY_DATA            = "dt";
  public static final String KEY_LEN             = "len";
  public static final String KEY_SERVERTIME      = "seti";
  public static final String KEY_PING            = "pi";
  public static final String KEY_PONG            = "po";
  public static final String KEY_FIGHT           = "fi";
  public static final String KEY_JOINTYPE        = "jot";
  public static final String KEY_ID_CLAN         = "c";
  public static final String KEY_CLAN            = "cln";
  public static final String KEY_NOTIFIED_SLOW_GAMES = "notig";

  // Profile, Property
  public static final String KEY_PROPERTY        = "prp";
  public static final String KEY_SUBPROPERTY     = "sprp";

  public static final String KEY_PRICES          = "prc";
  public static final String KEY_PROFILE_USER    = "pfu";
  public static final String KEY_PROFILE_SCORE   = "scr";
  public static final String KEY_PROFILE_SCORE_MAX = "mx";
  public static final String KEY_PROFILE_STARS   = "star";
  public static final String KEY_PROFILE_CLAN    = "pfc";
  public static final String KEY_PROFILE_WIN     = "pfw";
  public static final String KEY_PROFILE_WIN_BLACK   = "pfwb";
  public static final String KEY_PROFILE_LOSS    = "pfl";
  public static final String KEY_PROFILE_DRAW    = "pfd";
  public static final String KEY_PROFILE_PLAYTIME= "pft";
  public static final String KEY_PROFILE_DONATE  = "pfn";
  public static final String KEY_PROFILE_RECEIVE = "pfr";
  public static final String KEY_PROFILE_SESS_WIN= "pfsw";
  public static final String KEY_PROFILE_SESS_LOSS= "prsl";
  public static final String KEY_PROFILE_SESS_DRAW= "prsd";
  public static final String KEY_PROFILE_SESS_DONATE= "pfsn";
  public static final String KEY_PROFILE_SESS_RECEIVE= "pfsr";
  public static final String KEY_PROFILE_WIN_DONATION= "wd";
  public static final String KEY_PROFILE_WIN_DONATION_SESSION= "wds";
  public static final String KEY_PROFILE_MOVE    = "pfm";

  public static final String KEY_PROFILE_COUNT_CAP     = "cnta";
  public static final String KEY_PROFILE_COUNT_CORR    = "cntc";
  public static final String KEY_PROFILE_COUNT_PAWNMOVE= "cntw";
  public static final String KEY_PROFILE_COUNT_PROMOTE = "cntp";

  public static final String KEY_LADDER          = "lad";

  // Authentication
  public static final String KEY_DEVICE_TYPE     = "dvt";
  public static final String KEY_SECRET          = "scr";

  public static final String KEY_PUSHTOKEN_IOS   = "pshi";
  public static final String KEY_PUSHTOKEN_GOOGLE= "pshg";

  // Friend
  public static final String KEY_FRIEND          = "frd";

  public static final String KEY_ID_OTHERUSER    = "o";
  public static final String KEY_STATUS          = "st";

  public static final String KEY_CHAT            =  "chat";
  public static final String KEY_CHAT_LIST       =  "cl";
  public static final String KEY_MAIL            =  "ml";
  public static final String KEY_ALL_CHATS       = "chs";
  public static final String KEY_ALL_MOVES       = "mvs";
  public static final String KEY_ALL_USERS       = "usrs";
  public static final String KEY_ALL_TABLES      = "tbs";
  public static final String KEY_MODERATOR       = "mod";

  public static final String KEY_LOG             = "log";
  public static final String KEY_LOGTABLE        = "logtb";
  public static final String KEY_LIST            = "lis";
  public static final String KEY_LIKE            = "lk";
  public static final String KEY_LIKE_COUNT      = "lkc";
  public static final String KEY_COIN            = "coi";
  public static final String KEY_COIN_PAY        = "cpa";
  public static final String KEY_COIN_PAY_WITH_DONATION = "cpd";
  public static final String KEY_COIN_BONUS      = "cob";
  public static final String KEY_COIN_DONATE     = "cdn";
  public static final String KEY_COIN_DONATORS   = "cds";
  public static final String KEY_COIN_RECEIVED   = "crv";
  public static final String KEY_CHANGED_COIN    = "chco";
  public static final String KEY_CHANGED_SCORE   = "chsc";
  public static final String KEY_CHANGED_EXPERIENCE  = "chex";

  public static final String KEY_SESS_TIME_LEFT  = "sstl";
  public static final String KEY_SESS_DONATED    = "ssd";
  public static final String KEY_SESS_RECEIVED   = "ssr";

  public static final String KEY_EXPERIENCE      = "ex";
  public static final String KEY_NEW_ARCHIEVEMENT= "arc";
  public static final String KEY_BADGE           = "bad";
  public static final String KEY_SCORE_ALL       = "asc";
  public static final String KEY_TROPHY0         = "trp0";
  public static final String KEY_TROPHY1         = "trp1";
  public static final String KEY_TOP             = "top";

  public static final String KEY_RESET           = "rst";
  public static final String KEY_COOLDOWNS       = "cod";
  public static final String KEY_COOLDOWN_FIGHT  = "codf";
  public static final String KEY_COOLDOWN_MAIL   = "codm";
  public static final String KEY_COOLDOWN_GAME   = "codg";
  public static final String KEY_COOLDOWN_JOINCLAN = "codj";
  public static final String KEY_COOLDOWN_REQ_COINS= "codc";
  public static final String KEY_REFUSE_CMD      = "nocmd";
  public static final String KEY_AVAILABLE       = "ava";
  public static final String KEY_INSIDE_TABLE    = "in";     // player inside table or not

  public static final String KEY_BOOKMARK        = "bmk";

  public static final String KEY_OTHER           = "oth";
  public static final String KEY_BOARD           = "brd";
  public static final String KEY_REPORT          = "rp";
  public static final String KEY_COUNT           = "cnt";

  public static final String KEY_NO              = "no";
  public static final String KEY_YES             = "yes";
  public static final String KEY_ROLE            = "rl";
  public static final String KEY_LOCATION        = "loc";
  public static final String KEY_INVITE          = "ivt";

  public static final String KEY_CLAIM           = "clm";
  public static final String KEY_CANCEL          = "canc";

  public static final String KEY_SIZE            = "sz";


  /**
   * Shared by every instance: each constructor call, including the one parse makes before
   * overwriting its cid, takes the next value, so cids run 0, 1, 2 in creation order.
   */
  private static long autocid = 0;

  //Properties
  public CmdType  cmdType;

  // Json
  JSONObject jsonObject = new JSONObject ();
  /**
   * Message number; parse replaces the counter value with the one read from KEY_CID, so a parsed
   * message carries the sender's number.
   */
  public long        cid = 0;
  /**
   * Character count of the last text this message was parsed from or compiled to, newline
   * included; zero until either happens.
   */
  private int datalen = 0;


  //////////////////////////////////////////////////////////////
  // Connstructor
  public Cmd () {
    // Post-increment: the first message gets 0 and the counter moves to 1; the cid is also written
    // into the map so it travels with the message.
    this.cid = autocid++;
    this.jsonObject.put( KEY_CID, cid );
  }

  public CmdType getCmdType() {
    return this.cmdType;
  }

  public Cmd (CmdType cmdType) {
    this ();
    setCmdType (cmdType);
  }

  /**
   * A null userId is rejected by add, which leaves the message without KEY_ID.
   */
  public Cmd (CmdType cmdType, Long userId) {
    this ();
    setCmdType (cmdType);
    add ( KEY_ID, userId );
  }


  /**
   * Keeps the field and the KEY_CMD entry in step; cmdType must not be null, since getName is
   * called on it.
   */
  public void setCmdType(CmdType cmdType) {
    this.cmdType = cmdType;
    jsonObject.put( KEY_CMD, cmdType.getName() );
  }

  /**
   * Returns false and stores nothing when the key is null or empty or the value is null. A KEY_CMD
   * value must be a String and is resolved to reset cmdType: add(KEY_CMD, "jo") sets JOIN and
   * returns true, while add(KEY_CMD, "zz") still stores "zz" but leaves cmdType null, returns
   * false and makes isValid false.
   */
  public boolean add (String key, Object obj) {
    boolean ok = true;

    if ( key == null || key.isEmpty() ||  obj == null ) ok = false;
    else {
      jsonObject.put (key, obj);
      if ( key.equals(KEY_CMD) ) {
        String cmd = (String) obj;
        this.cmdType = CmdType.get ( cmd);
        if ( this.cmdType == null ) {
          ok = false;
        }
      }
    }

    return ok;
  }

  public void remove (String key) {
    jsonObject.remove ( key );
  }


  /**
   * Returns the stored value, or null when the key is absent; json-simple parses whole numbers as
   * Long, and parse's cast of KEY_CID relies on that.
   */
  public Object get ( String key ) {
    return jsonObject.get (key);
  }


  /**
   * Returns null, after printing an error line, when the text is not valid JSON or its KEY_CMD
   * entry is missing or not a known command name. On success the parsed map replaces the one the
   * constructor built, so only the received entries remain; cid and datalen come from the text.
   */
  static public Cmd parse ( String jsonString ) {
    try {
      JSONParser parser = new JSONParser();
      JSONObject jsonObject = (JSONObject) parser.parse (jsonString);
      if ( jsonObject != null ) {
        String name = (String) jsonObject.get( KEY_CMD );
        CmdType cmdType = CmdType.get( name );


        if ( cmdType != null ) {
          Cmd cmd = new Cmd ();
          cmd.cid = (Long) jsonObject.get( KEY_CID );
          // Length of the received text as given, before any re-serialisation.
          cmd.setDatalen(jsonString.length());
          cmd.jsonObject = jsonObject;
          // Runs after the map swap so it acts on the parsed map; it rewrites the same name under
          // KEY_CMD.
          cmd.setCmdType(cmdType);
          return cmd;
        }
      }


    } catch (ParseException e) {
      e.printStackTrace();
    }

    System.err.println("Error: Cannot parse cmdString="+jsonString);

    return null;
  }

  /**
   * Appends a newline so each message is one line; datalen counts it, so a map holding only
   * {"ci":0} compiles to 9 characters. Entry order follows the map's hash iteration, not insertion
   * order.
   */
  public String compile() {
    String str = jsonObject.toJSONString() +"\n";
    setDatalen(str.length() );
    return str;
  }

  /**
   * Goes through compile, so printing a message also overwrites datalen.
   */
  public String toString () {
    return compile();
  }

  @Override
  public boolean isValid() {
    // Needs a resolved command type and at least one entry; an unknown name given to add under
    // KEY_CMD fails the first test.
    return (cmdType != null && jsonObject.size() > 0 );
  }

  public int getDatalen() {
    return datalen;
  }

  public void setDatalen(int datalen) {
    this.datalen = datalen;
  }

  /**
   * Parses JSON object text without requiring a command key; on a syntax error it prints the stack
   * trace and returns null.
   */
  static public JSONObject JSONParseDictionary (String jsonString) {
    JSONObject jsonObject = null;
    try {
      JSONParser parser = new JSONParser();
      jsonObject = (JSONObject) parser.parse (jsonString);

    } catch (ParseException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

} // class Cmd
