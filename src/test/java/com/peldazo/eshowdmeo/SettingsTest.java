package com.peldazo.eshowdmeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.peldazo.eshowmedia.api.MediaDevicesApi;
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
import org.robolectric.android.controller.ServiceController;

import standin.ReceiverStandIn;
import standin.ScreenCapture;

/**
 * Settings: SetActivity, opened from HomeActivity, shows and changes the resolution, FEC
 * level, hardware encoder and proportional scaling; MediaService takes them over when it starts and
 * the next mirroring start sends the receiver the size they give.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ReceiverStandIn receiver;

    @Before
    public void setUp() {
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
        SenderConst.AP_FALLBACK_HOST_IP = "127.0.0.1";
    }

    @After
    public void tearDown() {
        RecordController.getInstance().stopRecord();
        CommandSender.getInstance().disconnect();
        if (receiver != null) {
            receiver.stop();
        }
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
    }

    @Test
    public void changedSettingsReachTheSdk() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Android creates the service HomeActivity starts; it reads the stored (default) settings.
        Intent serviceIntent = shadowOf(home).getNextStartedService();
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class, serviceIntent).create();
        assertTrue(SenderConst.USE_HWACC_ENCODER);
        assertFalse(SenderConst.FORCE_PROP_SCALE);
        assertEquals(2, SenderConst.FEC_OVER_AP_R_VAL);

        shadowOf(home).clearNextStartedActivities();
        home.clickSet(null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), next.getComponent().getClassName());
        SetActivity set = Robolectric.buildActivity(SetActivity.class, next).setup().get();
        Spinner resolution = set.findViewById(R.id.set_resolution);
        Spinner fec = set.findViewById(R.id.set_fec_level);
        CheckBox hwEncoder = set.findViewById(R.id.set_hw_encoder);
        CheckBox propScale = set.findViewById(R.id.set_prop_scale);
        // The stored values: 1080P, FEC level 2 (the middle entry), hardware encoder, no scaling.
        assertEquals("1080P", resolution.getSelectedItem());
        assertEquals(1, fec.getSelectedItemPosition());
        assertTrue(hwEncoder.isChecked());
        assertFalse(propScale.isChecked());

        resolution.setSelection(0);
        fec.setSelection(2);
        hwEncoder.performClick();
        propScale.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The service's next start (the app's next launch) takes them over: level 3 is row 2 of the FEC table.
        service.destroy();
        Robolectric.buildService(MediaService.class, serviceIntent).create();
        assertFalse(SenderConst.USE_HWACC_ENCODER);
        assertTrue(SenderConst.FORCE_PROP_SCALE);
        assertTrue(SenderConst.ENABLE_FEC);
        assertEquals(16, SenderConst.FEC_OVER_AP_K_VAL);
        assertEquals(3, SenderConst.FEC_OVER_AP_R_VAL);
        assertEquals(16, SenderConst.FEC_OVER_WLAN_K_VAL);
        assertEquals(6, SenderConst.FEC_OVER_WLAN_R_VAL);

        // Reopened, the screen shows them.
        SetActivity again = Robolectric.buildActivity(SetActivity.class, next).setup().get();
        assertEquals("720P", ((Spinner) again.findViewById(R.id.set_resolution)).getSelectedItem());
        assertEquals(2, ((Spinner) again.findViewById(R.id.set_fec_level)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.set_hw_encoder)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.set_prop_scale)).isChecked());

        // A mirroring start reads the resolution: 720P portrait is 406x720, scaled to the (smaller)
        // display's proportions and aligned to 4 it is 404x720 (1080P unscaled would be 608x1080).
        receiver = new ReceiverStandIn("Set_Box", null, false, SenderConst.SERVER_ANDROID_RECV, 10001);
        receiver.start();
        MediaDevicesApi.getInstance().startMirroring(new DeviceModel("127.0.0.1", "Set_Box"), SenderConst.MIRRORINGING);
        ServiceActivity capture = Robolectric.buildActivity(ServiceActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK, ScreenCapture.grant());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.lines().toString(), receiver.waitFor("control: got 48 404 720", 10000));
    }
}
