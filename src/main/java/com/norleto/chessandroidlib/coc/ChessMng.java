/*
 * Manages the client's socket link to the chess server and turns user actions into server
 * commands. A per-tick driver, tickSecond, runs the connection state machine. While connected it
 * pings, forces a reconnect when nothing has refreshed the deadlines, sends deferred votes and
 * joins, and ends the link for idle users. While disconnected it retries hosts with growing gaps
 * and stops after five attempts. Socket callbacks update the state, log in after connecting and
 * pass each received string to the game manager on the UI thread. Outgoing requests build a Cmd,
 * refresh the idle timers and go through writeToServer, which sends only while the socket reports
 * Connected.
 */
package com.norleto.chessandroidlib.coc;

import android.content.DialogInterface;
import android.util.Log;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.common.Lib;
import com.velberel.element.game.Game;
import com.velberel.element.user.User;
import com.lanridor.socketclient.VDSocketClient;
import com.lanridor.socketclient.VDSocketPacket;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IProcessEvent;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupBaseFrag;
import com.norleto.chessandroidlib.popups.PopupMng;
import com.norleto.chessandroidlib.popups.PopupSpendCoins;

import java.util.ArrayList;

public class ChessMng<B extends Board> implements IProcessEvent {
    /**
     * Connecting is left only through a socket callback, and Terminated lasts until a retry alert
     * or forceReconnect sets Disconnected; in both states tickSecond only forwards the tick to
     * gameMng.
     */
    enum ConnectionState {
        None, Connecting, Connected, Disconnected, Terminated;
    }

    public static enum SpendType {
        ForTakingBack,
        ForTime,
        ForLeavingLadderGame;
    }

    /**
     * Ticks without refresh allowed while playing before a forced reconnect;
     * THREDHOLD_TO_RESET_CONNECTION is the limit when not playing.
     */
    private static final int PERIOD_IDLE_TO_RECONNECT = 20;
    private static final int PERIOD_IDLE_TO_PING = 10;
    /**
     * Set by the constructor, so getInstance returns the most recently built manager, or null
     * before the first one.
     */
    private static ChessMng instance = null;
    private final int startCoolingPeriod = 6;

    private final static long TIMEOUT_CONNECTION = 10000;
    private long lastServerConnectTime = 0;
    private final int serverClientGapTime = 0;
    private int disconnectedTickCount = 0;
    private ConnectionState connectionState = ConnectionState.Disconnected;
    private final VDSocketClient socketClient = new VDSocketClient();

    public AndroidGameMng<B> gameMng = null;
    /**
     * Tick of the last user action; the large start value keeps currentTick - idleTime negative,
     * so idleTimeOver stays false until resetIdleTime first runs.
     */
    private long idleTime = 0xFFFFFF;
    /**
     * Idle ticks before disconnecting, checked only on ticks divisible by 16 and never while
     * playing.
     */
    private static int IDLE_PERIOD_TO_DISCONNECT = 1200;
    private long currentTick = 0;
    private final int attempMax = 5;
    private int connectedAttempCount = 0;
    /**
     * Disconnected ticks to wait before the next attempt; it grows by 3 per attempt up to 20 and
     * only forceReconnect resets it, to 1, so gaps keep growing across separate drops.
     */
    private int reconnectPeriod = 0;
    /**
     * Tick deadlines moved forward by idle_resetConnectionTime, both on user actions and on any
     * data received.
     */
    private long pingTime = 0;
    private long forceReconnectTime = 0;
    /**
     * Used as 40 ticks for the reconnect deadline when not playing, and as 40 seconds of
     * wall-clock background time in applicationWillEnterForegroundNotification.
     */
    private static final long THREDHOLD_TO_RESET_CONNECTION = 40;
    /**
     * Index into ValueMng HOSTS; nextHost wraps it back to 0.
     */
    private int hostIdx = 0;
    private final int STOPCHATFLOOD_TIME = 15;
    private final int STOPCHATFLOOD_NUM = 5;
    private final int STOPCHATFLOOD_BAN_PERIOD = 30;
    private long banChatTillTick = 0;
    /**
     * Ticks of recent chat messages, newest first, trimmed to at most STOPCHATFLOOD_NUM entries.
     */
    private final ArrayList<Integer> chatTimeArray = new ArrayList<Integer>();
    /**
     * An id of -1 means no join is waiting; this field and the two after it together hold one
     * deferred join.
     */
    private Long delayJoinGameId = (long) -1;
    private Game.GameType delayJoinGameType = Game.GameType.FREE;
    private Side delayJoinSide = Side.NONE;
    /**
     * Counts down on each connected tick from 3 after a vote is sent; it starts at -1, so nothing
     * is pending.
     */
    private int coolingVotePeriod = -1;
    private boolean needToVote = false;
    /**
     * Wall-clock milliseconds when the app last left the foreground; 0 until then.
     */
    private long resignActiveTime = 0;

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sends CONNECTION_STATE with the new state as payload only on a real change; elsewhere the
     * field is assigned directly and the event goes out without a payload, or not at all.
     */
    public void setConnectionState(ConnectionState connectionState) {
        if (this.connectionState != connectionState) {
            this.connectionState = connectionState;
            InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONNECTION_STATE, connectionState);
        }
    }

    public static ChessMng getInstance() {
        return instance;
    }

    public VDSocketClient getSocketClient() {
        return socketClient;
    }

    /**
     * The socket callbacks use gameMng and BasicActivity.getInstance(), so both must exist before
     * the first connection attempt.
     */
    public ChessMng(AndroidGameMng<B> theGameMng) {
        instance = this;
        this.gameMng = theGameMng;

        socketClient.registerDelegate(new VDSocketClient.VDSocketClientDelegate() {
                    @Override
                    public void didConnectFromSocketClient(final VDSocketClient client) {
                        // Success resets connectedAttempCount, so a later drop starts a fresh
                        // five-attempt cycle; updateConnectTime restarts the ping and reconnect
                        // deadlines.
                        connectionState = ConnectionState.Connected;
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONNECTION_STATE);
                        gameMng.doLogin(false);
                        showIndicatorView(false, null);
                        updateConnectTime();
                        connectedAttempCount = 0;
                        // Once connected, every open dialog and popup is closed on the UI thread.
                        if (PopupMng.getInstance().isADialogOpening() || PopupMng.getInstance().isAPopupOpening()) {
                            BasicActivity.getInstance().runOnUiThread(new Runnable() { // close any alert.
                                @Override
                                public void run() {
                                    PopupMng.getInstance().closeAllDialogAndPopups();
                                }
                            });
                        }
                    }

                    @Override
                    public void didDisconnectFromSocketClient(final VDSocketClient client) {
                        // Only marks the state; the disconnected branch of tickSecond then
                        // schedules the retry.
                        connectionState = ConnectionState.Disconnected;
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONNECTION_STATE);
                        Log.v("ALEX", "AndroidClientGameMng, didDisconnectFromSocketClient");
                    }

                    @Override
                    public void didReceiveResponseFromSocketClient(final VDSocketClient client, final String string) {
                        Log.v("ALEX", "AndroidClientGameMng, didReceiveResponseFromSocketClient, response=" + string);
                        updateConnectTime();// any received data means the connection is alive
                        // processCmd runs on the UI thread rather than on the thread that
                        // delivered the callback.
                        BasicActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gameMng.processCmd(string);
                            }
                        });
                    }
                }
        );

        InternalEventMng.getInstance().addDelegator(this);
    }

    /**
     * Marks Connecting before the socket starts, then announces it; connectingTimeout is in
     * milliseconds.
     */
    private void connectToHost(final String host, final int port, int connectingTimeout) {
        Log.v("ALEX", "AndroidClientGameMng, startConnection");
        connectionState = ConnectionState.Connecting;
        socketClient.setConnectingTimeout(connectingTimeout);// milliseconds
        socketClient.connect(host, port);
        InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONNECTION_STATE);
        System.out.println("************** ChessMng, start connecting to host... ****************");
    }

    private void showIndicatorView(final boolean show, final String title) {
        BasicActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BasicActivity.getInstance().showIndicatorView(show, title);
            }
        });
    }


    /**
     * Checks the socket's own state, not connectionState; when it is not Connected the string is
     * dropped with no error and no queueing.
     */
    public void writeToServer(String string) {
        Log.v("ALEX", "AndroidClientGameMng, writeToServer, string=" + string);
        if (socketClient.getState() == VDSocketClient.State.Connected) {
            socketClient.send(new VDSocketPacket(string));
        }
    }

    public void sendToServer(final String message) {
        writeToServer(message);
    }

    public void sendToServer(Cmd cmd) {
        sendToServer(cmd.compile());
    }

    /**
     * A user action counts as activity and also pushes the ping and forced-reconnect deadlines
     * forward.
     */
    public void resetIdleTime() {
        idleTime = currentTick;
        idle_resetConnectionTime();
    }

    public void idle_resetConnectionTime() {
        // Example: when not playing, a call at tick 100 gives forceReconnectTime 140 and pingTime
        // 110; while playing the reconnect deadline is 120.
        forceReconnectTime = currentTick + (gameMng.amIPlaying() ? PERIOD_IDLE_TO_RECONNECT : THREDHOLD_TO_RESET_CONNECTION);
        pingTime = currentTick + PERIOD_IDLE_TO_PING;
    }

    private boolean idleTimeOver() {
        final long period = currentTick - idleTime;
        return period >= IDLE_PERIOD_TO_DISCONNECT && !gameMng.amIPlaying();
    }

    /**
     * Expects one call per tick with a rising count; it forwards the tick to gameMng first, then
     * either maintains a live connection or drives the retry schedule.
     */
    public void tickSecond(long tickCount) {
        long timeNow = System.currentTimeMillis();
        this.currentTick = tickCount;
        gameMng.tickSecond(currentTick);

        if (connectionState != ConnectionState.Disconnected) {
            if (isConnected()) {
                // Example, not playing, last data at tick 100: at tick 111 a ping goes out and
                // pingTime becomes 141; if nothing arrives, at tick 142 both deadlines are past
                // and the link is dropped. A reply calls updateConnectTime, which moves both
                // deadlines on.
                if (currentTick > pingTime) {
                    if (currentTick > forceReconnectTime) {
                        // The return skips the vote, join and idle steps for this tick; on the
                        // next tick the disconnected branch makes a first attempt at once.
                        forceReconnect();
                        return;
                    } else {
                        pingTime = currentTick + (gameMng.amIPlaying() ? PERIOD_IDLE_TO_PING : PERIOD_IDLE_TO_PING * 3);
                        sendPing();
                    }
                }

                // Example: a vote at tick t sets the counter to 3, and it reaches 0 at t+3, when a
                // deferred vote is sent; that is the only tick it can fire, because the counter
                // keeps falling below 0 afterwards.
                coolingVotePeriod--;
                if (coolingVotePeriod == 0 && needToVote) {
                    doVoteTheCurrentGame();
                }
                // Checked on every connected tick while the join cooldown is 0; nothing happens
                // unless a join is pending, and sending clears it, so each deferred join goes out
                // once.
                if (gameMng.coolingPeriod_join == 0) {
                    requestJoinForDelayRequest();
                }

                if ((currentTick & 0x0F) == 0) {// every 16 ticks
                    if (idleTimeOver()) {
                        System.out.println("<<<<<<<<<<<< ChessMng, idleTimeOver, terminate... >>>>>>>>>");
                        terminateConnection();
                        InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONNECTION_STATE);
                        BasicActivity.getInstance().alert(R.string.idle_msg0, R.string.idle_msg1, R.string.reconnect, R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetIdleTime();
                                        forceReconnect();// reconnect;
                                    }
                                }, null);
                    }
                }
            }
        } else { 	// Connection state is "Disconnected"
            // Schedule after forceReconnect: attempts go out after 1, 4, 7, 10 and 13 disconnected
            // ticks, and 16 ticks after the fifth failure the sixth count reaches the alert
            // branch; ticks spent in Connecting are not counted.
            disconnectedTickCount++;
            if (disconnectedTickCount >= reconnectPeriod) {
                connectedAttempCount++;
                if (connectedAttempCount <= attempMax) {
                    reconnectPeriod += 3;
                    reconnectPeriod = Math.min(reconnectPeriod, 20);
                    // The first try goes to the host last used; each further try to the next one.
                    if (connectedAttempCount > 1) nextHost();
                    connectToChessServer();
                } else if (connectedAttempCount >= attempMax) {
                    showIndicatorView(false, null);
                    connectionState = ConnectionState.Terminated;
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.CONNECTION_STATE);
                    BasicActivity.getInstance().alert(R.string.networkerror, R.string.cannot_connect, R.string.retry, R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetIdleTime();
                                    connectionState = ConnectionState.Disconnected;
                                    connectedAttempCount = 0;
                                }
                            }, null);
                }
            }
        }
    }

    /**
     * Starts one attempt to HOSTS[hostIdx]; zeroing disconnectedTickCount makes the next wait
     * count from the moment this attempt fails.
     */
    public void connectToChessServer() {
        disconnectedTickCount = 0;
        connectionState = ConnectionState.Connecting;

        String host = ValueMng.getInstance().HOSTS[hostIdx];
        // Timeout in seconds is 10 while the attempt number is below the host count, then 10 per
        // attempt capped at 50; with three hosts, attempts 1 and 2 get 10 s, attempt 3 gets 30 s
        // and attempt 5 gets 50 s.
        int timeout = connectedAttempCount < ValueMng.getInstance().HOSTS.length ? 10 : Math.min(50, connectedAttempCount * 10);// 10 seconds
        showIndicatorView(true, connectedAttempCount + ". " + BasicActivity.getResourceString(R.string.connecting));

        connectToHost(host, ValueMng.getInstance().PORT, timeout * 1000);
        System.out.println("Connecting to " + host + "...");
    }

    private void nextHost() {
        hostIdx++;
        if (hostIdx >= ValueMng.getInstance().HOSTS.length) {
            hostIdx = 0;
        }
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    public boolean isConnecting() {
        return connectionState == ConnectionState.Connecting;
    }

    public boolean isTerminated() {
        return connectionState == ConnectionState.Terminated;
    }

    /**
     * Can be called in any state; the next tick sees Disconnected with disconnectedTickCount 0 and
     * reconnectPeriod 1 and makes a new first attempt to the current host.
     */
    public void forceReconnect() {
        System.out.println("forceReconnect");
        if (connectionState == ConnectionState.Connected && socketClient != null) {
            socketClient.disconnect();
        }
        connectionState = ConnectionState.Disconnected;
        disconnectedTickCount = 0;
        connectedAttempCount = 0;
        reconnectPeriod = 1;
    }

    /**
     * Unlike forceReconnect it leaves the retry counters alone and sets Terminated, which
     * tickSecond does not act on.
     */
    public void terminateConnection() {
        if (connectionState == ConnectionState.Connected && socketClient != null) {
            socketClient.disconnect();
            System.out.println(" ChessMng, terminateConnection ");
        }
        connectionState = ConnectionState.Terminated;
    }

    private void updateConnectTime() {
        lastServerConnectTime = Lib.currentTimeMillis();
        idle_resetConnectionTime();
    }

    private void checkConnectTime() {
        if (lastServerConnectTime > 0) {
            final long timeGap = Lib.currentTimeMillis() - lastServerConnectTime;
        }
    }

    public void sendChatMsg(String text, Integer logGameId) {
        resetIdleTime();
        // text must be non-null. The method returns when the text is empty with no log id, or
        // while a chat ban is active, and resetIdleTime has run in both cases.
        if (text.isEmpty() && logGameId == null || banChatTillTick > currentTick) {
            return;
        }
        // Example, messages at ticks 100, 102, 104, 106, 108 and 110: the sixth add makes six
        // entries, 100 is dropped, and 110 - 102 = 8 < 15 bans chat until tick 140. The first five
        // messages never trigger the check, and the message that starts the ban is still sent.
        chatTimeArray.add(0, (int) currentTick);
        if (chatTimeArray.size() > STOPCHATFLOOD_NUM) {
            chatTimeArray.remove(chatTimeArray.size() - 1);
            boolean stopFlood = (currentTick - chatTimeArray.get(chatTimeArray.size() - 1)) < STOPCHATFLOOD_TIME;
            if (stopFlood) {
                banChatTillTick = currentTick + STOPCHATFLOOD_BAN_PERIOD;
                String str = String.format(BasicActivity.getResourceString(R.string.pleasewaitfor), STOPCHATFLOOD_BAN_PERIOD);
                InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_WARNING, str);
            }
        }

        Cmd cmd = new Cmd(CmdType.MSG);
        cmd.add("m", text);
        // Only a positive log id is attached.
        if (logGameId != null && logGameId > 0)
            cmd.add("log", logGameId);
        sendToServer(cmd);
    }

    public void sendPing() {
        Cmd cmd = new Cmd(CmdType.PING);
        cmd.add("tm", System.currentTimeMillis() / 1000);
        sendToServer(cmd);
    }

    /**
     * There are three outcomes. Leaving a running ladder game one has entered opens the
     * spend-coins popup and sends nothing. During the join cooldown the request is stored for
     * tickSecond to send later. Otherwise it is sent now. Any stored request is dropped first, so
     * the latest call replaces it, and a null game only clears it.
     */
    public void requestJoin(Game aGame, Side side) {
        resetIdleTime();
        Long lastDelayJoinGameId = delayJoinGameId;
        delayJoinGameId = (long) -1;
        if (aGame != null) {
            if (aGame.isLadder() && aGame.isPlaying() && side == Side.NONE && aGame.isUserEnter(gameMng.me)) {
                new PopupSpendCoins(SpendType.ForLeavingLadderGame).show();
            } else if (AndroidGameMng.getInstance().coolingPeriod_join > 0 && (side != Side.NONE || !gameMng.amIEntering())) {
                // The warning shows only when the new request differs from the stored one, so
                // repeated taps on the same table and side warn once.
                boolean showMsg = (!aGame.getId().equals(lastDelayJoinGameId) || delayJoinSide != side || delayJoinGameType != aGame.getGameType());
                delayJoinGameId = aGame.getId();
                delayJoinGameType = aGame.getGameType();
                delayJoinSide = side;
                if (showMsg) {
                    String s = BasicActivity.getResourceString(R.string.pleasewait);
                    InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_WARNING, s);
                }
            } else {
                requestJoin(aGame.getId(), side, aGame.getGameType());
            }
        }
    }

    public void requestJoinForDelayRequest() {
        if (delayJoinGameId >= 0) {
            requestJoin(delayJoinGameId, delayJoinSide, delayJoinGameType);
        }
    }

    /**
     * A negative tableId sends prp fi with sprp lad for LADDER and frd otherwise, instead of a
     * table join whose side goes as its ordinal; any deferred join is cleared either way.
     */
    public void requestJoin(long tableId, Side side, Game.GameType gameType) {
        resetIdleTime();
        delayJoinGameId = (long) -1;
        Cmd cmd = new Cmd(CmdType.JOIN);
        if (tableId >= 0) {
            cmd.add("prp", "t");
            cmd.add("it", tableId);
            cmd.add("sd", side.ordinal());
        } else {
            cmd.add("prp", "fi");
            cmd.add("sprp", gameType == Game.GameType.LADDER ? "lad" : "frd");
        }
        sendToServer(cmd);
    }

    public void requestLadderFight(int ladderTimerIdx) {
        resetIdleTime();
        // The chosen timer index is stored in the game manager before the request goes out.
        AndroidGameMng.getInstance().coolingPeriod_fightIdx = ladderTimerIdx;
        Cmd cmd = new Cmd(CmdType.JOIN);
        cmd.add("prp", "fi");
        cmd.add("sprp", "lad");
        cmd.add("gtr", ladderTimerIdx);
        sendToServer(cmd);
    }

    public void requestJoinClan(int clanId, String message) {
        resetIdleTime();
        Cmd cmd = new Cmd(CmdType.JOIN);
        cmd.add("prp", "cln");
        cmd.add("c", clanId);
        if (message != null && !message.isEmpty())
            cmd.add("m", message);
        sendToServer(cmd);
    }

    /**
     * Returns false without sending when no game is open; true only means the command reached
     * writeToServer, which drops it if the socket is not connected.
     */
    public boolean requestMakeMove(int from, int dest, Integer promotion) {
        boolean sent = true;
        resetIdleTime();
        if (gameMng.openingGame != null) {
            Cmd cmd = new Cmd(CmdType.MOVE);
            cmd.add("it", gameMng.openingGame.getId());
            cmd.add("prp", "mv");
            // A null promotion is passed to Board.getMove as 1.
            cmd.add("mv", Board.getMove(from, dest, promotion != null ? promotion : 1));
            sendToServer(cmd);
        } else {
            sent = false;
        }
        return sent;
    }

    public void requestToPlayMoreLadderGame(boolean agree) {
        resetIdleTime();
        if (gameMng.openingGame != null && gameMng.openingGame.isLadder() && gameMng.amIEntering()) {
            Cmd cmd = new Cmd(CmdType.JOIN);
            cmd.add("prp", "fi");
            cmd.add("sprp", "oth");
            cmd.add("rs", agree ? "yes" : "no");
            sendToServer(cmd);
        }
    }

    /**
     * Expects gameMng.openingGame to be set; the command carries its id, the coin count and the
     * receiving user's id.
     */
    public void requestDonateCoin(User donateToUser, int coins) {
        Cmd cmd = new Cmd(CmdType.REQUEST);
        cmd.add("prp", "cdn");
        cmd.add("it", gameMng.openingGame.getId());
        cmd.add("coi", coins);
        cmd.add("o", donateToUser.getId());
        sendToServer(cmd);
    }

    /**
     * True when no user is logged in; otherwise compares the coins received so far with the fixed
     * limit of 30.
     */
    public boolean isFullReceivedCoins() {
        if (gameMng.me == null)
            return true;
        return gameMng.me.getUserProfile().getCurrentReceived() >= getRequestCoinLimit();
    }

    public int getRequestCoinLimit() {
        return 30;
    }

    /**
     * msg must be non-null; an empty message is left out of the command.
     */
    public void requestCoin(String msg) {
        Cmd cmd = new Cmd(CmdType.REQUEST);
        cmd.add("prp", "coi");
        if (!msg.isEmpty())
            cmd.add("m", msg);
        sendToServer(cmd);
    }

    public void requestShareGame(String msg, long gameId) {
        Cmd cmd = new Cmd(CmdType.REQUEST);
        cmd.add("prp", "shr");
        cmd.add("it", gameId);
        if (!msg.isEmpty())
            cmd.add("m", msg);
        sendToServer(cmd);
    }

    // guests cannot vote; a vote during the cooling period is deferred.
    public void voteTheCurrentGame() {
        if (gameMng.amIAGuest())
            BasicActivity.getInstance().alert(R.string.guest_cannot_vote, R.string.guest_should_create_acc, null, R.string.ok, null);
        else {
            if (coolingVotePeriod > 0)
                needToVote = true;
            else {
                doVoteTheCurrentGame();
            }
        }
    }

    /**
     * Sends only while an open game is playing and the user is not a guest; a send restarts the
     * 3-tick cooldown and clears the pending flag, and a skipped send changes neither.
     */
    private void doVoteTheCurrentGame() {
        if (gameMng.openingGame != null && gameMng.openingGame.isPlaying() && !gameMng.amIAGuest()) {
            coolingVotePeriod = 3;
            needToVote = false;
            Cmd cmd = new Cmd(CmdType.UPDATE);
            cmd.add("prp", "lk");
            sendToServer(cmd);
        }
    }

    /**
     * Closes the current popup before sending the accept or decline reply.
     */
    public void replyInvite(User user, boolean accept) {
        PopupBaseFrag.closePopup();

        Cmd cmd = new Cmd(CmdType.REQUEST);
        cmd.add("prp", "ivt");
        cmd.add("o", user.getId());
        cmd.add("rs", accept ? "yes" : "no");
        getInstance().sendToServer(cmd);
    }

    /**
     * Zeroing coolingPeriod_fight cancels a ladder wait, with a warning. Background time is
     * measured in wall-clock ms against 40 s: 45 s away reconnects and 30 s does not; if the app
     * never went to the background, resignActiveTime is 0 and it always reconnects.
     */
    public void applicationWillEnterForegroundNotification() {
        if (gameMng.coolingPeriod_fight > 0) {
            gameMng.coolingPeriod_fight = 0;
            String msg = BasicActivity.getResourceString(R.string.cancel_ladderwaiting);
            InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_WARNING, msg);
        }
        if (System.currentTimeMillis() - resignActiveTime >= THREDHOLD_TO_RESET_CONNECTION * 1000) {
            forceReconnect();// refresh...
        }
    }

    /**
     * Records when the app left the foreground and tells the server with QUIT iat; the command is
     * dropped if the socket is not connected.
     */
    public void applicationWillResignActiveNotification() {
        resignActiveTime = System.currentTimeMillis();
        Cmd cmd = new Cmd(CmdType.QUIT);
        cmd.add("prp", "iat");
        sendToServer(cmd);
    }

    /**
     * Registered as an event delegate in the constructor; it ignores every event and returns true.
     */
    @Override
    public boolean processEvent(InternalEvent event) {
        return true;
    }
}
