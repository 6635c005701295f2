/*
 * Runs AddItemTask directly on the test thread with acks from TVs, then checks what the adapter
 * shows. A repeated address keeps its first entry and name, and a new address is appended with its
 * PIN flag. Each row's view shows the name and the IP. The static registry is cleared before and
 * after each test, so entries never carry over from one test to another.
 */
package app.mirror.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.TvMirrorClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mirror.client.core.DeviceInfo;

/** The TV list of the search dialog: the acks go through AddItemTask into DeviceRegistry and DeviceListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {
    private Activity activity;
    private TvMirrorClientManager manager;
    private TvMirrorClientManager.BroadcastSearchThread search;

    @Before
    public void setUp() {
        DeviceRegistry.clearDevices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new TvMirrorClientManager(activity);
        // BroadcastSearchThread is an inner class, so it is made through the manager; it is never
        // started here.
        search = manager.new BroadcastSearchThread(MirrorConstants.controlPort);
    }

    @After
    public void tearDown() {
        DeviceRegistry.clearDevices();
    }

    @Test
    public void aTvThatAnswersTwiceIsListedOnceUnderItsFirstName() {
        // The adapter is built over the registry's own list, so clearing the registry empties the
        // adapter too, as the last check shows.
        manager.deviceAdapter = new DeviceListAdapter(activity, DeviceRegistry.devices);
        new AddItemTask(search, "10.213.7.1", "Living room", false).run();
        // Same address, another name and PIN flag: no second row is expected, and the row keeps
        // its first name.
        new AddItemTask(search, "10.213.7.1", "Renamed", true).run();
        new AddItemTask(search, "10.213.7.2", "Kitchen", true).run();

        assertEquals(2, manager.deviceAdapter.getCount());
        DeviceInfo first = (DeviceInfo) manager.deviceAdapter.getItem(0);
        assertEquals("10.213.7.1", first.address);
        // Only the second address came with the PIN flag set.
        assertTrue(((DeviceInfo) manager.deviceAdapter.getItem(1)).pinRequired);
        View row = manager.deviceAdapter.getView(0, null, new FrameLayout(activity));
        assertEquals("Living room", ((TextView) row.findViewById(R.id.name_string_id)).getText().toString());
        assertEquals("10.213.7.1", ((TextView) row.findViewById(R.id.ip_string_id)).getText().toString());

        // No adapter refresh is called between clearing and counting.
        DeviceRegistry.clearDevices();
        assertEquals(0, manager.deviceAdapter.getCount());
    }
}
