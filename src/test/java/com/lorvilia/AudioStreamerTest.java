package com.lorvilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

/**
 * The played sound as it reaches the receiver on UDP 39999: 1920 bytes of sound a packet
 * after the 12-byte header the receiver reads (0x80, 0x61, a 16-bit sequence number, zeros), sent
 * a whole block of ten packets at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamerTest {
    private DatagramSocket receiver;
    private AudioStreamer streamer;

    @Before
    public void setUp() throws IOException {
        receiver = new DatagramSocket(39999);
        streamer = new AudioStreamer(RuntimeEnvironment.getApplication());
        streamer.setTarget("127.0.0.1", 39999);
        streamer.start();
    }

    @After
    public void tearDown() {
        streamer.stop();
        receiver.close();
    }

    @Test
    public void soundGoesOutInWholeBlocksAfterTheHeaderTheReceiverReads() throws IOException {
        byte[] sound = sound(38_400, 1);
        streamer.sequence = 0xFFFF; // only the low 16 bits are sent, so the next one is 0

        for (int i = 0; i < 19; i++) {
            write(sound, i * 1000, 1000);
        }
        assertNull("sent before a block of 19200 bytes was full", receiveOrNull(300));

        write(sound, 19_000, 1000); // completes the block; the last 800 bytes start the next one
        for (int k = 0; k < 10; k++) {
            assertPacket(receive(), (0xFFFF + k) & 0xFFFF, sound, k * 1920);
        }
        write(sound, 20_000, 18_400); // fills the next block exactly
        for (int k = 10; k < 20; k++) {
            assertPacket(receive(), (0xFFFF + k) & 0xFFFF, sound, k * 1920);
        }
    }

    @Test
    public void aWriteOfMoreThanABlockGoesOutWhole() throws IOException {
        byte[] sound = sound(40_000, 7);
        write(sound, 0, 1000);
        write(sound, 1000, 39_000); // completes two blocks, 1600 bytes over
        for (int k = 0; k < 20; k++) {
            assertPacket(receive(), k, sound, k * 1920);
        }
    }

    @Test
    public void soundSkippedAfterASeekAndClearedSoundIsNeverSent() throws IOException {
        // after a seek the next 288000 bytes are dropped, the write that crosses the limit whole
        streamer.resetSkipBudget();
        write(sound(287_000, 2), 0, 287_000);
        write(sound(3840, 3), 0, 3840);
        byte[] first = sound(19_200, 4);
        write(first, 0, first.length);
        for (int k = 0; k < 10; k++) {
            assertPacket(receive(), k, first, k * 1920);
        }

        // a pause or seek clears what waits for a full block
        write(sound(10_000, 5), 0, 10_000);
        streamer.clearBuffers();
        byte[] second = sound(19_200, 6);
        write(second, 0, second.length);
        for (int k = 0; k < 10; k++) {
            assertPacket(receive(), 10 + k, second, k * 1920);
        }
    }

    private void write(byte[] sound, int from, int length) {
        streamer.write(Arrays.copyOfRange(sound, from, from + length), length);
    }

    private static void assertPacket(byte[] p, int sequence, byte[] sound, int from) {
        assertEquals(1932, p.length);
        assertEquals(0x80, p[0] & 0xFF);
        assertEquals(0x61, p[1] & 0xFF);
        assertEquals(sequence, ((p[2] & 0xFF) << 8) | (p[3] & 0xFF));
        assertArrayEquals(new byte[8], Arrays.copyOfRange(p, 4, 12));
        assertArrayEquals(Arrays.copyOfRange(sound, from, from + 1920), Arrays.copyOfRange(p, 12, 1932));
    }

    private static byte[] sound(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private byte[] receive() throws IOException {
        byte[] p = receiveOrNull(3000);
        if (p == null) {
            throw new AssertionError("no packet on UDP 39999");
        }
        return p;
    }

    private byte[] receiveOrNull(int timeoutMs) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        receiver.setSoTimeout(timeoutMs);
        try {
            receiver.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(p.getData(), p.getLength());
    }
}
