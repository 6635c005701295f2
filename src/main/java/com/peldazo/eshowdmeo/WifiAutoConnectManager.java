/*
 * Builds a WifiConfiguration for the named network, adds and enables it, then waits for two system
 * broadcasts and a 20-second timer on the main looper. Whichever comes first, a connection on that
 * SSID, an authentication error or the timer, calls stop and then the matching listener method.
 * stop cancels the timer and unregisters the receiver. The ssid field carries the target network
 * from connect to the receiver.
 */
package com.peldazo.eshowdmeo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Joins the Wi-Fi network a scanned QR code names and reports joined, timed out or wrong
 * password to the listener. When the phone is already on that network it reports joined at once.
 */
public class WifiAutoConnectManager {
    /**
     * Milliseconds the join may take before onTimeout is called.
     */
    private static final long TIMEOUT = 20000;

    public interface WifiListener {
        void onContected();

        void onTimeout();

        void onErrorPassword();
    }

    public enum WifiCipherType {
        WIFICIPHER_WPA
    }

    private Context context;
    private WifiListener listener;
    private WifiManager wifiManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // -1 is the default when the extra is absent and never equals
                // ERROR_AUTHENTICATING, so only a reported authentication failure ends the
                // attempt.
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                    stop();
                    listener.onErrorPassword();
                }
            } else {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A connected state alone isn't enough, since the phone may connect to some other
                // network first; the current SSID must match too.
                if (info != null && info.isConnected() && isOn(ssid)) {
                    stop();
                    listener.onContected();
                }
            }
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stop();
            listener.onTimeout();
        }
    };

    public WifiAutoConnectManager(Context context, WifiListener listener) {
        this.context = context;
        this.listener = listener;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Joins ssid with pwd (an open network when pwd is empty). ip is the receiver's address the
     * caller mirrors to afterwards; joining doesn't need it. A QR code without a network name
     * counts as already joined.
     */
    public void connect(String ssid, String pwd, WifiCipherType type, String ip) {
        this.ssid = ssid;
        // TextUtils.isEmpty is true for null, so isOn never sees a null ssid. On this path nothing
        // is registered, so stop must not run.
        if (TextUtils.isEmpty(ssid) || isOn(ssid)) {
            listener.onContected();
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // Text SSIDs and keys go in double quotes, so Home becomes "Home" with the quotes.
        config.SSID = "\"" + ssid + "\"";
        // A null type, or WPA with an empty password, joins as an open network.
        if (type == WifiCipherType.WIFICIPHER_WPA && !TextUtils.isEmpty(pwd)) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        handler.postDelayed(timeoutTask, TIMEOUT);
        // addNetwork returns -1 on failure; enableNetwork then fails and only the timer ends the
        // wait. The true argument disables the other networks so the phone moves to this one.
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }

    private boolean isOn(String ssid) {
        String current = wifiManager.getConnectionInfo().getSSID();
        // getSSID returns the name quoted when it decodes as text and raw otherwise, so both forms
        // are compared: current "Home" matches ssid Home.
        return ("\"" + ssid + "\"").equals(current) || ssid.equals(current);
    }

    /**
     * Must only run while the receiver is registered, because unregisterReceiver throws
     * IllegalArgumentException for one that isn't.
     */
    private void stop() {
        handler.removeCallbacks(timeoutTask);
        context.unregisterReceiver(receiver);
    }
}
