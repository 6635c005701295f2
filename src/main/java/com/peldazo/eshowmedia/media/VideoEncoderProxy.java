/*
 * Forwards each MediaController method it overrides to one encoder, chosen when the singleton is
 * first built. It uses HwVideoEncoder's shared instance when SenderConst.USE_HWACC_ENCODER is set,
 * otherwise SoftwareScreenRecorder's. The choice stays fixed after that, because only the private
 * constructor assigns the encoder field.
 */
package com.peldazo.eshowmedia.media;

import android.content.Context;
import android.content.Intent;

import com.peldazo.eshowmedia.config.SenderConst;

public class VideoEncoderProxy implements MediaController {
    /**
     * Static, but assigned only by the private constructor, so it is fixed once getInstance has
     * first run.
     */
    private static MediaController encoder;
    private static VideoEncoderProxy instance;

    private VideoEncoderProxy() {
        if (SenderConst.USE_HWACC_ENCODER) {
            encoder = HwVideoEncoder.getInstance();
        } else {
            encoder = SoftwareScreenRecorder.getInstance();
        }
    }

    /**
     * Builds the proxy on the first call, which also fixes the encoder choice; later calls return
     * the same object.
     */
    public static VideoEncoderProxy getInstance() {
        if (instance == null) {
            instance = new VideoEncoderProxy();
        }
        return instance;
    }

    @Override
    public int getPort() {
        return encoder.getPort();
    }

    @Override
    public void setPort(int port) {
        encoder.setPort(port);
    }

    @Override
    public void startCapture() {
        encoder.startCapture();
    }

    @Override
    public String getSessionName() {
        return encoder.getSessionName();
    }

    @Override
    public int getWidth() {
        return encoder.getWidth();
    }

    @Override
    public int getHeight() {
        return encoder.getHeight();
    }

    @Override
    public void setHostIp(String sessionName) {
        encoder.setHostIp(sessionName);
    }

    @Override
    public void stopCapture() {
        encoder.stopCapture();
    }

    @Override
    public boolean handleScreenCapture(Context context, Intent projectionIntent, int dimensVideo) {
        // For the hardware encoder this must come before startCapture, since it stores the context
        // and projection that startCapture and the encode thread use.
        return encoder.handleScreenCapture(context, projectionIntent, dimensVideo);
    }

    @Override
    public void setFecEnabled(boolean enabled) {
        encoder.setFecEnabled(enabled);
    }

    @Override
    public void setServerType(int serverType) {
        encoder.setServerType(serverType);
    }
}
