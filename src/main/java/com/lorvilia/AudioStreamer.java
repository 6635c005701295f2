/*
 * Sends a byte stream as UDP datagrams. Callers feed audio through write(). Bytes collect in a
 * 19200-byte block, and each full block is cut into ten 1920-byte DataBlocks that are queued under
 * lock. StreamThread takes one block per pass and sends it with a 12-byte header that carries a
 * 16-bit sequence number. setTarget must come before start(), because start() resolves the host
 * and opens the socket. stop() ends the thread, closes the socket and drops the queue. After
 * resetSkipBudget(), the next 288000 written bytes are discarded.
 */
package com.lorvilia;

import android.content.Context;
import android.util.Log;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class AudioStreamer {
    DatagramSocket socket;
    InetAddress address;
    int port;
    String host;
    /**
     * Only the low 16 bits go into the header, so the number seen on the wire goes back to 0 after
     * 65535.
     */
    int sequence = 0;
    private boolean running = false;
    private int pending = 0;
    private long packetCount = 0;
    private Context context;
    private StreamThread streamThread;
    /**
     * Serves only as a monitor for blocks, fillCount and skipBudget, which write(),
     * clearBuffers(), stop() and the sender thread all touch.
     */
    private byte[] lock = new byte[0];
    private byte[] packetBuffer;
    private byte[] blockBuffer;
    private ArrayList<DataBlock> blocks;
    private int fillCount;
    private boolean receiving;
    private long lastTime = 0;
    private int skipBudget;

    private static final int PACKET_SIZE = 1920;
    private static final int BLOCKS_PER_WRITE = 10;
    /**
     * Holds the 12-byte header plus one 1920-byte payload, which is 1932 bytes.
     */
    private static final int SEND_BUFFER_SIZE = 2048;
    /**
     * 1920 * 10 = 19200 bytes per block.
     */
    private static final int BLOCK_SIZE = (PACKET_SIZE * BLOCKS_PER_WRITE);

    public AudioStreamer(Context context) {
        this.context = context;

        packetBuffer = new byte[SEND_BUFFER_SIZE];
        blockBuffer = new byte[PACKET_SIZE * BLOCKS_PER_WRITE];
        blocks = new ArrayList<DataBlock>();
        fillCount = 0;
        this.receiving = false;
    }

    public void resetSkipBudget(){
        synchronized(lock){
            // 16 * 18000 = 288000 bytes.
            skipBudget = 16 * 18000;
        }
    }

    /**
     * Returns 0 on success and -1 if the socket or the host lookup failed. In that case the thread
     * is still started, but with running false its loop exits at once.
     */
    public int start() {
        running = true;
        RecordController.getInstance().sendCommand(SenderConst.BJ_MSG_ASTART_SHARE);

        try {
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            socket.setSendBufferSize(SEND_BUFFER_SIZE);
            address = InetAddress.getByName(host);
        }catch (SocketException e) {
            e.printStackTrace();
            running = false;
        }catch (UnknownHostException e) {
            e.printStackTrace();
            running = false;
        }
        // Started once socket and address are set, as blocks written before start may be waiting.
        streamThread = new StreamThread();
        streamThread.setName("AudioStreamer");
        streamThread.setPriority(Thread.MAX_PRIORITY - 2);
        streamThread.start();

        return running ? 0 : -1;
    }

    public int stop() {
        running = false;
        Log.v("IPTAG", "audioStream stop ......");
        RecordController.getInstance().sendCommand(SenderConst.BJ_MSG_ASTOP_SHARE);
        // The interrupt cuts the 2 ms sleep short. The loop then sees running false and ends, so
        // join() returns.
        streamThread.interrupt();
        try {
            streamThread.join();
        }catch (InterruptedException e) {

        }
        // The field is cleared before close(), so later code that checks it sees no socket.
        if (socket != null) {
            DatagramSocket s = socket;
            socket = null;
            s.close();
        }

        synchronized (lock) {
            clearBlockList(blocks);
        }
        blocks = new ArrayList<DataBlock>();
        return 0;
    }

    /**
     * Changes only the port. The host and address keep their values.
     */
    public int setPort(int port) {
        this.port = port;
        return 0;
    }

    public int setTarget(String host, int port) {
        this.host = host;
        this.port = port;
        return 0;
    }

    public void clearBuffers() {
        synchronized(lock) {
            clearBlockList(blocks);
            fillCount = 0;
        }
    }

    /**
     * Header layout: byte 0 is 0x80, byte 1 is 0x61, bytes 2-3 hold the sequence number high byte
     * first (0x0102 gives 0x01, 0x02), and bytes 4-11 are zero. The payload starts at byte 12.
     * Queued blocks are always 1920 bytes, so each datagram is 1932 bytes.
     */
    private void sendPacket(byte[] data, int offset, int length) {
        int size = length;
        if (length > PACKET_SIZE) {
            size = PACKET_SIZE;
        }
        packetBuffer[0] = (byte) 0x80;
        packetBuffer[1] = (byte) (0x61);

        packetBuffer[2] = (byte) ((sequence & 0xFF00) >> 8);
        packetBuffer[3] = (byte) ((sequence) & 0xFF);
        packetBuffer[4] = (byte) 0;
        packetBuffer[5] = (byte) 0;
        packetBuffer[6] = (byte) 0;
        packetBuffer[7] = (byte) 0;
        packetBuffer[8] = (byte) 0;
        packetBuffer[9] = (byte) 0;
        packetBuffer[10] = (byte) 0;
        packetBuffer[11] = (byte) 0;
        sequence++;

        System.arraycopy(data, offset, packetBuffer, 12, size);
        try {
            socket.send(new DatagramPacket(packetBuffer, length + 12, address, port));
        }catch( IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * data must hold at least length bytes. While skipBudget is positive, the whole call is
     * dropped even if length is larger than what is left. For example, a budget of 1000 and a
     * length of 1920 drop all 1920 bytes and leave the budget at 0.
     */
    public void write(byte[] data, int length) {
        receiving = true;
        synchronized (lock) {
            if (skipBudget > 0) {
                skipBudget -= length;
                if (skipBudget < 0) {
                    skipBudget = 0;
                }
                return;
            }

            int split = BLOCK_SIZE;
            int remainder;

            // The test is strict, so an exact fill goes to the else branch. For example, fillCount
            // 17280 and length 1920 give split 1920 and remainder 0, and the next block starts
            // empty.
            if ((fillCount + length) < (BLOCK_SIZE)) {
				/*
				 * buffer data in my block
				 */
                System.arraycopy(data, 0, blockBuffer, fillCount, length);
                fillCount += length;
            }else {
				/*
				 * complete the block and put it in the block list in PACKET_SIZE pieces,
				 * then copy the rest of the data to the start of the new block
				 */
                // Example: fillCount 19000 and length 1000 give split 200, which completes the
                // block, and remainder 800, which starts the next one.
                split = BLOCK_SIZE - fillCount;
                remainder = length - split;
                System.arraycopy(data, 0, blockBuffer, fillCount, split);
                // Java monitors are reentrant, so taking lock again while already holding it does
                // not block.
                synchronized(lock) {
                    // Once more than 255 blocks are waiting, the whole backlog is dropped before
                    // the new ten are added. The queue therefore never goes above 265 blocks
                    // (508800 bytes).
                    if (blocks.size() > 255){
                        clearBlockList(blocks);
                    }
                    for (int k = 0; k < BLOCKS_PER_WRITE; k++) {
                        // Each DataBlock copies its slice, so blockBuffer can be refilled straight
                        // away.
                        DataBlock dataBlock = new DataBlock(blockBuffer, k * PACKET_SIZE ,PACKET_SIZE);
                        blocks.add(dataBlock);
                    }
                }

                if (remainder >= BLOCK_SIZE) {
                    // A rest of a block or more fills further blocks the same way.
                    fillCount = 0;
                    write(Arrays.copyOfRange(data, split, length), remainder);
                    return;
                }
                System.arraycopy(data, split, blockBuffer, 0, remainder);
                fillCount = remainder;
            }
        }
    }

    /**
     * Callers hold lock. Nulling each block's data releases the byte arrays even if a block is
     * still referenced elsewhere.
     */
    protected void clearBlockList(ArrayList<DataBlock> list){
        Log.i("IPTAG", "clearDataBlockList... ");
        int size = list.size();
        for(int i = 0; i < size; i++){
            list.get(i).data = null;
        }
        list.clear();
    }

    /**
     * Each pass removes the queue head under lock and sends it outside the lock, so write() is not
     * held up by network I/O. With the 2 ms sleep, at most about 500 packets go out per second.
     */
    class StreamThread extends Thread {
        @Override
        public void run() {
            while(running){

                if(packetCount == 0){
                    lastTime = System.currentTimeMillis();
                }
                long currentTime = System.currentTimeMillis();
                DataBlock block = null;
                synchronized(lock) {
                    if(!blocks.isEmpty()){
                        block = blocks.get(0);
                        blocks.remove(0);
                    }
                }
                if(block != null) {
                    sendPacket(block.data, 0 , block.length);
                    packetCount++;
                    // A sent block is not reused. Clearing data lets its copy be collected.
                    block.data = null;
                }
                try {
                    Thread.sleep(2);
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Holds its own copy of len bytes taken from src at offset. With a null src it holds len zero
     * bytes.
     */
    protected class DataBlock {
        public byte[] data;
        public int length;

        public DataBlock(byte[] src, int offset, int len) {
            data = new byte[len];
            if (data != null && src != null) {
                System.arraycopy(src, offset, data, 0, len);
            }
            length = len;
        }
    }

}
