package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for what the app and the stand-ins bring about, idling the app's main looper meanwhile. */
public final class Await {
    private Await() {
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, 10000);
    }

    public static void await(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out: " + what);
    }
}
