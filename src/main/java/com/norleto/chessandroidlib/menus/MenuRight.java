package com.norleto.chessandroidlib.menus;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velberel.element.chat.Chat;
import com.velberel.element.chat.ChatMng;
import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

public class MenuRight extends MenuBaseFragment implements IButtonClick {

    /**
     * Each row pairs a button id with two drawables for GraphicBtnMng.
     */
    private static final int[][] btnIds = {
            {R.id.chatBtn, R.drawable.chat, R.drawable.chat_d},
            {R.id.requestCoinBtn, R.drawable.bkbtn, R.drawable.bkbtn_d},
    };

    private GraphicBtnMng graphicBtnMng;
    private MenuChatAdaptor chatAdaptor;
    private MenuPlayerAdaptor playerAdaptor;
    private EditText chatEditText;

    private int touchingX;
    private int touchingY;

    protected void setupButtons(LayoutInflater inflater, ViewGroup container) {
        mainView = inflater.inflate(R.layout.menu_right, container, false);

        menuSide = MenuBaseFragment.MenuSide.RIGHT;
        openCloseButton = (ImageButton) mainView.findViewById(R.id.rightOpenButton);

        playerAdaptor = new MenuPlayerAdaptor(mainView.getContext());
        chatAdaptor = new MenuChatAdaptor(mainView.getContext());
        graphicBtnMng = new GraphicBtnMng(this, btnIds);

        {
            // Adding order matters: index 0 is the chat tab, matching activeTag == 0 elsewhere in
            // this class.
            ImageButton tabBtn0 = (ImageButton) mainView.findViewById(R.id.rightTabButton0);
            ImageButton tabBtn1 = (ImageButton) mainView.findViewById(R.id.rightTabButton1);
            tabButtonList.add(tabBtn0);
            tabButtonList.add(tabBtn1);

            View rightTabText0 = mainView.findViewById(R.id.rightTabText0);
            View rightUserNumberLayout = mainView.findViewById(R.id.rightUserNumberLayout);
            textTabButtonList.add(rightTabText0);
            textTabButtonList.add(rightUserNumberLayout);
        }

        mainListView = (ListView) mainView.findViewById(R.id.rightListView);

        chatEditText = (EditText) mainView.findViewById(R.id.chatEditText);
        chatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME Done action sends. Other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendChat();
                    handled = true;
                }
                return handled;
            }
        });
        Button clearBtn = (Button) mainView.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatEditText.setText("");
                BasicActivity.resetIdleTime();
            }
        });

        // The chat adapter is shown first, and activeTab swaps it later.
        mainListView.setAdapter(chatAdaptor);
        mainListView.setClickable(true);
        // Records where the finger touched so the item-click handler can anchor its popup there.
        // Returning false lets the list still handle the touch and fire the item click.
        mainListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Raw coordinates are screen-relative, not relative to the list view.
                touchingX = (int) event.getRawX();
                touchingY = (int) event.getRawY();
                BasicActivity.resetIdleTime();
                return false;
            }
        });
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = mainListView.getItemAtPosition(position);
                // Tab 0 lists chats, any other tab lists users, so the popup purpose follows the
                // active tab.
                PopupMng.showQueryUserPopup(o, touchingX, touchingY,
                        activeTag == 0 ? PopupMng.QueryPopupPurpose.ForChat : PopupMng.QueryPopupPurpose.ForUserList);
            }
        });

        updateTableName();
    }

    private void updateTableName() {
        // Only acts while tab 0, the chat tab, is active, and a table is open.
        if (activeTag == 0 && AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().openingGame != null) {
            TextView tableNameText = (TextView) mainView.findViewById(R.id.tableNameText);
            tableNameText.setText(AndroidGameMng.getInstance().openingGame.getName());

            boolean canReq;
            // only for open clan game
            if (AndroidGameMng.getInstance().openingGame.isClan() &&
                    !ChessMng.getInstance().isFullReceivedCoins()) {
                canReq = true;
            } else {
                canReq = false;
            }

            ImageButton requestCoinBtn = (ImageButton) mainView.findViewById(R.id.requestCoinBtn);
            TextView requestCoinText = (TextView) mainView.findViewById(R.id.requestCoinText);
            int visibility = canReq ? View.VISIBLE : View.GONE;
            requestCoinBtn.setVisibility(visibility);
            requestCoinText.setVisibility(visibility);
        }
    }

    protected void activeTab(int activeTag) {
        super.activeTab(activeTag);

        // The chat input may be hidden by the switch, so the keyboard is dismissed first.
        hideKeyboard();

        View layout = mainView.findViewById(R.id.chatLayout);
        layout.setVisibility(activeTag == 0 ? View.VISIBLE : View.GONE);
        // Both tabs share one ListView, and only the adapter is swapped.
        mainListView.setAdapter(activeTag == 0 ? chatAdaptor : playerAdaptor);
    }

    private void hideKeyboard() {
        BasicActivity.hideKeyboard();
    }

    protected void flipOpenCloseMenu(boolean animate) {
        super.flipOpenCloseMenu(animate);
        hideKeyboard();
        notifyNewChats();
    }

    @Override
    public void buttonClicked(View btn, int tag) {
        if (btn.getId() == R.id.chatBtn) {
            sendChat();

        } else if (btn.getId() == R.id.requestCoinBtn) {
            String title = BasicActivity.getResourceString(R.string.request_coins);
            String buttonString = BasicActivity.getResourceString(R.string.request_btn);
            String requestCointMessageString = (String) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.REQUEST_COIN_MSG_KEY);
            PopupMng.getInstance().requestPopupView(title, buttonString, requestCointMessageString, 0, PopupMng.CoinRequestMaxLen, new PopupMng.IGotString() {
                @Override
                public void gotString(String string) {
                    ChessMng.getInstance().requestCoin(string);
                    // The sent message is stored so the next request popup starts with it.
                    PreferenceMng.getInstance().save(PreferenceMng.PrefKey.REQUEST_COIN_MSG_KEY, string);
                }
            });
        }
    }

    private void sendChat() {
        // Whitespace-only input is not sent, but the field is still cleared and the keyboard
        // hidden.
        String str = chatEditText.getText().toString().trim();
        chatEditText.setText("");
        hideKeyboard();
        if (!str.isEmpty()) {
            ChessMng.getInstance().sendChatMsg(str, null);
        }
    }

	@Override
	public boolean processEvent(InternalEvent event) {
		switch(event.eventType){
            case TICK_SECOND:
                updateRequestButton();
                break;

			case UPDATE_ME:
                boolean isDisable = AndroidGameMng.getInstance().me == null ||
                        AndroidGameMng.getInstance().me.isGuest();
                chatEditText.setHint(isDisable ? getString(R.string.guest_cannot_talk) : null);
            // UPDATE_ME has no break, so it falls through and also refreshes the table name and
            // request button here.
            case MY_JOIN:
                updateTableName();
				break;
			
			case UPDATE_ALL_USERS:
				playerAdaptor.notifyDataSetChanged();
                updateUserSize();
				break;
			
			case UPDATE_ALL_CHATS:
				chatAdaptor.notifyDataSetChanged();
                notifyNewChats();
                Log.v("TONY", "MenuRight, ChatMng UPDATE_ALL_CHATS");
				break;
			
			default:
				break;
		}
		return true;
	}

    private void updateUserSize() {
        final int userCount = ChessMng.getInstance().gameMng.userMng.size();
        TextView rightUserNumberViewText = (TextView) mainView.findViewById(R.id.rightUserNumberViewText);
        // Concatenation is needed because setText(int) would look the number up as a resource id.
        rightUserNumberViewText.setText("" + userCount);
    }

    /**
     * While the menu is open, the id of the newest chat is saved as the read marker, or -1 when
     * there are no chats. While it is closed, the badge counts chats after that marker.
     */
    private void notifyNewChats() {
        int newChatCount = 0;
        ClientGame game = ChessMng.getInstance().gameMng.openingGame;
        if (game != null) {
            ChatMng chatMng = (ChatMng) ChessMng.getInstance().gameMng.chatMng;
            if (isOpening()) {
                Long lastChatId = -1L;
                if (chatMng.size() > 0) {
                    Chat lastChat = (Chat) chatMng.getWithRow(chatMng.size() - 1);
                    lastChatId = lastChat.getId();
                }
                PreferenceMng.getInstance().save(PreferenceMng.PrefKey.LAST_CHAT_ID, lastChatId);
            } else {
                Long lastChatId = (Long) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.LAST_CHAT_ID);
                newChatCount = chatMng.countLatterItems(lastChatId);
            }
        }

        View rightMenuNotiView = mainView.findViewById(R.id.rightMenuNotiView);
        TextView rightMenuNotiTextView = (TextView) mainView.findViewById(R.id.rightMenuNotiTextView);
        if (newChatCount == 0) {
            rightMenuNotiView.setVisibility(View.GONE);
            rightMenuNotiTextView.setVisibility(View.GONE);
        } else {
            // Counts above 100 show "!", so 100 shows "100" and 101 shows "!". Appending "" keeps
            // setText from treating the int as a string resource id.
            rightMenuNotiTextView.setText(newChatCount > 100 ? "!" : newChatCount + "");
            rightMenuNotiView.setVisibility(View.VISIBLE);
            rightMenuNotiTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every second. It only updates the button while updateTableName has made it visible,
     * which happens only in a clan game.
     */
    private void updateRequestButton() {
        if (AndroidGameMng.getInstance() == null || AndroidGameMng.getInstance().openingGame == null ||
                !AndroidGameMng.getInstance().openingGame.isClan()) {
            return;
        }

        ImageButton requestCoinBtn = (ImageButton) mainView.findViewById(R.id.requestCoinBtn);

        if (requestCoinBtn.getVisibility() == View.VISIBLE) {
            TextView requestCoinText = (TextView) mainView.findViewById(R.id.requestCoinText);
            boolean oldEnable = requestCoinBtn.isEnabled();
            // While cooling down, the label becomes the remaining time and the button is disabled.
            // At zero, the normal label and click are restored.
            if (AndroidGameMng.getInstance().coolingPeriod_reqCoins > 0) {
                String str = GuiLib.secondToTimeLeftString((int)AndroidGameMng.getInstance().coolingPeriod_reqCoins);
                requestCoinText.setText(str);
                requestCoinBtn.setClickable(false);
                requestCoinBtn.setEnabled(false);
            } else {
                requestCoinText.setText(R.string.request_coins);
                requestCoinBtn.setClickable(true);
                requestCoinBtn.setEnabled(true);
            }

            // Button graphics are refreshed only when the enabled state actually flips, not on
            // every tick.
            if (oldEnable != requestCoinBtn.isEnabled()) {
                graphicBtnMng.updateEnabledStates();
            }
        }
    }

}
