/*
 * Lists the message commands, each with the short name sent under Cmd.KEY_CMD, and builds a
 * name-to-constant map once when the enum loads so that Cmd can resolve received names.
 */
package com.velberel.element.common;

import java.util.HashMap;
import java.util.Map;

public enum CmdType {

  HELLO ("he"),
  MSG ("ms"),
  LOGIN ("lo"),
  QUIT ("qu") ,
  JOIN ("jo"),
  LEAVE ("le"),
  MOVE ("mv"),
  SET ("set"),
  INITDATA ("ini"),
  INFO ("info"),
  PING ("pi"),
  PONG ("po"),
  ERROR ("err"),
  UPDATE ("ud"),
  CREATE("crt"),
  SEARCH("se"),
  REQUEST("req"),
  PURCHASE ("pc"),
  TERMINATE ("ter"),
  SERVERMSG ("sm"),
  PROMOTE ("pt"),
  ADMIN ("adm"),

  ;

    private String                      name;
    public static Map<String,CmdType> map    = new HashMap<String,CmdType>();
    static {
        CmdType list[] = values();
        for (CmdType type : list) {
          // With assertions enabled, a second constant reusing a short name stops class loading
          // instead of silently replacing the first.
          assert( map.containsKey( type.getName() ) == false );
          map.put( type.getName(), type );
        }
    }

    private CmdType (String name) {
        this.name = name;
    }

    /**
     * Null or unknown names give null: get("jo") is JOIN, get("xx") is null.
     */
    public static CmdType get ( String name ) {
      return name == null ? null : map.get(name);
    }

    public String getName () {
        return this.name;
    }

} // Enum
