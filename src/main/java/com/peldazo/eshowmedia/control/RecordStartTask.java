/*
 * Executor task that begins a recording session. It saves the Intent and Context for later
 * restarts, gives the encoder its host IP, and sets up screen capture. It then connects the
 * CommandSender, sends the frame size and start-share commands, and takes a wake lock.
 */
package com.peldazo.eshowmedia.control;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;
import com.peldazo.eshowmedia.net.CommandSender;
import com.peldazo.eshowmedia.service.MediaService;

class RecordStartTask implements Runnable {
    final Context context;
    final Intent intent;
    final String hostIp;
    final RecordController recorder;

    RecordStartTask(RecordController recordController, Intent intent, Context context, String hostIp) {
        this.recorder = recordController;
        this.intent = intent;
        this.context = context;
        this.hostIp = hostIp;
    }

    @Override
    public void run() {
        // A start while already recording is ignored, so repeated calls do not open a second
        // session.
        if (this.recorder.isRecording()) {
            return;
        }
        // Saved before the setup attempt, so a restart can reuse them even if this setup fails.
        this.recorder.lastIntent = this.intent;
        this.recorder.context = this.context;
        VideoEncoderProxy.getInstance().setHostIp(this.hostIp);
        int dimensVideo = MediaParameter.getInstance().getDimensVideo();
        if (!VideoEncoderProxy.getInstance().handleScreenCapture(this.context, this.recorder.lastIntent, dimensVideo)) {
            // If setup fails, recording stays false and nothing is connected or sent.
            return;
        }
        this.recorder.setRecording(true);
        // Connects to the encoder's session name on the host-server port; the commands below go
        // over this connection.
        CommandSender.getInstance().connect(VideoEncoderProxy.getInstance().getSessionName(), SenderConst.HOSTSERVER_PORT);
        int width = VideoEncoderProxy.getInstance().getWidth();
        int height = VideoEncoderProxy.getInstance().getHeight();
        Log.v("IPTAG", "start record video width ....." + width + "......height....." + height);
        CommandSender.getInstance().sendSizeCommand(SenderConst.BJ_MSG_HOSTINFO, width, height);
        this.recorder.sendCommand(SenderConst.BJ_MSG_VSTART_SHARE);
        if (this.recorder.wakeLock != null) {
            return;
        }
        try {
            this.recorder.wakeLock = ((PowerManager) MediaService.getAppContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "eshowpro_");
            // Acquired with no timeout, so it is held until RecordStopTask releases it.
            this.recorder.wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
