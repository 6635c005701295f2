/*
 * Runs the receiving side of HeartBeatAgent: it sets up the agent's UDP socket, then reads
 * datagrams until the stopped flag is raised. Each message's type comes from the agent's codec,
 * and only heart_beat messages refresh lastBeatTime, which the watchdog thread compares against
 * its 8-second limit.
 */
package app.mirror.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class HeartBeatReceiveThread extends Thread {
    public final HeartBeatAgent agent;

    /** @param outer the HeartBeatAgent holding all state */
    public HeartBeatReceiveThread(HeartBeatAgent outer) {
        agent = outer;
    }

    @Override
    public void run() {
        super.run();

        // Creates the heartbeat socket.
        if (HeartBeatAgent.getSocket(agent) == null) {
            try {
                // Created unbound, so address reuse can be enabled before any bind.
                HeartBeatAgent.setSocket(agent, new DatagramSocket(null));
                HeartBeatAgent.getSocket(agent).setReuseAddress(true);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else {
            try {
                HeartBeatAgent.getSocket(agent).close();
                // A socket left from an earlier start is closed, and a new one bound to the
                // agent's port takes its place.
                HeartBeatAgent.setSocket(agent, new DatagramSocket(HeartBeatAgent.getPort(agent)));
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // Receives heartbeat replies until stopped.
        while (!HeartBeatAgent.isStopped(agent)) {
            // A fresh packet on each pass restores the full 128-byte length, because a receive
            // shrinks the packet's length to the size of the last datagram.
            HeartBeatAgent.setPacket(agent, new DatagramPacket(agent.buffer, agent.buffer.length));

            try {
                HeartBeatAgent.getSocket(agent).receive(HeartBeatAgent.getPacket(agent));
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            int len = HeartBeatAgent.getPacket(agent).getLength();
            byte[] rcvBuffer = HeartBeatAgent.getPacket(agent).getData();
            // Only the received len bytes are decoded, using the platform default charset; longer
            // messages are cut at 128 bytes.
            String jsonStr = new String(rcvBuffer, 0, len);
            String jsonType = HeartBeatAgent.getCodec(agent).getMsgType(jsonStr);
            new StringBuilder().append("recv:").append(jsonStr).append(", msg_type:").append(jsonType).toString();

            // A heartbeat reply updates lastBeatTime.
            if ("heart_beat".equals(jsonType)) {
                HeartBeatAgent.setLastBeatTime(agent, System.currentTimeMillis());
            }
        }
    }
}
