package com.peldazo.eshowdmeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.model.DeviceModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.ReceiverStandIn;

/**
 * Finding receivers and the receiver's web settings, run through HomeActivity against the
 * receiver stand-in, and the SDK rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FindReceiversTest {
    private static final String NAME = "Hall_Box";
    private ReceiverStandIn receiver;
    private HomeActivity home;

    @Before
    public void setUp() {
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
        // The access-point probe's address while Wi-Fi is off: this machine.
        SenderConst.AP_FALLBACK_HOST_IP = "127.0.0.1";
    }

    @After
    public void tearDown() {
        // The app's scan stops after 4 s on Android's clock: let that pass, so the next test's search
        // starts afresh (its mDNS instance closes meanwhile, while the stand-in says goodbye).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        if (receiver != null) {
            receiver.stop();
        }
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
    }

    /** The search HomeActivity starts lists the receiver; refresh empties the list and finds it again. */
    @Test
    public void listsReceiverAtStartAndOnRefresh() throws Exception {
        startReceiver();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue("listed at start", waitForRow(NAME));

        home.findViewById(R.id.home_refresh).performClick();
        assertEquals(Collections.emptyList(), rows());
        assertTrue("listed again on refresh", waitForRow(NAME));
    }

    /** A listed receiver's settings button opens its web settings page in a browser. */
    @Test
    public void settingsButtonOpensReceiverWebPage() throws Exception {
        startReceiver();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitForRow(NAME));

        row(rows().indexOf(NAME)).findViewById(R.id.home_item_set).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().matches("http://[0-9.]+:8080"));
        try (Scanner page = new Scanner(new URL(intent.getDataString()).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("Settings of " + NAME));
        }
    }

    /**
     * The empty view tells Wi-Fi off from no device. With Wi-Fi off the access-point probe goes to
     * the fallback address (the stand-in answers there as ESHOW_RECV, shown as ACME_RECV) and
     * refresh only asks for Wi-Fi.
     */
    @Test
    public void emptyViewTellsWifiOffFromNoDevice() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        startReceiver();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView empty = home.findViewById(R.id.home_empty);
        assertEquals(home.getString(R.string.no_wifi), empty.getText().toString());
        assertTrue("access point probed", waitForRow("ACME_RECV"));

        home.findViewById(R.id.home_refresh).performClick();
        assertEquals(home.getString(R.string.connect_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, empty.getVisibility());

        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        home.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals(home.getString(R.string.no_device), empty.getText().toString());
    }

    /**
     * A receiver is known by its IP: found again under a new name it keeps its row and takes the
     * name (but not a default ESHOW name), and a removal by IP alone drops it.
     */
    @Test
    public void sameIpIsSameReceiver() {
        disconnect();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onFoundDevice(new DeviceModel("10.9.9.5", "Box"));
        home.onFoundDevice(new DeviceModel("10.9.9.5", "Living room"));
        home.onFoundDevice(new HashSet<>(Arrays.asList(new DeviceModel("10.9.9.5", "ESHOW_RECV"),
                new DeviceModel("10.9.9.6", "ESHOW_RECV"))));
        idle();
        assertEquals(Arrays.asList("Living room", "ACME_RECV"), rows());

        home.onRemoveDevice(new HashSet<>(Collections.singleton(new DeviceModel("10.9.9.5", null))));
        idle();
        assertEquals(Collections.singletonList("ACME_RECV"), rows());
    }

    /**
     * DeviceSearchApi hands each callback to every listener registered in SenderConst: the failure
     * without a network, the multicast find, and the mDNS browse's removal-then-find of a resolved
     * receiver.
     */
    @Test
    public void searchReachesEveryListener() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        SenderConst.addDeviceList(first);
        SenderConst.addDeviceList(second);
        NetworkInfo network = disconnect();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String fail = "fail " + home.getString(R.string.wifistatus_text_title);
        assertTrue(first.has(fail) && second.has(fail));

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        startReceiver();
        home.findViewById(R.id.home_refresh).performClick();
        assertTrue(waitUntil(() -> first.has("found " + NAME) && second.has("found " + NAME)
                && first.has("remove " + NAME) && second.has("remove " + NAME)));
    }

    private void startReceiver() throws Exception {
        receiver = new ReceiverStandIn(NAME, null, false, SenderConst.SERVER_ANDROID_RECV, 10001);
        receiver.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Takes the phone off the network; returns the network it was on. */
    private static NetworkInfo disconnect() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        return network;
    }

    /**
     * Waits up to 10 s, idling the main looper. Android's clock runs at 2/5 of real time meanwhile:
     * the SDK's delays (the access-point probe after 1 s, the scan's end after 4 s) run on it, while
     * mDNS runs on real time.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private boolean waitForRow(String name) throws InterruptedException {
        return waitUntil(() -> rows().contains(name));
    }

    private View row(int position) {
        ListView list = home.findViewById(R.id.home_list);
        return list.getAdapter().getView(position, null, list);
    }

    /** The names the list's rows show. */
    private List<String> rows() {
        ListView list = home.findViewById(R.id.home_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.home_item_text)).getText().toString());
        }
        return names;
    }

    private static class Recorder implements IDeviceFound {
        private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        boolean has(String call) {
            return calls.contains(call);
        }

        @Override
        public void onFoundDevice(HashSet<DeviceModel> models) {
            for (DeviceModel model : models) {
                calls.add("found " + model.deviceName);
            }
        }

        @Override
        public void onFoundDevice(DeviceModel model) {
            calls.add("found " + model.deviceName);
        }

        @Override
        public void onRemoveDevice(HashSet<DeviceModel> models) {
            for (DeviceModel model : models) {
                calls.add("remove " + model.deviceName);
            }
        }

        @Override
        public void onClearDevice() {
            calls.add("clear");
        }

        @Override
        public void onFoundDeviceFail(String message) {
            calls.add("fail " + message);
        }
    }
}
