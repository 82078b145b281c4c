package com.lanridor.socketclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * TCP client for a line protocol: UTF-8, one message per line. Each connection has its own thread
 * that connects and then reads; all writes go through one writer thread, in call order. So no
 * network call runs on the caller's (UI) thread. The delegate is called on the connection thread,
 * and only for the current connection: after disconnect() or a new connect() the old one is silent.
 */
public class VDSocketClient {
    public enum State {
        Disconnected, Connecting, Connected
    }

    public interface VDSocketClientDelegate {
        void didConnectFromSocketClient(VDSocketClient client);

        void didDisconnectFromSocketClient(VDSocketClient client);

        void didReceiveResponseFromSocketClient(VDSocketClient client, String response);
    }

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "VDSocketClient");
            t.setDaemon(true);
            return t;
        }
    };

    private final ExecutorService writer = Executors.newSingleThreadExecutor(DAEMON);
    private VDSocketClientDelegate delegate;
    private State state = State.Disconnected;
    private Socket socket;
    private int connectingTimeout;

    public void registerDelegate(VDSocketClientDelegate delegate) {
        this.delegate = delegate;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Milliseconds; 0 waits as long as the system does.
     */
    public void setConnectingTimeout(int connectingTimeout) {
        this.connectingTimeout = connectingTimeout;
    }

    /**
     * Returns at once. Success reports didConnect, a failure or timeout didDisconnect. A
     * connection still open is closed first, silently.
     */
    public synchronized void connect(final String host, final int port) {
        disconnect();
        final Socket s = new Socket();
        final int timeout = connectingTimeout;
        socket = s;
        state = State.Connecting;
        DAEMON.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(host, port), timeout);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    if (changeState(s, State.Connected)) {
                        delegate.didConnectFromSocketClient(VDSocketClient.this);
                        String line;
                        while ((line = in.readLine()) != null && isCurrent(s)) {
                            if (!line.isEmpty()) {
                                delegate.didReceiveResponseFromSocketClient(VDSocketClient.this, line);
                            }
                        }
                    }
                } catch (IOException e) {
                    // a refused, timed-out or broken connection ends like a remote close
                }
                close(s);
                if (changeState(s, State.Disconnected)) {
                    delegate.didDisconnectFromSocketClient(VDSocketClient.this);
                }
            }
        }).start();
    }

    /**
     * Queued behind earlier packets; dropped when not connected. A failed write closes the
     * connection, which the reader then reports as a disconnect.
     */
    public synchronized void send(final VDSocketPacket packet) {
        if (state != State.Connected) {
            return;
        }
        final Socket s = socket;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    s.getOutputStream().write(packet.getPacket());
                } catch (IOException e) {
                    close(s);
                }
            }
        });
    }

    /**
     * Closes without a didDisconnect: the caller already knows.
     */
    public synchronized void disconnect() {
        state = State.Disconnected;
        if (socket != null) {
            close(socket);
            socket = null;
        }
    }

    private synchronized boolean isCurrent(Socket s) {
        return socket == s;
    }

    /**
     * Sets the state only while s is still the current connection; a Disconnected one is dropped.
     */
    private synchronized boolean changeState(Socket s, State newState) {
        if (socket != s) {
            return false;
        }
        state = newState;
        if (newState == State.Disconnected) {
            socket = null;
        }
        return true;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
