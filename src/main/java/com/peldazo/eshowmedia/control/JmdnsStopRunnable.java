/*
 * Executor task that ends a browse: it removes the listener, closes JmDNS, and nulls the field so
 * that startSearch accepts the next scan.
 */
package com.peldazo.eshowmedia.control;

import java.io.IOException;

class JmdnsStopRunnable implements Runnable {
    final BonjourDeviceScanner owner;

    JmdnsStopRunnable(BonjourDeviceScanner bonjourDeviceScanner) {
        this.owner = bonjourDeviceScanner;
    }

    @Override
    public void run() {
        if (this.owner.jmDNS != null) {
            if (this.owner.serviceListener != null) {
                this.owner.jmDNS.removeServiceListener(this.owner.serviceType, this.owner.serviceListener);
                this.owner.serviceListener = null;
            }
            try {
                this.owner.jmDNS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when close throws, so a failed close does not block later scans.
            this.owner.jmDNS = null;
        }
    }
}
