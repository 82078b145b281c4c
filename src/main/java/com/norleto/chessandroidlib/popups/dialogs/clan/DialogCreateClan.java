/*
 * Shows a form for creating a new clan or, when given an existing clan, editing it, and sends the
 * result to the server as a clan command. The constructor seeds the badge, country, join-type and
 * trophy values, init wires the text fields, buttons and tagged stepper buttons, and each edit
 * re-runs enableItems to validate lengths and toggle the buttons. The check button asks the server
 * whether a name is free, and the create button sends the full clan data; both show a progress bar
 * that gates processEvent. Replies are cached per name in availabelName, and a successful creation
 * shows a message and closes all dialogs after a short delay.
 */
package com.norleto.chessandroidlib.popups.dialogs.clan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velberel.elelement.clan.Clan;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IButtonPressed;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;
import com.norleto.chessandroidlib.popups.PopupMng;
import com.norleto.chessandroidlib.popups.dialogs.CountrySelector;

import java.util.HashMap;
import java.util.Map;

public class DialogCreateClan extends DialogBaseTabFrag {

    private static final int NAME_LENGTH_MIN = 3;
    private static final int NAME_LENGTH_MAX = 30;
    private static final int DESC_LENGTH_MIN = 3;
    private static final int DESC_LENGTH_MAX = 255;
    private static final int GAME_COUNT_NEEDED_FOR_CREATING_CLAN = 5;

    /**
     * Null when creating a new clan; non-null switches the dialog to edit mode, which locks the
     * name field, labels the create button "update" and sends the clan id instead of the name.
     */
    private Clan editingClan = null;
    /**
     * Caches the server's answer for each name it has checked, keyed by the name as returned in
     * the reply. enableItems uses it to show the ok/bad sign and to block creating with a name
     * known to be taken. Entries are only ever added.
     */
    private Map<String, Boolean> availabelName = new HashMap<String, Boolean>();
    /**
     * True between sending a request and its reply or a connection-state event; processEvent
     * ignores clan replies while this is false.
     */
    private boolean indicatorShowing = false;

    private int clanBadgeIdx = 0;
    private int countryIdx = 0;
    private int clanJoinTypeIdx = 0;
    private int ladderTrophy = 0;
    private int blitzTrophy = 0;

    public DialogCreateClan(Clan editingClan) {
        this.editingClan = editingClan;
        if (editingClan != null) {
            clanBadgeIdx = editingClan.getBadgeIdx();
            countryIdx = editingClan.getCountryIdx();
            // Stored as the enum ordinal so the steppers can cycle it over
            // Clan.ClanJoinType.values() and index clanJoinTypeIds with it.
            clanJoinTypeIdx = editingClan.getJoinType().ordinal();
            ladderTrophy = editingClan.getTrophy0();
            blitzTrophy = editingClan.getTrophy1();
        }
    }

    private static final int[] clanJoinTypeIds = new int[]{
            R.string.clan_join_type_anyone_can_join,
            R.string.clan_join_type_invite_only,
            R.string.clan_join_type_closed
    };

    /**
     * Clamps the index into the three known join types instead of throwing, so an index of 5
     * returns the "closed" string and -1 returns the "anyone can join" string.
     */
    public static int getClanJoinTypeStringId(int idx) {
        idx = Math.max(0, Math.min(idx, clanJoinTypeIds.length - 1));
        return clanJoinTypeIds[idx];
    }

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.dialog_clan_create, container, false);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicActivity.hideKeyboard();
            }
        });

        // In edit mode the texts are filled before any text watcher is attached, so setting them
        // does not trigger enableItems; the final enableItems call in init validates them.
        EditText clanNameEditText = (EditText) mainView.findViewById(R.id.clanNameEditText);
        EditText descEditText = (EditText) mainView.findViewById(R.id.descEditText);
        if (editingClan != null) {
            clanNameEditText.setText(editingClan.getName());
            descEditText.setText(editingClan.getDesc());
            Log.v("DEV", "DialogCreateClan, editingClan.getDesc()=" + editingClan.getDesc() + ", descEditText txt=" + descEditText.getText());
        } else {
            // The name field gets its listeners only in create mode, since enableItems keeps it
            // disabled while editing.
            clanNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        BasicActivity.hideKeyboard();
                    }
                    // Returning false lets the field's default handling of the action still run
                    // after the keyboard is hidden.
                    return false;
                }
            });
            clanNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    enableItems(true);
                }
            });
        }
        descEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    BasicActivity.hideKeyboard();
                }
                return false;
            }
        });
        descEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableItems(true);
            }
        });

        Button checkButton = (Button) mainView.findViewById(R.id.checkButton);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicActivity.hideKeyboard();
                // false means an availability check: sendToServer then requires only a valid name
                // and sends no clan properties.
                sendToServer(false);
            }
        });

        Button createButton = (Button) mainView.findViewById(R.id.createButton);
        if (editingClan != null)
            createButton.setText(R.string.update);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicActivity.hideKeyboard();
                // true sends the full clan data, as a CREATE for a new clan or an UPDATE for an
                // edited one.
                sendToServer(true);
            }
        });

        Button browseButton = (Button) mainView.findViewById(R.id.browseButton);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicActivity.hideKeyboard();
                // The selector reports the chosen country through the callback's tag, which
                // becomes the new countryIdx.
                CountrySelector countrySelector = new CountrySelector(countryIdx, new IButtonPressed() {
                    @Override
                    public void buttonPressed(String string, int tag) {
                        countryIdx = tag;
                        updateLocationDisplaying();
                    }
                });
                // The selector opens as an extra tab of the current base dialog rather than as a
                // separate popup.
                DialogBaseFrag.getDialogBaseFrag().addExtraTab(countrySelector);
            }
        });

        // Runs after the check, create and browse listeners are set, so any of those buttons that
        // carried a tag would have its listener replaced by steperListener.
        detectSteppers((ViewGroup) mainView);

        updateBadgeDisplaying();
        updateTypeDisplaying();
        updateLocationDisplaying();
        updateTrophyRequestDisplaying();
        // Validates the initial texts and sets the button states, so in edit mode with valid texts
        // the update button starts enabled.
        enableItems(true);
        setSignAvailabel(null);
        showActivityIndicatorView(false);
    }

    @Override
    public String getName() {
        return BasicActivity.getResourceString(R.string.creat_clan);
    }

    private void updateBadgeDisplaying() {
        ImageView clanBadgeImageView = (ImageView) mainView.findViewById(R.id.clanBadgeImageView);
        // clanBadgeIdx must be a valid index into GuiLib.clanBadges; the steppers wrap it, but a
        // badge index taken from an edited clan is used as is.
        clanBadgeImageView.setImageResource(GuiLib.clanBadges[clanBadgeIdx]);

        TextView clanBadgeInfoTextView = (TextView) mainView.findViewById(R.id.clanBadgeInfoTextView);
        // Shows a 1-based position, so index 0 with N badges reads "1 / N".
        clanBadgeInfoTextView.setText("" + (clanBadgeIdx + 1) + " / " + GuiLib.clanBadges.length);
    }

    private void updateTypeDisplaying() {
        TextView typeTextView = (TextView) mainView.findViewById(R.id.typeTextView);
        typeTextView.setText(getClanJoinTypeStringId(clanJoinTypeIdx));
    }

    private void updateLocationDisplaying() {
        String countryName = CountrySelector.getCountryName(countryIdx);
        TextView locationTextView = (TextView) mainView.findViewById(R.id.locationTextView);
        locationTextView.setText(countryName);
    }

    private void updateTrophyRequestDisplaying() {
        TextView ladderScoreTextView = (TextView) mainView.findViewById(R.id.ladderScoreTextView);
        ladderScoreTextView.setText("" + ladderTrophy);
        TextView blitzScoreTextView = (TextView) mainView.findViewById(R.id.blitzScoreTextView);
        blitzScoreTextView.setText("" + blitzTrophy);
    }

    /**
     * Walks the whole view tree depth first; every Button with a non-null tag, at any depth,
     * becomes a stepper.
     */
    private void detectSteppers(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i += 1) {
            View nextChild = v.getChildAt(i);
            if (nextChild instanceof ViewGroup) {
                detectSteppers((ViewGroup) nextChild);
            } else if (nextChild instanceof Button) {
                Button btn = (Button) nextChild;
                if (btn.getTag() != null) {
                    btn.setOnClickListener(steperListener);
                }
            }
        }
    }

    /**
     * Each trophy stepper press changes the requirement by this amount, so 250 goes down to 150
     * and up to 350.
     */
    private static final int trophyIncStep = 100;

    // The first character of a stepper button's tag picks the value and direction:
    // '0'/'1' badge, '2'/'3' join type, '4'/'5' ladder trophy, '6'/'7' blitz trophy (even = down, odd = up).
    private View.OnClickListener steperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each stepper's tag must be a non-empty String, otherwise the cast or charAt(0)
            // throws.
            String tag = (String) v.getTag();
            char ch = tag.charAt(0);
            System.out.println("IamHERE, tag=" + tag + ", ch=" + ch);
            switch (ch) {
                case '0':
                case '1': {
                    if (ch == '0') {
                        // Wraps around, so pressing down at badge 0 selects the last badge, and
                        // pressing up at the last badge returns to 0.
                        clanBadgeIdx -= 1;
                        if (clanBadgeIdx < 0)
                            clanBadgeIdx = GuiLib.clanBadges.length - 1;
                    } else {
                        clanBadgeIdx += 1;
                        if (clanBadgeIdx >= GuiLib.clanBadges.length)
                            clanBadgeIdx = 0;
                    }
                    updateBadgeDisplaying();
                    break;
                }
                case '2':
                case '3': {
                    if (ch == '2') {
                        clanJoinTypeIdx -= 1;
                        if (clanJoinTypeIdx < 0) {
                            clanJoinTypeIdx = Clan.ClanJoinType.values().length - 1;
                        }
                    } else {
                        clanJoinTypeIdx += 1;
                        if (clanJoinTypeIdx >= Clan.ClanJoinType.values().length) {
                            clanJoinTypeIdx = 0;
                        }
                    }
                    updateTypeDisplaying();
                    break;
                }
                case '4':
                case '5': {
                    if (ch == '4') {
                        // Lowering is clamped at zero, so 50 goes to 0 rather than -50; raising
                        // has no upper limit.
                        ladderTrophy -= trophyIncStep;
                        if (ladderTrophy < 0)
                            ladderTrophy = 0;
                    } else {
                        ladderTrophy += trophyIncStep;
                    }
                    updateTrophyRequestDisplaying();
                    break;
                }
                case '6':
                case '7': {
                    if (ch == '6') {
                        blitzTrophy -= trophyIncStep;
                        if (blitzTrophy < 0)
                            blitzTrophy = 0;
                    } else {
                        blitzTrophy += trophyIncStep;
                    }
                    updateTrophyRequestDisplaying();
                    break;
                }
            }
        }
    };

    /**
     * The flag set here decides whether processEvent handles incoming clan replies.
     */
    protected void showActivityIndicatorView(boolean show) {
        indicatorShowing = show;
        ProgressBar progressBar = (ProgressBar) mainView.findViewById(R.id.tabProgressBar);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called with true after every text change and reply, and with false while a request is
     * pending. It re-derives the state of both buttons and the name field from the current texts
     * and the availability cache.
     */
    private void enableItems(boolean enable) {
        Button checkButton = (Button) mainView.findViewById(R.id.checkButton);
        Button createButton = (Button) mainView.findViewById(R.id.createButton);
        EditText clanNameEditText = (EditText) mainView.findViewById(R.id.clanNameEditText);
        String clanName = clanNameEditText.getText().toString().trim();
        EditText descEditText = (EditText) mainView.findViewById(R.id.descEditText);
        String descText = descEditText.getText().toString().trim();
        clanNameEditText.setEnabled(editingClan == null && enable);
        // Shows the cached answer for the current trimmed name, and hides the sign when disabled
        // or when the name has not been checked yet.
        setSignAvailabel(enable && availabelName.containsKey(clanName) ? availabelName.get(clanName) : null);

        // The check button depends only on the name: for example "ab" (2 characters) leaves it
        // disabled, and "abc" enables it.
        checkButton.setEnabled(false);
        if (enable) {
            if (clanName.length() >= NAME_LENGTH_MIN && clanName.length() <= NAME_LENGTH_MAX) {
                checkButton.setEnabled(true);
            } else {
                // Clearing enable here also disables the create button below.
                enable = false;
            }
            if (enable) {
                // The empty branch means a description of 3 to 255 characters after trimming
                // passes; any other length disables creation.
                if (descText.length() >= DESC_LENGTH_MIN && descText.length() <= DESC_LENGTH_MAX) {
                } else {
                    enable = false;
                }
            }
        }

        createButton.setEnabled(enable);
        if (enable) {
            // A name never checked stays creatable; only a cached false, such as a name the server
            // reported taken, disables the button.
            createButton.setEnabled(!availabelName.containsKey(clanName) || availabelName.get(clanName));
        }
    }

    private void setSignAvailabel(Boolean ava) {
        ImageView checkImageView = (ImageView) mainView.findViewById(R.id.checkImageView);
        if (ava == null) {
            checkImageView.setVisibility(View.INVISIBLE);
        } else {
            checkImageView.setImageResource(ava ? R.drawable.ok : R.drawable.bad);
            checkImageView.setVisibility(View.VISIBLE);
        }
    }

    private void sendToServer(boolean create) {
        EditText clanNameEditText = (EditText) mainView.findViewById(R.id.clanNameEditText);
        String clanName = clanNameEditText.getText().toString().trim();
        EditText descEditText = (EditText) mainView.findViewById(R.id.descEditText);
        String descText = descEditText.getText().toString().trim();
        // The name must be 3 to 30 characters after trimming for both checks and creates;
        // otherwise nothing is sent.
        if (!(clanName.length() >= NAME_LENGTH_MIN && clanName.length() <= NAME_LENGTH_MAX)) {
            return;
        }
        // Only a create needs a valid description, because a check sends no description.
        if (create && !(descText.length() >= DESC_LENGTH_MIN && descText.length() <= DESC_LENGTH_MAX)) {
            return;
        }
        Cmd cmd = new Cmd(editingClan == null ? CmdType.CREATE : CmdType.UPDATE);
        if (editingClan == null) {
            // A new clan is identified by its name, an edited clan by its id.
            cmd.add("n", clanName);
        } else {
            cmd.add("i", editingClan.getId());
        }

        cmd.add("prp", "cln");
        // The flag is true for a check-only request and false for a real create or update.
        cmd.add("ava", !create);
        if (create) {
            cmd.add("des", descText);
            cmd.add("bad", clanBadgeIdx);
            cmd.add("jot", clanJoinTypeIdx);
            cmd.add("loc", countryIdx);
            cmd.add("trp0", ladderTrophy);
            cmd.add("trp1", blitzTrophy);
        }
        ChessMng.getInstance().sendToServer(cmd);
        // Must follow the send, because processEvent only handles the reply while the indicator
        // flag is set.
        showActivityIndicatorView(true);
        // The create and check buttons wait for the reply, which enables them again; an update
        // gets no reply here.
        if (editingClan == null) enableItems(false);

        if (create) {
            // An update closes everything at once instead of waiting for a reply.
            if (editingClan != null) {
                PopupMng.getInstance().closeAllDialogAndPopups();
            }
        }
    }

    @Override
    public boolean processEvent(InternalEvent event) {
        switch (event.eventType) {
            case CMD: {
                // Replies that arrive when no request is pending are ignored.
                if (indicatorShowing) {
                    Cmd cmd = (Cmd) event.object;
                    if (cmd.getCmdType() == CmdType.CREATE) {
                        if ("cln".equals(cmd.get("prp"))) {
                            // enableItems first restores the buttons and the cached sign;
                            // setSignAvailabel then overrides the sign with the fresh answer
                            // before it is cached, so later edits of the same name show it again.
                            enableItems(true);
                            showActivityIndicatorView(false);
                            // A reply without a name updates neither the sign nor the cache.
                            String name = (String) cmd.get("n");
                            if (name != null) {
                                Boolean ava = (Boolean) cmd.get("ava");
                                setSignAvailabel(ava);
                                if (ava != null) {
                                    availabelName.put(name, ava);
                                    if (ava) {
                                        // "rs" is true only when the clan was really created, not
                                        // for a plain availability answer.
                                        Boolean created = (Boolean) cmd.get("rs");
                                        if (created != null && created) {
                                            String str = BasicActivity.getResourceString(R.string.create_clan_succ);
                                            InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_INFO, str);

                                            // The close is posted to the main looper with a 1500
                                            // ms delay, so the success message is propagated
                                            // before the dialogs go away.
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            Runnable closeDialogs = new Runnable() {
                                                @Override
                                                public void run() {
                                                    PopupMng.getInstance().closeAllDialogAndPopups();
                                                }
                                            };
                                            handler.postDelayed(closeDialogs, 1500);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Any connection-state event ends the pending request: the form is re-enabled and the
            // progress bar is hidden, even though no reply arrived.
            case CONNECTION_STATE:
                enableItems(true);
                showActivityIndicatorView(false);
                break;
        }
        // Every event is reported as handled, including event types this dialog ignores.
        return true;
    }

}
