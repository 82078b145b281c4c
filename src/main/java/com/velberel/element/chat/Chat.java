/*
 * Holds one chat message with its sender, an optional second user, its role and, for coin
 * requests, a running donation tally, and converts it to and from a JSON map with short keys.
 * jsonParse fills the fields from a JSONObject once the base class accepts it, and jsonGetData
 * writes them back, leaving out empty or default values so that a missing key reads back as the
 * same default. Donations build up through donate into coinReceived, a per-user total map and an
 * ordered name list, and isFullDonatedCoins compares the total with coinLimit. The static clock
 * offset is shared by all instances and is applied only when parsing.
 */
package com.velberel.element.chat;

import com.velberel.element.common.CoreObject;
import com.velberel.element.user.User;
import com.velberel.interfaces.IChat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class Chat extends CoreObject implements IChat {

    /**
     * Roles travel over JSON as numbers: jsonGetData writes ordinal() and jsonParse maps the
     * number back through allRoles, so allRoles must list every constant in declaration order, and
     * a new role must be appended to both.
     */
    public enum ChatRole {
        Normal,
        System,
        Kick,
        Leave,
        Promote,
        Demote,
        Join,
        JoinRequest,
        JoinAccept,
        JoinReject,
        JoinAnotherClan,
        CoinRequest,
        ShareGame,
        ;

        static ChatRole allRoles[] = {ChatRole.Normal, ChatRole.System, ChatRole.Kick,
                ChatRole.Leave, ChatRole.Promote, ChatRole.Demote, ChatRole.Join,
                ChatRole.JoinRequest, ChatRole.JoinAccept, ChatRole.JoinReject,
                ChatRole.JoinAnotherClan, ChatRole.CoinRequest, ChatRole.ShareGame};

        /**
         * Any index outside allRoles falls back to Normal. With the current 13 roles, valid
         * indexes are 0 to 12, so 13 or -1 reads as Normal instead of throwing.
         */
        static ChatRole get(int k) {
            return (k >= 0 && k < allRoles.length) ? allRoles[k] : Normal;
        }

        static ChatRole get(Long k) {
            return k != null ? get(k.intValue()) : Normal;
        }
    }

    /**
     * Seconds added to every parsed "tm" value. Because it is static, one setting affects every
     * Chat, and it is not subtracted again when serializing.
     */
    public static Long serverClientGapTime = 0L;
    private Long gameId;
    private String message;
    private Long serverTime;
    private User fromUser;

    private User otherUser = null;
    private Long coinReceived = null;
    private Long coinLimit = null;
    private ChatRole chatRole = ChatRole.Normal;

    private String sharingGame_allUsers = null;
    private Long sharingGame_result = null;
    private Long sharingGame_reason = null;
    private Long sharingGame_id = null;
    private Map<Long, Long> userAmountDonationMap = null; // UserId and the respective amount of coins donated
    private List<String> userDonationNameList = null; // in order sent

    public List<String> getUserDonationNameList() {
        return userDonationNameList;
    }

    public Map<Long, Long> getUserAmountDonationMap() {
        return userAmountDonationMap;
    }

    /**
     * New chats are stamped with the local clock in whole seconds, and jsonParse later overwrites
     * this.
     */
    public Chat() {
        this.serverTime = Chat.currentSystemTimeInSecond();
    }

    public static long currentSystemTimeInSecond() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Long getServerTime() {
        return serverTime;
    }

    public void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    public void setUser(User user) {
        this.fromUser = user;
    }

    @Override
    public User getUser() {
        return this.fromUser;
    }

    public User getOtherUser() {
        return otherUser;
    }

    public void setOtherUser(User otherUser) {
        this.otherUser = otherUser;
    }

    public Long getCoinReceived() {
        return coinReceived;
    }

    public void setCoinReceived(Long coinReceived) {
        this.coinReceived = coinReceived;
    }

    /**
     * Null user ids, null amounts and zero are ignored, but negative amounts are applied and lower
     * the totals. For example, user 7 gives 5 with name "A", then gives 3: coinReceived goes 5
     * then 8, the map holds 7→8 and the name list stays [A].
     */
    public void donate(final Long fromUserId, final Long amount, final String userName) {
        if (fromUserId != null && amount != null && amount != 0) {
            if (coinReceived == null) {
                coinReceived = amount;
            } else {
                coinReceived += amount;
            }
            if (userAmountDonationMap == null) {
                userAmountDonationMap = new HashMap<Long, Long>();
            }
            // This is read before the put below, so null here marks this user's first donation for
            // the name check.
            final Long amountFromThisUser = userAmountDonationMap.get(fromUserId);
            final Long totalFromThisUser = (amountFromThisUser != null ? amountFromThisUser : 0) + amount;

            // a donor's name is listed only on the first donation
            if (userName != null && !userName.isEmpty() && amountFromThisUser == null) {
                if (userDonationNameList == null) {
                    userDonationNameList = new ArrayList<String>();
                }
                userDonationNameList.add(userName);
            }

            userAmountDonationMap.put(fromUserId, totalFromThisUser);
        }
    }

    /**
     * Returns 0 when no map exists, when the user never donated, or when the stored total is null.
     */
    public long getDonatedAmount(final Long userId) {
        final Long amount = userAmountDonationMap != null && userAmountDonationMap.containsKey(userId) ? userAmountDonationMap.get(userId) : Long.valueOf(0);
        return amount != null ? amount : 0;
    }

    public Long getCoinLimit() {
        return coinLimit;
    }

    public void setCoinLimit(Long coinLimit) {
        this.coinLimit = coinLimit;
    }

    @Override
    public ChatRole getChatRole() {
        return chatRole;
    }

    @Override
    public void setChatRole(final ChatRole aRole) {
        chatRole = aRole;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + serverTime + ": " + message + ", from " + fromUser;
    }

    @Override
    public boolean isValid() {
        // A chat parsed without "tm" gets serverTime 0 and fails here, and so does a missing or
        // empty message.
        return super.isValid() && serverTime > 0 && message != null && message.length() > 0;
    }

    @Override
    public boolean jsonParse(JSONObject jsonObject) {
        boolean done;
        if (super.jsonParse(jsonObject)) {
            // The same "it" value is read again into sharingGame_id for ShareGame chats. On output
            // only sharingGame_id is written back under "it", and only when sharingGame_allUsers
            // is set.
            gameId = (Long) jsonObject.get("it");
            final Long tm = (Long) jsonObject.get("tm");
            if (tm != null) {
                serverTime = tm + serverClientGapTime;
            } else {
                serverTime = 0L;
            }

            this.setMessage((String) jsonObject.get("m"));

            chatRole = ChatRole.get((Long) jsonObject.get("cr"));

            // Both users are reset before parsing, so a reused object never keeps an earlier
            // sender. A user whose own parse fails is dropped rather than kept half-filled.
            fromUser = null;
            JSONObject userJson = (JSONObject) jsonObject.get("r");
            if (userJson != null) {
                User tmpUser = new User();
                if (tmpUser.jsonParse(userJson)) {
                    fromUser = tmpUser;
                }
            }

            otherUser = null;
            JSONObject otherUserJson = (JSONObject) jsonObject.get("oth");
            if (otherUserJson != null) {
                User tmpUser = new User();
                if (tmpUser.jsonParse(otherUserJson)) {
                    otherUser = tmpUser;
                }
            }

            // An absent key sets the field to null, which clears any earlier total or limit.
            coinReceived = (Long) jsonObject.get("crv");
            coinLimit = (Long) jsonObject.get("coi");

            // 'coin detail' hash map, get UserId and the amount of coins donated
            HashMap<String, Long> donationMap = (HashMap) jsonObject.get("cds");
            if (donationMap != null && !donationMap.isEmpty()) {
                userAmountDonationMap = new HashMap<Long, Long>();

                for (String key : donationMap.keySet()) {
                    Long userId = Long.valueOf(key);
                    if (userId != null) {
                        userAmountDonationMap.put(userId, donationMap.get(key));
                    }
                }
            }

            // The list is taken as-is from the parsed JSON, and a missing key sets it to null.
            userDonationNameList = (ArrayList) jsonObject.get("lis");

            System.out.println("Chat jsonParse, userDonationNameList " + userDonationNameList + ", chat id=" + getId());

            if (userAmountDonationMap != null) {
                System.out.println("Chat jsonParse, userAmountDonationMap " + userAmountDonationMap + ", sz=" + userAmountDonationMap.size());

            }

            sharingGame_allUsers = (String) jsonObject.get("usrs");

            if (chatRole == ChatRole.ShareGame) {
                sharingGame_id = (Long) jsonObject.get("it");
                sharingGame_result = (Long) jsonObject.get("rs");
                sharingGame_reason = (Long) jsonObject.get("rsn");
            }

            done = true;
        } else {
            done = false;
        }
        return done;
    }

    @Override
    public Object jsonGetData() {
        Map data = new LinkedHashMap();
        jsonGetData(data);
        return data;
    }

    @Override
    public void jsonGetData(Map data) {

        super.jsonGetData(data);
        data.put("tm", serverTime);
        if (this.getMessage() != null && !this.getMessage().isEmpty()) {
            data.put("m", this.getMessage());

        }

        // Normal is left out because a missing "cr" reads back as Normal through
        // ChatRole.get(null).
        if (getChatRole() != ChatRole.Normal) {
            data.put("cr", getChatRole().ordinal());
        }
        if (fromUser != null) {
            data.put("r", fromUser.jsonGetData());
        }
        if (otherUser != null) {
            data.put("oth", otherUser.jsonGetData());
        }
        if (coinReceived != null) {
            data.put("crv", coinReceived);

        }
        if (coinLimit != null) {
            data.put("coi", coinLimit);
        }
        // The name list is written only next to a non-empty amount map, so names without amounts
        // are not serialized.
        if (userAmountDonationMap != null && !userAmountDonationMap.isEmpty()) {
            data.put("cds", userAmountDonationMap);
            data.put("lis", userDonationNameList);

        }
        // The sharing-game fields are written whenever the user string is set, whatever the role.
        // On read, though, id, result and reason are restored only for ShareGame chats.
        if (sharingGame_allUsers != null) {
            data.put("usrs", sharingGame_allUsers);
            if (sharingGame_id != null) {
                data.put("it", sharingGame_id);
            }
            if (sharingGame_result != null) {
                data.put("rs", sharingGame_result);
            }
            if (sharingGame_reason != null) {
                data.put("rsn", sharingGame_reason);
            }
        }

    }

    public String getSharingGame_allUsers() {
        return sharingGame_allUsers;
    }

    public void setSharingGame_allUsers(String sharingGame_allUsers) {
        this.sharingGame_allUsers = sharingGame_allUsers;
    }

    public Long getSharingGame_result() {
        return sharingGame_result;
    }

    public void setSharingGame_result(Long sharingGame_result) {
        this.sharingGame_result = sharingGame_result;
    }

    public Long getSharingGame_reason() {
        return sharingGame_reason;
    }

    public void setSharingGame_reason(Long sharingGame_reason) {
        this.sharingGame_reason = sharingGame_reason;
    }

    public Long getSharingGame_id() {
        return sharingGame_id;
    }

    public void setSharingGame_id(Long sharingGame_id) {
        this.sharingGame_id = sharingGame_id;
    }

    /**
     * For example, a CoinRequest with limit 10 counts as full once coinReceived reaches 10, and
     * any other role is never full.
     */
    public boolean isFullDonatedCoins() {
        return (getChatRole() == ChatRole.CoinRequest) && this.coinLimit != null && coinReceived != null && coinReceived >= coinLimit;
    }

    /**
     * Copies only when the other chat has a non-null id that sameId matches. The users are shared
     * references, while the name list and amount map get new containers holding the same elements.
     * The sharing-game fields are not copied.
     */
    public void cloneFrom(final Chat otherChat) {
        if (otherChat.getId() != null && otherChat.sameId(this)) {
            this.message = otherChat.message;
            this.serverTime = otherChat.serverTime;
            this.gameId = otherChat.gameId;
            this.fromUser = otherChat.fromUser;
            this.otherUser = otherChat.otherUser;
            this.chatRole = otherChat.chatRole;
            this.coinReceived = otherChat.coinReceived;
            this.coinLimit = otherChat.coinLimit;
            this.userDonationNameList = otherChat.userDonationNameList != null ? new ArrayList(otherChat.userDonationNameList) : null;
            this.userAmountDonationMap = otherChat.userAmountDonationMap != null ? new HashMap(otherChat.userAmountDonationMap) : null;
        }
    }
}
