/*
 * Executor task that opens a JmDNS browse: it schedules the subnet probe for 1 s later, creates
 * JmDNS on the first usable local IPv4 address, registers a ServiceListenerImpl for the service
 * type, and schedules the stop message for 4 s later.
 */
package com.peldazo.eshowmedia.control;

import android.util.Log;

import java.net.InetAddress;

import javax.jmdns.JmDNS;

class JmdnsStartRunnable implements Runnable {
    final BonjourDeviceScanner owner;

    JmdnsStartRunnable(BonjourDeviceScanner bonjourDeviceScanner) {
        this.owner = bonjourDeviceScanner;
    }

    @Override
    public void run() {
        // Posted first, so the probe still runs when the browse below returns early.
        this.owner.handler.sendEmptyMessageDelayed(BonjourDeviceScanner.MSG_FOUND_DEVICE, 1000L);
        InetAddress localAddress = this.owner.findLocalAddress();
        if (localAddress == null) {
            return;
        }
        try {
            this.owner.jmDNS = JmDNS.create(localAddress, "search");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.owner.serviceListener = this.owner.new ServiceListenerImpl(this.owner.listener, this.owner.removedDevices);
        Log.v(this.owner.TAG, "Jmdns add listener .......");
        // If creation failed, jmDNS stays null and no stop message is posted, so startSearch
        // accepts a new search right away.
        if (this.owner.jmDNS == null || this.owner.serviceListener == null) {
            return;
        }
        this.owner.jmDNS.addServiceListener(this.owner.serviceType, this.owner.serviceListener);
        this.owner.handler.sendEmptyMessageDelayed(BonjourDeviceScanner.MSG_STOP_SCAN, 4000L);
    }
}
