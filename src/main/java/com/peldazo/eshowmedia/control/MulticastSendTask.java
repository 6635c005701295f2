/*
 * Sends the search JSON as a single datagram to the group address and port stored on the searcher,
 * then releases the searcher's multicast lock.
 */
package com.peldazo.eshowmedia.control;

import java.net.DatagramPacket;

class MulticastSendTask implements Runnable {
    final MulticastSearcher searcher;

    MulticastSendTask(MulticastSearcher multicastSearcher) {
        this.searcher = multicastSearcher;
    }

    @Override
    public void run() {
        try {
            byte[] bytes = this.searcher.buildSearchMessage().getBytes();
            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length);
            datagramPacket.setAddress(this.searcher.groupAddress);
            datagramPacket.setPort(this.searcher.port);
            this.searcher.socket.send(datagramPacket);
            // Reached only when send succeeds; the receive thread keeps reading from the same
            // socket afterwards.
            if (this.searcher.multicastLock != null) {
                this.searcher.multicastLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
