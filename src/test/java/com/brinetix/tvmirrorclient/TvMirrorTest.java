/*
 * Drives HomeActivity and TvMirrorClientManager against a TvStandIn TV that each test starts with
 * an optional PIN and a client limit. After a click the test idles the main looper until the
 * expected dialog, toast or started TvRemoteActivity shows up. The TV logs each request and
 * answer, and waitFor checks those lines, so a test sees both the app's reaction and what reached
 * the TV. DeviceRegistry and the toast record are reset around each test, and tearDown stops the
 * TV a test started.
 */
package com.brinetix.tvmirrorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.peldazo.eshowdmeo.CodeDialog;
import com.peldazo.eshowdmeo.HomeActivity;
import com.peldazo.eshowmedia.model.DeviceModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import app.mirror.client.DeviceRegistry;
import app.mirror.client.core.DeviceInfo;
import standin.TvStandIn;

/**
 * Jobs 7 (TV mirror from a HomeActivity row) and 9 (TV search dialog), against the TV stand-in on
 * its standard ports inside the private LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class TvMirrorTest {
    private static final String TV_IP = "10.213.7.1";
    /**
     * Set by startTv; tearDown skips stopping it while it is still null.
     */
    private TvStandIn tv;

    @Before
    public void setUp() {
        DeviceRegistry.clearDevices();
        // Toasts from an earlier test would otherwise satisfy awaitToast at once.
        ShadowToast.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (tv != null) {
            tv.stop();
        }
        DeviceRegistry.clearDevices();
    }

    @Test
    public void mirrorButtonShowsTheTvScreen() throws Exception {
        // No PIN and room for 4 clients, so the mirror click should lead straight to the remote
        // screen.
        startTv(null, 4);
        HomeActivity home = homeListing(TV_IP);
        clickMirror(home, 0);

        Intent remote = awaitRemote(home);
        assertEquals(TV_IP, remote.getStringExtra("deviceIp"));
        assertEquals("tv-session-1", remote.getStringExtra("session_id"));
        // Both requests must have reached the TV from the listed address; waitFor does not check
        // their order.
        assertTrue(tv.waitFor("query-mirrorsrv from " + TV_IP, 10000));
        assertTrue(tv.waitFor("start-mirror from " + TV_IP, 10000));
    }

    @Test
    public void wrongPinAsksAgainForTheSameTvAndTheRightOneStarts() throws Exception {
        // The TV wants 4321, so the first try with 1111 is answered 404.
        startTv("4321", 4);
        HomeActivity home = homeListing(TV_IP);
        clickMirror(home, 0);

        // CodeDialog belongs to HomeActivity; the PinCodeInputDialog awaited next belongs to the
        // manager.
        CodeDialog code = awaitDialog(CodeDialog.class);
        ((EditText) code.findViewById(com.peldazo.eshowdmeo.R.id.code_edit)).setText("1111");
        code.findViewById(com.peldazo.eshowdmeo.R.id.code_ok).performClick();

        // 404: the manager's own PIN dialog comes up for the same TV
        PinCodeInputDialog pin = awaitDialog(PinCodeInputDialog.class);
        assertTrue(tv.waitFor("pincode 1111 -> 404", 10000));
        awaitToast(home.getString(R.string.tv_mirror_pincode_err));
        // After the wrong PIN no remote screen has been started.
        assertNull(remoteOrNull(home));
        pin.pinInput.setText("4321");
        pin.findViewById(R.id.tvc_pin_code_ok).performClick();

        Intent remote = awaitRemote(home);
        assertEquals(TV_IP, remote.getStringExtra("deviceIp"));
        assertTrue(tv.waitFor("pincode 4321 -> 200", 10000));
    }

    @Test
    public void noTvOrAFullTvOpensNothing() throws Exception {
        // Client limit 0, so the TV refuses every start request with 503.
        startTv(null, 0);
        // 10.213.7.3 is on the LAN's subnet but nobody has it: no answer within 2 s
        HomeActivity home = homeListing("10.213.7.3");
        clickMirror(home, 0);
        awaitToast(home.getString(R.string.cant_use_mirro));

        // Adds a second row for the running TV, so row 1 reaches it while row 0 keeps the address
        // nobody answers.
        home.onFoundDevice(new DeviceModel(TV_IP, "TV"));
        idle();
        clickMirror(home, 1);
        awaitToast(home.getString(R.string.tv_mirror_max_conn_limited));
        // The refusal has to come from the TV itself, not from a local timeout.
        assertTrue(tv.waitFor("-> 503", 10000));
        assertNull(remoteOrNull(home));
    }

    @Test
    public void searchListsTheTvAndATapAsksItsPin() throws Exception {
        startTv("4321", 4);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TvMirrorClientManager manager = new TvMirrorClientManager(activity);
        // Shows the search dialog and starts the broadcast search.
        manager.searchTvMirrorDevice();

        Dialog list = awaitDialog(android.app.AlertDialog.class);
        ListView devices = list.findViewById(R.id.deviceList);
        // The lambda gives null until one row exists, so await keeps idling and polling.
        await(() -> devices.getAdapter().getCount() == 1 ? true : null, "a TV in the list");
        assertTrue(tv.waitFor("query-mirrorsrv from", 10000));

        // refresh empties the list and searches again
        list.findViewById(R.id.refresh).performClick();
        // Checked before the looper is idled, so the click has to empty the list at once.
        assertEquals(0, devices.getAdapter().getCount());
        await(() -> devices.getAdapter().getCount() == 1 ? true : null, "the TV listed again");

        // The remote screen has to open for the same IP the list showed.
        String listedIp = ((DeviceInfo) devices.getAdapter().getItem(0)).ip;
        shadowOf(devices).performItemClick(0);
        PinCodeInputDialog pin = awaitDialog(PinCodeInputDialog.class);
        // the PIN is asked before any start request
        assertTrue(tv.lines().stream().noneMatch(l -> l.contains("start-mirror")));
        pin.pinInput.setText("4321");
        pin.findViewById(R.id.tvc_pin_code_ok).performClick();
        assertEquals(listedIp, awaitRemote(activity).getStringExtra("deviceIp"));
        assertTrue(tv.waitFor("pincode 4321 -> 200", 10000));
    }

    /**
     * A null pin means the TV asks for none; maxClients caps the sessions it accepts, and 0
     * refuses all of them.
     */
    private void startTv(String pin, int maxClients) throws Exception {
        tv = new TvStandIn("StandIn_TV", pin, maxClients);
        tv.start();
    }

    private static HomeActivity homeListing(String ip) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onFoundDevice(new DeviceModel(ip, "TV"));
        idle();
        return home;
    }

    private static void clickMirror(HomeActivity home, int row) {
        ListView list = home.findViewById(com.peldazo.eshowdmeo.R.id.home_list);
        // Robolectric does not lay out the list by itself; measuring and laying it out at 1080 by
        // 1920 px creates the row views that getChildAt returns.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).findViewById(com.peldazo.eshowdmeo.R.id.home_item_mirror).performClick();
    }

    private static Intent remoteOrNull(Activity activity) {
        // Each intent taken from the started-activity queue is gone for later calls, including the
        // ones that are skipped.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && TvRemoteActivity.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static Intent awaitRemote(Activity activity) throws InterruptedException {
        return await(() -> remoteOrNull(activity), "TvRemoteActivity started");
    }

    private static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only while it is showing, so a dismissed dialog
            // of the same type is never returned.
            return type.isInstance(d) && d.isShowing() ? type.cast(d) : null;
        }, type.getSimpleName() + " shown");
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> ShadowToast.showedToast(text) ? text : null, "toast \"" + text + "\"");
    }

    /** Idles the main looper until what gives a value, for up to 10 s. */
    private static <T> T await(Supplier<T> what, String name) throws InterruptedException {
        // Each 50 ms round first idles the main looper, so work that background threads posted
        // runs before the check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("no " + name + " within 10 s");
    }

    private static void idle() {
        // Runs every task due on the main looper on the test's own thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
