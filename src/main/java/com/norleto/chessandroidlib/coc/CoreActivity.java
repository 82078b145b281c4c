/*
 * Hosts the two side menus and the board pane, draws the background from stored preferences, and
 * drives a quarter-second tick that it hands to ChessMng and to every event delegator on the UI
 * thread. onCreate builds the fragments on a fresh create and registers the activity with
 * InternalEventMng. onStart and onStop pair start() and stop(): start() launches the timer and
 * connects to the chess server, and stop() cancels the timer and posts the connection's
 * termination for 100 ms later. processEvent reacts to broadcast events by refreshing badges, the
 * background and messages, and the static helpers forward to the instance held in mainActivity.
 */
package com.norleto.chessandroidlib.coc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.user.UserAchievement;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.boardfrag.BoardPaneFragment;
import com.norleto.chessandroidlib.coc.PreferenceMng.PrefKey;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEvent.EventType;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.facade.IProcessEvent;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.menus.MenuLeft;
import com.norleto.chessandroidlib.menus.MenuRight;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;
import com.norleto.chessandroidlib.popups.PopupMng;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As IButtonClick it lets GraphicBtnMng look buttons up through getButtonById and report clicks
 * through buttonClicked with a tag; as IProcessEvent it receives events once added as a delegator.
 */
public class CoreActivity extends Activity implements IButtonClick, IProcessEvent {
    /**
     * onCreate picks the value from the layout root's tag: "large" gives Large, any other string
     * gives Normal.
     */
    public enum ScreenSize {Normal, Large};

    /**
     * These are the tags that GraphicBtnMng passes back to buttonClicked; each one selects a
     * dialog there.
     */
    private static final int FUNCBTN_CUP = 0;
    private static final int FUNCBTN_LOG = 1;
    private static final int FUNCBTN_SETTING = 2;
    private static final int FUNCBTN_INFO = 3;
    private static final int FUNCBTN_SHOP = 4;
    /**
     * Longest text the share prompt accepts, passed as the limit to requestPopupView.
     */
    private static final int ShareGameMsgMaxLen = 32;
    /**
     * The fragment tags let aniBoardToMiddle and getCurrentBoardBitmap find the fragments again,
     * including after a recreation where onCreate does not add them anew.
     */
    private static final String TAG_MENU_LEFT = "menuleft";
    private static final String TAG_MENU_RIGHT = "menuright";
    private static final String TAG_BOARD = "board_main_frag";
    /**
     * Each row holds a button view id, two drawables and the click tag that buttonClicked switches
     * on.
     */
    private static final int[][] btnIds = {
            {R.id.cupButton, R.drawable.cup, R.drawable.cup_d, FUNCBTN_CUP},
            {R.id.logButton, R.drawable.mail, R.drawable.mail_d, FUNCBTN_LOG},
            {R.id.settingButton, R.drawable.gear, R.drawable.gear_d, FUNCBTN_SETTING},
            {R.id.shopButton, R.drawable.shopping, R.drawable.shopping_d, FUNCBTN_SHOP},
    };

    /**
     * Counts quarter-second ticks since the latest start(), which resets it to 0; being static, it
     * is shared by every instance.
     */
    public static Long tickCount = 0L;

    /**
     * resetIdleTime, hideKeyboard and getResourceString dereference this field, so it must hold an
     * activity before any of them is called.
     */
    protected static CoreActivity mainActivity = null;

    /**
     * The STYLE_BK preference indexes this array; a value at or past its length selects a solid
     * colour instead.
     */
    private static final int[] bkDrawables = {R.drawable.grass, R.drawable.ocean, R.drawable.sand};
    private ScreenSize screenSize = ScreenSize.Normal;
    protected ValueMng valueMng = null;
    private final PopupMng popupMng = new PopupMng(this);
    private final PreferenceMng preferenceMng = new PreferenceMng(this);

    /**
     * A non-null timeHandler marks a running timer; stop() tests it before cancelling, and the
     * timer task reads it to post timerRunnable.
     */
    private Handler timeHandler = null;
    private Timer timer = null;
    private Runnable timerRunnable = null;
    /** The connection's termination that stop() posts; shared, as the connection is. */
    private static Runnable terminateLater = null;
    private String myName = "";
    private int welcomeCount = 0;
    final int REQUIRED_SIZE = 140;	// minimum width/height kept when downsampling a picked image

    /**
     * Once an id has reached the server, later sendGcmRegId() calls on this instance return at
     * once.
     */
    private boolean _sentGcmRegId = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("DEVLOG", "CoreActivity, onCreate START");
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // Assumes the theme supplies an action bar; the bar is hidden so the layout fills the
        // window.
        actionBar.hide();

        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape: full screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_main);
        View activityMainView = findViewById(R.id.activityMainView);
        String activityMainTag = (String)activityMainView.getTag();
        System.out.println("activityMainView="+activityMainView+", activityMainTag="+activityMainTag);
        // The root view of activity_main must carry a String tag, set by whichever layout variant
        // the device loads.
        screenSize = activityMainTag.equals("large") ? ScreenSize.Large : ScreenSize.Normal;

        // Menus and board are set up only on a fresh create; fragments are found again by their
        // tags after recreation. Buttons and the event delegator are set up on every create.
        if (savedInstanceState == null) {
            // Delegators left by an earlier instance are dropped before this one registers further
            // down.
            InternalEventMng.getInstance().removeAllDelegators();
            // MENUS
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.leftmenu, new MenuLeft(), TAG_MENU_LEFT);
            trans.replace(R.id.rightmenu, new MenuRight(), TAG_MENU_RIGHT);
            // BOARD
            trans.replace(R.id.container, new BoardPaneFragment(), TAG_BOARD);
            // commit() is asynchronous, so the fragments attach after onCreate returns.
            trans.commit();
            changeBkImage();

            // Deferring initData by 10 ms lets onCreate return first; it runs only on a fresh
            // create, not after a recreation.
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            }, 10 );
        }
        // BUTTONS for cup (achievement), mail, setting, shop
        new GraphicBtnMng(this, btnIds);
        // Paired with removeDelegator in onDestroy, so each live instance is registered exactly
        // once.
        InternalEventMng.getInstance().addDelegator(this);
        Log.v("DEVLOG", "CoreActivity, onCreate DONE");
    }

    public boolean isLargeScreen() {
        return screenSize == ScreenSize.Large;
    }

    /**
     * Creates the sound manager, loads achievement data from assets, refreshes both badges, and
     * connects when ChessMng exists and is not yet connected.
     */
    protected void initData() {
        new SoundMng(this);
        initUserAchievement();
        updateNewArchievement();
        updateNewMail();

        if (ChessMng.getInstance() != null && !ChessMng.getInstance().isConnected()) {
            ChessMng.getInstance().connectToChessServer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        start();
    }

    @Override
    public void onStop() {
        stop();
        super.onStop();
    }

    /**
     * Called from onStart()
     */
    protected void start() {
        // Goes through the static helper, so mainActivity must already be set when onStart runs.
        resetIdleTime();
        // A stop's termination still pending ends the connection now, so the check below
        // connects afresh.
        if (terminateLater != null) {
            terminateLater.run();
        }
        timeHandler = new Handler();
        // A non-daemon Timer thread; stop() cancels it.
        timer = new Timer(false);
        tickCount = 0L;
        timerRunnable = new Runnable() {
            public void run() {
                // Every fourth tick, once a second, derives the seconds count: ticks 0, 4, 8 give
                // t = 0, 1, 2. ChessMng gets the second before TICK_SECOND is broadcast, and TICK
                // follows on every tick; the increment comes last, so the first post reports tick
                // 0.
                if ((tickCount % 4L) == 0) {
                    long t = tickCount / 4;
                    if (ChessMng.getInstance() != null) {
                        ChessMng.getInstance().tickSecond(t);
                    }
                    InternalEventMng.getInstance().propagada(EventType.TICK_SECOND, t);
                }
                InternalEventMng.getInstance().propagada(EventType.TICK, tickCount);
                tickCount++;
            }
        };
        TimerTask timerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread. Posting to timeHandler, created in
                // start() on the main thread, moves the event work onto the UI thread. A stop()
                // running meanwhile may have cleared the field.
                Handler handler = timeHandler;
                if (handler != null) {
                    handler.post(timerRunnable);
                }
            }
        };

        // First run after 250 ms, then every 250 ms; at a fixed rate, late runs are made up in
        // quick succession.
        timer.scheduleAtFixedRate(timerTask, 250, 250);
        // Connects and sends the foreground notice only when not already connected, as is the case
        // after the pending termination above has run.
        if (ChessMng.getInstance() != null && !ChessMng.getInstance().isConnected()) {
            ChessMng.getInstance().connectToChessServer();
            ChessMng.getInstance().applicationWillEnterForegroundNotification();
        }
    }

    /**
     * Called from onStop()
     */
    protected void stop() {
        System.out.println("CoreActivity, onStop");
        // The timer is cancelled first so it posts nothing new, and then any runnable it has
        // already queued is removed before the handler is dropped.
        if (timeHandler != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            timeHandler.removeCallbacks(timerRunnable); // Removes any pending posts of Runnable r that are in the message queue.
            timeHandler.removeMessages(0); // Remove any pending posts of messages with code 'what' that are in the message queue.
            timeHandler = null;
        }
        // The background notice goes out while the connection is still up, before the delayed
        // termination.
        ChessMng.getInstance().applicationWillResignActiveNotification();
        // A newer runnable replaces any earlier pending one, and that earlier one then finds the
        // field no longer equal to itself and does nothing. If stop() is followed within 100 ms by
        // start(), start() runs it at once and clears the field, so the delayed post later skips.
        terminateLater = new Runnable() {
            @Override
            public void run() {
                // Runs once: at the delay, or earlier from a start() that comes before it.
                if (terminateLater == this) {
                    terminateLater = null;
                    ChessMng.getInstance().terminateConnection();
                }
            }
        };
        // The 100 ms gap lets a start() that follows soon after run the termination itself before
        // reconnecting, so termination and reconnect happen in order.
        new Handler().postDelayed( terminateLater, 100 );
    }

    @Override
    public void onDestroy() {
        InternalEventMng.getInstance().removeDelegator(this);
        super.onDestroy();
    }

    /**
     * Returns null in this class.
     */
    public BoardFragment createBoardFragment(boolean forMainBoard) {
        return null;
    }
    @Override
    public ImageButton getButtonById(int id) {
        return (ImageButton)findViewById(id);
    }
    @Override
    public void buttonClicked(View btn, int tag) {
        // Clicks that arrive while a dialog is opening are dropped, so a second tap cannot open a
        // second dialog.
        if (!popupMng.isADialogOpening()) {
            switch (tag) {
                case FUNCBTN_CUP:
                    popupMng.showDialog(PopupMng.DialogType.Top);
                    break;
                case FUNCBTN_LOG:
                    popupMng.showDialog(PopupMng.DialogType.Mail, 6L);
                    break;
                case FUNCBTN_SETTING:
                    popupMng.showDialog(PopupMng.DialogType.Setting);
                    break;
                case FUNCBTN_INFO:
                    popupMng.showDialog(PopupMng.DialogType.Profile);
                    break;
                case FUNCBTN_SHOP:
                    popupMng.showDialog(PopupMng.DialogType.Shop);
                    break;
                default:
                    break;
            }
        }
    }
    private void changeBkImage() {
        // Example: bk = 1 shows the ocean drawable; bk = 3 is past the array, so the image ends up
        // cleared by the second setImageResource call and the view shows the STYLE_BK_COLOR
        // colour. The stored value must be a non-null Integer.
        Integer bk = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_BK);
        ImageView bkImageView = (ImageView) findViewById(R.id.bkImageView);
        // Clears any colour a previous call set, so a drawable choice is not shown over an old
        // solid colour.
        bkImageView.setBackgroundResource(0); // remove solid color

        if (bk < bkDrawables.length) {
            bkImageView.setImageResource(bkDrawables[bk]);
        }
        else {
            bkImageView.setImageResource(R.drawable.sand);
            bkImageView.setImageResource(0);
            Integer bkColor = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_BK_COLOR);
            bkImageView.setBackgroundColor(bkColor);
        }
    }
    @Override
    public boolean processEvent(InternalEvent event) {
        switch (event.eventType) {
            case BOARD_READY:
                boardReady();
                break;
            case BK_CHANGED:
                changeBkImage();
                break;
            case MENUS_CHANGED_POS:
                aniBoardToMiddle();
                break;
            case MSG_INFO:
            case MSG_WARNING:
            case MSG_ERROR:
                // Message events show only when their payload is a String; other payloads are
                // ignored.
                if (event.object != null && event.object instanceof String) {
                    showMessage((String) event.object, event.eventType);
                }
                break;
            case UPDATE_ME:
                // The welcome shows only when the player's name differs from the last one seen. A
                // non-guest also closes all open dialogs and popups and increases welcomeCount.
                // Both badges refresh on every UPDATE_ME, even when the name is unchanged.
                if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().me != null && AndroidGameMng.getInstance().me.getName() != null && !AndroidGameMng.getInstance().me.getName().equals(myName)) {
                    myName = AndroidGameMng.getInstance().me.getName();
                    if (!AndroidGameMng.getInstance().me.isGuest()) {
                        welcomeCount++;
                        PopupMng.getInstance().closeAllDialogAndPopups();
                    }
                    String welcomeFormat = BasicActivity.getResourceString(R.string.welcome);
                    String welcomeMessage = String.format(welcomeFormat, myName);
                    showMessage(welcomeMessage, EventType.MSG_INFO);
                }
                updateNewArchievement();
                updateNewMail();
                break;
            case INFO_NEW_MAIL:
                updateNewMail();
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * With a count above zero, the badge and its text show the number; with zero or no game
     * manager, both views are GONE and take no space.
     */
    private void updateNewMail() {
        View mailNotiView = findViewById(R.id.mailNotiView);
        TextView mailNotiTextView = (TextView) findViewById(R.id.mailNotiTextView);

        if (AndroidGameMng.getInstance()!= null && AndroidGameMng.getInstance().getNewMailCount() > 0) {
            mailNotiView.setVisibility(View.VISIBLE);
            mailNotiTextView.setVisibility(View.VISIBLE);
            mailNotiTextView.setText("" + AndroidGameMng.getInstance().getNewMailCount());
        } else {
            mailNotiView.setVisibility(View.GONE);
            mailNotiTextView.setVisibility(View.GONE);
        }
    }
    /**
     * Works like updateNewMail, but reads the new-achievement count from the current player.
     */
    private void updateNewArchievement() {
        View cupNotiView = findViewById(R.id.cupNotiView);
        TextView cupNotiTextView = (TextView) findViewById(R.id.cupNotiTextView);

        if (AndroidGameMng.getInstance().me != null && AndroidGameMng.getInstance().me.newArchievementCount > 0) {
            cupNotiView.setVisibility(View.VISIBLE);
            cupNotiTextView.setVisibility(View.VISIBLE);
            cupNotiTextView.setText("" + AndroidGameMng.getInstance().me.newArchievementCount);
        } else {
            cupNotiView.setVisibility(View.GONE);
            cupNotiTextView.setVisibility(View.GONE);
        }
    }
    private void boardReady() {
        changeBkImage();
    }
    private void aniBoardToMiddle() {
        // Needs all three fragments; if any is missing, nothing moves.
        MenuLeft menuLeft = (MenuLeft) getFragmentManager().findFragmentByTag(TAG_MENU_LEFT);
        MenuRight menuRight = (MenuRight) getFragmentManager().findFragmentByTag(TAG_MENU_RIGHT);
        BoardPaneFragment boardPaneFragment = (BoardPaneFragment) getFragmentManager().findFragmentByTag(TAG_BOARD);
        if (menuLeft != null && menuRight != null && boardPaneFragment != null) {
            int[] coordinates = new int[2];
            int[] coordinates2 = new int[2];
            menuLeft.getMainView().getLocationOnScreen(coordinates);
            menuRight.getMainView().getLocationOnScreen(coordinates2);
            // Uses screen coordinates to find the point halfway between the left menu's right edge
            // and the right menu's left edge. Example: left menu at x = 0 with width 200, right
            // menu at x = 1000, so midX = 0.5 × (0 + 200 + 1000) = 600.
            float midX = 0.5f * (coordinates[0] + menuLeft.getMainView().getWidth() + coordinates2[0]);
            boardPaneFragment.aniBoardToMiddle(midX);
        }
    }
    public void showToolTip(String text, View pointToView) {

    }
    private void showMessage(String msg, EventType eventType) {
        // Null or empty text shows nothing.
        if (msg == null || msg.isEmpty()) { return; }
        // Semi-transparent red for errors, yellow for warnings, green for everything else.
        final int bkcolor = Color.parseColor(eventType == EventType.MSG_ERROR ? "#aaff0000" : (eventType == EventType.MSG_WARNING ? "#aaffff00" : "#aa00ff00"));
        final TextView systemMessageText = (TextView) findViewById(R.id.systemMessageText);
        systemMessageText.clearAnimation();
        systemMessageText.setText(msg);
        systemMessageText.setBackgroundColor(bkcolor);
        systemMessageText.setVisibility(View.VISIBLE);
        // Restores full opacity in case an earlier fade was under way. The new text stays for 2 s,
        // fades over 2 s, then becomes INVISIBLE, keeping its layout space.
        systemMessageText.setAlpha(1f);
        systemMessageText.animate().alpha(0f).setStartDelay(2000).setDuration(2000).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            systemMessageText.setVisibility(View.INVISIBLE);
            }
        });
    }
    public void alertSimple(String title, String message) {
        alert(title, message, null, "OK", null, null);
    }
    /**
     * The id-based overloads turn resource ids into strings and pass them on until the all-String
     * version builds the dialog.
     */
    public void alert(Integer titleId, Integer messageId, Integer okId, Integer cancelId, OnClickListener alertOKListener) {
        alert(titleId, messageId, okId, cancelId, alertOKListener, null);
    }
    public void alert(Integer titleId, Integer messageId, Integer okId, Integer cancelId, OnClickListener alertOKListener, OnClickListener alertCancelListener) {
        String title = getResources().getString(titleId);
        String message = getResources().getString(messageId);
        alert(title, message, okId, cancelId, alertOKListener, alertCancelListener);
    }
    public void alert(String title, String message, Integer okId, Integer cancelId, OnClickListener alertOKListener, OnClickListener alertCancelListener) {
        // A null id gives a null string, and the String version then decides the defaults.
        String okString = okId != null ? getResources().getString(okId) : null;
        String cancelString = cancelId != null ? getResources().getString(cancelId) : null;
        alert(title, message, okString, cancelString, alertOKListener, alertCancelListener);
    }
    /**
     * A positive button appears only when an OK listener is given, labelled "ok" when okString is
     * null. A negative button appears when a cancel listener is given, labelled "cancel" if
     * cancelString is null, or when cancelString is given, with an empty listener that just closes
     * the dialog.
     */
    public void alert(String title, String message, String okString, String cancelString, OnClickListener alertOKListener, OnClickListener alertCancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert);
        if (alertOKListener != null) { alert.setPositiveButton((okString == null) ? getResources().getString(R.string.ok) : okString, alertOKListener); }
        if (cancelString == null) {
            cancelString = getResources().getString(R.string.cancel);
        }else {
            if (alertCancelListener == null) { alertCancelListener = new OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {} }; }
        }
        if (alertCancelListener != null) { alert.setNegativeButton(cancelString, alertCancelListener); }
        alert.setCancelable(false); // not cancelable with the back button
        alert.show();
    }

    /**
     * Returns true when the player's coins are below the requirement and the alert was shown; its
     * confirm button opens the shop dialog. Example: a requirement of 50 with 30 coins shows it;
     * with 50 coins it does not.
     */
    public boolean alertIfNotEnoughCoins(int payRequirement) {
        boolean shown = false;
        if (payRequirement > AndroidGameMng.getInstance().me.getUserProfile().getCoin()) {
            alert(R.string.coin_not_enough, R.string.coin_offer, R.string.coin_shop, R.string.cancel, new OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    PopupMng.getInstance().showDialog(PopupMng.DialogType.Shop);
                }
            });
            shown = true;
        }
        return shown;
    }

    /**
     * The static helpers let other classes reach the activity without holding a reference; they
     * all go through mainActivity.
     */
    public static void resetIdleTime() {
        mainActivity.resetIdleTime_();
    }
    public static void hideKeyboard() {
        mainActivity.hideKeyboard_();
    }

    public static String getResourceString(int stringId) {
        return mainActivity.getResources().getString(stringId);
    }

    public void shareGameAlert(final Integer gameId) {
        // Returns silently for a null or negative game id, or when the player has no clan.
        if (gameId == null || gameId < 0 || AndroidGameMng.getInstance().me.getClan() == null) { return; }
        PopupMng.getInstance().closeAllDialogAndPopups();
        // While the cooling period is above zero, the player sees how long to wait instead of the
        // share prompt.
        if (AndroidGameMng.getInstance().coolingPeriod_sharegame > 0) {
            String timeLeft = GuiLib.secondToTimeLeftString((int) AndroidGameMng.getInstance().coolingPeriod_sharegame);
            String title = getResourceString(R.string.share_wait);
            String msg = getResourceString(R.string.share_wait_for);
            alertSimple(title, String.format(msg, timeLeft));
        } else {
            String title = getResourceString(R.string.share_game);
            String btnStr = getResourceString(R.string.share);

            // Asks for a message of at most ShareGameMsgMaxLen characters; the callback resets the
            // idle time and sends the share request with the game id captured here.
            PopupMng.getInstance().requestPopupView(title, btnStr, "", 0, ShareGameMsgMaxLen, new PopupMng.IGotString() {
                @Override
                public void gotString(String string) {
                    resetIdleTime_();
                    ChessMng.getInstance().requestShareGame(string, gameId);
                }
            });
        }
    }
    private void resetIdleTime_() {
        if (ChessMng.getInstance() != null) {
            ChessMng.getInstance().resetIdleTime();
        }
    }

    private void hideKeyboard_() {
        // Without a focused view there is no window token to use, so the keyboard is left alone.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Paired radio buttons share one boolean preference. Checking "bellow" saves true and checking
     * "leftSide" saves false, and the same holds for the pgn and wxf pair. The three mark-move
     * buttons save 0, 1 or 2, and only when checked.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        if (view.getId() == R.id.bellowRadioButton) {
            controlBarLocactionSelection(checked);
        } else if (view.getId() == R.id.leftSideRadioButton) {
            controlBarLocactionSelection(!checked);
        } else if (view.getId() == R.id.pgnRadioButton) {
            notationSelection(checked);
        } else if (view.getId() == R.id.wxfRadioButton) {
            notationSelection(!checked);
        } else if (view.getId() == R.id.noMarkMoveRadioButton) {
            if (checked) {
                markMoveSelection(0);
            }
        } else if (view.getId() == R.id.squareMarkMoveRadioButton) {
            if (checked) {
                markMoveSelection(1);
            }
        } else if (view.getId() == R.id.arrowMarkMoveRadioButton) {
            if (checked) {
                markMoveSelection(2);
            }
        }
    }
    private void controlBarLocactionSelection(boolean bellow) {
        // Each selection saves the preference before broadcasting OPTIONS_CHANGED, so listeners
        // read the new value.
        PreferenceMng.getInstance().save(PrefKey.CONTROL_BELLOW, bellow);
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.OPTIONS_CHANGED);
    }
    private void notationSelection(boolean first) {
        PreferenceMng.getInstance().save(PrefKey.NOTATION, first);
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.OPTIONS_CHANGED);
    }
    private void markMoveSelection(int markMoveType) {
        PreferenceMng.getInstance().save(PrefKey.MARKMOVE, markMoveType);
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.OPTIONS_CHANGED);
    }
    private void initUserAchievement() {
        AssetManager assets = getAssets();
        try {
            // Achievement data comes from the bonus.xml asset; an IOException is only logged.
            InputStream inputStream = assets.open("bonus.xml");
            UserAchievement.initData(inputStream);
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
    }

    public List<DialogBaseTabFrag> getSettingTabList() {
        return null;
    }
    /**
     * Decodes in two passes. The first reads only the dimensions. The second decodes with the
     * largest power-of-two sample size that keeps both sides at or above REQUIRED_SIZE. The URI is
     * opened once for each pass.
     */
    public Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves while both halves stay at least 140. Example: 1000×600 becomes 500×300 (scale 2),
        // then 250×150 (scale 4), and then 125 < 140 stops it, so the scale is 4.
        while(true) {
            if(width_tmp / 2 < REQUIRED_SIZE  || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }
    public Bitmap getCurrentBoardBitmap() {
        // Needs the board fragment to be attached under TAG_BOARD.
        BoardPaneFragment boardPaneFragment = (BoardPaneFragment) getFragmentManager().findFragmentByTag(TAG_BOARD);
        return boardPaneFragment.getCurrentBoardBitmap();
    }
    public void copyToClipboard(Object obj) {
        if (obj != null) {
            int msgId = -1;
            ClipboardManager myClipboard;
            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData myClip = null;
            if (obj instanceof String) {
                myClip = ClipData.newPlainText("text", (String)obj);
                msgId = R.string.copy_fen;
                // Text containing a double quote is reported as a PGN copy, any other text as a
                // FEN copy.
                if (((String)obj).indexOf('"') >= 0) {
                    msgId = R.string.copy_pgn;
                }
            } else if (obj instanceof Bitmap) {
                // The bitmap is inserted into MediaStore, and the clip holds the resulting content
                // URI.
                // A failed insert gives no URI, and nothing is copied.
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), (Bitmap)obj, "Board", "Board Image");
                if (url != null) {
                    myClip = ClipData.newRawUri("Board", Uri.parse(url));
                    msgId = R.string.copy_img;
                }
            }
            if (myClip != null) {
                myClipboard.setPrimaryClip(myClip);
            }
            // Resource ids are positive, so the -1 start value means nothing was copied and no
            // message is shown; types other than String and Bitmap copy nothing.
            if (msgId > 0) {
                String msg = getResourceString(msgId);
                showMessage(msg, EventType.MSG_INFO);
            }
        }
    }
    public void showIndicatorView(boolean show, String title) {
        View indicatorLayout = findViewById(R.id.indicatorLayout);
        if (show) {
            TextView indicatorMessageText = (TextView) findViewById(R.id.indicatorMessageText);
            // A null title shows as empty text; hiding uses INVISIBLE, so the layout keeps its
            // space.
            indicatorMessageText.setText(title == null ? "" : title);
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            indicatorLayout.setVisibility(View.INVISIBLE);
        }
    }
    public void buyProduct(int idx) {
    }
    /**
     * Sends the id stored in preferences when there is one. Otherwise it registers with GCM on a
     * background thread and hands the result to the private overload on the UI thread in
     * onPostExecute. A failure or an empty id returns null, which the overload ignores.
     */
    public void sendGcmRegId() {
        if (_sentGcmRegId) { return; }
        final String gcmRegid = (String) PreferenceMng.getInstance().get(PrefKey.GCM_KEY);
        Log.v("DEVLOG", "CoreActivity, sendGcmRegId, from Pref, gcmRegid=" + gcmRegid);
        if (gcmRegid != null) {
            sendGcmRegId(gcmRegid);
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        String regId = gcm.register(ValueMng.getInstance().getGcmProjectId());
                        if (regId != null && !regId.isEmpty()) {
                            return regId;
                        }
                    } catch (IOException ex) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String gcmRegid) {
                    sendGcmRegId(gcmRegid);
                }
            }.execute(null, null, null);
        }
    }
    private void sendGcmRegId(String gcmRegid) {
        // The id is sent only when it is non-empty and the server is connected. Only after sending
        // is it saved and the flag set, so a call made while disconnected leaves both unchanged
        // and a later call tries again.
        Log.v("DEVLOG", "CoreActivity, sendGcmRegId, gcmRegid="+gcmRegid+", len="+(gcmRegid == null ? 0 : gcmRegid.length()));

        if (gcmRegid != null && ! gcmRegid.isEmpty() && ChessMng.getInstance().isConnected()) {
            Cmd cmd = new Cmd(CmdType.UPDATE);
            // The command names the property being updated and carries the id under that same key.
            cmd.add("prp", "pshg");
            cmd.add("pshg", gcmRegid);
            ChessMng.getInstance().sendToServer(cmd);
            PreferenceMng.getInstance().save(PrefKey.GCM_KEY, gcmRegid);
            _sentGcmRegId = true;
            Log.v("DEVLOG", "CoreActivity, SENTTTTT sendGcmRegId, gcmRegid="+gcmRegid+", len="+gcmRegid.length());
        }
    }

}
