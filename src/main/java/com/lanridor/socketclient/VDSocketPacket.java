package com.lanridor.socketclient;

import java.util.concurrent.atomic.AtomicInteger;

public class VDSocketPacket {
    private byte[] data;
    private static final AtomicInteger atomicInteger = new AtomicInteger();
    private int ID;
    private final VDSocketPacket self = this;

    public VDSocketPacket(String packet) {
        // One counter serves the whole process, so each packet gets a distinct ID, counting up
        // from 0.
        self.ID = atomicInteger.getAndIncrement();
        self.pack(packet);
    }

    public int getID() {
        return self.ID;
    }

    public byte[] getPacket() {
        return self.data;
    }

    public void pack(String packet) {
        try {
            self.data = packet.getBytes("UTF-8");
        }
        catch (Exception e) {
            // If encoding fails, data stays as it was, which is null for a new packet.
            e.printStackTrace();
        }
    }
}
