package com.calrenor.mobile.tracker;

import java.util.zip.CRC32;

// CRC-32 of a firmware block, as sent in the Bluetooth update packets.
public class Crc32 {
    CRC32 crc = new CRC32();

    public void start() {
        crc.reset();
    }

    public void update(byte[] buf, int len) {
        crc.update(buf, 0, len);
    }

    public int result() {
        return (int) crc.getValue();
    }
}
