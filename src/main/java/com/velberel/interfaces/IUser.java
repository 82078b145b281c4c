/*
 * Describes a user: profile, guest flag, clan and one linked game. It has entered, inside and
 * playing checks, each with and without a game argument.
 */
package com.velberel.interfaces;

import com.velberel.element.user.UserProfile;

public interface IUser extends IHasId, IIsValid, IJSon {
	public UserProfile getUserProfile();
	
	public boolean isGuest();

	public IClan getClan();
	public void setClan(IClan clan);
	
	public boolean isUserEnter(IGame game);
	public boolean isUserEnter();
	
	public boolean isUserInside(IGame game);
	public boolean isUserInside();
	
	public boolean isUserPlaying(IGame game);
	public boolean isUserPlaying();
	
	public IGame getGame();
	public void setGame(IGame game);

}
