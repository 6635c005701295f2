/*
 * Foreground service that hosts the streaming session. onCreate registers one receiver for both
 * local broadcasts (media ready, language change) and system broadcasts (screen off,
 * connectivity), posts the foreground notification, and copies stored settings into SenderConst. A
 * configuration change restarts a running recording when the orientation changes, and rebroadcasts
 * language changes. It must be launched through startService, because onCreate reads the static
 * appContext that method sets.
 */
package com.peldazo.eshowmedia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;

public class MediaService extends Service {

    /**
     * Set in onCreate. getAppContext falls back to it while appContext is null.
     */
    public static MediaService instance;

    String language;
    /**
     * Last orientation seen, compared in onConfigurationChanged to detect rotation.
     */
    int orientation = Configuration.ORIENTATION_UNDEFINED;

    public static Context appContext;

    BroadcastReceiver screenReceiver = new MediaServiceReceiver(this);

    public static Context getAppContext() {
        if(appContext == null) {
            return instance;
        } else {
            return appContext;
        }
    }

    /**
     * Maps the stored FEC level onto SenderConst. Level 0 disables FEC, level 1 uses row 0 of
     * FEC_KR_VAL_ARRAY, and level 3 uses row 2. Level 2, or any other value, leaves the FEC fields
     * untouched. Each row holds AP K, AP R, WLAN K and WLAN R, which the recorder's initFec later
     * reads.
     */
    private void loadParameters() {

        switch (MediaParameter.getInstance().getFecLevel()) {
            case 0:
                SenderConst.ENABLE_FEC = false;
                break;
            case 1:
                SenderConst.ENABLE_FEC = true;

                SenderConst.FEC_OVER_AP_K_VAL = SenderConst.FEC_KR_VAL_ARRAY[0][0];// K -> data units
                SenderConst.FEC_OVER_AP_R_VAL = SenderConst.FEC_KR_VAL_ARRAY[0][1];//R -> redundant

                SenderConst.FEC_OVER_WLAN_K_VAL = SenderConst.FEC_KR_VAL_ARRAY[0][2];
                SenderConst.FEC_OVER_WLAN_R_VAL = SenderConst.FEC_KR_VAL_ARRAY[0][3];
                break;
            case 2:
                break;
            case 3:
                SenderConst.ENABLE_FEC = true;

                SenderConst.FEC_OVER_AP_K_VAL = SenderConst.FEC_KR_VAL_ARRAY[2][0];// K -> data units
                SenderConst.FEC_OVER_AP_R_VAL = SenderConst.FEC_KR_VAL_ARRAY[2][1];//R -> redundant

                SenderConst.FEC_OVER_WLAN_K_VAL = SenderConst.FEC_KR_VAL_ARRAY[2][2];
                SenderConst.FEC_OVER_WLAN_R_VAL = SenderConst.FEC_KR_VAL_ARRAY[2][3];
                break;
        }

        SenderConst.USE_HWACC_ENCODER = MediaParameter.getInstance().IsHwAccEncoderEnabled();
        SenderConst.FORCE_PROP_SCALE = MediaParameter.getInstance().IsAlwaysPropScale();
    }

    /**
     * From Android O the channel has to exist before the notification is shown, and
     * startForeground must follow startForegroundService.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.appname.notification.channel";
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(RecordController.getInstance().getPreviewBitmap())
                    .setContentText(getResources().getString(R.string.Eshow_is_running))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            startForeground(1, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setPriority(Notification.PRIORITY_HIGH);
            Notification notification = builder.build();

            startForeground(1, notification);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //旋转横竖屏
        if (orientation != newConfig.orientation && RecordController.getInstance().isRecording()) {
            RecordController.getInstance().restartRecord();
        }
        orientation = newConfig.orientation;
        // language is filled in onCreate, so this assumes the service was created first.
        if (!language.equals(newConfig.locale.getLanguage())) {
            language = newConfig.locale.getLanguage();
            Intent intent = new Intent();
            intent.setAction(SenderConst.ACTION_SYSTEM_LANGUAGE_CHANGE);
            // Sent with sendBroadcast, so it is a system-wide broadcast rather than a
            // LocalBroadcastManager one.
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(SenderConst.ACTION_MEDIA_READY);
        localFilter.addAction(SenderConst.ACTION_SYSTEM_LANGUAGE_CHANGE);
        // The same receiver object is registered both locally and globally, and onDestroy
        // unregisters it from both.
        LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, localFilter);

        IntentFilter globalFilter = new IntentFilter();
        globalFilter.addAction(Intent.ACTION_SCREEN_OFF);
        globalFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(screenReceiver, globalFilter);
        // appContext must already be set by startService, since it is dereferenced here.
        language = appContext.getResources().getConfiguration().locale.getLanguage();
        orientation = appContext.getResources().getConfiguration().orientation;
        startForegroundNotification();

        loadParameters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(screenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenReceiver);

        // Recording stops before the SenderConst registries are cleared.
        RecordController.getInstance().stopRecord();

        SenderConst.removeConnection();
        SenderConst.removeDeviceList();
        SenderConst.removeAudio();
    }

    /**
     * Stores the context statically for onCreate to read. On O and later, the started service must
     * call startForeground, which onCreate does.
     */
    public static void startService(Context context) {
        MediaService.appContext = context;
        Intent mediaService = new Intent(appContext, MediaService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(mediaService);
        } else {
            appContext.startService(mediaService);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }
}
