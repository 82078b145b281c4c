/*
 * Lists clans, either from a name search sent to the server or, in Top mode, as a ranked list with
 * the search box hidden. A search sends a SEARCH command and shows the activity indicator.
 * processEvent accepts a matching clan reply only while that indicator is showing. processSearch
 * then hides the indicator, and jsonParse refills the tableData list that ClanAdaptor reads.
 * Tapping a row opens that clan's profile as an extra tab. clanListPurpose must be set before init
 * runs, because init hands it to the adapter and uses it to decide whether to build the search
 * controls.
 */
package com.norleto.chessandroidlib.popups.dialogs.clan;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.dialogs.DialogTabListView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.Iterator;

public class DialogClanSearch  extends DialogTabListView<Clan> {

    public enum ClanListPurpose {
        Search, Top
    }

    private EditText searchEditText;
    /**
     * Holds the last text sent to the server, and the same text is not sent again. It is set to
     * null on a connection change so that any text passes the check.
     */
    private String lastSearchString = "";
    protected ClanListPurpose clanListPurpose = ClanListPurpose.Search;

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.dialog_clanlist, container, false);
        // The adapter is created before super.init and given the same tableData list, so the
        // in-place edits made by jsonParse reach it.
        mainAdapter = new ClanAdaptor(mainView.getContext(), tableData, clanListPurpose);
        super.init(inflater, container, savedInstanceState);

        if (clanListPurpose == ClanListPurpose.Search) {
            Button btn = (Button)mainView.findViewById(R.id.searchBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSearch();
                }
            });
            this.searchEditText = (EditText)mainView.findViewById(R.id.searchEditText);
            this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        doSearch();
                        handled = true;
                    }
                    return handled;
                }
            });

            Button clearBtn = (Button)mainView.findViewById(R.id.searchClearBtn);
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.setText("");
                }
            });
        }
        else {
            mainView.findViewById(R.id.searchBoxLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public String getName() {
        return BasicActivity.getResourceString(R.string.search);
    }

    private void doSearch() {
        String searchString = this.searchEditText.getText().toString().trim();
        BasicActivity.hideKeyboard();
        // Example: typing "  abc " sends "abc"; pressing search again with the same text, or with
        // only spaces, sends nothing.
        if (searchString.isEmpty() || searchString.equals(lastSearchString)) return;
        if (!ChessMng.getInstance().isConnected()) return;

        showActivityIndicatorView(true);

        // The text is recorded only once the request is actually sent, so a search skipped while
        // offline can be retried.
        lastSearchString = searchString;

        Cmd cmd = new Cmd(CmdType.SEARCH);
        cmd.add("prp", "cln");
        cmd.add("dt", searchString);
        ChessMng.getInstance().sendToServer(cmd);
    }

    @Override
    public boolean processEvent(InternalEvent ev) {
        switch (ev.eventType) {
            case CMD:
                // Replies that arrive after the indicator was hidden, such as after a connection
                // change, are ignored.
                if (indicatorShowing) {
                    Cmd cmd = (Cmd)ev.object;
                    if (cmd != null && cmd.cmdType == CmdType.SEARCH && "cln".equals(cmd.get("prp"))) {
                        processSearch(cmd);
                    }
                }
                break;
            case CONNECTION_STATE:
                // stop waiting for a search result when the connection state changes; the same
                // text may then be searched again
                this.showActivityIndicatorView(false);
                lastSearchString = null;
                break;
            default:
                break;
        }
        // Returns true for every event type.
        return true;
    }

    private void processSearch(Cmd cmd) {
        this.showActivityIndicatorView(false);
        Object json = cmd.get("dt");
        if (json != null) {
            jsonParse(json);
        }
    }

    private boolean jsonParse(Object json) {
        // The list is cleared before parsing, so an empty array shows an empty list. Entries for
        // which Clan.jsonParse returns false are dropped.
        tableData.clear();
        JSONArray jArray = (JSONArray)json;

        if (jArray != null) {
            Iterator<JSONObject> ite = jArray.iterator();
            while (ite.hasNext() ) {
                Clan thisClan = new Clan();

                if (thisClan.jsonParse(ite.next())) {
                    tableData.add(thisClan);
                }
            }
        }

        updateListView();
        return true;
    }

    @Override
    protected void mainListItemClick(AdapterView<?> parent, View view, int position,
                                     long id) {
        Log.v("CLAN_DEBUG", "DialogClanSearch, mainListItemClick, position=" + position + ", tableData sz=" + this.tableData.size());

        // Guards against a stale position after tableData was refilled.
        if (position < 0 || position >= this.tableData.size()) return;

        Clan clan = this.tableData.get(position);
        // The clicked Clan object itself is handed to the profile dialog.
        DialogClanProfile dialog = new DialogClanProfile(clan);
        DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialog);
    }
}
