package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.peldazo.eshowdmeo.AgreementActivity;
import com.peldazo.eshowdmeo.AgreementDialog;
import com.peldazo.eshowdmeo.HomeActivity;
import com.peldazo.eshowdmeo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Launch: the launcher intent starts StartActivity, which asks for the agreement once and
 * then goes on to HomeActivity (only its start is checked: HomeActivity's onDestroy exits the VM).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** First launch: the agreement dialog shows, "agree" stores the choice and opens HomeActivity. */
    @Test
    public void firstLaunchAsksAgreementThenOpensHome() {
        StartActivity start = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(start).getNextStartedActivity());

        dialog.findViewById(R.id.agreement_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertTrue(preferences().getBoolean("agree", false));
    }

    /** "details" opens the agreement screen and leaves the dialog up; nothing is agreed yet. */
    @Test
    public void detailsOpensAgreementScreen() {
        StartActivity start = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agreement_detail).performClick();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dialog.isShowing());
        assertFalse(start.isFinishing());
        assertFalse(preferences().getBoolean("agree", false));

        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
        assertEquals(agreement.getString(R.string.agreement_text),
                ((TextView) agreement.findViewById(R.id.agreement_text)).getText().toString());
    }

    /** Later launches: no dialog; HomeActivity opens after 2 s, not before. */
    @Test
    public void laterLaunchGoesOnAfterTwoSeconds() {
        preferences().edit().putBoolean("agree", true).commit();
        StartActivity start = launch().get();
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER entry for StartActivity. */
    private static ActivityController<StartActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, launcher).setup();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }
}
