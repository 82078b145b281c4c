/*
 * Enumerates server notices, each with a numeric id and display text, and resolves them by id or
 * by text.
 */
package com.velberel.element.common;

import com.velberel.interfaces.IHasId;

import java.util.HashMap;
import java.util.Map;

public enum ServerMsg implements IHasId {

  NONE (0L, "None"),
  OLDVERSION(1L, "Old version"),
  SESSOVER (2L, "Session too long"),
  BANNED(3L, "Banned"),
  MAINTENENANCEBREAK(4L, "Maintenance Break"),
  SCOREGAP(5L, "Score gap large"),
  USERDISCONNECTED(6L, "An user disconnected"),
  USERRECONNECTED(7L, "An user reconnected"),
  EXCEEDSLOWGAMELIMIT(8L, "Exceed limit for playing slow games"),
  TIMERCHANGED(9L, "Timer changed"),
  OTHERUSERLOGINNING(10L, "Other user is loginning"),
  USERADDEDTIME(11L, "User added time"),
  USERTOOKBACK(12L, "User took back"),
  NOTABLEFORINVITING(13L, "No table for inviting"),
  CLANJOINED(14L, "Joined a clan"),
  CLANREJECTED(15L, "Rejected to join a clan"),
  CANNOTREQUESTCOIN(16L, "Cannot request coins"),
  CANNOTREQUESTJOIN(17L, "Cannot request joining"),
  CANNOTREQUESTSHARINGGAME(18L, "Cannot share the game"),
  CHEATING(19L, "Result abusing detected. You cannot play against that player for 12h"),
  COOLDOWNENTERINGAGAME(20L, "Wait for a bit"),
  CANNOTMAIL(21L, "Cannot create new mail within 12h"),
  LEFTLADDERGAME(22L, "One player left the game"),
  BANTALKING(23L, "Ban Talking"),
  BANLOGGINING(24L, "Ban Loggining"),
  GUESTLIMITED(25L, "Guest account has been limited to do that action"),
  ;

  /**
   * Keyed by display text and filled once when the enum loads.
   */
  private static Map<String, ServerMsg> map = new HashMap<String, ServerMsg>();
  static {
    ServerMsg list[] = values();
    for (ServerMsg state : list) {
      map.put (state.getName(), state);
    }
  }


  private Long id;
  private String name;


  private ServerMsg( Long id, String name ) {
    setId( id);
    setName( name);
  }

  public static ServerMsg get ( final int id ) {
    // Treats the id as a position in declaration order, bounded by the number of map entries; this
    // works because the ids run 0 to 25 in order, so get(3) is BANNED and get(26) is null.
    return ( id < 0 || id >= map.size() ) ? null :  values()[id];
  }

  public static ServerMsg get ( final Long id ) {
    // Narrows the Long with intValue before the same position lookup; null gives null.
    return (id==null) ? null : get (id.intValue());
  }


  /**
   * Looks up by display text, so "Banned" gives BANNED; as an instance method it needs a constant
   * to be called on.
   */
  public ServerMsg get ( String name ) {
    return name == null ? null : map.get(name);
  }


  @Override
  public void setId(Long id) {
    this.id = id;
  }


  @Override
  public Long getId() {
    return id;
  }


  @Override
  public String getName() {
    return name;
  }


  @Override
  public void setName(String name) {
    this.name = name;

  }
  public String toString () {
    // Prints id and text, for example 3-Banned.
    return id + "-" + name;
  }

}
