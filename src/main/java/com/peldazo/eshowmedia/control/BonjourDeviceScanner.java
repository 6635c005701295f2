/*
 * Finds receiver devices on the local network in two ways: a JmDNS browse for the service type,
 * and a TCP probe of the host-server port on the Wi-Fi subnet's .1 address. startSearch posts a
 * start message to a handler on its own HandlerThread. The start task on the executor then
 * schedules the probe 1 s later and the end of the browse 4 s later. Resolved services and the
 * probe result go to the listener's onFoundDevice, while removed services collect in
 * removedDevices and are reported together on the stop message. The jmDNS field doubles as the
 * busy flag: startSearch does nothing while it is non-null, and the stop task clears it.
 */
package com.peldazo.eshowmedia.control;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.model.DeviceModel;
import com.peldazo.eshowmedia.service.MediaService;
import com.peldazo.eshowmedia.tool.NetworkTool;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class BonjourDeviceScanner {
    static final int MSG_FOUND_DEVICE = 3;
    private static final int MSG_START_SCAN = 1;
    static final int MSG_STOP_SCAN = 2;
    private static final int SCAN_PERIOD_MS = 4000;
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static BonjourDeviceScanner instance;
    /**
     * Non-null from a successful JmdnsStartRunnable until JmdnsStopRunnable closes it; startSearch
     * treats non-null as a scan in progress.
     */
    JmDNS jmDNS;
    private String lockName = "Locker";
    /**
     * Acquired once in the constructor and reference counted.
     */
    private WifiManager.MulticastLock multicastLock;
    String serviceType = "_eshow._tcp.local.";
    ServiceListener serviceListener;
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    String TAG = "NSD";
    IDeviceFound listener;
    Handler handler;
    /**
     * Shared with ServiceListenerImpl, which adds to it; it is cleared on each start message and
     * reported on the stop message.
     */
    HashSet<DeviceModel> removedDevices = new HashSet<>();
    private DeviceModel lastDevice;
    private String hostAddress;

    /**
     * Blocks for up to 1000 ms on the connect in isHostReachable. Returns a device named
     * getOdmBcName plus "_RECV" at the probed address, or null when the port did not accept the
     * connection.
     */
    private DeviceModel buildApModeDevice() {
        if (isHostReachable()) {
            String name = SenderConst.getOdmBcName() + "_RECV";
            Log.v(this.TAG, "discoveryApMode ......ssid >>>>" + name + "..... mgueaphost >>>>" + this.hostAddress);
            return new DeviceModel(this.hostAddress, name);
        }
        return null;
    }

    /**
     * Returns the first address, in interface enumeration order, that is IPv4 (not an
     * Inet6Address), not loopback and not link-local. Returns null when none qualifies or when
     * enumeration throws.
     */
    final InetAddress findLocalAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!(address instanceof Inet6Address) && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Address ending in .1 on the current Wi-Fi subnet
    private String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) MediaService.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            // WifiManager packs the address with the first octet in the low byte, so for bytes a
            // (lowest), b, c, d the result is "a.b.c.1", with 1 in place of d.
            return (ipAddress & 255) + "." + ((ipAddress >> 8) & 255) + "." + ((ipAddress >> 16) & 255) + ".1";
        }
        // Used when Wi-Fi is disabled; the probe then targets this configurable address.
        return SenderConst.AP_FALLBACK_HOST_IP;
    }

    private boolean isHostReachable() {
        // Stores the probed address in hostAddress as a side effect; buildApModeDevice reads it
        // right afterwards, so the two calls must stay in this order.
        this.hostAddress = getWifiIpAddress();
        return isPortOpen(this.hostAddress, SenderConst.HOSTSERVER_PORT, 1000);
    }

    private void startScan() {
        Log.v(this.TAG, "start device scan ....");
        // The start work runs on the executor, so it does not block the handler thread that must
        // later handle the found-device and stop messages.
        this.executor.execute(new JmdnsStartRunnable(this));
    }

    private void stopScan() {
        Log.v(this.TAG, "stop device scan ....");
        this.executor.execute(new JmdnsStopRunnable(this));
    }

    private void acquireMulticastLock() {
        this.multicastLock = ((WifiManager) MediaService.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock(MediaService.getAppContext().getPackageName());
        this.multicastLock.setReferenceCounted(true);
        this.multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        WifiManager.MulticastLock multicastLock = this.multicastLock;
        if (multicastLock != null) {
            try {
                multicastLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when release threw.
        this.multicastLock = null;
    }

    /**
     * Receives JmDNS callbacks. The listener and the set are captured at construction, so a later
     * change to the scanner's listener does not reach an instance that is already registered.
     */
    class ServiceListenerImpl implements ServiceListener {
        IDeviceFound listener;
        HashSet<DeviceModel> devices;

        public ServiceListenerImpl(IDeviceFound iDeviceFound, HashSet<DeviceModel> hashSet) {
            this.listener = iDeviceFound;
            this.devices = hashSet;
        }

        @Override
        public void serviceAdded(ServiceEvent serviceEvent) {
            if (BonjourDeviceScanner.this.jmDNS != null) {
                // Asks JmDNS to resolve the new service with a 1 ms timeout; the result arrives
                // later in serviceResolved.
                BonjourDeviceScanner.this.jmDNS.requestServiceInfo(serviceEvent.getType(), serviceEvent.getName(), 1L);
            }
        }

        @Override
        public void serviceResolved(ServiceEvent serviceEvent) {
            Log.v(BonjourDeviceScanner.this.TAG, "service resolved ...." + serviceEvent.getInfo().getName());
            // Each resolution sends the device to onRemoveDevice in a one-element set and then to
            // onFoundDevice, in that order.
            HashSet<DeviceModel> hashSet = new HashSet<>();
            String name = serviceEvent.getInfo().getName();
            if (name != null) {
                name = name.trim();
            }
            String ip = null;
            if (serviceEvent.getInfo().getInetAddresses() != null && serviceEvent.getInfo().getInetAddresses().length > 0) {
                // Only the first of the service's addresses is used.
                ip = serviceEvent.getInfo().getInetAddresses()[0].getHostAddress();
            }
            // A service without a name or an address is dropped silently.
            if (ip == null || name == null) {
                return;
            }
            DeviceModel deviceModel = new DeviceModel(ip, name);
            hashSet.add(deviceModel);
            this.listener.onRemoveDevice(hashSet);
            this.listener.onFoundDevice(deviceModel);
        }

        @Override
        public void serviceRemoved(ServiceEvent serviceEvent) {
            Log.v(BonjourDeviceScanner.this.TAG, "service removed ...." + serviceEvent.getInfo().getName());
            String name = serviceEvent.getInfo().getName();
            if (name != null) {
                name = name.trim();
            }
            String ip = null;
            if (serviceEvent.getInfo().getInetAddresses() != null && serviceEvent.getInfo().getInetAddresses().length > 0) {
                ip = serviceEvent.getInfo().getInetAddresses()[0].getHostAddress();
            }
            // Unlike serviceResolved, only the address is required here, so a removed device may
            // carry a null name.
            if (ip != null) {
                DeviceModel deviceModel = new DeviceModel(ip, name);
                // Writes into the scanner's removedDevices set, which is reported in bulk on the
                // stop message.
                this.devices.add(deviceModel);
            }
        }
    }

    public static BonjourDeviceScanner getInstance() {
        if (instance == null) {
            instance = new BonjourDeviceScanner();
        }
        return instance;
    }

    private BonjourDeviceScanner() {
        HandlerThread handlerThread = new HandlerThread("BonjourHandler");
        handlerThread.start();
        // Every ScanHandler message runs on this dedicated thread's looper.
        this.handler = new ScanHandler(handlerThread.getLooper());
        acquireMulticastLock();
    }

    private final class ScanHandler extends Handler {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == MSG_START_SCAN) {
                // Reset before the listener check, so removals left over from a previous scan are
                // never reported.
                BonjourDeviceScanner.this.removedDevices.clear();
                BonjourDeviceScanner.this.lastDevice = null;
                if (BonjourDeviceScanner.this.listener == null) {
                    return;
                }
                BonjourDeviceScanner.this.startScan();
            } else if (what == MSG_STOP_SCAN) {
                // Removals batched since the start message go out in one call, before JmDNS shuts
                // down.
                if (BonjourDeviceScanner.this.removedDevices.size() > 0) {
                    BonjourDeviceScanner.this.listener.onRemoveDevice(BonjourDeviceScanner.this.removedDevices);
                }
                BonjourDeviceScanner.this.stopScan();
            } else if (what == MSG_FOUND_DEVICE) {
                // Runs the blocking port probe on this thread; a null result means the host did
                // not answer, and nothing is reported.
                BonjourDeviceScanner.this.lastDevice = BonjourDeviceScanner.this.buildApModeDevice();
                if (BonjourDeviceScanner.this.lastDevice != null) {
                    BonjourDeviceScanner.this.listener.onFoundDevice(BonjourDeviceScanner.this.lastDevice);
                }
            }
        }
    }

    public void startSearch(IDeviceFound iDeviceFound) {
        // With no network, the call fails at once through onFoundDeviceFail with a string
        // resource.
        if (!NetworkTool.instance().isNetworkConnected()) {
            iDeviceFound.onFoundDeviceFail(MediaService.getAppContext().getResources().getString(R.string.wifistatus_text_title));
            Log.i(this.TAG, "network disconnect...");
        } else if (this.jmDNS != null) {
            Log.i(this.TAG, "mJmDNS running...");
        } else {
            // Dropping a queued start before sending a new one keeps at most one start pending;
            // the newest caller becomes the listener.
            if (this.handler.hasMessages(MSG_START_SCAN)) {
                this.handler.removeMessages(MSG_START_SCAN);
            }
            this.listener = iDeviceFound;
            this.handler.sendEmptyMessage(MSG_START_SCAN);
        }
    }

    /**
     * Connects and closes within timeoutMs; any exception, including a timeout or unknown host, counts
     * as not open.
     */
    private boolean isPortOpen(String host, int port, int timeoutMs) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.close();
            return true;
        } catch (Exception unused) {
            return false;
        }
    }
}
