/*
 * Reads the ANDROID_ID secure setting through the context's content resolver and returns it as
 * text.
 */
package app.mirror.client.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdUtil {
    /** @return the device's Android id */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
