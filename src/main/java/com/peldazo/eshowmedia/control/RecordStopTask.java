/*
 * Executor task that ends a session: it clears the recording flag, sends the stop-share command,
 * stops capture, disconnects, and releases the wake lock.
 */
package com.peldazo.eshowmedia.control;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;
import com.peldazo.eshowmedia.net.CommandSender;

class RecordStopTask implements Runnable {
    final RecordController recorder;

    RecordStopTask(RecordController recordController) {
        this.recorder = recordController;
    }

    @Override
    public void run() {
        this.recorder.setRecording(false);
        // Sent before disconnect, while the command connection is still open.
        this.recorder.sendCommand(SenderConst.BJ_MSG_VSTOP_SHARE);
        VideoEncoderProxy.getInstance().stopCapture();
        CommandSender.getInstance().disconnect();
        if (this.recorder.wakeLock != null) {
            this.recorder.wakeLock.release();
            // Nulled so that the next start or restart creates a fresh wake lock.
            this.recorder.wakeLock = null;
        }
    }
}
