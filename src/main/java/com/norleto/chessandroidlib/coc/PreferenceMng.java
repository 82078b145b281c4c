/*
 * Keeps typed settings in the Activity's default SharedPreferences. Each PrefKey constant holds a
 * storage key, a PrefDataType and a default, and save and get switch on that type to pick the
 * matching typed put or get call. Each constructor call stores itself as the static instance, so
 * getInstance returns null until one is built and then the latest one. Values passed in and
 * defaults must be the boxed class that matches the key's type.
 */
package com.norleto.chessandroidlib.coc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceMng {

    /**
     * Set only by the constructor; a newer object replaces an older one here.
     */
    private static PreferenceMng instance;
    private final Activity activity;

    public static PreferenceMng getInstance() {
        return instance;
    }

    /**
     * The activity is the context for every preference lookup, so this object keeps it for its
     * whole life.
     */
    public PreferenceMng(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public enum PrefDataType {
        PrefBool,
        PrefString,
        PrefInt,
        PrefLong,
        PrefFloat
    };

    /**
     * get casts each default to its type's boxed class, so a default must match, e.g. 2 autoboxes
     * to Integer for PrefInt and -1L to Long for PrefLong. The 0xff... color literals compile as
     * negative ints, so they fit PrefInt.
     */
    public enum PrefKey {
        LOGIN_CODE("LoginCode", PrefDataType.PrefString, null),
        SOUND("Sound", PrefDataType.PrefBool, true),
        CONTROL_BELLOW("Bellow", PrefDataType.PrefBool, true),
        NOTATION("Notation", PrefDataType.PrefBool, true),
        MARKMOVE("MarkMove", PrefDataType.PrefInt, 2),
        INVITE("Invite", PrefDataType.PrefBool, true),
        COORD("Coord", PrefDataType.PrefBool, true),
        MOVETARGET("Target", PrefDataType.PrefBool, true),
        STYLE_PIECE_BK("PieceBk", PrefDataType.PrefInt, 0),
        STYLE_PIECE("Piece", PrefDataType.PrefInt, 0),
        STYLE_CELL("Cell", PrefDataType.PrefInt, 0),
        STYLE_BK("Bk", PrefDataType.PrefInt, 1),
        STYLE_BK_COLOR("BkColor", PrefDataType.PrefInt, 0xff444444),
        STYLE_CELL_LIGHT("CellColorLight", PrefDataType.PrefInt, 0xff444444),
        STYLE_CELL_DARK("CellColorDark", PrefDataType.PrefInt, 0xffffffff),
        STYLE_PIECE_BK_COLOR("PieceBkColor", PrefDataType.PrefInt, 0xffcccccc),
        LAST_CHAT_ID("LastChatId", PrefDataType.PrefLong, -1L),
        LAST_MAIL_ID("LastMailId", PrefDataType.PrefLong, -1L),
        MYIMAGE("MyImage", PrefDataType.PrefString, ""),
        GCM_KEY("GcmKey", PrefDataType.PrefString, null),
        GGP_KEY("GoogleGamePlayIdKey", PrefDataType.PrefString, null),
        CLAN_JOIN_MSG_KEY("ClanMsgKey", PrefDataType.PrefString, null),
        REQUEST_COIN_MSG_KEY("RegCoinMsgKey", PrefDataType.PrefString, null),
        PURCHASE_DATA("purchasestring", PrefDataType.PrefString, null),
        PURCHASE_BOUGHT_COINS("purchasecoins", PrefDataType.PrefInt, 0);
        private String key;
        private Object defaultValue;
        private PrefDataType type;

        public PrefDataType getType() {
            return type;
        }

        /**
         * Enum constants are shared across the process, so changing type or key here moves every
         * caller's reads and writes. A type that no longer matches the default breaks the cast in
         * get.
         */
        public void setType(PrefDataType type) {
            this.type = type;
        }

        public void setKey(String key) {
            this.key = key;
        }

        PrefKey(final String key, final PrefDataType type, final Object defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    };

    /**
     * A val of the wrong boxed class throws ClassCastException. A null val for a bool, int, long
     * or float key throws NullPointerException on unboxing.
     */
    public void save(PrefKey key, Object val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        switch (key.getType()) {
            case PrefBool: {
                editor.putBoolean(key.getKey(), (Boolean) val);
                break;
            }
            case PrefString: {
                editor.putString(key.getKey(), (String) val);
                break;
            }
            case PrefInt: {
                editor.putInt(key.getKey(), (Integer) val);
                break;
            }
            case PrefLong: {
                editor.putLong(key.getKey(), (Long) val);
                break;
            }
            case PrefFloat: {
                editor.putFloat(key.getKey(), (Float) val);
                break;
            }
        }
        // apply returns at once and writes to disk in the background, so a failed write is not
        // reported here.
        editor.apply();
    }

    /**
     * Returns the stored value, or the key's default when none is stored. If a value of another
     * type is stored under the same key, the typed getter throws ClassCastException.
     */
    public Object get(PrefKey key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Object result = null;
        switch (key.getType()) {
            case PrefBool: {
                result = prefs.getBoolean(key.getKey(), (Boolean)key.getDefaultValue());
                break;
            }
            case PrefString: {
                result = prefs.getString(key.getKey(), (String)key.getDefaultValue());
                break;
            }
            case PrefInt: {
                result = prefs.getInt(key.getKey(), (Integer)key.getDefaultValue());
                break;
            }
            case PrefLong: {
                result = prefs.getLong(key.getKey(), (Long)key.getDefaultValue());
                break;
            }
            case PrefFloat: {
                result = prefs.getFloat(key.getKey(), (Float)key.getDefaultValue());
                break;
            }
        }

        // Null only for a string key, e.g. LOGIN_CODE, when nothing is stored and its default is
        // null.
        return result;
    }

}
