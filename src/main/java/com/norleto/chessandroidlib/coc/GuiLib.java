/*
 * Static view and formatting helpers for the chess screens. setUser fills a row layout for one
 * user from an array of view ids indexed by the UserView ordinals: the name, three score badges
 * with number overlays, an optional info button, and optional clan badge, name and role. Shorter
 * id arrays switch off the trailing parts, and UserPurpose decides colours and which clan details
 * appear. The remaining methods turn second counts into timer, countdown, session and "time ago"
 * strings, and experience points into a level with progress inside it.
 */
package com.norleto.chessandroidlib.coc;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberel.elelement.clan.ClanRole;
import com.velberel.element.user.User;
import com.velberel.element.user.UserProfile;
import com.velberel.element.user.UserScore;
import com.velberel.interfaces.IClan;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class GuiLib {
	/**
	 * Result of experientToLevel: the level reached, the points earned inside that level, and the
	 * total points that level needs.
	 */
	public static class ExpRecord {
		public int level;
		public int subLevel;
		public int subLevelLength;
	}
	
	/**
	 * Drives setUser: the five chat and list purposes colour the name, while ME and BOARDLOG fall
	 * to the default case and leave the name colour as the layout set it.
	 */
	public static enum UserPurpose {
		GAMELIST, //SELF with name in Yellow
		PLAYERBAR, //SELF with name in Yellow
		PLAYERLIST, //SELF with name in Yellow
		ME,
		CLANMEMBER, //clan info is not visible, clan role NewMember is highlighted
		CHATLIST, //name, badge and clan are visible. Name is in white, SELF in Yellow
		CHATINCLANLIST,//name and badge are visible. Name is in white, SELF in Yellow, clan role is visible
		BOARDLOG,
	}
	
	/**
	 * Looked up with the badge's ordinal: index 0 for no badge, up to 9 for Champion, one entry
	 * for each of the 10 badges.
	 */
	private static final int[] playerBadges = new int[]{
        R.drawable.badgenone,
        R.drawable.badgebronze,
        R.drawable.badgebronze,
        R.drawable.badgesilver,
        R.drawable.badgesilver,
        R.drawable.badgegold,
        R.drawable.badgegold,
        R.drawable.badgemaster,
        R.drawable.badgemaster,
        R.drawable.badgechamp
	};
	
	/**
	 * Indexed directly by a clan's badge index in setupClanBadge, so that index must lie in 0..15.
	 */
	public static final int[] clanBadges = new int[]{
		R.drawable.clanbadge_0,
		R.drawable.clanbadge_1,
		R.drawable.clanbadge_2,
		R.drawable.clanbadge_3,
		R.drawable.clanbadge_4,
		R.drawable.clanbadge_5,
		R.drawable.clanbadge_6,
		R.drawable.clanbadge_7,
		R.drawable.clanbadge_8,
		R.drawable.clanbadge_9,
		R.drawable.clanbadge_10,
		R.drawable.clanbadge_11,
		R.drawable.clanbadge_12,
		R.drawable.clanbadge_13,
		R.drawable.clanbadge_14,
		R.drawable.clanbadge_15
	};

	/**
	 * Looked up with the same index as playerBadges; the -1 at index 0 means no number overlay,
	 * because setUser hides the overlay for any negative id.
	 */
	private static final int[] numberBadges = new int[]{
		-1,
		R.drawable.badge1,
		R.drawable.badge2,
		R.drawable.badge1,
		R.drawable.badge2,
		R.drawable.badge1,
		R.drawable.badge2,
		R.drawable.badge1,
		R.drawable.badge2,
		R.drawable.badge1,
		R.drawable.badge2,
		R.drawable.badge1,
		R.drawable.badge2,
		R.drawable.badge1,
		R.drawable.badge2
	};
	
	
	//uiguid array contains resource ID, starting with <FirstBadgeID><FirstBadgeNumberId><SecondBadgeID><SecondBadgeNumberId><ThirdBadgeID><ThirdBadgeNumberId><playerName><clanLayoutId><clanBadgeId><clanNameId><infoBtnID><clanRoleId>
	private enum UserView {
		/**
		 * Each ordinal is a position in the userViewGuid array passed to setUser, so the order of
		 * these constants must match the callers' arrays.
		 */
		BADGE0,
		BADGE0NUMBER,
		BADGE1,
		BADGE1NUMBER,
		BADGE2,
		BADGE2NUMBER,
		NAME,
		LAYOUTCLAN,
		CLANBADGE,
		CLANNAME,
		INFOBTN,
		CLANROLE
	}; 

	public static void setUser(User user, View fromView, int[] userViewGuid, UserPurpose userPurpose) {
		// At least 7 ids are required, through NAME; a shorter array or a missing view leaves the
		// row untouched.
		if (fromView == null || userViewGuid.length <= UserView.NAME.ordinal()) {
			return;
		}
	
		ImageView badge0, badge0Number, badge1, badge1Number, badge2, badge2Number;
		TextView name; 
		
		badge0 = (ImageView) fromView.findViewById(userViewGuid[UserView.BADGE0.ordinal()]);
		badge0Number = (ImageView) fromView.findViewById(userViewGuid[UserView.BADGE0NUMBER.ordinal()]);
		badge1 = (ImageView) fromView.findViewById(userViewGuid[UserView.BADGE1.ordinal()]);
		badge1Number = (ImageView) fromView.findViewById(userViewGuid[UserView.BADGE1NUMBER.ordinal()]);
		// A negative id in the BADGE2 slot marks a layout with no third badge; both badge2 and its
		// number view are skipped based on that one slot.
		badge2 = userViewGuid[UserView.BADGE2.ordinal()]<0?null:(ImageView) fromView.findViewById(userViewGuid[UserView.BADGE2.ordinal()]);
		badge2Number = userViewGuid[UserView.BADGE2.ordinal()]<0?null:(ImageView) fromView.findViewById(userViewGuid[UserView.BADGE2NUMBER.ordinal()]);
		name = (TextView) fromView.findViewById(userViewGuid[UserView.NAME.ordinal()]);
		
		boolean isMe = false;
		if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().me != null &&
				AndroidGameMng.getInstance().me.sameId(user)) {
			isMe = true;
		}
		
		switch (userPurpose) {
		default: break;
		case GAMELIST:
		case PLAYERBAR:
		case PLAYERLIST:
		case CHATLIST:
		case CHATINCLANLIST:
			name.setTextColor(isMe ? Color.YELLOW : Color.WHITE);
			break;
		}
		// A null user shows "*" and, further down, hidden badges.
		name.setText(user==null?"*":user.getName());
		
		int badge0Id = R.drawable.badgenone, badge0NumberId = -1, badge1Id = R.drawable.badgenone, badge1NumberId = -1, badge2Id = R.drawable.badgenone, badge2NumberId = -1;
		if (user != null) {
			int index;
			UserScore.Badge userPlayerBadge = user.getUserProfile().getScore(UserProfile.ScoreCategory.Blitz).badge;
			// None is mapped to index 0; any other badge uses its ordinal, e.g. ordinal 3 gives
			// badgesilver with the badge1 number overlay.
			if (userPlayerBadge == UserScore.Badge.None) {
				index = 0;
			}
			else {
				index = userPlayerBadge.ordinal();
			}
			badge0Id = playerBadges[index];
			badge0NumberId = numberBadges[index];
			
			userPlayerBadge = user.getUserProfile().getScore(UserProfile.ScoreCategory.Ladder).badge;
			if (userPlayerBadge == UserScore.Badge.None) {
				index = 0;
			}
			else {
				index = userPlayerBadge.ordinal();
			}
			badge1Id = playerBadges[index];
			badge1NumberId = numberBadges[index];
			
			
			userPlayerBadge = user.getUserProfile().getScore(UserProfile.ScoreCategory.Free).badge;
			if (userPlayerBadge == UserScore.Badge.None) {
				index = 0;
			}
			else {
				index = userPlayerBadge.ordinal();
			}
			badge2Id = playerBadges[index];
			badge2NumberId = numberBadges[index];
		}
		
		badge0.setImageResource(badge0Id);
		if (badge0NumberId >= 0) {
			badge0Number.setImageResource(badge0NumberId);
			badge0Number.setVisibility(View.VISIBLE);
		}
		else {
			badge0Number.setVisibility(View.INVISIBLE);
		}
		badge1.setImageResource(badge1Id);
		if (badge1NumberId >= 0) {
			badge1Number.setImageResource(badge1NumberId);
			badge1Number.setVisibility(View.VISIBLE);
		}
		else {
			badge1Number.setVisibility(View.INVISIBLE);
		}
		// A null user still gets badgenone set on every badge, but they are made invisible.
		int visibleState = user == null? View.INVISIBLE: View.VISIBLE;
		badge0.setVisibility(visibleState);
		badge1.setVisibility(visibleState);

		if (badge2!=null) {
			badge2.setImageResource(badge2Id);
			if (badge2NumberId >= 0) {
				badge2Number.setImageResource(badge2NumberId);
				badge2Number.setVisibility(View.VISIBLE);
			}
			else {
				badge2Number.setVisibility(View.INVISIBLE);
			}
			badge2.setVisibility(visibleState);
		}
		
		// Arrays of 7 ids stop here, after name and badges; at least 8 are needed to reach the
		// clan part.
		if (userViewGuid.length <= UserView.LAYOUTCLAN.ordinal()) {
			//no need to setup clan
			return;
		}
		
		//user info button
		if (userViewGuid.length > UserView.INFOBTN.ordinal() &&
				userViewGuid[UserView.INFOBTN.ordinal()] > 0){
			// Only drawn when the INFOBTN id is positive; the button is GONE for the current user
			// or a null user, and its tag carries the user for whoever handles the click.
			ImageButton infoBtn = (ImageButton)fromView.findViewById(userViewGuid[UserView.INFOBTN.ordinal()]);
			if (infoBtn != null)
			{
				infoBtn.setVisibility((user != null && !user.sameId(ChessMng.getInstance().gameMng.me))? View.VISIBLE : View.GONE);        
				infoBtn.setTag(user);
			}
		}
		
		//clan info
		if (userViewGuid[UserView.LAYOUTCLAN.ordinal()] > 0) {
			View layoutclan;
			layoutclan = fromView.findViewById(userViewGuid[UserView.LAYOUTCLAN.ordinal()]);
			
			// Clan details are hidden for a user without a clan, in CLANMEMBER rows, and in clan
			// chat while the opening game is a clan game.
			if (user==null || user.getClan() == null || userPurpose == UserPurpose.CLANMEMBER || 
					(userPurpose == UserPurpose.CHATINCLANLIST && ChessMng.getInstance().gameMng.openingGame.isClan())) {
				//leave clan info empty
				layoutclan.setVisibility(View.GONE);
			} else {
				//set-up clan badget
				ImageView clanbadge = (ImageView) fromView.findViewById(userViewGuid[UserView.CLANBADGE.ordinal()]);
				setupClanBadge(clanbadge, user.getClan());
				
				//set-up clan name
				TextView clanname = (TextView) fromView.findViewById(userViewGuid[UserView.CLANNAME.ordinal()]);
				clanname.setText(user.getClan().getName());
				if (userPurpose == UserPurpose.CHATLIST || userPurpose == UserPurpose.CHATINCLANLIST) {
					clanname.setTextColor(Color.WHITE);
				}
				
				layoutclan.setVisibility(View.VISIBLE);
			}
		
			//set-up clan role -- visible ONLY in Chat-in-Clan
			if (user!=null && user.getClan() != null && userViewGuid.length > UserView.CLANROLE.ordinal() && userViewGuid[UserView.CLANROLE.ordinal()] >=0) {
				// Only done when a CLANROLE id is present and non-negative; the role is shown only
				// for CHATINCLANLIST, and in CLANMEMBER rows new members are coloured red and
				// others black.
				TextView clanrole = (TextView) fromView.findViewById(userViewGuid[UserView.CLANROLE.ordinal()]);
				clanrole.setText(user.getClanRole().getName());
				clanrole.setVisibility((userPurpose == UserPurpose.CHATINCLANLIST)?View.VISIBLE:View.GONE);
				if (userPurpose == UserPurpose.CLANMEMBER) {
					clanrole.setTextColor(user.getClanRole() != ClanRole.NewMember ? Color.BLACK : Color.RED);
				}
			}
		}
	}	
	
	public static void setupClanBadge(ImageView clanbadge, IClan clan) {
		// No bounds check: the clan's badge index picks a drawable from clanBadges directly.
		clanbadge.setImageResource(clanBadges[clan.getBadgeIdx()]);
	}
	
	
	public static String secondToGameTimerString(int timersecond) {
		String res = "";
	
		// Seconds are dropped and a negative input keeps a leading minus, e.g. -3725 gives 62
		// minutes, that is "-1h 2m"; 3600 gives "1h" and 30 gives "0m".
		if (timersecond < 0) {
			res = "-";
		}
		
		timersecond = Math.abs(timersecond);
		int totalMinutes = timersecond/60;
		
		int min = totalMinutes%60;
		int hour = totalMinutes/60;
		res += (hour>0?(hour+"h"):"");
		if (min>0 || hour==0) {
			if (hour>0) {
				res += " ";
			}
			res += (min+"m");
		}
		return res;
	}

	public static String secondToTimeLeftString(int lefttimersecond) {
		int totalMinutes, s, m, h;
		String res = "";

		if (lefttimersecond < 0) {
			res = "-";
		}
		
		lefttimersecond = Math.abs(lefttimersecond);
		totalMinutes = lefttimersecond/60;
		s = lefttimersecond%60;
		m = totalMinutes%60;
		h = totalMinutes/60;
	
		// Minutes are zero-padded only when hours are shown, e.g. 3725 gives "1:02:05" while 65
		// gives "1:05".
		res += (h>0 ? (h+":") : "");
		res += (m>9 || h==0 ? (m+":") : ("0"+m+":"));
		res += (s>9 ? ("" + s) : ("0" + s));
		
		return res;
	}
	
	public static String secondToSessionTimeLeftString(int lefttimersecond) {
		int totalMinutes, h, s, m, d;
		
		// The sign is discarded, and the largest non-zero unit picks the format, e.g. 90061
		// seconds is 1501 minutes, giving d=1, h=1 and the day/hour string.
		lefttimersecond = Math.abs(lefttimersecond);
		totalMinutes = lefttimersecond/60;
		s = lefttimersecond%60;
		m = totalMinutes%60;
		h = totalMinutes/60;

		d = h/24;
		h = h%24;
		
		String res;

		if (d>0) {
			res = String.format(BasicActivity.getResourceString(R.string.sess_day_hour), d, h);
		}
		else if (h>0) {
			res = String.format(BasicActivity.getResourceString(R.string.sess_hour_min), h, m);
		}
		else {
			res = String.format(BasicActivity.getResourceString(R.string.sess_min_sec), m, s);
		}
		
		return res;
	}
	
	public static int getCurrentTime() {
		// Current Unix time in whole seconds, narrowed to int.
		return (int)(System.currentTimeMillis()/1000L);
	}
	
	public static String timePeriodString(Long periodStartTime) {
		String s = "";
		// A null or zero start time yields an empty string.
		if (periodStartTime == null || periodStartTime == 0) {
			
		}
		else {
			int currentTime = getCurrentTime();
			int elapsedTimes = currentTime - periodStartTime.intValue();
			
			Resources r = BasicActivity.getInstance().getResources();
			// 60 seconds or less reads as "now"; for example 4000 seconds is 66 minutes, giving
			// hour 1, minute 6 and the hour format.
			if (elapsedTimes > 60) {
				int totalMinutes = elapsedTimes/60;
				int minute = totalMinutes%60;
				int h = totalMinutes/60;
				int hour = h%24;
				int day = h/24;
				if (day>0) {
					s = String.format(r.getString(R.string.period_day_ago), day, hour, minute);
				}
				else if (hour>0) {
					s = String.format(r.getString(R.string.period_hour_ago), hour, minute);
				}
				else {
					s = String.format(r.getString(R.string.period_minute_ago), minute);
				}
			}
			else {//< 60 seconds
				s = r.getString(R.string.period_now);
			}
		}
		
		return s;
	}
	
	public static ExpRecord experientToLevel(Integer exp) {
		int e;
		if (exp != null) {
			e = exp.intValue();
		}
		else {
			e = 0;
		}
		// Each level costs 50 more points than the previous one, so level thresholds are 50, 150,
		// 300, 500.
		int inc = 50;
		int pointInc=inc;
		int level=0;
		int floor = 0; 
		
		// Trace for 170: floor moves 0→50→150 and pointInc 50→100→150, stopping at level 2 with
		// subLevel 20 of 150; a null exp counts as 0, giving level 0, 0 of 50.
		while (floor+pointInc<=e) {
			floor += pointInc;
			pointInc+=inc;
			level++;
		}
		
		ExpRecord r = new ExpRecord();
		r.level = level; 
		r.subLevel = (e - floor);
		r.subLevelLength = pointInc;
		
		return r;
	}
}
