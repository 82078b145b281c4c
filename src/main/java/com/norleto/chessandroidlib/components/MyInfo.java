/*
 * Fills a fragment panel with the local user's profile and the chess server connection state. The
 * profile part shows name and badges, Blitz and Ladder scores, coins, a received count, and an
 * experience level with a progress bar. init inflates the layout and wires the two image buttons
 * and the reconnect button, and guiReady then fills the panel. Afterwards processEvent refreshes
 * the profile on UPDATE_ME and the connection views on CONNECTION_STATE. Profile data comes from
 * the AndroidGameMng singleton and connection state from ChessMng.
 */
package com.norleto.chessandroidlib.components;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberel.element.user.UserProfile;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

public class MyInfo extends BasicFragment implements IButtonClick {
    private enum BtnFuns {
        INFO,
        ADDCOIN,
    }

    /**
     * Each row holds a button view id, two drawables, and the BtnFuns ordinal that buttonClicked
     * compares its tag against, so rows and enum constants must stay in step.
     */
    private static final int[][] btnIds = new int[][]{
            {R.id.myInfoBtn,    R.drawable.me,      R.drawable.me_d,      BtnFuns.INFO.ordinal()},
            {R.id.myCoinAddBtn, R.drawable.addcoin, R.drawable.addcoin_d, BtnFuns.ADDCOIN.ordinal()},
    };

    /**
     * Badge image and count view pairs followed by the name view, passed with the user to
     * GuiLib.setUser in updateMe.
     */
    private static final int[] viewIds = new int[]{
            R.id.myBadge0, R.id.myBadge0num,
            R.id.myBadge1, R.id.myBadge1num,
            R.id.myBadge2, R.id.myBadge2num, R.id.myNameTextView
    };

    /**
     * Result of experientToLevel: completed levels, points earned inside the current level, and
     * the points that level needs in total.
     */
    static class ExpRec {
        public int level = 0;
        public int subLevel = 0;
        public int subLevelLength = 0;
    }

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.myinfo, container, false);
        // The manager instance is not kept; only its construction with this fragment and btnIds is
        // used.
        new GraphicBtnMng(this, btnIds, mainView);
        Button reConnectBtn  = (Button)mainView.findViewById(R.id.reConnectBtn);
        reConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateConnection shows this button only when ChessMng reports the connection as
                // terminated.
                ChessMng.getInstance().connectToChessServer();
            }
        });
    }

    @Override
    public void guiReady() {
        View btn = mainView.findViewById(R.id.myInfoBtn);
        BasicActivity.getInstance().showToolTip("Create user, clan", btn);
        updateMe();
        updateConnection();
    }

    @SuppressLint("CutPasteId")
    private void updateMe() {
        // With no game manager or no local user yet, the profile views keep whatever they showed
        // before.
        if (AndroidGameMng.getInstance() != null) {
            ClientUser me = AndroidGameMng.getInstance().me;
            if (me != null) {
                GuiLib.setUser(me, mainView, viewIds, GuiLib.UserPurpose.ME);
                UserProfile profile = me.getUserProfile();
                TextView myScore0 = (TextView) mainView.findViewById(R.id.myScore0);
                myScore0.setText("" + profile.getScore(UserProfile.ScoreCategory.Blitz).score);
                TextView myScore1 = (TextView) mainView.findViewById(R.id.myScore1);
                myScore1.setText("" + profile.getScore(UserProfile.ScoreCategory.Ladder).score);

                int coins = profile.getCoin();
                int receives = profile.getCurrentReceived();

                TextView myCoinTextView = (TextView) mainView.findViewById(R.id.myCoinTextView);
                myCoinTextView.setText(new StringBuilder().append(coins).toString());
                TextView myReceiveTextView = (TextView)mainView.findViewById(R.id.myReceiveTextView);
                String receivedFormat = BasicActivity.getResourceString(R.string.received);
                String receivedText = String.format(receivedFormat, receives);
                myReceiveTextView.setText(receivedText);

                int exp = profile.getExp();
                ExpRec expPack = experientToLevel(exp);
                TextView expLevelTextView = (TextView)mainView.findViewById(R.id.expLevelTextView);
                expLevelTextView.setText("" + expPack.level);
                TextView expSubLevelTextView = (TextView)mainView.findViewById(R.id.expSubLevelTextView);
                expSubLevelTextView.setText("" + expPack.subLevel);

                ImageView expFullBarView = (ImageView)mainView.findViewById(R.id.expFullBarView);
                // The width comes from the laid-out bounds of the full bar image, so it is zero
                // until that view has been laid out.
                float barWidth = expFullBarView.getRight() - expFullBarView.getLeft();
                View expBarView = mainView.findViewById(R.id.expBarView);
                // For example, 160 exp gives subLevel 10 of 150, and a 300 px full bar gives a 20
                // px progress bar; subLevelLength is at least 50, so the division never divides by
                // zero.
                int barWidthPx = (int)(expPack.subLevel * barWidth / expPack.subLevelLength);
                expBarView.getLayoutParams().width = barWidthPx;
                expBarView.requestLayout();
            }
        }
    }

    @Override
    public ImageButton getButtonById(int id) {
        return (ImageButton)mainView.findViewById(id);
    }

    @Override
    public void buttonClicked(View btn, int tag) {
        if (tag == BtnFuns.INFO.ordinal()) {
            PopupMng.getInstance().showDialog(PopupMng.DialogType.Profile);
        } else if (tag == BtnFuns.ADDCOIN.ordinal()) {
            PopupMng.getInstance().showDialog(PopupMng.DialogType.Shop);
        }
    }

    @Override
    public boolean processEvent(InternalEvent event) {
        // Returns true for every event, including types it ignores.
        switch (event.eventType) {
            case UPDATE_ME:
                // Unlike CONNECTION_STATE, this refresh runs on whichever thread delivered the
                // event.
                updateMe();
                break;
            case CONNECTION_STATE:
                // The connection views are changed here, so the update is posted to the UI thread.
                BasicActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateConnection();
                    }
                });
                break;
            default:
                break;
        }
        return true;
    }

    private void updateConnection() {
        View badgeCoinLayout = mainView.findViewById(R.id.badgeCoinLayout);
        View connectIndicatorLayout = mainView.findViewById(R.id.connectIndicatorLayout);
        boolean connected = ChessMng.getInstance().isConnected();
        // Exactly one of the indicator layout and the badge and coin layout is visible at a time.
        connectIndicatorLayout.setVisibility(connected?View.GONE:View.VISIBLE);
        badgeCoinLayout.setVisibility(connected?View.VISIBLE:View.GONE);
        if (!connected) {
            ImageView connectIndicator = (ImageView) mainView.findViewById(R.id.connectIndicator);
            // A red ball marks a terminated connection and a yellow ball any other disconnected
            // state.
            connectIndicator.setImageResource(ChessMng.getInstance().isTerminated() ?
                    R.drawable.ballred : R.drawable.ballyellow);
            Button reConnectBtn  = (Button)mainView.findViewById(R.id.reConnectBtn);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            reConnectBtn.setVisibility(ChessMng.getInstance().isTerminated()?View.VISIBLE:View.INVISIBLE);
            Log.v("DEVLOG", "MyInfo, ChessMng.getInstance().isConnecting()="+ChessMng.getInstance().isConnecting());
        }
    }

    /*
     * Converts experience points to a level and the progress within it.
     * Each level needs 50 points more than the previous one (50, 100, 150, ...).
     */
    static ExpRec experientToLevel(int exp) {
        ExpRec rec = new ExpRec();
        rec.level = 0;
        int totalExp = exp;
        int inc = 50, pointInc = inc;
        int floor = 0;
        while (true) {
            // The loop consumes whole levels while they fit. For 160 exp, floor goes 0 to 50 to
            // 150 while pointInc goes 50 to 100 to 150, and the loop stops because 300 exceeds
            // 160. A negative exp stops at once with level 0.
            if (floor + pointInc <= exp) {
                floor += pointInc;
                pointInc += inc;
            } else {
                break;
            }
            // The level count rises only after a whole level's points have been added to floor.
            rec.level++;
        }
        rec.subLevel = totalExp - floor;
        // pointInc is now the cost of the first unfinished level, so for non-negative exp the
        // subLevel stays below subLevelLength.
        rec.subLevelLength = pointInc;
        return rec;
    }
}
