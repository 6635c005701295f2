/*
 * Drives the demo's MainActivity buttons and ListDialogActiviyty under Robolectric, one test
 * against a ReceiverStandIn found through search. setUp resets SenderConst and the MediaParameter
 * singleton, builds MainActivity and clicks start service, which the other buttons need. tearDown
 * stops recording, disconnects CommandSender, stops the receiver and clears the lists again. The
 * SDK answers on its own threads and posts to the main thread, so the wait helpers idle the main
 * looper and poll every 50 ms for up to 10 s. Permission and capture results are delivered by hand
 * through the shadows.
 */
package com.peldazo.eshowdmeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldazo.eshowdmeo.player.MediaLibraryActivity;
import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import standin.ReceiverStandIn;
import standin.ScreenCapture;

/**
 * The SDK demo: MainActivity's buttons and ListDialogActiviyty, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDemoTest {
    /**
     * The text the state view shows when no mirroring runs.
     */
    private static final String NOT_MIRRORING = "未在投屏状态";
    /**
     * Only the search test creates one; otherwise it stays null, which tearDown checks.
     */
    private ReceiverStandIn receiver;
    private MainActivity main;

    @Before
    public void setUp() {
        // These lists are static and outlive a test, so they are emptied before it.
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
        SenderConst.VERIFICATIONCODE = null;
        SenderConst.AP_FALLBACK_HOST_IP = "127.0.0.1";
        // MediaParameter keeps the preferences of the test that first used it.
        ReflectionHelpers.setStaticField(MediaParameter.class, "instance", null);
        // Built after MediaParameter is cleared, so it reads this test's preferences.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "start service" first: the other buttons rest on the SDK it starts.
        main.findViewById(R.id.launcher_service).performClick();
    }

    @After
    public void tearDown() {
        // Recording stops first, then the control connection, then the receiver.
        RecordController.getInstance().stopRecord();
        CommandSender.getInstance().disconnect();
        if (receiver != null) {
            receiver.stop();
        }
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
    }

    /** Start service, state, resolution dialog, media library and camera preview (with their permissions). */
    @Test
    public void buttonsWithoutMirroring() {
        // setUp's click started MediaService; the shadow only records that and does not create the
        // service.
        assertEquals(MediaService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        main.findViewById(R.id.mirroring_state).performClick();
        assertEquals(NOT_MIRRORING, ((TextView) main.findViewById(R.id.mirroring_state_tv)).getText().toString());

        // The dialog preselects the stored 1080P; choosing 720P and confirming stores it, cancel stores nothing.
        main.findViewById(R.id.clary_resolution).performClick();
        // The newest dialog is the resolution chooser. Position 1 checked means the stored 1080P,
        // and position 0 is 720P.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread, so the choice is stored before it is read.
        idle();
        // 0 is the 720P position chosen above.
        assertEquals(0, MediaParameter.getInstance().getDimensVideo());
        main.findViewById(R.id.clary_resolution).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Still 0: choosing 1080P and then cancelling leaves the stored 720P.
        assertEquals(0, MediaParameter.getInstance().getDimensVideo());

        // Media library: storage asked first; a denial opens nothing, a grant opens the library.
        main.findViewById(R.id.media_project).performClick();
        // 101 is the code of the storage-only request; the camera request below uses 100.
        answerPermissions(101, false);
        // After a denial, no activity follows the permission screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(MediaParameter.getInstance().getAllowReadData());
        main.findViewById(R.id.media_project).performClick();
        // The same button asks again after the denial, so the grant path is tested on the second
        // click.
        answerPermissions(101, true);
        assertEquals(MediaLibraryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MediaParameter.getInstance().getAllowReadData());

        // Camera preview: storage, audio and camera asked, then the preview opens.
        main.findViewById(R.id.camera_project).performClick();
        answerPermissions(100, true);
        assertEquals(PreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Search lists the receiver; tapping it mirrors; the receiver's PIN request brings up the PIN
     * dialog, whose PIN is stored and the device mirrored again; then state, single screen and stop.
     */
    @Test
    public void searchMirrorPinSingleAndStop() throws Exception {
        // The receiver is named Demo_Box, wants PIN 1234, sends no FEC, and is typed as
        // SenderConst.SERVER_ANDROID_RECV.
        receiver = new ReceiverStandIn("Demo_Box", "1234", false, SenderConst.SERVER_ANDROID_RECV, 10001);
        receiver.start();
        // Creates the service that setUp's click asked for, so search and mirroring have the SDK
        // running.
        Robolectric.buildService(MediaService.class, shadowOf(main).getNextStartedService()).create();

        main.findViewById(R.id.search_device).performClick();
        Intent listIntent = waitForActivity(ListDialogActiviyty.class);
        ArrayList<?> devices = (ArrayList<?>) listIntent.getSerializableExtra("deviceList");
        DeviceModel device = (DeviceModel) devices.get(0);
        assertEquals("Demo_Box", device.deviceName);
        ListDialogActiviyty list = Robolectric.buildActivity(ListDialogActiviyty.class, listIntent).setup().get();
        ListView listView = list.findViewById(R.id.device_list);
        // Clicks the adapter's view for row 0, as a tap on the first found device.
        listView.getAdapter().getView(0, null, listView).performClick();

        grantCapture(device);
        // The first greeting carries no PIN; the receiver then asks for one, which brings up the
        // PIN dialog.
        assertTrue(receiver.waitFor("control: got 153 6 0 -", 10000));
        Dialog pin = waitForDialog(CodeDialog.class);
        ((EditText) pin.findViewById(R.id.code_edit)).setText("1234");
        pin.findViewById(R.id.code_ok).performClick();
        // The dialog stores the typed PIN, and a new ServiceActivity then opens for the same
        // device.
        assertEquals("1234", SenderConst.VERIFICATIONCODE);
        grantCapture(device);
        assertTrue(receiver.waitFor("control: got 153 5 0 1234", 10000));

        main.findViewById(R.id.mirroring_state).performClick();
        assertEquals("当前处于投屏状态", ((TextView) main.findViewById(R.id.mirroring_state_tv)).getText().toString());
        main.findViewById(R.id.single_client).performClick();
        // The single-screen button's message reaches the receiver over the control channel.
        assertTrue(receiver.waitFor("control: got 24 0 0", 10000));
        // the PIN's new start stopped the first attempt: this stop is the second
        main.findViewById(R.id.stop_mirroring).performClick();
        // Waits until the receiver has logged two closed control connections, one for each
        // attempt, or until 10 s pass. The count below decides pass or fail.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && receiver.lines().stream().filter(l -> l.contains("control: closed")).count() < 2; ) {
            Thread.sleep(50);
        }
        // Two stops: one ended the first attempt when the PIN restarted mirroring, and one came
        // from the button.
        assertEquals(2, receiver.lines().stream().filter(l -> l.contains("control: got 20 0 0")).count());
        main.findViewById(R.id.mirroring_state).performClick();
        assertEquals(NOT_MIRRORING, ((TextView) main.findViewById(R.id.mirroring_state_tv)).getText().toString());
    }

    /** A rotated demo screen and a closed device list get no more SDK callbacks. */
    @Test
    public void destroyedScreensStopListening() {
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = rotated.get();
        // recreate destroys the first MainActivity and builds a new one, as a rotation does.
        rotated.recreate();
        // The destroyed activity has left the device-list listeners, and the new one has joined
        // them.
        assertFalse(SenderConst.getDeviceList().contains(old));
        assertTrue(SenderConst.getDeviceList().contains(rotated.get()));
        // Built with an empty list and destroyed at once; it must not remain among the mirroring
        // listeners.
        ListDialogActiviyty list = Robolectric.buildActivity(ListDialogActiviyty.class,
                new Intent().putExtra("deviceList", new ArrayList<DeviceModel>())).setup().destroy().get();
        assertFalse(SenderConst.getMirrorings().contains(list));
    }

    /** The system's permission screen opens (nothing else) and the user grants or denies them all. */
    private void answerPermissions(int requestCode, boolean grant) {
        // The last permission request must carry the expected code.
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // The permission screen must be the only activity started.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Each requested name gets the same answer, so the results array matches the names in
        // length.
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The application's shadow records the grant as well, so later permission checks see
            // the permissions as granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // Answers the permission Intent with the names and one result for each name, all granted
        // or all denied.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** ServiceActivity opens for device and the user allows the screen capture. */
    private void grantCapture(DeviceModel device) {
        Intent intent = waitForActivity(ServiceActivity.class);
        // The device must be equal to the one tapped in the list.
        assertEquals(device, intent.getSerializableExtra("deviceModel"));
        ServiceActivity capture = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        // The next started activity is taken as the capture request and answered with RESULT_OK
        // and the grant data.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK, ScreenCapture.grant());
        // Lets the result's follow-up work on the main thread run.
        idle();
    }

    /** Waits up to 10 s for an activity of type to be started. */
    private Intent waitForActivity(Class<?> type) {
        // Each round idles the main looper, so posted starts take place, then checks again after
        // 50 ms, for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep()) {
            idle();
            Intent next;
            // Intents of other types are consumed and dropped while scanning.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static Dialog waitForDialog(Class<?> type) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep()) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog must be of the type and still showing; an earlier dismissed dialog of the
            // same type does not count.
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure, because the helper declares no checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
