/*
 * Declares a chat list with JSON support: add, remove, look up by row or by user id and role, get
 * the last chat, set a maximum number, and track a changed count.
 */
package com.velberel.interfaces;

import com.velberel.element.chat.Chat;

import java.util.ArrayList;

import org.json.simple.JSONArray;

public interface IChatMng extends IJSon{

	public void add(Chat chat);

	public boolean remove(Long userId, Chat.ChatRole role);
	public void remove(IChat chat);


	public IChat getWithRow(int row);

	public ArrayList<IChat> getList();

	public int size();

	public IChat find(Long userId, Chat.ChatRole role);
	public IChat getLastChat();
	public void removeAll();
	public void setChatMaxNumber(int chatMaxNumber);
	public int getChangedCount();
	public void setChangedCount(int chatChangedCount);
	public void clear();

	/**
	 * Overload of the JSON parse that takes a JSONArray, a list of entries rather than one object.
	 */
	public boolean jsonParse(JSONArray array);

}
