/*
 * Sends one multicast search query and listens for replies. search acquires a Wi-Fi multicast
 * lock, joins the fixed group on a socket bound to the fixed port, and starts two threads that
 * share that socket. MulticastReceiveTask parses the replies, and MulticastSendTask sends the
 * query built by buildSearchMessage. If opening or joining fails, the lock is released and no
 * thread starts.
 */
package com.peldazo.eshowmedia.control;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.service.MediaService;

import java.net.InetAddress;
import java.net.MulticastSocket;

import org.json.JSONObject;

public class MulticastSearcher {
    /**
     * Created lazily by getInstance, with no locking.
     */
    public static MulticastSearcher instance;
    InetAddress groupAddress;
    MulticastSocket socket;
    WifiManager wifiManager;
    private final String groupIp = "224.0.1.2";
    final int port = 50000;
    WifiManager.MulticastLock multicastLock;

    public static MulticastSearcher getInstance() {
        if (instance == null) {
            instance = new MulticastSearcher();
        }
        return instance;
    }

    private MulticastSearcher() {
    }

    /**
     * Builds the query as JSON: the message name, the device type, the name from
     * SenderConst.getOdmBcName, and a product id. JSONObject.put declares JSONException, hence the
     * throws clause.
     */
    final String buildSearchMessage() throws Exception {
        String odmBcName = SenderConst.getOdmBcName();
        JSONObject json = new JSONObject();
        json.put("MsgName", "SearchDevice");
        json.put("Device_Type", "DeviceManagerSoftware");
        json.put("Odm_Name", odmBcName);
        json.put("Product_Id", "EXAMPLECO");
        return json.toString();
    }

    public void search(IDeviceFound iDeviceFound) {
        this.wifiManager = (WifiManager) MediaService.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = this.wifiManager.createMulticastLock("Device");
        // Lets Wi-Fi deliver multicast packets to the socket; MulticastSendTask releases it after
        // sending, or the catch below when there is no socket to search on.
        this.multicastLock.acquire();
        try {
            // Each call replaces the group, socket and lock fields that both tasks read.
            this.groupAddress = InetAddress.getByName(this.groupIp);
            this.socket = new MulticastSocket(this.port);
            this.socket.joinGroup(this.groupAddress);
        } catch (Exception e) {
            e.printStackTrace();
            this.multicastLock.release();
            return;
        }
        // The socket is bound and has joined the group before either thread starts, so both
        // threads see a ready socket.
        new Thread(new MulticastReceiveTask(this, iDeviceFound)).start();
        new Thread(new MulticastSendTask(this)).start();
    }
}
