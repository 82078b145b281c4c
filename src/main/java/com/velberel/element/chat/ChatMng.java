/*
 * Keeps an ordered, bounded list of chats, oldest first, and gives each added chat an id one
 * higher than the current last entry. Every insertion goes through add, including both JSON parse
 * paths. add also drops a user's older pending coin or join request and trims the oldest entries.
 * changedCount counts adds since it was last reset, and only jsonParse(JSONObject) or the setter
 * resets it; removals and clear leave it unchanged.
 */
package com.velberel.element.chat;

import com.velberel.interfaces.IChat;
import com.velberel.interfaces.IChatMng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ChatMng implements IChatMng {

    private int chatMaxNumber = 50;
    private final ArrayList<IChat> list = new ArrayList<IChat>();
    private int changedCount = 0;

    @Override
    public ArrayList<IChat> getList() {
        return list;
    }

    @Override
    public void clear() {

        list.clear();
    }

    @Override
    public int size() {
        return list.size();
    }

    /**
     * Ids restart at 0 on an empty list and can repeat after the tail is removed: with ids 0, 1
     * and 2, removing 2 and then adding gives the new chat id 2. Any id already on aChat,
     * including one parsed from JSON, is overwritten.
     */
    @Override
    public void add(final Chat aChat) {
        if (aChat != null) {

            long newId = 0;
            if (!list.isEmpty()) {
                final Chat lastChat = (Chat) list.get(list.size() - 1);
                newId = lastChat.getId() + 1;
            }
            aChat.setId(newId);
            if (aChat.getUser() != null) {
                // A newer request replaces the sender's oldest matching one. A coin request that
                // arrives already fully funded is not listed at all, but it still bumps
                // changedCount.
                if (aChat.getChatRole() == Chat.ChatRole.CoinRequest || aChat.getChatRole() == Chat.ChatRole.JoinRequest) {
                    remove(aChat.getUser().getId(), aChat.getChatRole());
                    if (aChat.isFullDonatedCoins()) {
                        changedCount = changedCount + 1;
                        return;
                    }
                } else if (aChat.getChatRole() == Chat.ChatRole.Join || aChat.getChatRole() == Chat.ChatRole.Leave) {
                    remove(aChat.getUser().getId(), Chat.ChatRole.CoinRequest);
                    remove(aChat.getUser().getId(), Chat.ChatRole.JoinRequest);
                }
            }

            // Trimming runs before the add, so the list can reach chatMaxNumber + 1 entries: 51
            // with the default of 50.
            while (list.size() > chatMaxNumber) {
                list.remove(0);
            }
            list.add(aChat);
            changedCount = changedCount + 1;

        }
    }

    @Override
    public IChat getLastChat() {
        return getList().isEmpty() ? null : getList().get(getList().size() - 1);
    }

    //returns the first item found!
    @Override
    public IChat find(final Long userId, final Chat.ChatRole chatRole) {
        IChat aChat = null;
        // The scan runs oldest to newest, so the oldest match wins, and a chat without a user
        // never matches.
        for (final IChat item : list) {
            if (item.getUser() != null && item.getUser().getId().equals(userId) && item.getChatRole() == chatRole) {
                aChat = item;
                break;

            }
        }
        return aChat;
    }

    @Override
    public boolean remove(final Long userId, final Chat.ChatRole chatRole) {
        final IChat aChat = find(userId, chatRole);
        if (aChat != null) {
            remove(aChat);
            return true;
        }
        return false;
    }

    @Override
    public void remove(final IChat aChat) {
        if (aChat != null) {
            list.remove(aChat);
        }
    }

    @Override
    public void removeAll() {
        list.clear();
    }

    @Override
    public void setChatMaxNumber(int number) {
        chatMaxNumber = number;
    }

    /**
     * Replaces the whole list. Entries go through add, so their JSON ids become 0, 1, 2 and so on,
     * and the role and size rules apply. changedCount ends up as the number of added entries plus
     * any dropped full coin requests. Returns false only for a null object, and a missing "cl"
     * leaves the list empty.
     */
    @Override
    public boolean jsonParse(JSONObject jsonObject) {
        boolean done = false;
        clear();
        changedCount = 0;
        if (jsonObject != null) {
            JSONArray array = (JSONArray) jsonObject.get("cl");
            if (array != null) {
                for (Object obj : array) {

                    JSONObject chatJson = (JSONObject) obj;
                    Chat chat = new Chat();
                    if (chat.jsonParse(chatJson)) {
                        this.add(chat);
                    }

                }
            }
            done = true;
        }
        return done;
    }

    @Override
    public Object jsonGetData() {
        Object data;
        // An empty manager serializes to null rather than to an empty "cl" array.
        if (list.size() == 0) {
            data = null;
        } else {
            Map map = new LinkedHashMap();
            jsonGetData(map);
            data = map;
        }
        return data;
    }

    @Override
    public void jsonGetData(Map data) {

        final JSONArray array = new JSONArray();
        for (final IChat aChat : list) {
            array.add(aChat.jsonGetData());
        }
        data.put("cl", array);
    }

    @Override
    public int getChangedCount() {
        return changedCount;
    }

    @Override
    public void setChangedCount(int value) {
        changedCount = value;
    }

    @Override
    public IChat getWithRow(int row) {
        return row >= 0 && row < list.size() ? list.get(row) : null;
    }

    public IChat getWithId(final Long chatId) {
        if (chatId != null) {
            for (IChat aChat : list) {
                if (chatId.equals(aChat.getId())) {
                    return aChat;
                }
            }
        }
        return null;
    }

    /**
     * Appends to the current list without clearing it or resetting changedCount, and always
     * returns true.
     */
    @Override
    public boolean jsonParse(JSONArray chatArray) {
        for (Object item : chatArray) {
            final JSONObject obj = (JSONObject) item;
            final Chat c = new Chat();
            if (c.jsonParse(obj)) {
                add(c);
            }
        }
        return true;
    }

    /**
     * Counts the entries newer than the chat with this id, scanning from the end. For example, ids
     * 0 to 4 with id 2 give 2. An id that is not in the list, null or negative gives size().
     */
    public int countLatterItems(Long id) {
        int count = 0;
        if (id != null && id >= 0) {
            for (int index = size() - 1; index >= 0; index--) {
                IChat m = getList().get(index);
                if (id.equals(m.getId())) {
                    break;
                } else {
                    count = count + 1;
                }
            }
        } else {
            count = size();
        }
        return count;
    }
}
