package com.brinetix.fec;

import java.util.Arrays;

/**
 * FEC decoder for datagrams made by FecPacker (see there for the header and the redundancy). It
 * collects one frame at a time, rebuilds lost data units from the redundant ones, and hands each
 * complete frame to dataListener as a byte array of exactly the frame's length. A unit of another
 * frame drops the unfinished one; units of the frame handed on last (repeats) are ignored.
 */
public class FecUnpacker {
    public interface OnDataListener {
        void onData(byte[] data, int len);
    }

    /**
     * Static like the write method: RecvAgent sets and calls both on the class.
     */
    public static OnDataListener dataListener;

    /**
     * The unpacker the static write method feeds: the one made last, until it is destroyed.
     */
    private static FecUnpacker current;

    private static final int DATA_LEN = FecPacker.DATA_LEN;
    private static final int HEADER_LEN = FecPacker.HEADER_LEN;

    private int lastDelivered = -1;
    private int seq = -1;
    private int k;
    private int r;
    private int n;
    private byte[] payload;
    private boolean[] have;
    private int haveCount;
    private byte[][] parity;

    public FecUnpacker() {
        synchronized (FecUnpacker.class) {
            current = this;
        }
    }

    public static synchronized void nativeFecUnpackerWriteDataUnit(byte[] buf, int len) {
        if (current != null) {
            current.write(buf, len);
        }
    }

    public void Destroy() {
        synchronized (FecUnpacker.class) {
            if (current == this) {
                current = null;
            }
            payload = null;
            have = null;
            parity = null;
        }
    }

    private void write(byte[] buf, int len) {
        if (len < HEADER_LEN) {
            return;
        }
        int s = buf[0] & 0xff;
        int fk = buf[1] & 0xff;
        boolean redundant = (buf[2] & 0x80) != 0;
        int fr = buf[2] & 0x7f;
        int field = ((buf[3] & 0xff) << 16) | ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
        int fn = field >>> 12;
        int index = field & 0xfff;
        int dataLen = Math.min(len - HEADER_LEN, DATA_LEN);
        // Not a unit FecPacker makes.
        if (fk == 0 || fn == 0 || index >= (redundant ? ((fn + fk - 1) / fk) * fr : fn)) {
            return;
        }
        if (s == lastDelivered) {
            return;
        }
        if (payload == null || s != seq) {
            seq = s;
            k = fk;
            r = fr;
            n = fn;
            payload = new byte[n * DATA_LEN];
            have = new boolean[n];
            haveCount = 0;
            parity = new byte[((n + k - 1) / k) * r][];
        }

        int group;
        if (redundant) {
            byte[] p = new byte[DATA_LEN];
            System.arraycopy(buf, HEADER_LEN, p, 0, dataLen);
            parity[index] = p;
            group = index / r;
        } else {
            if (!have[index]) {
                System.arraycopy(buf, HEADER_LEN, payload, index * DATA_LEN, dataLen);
                have[index] = true;
                haveCount++;
            }
            group = index / k;
        }
        recover(group);
        if (haveCount == n) {
            deliver();
        }
    }

    /**
     * Rebuilds each data unit of the group that is the only one missing from its class while the
     * class's redundant unit is here.
     */
    private void recover(int group) {
        int first = group * k;
        int count = Math.min(k, n - first);
        for (int j = 0; j < r && j < count; j++) {
            byte[] p = parity[group * r + j];
            if (p == null) {
                continue;
            }
            int missing = -1;
            int missingCount = 0;
            for (int q = j; q < count; q += r) {
                if (!have[first + q]) {
                    missing = first + q;
                    missingCount++;
                }
            }
            if (missingCount != 1) {
                continue;
            }
            int off = missing * DATA_LEN;
            System.arraycopy(p, 0, payload, off, DATA_LEN);
            for (int q = j; q < count; q += r) {
                int i = first + q;
                if (i != missing) {
                    for (int b = 0; b < DATA_LEN; b++) {
                        payload[off + b] ^= payload[i * DATA_LEN + b];
                    }
                }
            }
            have[missing] = true;
            haveCount++;
        }
    }

    private void deliver() {
        int len = ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
        byte[] frame = null;
        if (len >= 0 && len <= payload.length - 4) {
            frame = Arrays.copyOfRange(payload, 4, 4 + len);
        }
        lastDelivered = seq;
        payload = null;
        have = null;
        parity = null;
        OnDataListener listener = dataListener;
        if (frame != null && listener != null) {
            listener.onData(frame, len);
        }
    }
}
