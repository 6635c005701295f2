package com.peldazo.eshowmedia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IConnection;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.tool.NetworkTool;

/**
 * Single receiver shared by MediaService for local and system broadcasts, dispatching on the
 * action name to RecordController or to the SenderConst listener registries.
 */
class MediaServiceReceiver extends BroadcastReceiver {

    final MediaService service;

    MediaServiceReceiver(MediaService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Screen off only acts while recording: it posts message 8195 with zero delay and
            // finishes the registered activities.
            if (!RecordController.getInstance().isRecording()) {
                return;
            }
            RecordController.getInstance().sendDelayedEmpty(SenderConst.MEDIA_TASK_DISPLAY_PAUSED, 0L);
            SenderConst.removeActivity();
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // Each registered connection and device listener is notified only when Wi-Fi or the
            // network is down. The checks repeat for each listener, and nothing happens while both
            // are up.
            for (IConnection connection : SenderConst.getConnections()) {
                if (!(NetworkTool.instance().isWifiConnected(context) && NetworkTool.instance().isNetworkConnected())) {//no wifi or no network
                    connection.onNetDisconnect();
                }
            }

            for (IDeviceFound idf : SenderConst.getDeviceList()) {
                if (!(NetworkTool.instance().isWifiConnected(context) && NetworkTool.instance().isNetworkConnected())) {//no wifi or no network
                    idf.onClearDevice();
                }
            }
        } else if (intent.getAction().equals(SenderConst.ACTION_MEDIA_READY)) {
            String ip = intent.getStringExtra("ipaddress");
            // The IP and the consent result extras both come from ServiceActivity, and the whole
            // intent is passed on.
            RecordController.getInstance().startRecord(context, ip, intent);
        } else if (intent.getAction().equals(SenderConst.ACTION_SYSTEM_LANGUAGE_CHANGE)) {

        }
    }
}
