/*
 * Shows a list of users in one of two modes. In the first, the list is a clan's members under a
 * clan profile header with join, leave, edit and mail buttons. In the second, it is a top-player
 * list with a segmented selector for the ranking category. init inflates the layout, builds a
 * UserListAdaptor over the shared tableData list, then calls updateClanDisplaying to fill either
 * the header or the selector. Server replies arrive in extractData, which refills tableData, swaps
 * in a freshly parsed clan for obj and redraws the header before refreshing the list.
 */
package com.norleto.chessandroidlib.popups.dialogs.clan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velberel.elelement.clan.Clan;
import com.velberel.elelement.clan.ClanRole;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.common.CoreObject;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.PopupMng;
import com.norleto.chessandroidlib.popups.dialogs.CountrySelector;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;
import com.norleto.chessandroidlib.popups.dialogs.top.DialogTopUsers;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DialogUserList extends DialogBaseInfo<ClientUser> {
    /**
     * Chooses the mode: ClanMember treats obj as a Clan and shows its profile header, while Top
     * hides the header and shows the category selector.
     */
    public static enum UserListPurpose { ClanMember, Top }

    /**
     * Upper length of the message sent with a join request to a clan that is not open to anyone;
     * the popup is given 0 as the lower bound.
     */
    private static final int ClanRequestMaxLen = 32;
    /**
     * Bounds on the clan mail text, handed to PopupMng.requestPopupView as its minimum and maximum
     * input length.
     */
    private static final int MailMinLen = 10;
    private static final int MailMaxLen = 300;
    /**
     * Radio button ids indexed by TopBy ordinal; the selector finds the button for a category by
     * ordinal and maps a checked id back by scanning, so the order must follow TopBy's declaration
     * order.
     */
    private static final int radioBtnIds[] = {
        R.id.radioBtn0,
        R.id.radioBtn1,
        R.id.radioBtn2,
        R.id.radioBtn3,
        R.id.radioBtn4
    };
    /**
     * Read when init builds the adaptor, which keeps its own copy, so the value must be set before
     * init runs for rows and header to agree.
     */
    protected UserListPurpose userListPurpose = UserListPurpose.ClanMember;
    /**
     * Current ranking category; it decides which radio button starts checked and lets a
     * reselection of the same button skip the query.
     */
    protected DialogTopUsers.TopBy currentTopBy = DialogTopUsers.TopBy.TopBy_All;

    public DialogUserList(CoreObject obj) {
        super(obj);
    }

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.dialog_userlist, container, false);
        // The adaptor holds the same tableData list that extractData refills, so clearing and
        // refilling that list and then refreshing is enough to change the rows.
        mainAdapter = new UserListAdaptor(mainView.getContext(), tableData, userListPurpose);
        super.init(inflater, container, savedInstanceState);
        // Also called from extractData each time a fresh clan arrives, which redraws the header
        // and reattaches the button listeners.
        updateClanDisplaying();
    }

    // show the clan profile, or the top-player category selector
    private void updateClanDisplaying() {
        // Clan mode needs a non-null obj; with a null obj the call falls into the else branch and
        // shows the top-player selector instead.
        if (userListPurpose == UserListPurpose.ClanMember && obj != null) {
            mainView.findViewById(R.id.topPlayerLayout).setVisibility(View.GONE);

            final Clan clan = (Clan) obj;

            // update name
            TextView clanNameTextView = (TextView) mainView.findViewById(R.id.profileClanName);
            clanNameTextView.setText(clan.getName());

            // update desc
            TextView clanDescText = (TextView) mainView.findViewById(R.id.clanDescText);
            clanDescText.setText(clan.getDesc());

            // update score
            TextView clanScoreText = (TextView) mainView.findViewById(R.id.clanScoreText);
            // Division binds tighter than string concatenation, so the point value is scaled by
            // ClanPointFactor before it is turned into text.
            clanScoreText.setText(""+clan.getPoint() / ClanAdaptor.ClanPointFactor);

            // update size
            TextView clanSizeText = (TextView) mainView.findViewById(R.id.clanSizeText);
            clanSizeText.setText(""+clan.getSize());

            // update clan required trophy
            TextView clanRequestText = (TextView) mainView.findViewById(R.id.clanRequestText);
            // Shows the two trophy requirements joined by a slash, for example 1000 and 2000 give
            // "1000/2000".
            clanRequestText.setText(clan.getTrophy0()+"/"+clan.getTrophy1());

            // update clan location
            TextView clanLocationText = (TextView) mainView.findViewById(R.id.clanLocationText);
            clanLocationText.setText(CountrySelector.getCountryName(clan.getCountryIdx()));

            // update clan style
            TextView clanTypeText = (TextView) mainView.findViewById(R.id.clanTypeText);
            // The join type's text is looked up by the enum's ordinal.
            clanTypeText.setText(DialogCreateClan.getClanJoinTypeStringId(clan.getJoinType().ordinal()));

            // update clan badge
            ImageView clanbadge = (ImageView) mainView.findViewById(R.id.profileClanBadge);
            GuiLib.setupClanBadge(clanbadge, clan);

            // update buttons
            if (AndroidGameMng.getInstance().me != null && !AndroidGameMng.getInstance().me.isGuest()) {

                final Button joinClanBtn = (Button) mainView.findViewById(R.id.joinClanBtn);
                joinClanBtn.setVisibility(View.VISIBLE);
                // Any clan membership relabels the join button as leave, even when a different
                // clan is shown; the tap handler below decides what happens.
                if (AndroidGameMng.getInstance().me.getClan() != null) {
                    // I have in one clan already
                    joinClanBtn.setText(R.string.leave);

                    // is that the same clan?
                    if (clan.sameId(AndroidGameMng.getInstance().me.getClan())) {
                        // yes, the same

                        if (AndroidGameMng.getInstance().me.getClanRole().ordinal() >= ClanRole.CoLeader.ordinal()) {
                            final Button editClanBtn = (Button) mainView.findViewById(R.id.editClanBtn);
                            editClanBtn.setVisibility(View.VISIBLE);
                            editClanBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // editClanButtonTapped
                                    DialogCreateClan dialogCreateClan =
                                            new DialogCreateClan((Clan) AndroidGameMng.getInstance().me.getClan());
                                    // The editor is opened as an extra tab, built from the local
                                    // user's cached clan rather than from obj.
                                    DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialogCreateClan);
                                }
                            });

                            final Button mailClanBtn = (Button) mainView.findViewById(R.id.mailClanBtn);
                            mailClanBtn.setVisibility(View.VISIBLE);
                            mailClanBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // While the mail cooldown is positive, the tap only tells the
                                    // user how long is left and opens no editor.
                                    if (AndroidGameMng.getInstance().coolingPeriod_mail > 0) {
                                        String title = BasicActivity.getResourceString(R.string.mail_wait);
                                        String s = BasicActivity.getResourceString(R.string.mail_wait_for);
                                        // The remaining cooldown is cast to int seconds and
                                        // formatted into the wait message.
                                        String info = String.format(s, GuiLib.secondToTimeLeftString((int) AndroidGameMng.getInstance().coolingPeriod_mail));

                                        BasicActivity.getInstance().alertSimple(title, info);
                                    } else {
                                        String title = BasicActivity.getResourceString(R.string.mail);
                                        String buttonString = BasicActivity.getResourceString(R.string.mail_send);
                                        String preText = "";

                                        PopupMng.getInstance().requestPopupView(
                                            title,
                                            buttonString,
                                            preText,
                                            MailMinLen, MailMaxLen,
                                            new PopupMng.IGotString() {
                                                @Override
                                                public void gotString(String string) {
                                                    // A cancelled or empty input sends nothing.
                                                    if (string == null || string.isEmpty())
                                                        return;
                                                    // The mail goes out as a CREATE command with purpose
                                                    // ml, the sender's id under i and the text under dt.
                                                    Cmd cmd = new Cmd(CmdType.CREATE);
                                                    cmd.add("prp", "ml");
                                                    cmd.add("i", AndroidGameMng.getInstance().me.getId());
                                                    cmd.add("dt", string);
                                                    ChessMng.getInstance().sendToServer(cmd);
                                                }
                                            }
                                        );
                                    }
                                }
                            });
                        }
                    }
                }
                // join/leave clan button tapped
                joinClanBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads obj at tap time instead of the captured clan, so it sees whichever
                        // clan the latest extractData installed.
                        Clan clan = (Clan)obj;
                        if (AndroidGameMng.getInstance().me.getClan() == null) {
                            // All dialogs and popups close before any join step.
                            PopupMng.getInstance().closeAllDialogAndPopups();

                            // Open clans are joined at once with a null message; other join types
                            // first ask for a message prefilled from the last saved one, 0 to 32
                            // characters long.
                            if (clan.getJoinType() == Clan.ClanJoinType.AnyoneCanJoin) {
                                ChessMng.getInstance().requestJoinClan(obj.getId().intValue(), null);
                            }
                            else {
                                String title = BasicActivity.getResourceString(R.string.clan_join_msg);
                                String buttonString = BasicActivity.getResourceString(R.string.clan_join_btn);
                                String prevString = (String) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.CLAN_JOIN_MSG_KEY);
                                PopupMng.getInstance().requestPopupView(
                                    title,
                                    buttonString,
                                    prevString,
                                    0,
                                    ClanRequestMaxLen,
                                    new PopupMng.IGotString() {
                                        @Override
                                        public void gotString(String string) {
                                            // Sends the request with whatever string the popup
                                            // returns, then posts an info event saying the request
                                            // was sent.
                                            ChessMng.getInstance().requestJoinClan(obj.getId().intValue(), string);
                                            String msg = BasicActivity.getResourceString(R.string.request_join_clan_sent);
                                            InternalEventMng.getInstance().propagada(
                                                    InternalEvent.EventType.MSG_INFO,
                                                    msg
                                            );
                                        }
                                    }
                                );
                            }
                        }
                        else if (clan.sameId(AndroidGameMng.getInstance().me.getClan())) {
                            BasicActivity.getInstance().alert(
                                    R.string.clan_leaving,
                                    R.string.are_u_sure,
                                    R.string.yes_sure,
                                    R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The LEAVE command carries only the purpose cln and
                                            // no clan id.
                                            Cmd cmd = new Cmd(CmdType.LEAVE);
                                            cmd.add("prp", "cln");
                                            ChessMng.getInstance().sendToServer(cmd);
                                        }
                                    });

                        }
                    }
                });
            }
        }
        else {
            // UserListPurpose.Top, clan profile view not needed
            View clanProfileFixedLayout = mainView.findViewById(R.id.clanProfileFixedLayout);
            clanProfileFixedLayout.setVisibility(View.GONE);

            {
                // The saved category's button is checked before the listener is attached, so this
                // does not start a query.
                RadioButton radioButton = (RadioButton) mainView.findViewById(radioBtnIds[currentTopBy.ordinal()]);
                radioButton.setChecked(true);
            }

            final SegmentedGroup segmentedGroup = (SegmentedGroup) mainView.findViewById(R.id.segmented0);
            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int radioBtnId = segmentedGroup.getCheckedRadioButtonId();

                    // Maps the checked id back to a category: a different category becomes current
                    // and calls doQuery, while reselecting the current one does nothing.
                    for (DialogTopUsers.TopBy topBy : DialogTopUsers.TopBy.values()) {
                        if (radioBtnIds[topBy.ordinal()] == radioBtnId) {
                            if (currentTopBy != topBy) {
                                currentTopBy = topBy;

                                doQuery();
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean extractData(Object json) {
        // The list is cleared first so each reply replaces the rows instead of adding to them.
        tableData.clear();
        if (userListPurpose == UserListPurpose.ClanMember) {
            // The reply is cast to a JSONObject; in clan mode its cln entry, when present, carries
            // the updated clan.
            JSONObject clanJson = (JSONObject)((JSONObject)json).get("cln");
            if (obj != null && clanJson != null) {
                Clan theClan = new Clan();
                theClan.jsonParse(clanJson);

                // Replacing obj makes the tap handlers and the redraw below use the new clan.
                obj = theClan;
                updateClanDisplaying();

                // When it is the viewer's own clan, the cached clan on the local user is updated
                // too, and the leave and role checks read that cache.
                if (AndroidGameMng.getInstance().me != null && theClan.sameId(AndroidGameMng.getInstance().me.getClan())) {
                    AndroidGameMng.getInstance().me.getClan().updateFrom(theClan);
                }
            }
        }
        // Both modes read their users from the usrs array.
        JSONArray array = (JSONArray) ((JSONObject)json).get("usrs");

        extractAllUsers(array);

        updateListView();
        return true;
    }

    protected void extractAllUsers(JSONArray array) {
        // Entries that fail to parse are skipped, so row positions count only the parsed users.
        for (Object userData : array) {
            ClientUser user = ClientUser.jsonParseData((JSONObject) userData);
            if (user != null) {
                tableData.add(user);
            }
        }
    }

    @Override
    protected void mainListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.v("SAM", "DialogUserList, mainListItemClick, position=" + position + ", tableData sz=" + tableData.size());
        // Positions outside the list are ignored.
        if (position >= 0 && position < tableData.size()) {
            final ClientUser user = tableData.get(position);
            // The popup is centred horizontally on the screen and placed at the tapped row's
            // vertical offset within its parent.
            int x = ValueMng.getInstance().screenSize.x/2;
            int y = (int) view.getY();
            PopupMng.showQueryUserPopup(
                user,
                x, y,
                userListPurpose == UserListPurpose.ClanMember ? PopupMng.QueryPopupPurpose.ForClanProfile : PopupMng.QueryPopupPurpose.ForUserList
            );
        }

    }

    /**
     * Mirrors the mail cooldown on the mail button: while it runs, the button shows the time left
     * and is disabled, and afterwards it shows the mail label and is enabled again. A hidden
     * button is left alone.
     */
    private void updateMailBtn() {
        Button mailClanBtn = (Button) mainView.findViewById(R.id.mailClanBtn);
        if (mailClanBtn.getVisibility() == View.VISIBLE && AndroidGameMng.getInstance() != null) {
            if (AndroidGameMng.getInstance().coolingPeriod_mail > 0) {
                String s = GuiLib.secondToTimeLeftString((int) AndroidGameMng.getInstance().coolingPeriod_mail);
                mailClanBtn.setText(s);

                mailClanBtn.setEnabled(false);
            } else {
                mailClanBtn.setText(R.string.mail);
                if (!mailClanBtn.isEnabled())
                    mailClanBtn.setEnabled(true);
            }
        }
    }
}
