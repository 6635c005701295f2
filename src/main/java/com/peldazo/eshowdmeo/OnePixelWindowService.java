package com.peldazo.eshowdmeo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service HomeActivity stops when it is destroyed. Nothing starts it, so it does nothing.
 */
public class OnePixelWindowService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
