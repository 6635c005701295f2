// Stand-in for a receiver box (the device the phone mirrors its screen to), for runs inside stubs/lan.
package standin;

import com.brinetix.fec.FecUnpacker;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;

/**
 * Plays a receiver: answers the multicast search, announces _eshow._tcp.local. over mDNS, serves
 * /setting/getInfo on 8080, speaks the control channel on 10000, and prints the video and audio it
 * gets. Every printed line is also kept in {@link #lines()}.
 */
public class ReceiverStandIn extends StandIn {
    public static final int CONTROL_PORT = 10000;
    public static final int HTTP_PORT = 8080;
    public static final int AUDIO_PORT = 39999;
    public static final String GROUP = "224.0.1.2";
    public static final int GROUP_PORT = 50000;
    public static final String SERVICE_TYPE = "_eshow._tcp.local.";

    private final String name;
    private final String pin;
    private final boolean fec;
    private final int serverType;
    private final int videoPort;
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger ticks = new AtomicInteger();
    private volatile JmDNS jmdns;
    private HttpServer http;
    private FecUnpacker unpacker;

    /** pin null or empty: no PIN asked. */
    public ReceiverStandIn(String name, String pin, boolean fec, int serverType, int videoPort) {
        super("receiver");
        this.name = name;
        this.pin = pin == null || pin.isEmpty() ? null : pin;
        this.fec = fec;
        this.serverType = serverType;
        this.videoPort = videoPort;
    }

    public static void main(String[] args) throws Exception {
        String name = "StandIn_RECV", pin = null;
        boolean fec = false;
        int serverType = 10, videoPort = 10001;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--fec": fec = "1".equals(args[i + 1]); break;
                case "--server-type": serverType = Integer.parseInt(args[i + 1]); break;
                case "--video-port": videoPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ReceiverStandIn receiver = new ReceiverStandIn(name, pin, fec, serverType, videoPort);
        receiver.start();
        // "send <what> <arg1> <arg2> [extra]" goes to the app as a control line.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("send ")) {
                receiver.send(line.substring(5).trim());
            } else if (!line.isBlank()) {
                System.out.println("usage: send <what> <arg1> <arg2> [extra]");
            }
        }
        // Standard input closed (e.g. started in the background): keep serving.
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        running = true;
        InetAddress ip = localAddress();
        ServerSocket control = closing(new ServerSocket(CONTROL_PORT));
        thread("control", () -> acceptControl(control));
        MulticastSocket search = closing(new MulticastSocket(GROUP_PORT));
        search.joinGroup(InetAddress.getByName(GROUP));
        thread("search", () -> answerSearch(search, ip));
        DatagramSocket video = closing(new DatagramSocket(videoPort));
        thread("video", () -> receiveVideo(video));
        DatagramSocket audio = closing(new DatagramSocket(AUDIO_PORT));
        thread("audio", () -> receiveAudio(audio));
        http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        http.createContext("/setting/getInfo", ex -> reply(ex, 200, "application/json",
                new JSONObject(Map.of("data", new JSONObject(Map.of("pinCode", pin == null ? "" : pin)))).toString()));
        http.createContext("/", ex -> reply(ex, 200, "text/html", "<html><body>Settings of " + name + "</body></html>"));
        http.start();
        thread("mdns", () -> {
            jmdns = JmDNS.create(ip, name);
            jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, CONTROL_PORT, ""));
            print("mdns: announced " + name + " at " + ip.getHostAddress());
        });
        print("receiver " + name + " at " + ip.getHostAddress() + ": pin " + (pin == null ? "none" : pin)
                + ", fec " + (fec ? 1 : 0) + ", server type " + serverType + ", video port " + videoPort);
    }

    public void stop() {
        closeAll();
        if (http != null) {
            http.stop(0);
        }
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
        }
        if (unpacker != null) {
            unpacker.Destroy();
        }
    }

    /** Sends "what arg1 arg2 [extra]" to every connected app. */
    public void send(String line) {
        for (PrintWriter out : clients) {
            out.print(line + "\n");
            out.flush();
        }
        print("control: sent " + line);
    }

    /** Ticks (command 102) received so far. */
    public int ticks() {
        return ticks.get();
    }

    private void acceptControl(ServerSocket server) throws IOException {
        while (running) {
            Socket s = closing(server.accept());
            thread("control-client", () -> serveControl(s));
        }
    }

    private void serveControl(Socket s) throws IOException {
        String from = s.getInetAddress().getHostAddress();
        print("control: connection from " + from);
        PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
        clients.add(out);
        int connTicks = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split(" +");
                if (f[0].equals("102")) {
                    ticks.incrementAndGet();
                    connTicks++;
                    continue;
                }
                print("control: got " + line.trim());
                if (f[0].equals("153")) {
                    String given = f.length > 3 ? f[3] : "-";
                    if (pin != null && !pin.equals(given)) {
                        send(out, "85 0 0");
                        // the player message after a PIN request, which MediaHandler skips
                        send(out, "8194 0 0");
                    } else {
                        send(out, "4097 " + videoPort + " " + (fec ? 1 : 0) + " " + serverType);
                        send(out, "8194 0 0");
                    }
                } else if (f[0].equals("24")) {
                    send(out, "24 0 0");
                }
            }
        } finally {
            clients.remove(out);
            closeables.remove(s);
            s.close();
            print("control: closed " + from + " (" + connTicks + " ticks)");
        }
    }

    private void send(PrintWriter out, String line) {
        out.print(line + "\n");
        out.flush();
        print("control: sent " + line);
    }

    private void answerSearch(MulticastSocket socket, InetAddress ip) throws IOException {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            try {
                if (!"SearchDevice".equals(new JSONObject(text).optString("MsgName"))) {
                    continue;
                }
            } catch (Exception notJson) {
                continue;
            }
            print("search: from " + p.getAddress().getHostAddress() + " " + text);
            byte[] ack = new JSONObject(Map.of("MsgName", "SearchDeviceAck", "Wifi_SSID", name,
                    "Wired_IpAddr", ip.getHostAddress())).toString().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ack, ack.length, InetAddress.getByName(GROUP), GROUP_PORT));
        }
    }

    /**
     * Unlike a receiver that shows the mirrored screen, this decodes and shows no video. It only
     * parses each packet far enough to print one line. With FEC on, it prints each frame the
     * unpacker hands back, with its NAL type. Otherwise it prints each plain RTP packet, or each
     * FU-A run from its start bit to its end bit as one rebuilt NAL unit.
     */
    private void receiveVideo(DatagramSocket socket) throws IOException {
        socket.setReceiveBufferSize(1024 * 1024);
        byte[] buf = new byte[65536];
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        int packets = 0, firstSeq = 0;
        if (fec) {
            unpacker = new FecUnpacker();
        }
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            int len = p.getLength();
            if (fec) {
                FecUnpacker.dataListener = (frame, n) -> print("video: fec frame " + n + " bytes" + nalInfo(frame, n));
                FecUnpacker.nativeFecUnpackerWriteDataUnit(buf, len);
                continue;
            }
            if (len < 13 || (buf[0] & 0xC0) != 0x80) {
                print("video: not RTP, " + len + " bytes");
                continue;
            }
            int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
            if ((buf[12] & 0x1F) != 28) {
                print("video: rtp seq " + seq + ", nal type " + (buf[12] & 0x1F) + ", " + (len - 12) + " bytes");
                continue;
            }
            // FU-A (RFC 6184): the NAL header is rebuilt from the FU indicator's F and NRI and the FU header's type.
            if ((buf[13] & 0x80) != 0) {
                nal.reset();
                nal.write((buf[12] & 0xE0) | (buf[13] & 0x1F));
                packets = 0;
                firstSeq = seq;
            }
            nal.write(buf, 14, len - 14);
            packets++;
            if ((buf[13] & 0x40) != 0) {
                byte[] b = nal.toByteArray();
                print("video: rtp seq " + firstSeq + ".." + seq + ", " + packets + " packets, nal type "
                        + (b.length > 0 ? b[0] & 0x1F : -1) + ", " + b.length + " bytes");
            }
        }
    }

    private static String nalInfo(byte[] frame, int n) {
        int start = n > 3 && frame[0] == 0 && frame[1] == 0 ? (frame[2] == 1 ? 3 : 4) : 0;
        return start < n ? ", nal type " + (frame[start] & 0x1F) : "";
    }

    /**
     * Unlike a receiver that plays the mirrored sound, nothing is played here. Each packet is only
     * printed with its RTP sequence number and its size less a 12-byte header.
     */
    private void receiveAudio(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[4096];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            int seq = p.getLength() >= 4 ? ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF) : -1;
            print("audio: seq " + seq + ", " + Math.max(0, p.getLength() - 12) + " bytes");
        }
    }

    /** The first IPv4 address that is neither loopback nor link-local, else loopback. */
    private static InetAddress localAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                    return a;
                }
            }
        }
        return InetAddress.getLoopbackAddress();
    }
}
