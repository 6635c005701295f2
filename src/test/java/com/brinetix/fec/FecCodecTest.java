package com.brinetix.fec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The FEC codec as the encoders (FecPacker) and RecvAgent (FecUnpacker) use it: datagrams of a
 * 6-byte header and at most 1000 data bytes, whole frames back, lost data units rebuilt.
 */
public class FecCodecTest {
    private final List<byte[]> units = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final Random random = new Random(7);
    private FecUnpacker unpacker;

    @Before
    public void setUp() {
        FecPacker.setOnDataUnitCallback((buf, len) -> units.add(Arrays.copyOf(buf, len)));
        unpacker = new FecUnpacker();
        FecUnpacker.dataListener = (data, len) -> {
            assertEquals(len, data.length);
            frames.add(data);
        };
    }

    @After
    public void tearDown() {
        unpacker.Destroy();
    }

    /** Frames of sizes about the 1000-byte unit come back whole and exact, once though sent twice. */
    @Test
    public void frameComesBackWholeAndExact() {
        FecPacker packer = new FecPacker(15, 5);
        List<byte[]> sent = new ArrayList<>();
        for (int size : new int[]{1, 995, 996, 997, 1000, 1001, 1996, 1997, 60000}) {
            byte[] buffer = bytes(size + 10);
            units.clear();
            packer.nativeFecPackerWriteFrame(1, buffer, size);
            for (byte[] unit : units) {
                assertTrue(unit.length + " bytes", unit.length >= 6 && unit.length <= 1006);
                FecUnpacker.nativeFecUnpackerWriteDataUnit(unit, unit.length);
            }
            sent.add(Arrays.copyOf(buffer, size));
        }
        assertEquals(sent.size(), frames.size());
        for (int i = 0; i < sent.size(); i++) {
            assertArrayEquals(sent.get(i), frames.get(i));
        }
    }

    /**
     * Any one lost data unit of a group is rebuilt from the redundant units; two lost from the same
     * redundant unit's share drop the frame, and the next frame still comes whole.
     */
    @Test
    public void lostDataUnitIsRebuilt() {
        FecPacker packer = new FecPacker(8, 2);
        byte[] frame = bytes(20000);
        packer.nativeFecPackerWriteFrame(0, frame, frame.length);
        int dataUnits = dataUnitPositions().size();
        assertTrue(dataUnits > 16);
        for (int lost = 0; lost < dataUnits; lost++) {
            units.clear();
            frames.clear();
            packer.nativeFecPackerWriteFrame(0, frame, frame.length);
            feedAllBut(dataUnitPositions().get(lost));
            assertEquals("lost unit " + lost, 1, frames.size());
            assertArrayEquals("lost unit " + lost, frame, frames.get(0));
        }

        units.clear();
        frames.clear();
        packer.nativeFecPackerWriteFrame(0, frame, frame.length);
        // Units 0 and 2 of a group share redundant unit 0 of 2.
        feedAllBut(dataUnitPositions().get(0), dataUnitPositions().get(2));
        assertEquals(0, frames.size());
        byte[] next = bytes(3000);
        units.clear();
        packer.nativeFecPackerWriteFrame(0, next, next.length);
        feedAllBut();
        assertEquals(1, frames.size());
        assertArrayEquals(next, frames.get(0));
    }

    private byte[] bytes(int size) {
        byte[] b = new byte[size];
        random.nextBytes(b);
        return b;
    }

    /** Positions in units of the data units (header byte 2, bit 7 clear). */
    private List<Integer> dataUnitPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < units.size(); i++) {
            if ((units.get(i)[2] & 0x80) == 0) {
                positions.add(i);
            }
        }
        return positions;
    }

    private void feedAllBut(Integer... lost) {
        List<Integer> skip = Arrays.asList(lost);
        for (int i = 0; i < units.size(); i++) {
            if (!skip.contains(i)) {
                byte[] unit = units.get(i);
                FecUnpacker.nativeFecUnpackerWriteDataUnit(unit, unit.length);
            }
        }
    }
}
