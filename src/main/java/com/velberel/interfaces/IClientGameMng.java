/*
 * Declares the client-side game manager. It holds games, sends commands to the server as Cmd
 * objects or raw strings, and processes incoming command strings. It also sends chat messages and
 * typed requests, and keeps a connection state and a secret.
 */
package com.velberel.interfaces;

import com.velberel.element.board.Board;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.Game;
import com.velberel.net.client.ClientUser;

public interface IClientGameMng<B extends Board, T extends Game<ClientUser, B>> extends IGameMng<ClientUser, B, T>, IJSon {

    /**
     * Connection lifecycle values, which isConnected, isDisconnected and isConnecting report on.
     */
    public static enum ConnectionState {
	None, Connecting, Connected, Disconnected, Terminated
    }

    boolean sendToServer(Cmd cmd);

    void writeToServer(String cmd);

    void processCmd(String cmd);

    boolean setConnectionState(ConnectionState connectionState);

    boolean cmdSendMessage(T game, String message, boolean isPlayersOnly);

    boolean cmdSendMessage(String message);

    boolean cmdRequest(CmdType cmdType, IGame game, Object obj);

    public String getSecret();

    public void setSecret(String secret);

    public boolean isConnected();
    public boolean isDisconnected();
    public boolean isConnecting();
    public ConnectionState getConnectionState();

}
