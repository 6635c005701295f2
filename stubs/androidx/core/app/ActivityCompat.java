// Stand-in for androidx.core.app.ActivityCompat (AndroidX core): only the members the app calls.
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Like the real one it extends ContextCompat, which gives it checkSelfPermission.
 */
public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
