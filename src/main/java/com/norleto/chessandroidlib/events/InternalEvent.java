/*
 * Carries an event type and an optional payload whose meaning depends on the type, for example a
 * Long for TICK_SECOND, or a Side or null for WARNING_TIMER as TimerFragment reads them.
 */
package com.norleto.chessandroidlib.events;

public class InternalEvent {
    public enum EventType {
        NONE,
        UPDATE_BOARD,
        BOARD_CHANGED_SIZE_LOCATION,
        BOARD_CHANGED_GRAPHICS,
        OPTIONS_CHANGED,
        MAKE_MOVE, MADE_MOVE,
        TAKEBACK, TOOKBACK, REFUSE_MOVE,
        DRAW_OFFERING,
        INFO_PROFILE,
        CMD,
        TICK, TICK_SECOND,
        FB_CHANGED,
        BOARD_READY,
        BK_CHANGED,
        PHOTO_SELECTED,
        MENUS_CHANGED_POS,
        GAMETIMER_CHANGED,
        GAME_STATUS_CHANGED,
        MY_JOIN,
        MSG_INFO, MSG_WARNING, MSG_ERROR,
        UPDATE_ALL_USERS, UPDATE_ALL_GAMES, UPDATE_ALL_CHATS,
        UPDATE_A_GAME, UPDATE_A_USER, UPDATE_ME, NEW_ME,
        INFO_NEW_MAIL,
        CONNECTION_STATE,
        CONTROL, CONTROL_CHANGED_SIZE,

        WARNING_TIMER,
        AUTO_FLIPBOARD,

    }
    public EventType eventType;
    /**
     * The constructor does not set this, so it stays 0 unless assigned afterwards.
     */
    public int id;

    public Object object = null;

    public InternalEvent(EventType eventType, Object object) {
        this.eventType = eventType;
        this.object = object;
    }
}
