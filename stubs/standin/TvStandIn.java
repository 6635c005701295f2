// Stand-in for a TV that serves its screen to the phone (the TV mirror server), for runs inside stubs/lan.
package standin;

import com.brinetix.fec.FecPacker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Plays a TV: answers the mirror requests on UDP 28886, prints what the websockets on 28887 (pen)
 * and 28888 (touch and keys) get, sends its own drawn screen as FEC-packed JPEG frames to the
 * clients subscribed on UDP 28889, and keeps files POSTed to 28890/upload. Every printed line is
 * also kept in {@link #lines()}.
 */
public class TvStandIn extends StandIn {
    public static final int CONTROL_PORT = 28886;
    public static final int PAINT_PORT = 28887;
    public static final int KEY_PORT = 28888;
    public static final int FRAME_PORT = 28889;
    public static final int UPLOAD_PORT = 28890;
    private static final long SESSION_TIMEOUT_MS = 15000;
    private static final long SUBSCRIBE_TIMEOUT_MS = 6000;
    private static final int FEC_K = 10;
    private static final int FEC_R = 2;
    private static final int WIDTH = 960;
    private static final int HEIGHT = 540;
    /** Segments a to g of the digits 0 to 9. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final Color[] BACKGROUNDS = {new Color(0x1A237E), new Color(0x1B5E20), new Color(0x880E4F), new Color(0x4A148C)};

    private final String name;
    private final String pin;
    private final int maxClients;
    /** Session id to the dev-id that started it and the time it was last heard of. */
    private final Map<String, Object[]> sessions = new LinkedHashMap<>();
    private final Map<SocketAddress, Long> subscribers = new ConcurrentHashMap<>();
    private final List<WebSocketServer> webSockets = new ArrayList<>();
    private int sessionCount;
    private HttpServer http;
    private File uploadDir;

    /** pin null or empty: no PIN asked. */
    public TvStandIn(String name, String pin, int maxClients) {
        super("tv");
        this.name = name;
        this.pin = pin == null || pin.isEmpty() ? null : pin;
        this.maxClients = maxClients;
    }

    public static void main(String[] args) throws Exception {
        String name = "StandIn_TV", pin = null;
        int maxClients = 4;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--max-clients": maxClients = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new TvStandIn(name, pin, maxClients).start();
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        running = true;
        uploadDir = Files.createTempDirectory("tv-standin-uploads").toFile();
        DatagramSocket control = closing(new DatagramSocket(CONTROL_PORT));
        thread("control", () -> serveControl(control));
        DatagramSocket frames = closing(new DatagramSocket(FRAME_PORT));
        thread("subscribe", () -> takeSubscriptions(frames));
        thread("frames", () -> sendFrames(frames));
        CountDownLatch started = new CountDownLatch(2);
        webSockets.add(webSocket(PAINT_PORT, "paint", started));
        webSockets.add(webSocket(KEY_PORT, "keys", started));
        http = HttpServer.create(new InetSocketAddress(UPLOAD_PORT), 0);
        http.createContext("/upload", this::upload);
        http.start();
        started.await(5, TimeUnit.SECONDS);
        print("tv " + name + ": pin " + (pin == null ? "none" : pin) + ", max clients " + maxClients
                + ", uploads to " + uploadDir);
    }

    public void stop() throws InterruptedException {
        closeAll();
        for (WebSocketServer ws : webSockets) {
            ws.stop(1000);
        }
        if (http != null) {
            http.stop(0);
        }
    }

    /** Where uploaded files are saved. */
    public File uploadDir() {
        return uploadDir;
    }

    private void serveControl(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
            String from = p.getAddress().getHostAddress();
            JSONObject msg;
            try {
                msg = new JSONObject(text);
            } catch (Exception e) {
                print("control: not JSON from " + from + ": " + text);
                continue;
            }
            Map<String, Object> ack = null;
            String type = msg.optString("msg-type");
            String session = msg.optString("session-id");
            switch (type) {
                case "query-mirrorsrv":
                    print("control: query-mirrorsrv from " + from);
                    ack = Map.of("msg-type", "query-mirrorsrv-ack", "srv-name", name, "require_pincode", pin != null);
                    break;
                case "start-mirror":
                    ack = startMirror(msg.optString("pincode"), msg.optString("dev-id"));
                    print("control: start-mirror from " + from + " dev-id " + msg.optString("dev-id") + " pincode "
                            + msg.optString("pincode") + " -> " + ack.get("result-code") + " "
                            + ack.getOrDefault("ssession-id", ""));
                    break;
                case "heart_beat":
                    // refreshes a session the TV holds; a stray one (e.g. after disconnect) brings none back
                    boolean held;
                    synchronized (sessions) {
                        Object[] s = sessions.get(session);
                        held = s != null;
                        if (held) {
                            s[1] = System.currentTimeMillis();
                        }
                    }
                    print("control: heart_beat from " + from + " session " + session + (held ? "" : " (not held)"));
                    ack = Map.of("msg-type", "heart_beat", "session-id", session);
                    break;
                case "disconnect":
                    synchronized (sessions) {
                        sessions.remove(session);
                    }
                    print("control: disconnect from " + from + " session " + session);
                    break;
                default:
                    print("control: unknown from " + from + ": " + text);
            }
            if (ack != null) {
                byte[] b = new JSONObject(ack).toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
            }
        }
    }

    private Map<String, Object> startMirror(String pinCode, String devId) {
        String type = "start-mirror-ack";
        if (pin != null && !pin.equals(pinCode)) {
            return Map.of("msg-type", type, "result-code", "404");
        }
        synchronized (sessions) {
            long now = System.currentTimeMillis();
            // A session ends on disconnect, on silence, or when its device starts again.
            sessions.values().removeIf(s -> now - (Long) s[1] > SESSION_TIMEOUT_MS || s[0].equals(devId));
            if (sessions.size() >= maxClients) {
                return Map.of("msg-type", type, "result-code", "503");
            }
            String id = "tv-session-" + (++sessionCount);
            sessions.put(id, new Object[] {devId, now});
            return Map.of("msg-type", type, "result-code", "200", "ssession-id", id);
        }
    }

    private void takeSubscriptions(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim();
            SocketAddress from = p.getSocketAddress();
            if (text.equals("GREETING") || text.equals("SUBSCRIBE")) {
                if (subscribers.put(from, System.currentTimeMillis()) == null || text.equals("GREETING")) {
                    print("frames: " + text + " from " + from);
                }
            } else if (text.equals("BYE")) {
                subscribers.remove(from);
                print("frames: BYE from " + from);
            } else {
                print("frames: unknown from " + from + ": " + text);
            }
        }
    }

    /**
     * Unlike a TV that sends what it shows, the frames here are drawn by drawFrame, about five a
     * second given the 200 ms sleep. They are drawn and sent only while at least one client has
     * subscribed within the last six seconds.
     */
    private void sendFrames(DatagramSocket socket) throws Exception {
        FecPacker packer = new FecPacker(FEC_K, FEC_R);
        try {
            for (int count = 0; running; ) {
                Thread.sleep(200);
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<SocketAddress, Long>> it = subscribers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<SocketAddress, Long> e = it.next();
                    if (now - e.getValue() > SUBSCRIBE_TIMEOUT_MS) {
                        it.remove();
                        print("frames: " + e.getKey() + " stopped subscribing");
                    }
                }
                List<SocketAddress> to = new ArrayList<>(subscribers.keySet());
                if (to.isEmpty()) {
                    continue;
                }
                byte[] jpeg = drawFrame(++count);
                FecPacker.setOnDataUnitCallback((unit, len) -> {
                    for (SocketAddress a : to) {
                        try {
                            socket.send(new DatagramPacket(unit, len, a));
                        } catch (IOException e) {
                            print("frames: send to " + a + " failed: " + e);
                        }
                    }
                });
                packer.nativeFecPackerWriteFrame(0, jpeg, jpeg.length);
                print("frames: frame " + count + ", " + jpeg.length + " bytes jpeg to " + to.size() + " client(s)");
            }
        } finally {
            packer.Destroy();
        }
    }

    /** A frame counter and a clock in seven-segment digits on a background that changes each second. */
    private static byte[] drawFrame(int count) throws IOException {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        LocalTime time = LocalTime.now();
        g.setColor(BACKGROUNDS[time.getSecond() % BACKGROUNDS.length]);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.YELLOW);
        drawDigits(g, String.format("%06d", count % 1000000), 60, 50, 60);
        g.setColor(Color.WHITE);
        drawDigits(g, time.format(DateTimeFormatter.ofPattern("HH:mm:ss")), 60, 260, 50);
        g.setColor(Color.ORANGE);
        g.fillRect((count * 16) % (WIDTH - 40), HEIGHT - 60, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Digits w wide and 2w high; any other character is drawn as a colon. */
    private static void drawDigits(Graphics2D g, String text, int x, int y, int w) {
        int t = w / 5;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                int s = SEGMENTS[c - '0'];
                if ((s & 1) != 0) g.fillRect(x, y, w, t);
                if ((s & 2) != 0) g.fillRect(x + w - t, y, t, w);
                if ((s & 4) != 0) g.fillRect(x + w - t, y + w, t, w);
                if ((s & 8) != 0) g.fillRect(x, y + 2 * w - t, w, t);
                if ((s & 16) != 0) g.fillRect(x, y + w, t, w);
                if ((s & 32) != 0) g.fillRect(x, y, t, w);
                if ((s & 64) != 0) g.fillRect(x, y + w - t / 2, w, t);
            } else {
                g.fillRect(x + w / 2 - t / 2, y + w / 2, t, t);
                g.fillRect(x + w / 2 - t / 2, y + 3 * w / 2 - t, t, t);
            }
            x += w + 2 * t;
        }
    }

    private WebSocketServer webSocket(int port, String label, CountDownLatch started) {
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress(port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                print(label + ": open from " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                print(label + ": closed " + conn.getRemoteSocketAddress() + " (" + code + ")");
            }

            // Pen strokes, touches and keys are only printed here; unlike on a TV, none is drawn
            // or acted on.
            @Override
            public void onMessage(WebSocket conn, String message) {
                print(label + ": " + message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                print(label + ": " + message.remaining() + " binary bytes");
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                print(label + ": error " + e);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        return ws;
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || !boundary.find()) {
            print("upload: refused " + ex.getRequestMethod() + " " + type);
            reply(ex, 400, null, "multipart POST only");
            return;
        }
        byte[] crlf = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] all = new byte[body.length + 2];
        System.arraycopy(crlf, 0, all, 0, 2);
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delim = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(all, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= all.length && all[pos + delim.length] != '-') {
            int head = pos + delim.length + 2;
            int data = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int next = data < 0 ? -1 : indexOf(all, delim, data + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(all, head, data - head, StandardCharsets.UTF_8);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher field = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(all, data + 4, next);
            if (file.find()) {
                String safe = new File(file.group(1)).getName();
                File out = new File(uploadDir, safe.isEmpty() || safe.equals("..") ? "upload.bin" : safe);
                Files.write(out.toPath(), content);
                print("upload: " + file.group(1) + ", " + content.length + " bytes, saved as " + out);
            } else if (field.find()) {
                print("upload: field " + field.group(1) + " = " + new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        reply(ex, 200, null, "ok");
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
