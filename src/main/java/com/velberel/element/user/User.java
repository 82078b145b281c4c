/*
 * Holds one user's clan, roles, profile and current game, and maps them to and from the server's
 * JSON. jsonParse fills the base fields first and replaces the rest only when that succeeds;
 * jsonGetData writes the role ordinals, the clan and several profile maps into one map. The
 * isUser* queries return false without a game and otherwise ask it.
 */
package com.velberel.element.user;

import com.velberel.elelement.clan.Clan;
import com.velberel.elelement.clan.ClanRole;
import com.velberel.element.common.CoreObject;
import com.velberel.interfaces.IClan;
import com.velberel.interfaces.IGame;
import com.velberel.interfaces.IUser;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A user as the server sends it: {i, n, prp, rl, crl, cln?, asc, coi, crv, ex, cnt, star, pfsn, pfsr}.
 * The property is a bit mask of the USER_PROPERTY_* flags.
 */
public class User extends CoreObject implements IUser {
	public static final long USER_PROPERTY_GUEST = 1;

	private final UserProfile userProfile = new UserProfile();
	private IClan clan;
	private IGame game;
	private ClanRole clanRole = ClanRole.None;
	private UserRole userRole = UserRole.Normal;
	/**
	 * Achievements with a star to claim, counted from the profile at each parse.
	 */
	public int newArchievementCount = 0;

	@Override
	public boolean jsonParse(JSONObject jsonObject) {
		boolean validData;
		if (super.jsonParse(jsonObject)) {
			// Cleared on every successful parse, so a message without "cln", or with one that Clan
			// rejects, leaves the user without a clan instead of keeping the old one.
			clan = null;
			JSONObject cln = (JSONObject) jsonObject.get("cln");
			if (cln != null) {
				Clan newClan = new Clan();
				if (newClan.jsonParse(cln)) clan = newClan;
			}
			clanRole = ClanRole.get((Long) jsonObject.get("crl"));
			// Only the value 1 makes an officer; a missing "rl" gives Normal.
			userRole = UserRole.get((Long) jsonObject.get("rl"));
			userProfile.jsonParseScores(jsonObject);
			userProfile.jsonParse(jsonObject);
			// Read after the profile parse so the count reflects this message.
			newArchievementCount = userProfile.getNewArchievementCount();
			validData = true;
		} else {
			// When the base parse fails nothing above is touched, so the earlier clan, roles and
			// profile stay.
			validData = false;
		}
		return validData;
	}

	@Override
	public void jsonGetData(Map data) {
		super.jsonGetData(data);
		data.put("rl", userRole.ordinal());
		data.put("crl", clanRole.ordinal());
		if (clan != null) data.put("cln", clan.jsonGetData());
		userProfile.jsonGetScore(data);
		// Both putAll calls merge into the same map, so a key present in both profile maps ends
		// with the clan-profile value.
		data.putAll((Map) userProfile.jsonGetDataForLogin());
		data.putAll((Map) userProfile.jsonGetDataForClanProfile());
	}

	@Override
	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void copyScore(User other) {
		userProfile.copyScore(other.getUserProfile());
	}

	@Override
	public boolean isGuest() {
		// A missing property counts as not a guest.
		return getProperty() != null && (getProperty() & USER_PROPERTY_GUEST) != 0;
	}

	public ClanRole getClanRole() {
		return clanRole;
	}

	public UserRole getUserRole() {
		return userRole;
	}

	public boolean isAnOfficer() {
		return userRole.isOfficer();
	}

	@Override
	public IClan getClan() {
		return clan;
	}

	@Override
	public void setClan(IClan clan) {
		this.clan = clan;
	}

	@Override
	public IGame getGame() {
		return game;
	}

	@Override
	public void setGame(IGame game) {
		this.game = game;
	}

	@Override
	public boolean isUserEnter(IGame game) {
		return game != null && game.isUserEnter(this);
	}

	@Override
	public boolean isUserEnter() {
		return isUserEnter(game);
	}

	@Override
	public boolean isUserInside(IGame game) {
		return game != null && game.isUserInside(this);
	}

	@Override
	public boolean isUserInside() {
		return isUserInside(game);
	}

	@Override
	public boolean isUserPlaying(IGame game) {
		return game != null && game.isUserPlaying(this);
	}

	@Override
	public boolean isUserPlaying() {
		return isUserPlaying(game);
	}
}
