/*
 * Receives search replies on the searcher's multicast socket. Each "SearchDeviceAck" JSON packet
 * becomes a DeviceModel passed to onFoundDevice, which is called on this receiving thread.
 */
package com.peldazo.eshowmedia.control;

import android.util.Log;

import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.model.DeviceModel;

import java.net.DatagramPacket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loops until receive throws; after that error this thread stops listening. A packet that is not
 * JSON is skipped.
 */
class MulticastReceiveTask implements Runnable {
    final IDeviceFound listener;
    final MulticastSearcher searcher;

    MulticastReceiveTask(MulticastSearcher multicastSearcher, IDeviceFound iDeviceFound) {
        this.searcher = multicastSearcher;
        this.listener = iDeviceFound;
    }

    @Override
    public void run() {
        try {
            // Every packet wraps this one array, so a datagram longer than 1024 bytes is
            // truncated.
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                this.searcher.socket.receive(datagramPacket);
                JSONObject json;
                try {
                    // Decodes the bytes with the platform default charset and trims surrounding
                    // whitespace before parsing.
                    json = new JSONObject(new String(datagramPacket.getData()).trim());
                } catch (JSONException e) {
                    continue;
                }
                // optString returns "" for a missing key, so absent fields give empty strings
                // rather than exceptions.
                String msgName = json.optString("MsgName");
                String ssid = json.optString("Wifi_SSID");
                String wiredIp = json.optString("Wired_IpAddr");
                if (msgName.equals("SearchDeviceAck")) {
                    // The device address comes from the wired-IP field and its name from the Wi-Fi
                    // SSID field.
                    DeviceModel deviceModel = new DeviceModel(wiredIp, ssid);
                    Log.v("IPTAG", "multi devices........." + deviceModel.deviceName);
                    this.listener.onFoundDevice(deviceModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
