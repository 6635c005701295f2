/*
 * Keeps a UDP session with a server alive and detects when the server goes silent. start launches
 * a receive thread, which opens the socket and stamps lastBeatTime on each heart_beat reply. It
 * also launches a watchdog thread, which sends a heartbeat every second and calls the
 * TimeoutListener when no reply has come for over 8 seconds. The agent's fields are the state both
 * threads share, reached through the static accessors. stop sends a disconnect message and then
 * raises the stopped flag that ends both loops.
 */
package app.mirror.client;

import app.mirror.client.core.MessageCodec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HeartBeatAgent {

    /**
     * Called from the watchdog thread, not the UI thread; it may stay null, in which case timeouts
     * go unreported.
     */
    public TimeoutListener timeoutListener;

    /**
     * 超时回调
     */
    public interface TimeoutListener{
        void onTimeout();
    }

    /**
     * 日志标签
     */
    public String tag = "HeartBeatAgent";
    /**
     * IP地址
     */
    public String host;
    /**
     * UDP端口
     */
    public int port;
    /**
     * 发送给服务端的消息内容
     */
    public String sessionId;
    /**
     * UDP通信套接字
     */
    public DatagramSocket socket;
    /**
     * 线程停止标志
     */
    public volatile boolean stopped = false;
    /**
     * 网络数据消息缓冲区
     */
    public byte[] buffer = new byte[128];
    /**
     * UDP消息数据
     */
    public DatagramPacket packet;
    /**
     * Builds the heartbeat and disconnect texts that are sent, and reads the type of each received
     * message.
     */
    public MessageCodec codec;
    /**
     * 最后一次收到心跳的时间戳
     */
    public long lastBeatTime;

    public HeartBeatAgent(String host, int port, String sessionId) {
        this.host = host;
        this.port = port;
        this.sessionId = sessionId;
        codec = new MessageCodec();
    }

    /**
     * Static accessors that the receive thread uses to read and write the agent's state; each
     * setter returns the value it stored.
     */
    public static String getTag(HeartBeatAgent agent) {
        return agent.tag;
    }

    public static DatagramSocket getSocket(HeartBeatAgent agent) {
        return agent.socket;
    }

    public static int getPort(HeartBeatAgent agent) {
        return agent.port;
    }

    public static boolean isStopped(HeartBeatAgent agent) {
        return agent.stopped;
    }

    public static DatagramPacket getPacket(HeartBeatAgent agent) {
        return agent.packet;
    }

    public static MessageCodec getCodec(HeartBeatAgent agent) {
        return agent.codec;
    }

    public static long getLastBeatTime(HeartBeatAgent agent) {
        return agent.lastBeatTime;
    }

    public static DatagramSocket setSocket(HeartBeatAgent agent, DatagramSocket socket) {
        agent.socket = socket;
        return socket;
    }

    public static DatagramPacket setPacket(HeartBeatAgent agent, DatagramPacket packet) {
        agent.packet = packet;
        return packet;
    }

    public static long setLastBeatTime(HeartBeatAgent agent, long time) {
        agent.lastBeatTime = time;
        return time;
    }

    /**
     * 开启接收UDP端的保活发送状态的数据
     */
    public void start() {
        // Reset first so a start after stop runs both loops again; on a second start the receive
        // thread closes the old socket and binds a new one to the port.
        this.stopped = false;
        new HeartBeatReceiveThread(this).start();
        new HeartBeatWatchdogThread(this).start();
    }

    /**
     * 结束保活检测线程
     */
    public void stop() {
        // The disconnect goes out before the flag is set, while the socket still exists; the
        // receive thread checks the flag only after its current receive returns.
        sendDisconnect();
        stopped = true;
    }

    /**
     * 向UDP服务端发送消息
     */
    public void sendDisconnect() {
        // Encodes sessionId as a disconnect message. It does nothing before the receive thread has
        // created the socket.
        if (socket == null) return;
        // A packet of its own: the receive thread reuses the packet field while this runs.
        DatagramPacket packet;
        try {
            // The host is resolved on every send; an unresolvable host skips only this one
            // message.
            InetAddress serverAddress = InetAddress.getByName(host);
            String jsonText = codec.encodeDisconnect(sessionId);

            byte data[] = jsonText.getBytes();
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
     * 向UDP服务端发送消息
     */
    public void sendHeartbeat() {
        // Nothing is sent until the receive thread has created the socket.
        if (socket == null) return;
        // A packet of its own: the receive thread reuses the packet field while this runs.
        DatagramPacket packet;
        try {
            InetAddress serverAddress = InetAddress.getByName(host);
            String jsonText = codec.encodeHeartBeat( sessionId);    // 通过编码工具将消息编码

            byte data[] = jsonText.getBytes();
            packet = new DatagramPacket(data, data.length, serverAddress, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        }

        try {
            // A failed send is only printed; the watchdog calls again a second later, so the next
            // beat is a retry.
            socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTimeoutListener(TimeoutListener listener) {
        timeoutListener = listener;
    }
}
