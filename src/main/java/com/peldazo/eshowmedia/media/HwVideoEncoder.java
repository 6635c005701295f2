/*
 * Captures the device screen with a hardware H.264 encoder and streams the encoded frames to a
 * remote host, either directly or through forward error correction (FEC). handleScreenCapture must
 * run first: it stores the context, builds the FEC packer and packet sender, and obtains the media
 * projection. startCapture then sizes the picture, connects the sender and starts EncodeThread.
 * That thread configures the codec, mirrors the screen into its input surface through a virtual
 * display, and drains output buffers into handleOutputBuffer, which puts SPS/PPS before key frames
 * and passes data to sendFrame. stopCapture ends the loop, joins the thread, then releases the
 * display, codec, surface, projection and sender.
 */
package com.peldazo.eshowmedia.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.peldazo.eshowmedia.config.SenderConst;
import com.brinetix.fec.FecPacker;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HwVideoEncoder implements MediaController {

    /**
     * video in avc/H.264  format
     */
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * 30 fps
     */
    private static final int FRAME_RATE = 30;               // 30 fps
    private static final int I_FRAME_INTERVAL = 2;          // 2 seconds between I-frames
    /**
     * Timeout for each dequeueOutputBuffer poll, in microseconds; together with the 10 ms sleep on
     * INFO_TRY_AGAIN_LATER, an idle loop wakes about every 20 ms.
     */
    private static final int DEQUEUE_TIMEOUT_US = 10000; // 10ms
    /**
     * Passed as KEY_REPEAT_PREVIOUS_FRAME_AFTER, so the encoder repeats the last frame when the
     * screen yields no new frame for 1 s.
     */
    private static final int REPEAT_FRAME_US = 1000000; // 1s

    /**
     * Created on the first getInstance call and shared by every caller afterwards, including
     * VideoEncoderProxy.
     */
    private static HwVideoEncoder instance;
    private String tag = "ScreenRecorderHwImp";
    /**
     * receiver port
     */
    private int port;
    private String host;
    /**
     * Set by handleScreenCapture when dimensVideo is 1; selects the larger sizes in
     * calcRecordResolution and the higher bitrate in startCapture.
     */
    private boolean fullHd;
    /**
     * screen stream sender
     */
    private PacketSender streamSender;
    /**
     * Keeps startCapture from starting a second encode thread; volatile because EncodeThread
     * clears it when setup fails.
     */
    private volatile boolean streaming;
    /**
     * Obtained once in handleScreenCapture and kept across later calls until stopCapture stops it
     * and clears the field.
     */
    private MediaProjection mediaProjection;
    /**
     * for screen capture
     */
    private MediaProjectionManager projectionManager;
    private Context context;
    /**
     * for screen capture
     */
    private Intent projectionIntent;
    private Surface inputSurface;
    private Thread encodeThread;
    private VirtualDisplay virtualDisplay;

    /**
     * Created and started on EncodeThread, but stopped and released by stopCapture only after that
     * thread has been joined.
     */
    private MediaCodec codec;
    /**
     * H.264 data frame cache
     */
    private byte[] frameBuffer;
    /**
     * stream mode SPS data
     */
    private byte[] spsBytes = null;
    /**
     * stream mode PPS data
     */
    private byte[] ppsBytes = null;
    /**
     * codec config data
     */
    private byte[] configBytes = null;
    /**
     * Shared metadata record: dequeueOutputBuffer fills it in the encode loop, and
     * handleOutputBuffer reads its flags, offset and size for the same buffer index.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * use or not FEC
     */
    private boolean fecEnabled = false;

    /**
     * Set through setServerType. SERVER_LINUX turns on aspect-preserving scaling in
     * calcRecordResolution.
     */
    private int serverType = -1;
    /**
     * Chosen per session in startCapture and read when EncodeThread builds the MediaFormat.
     */
    private int bitrate;
    private int densityDpi;
    /**
     * Defaults until calcRecordResolution runs; startCapture, getWidth and getHeight each
     * recompute width and height.
     */
    private int width = 1920;
    private int height = 1080;
    /**
     * Loop condition of EncodeThread; set by stopCapture or by a setup failure, and volatile so
     * the encode thread sees the change.
     */
    private volatile boolean stopped = false;

    /**
     * Created by configureFec and destroyed by releaseFec; sendFrame uses it only when fecEnabled
     * is set.
     */
    private FecPacker fecPacker = null;

    /**
     * screen stream FPS
     */
    private long lastFpsTimeMs = 0;
    /**
     * screen stream FPS
     */
    private int frameCount = 0;

    public static HwVideoEncoder getInstance(){
        if(instance == null) {
            instance = new HwVideoEncoder();
        }
        return instance;
    }

    /**
     * Picks FEC parameters from SenderConst: the WLAN pair by default, or the AP pair when the
     * host string ends in ".1". A packer is created only if none exists. On a later call with a
     * different host, the new values are logged but the existing packer keeps its old parameters
     * until releaseFec clears it. FecDataListener is registered through the static
     * setOnDataUnitCallback.
     */
    private void configureFec() {
        int kVal = SenderConst.FEC_OVER_WLAN_K_VAL;
        int rVal = SenderConst.FEC_OVER_WLAN_R_VAL;
        if (host.endsWith(".1")) {
            kVal = SenderConst.FEC_OVER_AP_K_VAL;
            rVal = SenderConst.FEC_OVER_AP_R_VAL;
        }
        if ( null==fecPacker ) {
            fecPacker = new FecPacker(kVal, rVal);
            FecPacker.setOnDataUnitCallback(new FecDataListener());
        }
        Log.i(tag, "f parm:[" + kVal + " " + rVal + "]");
    }

    /**
     * Destroys the packer and clears the field, so the next configureFec builds a new one from the
     * current host.
     */
    private void releaseFec() {
        if ( null!=fecPacker ) {
            fecPacker.Destroy();
            fecPacker = null;
        }
    }

    /**
     * Counts every sendFrame call, including the SPS, PPS or config sends before key frames, and
     * logs a rate once at least 5000 ms have passed. The first call only sets the start time.
     * Example: 150 calls over 5000 ms log 150*1000.0/5000 = 30.0; the count then resets and a new
     * window starts.
     */
    private void updateFpsCounter() {
        frameCount++;
        if( 0==lastFpsTimeMs ) {
            lastFpsTimeMs = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        long elapsed = now - lastFpsTimeMs;

        if ( elapsed>=5000 ) { // each 5 sec
            lastFpsTimeMs = System.currentTimeMillis();
            Log.i(tag, "send " + frameCount + " frames in " + elapsed + " sec, FPS:" + (frameCount*1000.0/elapsed));
            frameCount = 0;
        }
    }

    /**
     * calculate screen resolution by land/portrait mode
     */
    private void calcRecordResolution() {
        // Picks a target size from orientation and fullHd: landscape 1920x1080 or 1280x720,
        // portrait 608x1080 or 406x720, and 1920x1080 for any other orientation value. For a Linux
        // server, or when FORCE_PROP_SCALE is set, a real display larger than the target in either
        // dimension is shrunk with its aspect ratio kept, then both sides are rounded down to a
        // multiple of 4. Needs context, which handleScreenCapture sets.
        Configuration configuration = context.getResources().getConfiguration();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        // Real metrics give the full physical size without subtracting system decoration areas, so
        // the ratio used below is that of the whole screen.
        display.getRealMetrics(metrics);

        int simulatedWidth = metrics.widthPixels;
        int simulatedHeight = metrics.heightPixels;

        int orientation = configuration.orientation;
        Log.d(tag, "calcRecordResolution: orientation=" + configuration.orientation);

        int mWidth = 1920;
        int mHeight = 1080;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWidth = fullHd ? 1920 : 1280;
            mHeight = fullHd ? 1080 : 720;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {//portrait
            mWidth = fullHd ? 608 : 406;
            mHeight = fullHd ? 1080 : 720;
        }
        // Outside the scaling branch the table values are used unchanged, so a portrait 406 width
        // stays 406.
        this.width = mWidth;
        this.height = mHeight;

        if (serverType == SenderConst.SERVER_LINUX || SenderConst.FORCE_PROP_SCALE) {
            //1.support receiver scale screen .
            if (simulatedWidth > mWidth || simulatedHeight > mHeight) {
                //2.simulated virtual screen resolution

                // 3.proportionate scale
                if (simulatedWidth > mWidth && simulatedHeight > mHeight) {
                    // Both dimensions are larger, find which one needs more scaling
                    float widthRatio = (float) simulatedWidth / mWidth;
                    float heightRatio = (float) simulatedHeight / mHeight;

                    // Example: landscape, not full HD (1280x720), real display 2400x1080:
                    // widthRatio 1.875 beats heightRatio 1.5, so mHeight = 1080*1280/2400 = 576
                    // and the result is 1280x576. Integer division truncates each result.
                    if (widthRatio >= heightRatio) {
                        // Width needs more scaling, base scale on width
                        mHeight = simulatedHeight * mWidth / simulatedWidth;
                    } else {
                        // Height needs more scaling, base scale on height
                        mWidth = simulatedWidth * mHeight / simulatedHeight;
                    }
                } else if (simulatedHeight > mHeight) {
                    //width < mWidth  && height > mHeight
                    mWidth = simulatedWidth * mHeight / simulatedHeight;
                } else if (simulatedWidth > mWidth) {
                    //width > mWidth && height < mHeight
                    mHeight = simulatedHeight * mWidth / simulatedWidth;
                }
            }
            // 4.align to a multiple of 4
            this.width = mWidth/4*4; // multiple of 4
            // Example: portrait, not full HD, display 1080x2400: the height ratio 3.33 exceeds the
            // width ratio 2.66, so width = 1080*720/2400 = 324, already a multiple of 4, giving
            // 324x720. An unscaled 406 here would become 404.
            this.height = mHeight/4*4; // multiple of 4
            Log.d(tag, "calcRecordResolution: mWidth=" + this.width + ", mHeight=" + this.height);
        }
    }

    /**
     * Logs the AVC encoder's supported width and height ranges and alignment, using a temporary
     * codec that is released afterwards; creation errors are only printed.
     */
    private void probeEncoderCapabilities() {
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaCodecInfo.CodecCapabilities cc = codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
            MediaCodecInfo.VideoCapabilities videoCaps = cc.getVideoCapabilities();
            Range<Integer> minWidthRange = videoCaps.getSupportedWidths();
            Range<Integer> minHeightRange = videoCaps.getSupportedHeights();

            Log.v(tag, "VideoCapabilities min:" + minWidthRange.getLower() + "x" + minHeightRange.getLower()
                    + " max:" + minWidthRange.getUpper() + "x" + minHeightRange.getUpper()
                    + " alignment:"+videoCaps.getWidthAlignment()+"x"+videoCaps.getHeightAlignment()
            );

            codec.release();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while streaming. It uses streamSender, which stopCapture clears, so after a
     * stop handleScreenCapture must run again before this. A host ending in ".1" gets a 10 ms
     * frame budget and 6 or 4.8 Mbps (full HD or not). Any other host gets 6 ms and 4 or 3.2 Mbps.
     * The codec itself is built on the new thread.
     */
    @Override
    public void startCapture() {
        if (!streaming) {
            Log.v(tag, "startStreaming  port ........" + getPort());
            streaming = true;
            stopped = false;
            int screenOrientation = context.getResources().getConfiguration().orientation;
            calcRecordResolution();
            Log.v(tag, "mIsFullHD:" + fullHd + ", orientation:" + screenOrientation + ", " + width + "x" + height);
            streamSender.connect(host, port);
            if (host.endsWith(".1")) {
                streamSender.setFrameTimeBudgetMillis(10);
                bitrate = fullHd ? 6_000_000 : 4_800_000;
            } else {
                streamSender.setFrameTimeBudgetMillis(6);
                bitrate = fullHd ? 4_000_000 : 3_200_000;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            densityDpi = metrics.densityDpi;

            // create h264 data receive cache { 1920 * 1080 * 1.5 }
            frameBuffer = new byte[1920 * 1080 * 3 / 2];

            encodeThread = new EncodeThread();
            // Priority 7 lies between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10).
            encodeThread.setPriority(7);
            encodeThread.start();
        }
    }

    @Override
    public String getSessionName() {
        return host;
    }

    @Override
    public int getWidth() {
        // Recomputed from the current orientation on every call, so after a rotation the value can
        // differ from the size the running encoder was configured with.
        calcRecordResolution();
        return width;
    }

    @Override
    public int getHeight() {
        calcRecordResolution();
        return height;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Order matters: the flags end the encode loop and the join waits for it, so the codec is not
     * stopped while the thread still dequeues from it. The virtual display is released before the
     * codec whose surface it feeds. Clearing mediaProjection and streamSender makes the next
     * handleScreenCapture create new ones. Clearing SPS, PPS and config bytes keeps a new session
     * from sending old parameter sets. Each release is null-checked.
     */
    @Override
    public void stopCapture() {
        Log.v(tag, "stopRecordVideo ........" + streaming);
        streaming = false;
        stopped = true;
        if (null != encodeThread) {
            Log.v(tag, "thread is release ......");
            try {
                encodeThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encodeThread = null;
        }
        if (null != virtualDisplay) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (null != codec) {
            try {
                // MediaCodec.stop throws IllegalStateException when the codec is not in an
                // executing state; release still follows.
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
        if (null != inputSurface) {
            inputSurface.release();
            inputSurface = null;
        }
        if (null != mediaProjection) {
            Log.v(tag, "mediaProjection release ......");
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (null != projectionManager) {
            projectionManager = null;
        }
        if (null != streamSender) {
            streamSender.close();
            streamSender = null;
        }
        releaseFec();
        frameBuffer = null;
        configBytes = null;
        spsBytes = null;
        ppsBytes = null;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setHostIp(String sessionName) {
        host = sessionName;
    }

    @Override
    public void setFecEnabled(boolean enabled) {
        Log.i(tag, "setFecFlag:" + enabled);
        fecEnabled = enabled;
    }

    @Override
    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    @Override
    public boolean handleScreenCapture(Context context, Intent projectionIntent, int dimensVideo) {
        // configureFec reads host, so setHostIp must come first. The dimensVideo argument only
        // sets fullHd (1 means full HD). Returns false if the
        // projection service is missing or getMediaProjection throws. An existing projection is
        // kept.
        Log.v(tag, "MediaEncoder startRecordVideo .......");
        this.context = context;
        this.projectionIntent = projectionIntent;
        configureFec();
        if (streamSender == null) {
            streamSender = new PacketSender();
        }
        // Reassigned on every call, even when an existing projection is kept below.
        this.projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            return false;
        }
        if (mediaProjection == null) {
            try {
                mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, projectionIntent);
                // Android 14 refuses capture until a callback is registered; the capture starts on a pool thread.
                mediaProjection.registerCallback(new MediaProjection.Callback() { }, new Handler(Looper.getMainLooper()));
            } catch (Exception e) {
                Log.e(tag, e.toString());
                return false;
            }
        }
        // Set only on success, since the early false returns leave the previous value; any value
        // other than 1 selects the smaller sizes and bitrates.
        fullHd = dimensVideo == 1;
        return true;
    }

    /**
     * for H.264 data arrived
     */
    private void handleOutputBuffer(int outputBufferId) {
        // Handles three cases by flag. A codec-config buffer is copied into configBytes and not
        // sent. A key frame is preceded by the parameter sets: from the output format if known,
        // otherwise configBytes. Other frames pass straight through, and empty buffers send
        // nothing. Data is copied into frameBuffer because the caller gives the buffer back to the
        // codec right after this returns.
        ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
        boolean isKeyFrame = false;

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
            configBytes = new byte[bufferInfo.size];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(configBytes, 0, bufferInfo.size);
            Log.v(tag, "sent BUFFER_FLAG_CODEC_CONFIG size:" + bufferInfo.size
                    + " bytes to host. frameType: ::"
                    + (int) outputBuffer.get(0) + " "
                    + (int) outputBuffer.get(1) + " "
                    + (int) outputBuffer.get(2) + " "
                    + (int) outputBuffer.get(3) + " "
                    + (int) outputBuffer.get(4) + " "
                    + (int) outputBuffer.get(5) + " mBufferInfo offset:" + bufferInfo.offset
            );
            Log.v(tag, "got BUFFER_FLAG_CODEC_CONFIG, size:" + configBytes.length);
            return;
        } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
            // get bytes, but put sps&pps before key frame
            Log.v(tag, "got BUFFER_FLAG_KEY_FRAME. size:" + bufferInfo.size);
            isKeyFrame = true;
            // spsBytes and ppsBytes are filled on INFO_OUTPUT_FORMAT_CHANGED in the encode loop;
            // configBytes comes from an earlier codec-config buffer.
            if (null != spsBytes && null != ppsBytes) {
                sendFrame(spsBytes, 0, spsBytes.length, true);
                sendFrame(ppsBytes, 0, ppsBytes.length, true);
            } else {
                sendFrame(configBytes, 0, configBytes.length, true);
            }
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
            Log.v(tag, "got BUFFER_FLAG_END_OF_STREAM");
        }

        // A zero-size buffer sends no frame data, even when the key-frame branch above has already
        // sent the parameter sets.
        if (bufferInfo.size == 0) {
            Log.v(tag, "info.size == 0, drop it.");
            outputBuffer = null;
        }
        if (null != outputBuffer) {
            // get output frame data
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(4);
            outputBuffer.get(frameBuffer, 0, bufferInfo.size);
            // send frame to host
            sendFrame(frameBuffer,0,bufferInfo.size,isKeyFrame);
        }
    }

    /**
     * The boolean marks key frames and is passed to the packer as 1 or 0; the direct path does not
     * use it. The FEC path takes no offset, and every caller here passes 0. Packets from the
     * packer reach the network through FecDataListener.
     */
    private void sendFrame(byte[] frameBuffer, int offset, int length, boolean repeatFrame) {
        if (fecEnabled) {
            fecPacker.nativeFecPackerWriteFrame(repeatFrame?1:0, frameBuffer, length);
        } else {
            streamSender.sendFrame(frameBuffer,offset,length);
        }
        updateFpsCounter();
    }

    /**
     * Builds the encoder on its own thread so startCapture returns at once, then drains output
     * until stopped is set.
     */
    class EncodeThread extends Thread {
        @Override
        public void run() {
            try {
                // COLOR_FormatSurface makes the codec take frames from its input surface rather
                // than from queued byte buffers.
                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_FRAME_US);
                Log.v(tag, "created video format: " + format);

                codec = MediaCodec.createEncoderByType(MIME_TYPE);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec requires createInputSurface after configure and before start, so
                // these steps keep this order.
                inputSurface = codec.createInputSurface();
                Log.v(tag, "created input surface: " + inputSurface);
                codec.start();
                // Create a virtual display that encodes into the input surface
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display",
                        width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        inputSurface, null, null);
            } catch (IOException e) {
                // An IOException while creating the codec clears both flags and ends the thread
                // with a RuntimeException. Other exceptions fall through to the null check below.
                stopped = true; // error, stop encode thread
                streaming = false;
                throw new RuntimeException(e);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(tag, "created virtual display: " + virtualDisplay);
            // If any setup step failed, virtualDisplay stays null and the loop never runs; streaming
            // is cleared so that the next startCapture sets up again.
            if (null == virtualDisplay) {
                stopped = true; // error, stop encode thread
                streaming = false;
            }
            while (!stopped) {
                // Negative return values are status codes; non-negative ones are output buffer
                // indices.
                int index = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    Log.v(tag, "output format changed. new format:" + newFormat.toString());
                    // get sps and pps, introduced in the encoder initiation
                    // check for the case while extended parameter change happens.
                    ByteBuffer sps = newFormat.getByteBuffer("csd-0");
                    ByteBuffer pps = newFormat.getByteBuffer("csd-1");
                    // For AVC, csd-0 and csd-1 carry the SPS and PPS; each is copied whole by
                    // capacity from position 0, for handleOutputBuffer to send before key frames.
                    spsBytes = new byte[sps.capacity()];
                    sps.position(0);
                    sps.get(spsBytes, 0, spsBytes.length);
                    ppsBytes = new byte[pps.capacity()];
                    pps.position(0);
                    pps.get(ppsBytes, 0, ppsBytes.length);
                    Log.v(tag, "output format changed. mSpsArray.length:" + spsBytes.length
                            + " mPpsArray.length:" + ppsBytes.length);

                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // encoder data not ready, wait for the next loop.
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                    }
                } else if (index >= 0) {
                    handleOutputBuffer(index);
                    // Returned only after handleOutputBuffer has copied the data out; false means
                    // the buffer is not rendered to a surface.
                    codec.releaseOutputBuffer(index, false);
                }
            }
        }
    }

    /**
     * send packet after FEC processing.
     */
    private class FecDataListener implements FecPacker.OnDataUnitCallback {
        /**
         * Called with each unit the packer produces; the null check drops units once stopCapture
         * has cleared the sender.
         */
        @Override
        public void onDataUnit(byte[] buf, int len) {
            if (null != streamSender) {
                streamSender.sendPacket(buf, len);
            }
        }
    }
}
