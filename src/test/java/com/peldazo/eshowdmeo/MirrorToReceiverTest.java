/*
 * Drives the app end to end under Robolectric against a local ReceiverStandIn. Each test starts
 * the receiver, HomeActivity and its MediaService, types or taps an IP, answers the capture
 * request in ServiceActivity, then waits for DetailActivity and checks the lines the receiver
 * logged. SenderConst and the CommandSender singleton are static and outlive a test, so setUp and
 * tearDown reset them. The SDK works on its own threads, so every check that depends on it polls
 * through await instead of asserting once. awaitVideo feeds two encoded frames through
 * ScreenCapture and matches how they reached the receiver.
 */
package com.peldazo.eshowdmeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Await.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.media.HwVideoEncoder;
import com.peldazo.eshowmedia.model.DeviceModel;
import com.peldazo.eshowmedia.net.CommandSender;
import com.peldazo.eshowmedia.service.MediaService;
import com.peldazo.eshowmedia.service.ServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import standin.ReceiverStandIn;
import standin.ScreenCapture;

/**
 * Jobs 3 and 4 through the app's screens: HomeActivity asks the receiver stand-in for its PIN,
 * ServiceActivity gets the capture grant, the SDK connects the control channel and streams the
 * encoded screen, the receiver's go-ahead opens DetailActivity, whose stop button and disconnection end mirroring.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorToReceiverTest {
    /**
     * Loopback address that the receiver listens on; setUp also makes it
     * SenderConst.AP_FALLBACK_HOST_IP.
     */
    private static final String IP = "127.0.0.1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each startHome call; it stays null in a test that never calls startHome, which
     * tearDown checks.
     */
    private ReceiverStandIn receiver;
    /**
     * Created in startHome from the Intent HomeActivity started, and destroyed in tearDown.
     */
    private ServiceController<MediaService> service;

    @Before
    public void setUp() {
        // Clears the registered lists, the connection and the stored PIN that an earlier test may
        // have left, so each test starts from empty SDK state.
        SenderConst.removeMirrorings();
        SenderConst.removeConnection();
        SenderConst.removeDeviceList();
        SenderConst.VERIFICATIONCODE = null;
        SenderConst.AP_FALLBACK_HOST_IP = IP;
    }

    @After
    public void tearDown() {
        // The service is null when startHome never ran.
        if (service != null) {
            service.destroy();
        }
        // The singleton would otherwise keep a live control channel into the next test.
        CommandSender.getInstance().disconnect();
        if (receiver != null) {
            receiver.stop();
        }
        SenderConst.removeMirrorings();
    }

    @Test
    public void typedIpMirrorsTheScreenAndJoinsRecentList() throws Exception {
        // A different IP is stored beforehand, so the later check shows that the typed IP is added
        // beside it rather than replacing it.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("ips", Collections.singleton("10.9.9.9")).commit();
        // With a null PIN the receiver asks for none, and false gives plain, non-FEC video.
        HomeActivity home = startHome(null, false);
        typeIp(home, IP);
        grantCapture();
        Intent detail = awaitStarted(DetailActivity.class);

        assertEquals(IP, ((DeviceModel) detail.getSerializableExtra("deviceModel")).deviceIp);
        // This is the greeting the SDK sent on the control channel, as the receiver logs it.
        assertTrue(receiver.lines().contains("control: got 153 6 0 -"));
        // The stored set is polled because it may be written after DetailActivity starts.
        // storedIps reads the file from disk, so this also shows the set was written out.
        await("recent IPs stored", () -> new HashSet<>(Arrays.asList("10.9.9.9", IP)).equals(storedIps()));
        // RTP: start codes dropped, the key frame in FU-A fragments
        awaitVideo(", nal type 7, 6 bytes", ", nal type 8, 4 bytes", ", 4 packets, nal type 5, 4996 bytes",
                ", nal type 1, 796 bytes");
    }

    @Test
    public void videoReachesAFecReceiver() throws Exception {
        // true makes the receiver expect FEC video.
        HomeActivity home = startHome(null, true);
        typeIp(home, IP);
        grantCapture();
        awaitStarted(DetailActivity.class);
        // These sizes keep the start code. The 5000-byte key frame that awaitVideo feeds arrives
        // as 5000 bytes here, but as 4996 bytes over plain RTP in the first test.
        awaitVideo("fec frame 10 bytes, nal type 7", "fec frame 8 bytes, nal type 8",
                "fec frame 5000 bytes, nal type 5", "fec frame 800 bytes, nal type 1");
    }

    @Test
    public void aRefusedEncoderSetupStartsOnTheNextGoAhead() throws Exception {
        // The flag is expected to clear once it has been used, so only the first encoder setup
        // fails. The wait below checks this.
        ScreenCapture.refuseNextConfigure = true;
        HomeActivity home = startHome(null, false);
        typeIp(home, IP);
        grantCapture();
        awaitStarted(DetailActivity.class);
        // The wait ends once the refusal has been used and the encode thread exists but has ended,
        // which means no video is flowing yet.
        await("encoder setup refused", () -> {
            // Reads the private encodeThread field of the encoder singleton.
            Thread encode = ReflectionHelpers.getField(HwVideoEncoder.getInstance(), "encodeThread");
            return !ScreenCapture.refuseNextConfigure && encode != null && !encode.isAlive();
        });
        // This is the message the test name calls the next go-ahead. Video must then start without
        // another capture grant.
        receiver.send("8194 0 0");
        awaitVideo(", 4 packets, nal type 5, 4996 bytes");
    }

    @Test
    public void pinIsAskedAndAWrongOneAskedAgain() throws Exception {
        // The receiver wants PIN 4321, so the first entry, 1111, is wrong.
        HomeActivity home = startHome("4321", false);
        typeIp(home, IP);
        enterPin("1111");
        grantCapture();
        // The greeting carries the typed PIN, so even a wrong one reaches the receiver.
        await("greeting with the wrong PIN", () -> receiver.lines().contains("control: got 153 5 0 1111"));

        // the receiver answers 85: onPinCodeRequest asks again
        enterPin("4321");
        // The second capture grant waits until the first control connection has gone.
        await("old connection closed", () -> !CommandSender.getInstance().isConnected());
        grantCapture();
        awaitStarted(DetailActivity.class);
        assertTrue(receiver.lines().contains("control: got 153 5 0 4321"));
    }

    @Test
    public void badPatternIsRefusedAndARecentIpIsTapped() throws Exception {
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("ips", Collections.singleton(IP)).commit();
        HomeActivity home = startHome(null, false);
        // In order: three octets, an octet over 255, a leading 0, five octets, and letters. Each
        // one must be refused.
        for (String bad : new String[]{"10.213.7", "256.1.1.1", "0.1.2.3", "1.2.3.4.5", "a.b.c.d"}) {
            // Resets the toast record, so the toast read next is the one this input raised.
            ShadowToast.reset();
            typeIp(home, bad);
            // The bad input is the assertion message, so a failing case names itself.
            assertEquals(bad, home.getString(R.string.wrong_pattern), ShadowToast.getTextOfLatestToast());
        }
        assertNull("no request made", ShadowDialog.getLatestDialog());

        GridView grid = home.findViewById(R.id.home_grid);
        assertEquals(IP, grid.getAdapter().getItem(0));
        // Tapping position 0 leads straight to ServiceActivity with that IP, without typing it.
        grid.performItemClick(null, 0, 0);
        Intent capture = awaitStarted(ServiceActivity.class);
        assertEquals(IP, ((DeviceModel) capture.getSerializableExtra("deviceModel")).deviceIp);
    }

    @Test
    public void detailStopEndsMirroring() throws Exception {
        DetailActivity detail = openDetail();
        assertEquals(IP, ((TextView) detail.findViewById(R.id.detail_ip)).getText().toString());

        detail.findViewById(R.id.detail_stop).performClick();
        // The stop button finishes DetailActivity at once, while the receiver only sees the stop
        // later, on the SDK's thread.
        assertTrue(detail.isFinishing());
        await("receiver sees the stop", () -> receiver.lines().contains("control: got 20 0 0"));
        // to its end: tearDown's service stop would otherwise race it
        await("connection closed", () -> !CommandSender.getInstance().isConnected() && ScreenCapture.stopped());
    }

    @Test
    public void detailClosesOnDisconnection() throws Exception {
        DetailActivity detail = openDetail();

        receiver.stop(); // drops the control connection
        await("detail closes", detail::isFinishing);
        // The toast tells the user why the screen closed.
        assertEquals(detail.getString(R.string.connection_is_broken), ShadowToast.getTextOfLatestToast());
        await("mirroring stops", ScreenCapture::stopped);
    }

    /**
     * Runs the no-PIN, no-FEC path and builds the DetailActivity from the Intent the app started,
     * so the tests can use its views.
     */
    private DetailActivity openDetail() throws Exception {
        HomeActivity home = startHome(null, false);
        typeIp(home, IP);
        grantCapture();
        return Robolectric.buildActivity(DetailActivity.class, awaitStarted(DetailActivity.class)).setup().get();
    }

    /** Starts the receiver stand-in, HomeActivity and the MediaService it starts (never destroys HomeActivity). */
    private HomeActivity startHome(String pin, boolean fec) throws Exception {
        receiver = new ReceiverStandIn("StandIn_RECV", pin, fec, 10, 10001);
        receiver.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity only asks for the service; the shadow records the Intent without creating
        // the service, so the test builds it from that Intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(MediaService.class, intent).create();
        return home;
    }

    /**
     * Sets the text and calls clickIpDone directly with a null view, without any key event.
     */
    private static void typeIp(HomeActivity home, String ip) {
        ((EditText) home.findViewById(R.id.home_ip_edit)).setText(ip);
        home.clickIpDone(null);
    }

    private static void enterPin(String pin) throws Exception {
        // Polled, because the dialog comes up from the SDK's callback rather than at once.
        await("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof CodeDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.code_edit)).setText(pin);
        dialog.findViewById(R.id.code_ok).performClick();
    }

    /** The user allows the screen capture ServiceActivity asks for. */
    private void grantCapture() throws Exception {
        // Builds ServiceActivity from the Intent the SDK started and runs it through setup, during
        // which it asks for the capture.
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class,
                awaitStarted(ServiceActivity.class)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The request must use the SDK's MEDIA_START_RECORD code, because the result below is
        // delivered against that request.
        assertEquals(SenderConst.MEDIA_START_RECORD, request.requestCode);
        // RESULT_OK together with ScreenCapture's grant data stands for the user allowing the
        // capture.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, ScreenCapture.grant());
    }

    /** The screen shows a key frame and then a change: the receiver gets SPS, PPS and both frames. */
    private void awaitVideo(String... ends) throws Exception {
        // Waits for the encoder before feeding it frames.
        await("encoder running", ScreenCapture::encoding);
        // Feeds a 5000-byte type-5 key frame, then an 800-byte type-1 frame. Together with SPS and
        // PPS these give the four video lines the callers list.
        ScreenCapture.encodeFrame(5, 5000);
        ScreenCapture.encodeFrame(1, 800);
        for (String end : ends) {
            // Each end is matched on its own against any video line, so the order of arrival is
            // not checked.
            await("video" + end, () -> receiver.lines().stream().anyMatch(l -> l.startsWith("video: ") && l.endsWith(end)));
        }
    }

    /** The recent IPs as a new load of the preferences file reads them. */
    private Set<String> storedIps() {
        try {
            // Constructs SharedPreferencesImpl directly, so the file is read from disk afresh
            // instead of through the cached instance that getSharedPreferences returns.
            SharedPreferences fresh = (SharedPreferences) ReflectionHelpers.callConstructor(
                    Class.forName("android.app.SharedPreferencesImpl"),
                    ClassParameter.from(File.class, app.getSharedPreferencesPath("preferences")),
                    ClassParameter.from(int.class, Context.MODE_PRIVATE));
            // null when the file has no ips key.
            return fresh.getStringSet("ips", null);
        } catch (ClassNotFoundException e) {
            // The class is looked up by name, so a missing class fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private Intent awaitStarted(Class<?> cls) throws Exception {
        // A one-element array lets the lambda hand the match out, because a local it captures must
        // be effectively final.
        Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " started", () -> {
            // Consumes started activities until one matches. Non-matching Intents are dropped, so
            // a later wait cannot see them.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents without a component are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
