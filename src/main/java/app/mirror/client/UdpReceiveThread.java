/*
 * Runs the receive side of RecvAgent: it prepares the agent's UDP socket, sends GREETING, then
 * calls receivePacket repeatedly until the stopped flag is raised. Decoded frames reach the
 * listener through RecvAgent.onData. After the loop, the FEC unpacker is destroyed and cleared.
 */
package app.mirror.client;

import com.brinetix.fec.FecUnpacker;

import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpReceiveThread extends Thread {
    public final RecvAgent agent;

    /** @param outer the RecvAgent holding all state */
    public UdpReceiveThread(RecvAgent outer) {
        agent = outer;
    }

    @Override
    public void run() {
        super.run();

        // With no socket yet, an unbound socket with address reuse is created. An existing socket
        // is closed and replaced by a new one bound to the agent's port.
        if (RecvAgent.getSocket(agent) == null) {
            try {
                RecvAgent.setSocket(agent, new DatagramSocket(null));
                RecvAgent.getSocket(agent).setReuseAddress(true);

                int recvBufSize = RecvAgent.getSocket(agent).getReceiveBufferSize();
                new StringBuilder().append("getReceiveBufferSize：").append(recvBufSize).toString();
                // The receive buffer is raised to 1 MiB when the system default is smaller, so
                // bursts of datagrams can queue; the system treats the size as a hint and may
                // grant another.
                int recvBufSizeTarget = 1024 * 1024;
                if (recvBufSize < recvBufSizeTarget) {
                    RecvAgent.getSocket(agent).setReceiveBufferSize(recvBufSizeTarget);
                    new StringBuilder().append("setReceiveBufferSize：").append(RecvAgent.getSocket(agent).getReceiveBufferSize()).toString();
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else {
            try {
                RecvAgent.getSocket(agent).close();
                RecvAgent.setSocket(agent, new DatagramSocket(RecvAgent.getPort(agent)));
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // GREETING goes out once, right after the socket exists and before any receive;
        // SubscribeThread may try to send before then, and sendMessage skips those sends.
        RecvAgent.triggerGreeting(agent);

        // Receives packets until stopped.
        while (!RecvAgent.isStopped(agent)) {
            try {
                byte[] data = agent.receivePacket();
                if (RecvAgent.getListener(agent) != null && data != null)
                    RecvAgent.getListener(agent).onDataReceived(data);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // The field is cleared after Destroy, so any later receivePacket skips the native write.
        if (RecvAgent.getFecUnpacker(agent) != null) {
            RecvAgent.getFecUnpacker(agent).Destroy();
            RecvAgent.setFecUnpacker(agent, null);
        }
    }
}
