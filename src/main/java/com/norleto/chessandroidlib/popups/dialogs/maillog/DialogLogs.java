/*
 * Shows a list of past games for one of four sources (the player's own games, bookmarks, top games
 * or the games of the table now open) and opens a board tab when a row is tapped. The source
 * chosen in the constructor sets the id of the query item, and extractData turns each JSON reply
 * into PlayLog rows for the shared tableData list that LogAdaptor draws. For TOP, two segmented
 * radio groups pick a ranking and a period. Each of the six pairs keeps its own cached list, so
 * only a pair never loaded yet sends a new query.
 */
package com.norleto.chessandroidlib.popups.dialogs.maillog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velberel.element.common.Cmd;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameTimer;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogUserList;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DialogLogs extends DialogBaseInfo<DialogBaseInfo.PlayLog> {

    public enum LogType { MY_GAMES, BOOKMARKS, TOP, CURRENT_TABLE_GAMES }

    /**
     * Fixed ids that stand in for a query target when no user or game id applies: BOOKMARKS uses
     * the first, and TOP uses the second plus a cache slot index.
     */
    public static final long SpecialId_BookMark = 1123456789L;
    public static final long SpecialId_Like = 1326263453L;
    private enum LogTopBy { Trophy, Likes }
    private enum LogPeriod { Last30days, AllTime, Recently }
    private static final int[] topByRadioBtnIds = { R.id.button00, R.id.button01 };
    private static final int[] periodRadioBtnIds = { R.id.pdbutton10, R.id.pdbutton11, R.id.pdbutton12 };
    /**
     * One cached result list per ranking/period pair, indexed by logTopBy.ordinal() * 3 +
     * logPeriod.ordinal(). Only slots 0 to 5 can be reached that way. A null slot means that pair
     * has not been loaded yet.
     */
    private Object[] storeTopDataList = new Object[9];
    protected DialogUserList.UserListPurpose userListPurpose = DialogUserList.UserListPurpose.ClanMember;

    private LogTopBy logTopBy = LogTopBy.Trophy;
    private LogPeriod logPeriod = LogPeriod.Last30days;
    private LogType logType;

    public DialogLogs(LogType lt) {
        super(createPlayLog(lt));
        logType = lt;
    }

    /**
     * MY_GAMES and CURRENT_TABLE_GAMES take their id from the signed-in user or the open game; if
     * that is null, the PlayLog is returned with neither id nor obj set. TOP starts at
     * SpecialId_Like + 0, the slot for Trophy with Last30days, which matches the default
     * selection.
     */
    private static PlayLog createPlayLog(LogType lt)
    {
        PlayLog playLog = new PlayLog();
        switch(lt) {
            case MY_GAMES:
                if (AndroidGameMng.getInstance().me != null) {
                    playLog.setId(AndroidGameMng.getInstance().me.getId());
                    playLog.obj = AndroidGameMng.getInstance().me;
                }
                break;
            case BOOKMARKS:
                playLog.setId(SpecialId_BookMark);
                playLog.obj = null;
                break;
            case TOP:
                playLog.setId(SpecialId_Like + 0);
                playLog.obj = null;
                break;
            case CURRENT_TABLE_GAMES:
                if (AndroidGameMng.getInstance().openingGame != null) {
                    playLog.setId(AndroidGameMng.getInstance().openingGame.getId());
                    playLog.obj = AndroidGameMng.getInstance().openingGame;
                }
                break;
        }
        return playLog;
    }

    @Override
    public String getName() {
        // A table-games log shows the open game's name. Every other case shows a resource string,
        // and a table-games log with no open game falls back to R.string.log.
        return logType==LogType.CURRENT_TABLE_GAMES && AndroidGameMng.getInstance().openingGame != null ?
            AndroidGameMng.getInstance().openingGame.getName() :
            BasicActivity.getResourceString(
                logType == LogType.BOOKMARKS ? R.string.bookmarks : (
                logType == LogType.TOP ? R.string.top_games : (
                logType == LogType.MY_GAMES ? R.string.my_log : R.string.log)));
    }

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and the adapter are both assigned before super.init is called.
        mainView = inflater.inflate(R.layout.dialog_loglist, container, false);

        mainAdapter = new LogAdaptor(mainView.getContext(), tableData);

        super.init(inflater, container, savedInstanceState);

        setupRadioButtons();
    }

    private void setupRadioButtons() {
        // Only TOP shows the ranking and period controls. Every other log type hides them and
        // attaches no listeners.
        if (logType != LogType.TOP) {
            mainView.findViewById(R.id.topGameFixedLayout).setVisibility(View.GONE);
            return;
        }

        // Each enum's ordinal indexes its radio-button id array. The buttons are checked before
        // the listeners are attached, so setting the start state does not run a search.
        RadioButton rb = (RadioButton)mainView.findViewById(topByRadioBtnIds[logTopBy.ordinal()]);
        rb.setChecked(true);

        rb = (RadioButton)mainView.findViewById(periodRadioBtnIds[logPeriod.ordinal()]);
        rb.setChecked(true);

        final SegmentedGroup topBySegmented = (SegmentedGroup)mainView.findViewById(R.id.topBySegmented);
        topBySegmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is read from the group and matched against each enum value.
                // Choosing the pair already shown does nothing, and an id that matches no entry
                // leaves the selection as it was.
                int radioBtnId = topBySegmented.getCheckedRadioButtonId();
                for (LogTopBy ltb : LogTopBy.values()) {
                    if (topByRadioBtnIds[ltb.ordinal()] == radioBtnId) {
                        if (logTopBy != ltb) {
                            logTopBy = ltb;
                            doTopSearch();
                        }
                        break;
                    }
                }
            }
        });

        final SegmentedGroup periodSegmented = (SegmentedGroup)mainView.findViewById(R.id.periodSegmented);
        periodSegmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioBtnId = periodSegmented.getCheckedRadioButtonId();
                for (LogPeriod lp : LogPeriod.values()) {
                    if (periodRadioBtnIds[lp.ordinal()] == radioBtnId) {
                        if (logPeriod != lp) {
                            logPeriod = lp;
                            doTopSearch();
                        }
                        break;
                    }
                }
            }
        });
    }

    private void doTopSearch()
    {
        // Example: Likes (ordinal 1) with Recently (ordinal 2) gives 1 * 3 + 2 = 5, so the query
        // id becomes SpecialId_Like + 5, and extractData checks for that same id.
        int storeIndex = logTopBy.ordinal() * LogPeriod.values().length + logPeriod.ordinal();
        tableData = (List<PlayLog>)storeTopDataList[storeIndex];
        if (tableData != null) {
            ((LogAdaptor) mainAdapter).setTableData(tableData);
            updateListView();
        }
        else {
            // On a cache miss, a fresh empty list is shown at once, so the old selection's rows
            // disappear while the query is pending. That list is also the one extractData fills
            // and caches.
            tableData = new ArrayList<PlayLog>();
            ((LogAdaptor)mainAdapter).setTableData(tableData);
            mainAdapter.notifyDataSetChanged();

            obj.setId(SpecialId_Like + storeIndex);
            doQuery();
        }
    }

    @Override
    protected void addHeaderView(LayoutInflater inflater) {
    }

    @Override
    public boolean extractData(Object jsonObject) {
        // A null reply or one that is not a JSON array is rejected without touching the list.
        if (jsonObject == null || !(jsonObject instanceof JSONArray)) return false;

        // A late TOP reply for another selection than the one shown now is dropped; that selection
        // asks again when chosen.
        int storeIndex = logTopBy.ordinal() * LogPeriod.values().length + logPeriod.ordinal();
        if (logType == LogType.TOP && obj.getId() != SpecialId_Like + storeIndex) return false;

        // The reply replaces the rows rather than adding to them. For TOP, this list object is the
        // one stored in the cache slot.
        tableData.clear();

        JSONArray ja = (JSONArray)jsonObject;
        for(Object extractCandidate: ja)
        {
            JSONObject dict = (JSONObject)extractCandidate;
            if (dict == null) continue;

            PlayLog playlog = new PlayLog();

            // Entries without a game id "i" are skipped, so the row count can be smaller than the
            // array length.
            Long id = (Long)dict.get("i");
            if (id == null) continue;
            playlog.setId(id);

            String usersString = (String)dict.get("usrs");
            if (usersString != null) {
                JSONObject userDict = Cmd.JSONParseDictionary(usersString);
                playlog.whiteUser = ClientUser.jsonParseData((JSONObject) userDict.get("w"));
                playlog.blackUser = ClientUser.jsonParseData((JSONObject) userDict.get("b"));
            }

            // Missing numeric fields become 0, so a row with no "gtr" still gets GameTimer.get(0)
            // rather than null.
            Long val = (Long) dict.get("gtr");
            playlog.gametimer = GameTimer.get(val != null ? val.intValue() : 0);

            val = (Long) dict.get("tln");
            playlog.timelen = val != null ? val.intValue() : 0;

            val = (Long) dict.get("len");
            playlog.movelen = val != null ? val.intValue() : 0;

            val = (Long) dict.get("lkc");
            playlog.likeCount = val != null ? val.intValue() : 0;
            // The game counts as liked only when "lk" is exactly the string "yes".
            playlog.liked = "yes".equals(dict.get("lk"));

            playlog.date = (String) dict.get("tm");

            val = (Long) dict.get("rs");
            // If "rs" is absent, result keeps whatever value a new PlayLog has.
            if (val != null) playlog.result = GameResult.get(val).getName();

            tableData.add(playlog);
        }

        if (logType == LogType.TOP) {
            // The list object itself is cached, so returning to this pair later shows it again
            // without a new query.
            storeTopDataList[storeIndex] = tableData;
        }

        updateListView();
        return true;
    }

    @Override
    protected void mainListItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.v("TONY", "DialogLogs, mainListItemClick, position=" + position + ", tableData sz=" + tableData.size());

        // Taps outside the current rows, such as on a header or footer, are ignored.
        if (position < 0 || position >= tableData.size()) return;

        PlayLog selectedItem = tableData.get(position);

        // The board tab is created from the game id alone and added next to this one as an extra
        // tab.
        DialogBoard dialogBoard = new DialogBoard(selectedItem.getId());
        DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialogBoard);
    }
}
