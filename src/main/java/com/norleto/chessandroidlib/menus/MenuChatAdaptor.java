package com.norleto.chessandroidlib.menus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.element.chat.Chat;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.velberel.interfaces.IClan;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.components.GameInfoFrag;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

import java.util.List;

import org.json.simple.JSONObject;

public class MenuChatAdaptor extends ArrayAdapter<Chat> implements IButtonClick {
	
	/**
	 * Limit of coin donation for each time.
	 */
	private static final int COIN_DONATATION_LIMIT_EACHTIME = 8;
   
    private final int warningColor = Color.parseColor("#ff8888");
    private final Context context;
    private final GraphicBtnMng graphicBtnMng;
    
    
    //@formatter:off
    private static final int[][] btnIds = {
    	//btn id, image for enable, image for disable
		{R.id.chatPlayerInfoBtn, R.drawable.info, R.drawable.info2},
		{R.id.chatGameShareButton, R.drawable.bkbtn, R.drawable.bkbtn_d},
		{R.id.chatAcceptButton, R.drawable.bkbtn, R.drawable.bkbtn_d},
		{R.id.chatRejectButton, R.drawable.bkbtn, R.drawable.bkbtn_d},
		{R.id.chatDonateButton, R.drawable.bkbtn, R.drawable.bkbtn_d},
    };
    
    private static final int[] viewIds = new int [] {
    	R.id.chatBadge0, 
    	R.id.chatBadge0num, 
    	R.id.chatBadge1, 
    	R.id.chatBadge1num, 
    	-1,
    	-1,
    	R.id.chatPlayerName, 
    	R.id.chatClanLayout,
    	R.id.chatClanBadge,
    	R.id.chatClanName,
    	-1,
    	R.id.roleChatPlayerTextView,
    };
    //@formatter:on

    public MenuChatAdaptor(Context context) {
        super(context, R.layout.rowmenu_chat);
        this.context = context;
        graphicBtnMng = new GraphicBtnMng(this, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// 1. Create inflated layout
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowmenu_chat, parent, false);
            // Buttons are wired only when a row is first inflated. Recycled rows keep their wiring
            // and only get new tags.
            graphicBtnMng.setup(this, btnIds, convertView);
        }
        
        //tag
        for (int i = 0; i < btnIds.length; i++) {
        	View view = convertView.findViewById(btnIds[i][0]);
			// Rows are recycled, so the tag is reset on every bind. buttonClicked reads this tag
			// back through getItem to find the chat, and a stale tag would act on another row's
			// chat.
			view.setTag(position);
		}
        View infoBtn = convertView.findViewById(R.id.chatPlayerInfoBtn);
        infoBtn.setTag(position);

        
        Chat chat;
        synchronized (AndroidGameMng.getInstance().chatMng.getList()) {
        	chat = getItem(position);
		}
        if (chat != null) {
        	int textColor = Color.WHITE;
        	String msg = null;
			String extMsg = null;
			
        	String otherName;
        	if (chat.getOtherUser() != null) {
        		otherName = chat.getOtherUser().getName();
        	}
        	else {
        		// The placeholder is used in formatted role messages when the chat names no other
        		// user.
        		otherName = "*";
        	}

			View shareGameLayout = convertView.findViewById(R.id.chatShareLayout);
			View joinLayout = convertView.findViewById(R.id.chatJoinLayout);
			View donationLayout = convertView.findViewById(R.id.chatDonateLayout);
			// A recycled row may still show the share, join or donate layout from its previous
			// chat. All three are hidden here, and only the case for this chat's role shows one
			// again.
			shareGameLayout.setVisibility(View.GONE);
			joinLayout.setVisibility(View.GONE);
			donationLayout.setVisibility(View.GONE);
			
			Resources r = BasicActivity.getInstance().getResources();
			String str;
        	switch (chat.getChatRole()) {
			case System:
				textColor = Color.GREEN;
				break;
			case Kick:
				str = r.getString(R.string.clan_kicked);
				msg = String.format(str, otherName);
				textColor = warningColor;
				break;
			case Leave:
				msg = r.getString(R.string.clan_left);
				textColor = warningColor;
				break;
			case Promote:
				str = r.getString(R.string.clan_promoted);
				msg = String.format(str, otherName);
				textColor = Color.GREEN;
				break;
			case Demote:
				str = r.getString(R.string.clan_demoted);
				msg = String.format(str, otherName);
				textColor = warningColor;
				break;
			case Join:
				msg = r.getString(R.string.clan_joined);
				textColor = Color.GREEN;
				break;
			case JoinRequest:
				joinLayout.setVisibility(View.VISIBLE);
				joinLayout.setTag(position);
				break;
			case JoinAccept:
				str = r.getString(R.string.clan_accepted_by);
				msg = String.format(str, otherName);
				textColor = Color.GREEN;
				break;
			case JoinReject:
				str = r.getString(R.string.clan_rejected_by);
				msg = String.format(str, otherName);
				textColor = warningColor;
				break;
			case CoinRequest:
				{
					donationLayout.setVisibility(View.VISIBLE);
					donationLayout.setTag(position);
					View chatDonateBtnLayout = convertView.findViewById(R.id.chatDonateBtnLayout);
					TextView chatDonateProgressText = (TextView) convertView.findViewById(R.id.chatDonateProgressText);
					ProgressBar donateProgressBar = (ProgressBar) convertView.findViewById(R.id.donateProgressBar);
					Long received = chat.getCoinReceived();
					Long limit = (chat.getCoinLimit() != null)? chat.getCoinLimit().longValue() : 0L;
					//to display a maximum limit
					limit = Math.max(
							limit.longValue(), chat.getUser().getUserProfile().getReceivedLimit().longValue()
							);
					chatDonateProgressText.setText(received + "/" + limit);
					//set the max first so the progress is not clamped to the old max
					donateProgressBar.setMax(limit.intValue());
					donateProgressBar.setProgress(received != null? received.intValue() : 0);
					
					//show friend name that has donated to me
					if (AndroidGameMng.getInstance().me.sameId(chat.getUser())) {
						List<String> donatorList = chat.getUserDonationNameList();
						if (donatorList == null || donatorList.isEmpty()) {
							// An empty string keeps the extra text view hidden further down.
							extMsg = "";
						}
						else {
							extMsg = "(";
							for (String name : donatorList) {
								// extMsg starts as "(", so a separator is added only after the
								// first name. For example, ["A", "B"] gives "(A, B)".
								if (extMsg.length() > 1) {
									extMsg += ", ";
								}
								extMsg += name;
							}
							extMsg += ")";
						}
						// The requester cannot donate to their own request, so the donate buttons
						// are hidden for them.
						chatDonateBtnLayout.setVisibility(View.GONE);
					}
					else {
						Long mydonation = chat.getDonatedAmount( AndroidGameMng.getInstance().me.getId() );
						// The experience note appears only once my donation to this request
						// reaches the per-time limit of 8. The experience figure shown equals the
						// donated amount.
						if (mydonation != null && mydonation >= COIN_DONATATION_LIMIT_EACHTIME) {
							int exp = mydonation.intValue();
							str = r.getString(R.string.coin_donated_got_expeience);
							extMsg = String.format(str, mydonation, exp);
						}
						chatDonateBtnLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			case ShareGame:
				// The share layout shows only when the game was set up; a parse or setup failure
				// leaves it hidden rather than showing another row's game.
				try {
					ClientGame clientGame = new ClientGame<>();
					clientGame.setId(chat.getSharingGame_id());
					clientGame.setGameResult(GameResult.get( chat.getSharingGame_result()) );
					clientGame.setGameResultReason(GameResultReason.get( chat.getSharingGame_reason()) );
					
					String jsonStringAllUsers = chat.getSharingGame_allUsers();
					JSONObject dict = Cmd.JSONParseDictionary(jsonStringAllUsers);
					
					ClientUser wuser = new ClientUser();
					wuser.jsonParse( (JSONObject)dict.get("w") );
					clientGame.userJoin(wuser, Side.WHITE);
					ClientUser buser = new ClientUser();
					buser.jsonParse( (JSONObject)dict.get("b") );
					clientGame.userJoin(buser, Side.BLACK);
					
					GameInfoFrag.setupGame(convertView, clientGame, false, GuiLib.UserPurpose.CHATLIST);
					shareGameLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					//If failed to set the information, do nothing
				}
				shareGameLayout.setTag(position);
				break;
			default:
				break;
        	}

        	// This covers roles that set no text of their own (System, JoinRequest, CoinRequest,
        	// ShareGame and any other role), which show the raw chat message.
        	if (msg == null) {
        		msg = chat.getMessage();
        	}
        	
        	GuiLib.setUser(chat.getUser(), convertView, viewIds, GuiLib.UserPurpose.CHATLIST);
        	
			TextView chatTextView = (TextView) convertView.findViewById(R.id.chatTextView);
			chatTextView.setText(msg);
			chatTextView.setTextColor(textColor);

        	TextView chatTimeTextView = (TextView) convertView.findViewById(R.id.chatTimeTextView);
        	chatTimeTextView.setText(GuiLib.timePeriodString(chat.getServerTime()));
        	
        	//Check and show player role
        	IClan clan = chat.getUser().getClan();
        	boolean shouldDisplayUserRole;
        	// The && binds before the ||, so an officer role alone is enough to show the role
        	// text, whatever the clan.
        	if (clan != null && clan.sameId(ChessMng.getInstance().gameMng.openingGame) || chat.getUser().getUserRole().isOfficer()) {
        		shouldDisplayUserRole = true;
        	}
        	else {
        		shouldDisplayUserRole = false;
        	}
        	
        	TextView roleChatPlayerTextView = (TextView) convertView.findViewById(R.id.roleChatPlayerTextView);
        	if (shouldDisplayUserRole) {
        		roleChatPlayerTextView.setVisibility(View.VISIBLE);
        	}
        	else {
        		roleChatPlayerTextView.setVisibility(View.GONE);
        	}
        	
        	
        	TextView chatExtraTextView = (TextView) convertView.findViewById(R.id.chatExtraTextView);
        	if (extMsg == null || extMsg.isEmpty()) {
        		chatExtraTextView.setVisibility(View.GONE);
        	}
        	else {
        		chatExtraTextView.setText(extMsg);
        		chatExtraTextView.setVisibility(View.VISIBLE);
        	}
        }
        
        return convertView;
    }


    @Override
	public int getCount() {
    	// This reports an empty list until the game manager exists, so the adapter can be attached
    	// early.
    	if (AndroidGameMng.getInstance() == null) {
    		return 0;
    	}
    	else {
        	synchronized (AndroidGameMng.getInstance().chatMng.getList()) {
        		return AndroidGameMng.getInstance().chatMng.size();
        	}
    	}
	}


	@Override
	public Chat getItem(int position) {
		//inverse the position, the last chat comes first
    	synchronized (AndroidGameMng.getInstance().chatMng.getList()) {
    		// The list is shown newest first, so the adapter position is mirrored onto the stored
    		// row. With 5 chats, position 0 reads row 4 and position 4 reads row 0. Locking the
    		// list keeps size() and the lookup consistent with each other.
    		return (Chat) AndroidGameMng.getInstance().chatMng.getWithRow(
    				AndroidGameMng.getInstance().chatMng.size() - position - 1
					);
		}
	}


	@Override
	public long getItemId(int position) {
		//inverse the position, the last chat comes first
		return AndroidGameMng.getInstance().chatMng.size() - position - 1;
	}


	@Override
	public ImageButton getButtonById(int id) {
		//nothing, not necessary
		return null;
	}


	@Override
	public void buttonClicked(View btn, int tag) {
		Chat chat = getItem(tag);
		// A chat that has gone from the list is ignored, so a late tap does nothing.
		if (chat != null) {
			int btnId = btn.getId();
			
			if (btnId == R.id.chatPlayerInfoBtn) {
				PopupMng.getInstance().showDialog(PopupMng.DialogType.Profile, chat.getUser());
			}
			else if (btnId == R.id.chatGameShareButton) {
				Long sharedGameId = chat.getSharingGame_id();
				// A null or negative game id opens no board.
				if (sharedGameId != null && sharedGameId >= 0) {
					PopupMng.getInstance().showDialog(PopupMng.DialogType.Board, sharedGameId);
				}
			}
			else if (btnId == R.id.chatAcceptButton) {
				//"sprp" answer "yes"
				acceptRequestJoin(chat, true);
			}
			else if (btnId == R.id.chatRejectButton) {
				//"sprp" answer "no"
				acceptRequestJoin(chat, false);
			}
			else if (btnId == R.id.chatDonateButton) {
				PopupMng.getInstance().showPopup(PopupMng.PopupType.DonateTo, chat.getUser());
			}
		}
	}
	
	private void acceptRequestJoin(Chat chat, boolean accpeted) {
		// Nothing is sent when the requesting user is unknown. Otherwise a JOIN command carries
		// the yes/no answer for that user's clan request.
		if (chat.getUser() != null) {
			Cmd cmd = new Cmd(CmdType.JOIN);
			cmd.add("prp", "cln");
			cmd.add("sprp", accpeted? "yes" : "no");
			cmd.add("o", chat.getUser().getId());
			ChessMng.getInstance().sendToServer(cmd);
		}
	}


}
