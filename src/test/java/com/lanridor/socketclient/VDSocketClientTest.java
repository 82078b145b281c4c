/*
 * Drives VDSocketClient against a loopback ServerSocket, with the delegate pushing each event into
 * a queue that the test thread reads in order.
 */
package com.lanridor.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class VDSocketClientTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final VDSocketClient client = new VDSocketClient();

    {
        client.registerDelegate(new VDSocketClient.VDSocketClientDelegate() {
            public void didConnectFromSocketClient(VDSocketClient c) { events.add("connect"); }
            public void didDisconnectFromSocketClient(VDSocketClient c) { events.add("disconnect"); }
            public void didReceiveResponseFromSocketClient(VDSocketClient c, String s) { events.add(s); }
        });
        client.setConnectingTimeout(5000);
    }

    /**
     * Waits at most five seconds and yields null on timeout, so a missing event fails the next
     * assertEquals instead of hanging the test.
     */
    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void sendsReceivesLinesAndReportsRemoteClose() throws Exception {
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        client.connect("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        assertEquals("connect", next());
        assertEquals(VDSocketClient.State.Connected, client.getState());

        // The non-ASCII character checks UTF-8 on the write path; the packet's own newline lets
        // the peer's readLine return.
        client.send(new VDSocketPacket("{\"t\":\"é\"}\n"));
        assertEquals("{\"t\":\"é\"}", new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8")).readLine());

        OutputStream out = peer.getOutputStream();
        // The empty line must yield no event, and the last message, split over two writes, must
        // arrive joined as one line.
        out.write("{\"a\":1}\n\n{\"b\":".getBytes("UTF-8"));
        out.flush();
        assertEquals("{\"a\":1}", next());
        out.write("2}\n".getBytes("UTF-8"));
        assertEquals("{\"b\":2}", next());

        peer.close();
        assertEquals("disconnect", next());
        assertEquals(VDSocketClient.State.Disconnected, client.getState());
        server.close();
    }

    @Test
    public void ownDisconnectIsSilentAndRefusedConnectReports() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = server.getLocalPort();
        client.connect("127.0.0.1", port);
        Socket peer = server.accept();
        assertEquals("connect", next());
        client.disconnect();
        // -1 shows that the client's disconnect closed the socket; the 300 ms poll then shows no
        // delegate call followed.
        assertEquals(-1, peer.getInputStream().read());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        peer.close();
        server.close();

        // The server is closed, so this connect is refused, and the refusal is reported as a
        // disconnect.
        client.connect("127.0.0.1", port);
        assertEquals("disconnect", next());
        assertEquals(VDSocketClient.State.Disconnected, client.getState());
    }
}
