/*
 * Runs the SDK's control channel against ReceiverStandIn on its CONTROL_PORT, and checks both
 * directions: the lines the app writes, read back through got(), and the receiver's commands,
 * which show up as callbacks recorded in heard. Sessions start as the capture grant starts them,
 * via RecordController.startRecord, and end via stopRecord, kick-off, pause or teardown. The
 * helper stopped() guards each new start so that it never overlaps the previous stop. Shared
 * SenderConst settings and listeners are set in setUp and removed in tearDown.
 */
package com.peldazo.eshowmedia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Await.await;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.listener.AudioListener;
import com.peldazo.eshowmedia.listener.IConnection;
import com.peldazo.eshowmedia.listener.IMirroring;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;
import com.peldazo.eshowmedia.service.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ReceiverStandIn;
import standin.ScreenCapture;

/**
 * The control channel against the receiver stand-in, started as MediaServiceReceiver starts it on
 * the capture grant (RecordController.startRecord): the lines the app writes, and the receiver's
 * commands reaching the SDK's listeners through MediaHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the callbacks arrive on the SDK's threads while the test thread polls.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final Listener listener = new Listener();
    private ReceiverStandIn receiver;

    @Before
    public void setUp() throws Exception {
        MediaService.appContext = app;
        // Points the SDK's control connection at the receiver's port.
        SenderConst.HOSTSERVER_PORT = ReceiverStandIn.CONTROL_PORT;
        SenderConst.VERIFICATIONCODE = null;
        SenderConst.addMirroring(listener);
        SenderConst.addConnection(listener);
        SenderConst.addAudio(listener);
        // Must already be listening before any session starts, because startRecord connects right
        // away.
        receiver = new ReceiverStandIn("StandIn_RECV", null, false, 10, 10001);
        receiver.start();
    }

    @After
    public void tearDown() throws Exception {
        RecordController.getInstance().stopRecord();
        // Waits for the stop to finish before closing the receiver, so that the next test does not
        // start against a half-finished stop.
        await("stopped", this::stopped);
        receiver.stop();
        SenderConst.removeMirrorings();
        SenderConst.removeConnection();
        SenderConst.removeAudio();
    }

    @Test
    public void controlLines() throws Exception {
        startSession(SenderConst.MIRRORINGING);
        VideoEncoderProxy encoder = VideoEncoderProxy.getInstance();
        await("size and start", () -> got().size() >= 3);
        // With no verification code, the first line ends in "-". Then come the encoder's width and
        // height, and the start.
        assertEquals(Arrays.asList("153 6 0 -", "48 " + encoder.getWidth() + " " + encoder.getHeight(), "19 0 0"), got());
        await("tick", () -> receiver.ticks() > 0);

        RecordController.getInstance().stopRecord();
        await("stop sent and closed", () -> got().contains("20 0 0") && stopped());
        SenderConst.VERIFICATIONCODE = "4321";
        startSession(SenderConst.MIRRORINGCODE);
        // With a code set and the code-mirroring type, the first line carries "5" and the code in
        // place of "6" and "-".
        assertTrue(got().contains("153 5 0 4321"));

        receiver.stop(); // the connection drops
        await("disconnection", () -> heard.contains("onDisconnection " + app.getString(R.string.connection_is_broken)));

        CommandSender.getInstance().connect("127.0.0.1", ReceiverStandIn.CONTROL_PORT); // nobody listens now
        // Connects again with the receiver closed, and expects a failure callback instead of a
        // hang.
        await("connect failure", () -> heard.stream().anyMatch(h -> h.startsWith("onMirroringFail ")));
    }

    @Test
    public void receiverCommandsReachListeners() throws Exception {
        MediaParameter.getInstance().setDimensVideo(1);
        startSession(SenderConst.MIRRORINGING);

        receiver.send("4097 10007 1 12"); // host port, FEC on, server type as the extra
        // The port announced by the receiver becomes the encoder's host port.
        await("host port", () -> VideoEncoderProxy.getInstance().getPort() == 10007);
        receiver.send("21 0 0");
        await("audio start, answered", () -> heard.contains("onStartAudio") && got().contains("21 0 0"));
        receiver.send("22 0 0");
        await("audio stop", () -> heard.contains("onStopAudio"));
        // full screen, stop-video and encoder reset restart the recording: size and start again
        receiver.send("24 0 0");
        // Each restart adds one more "19 0 0", so the counts 2, 3 and 4 mark each restart in turn.
        await("full screen restart", () -> count(got(), "19 0 0") == 2);
        receiver.send("8198 0 0");
        await("stop-video restart", () -> count(got(), "19 0 0") == 3);
        receiver.send("32 6 0");
        // The encoder reset also drops the video size setting from 1 back to 0.
        await("encoder reset", () -> MediaParameter.getInstance().getDimensVideo() == 0 && count(got(), "19 0 0") == 4);
        // a PIN request skips the next go-ahead
        receiver.send("85 0 0");
        receiver.send("8194 0 0");
        receiver.send("21 0 0");
        // Waiting for the second onStartAudio ensures that the earlier PIN and go-ahead lines have
        // already been handled, because lines are processed in order.
        await("after PIN request", () -> count(heard, "onStartAudio") == 2);
        assertTrue(heard.contains("onPinCodeRequest"));
        // The go-ahead after the PIN request must not raise a second success.
        assertEquals(1, count(heard, "onMirroringSucess"));

        receiver.send("25 25 0"); // overflow
        await("kick-off", () -> heard.contains("onKickOff " + app.getString(R.string.conn_overflow)) && stopped());
        startSession(SenderConst.MIRRORINGING);
        receiver.send("8195 0 0"); // pause
        await("pause", () -> heard.contains("onBoundary") && stopped());
        startSession(SenderConst.MIRRORINGING);
        receiver.send("8197 0 0"); // teardown
        await("teardown", () -> heard.contains("onMediaStop") && stopped());
        // Kick-off, pause and teardown each end their session with one "20 0 0".
        await("three stops", () -> count(got(), "20 0 0") == 3);
    }

    @Test
    public void screenOffPausesAndRotationRestarts() throws Exception {
        MediaParameter.getInstance().setDimensVideo(1); // full HD: portrait 608x1080, landscape 1920x1080
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        assertNotNull("foreground notification icon", shadowOf(service).getLastForegroundNotification().getSmallIcon());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // not mirroring: nothing happens
        shadowOf(Looper.getMainLooper()).idle();
        // With no session, the screen-off broadcast must neither reach a listener nor open any
        // control connection.
        assertTrue(heard.isEmpty() && receiver.lines().stream().noneMatch(l -> l.startsWith("control: ")));

        startSession(SenderConst.MIRRORINGING);
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        await("restart", () -> count(got(), "19 0 0") == 2);
        // A turn to landscape sends the new size, 1920×1080 in place of 608×1080, followed by a
        // fresh start.
        assertEquals(Arrays.asList("153 6 0 -", "48 608 1080", "19 0 0", "48 1920 1080", "19 0 0"), got());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await("pause", () -> heard.contains("onBoundary") && stopped() && got().contains("20 0 0"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // paused: nothing more
        shadowOf(Looper.getMainLooper()).idle();
        // A second screen-off while already paused must not pause again.
        assertEquals(1, count(heard, "onBoundary"));

        // turned back while not mirroring, then turned again while mirroring: a restart
        RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        startSession(SenderConst.MIRRORINGING);
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        // The portrait turn came with no session, so only this session's start and the landscape
        // turn add to the count, making four.
        await("restart after the idle turn", () -> count(got(), "19 0 0") == 4);
    }

    @Test
    public void stopRightAfterStartEndsTheSession() throws Exception {
        RecordController.getInstance().startRecord(app, "127.0.0.1", ScreenCapture.grant());
        // The stop is issued before the start has finished. The start must still run, and its stop
        // must then send "20 0 0" and close the connection.
        RecordController.getInstance().stopRecord(); // before the start has run
        await("start, then its stop", () -> got().contains("20 0 0") && stopped()
                && receiver.lines().stream().anyMatch(l -> l.startsWith("control: closed")));
    }

    /** What MediaServiceReceiver does on the capture grant; returns once the receiver's go-ahead arrived. */
    private void startSession(int type) throws Exception {
        // Counting from the current total lets several sessions in one test each wait for their
        // own go-ahead.
        int before = count(heard, "onMirroringSucess");
        CommandSender.getInstance().setMirroringType(type);
        RecordController.getInstance().startRecord(app, "127.0.0.1", ScreenCapture.grant());
        await("go-ahead", () -> count(heard, "onMirroringSucess") > before);
    }

    /** The stop has run to its end: a start or stop racing it would find the wake lock half released. */
    private boolean stopped() {
        return ScreenCapture.stopped() && !CommandSender.getInstance().isConnected();
    }

    /** The lines the receiver got, ticks left out. */
    private List<String> got() {
        List<String> got = new ArrayList<>();
        for (String line : receiver.lines()) {
            if (line.startsWith("control: got ")) {
                // The prefix "control: got " is 13 characters long and is cut off.
                got.add(line.substring(13));
            }
        }
        return got;
    }

    private static int count(List<String> list, String item) {
        // A synchronized list must be locked by hand for the iteration inside
        // Collections.frequency.
        synchronized (list) {
            return Collections.frequency(list, item);
        }
    }


    /**
     * Records each callback as its name, followed by its argument where there is one, so tests can
     * match exact strings in heard.
     */
    private class Listener implements IMirroring, IConnection, AudioListener {
        @Override public void onMirroringSucess() { heard.add("onMirroringSucess"); }
        @Override public void onMirroringFail(String message) { heard.add("onMirroringFail " + message); }
        @Override public void onPinCodeRequest() { heard.add("onPinCodeRequest"); }
        @Override public void onDisconnection(String reason) { heard.add("onDisconnection " + reason); }
        @Override public void onKickOff(String reason) { heard.add("onKickOff " + reason); }
        @Override public void onBoundary() { heard.add("onBoundary"); }
        @Override public void onNetDisconnect() { heard.add("onNetDisconnect"); }
        @Override public void onStartAudio() { heard.add("onStartAudio"); }
        @Override public void onStopAudio() { heard.add("onStopAudio"); }
        @Override public void onMediaStop() { heard.add("onMediaStop"); }
    }
}
