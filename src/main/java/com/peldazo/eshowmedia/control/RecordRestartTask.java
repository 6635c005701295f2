/*
 * Executor task that restarts capture with the Intent and Context saved by an earlier
 * RecordStartTask. It stops capture, waits, sets up screen capture again, resends the frame size
 * and start-share commands over the existing CommandSender connection, and starts capture.
 */
package com.peldazo.eshowmedia.control;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;
import com.peldazo.eshowmedia.net.CommandSender;
import com.peldazo.eshowmedia.service.MediaService;

class RecordRestartTask implements Runnable {
    final RecordController recorder;

    RecordRestartTask(RecordController recordController) {
        this.recorder = recordController;
    }

    @Override
    public void run() {
        long waitMillis;
        VideoEncoderProxy.getInstance().stopCapture();
        // The wait is 500 ms with the software encoder, 500 ms with the hardware encoder when
        // WaitScreenRecorderToStop is set, and 10 ms otherwise.
        if (!SenderConst.USE_HWACC_ENCODER) {
            waitMillis = 500;
        } else if (SenderConst.WaitScreenRecorderToStop) {
            waitMillis = 500;
        } else {
            waitMillis = 10;
        }
        try {
            Thread.sleep(waitMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Marked as recording before setup and cleared if setup fails, so a failed restart leaves
        // recording false.
        this.recorder.setRecording(true);
        int dimensVideo = MediaParameter.getInstance().getDimensVideo();
        if (!VideoEncoderProxy.getInstance().handleScreenCapture(this.recorder.context, this.recorder.lastIntent, dimensVideo)) {
            this.recorder.setRecording(false);
            return;
        }
        // Width and height are read from the proxy only after handleScreenCapture succeeds, and
        // are sent before the start-share command.
        int width = VideoEncoderProxy.getInstance().getWidth();
        int height = VideoEncoderProxy.getInstance().getHeight();
        Log.v("IPTAG", "restart media record width ....." + width + ".......height....." + height);
        CommandSender.getInstance().sendSizeCommand(SenderConst.BJ_MSG_HOSTINFO, width, height);
        this.recorder.sendCommand(SenderConst.BJ_MSG_VSTART_SHARE);
        VideoEncoderProxy.getInstance().startCapture();
        // A wake lock already held from the start task is kept as it is.
        if (this.recorder.wakeLock != null) {
            return;
        }
        try {
            this.recorder.wakeLock = ((PowerManager) MediaService.getAppContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "eshowpro_");
            // Unlike the start task's lock, this one carries a timeout of 7,200,000 ms (two
            // hours), after which the system releases it.
            this.recorder.wakeLock.acquire(7200000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
