/*
 * Encodes a string as UTF-8 bytes for sending and tags each packet with an ID from a counter
 * shared by all instances; pack can replace the bytes later while the ID stays.
 */
package com.lanridor.socketclient;

import java.util.concurrent.atomic.AtomicInteger;

public class VDSocketPacket {
    private byte[] data;
    private static final AtomicInteger idCounter = new AtomicInteger();
    private int ID;

    public VDSocketPacket(String packet) {
        // getAndIncrement is atomic, so packets built on different threads get distinct IDs; the
        // first is 0.
        this.ID = idCounter.getAndIncrement();
        pack(packet);
    }

    public int getID() {
        return ID;
    }

    public byte[] getPacket() {
        return data;
    }

    public void pack(String packet) {
        try {
            this.data = packet.getBytes("UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
