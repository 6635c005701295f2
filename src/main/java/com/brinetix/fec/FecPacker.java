package com.brinetix.fec;

import java.util.ArrayList;
import java.util.List;

/**
 * FEC encoder for the video stream; FecUnpacker is its decoder.
 *
 * A frame is sent as the payload [frame length, 4 bytes big-endian][frame bytes], cut into data
 * units of DATA_LEN bytes (the last one shorter). Every k data units form a group, and each group
 * gets up to r redundant units: redundant unit j is the XOR of the group's data units at positions
 * p (0-based within the group) with p % r == j, each zero-padded to DATA_LEN and sent as long as
 * the longest of them. One lost data unit per class, so up to r per group, can be rebuilt.
 * Units go out group by group, data units first.
 *
 * Datagram: a 6-byte header, then at most DATA_LEN bytes of unit data. Header (big-endian):
 *   byte 0     frame sequence number (mod 256)
 *   byte 1     k (1..255)
 *   byte 2     bit 7: 1 for a redundant unit; bits 6..0: r (0..127)
 *   bytes 3-5  bits 23..12: n, the frame's data unit count (1..4095);
 *              bits 11..0: data unit number (0..n-1), or g * r + j for redundant unit j of group g
 * So a frame holds at most 4095 * DATA_LEN - 4 bytes, and ceil(n / k) * r must not pass 4096;
 * larger frames are dropped.
 */
public class FecPacker {
    public static final int HEADER_LEN = 6;
    public static final int DATA_LEN = 1000;
    static final int MAX_UNITS = 4095;
    static final int INDEX_COUNT = 4096;

    public interface OnDataUnitCallback {
        void onDataUnit(byte[] buf, int len);
    }

    /**
     * Static, so HwVideoEncoder can set it on the class; it serves every packer.
     */
    private static OnDataUnitCallback callback;

    /**
     * Shared by all packers, so a packer made after a restart does not reuse the number of the
     * frame the receiver got last.
     */
    private static int nextFrameSeq = 0;

    private final int k;
    private final int r;

    public FecPacker(int k, int r) {
        this.k = k;
        this.r = r;
    }

    public static void setOnDataUnitCallback(OnDataUnitCallback cb) {
        callback = cb;
    }

    /**
     * Cuts the first len bytes of data into units and hands each datagram to the callback, on
     * this thread. repeat is how many extra times the whole frame is sent (1 for key frames and
     * parameter sets); the unpacker drops the copies of a frame it has already handed on.
     */
    public void nativeFecPackerWriteFrame(int repeat, byte[] data, int len) {
        int total = len + 4;
        int n = (total + DATA_LEN - 1) / DATA_LEN;
        int groups = (n + k - 1) / k;
        if (n > MAX_UNITS || groups * r > INDEX_COUNT) {
            System.err.println("FecPacker: frame of " + len + " bytes too large, dropped");
            return;
        }
        byte[] payload = new byte[n * DATA_LEN];
        payload[0] = (byte) (len >>> 24);
        payload[1] = (byte) (len >>> 16);
        payload[2] = (byte) (len >>> 8);
        payload[3] = (byte) len;
        System.arraycopy(data, 0, payload, 4, len);
        int seq;
        synchronized (FecPacker.class) {
            seq = nextFrameSeq;
            nextFrameSeq = (nextFrameSeq + 1) & 0xff;
        }

        List<byte[]> units = new ArrayList<>();
        for (int g = 0; g < groups; g++) {
            int first = g * k;
            int count = Math.min(k, n - first);
            for (int p = 0; p < count; p++) {
                int i = first + p;
                units.add(unit(seq, false, n, i, payload, i * DATA_LEN, Math.min(DATA_LEN, total - i * DATA_LEN)));
            }
            for (int j = 0; j < r && j < count; j++) {
                byte[] parity = new byte[DATA_LEN];
                int parityLen = 0;
                for (int p = j; p < count; p += r) {
                    int i = first + p;
                    for (int b = 0; b < DATA_LEN; b++) {
                        parity[b] ^= payload[i * DATA_LEN + b];
                    }
                    parityLen = Math.max(parityLen, Math.min(DATA_LEN, total - i * DATA_LEN));
                }
                units.add(unit(seq, true, n, g * r + j, parity, 0, parityLen));
            }
        }
        for (int t = 0; t <= repeat; t++) {
            for (byte[] unit : units) {
                callback.onDataUnit(unit, unit.length);
            }
        }
    }

    /**
     * Nothing to free: the Java codec holds no native resources.
     */
    public void Destroy() {
    }

    private byte[] unit(int seq, boolean redundant, int n, int index, byte[] src, int offset, int len) {
        byte[] buf = new byte[HEADER_LEN + len];
        int field = (n << 12) | index;
        buf[0] = (byte) seq;
        buf[1] = (byte) k;
        buf[2] = (byte) ((redundant ? 0x80 : 0) | r);
        buf[3] = (byte) (field >>> 16);
        buf[4] = (byte) (field >>> 8);
        buf[5] = (byte) field;
        System.arraycopy(src, offset, buf, HEADER_LEN, len);
        return buf;
    }
}
