/*
 * Left menu fragment that lists games by type across three tabs and offers a join or fight button
 * for the selected type. setupButtons inflates the layout, registers the tab views and wires the
 * game list, where clicking a row requests to join that game. activeTab then sets gameType and
 * calls updateStatus, so updateStatus relies on setupButtons having run and a tab having been
 * chosen. processEvent refreshes the join area each second while a fight cooling period runs, and
 * refreshes the list and the correspondence-move badges when games change.
 */
package com.norleto.chessandroidlib.menus;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.element.game.Game;
import com.velberel.element.game.GameTimer;
import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

import java.util.List;

public class MenuLeft extends MenuBaseFragment implements IButtonClick {

  /**
   * Each row is a view id followed by two drawables, handed to GraphicBtnMng; clicks on that
   * button come back through buttonClicked.
   */
  private static final int[][] btnIds = new int[][]{
    {R.id.gameJoinButton, R.drawable.bkbtn, R.drawable.bkbtn_d},
  };

  /**
   * One list background color per tab, indexed by the active tab in updateStatus; the three
   * entries match the three tab buttons.
   */
  private static final String[] tabColorStrings = new String[] {"#888888", "#885555", "#111155"};
  
  
  private GraphicBtnMng graphicBtnMng = null;
  /**
   * Null until activeTab runs; updateStatus and buttonClicked both read it.
   */
  private Game.GameType gameType;
  private MenuGameAdapter gameListAdapter;

  @Override
  protected void setupButtons(LayoutInflater inflater, ViewGroup container) {
    this.mainView = inflater.inflate(R.layout.menu_left, container, false);

    graphicBtnMng = new GraphicBtnMng(this, btnIds);

    openCloseButton = (ImageButton)mainView.findViewById(R.id.leftOpenButton);
    
    ImageButton tabBtn0 = (ImageButton)mainView.findViewById(R.id.leftTabButton0);
    ImageButton tabBtn1 = (ImageButton)mainView.findViewById(R.id.leftTabButton1);
    ImageButton tabBtn2 = (ImageButton)mainView.findViewById(R.id.leftTabButton2);
    tabButtonList.add(tabBtn0); tabButtonList.add(tabBtn1); tabButtonList.add(tabBtn2);
    View textTabBtn0 = mainView.findViewById(R.id.leftTabText0);
    View textTabBtn1 = mainView.findViewById(R.id.leftTabText1);
    View texTabBtn2 = mainView.findViewById(R.id.leftTabText2);
    textTabButtonList.add(textTabBtn0); textTabButtonList.add(textTabBtn1); textTabButtonList.add(texTabBtn2);

    // initialise list view
    mainListView = (ListView)mainView.findViewById(R.id.leftListView);
    // Starts on FREE; updateStatus later switches the adapter to the selected tab's type through
    // setGameType.
    gameListAdapter = new MenuGameAdapter<>(mainView.getContext(), Game.GameType.FREE);
    mainListView.setAdapter(gameListAdapter);
    mainListView.setClickable(true);
    mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row item is cast to ClientGame and joined with Side.NONE; the idle timer is reset
        // so the click counts as user activity.
        ClientGame clickedGame = (ClientGame)mainListView.getItemAtPosition(position);
        ChessMng.getInstance().requestJoin(clickedGame, Side.NONE);
        BasicActivity.resetIdleTime();
      }
    });
  }

  @Override
  protected void activeTab(int activeTag) {
    super.activeTab(activeTag);
    // The tab index picks from allGameTypes, so tab order must match that array's order.
    this.gameType = Game.GameType.allGameTypes[activeTag];
    updateStatus();
  }

  private void updateStatus() {
    LinearLayout joinGameLayout = (LinearLayout) mainView.findViewById(R.id.joinGameLayout);
    // The correspondence tab hides the whole join area and skips the button setup below.
    joinGameLayout.setVisibility(gameType == Game.GameType.CORR ? View.GONE : View.VISIBLE);
    if (gameType != Game.GameType.CORR) {
      TextView gameJoinButtonText = (TextView)mainView.findViewById(R.id.gameJoinButtonText);
      TextView gameJoinWaitingText = (TextView)mainView.findViewById(R.id.gameJoinWaitingText);
      TextView gameTypeJoinWaitingText = (TextView)mainView.findViewById(R.id.gameTypeJoinWaitingText);
      ImageButton gameJoinButton = (ImageButton)mainView.findViewById(R.id.gameJoinButton);

      // Cleared first so waiting texts left from an earlier cooling period disappear once it ends.
      gameJoinWaitingText.setText("");
      gameTypeJoinWaitingText.setText("");

      gameJoinButton.setVisibility(View.VISIBLE);
      gameJoinButtonText.setVisibility(View.VISIBLE);

      if (gameType == Game.GameType.FREE) {
        gameJoinButtonText.setText("Join");
      } else {
        gameJoinButtonText.setText("Fight");
        // While the fight cooling period is positive, the button and its label are hidden and
        // replaced by the remaining time, formatted into the waiting_for_rival string.
        if (AndroidGameMng.getInstance().coolingPeriod_fight > 0) {
          gameJoinButtonText.setVisibility(View.GONE);
          gameJoinButton.setVisibility(View.GONE);
          String str = BasicActivity.getResourceString(R.string.waiting_for_rival);
          String s = GuiLib.secondToTimeLeftString((int)AndroidGameMng.getInstance().coolingPeriod_fight);
          gameJoinWaitingText.setText(String.format(str, s));

          String gameTypeName = BasicActivity.getResourceString(R.string.waitingforgametype_any);
          // An index of 0, 1 or 2 names Bullet, Blitz5 or Rapid30; any other value keeps the
          // generic "any" text.
          if (AndroidGameMng.getInstance().coolingPeriod_fightIdx == 0)
            gameTypeName = GameTimer.Bullet.getName();
          else if (AndroidGameMng.getInstance().coolingPeriod_fightIdx == 1)
            gameTypeName = GameTimer.Blitz5.getName();
          else if (AndroidGameMng.getInstance().coolingPeriod_fightIdx == 2)
            gameTypeName = GameTimer.Rapid30.getName();
          gameTypeJoinWaitingText.setText(gameTypeName);
        }
      }
    }

    // Runs for every type, CORR included, so the list follows the tab even when the join area is
    // hidden.
    gameListAdapter.setGameType(this.gameType);
    // The color comes from the active tab index, which must stay within 0 to 2 for this array.
    mainListView.setBackgroundColor(Color.parseColor(tabColorStrings[activeTag]));
  }

  @Override
  public void guiReady() {
    super.guiReady();
    // Badges are set as soon as the GUI is ready, so they show before any game update event
    // arrives.
    notifyNewCorrMoves();
  }

  // ========= Button Callback > IButtonClick ===========================================
  public void buttonClicked(View btn, int tag) {
    // LADDER opens a request popup instead of joining directly; every other type requests a join
    // at once with the current gameType.
    if (this.gameType == Game.GameType.LADDER) {
      PopupMng.getInstance().showPopup(PopupMng.PopupType.RequestLadder, null);
    } else {
      ChessMng.getInstance().requestJoin(-1L, Side.NONE, this.gameType);
    }
  }

  public boolean processEvent(InternalEvent event) {
    switch (event.eventType) {
      case TICK_SECOND:
        // During cooling the countdown text is refreshed every second; once it reaches zero, the
        // view is rebuilt only if the button is still hidden, which brings it back exactly once.
        if (AndroidGameMng.getInstance().coolingPeriod_fight > 0) {
          updateStatus();
        } else {
          final View gameJoinButton = mainView.findViewById(R.id.gameJoinButton);
          if (gameJoinButton.getVisibility() != View.VISIBLE) {
            updateStatus();
          }
        }
        break;
      case UPDATE_ALL_GAMES:
        gameListAdapter.notifyDataSetChanged();
        // Badges are recomputed only when updateNotificationCorrGame reports true.
        if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().updateNotificationCorrGame())
          notifyNewCorrMoves();
        break;
      case UPDATE_A_GAME:
        gameListAdapter.notifyDataSetChanged();
        if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().updateNotificationCorrGame())
          notifyNewCorrMoves();
        break;
      default:
        break;
    }
    // Returns true for every event type, handled or not.
    return true;
  }

  private void notifyNewCorrMoves() {
    int newCorrMoveCount = 0;
    // The count stays 0 when the manager, the current user or the table is missing, which hides
    // every badge.
    if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().me != null) {
      List<Long> list = AndroidGameMng.getInstance().me.getNotificatedCorrTable();
      if (list != null)
        newCorrMoveCount = list.size();
    }

    View leftMenuNotiView = mainView.findViewById(R.id.leftMenuNotiView);
    TextView leftMenuNotiTextView = (TextView)mainView.findViewById(R.id.leftMenuNotiTextView);
    View corrNotiView = mainView.findViewById(R.id.corrNotiView);
    TextView corrNotiTextView = (TextView)mainView.findViewById(R.id.corrNotiTextView);

    if (newCorrMoveCount == 0) {
      leftMenuNotiView.setVisibility(View.GONE);
      leftMenuNotiTextView.setVisibility(View.GONE);
      corrNotiView.setVisibility(View.GONE);
      corrNotiTextView.setVisibility(View.GONE);
    } else {
      // Counts above 100 show "!" instead: 101 gives "!", while 100 gives "100".
      String s = newCorrMoveCount > 100 ? "!" : "" + newCorrMoveCount;

      leftMenuNotiTextView.setText(s);
      leftMenuNotiTextView.setVisibility(View.VISIBLE);
      leftMenuNotiView.setVisibility(View.VISIBLE);

      corrNotiTextView.setText(s);
      corrNotiTextView.setVisibility(View.VISIBLE);
      corrNotiView.setVisibility(View.VISIBLE);
    }
  }
}
