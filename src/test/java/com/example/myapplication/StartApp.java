package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.peldazo.eshowdmeo.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/**
 * The README's start command: Robolectric plays Android's part. It launches the app's launcher
 * activity, accepts the agreement, reaches HomeActivity and prints the devices it lists after its
 * search (-Dseconds, 10 by default). Run it in the private LAN beside the stand-ins; surefire leaves
 * it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            System.out.println("StartApp: agreement shown, accepting");
            agreement.findViewById(com.peldazo.eshowdmeo.R.id.agreement_ok).performClick();
        }
        Intent home = shadowOf(start).getNextStartedActivity();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        System.out.println("StartApp: " + home.getComponent().getShortClassName() + " shown, searching");

        // Android's clock moves with real time so that the search's own delays run
        long seconds = Long.getLong("seconds", 10);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        ListView list = activity.findViewById(com.peldazo.eshowdmeo.R.id.home_list);
        System.out.println("StartApp: HomeActivity lists " + list.getAdapter().getCount() + " device(s)");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            System.out.println("StartApp:   " + row.get("text") + "  " + row.get("ip"));
        }
        if (list.getAdapter().getCount() == 0) {
            TextView empty = activity.findViewById(com.peldazo.eshowdmeo.R.id.home_empty);
            System.out.println("StartApp:   (" + empty.getText() + ")");
        }
    }
}
