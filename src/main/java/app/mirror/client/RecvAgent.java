/*
 * Receives a UDP stream from host:port and passes it through an FEC decoder to a DataListener.
 * start launches UdpReceiveThread and SubscribeThread. UdpReceiveThread opens the socket, sends
 * GREETING and calls receivePacket in a loop. SubscribeThread sends SUBSCRIBE every 2 seconds.
 * receivePacket hands each datagram of valid length to the native unpacker, whose decoded output
 * comes back through onData. stop sends BYE and raises the stopped flag that ends both threads.
 */
package app.mirror.client;

import com.brinetix.fec.FecUnpacker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RecvAgent implements FecUnpacker.OnDataListener {
    public String tag = "TvMirrorRecvAgent";
    public String host;
    public int port = 8889;
    public volatile boolean stopped = false;

    /**
     * Holds any accepted datagram, which is at most 1006 bytes; anything longer fails the length
     * check in receivePacket.
     */
    public byte[] buffer = new byte[8192];
    public DatagramSocket socket;
    public DataListener listener;
    public DatagramPacket packet;
    public FecUnpacker fecUnpacker;

    public interface DataListener {
        void onDataReceived(byte[] data);
    }

    public RecvAgent(String host, int port) {
        this.host = host;
        this.port = port;
        stopped = false;
        fecUnpacker = new FecUnpacker();
        // dataListener is set through the class, not the new instance, so creating another agent
        // replaces this one as the listener.
        FecUnpacker.dataListener = this;
    }

    public static String getTag(RecvAgent agent) {
        return agent.tag;
    }

    public static DatagramSocket getSocket(RecvAgent agent) {
        return agent.socket;
    }

    public static int getPort(RecvAgent agent) {
        return agent.port;
    }

    public static void triggerGreeting(RecvAgent agent) {
        agent.sendGreeting();
    }

    public static boolean isStopped(RecvAgent agent) {
        return agent.stopped;
    }

    public static DataListener getListener(RecvAgent agent) {
        return agent.listener;
    }

    public static FecUnpacker getFecUnpacker(RecvAgent agent) {
        return agent.fecUnpacker;
    }

    public static void triggerSubscribe(RecvAgent agent) {
        agent.sendSubscribe();
    }

    public static DatagramSocket setSocket(RecvAgent agent, DatagramSocket socket) {
        agent.socket = socket;
        return socket;
    }

    public static FecUnpacker setFecUnpacker(RecvAgent agent, FecUnpacker fecUnpacker) {
        agent.fecUnpacker = fecUnpacker;
        return fecUnpacker;
    }

    /** Starts receiver and subscribe threads */
    public void start() {
        new UdpReceiveThread(this).start();
        new SubscribeThread(this).start();
    }

    /** Sends BYE and stops both threads */
    public void stop() {
        // BYE is sent while the socket is still open; both threads see the flag only on their next
        // loop check.
        sendBye();
        stopped = true;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /** @param msg message to send to host:port via UDP */
    public void sendMessage(String msg) {
        if (socket == null) return;
        // A packet of its own: the receive thread reuses the packet field while this runs.
        DatagramPacket packet;
        try {
            InetAddress serverAddress = InetAddress.getByName(host);
            byte[] data = msg.getBytes();
            packet = new DatagramPacket(data, data.length, serverAddress, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        }

        try {
            socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until a valid packet is received; feeds FEC decoder.
     *
     * @return null (data delivered via FecUnpacker callback)
     */
    public byte[] receivePacket() throws SocketException {
        // Returns after the first datagram of valid length; failed receives and rejected lengths
        // loop again, and a stop also ends in null.
        while (!stopped) {
            // A new packet on each pass restores the full 8192-byte length, which the previous
            // receive shrank.
            packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            int len = packet.getLength();
            byte[] data = packet.getData();

            final int PACKAGE_HEADER_LEN = 6;
            final int FIXED_DATAGRAM_LEN = 1000;
            // A datagram is a 6-byte header plus up to 1000 bytes of payload, so lengths from 6 to
            // 1006 pass; a 5-byte or a 1007-byte datagram is skipped.
            final int FIXED_MAX_DATAGRAM_LEN = PACKAGE_HEADER_LEN + FIXED_DATAGRAM_LEN;

            if (len > FIXED_MAX_DATAGRAM_LEN || len < PACKAGE_HEADER_LEN) {
                new StringBuilder().append(tag).append(" recv len invalid:").append(len).toString();
                continue;
            }

            // The static native call gets the whole shared buffer with the valid length; once
            // UdpReceiveThread has set the unpacker field to null, the datagram is dropped.
            if (fecUnpacker != null)
                FecUnpacker.nativeFecUnpackerWriteDataUnit(data, len);
            // Decoded data reaches the listener only through onData, so UdpReceiveThread's
            // listener call on this return value does not run.
            return null;
        }
        return null;
    }

    @Override
    public void onData(byte[] data, int len) {
        // The listener must be set before start, because it is called here without a null check.
        listener.onDataReceived(data);
    }

    private void sendGreeting() {
        sendMessage("GREETING");
    }

    private void sendBye() {
        sendMessage("BYE");
    }

    private void sendSubscribe() {
        sendMessage("SUBSCRIBE");
    }
}
