// What the receiver and TV stand-ins share: the sockets they close on stop, their daemon threads and
// the lines they print, kept for tests.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class StandIn {
    protected final List<AutoCloseable> closeables = new CopyOnWriteArrayList<>();
    protected volatile boolean running;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final String threadPrefix;

    protected StandIn(String threadPrefix) {
        this.threadPrefix = threadPrefix;
    }

    /** A copy of every line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Waits up to ms for a printed line containing text. */
    public boolean waitFor(String text, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (lines().stream().anyMatch(l -> l.contains(text))) {
                return true;
            }
        }
        return false;
    }

    /** Stops the threads' loops and closes every socket they use. */
    protected void closeAll() {
        running = false;
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    protected <T extends AutoCloseable> T closing(T c) {
        closeables.add(c);
        return c;
    }

    protected void print(String line) {
        System.out.println(line);
        synchronized (lines) {
            lines.add(line);
        }
    }

    protected interface Body {
        void run() throws Exception;
    }

    protected void thread(String threadName, Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                if (running) {
                    print(threadName + ": " + e);
                }
            }
        }, threadPrefix + "-" + threadName);
        t.setDaemon(true);
        t.start();
    }

    /** Answers with body; type null leaves the content type out. */
    protected static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
