package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Surface;

import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.media.HwVideoEncoder;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Plays what Android hands the app when the user allows screen capture: the result intent with its
 * projection token, and the phone's hardware AVC encoder, whose output format carries SPS (csd-0)
 * and PPS (csd-1) and which passes each frame queued into it through as encoded.
 */
public final class ScreenCapture {
    public static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f, (byte) 0xda, 0x02};
    public static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};
    /** Set to have the encoder refuse its next configuration, as one refuses a size it can't encode. */
    public static volatile boolean refuseNextConfigure;

    private ScreenCapture() {
    }

    /** The capture screen's result intent; also installs the phone's AVC encoder. */
    public static Intent grant() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (refuseNextConfigure) {
                            refuseNextConfigure = false;
                            throw new IllegalArgumentException("unsupported size");
                        }
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        return new Intent().putExtras(extras);
    }

    /** Whether the app's hardware encoder runs and takes frames. */
    public static boolean encoding() {
        return ReflectionHelpers.getField(HwVideoEncoder.getInstance(), "virtualDisplay") != null;
    }

    /** The app's capture has stopped to its end: not recording, and its wake lock released. */
    public static boolean stopped() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return !RecordController.getInstance().isRecording() && (lock == null || !lock.isHeld());
    }

    /** What the screen's surface would do: one frame of type nalType and size bytes into the app's encoder. */
    public static void encodeFrame(int nalType, int size) {
        MediaCodec codec = ReflectionHelpers.getField(HwVideoEncoder.getInstance(), "codec");
        int index = codec.dequeueInputBuffer(1000000);
        ByteBuffer input = codec.getInputBuffer(index);
        byte[] frame = new byte[size];
        frame[3] = 1;
        frame[4] = (byte) (0x60 | nalType);
        input.put(frame);
        codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000,
                nalType == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /** A granted projection of the screen's video. */
    private static class Projection extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
