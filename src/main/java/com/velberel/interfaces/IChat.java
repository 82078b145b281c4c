/*
 * Describes one chat entry: message text, its user, a chat role and a server-side time.
 */
package com.velberel.interfaces;

import com.velberel.element.chat.Chat;

public interface IChat extends ICoreObject {
	public void setMessage(String message);
	public String getMessage();

	public IUser getUser();
	
	public Chat.ChatRole getChatRole();
	public void setChatRole(Chat.ChatRole chatRole);

	
	public Long getServerTime();
}
