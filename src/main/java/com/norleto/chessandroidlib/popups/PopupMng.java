/*
 * Builds and shows the chess app's tabbed dialogs and small popups, and sends the server commands
 * that their buttons trigger. A single PopupMng, registered by its constructor, maps each
 * DialogType to a list of tab fragments for DialogBaseFrag.openDialog. It maps each PopupType to a
 * PopupBaseFrag, which is swapped into the popupFragment container. The user query popup picks its
 * buttons from guest status, clan membership and clan role, and its callbacks send Cmd objects
 * through ChessMng or reopen this manager's dialogs. The clan invite cooldown is static state,
 * counted in seconds derived from the activity's quarter-second tick counter.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;

import com.velberel.elelement.clan.Clan;
import com.velberel.elelement.clan.ClanRole;
import com.velberel.element.chat.Chat;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.GameTimer;
import com.velberel.element.user.User;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IButtonPressed;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogClanProfile;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogClanSearch;
import com.norleto.chessandroidlib.popups.dialogs.clan.DialogCreateClan;
import com.norleto.chessandroidlib.popups.dialogs.maillog.DialogBoard;
import com.norleto.chessandroidlib.popups.dialogs.maillog.DialogLogs;
import com.norleto.chessandroidlib.popups.dialogs.maillog.DialogMails;
import com.norleto.chessandroidlib.popups.dialogs.maillog.DialogPgn;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogCreateUser;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogUserAchievement;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogUserProfile;
import com.norleto.chessandroidlib.popups.dialogs.shop.DialogCredits;
import com.norleto.chessandroidlib.popups.dialogs.shop.DialogShop;
import com.norleto.chessandroidlib.popups.dialogs.top.DialogTopClans;
import com.norleto.chessandroidlib.popups.dialogs.top.DialogTopUsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupMng {
	   /**
	    * Used as the maximum length of the kick message typed in the kick prompt.
	    */
	   public final static int CoinRequestMaxLen = 64;
	   private static PopupMng instance = null;
	/**
	 * Returns null until a PopupMng has been constructed.
	 */
	public static PopupMng getInstance() {
		return instance;
	}
	private final  Activity activity;
	 /**
	  * Registers itself as the shared instance, so a later construction replaces the earlier one
	  * for every getInstance caller.
	  */
	 public PopupMng(Activity activity) {
		this.activity = activity;
		instance = this;
	 }
	
	 
	 /**
	  * Each value selects a fixed set of tabs in showDialog.
	  */
	 public enum DialogType{Profile, Top, Mail, Setting, Shop, Pgn, Board, CurrentGameLog};
	 /**
	  * With no argument, Profile falls back to the signed-in user.
	  */
	 public void showDialog(DialogType dlgType) {
		 showDialog(dlgType, null);
	 }
	 
	 /**
	  * Picks the tabs for dlgType and opens them as one dialog. For Profile, obj may be a Clan, a
	  * User or null. A Clan gives a clan tab, then the signed-in user's profile with no second
	  * clan tab, then clan search. A guest or null user gets the account creation tab and clan
	  * search.
	  */
	 public DialogBaseFrag showDialog(DialogType dlgType, Object obj) {
		 // No branch assigns this, so openDialog always receives null as the extra tab.
		 DialogBaseTabFrag extraDialogBaseTabFrag = null;
		 List<DialogBaseTabFrag> tabFragmentList = new ArrayList<DialogBaseTabFrag>();
		 switch (dlgType) {
		 case Profile:
			// Cleared when a Clan was passed, so the profile tabs do not add a second clan tab.
			boolean needClanProfile = true;
			 if (obj instanceof Clan) {
				tabFragmentList.add(new DialogClanProfile((Clan)obj));
				needClanProfile = false;
			}
			 User user;
			 // Any obj that is not a User, including a Clan, falls back to the signed-in user.
			 if (obj == null || !(obj instanceof User))
				 user = ChessMng.getInstance().gameMng.me;
			 else user = (User)obj;
			// Only a non-guest user gets a profile tab; everyone else is offered account creation
			// instead.
			if (user != null && ! user.isGuest()) {
				tabFragmentList.add(new DialogUserProfile(user));
				if (needClanProfile) {
					// A user without a clan is offered clan creation in place of a clan profile.
					if (user.getClan() == null) {
						tabFragmentList.add(new DialogCreateClan(null));
					}
					else {
						tabFragmentList.add(new DialogClanProfile((Clan)user.getClan()));
					}
				}
			}
			else {
				tabFragmentList.add(new DialogCreateUser());
			}
			tabFragmentList.add(new DialogClanSearch());
			
			 break;
		 case Top:
			 tabFragmentList.add(new DialogTopClans());
			 tabFragmentList.add(new DialogTopUsers());
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.TOP));
			 tabFragmentList.add(new DialogUserAchievement());
			 break;
		 case Mail:
				 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.MY_GAMES));
				 tabFragmentList.add(new DialogMails());
				 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.BOOKMARKS));
			 break;
		 case Setting:
			 // Replaces the list with whatever the activity supplies for settings.
			 tabFragmentList = BasicActivity.getInstance().getSettingTabList();
			 break;
		 case Shop:
			 // Arrays.asList gives a fixed-size list, so tabs cannot be added to or removed from
			 // this one.
			 tabFragmentList = Arrays.asList(new DialogBaseTabFrag[]{new DialogShop(), new DialogCredits()});
			 break;
		 case Board:
			 // The board tab is only added when obj is a Long; the other tabs come regardless.
			 if (obj != null && obj instanceof Long) {
				 tabFragmentList.add(new DialogBoard((Long) obj));
			 }
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.MY_GAMES));
			 tabFragmentList.add(new DialogMails());
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.BOOKMARKS));
			 break;
		 case Pgn:
			 // The PGN text is captured once, when the dialog opens.
			 String pgnString = ChessMng.getInstance().gameMng.createCurrentGamePgnString();
			 tabFragmentList.add(new DialogPgn(pgnString));
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.MY_GAMES));
			 tabFragmentList.add(new DialogMails());
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.BOOKMARKS));
			 break;
		 case CurrentGameLog:
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.CURRENT_TABLE_GAMES));
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.MY_GAMES));
			 tabFragmentList.add(new DialogMails());
			 tabFragmentList.add(new DialogLogs(DialogLogs.LogType.BOOKMARKS));
			 break;
		 default: break;
		 }
		 return showDialog(tabFragmentList, extraDialogBaseTabFrag);
	 }

	private DialogBaseFrag showDialog(List<DialogBaseTabFrag> tabFragmentList, DialogBaseTabFrag extraDialogBaseTabFrag) {
		return DialogBaseFrag.openDialog(tabFragmentList, extraDialogBaseTabFrag);
	}
	/**
	 * replace swaps out whatever popup sits in the popupFragment container, so it holds at most
	 * one of these popups; null is ignored.
	 */
	public void showPopup(PopupBaseFrag popupBaseFrag) {
		if (popupBaseFrag != null) {
		  BasicActivity.getInstance().getFragmentManager().beginTransaction()
		  .replace(R.id.popupFragment, popupBaseFrag).commit(); 
		}
	}

	public enum PopupType{InvitePlaying, BeingInvitedPlaying, RequestLadder, InvitePlayingMore, InviteJoiningClan, DonateTo};
	public void showPopup(PopupType popupType, Object obj) {
		showPopup(popupType, obj, null);
	}
	/**
	 * Builds the popup only when obj has the expected type; otherwise popupBaseFrag stays null and
	 * the final showPopup call does nothing. For BeingInvitedPlaying, obj2 must be a Long or null,
	 * or the cast throws.
	 */
	public void showPopup(PopupType popupType, Object obj, Object obj2) {
		BasicActivity.resetIdleTime();
		 PopupBaseFrag popupBaseFrag = null;
		 switch (popupType) {
		 case InvitePlaying:
			 if (obj instanceof User) {
				 popupBaseFrag = new PopupInvitePlaying((User) obj);
			 }
			 break;
		 case BeingInvitedPlaying:
			 if (obj instanceof User) {
				 popupBaseFrag = new PopupBeingInvitedPlaying((User) obj, (Long)obj2);
			 }
			 break;
		 case RequestLadder:
			 popupBaseFrag = new PopupRequestLadder();
			 break;
		 case InvitePlayingMore:
			 if (obj instanceof User) {
				 popupBaseFrag = new PopupPlayMore((User) obj);
			 }
			 break;
		 
		 // This case shows a confirmation alert instead of a fragment, so popupBaseFrag stays null
		 // here.
		 case InviteJoiningClan:
				BasicActivity.resetIdleTime();
				if (obj instanceof User) {
					String title = BasicActivity.getResourceString(R.string.pp_invite_join_clan);
					String message = "" + ((User)obj).getName();
					BasicActivity.getInstance().alert(title, message, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
									// OK
									@Override
									public void onClick(DialogInterface dialog, int which) {
										BasicActivity.resetIdleTime();
										String msg = null;
										// Without a connection the invite is refused and the
										// cooldown is not started.
										if (!ChessMng.getInstance().isConnected())
											msg = "Please reconnect to chess server first"; 
										else {
											// Cooldown is measured in seconds (tickCount counts
											// quarter seconds), so 180 means three minutes.
											// The start value of -1000 lets the first invite
											// through: at second 0, 180 - (0 - (-1000)) = -820,
											// which is not positive.
											int timeLeft = InviteCoolDownPeriod - (BasicActivity.tickCount.intValue() / 4 - lastInviteClanTime);
											if (timeLeft > 0) {
												String s = GuiLib.secondToTimeLeftString(timeLeft);
												msg = "Please wait for " + s + " before being able to invite again";
											}
										}
										// A null message means the invite passed both checks.
										if (msg != null && !msg.isEmpty())
											InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_ERROR, msg);
										else {
											// The time is recorded before sending, so the cooldown
											// starts with this invite whether or not the server
											// accepts it.
											lastInviteClanTime = BasicActivity.tickCount.intValue() / 4;
											Cmd cmd = new Cmd(CmdType.REQUEST);
											cmd.add("prp", "cln");
											cmd.add("o", ((User)obj).getId());
											ChessMng.getInstance().sendToServer(cmd);
											String s =((User)obj).getName();
											msg = "You have invited " + s + " to join your clan";
											InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_INFO, msg);
										}
									}
					}, null);
				}
				break;
		 case DonateTo:
				 if (obj instanceof User) {
					 popupBaseFrag = new PopupDonating((User) obj);
				 }
				 break;
	     default: break;
		}
		 showPopup(popupBaseFrag);
		
	}
	private static final int InviteCoolDownPeriod = 3 * 60;
	/**
	 * Static, so the cooldown is shared by every PopupMng and survives creating a new one.
	 */
	private static int lastInviteClanTime = -1000;
	
	/**
	 * Both checks read state kept by the base fragment classes, not by this manager.
	 */
	public boolean isADialogOpening() {
		return DialogBaseFrag.isADialogOpening();
	}
	public boolean isAPopupOpening() {
		return PopupBaseFrag.isAPopupOpening();
	}
	/**
	 * Callback that receives the text entered in a RequestPopup.
	 */
	public interface IGotString{
			public void gotString(String string);			
	}

	/**
	 * minLen and maxLen are passed to the popup unchanged, for example 0 and CoinRequestMaxLen for
	 * a kick message.
	 */
	public void requestPopupView(String title, String buttonString, String defaultString, int minLen, int maxLen, IGotString gotString) {
		showPopup(new RequestPopup(title, buttonString, defaultString, minLen, maxLen, gotString));
	}

	public void closeAllDialogAndPopups() {
		DialogBaseFrag.closeAllDialogs();
		PopupBaseFrag.closePopup();
	}

	/**
	 * Offers one button per GameTimer except Correspondence. Each button's id is taken from
	 * gameTimerIds at the timer's ordinal. The press handler searches that array for the tag and
	 * sends the found index i as "sprp". For example, the game_timer_2 button yields i = 2.
	 */
	public void alertSelectGameTimer() {
		String title = BasicActivity.getResourceString(R.string.timer_game);
		ArrayList<Object> btnObjectList = new ArrayList<Object>();
		for (GameTimer gameTimer:GameTimer.values()){
			if (gameTimer != GameTimer.Correspondence)
			btnObjectList.add(gameTimerIds[gameTimer.ordinal()]);
		}
		// Centers the popup at 50% width and 47% height. On a 1080 by 1920 screen this is (540,
		// 902).
		Point pt = new Point((int)(0.5f * ValueMng.getInstance().screenSize.x), (int)(0.47f * ValueMng.getInstance().screenSize.y));
		PopupMultiButtons popup = new PopupMultiButtons(title, btnObjectList,  pt,  PopupBaseFrag.PointAnchor.Middle,  new IButtonPressed() {
			@Override
			public void buttonPressed(String string, int tag) {
				System.out.println("buttonPressed string=" + string + ", tag=" + tag);
				for(int i=0;i<gameTimerIds.length;i++) {
		            if (tag == gameTimerIds[i])
		            {
			              Cmd cmd = new Cmd(CmdType.MOVE);
			              // Requires a game to be open, since its id goes into the command.
			              cmd.add("it", AndroidGameMng.getInstance().openingGame.getId());
			              cmd.add("prp", "gtr");
			              cmd.add("sprp", i);
			              ChessMng.getInstance().sendToServer(cmd);
			              // Closing everything after sending means the timer choice needs only one
			              // press.
			              PopupMng.getInstance().closeAllDialogAndPopups();
			              break;
		            }
		     }
		}
		});
		popup.show();
	}
	public enum QueryPopupPurpose {ForChat, ForUserList, ForClanProfile};
	/**
	 * Shows a menu of actions about a User or about the author of a Chat, with string resource ids
	 * as button tags. A guest viewer can only view a non-guest's profile. Example: a signed-in
	 * viewer in a clan taps, in chat, a clanless non-guest. The viewer gets view profile, invite
	 * to play, invite to clan and report.
	 */
	public static void showQueryUserPopup(final Object object, int x, int y, QueryPopupPurpose purpose) {
		if (object != null && (object instanceof User || object instanceof Chat))
		{
			final User user;
			if (object instanceof User)
				user = (User)object;
			else 
				user = ((Chat)object).getUser();
			// A Chat passed here must carry a user, or this dereference fails.
			String title = user.getName();
			ArrayList<Object> btnObjectList = new ArrayList<Object>();
			if (!user.isGuest())
				btnObjectList.add(R.string.pp_view_profile);
			if (!ChessMng.getInstance().gameMng.me.isGuest()) {
				boolean isMe = ChessMng.getInstance().gameMng.me.sameId(user);
				// Play and clan actions are never offered against oneself.
				if (!isMe) {
					if (purpose != QueryPopupPurpose.ForClanProfile)
						btnObjectList.add(R.string.pp_invite_play);
					if (! user.isGuest() && purpose != QueryPopupPurpose.ForClanProfile) {
							if (user.getClan() == null)
							{
								if (ChessMng.getInstance().gameMng.me.getClan() != null)
									btnObjectList.add(R.string.pp_invite_join_clan);
							}
							else
								btnObjectList .add(R.string.pp_view_clan);
					}
				}
				switch(purpose) {
				case ForChat:
					if (!isMe)
						btnObjectList.add(R.string.pp_report_offensive);
					break;
				case ForClanProfile:
					// Kicking needs both users in the same clan and the viewer's role ordinal
					// strictly above the target's. This relies on ClanRole being ordered from
					// lowest to highest rank.
					if (	ChessMng.getInstance().gameMng.me.getClan() != null &&
							ChessMng.getInstance().gameMng.me.getClan().sameId(user.getClan()) &&
							ChessMng.getInstance().gameMng.me.getClanRole().ordinal() > user.getClanRole().ordinal())
						{
							btnObjectList.add(R.string.pp_kick);
							// Promote and demote additionally require at least CoLeader rank.
							if (ChessMng.getInstance().gameMng.me.getClanRole().ordinal() >= ClanRole.CoLeader.ordinal()) {
								btnObjectList.add(R.string.pp_promote);
								btnObjectList.add(R.string.pp_demote);
							}
						}
					break;
				default: break;
				}
			}
			// When no button qualifies, for example a guest viewing a guest, nothing is shown.
			if (!btnObjectList.isEmpty())
			{
				// Opens 100 pixels below the touch point, anchored at its top right.
				Point pt = new Point(x, y+100);
				PopupMultiButtons popup = new PopupMultiButtons(title, btnObjectList,  pt,  PopupBaseFrag.PointAnchor.TopRight,  new IButtonPressed() {
					@Override
					public void buttonPressed(String string, int tag) {
						System.out.println("buttonPressed string=" + string + ", tag=" + tag);
						if (tag == R.string.pp_view_profile)
						{
							// When a dialog is already open, the profile becomes an extra tab in
							// it rather than a new dialog.
							if (PopupMng.getInstance().isADialogOpening()) {				
								DialogUserProfile dialogUserProfile = new DialogUserProfile(user);
								DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialogUserProfile);
							}
							else
								PopupMng.getInstance().showDialog(DialogType.Profile, user);
						}
						else if(tag == R.string.pp_invite_play)
							PopupMng.getInstance().showPopup(PopupType.InvitePlaying, user);
						else if (tag ==R.string.pp_invite_join_clan) {
								PopupMng.getInstance().showPopup(PopupType.InviteJoiningClan, user);
						}
						else if (tag == R.string.pp_view_clan)
						{
							if (PopupMng.getInstance().isADialogOpening()) {
								DialogClanProfile dialogClanProfile = new DialogClanProfile((Clan)user.getClan());
								DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialogClanProfile);
							}
							else
								PopupMng.getInstance().showDialog(DialogType.Profile, user.getClan());
						}
						else if (tag == R.string.pp_report_offensive)
						{
								// The report button is only offered for ForChat, so callers with
								// that purpose must pass a Chat for this cast to hold.
								Chat chat = (Chat)object;
								// Reports are sent only for a chat with a user and non-empty text.
								if (chat.getUser() != null && chat.getMessage() != null && ! chat.getMessage().isEmpty()) {
									Cmd cmd = new Cmd(CmdType.INFO);
									cmd.add("prp", "rp");
									cmd.add("i", chat.getUser().getId());
									cmd.add("chat", chat.getMessage());
									ChessMng.getInstance().sendToServer(cmd);
								}
						}
						else if (tag == R.string.pp_kick)
						{
							String s = BasicActivity.getResourceString(R.string.kick_title);
							String title = String.format(s, user.getName());
							String buttonString = BasicActivity.getResourceString(R.string.yes_sure);
							String kickMessageString = BasicActivity.getResourceString(R.string.kick_msg);
							// Prompts for a kick message, prefilled with the default text and
							// limited to 0 to CoinRequestMaxLen characters; the kick is sent only
							// from the callback.
							PopupMng.getInstance().requestPopupView(title, buttonString, kickMessageString, 0, CoinRequestMaxLen, new IGotString() {
								@Override
								public void gotString(String kickMessage) {
									promoteUser(user, PromoteUser.Kick, kickMessage);
								}
						});
						}
						else if (tag ==R.string.pp_promote)
						{
							promoteUser(user, PromoteUser.Promote, null);
						}
						else if (tag ==R.string.pp_demote)
						{
							promoteUser(user, PromoteUser.Demote, null);
						}
						
					}
				});
				popup.show();
			}
		}
	}
	/**
	 * The ordinal is sent as "rs" (Kick 0, Promote 1, Demote 2), so reordering these values
	 * changes what the server receives.
	 */
	enum PromoteUser{Kick, Promote, Demote};
	/**
	 * Sends one PROMOTE command; "m" is added only when a kick message exists. Every open dialog
	 * and popup is then closed.
	 */
	static void promoteUser(User user, PromoteUser promote, String kickMessage)
	{
		Cmd cmd = new Cmd(CmdType.PROMOTE);
		cmd.add("rs", promote.ordinal());
		cmd.add("o", user.getId());
		if (kickMessage != null)
			cmd.add("m", kickMessage);
		ChessMng.getInstance().sendToServer(cmd);
		PopupMng.getInstance().closeAllDialogAndPopups();
	}		
	/**
	 * Indexed by GameTimer ordinal in alertSelectGameTimer, and that index is also the "sprp"
	 * value sent. Its order must follow GameTimer, and every value except Correspondence needs an
	 * ordinal below 6.
	 */
	int[] gameTimerIds = new int[]{R.string.game_timer_0,    R.string.game_timer_1, R.string.game_timer_2, R.string.game_timer_3, R.string.game_timer_4, R.string.game_timer_5};
}
