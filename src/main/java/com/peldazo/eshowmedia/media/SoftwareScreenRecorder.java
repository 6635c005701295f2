/*
 * Streams the device screen: a MediaProjection mirrors the display into a virtual display backed
 * by an ImageReader, and each RGBA frame is copied and handed to an X264CodecHelper encoder. Each
 * encoded frame is classified as key or not from its first NAL header, then either sent directly
 * through PacketSender or fed to a FecPacker whose output units go back out through the same
 * sender. The caller sets the host IP, then calls handleScreenCapture (context, projection,
 * packer, sender, resolution tier), then startCapture. stopCapture tears down all of these pieces.
 * The stopped flag is shared between callers and the image-handler thread.
 */
package com.peldazo.eshowmedia.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.peldazo.eshowmedia.config.SenderConst;
import com.brinetix.fec.FecPacker;

import java.nio.ByteBuffer;

public class SoftwareScreenRecorder implements MediaController {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static SoftwareScreenRecorder instance;

    private Context context = null;
    private String ipAddress;
    private int port;

    private ImageReader imageReader;
    private MediaProjection mediaProjection;
    private Intent projectionIntent;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private MediaProjectionManager projectionManager;
    private X264CodecHelper encoder;
    private Handler imageHandler;

    private static final int FULL_HD_HEIGHT = 1080;
    private static final int FULL_HD_LONG_SIDE = 1920;
    private static final int FULL_HD_SHORT_SIDE = 1080;

    private static final int HD_HEIGHT = 720;
    private static final int HD_LONG_SIDE = 1280;
    private static final int HD_SHORT_SIDE = 720;

    private static final int PORTRAIT_MID_WIDTH = 608;
    private static final int PORTRAIT_LOW_WIDTH = 406;

    /**
     * These start at 1920x1080, but calcRecordResolution overwrites them on every getWidth or
     * getHeight call.
     */
    private int width = FULL_HD_LONG_SIDE;
    private int height = FULL_HD_HEIGHT;
    /**
     * Set by handleScreenCapture from dimensVideo == 1. It picks both the resolution preset and
     * the bitrate pair.
     */
    private boolean fullHd;
    private int bitrate;
    private int densityDpi;

    private PacketSender packetSender;
    private HandlerThread imageThread;

    private static final int DEFAULT_FPS = 30;
    private boolean recording;
    /**
     * Read by ImageListener on the image thread. It is set true by stopCapture, and also when
     * virtual display creation returns null.
     */
    private boolean stopped = false;
    private String logTag = "ScreenRecorderSwImp";

    /**
     * Measured rate over 5-second windows by countFrame. ImageListener only throttles while this
     * is above 20.
     */
    private long fps = DEFAULT_FPS;

    //fec flags
    private boolean fecEnabled = false;
    /**
     * With the default of -1, the aspect-ratio branch in calcRecordResolution runs only when
     * SenderConst.FORCE_PROP_SCALE is set.
     */
    private int serverType = -1;

    /**
     * The reader holds a single image, so each frame must be closed before the next one can be
     * delivered.
     */
    private static final int MAX_IMAGES = 1;
    private FecPacker fecPacker = null;

    /**
     * ipAddress must already be set through setHostIp, since endsWith is called on it. An address
     * ending in ".1" takes the AP K/R pair, and any other address takes the WLAN pair.
     */
    private void initFec() {
        int k = SenderConst.FEC_OVER_WLAN_K_VAL;
        int r = SenderConst.FEC_OVER_WLAN_R_VAL;
        if (ipAddress.endsWith(".1")) {//connect ap
            k = SenderConst.FEC_OVER_AP_K_VAL;
            r = SenderConst.FEC_OVER_AP_R_VAL;
        }

        // An existing packer is kept, so new K/R values only apply after releaseFec has cleared
        // it.
        if (fecPacker == null) {
            fecPacker = new FecPacker(k, r);
            fecPacker.setOnDataUnitCallback(new FecDataCallback());
        }
    }

    /**
     * Nulling the field lets a later initFec build a fresh packer. A second call does nothing.
     */
    private void releaseFec() {
        if (fecPacker != null) {
            fecPacker.Destroy();
            fecPacker = null;
        }
    }

    private int frameCount = 0;
    private long fpsWindowStart = 0;

    /**
     * Runs once per sent frame. When the window reaches 5000 ms the rate is integer-divided, e.g.
     * 152 frames in 5020 ms gives 152*1000/5020 = 30, and the counter then restarts.
     */
    private void countFrame() {
        this.frameCount++;
        if (this.fpsWindowStart == 0) {
            this.fpsWindowStart = System.currentTimeMillis();
        }
        long current = System.currentTimeMillis();
        long diff = current - this.fpsWindowStart;
        if (diff >= 5000) { //每5 sec 统计一次
            this.fpsWindowStart = System.currentTimeMillis();
            this.fps = this.frameCount * 1000 / diff;
            Log.i(logTag, "send " + this.frameCount + " frames in " + diff + " sec, FPS:" + this.fps);
            this.frameCount = 0;
        }
    }

    /**
     * Orientation picks a preset: landscape gives 1920x1080 or 1280x720, portrait gives 608x1080
     * or 406x720, and any other orientation keeps 1920x1080. On a Linux server, or with forced
     * scaling, one side is then shrunk to follow the display's aspect ratio.
     */
    private void calcRecordResolution() {
        Configuration cf = context.getResources().getConfiguration();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics give the full panel size rather than the area left after system bars.
        wm.getDefaultDisplay().getRealMetrics(dm);
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        Log.d(logTag, "calcRecordResolution: orientation=" + cf.orientation);

        int realScreenWidth = FULL_HD_LONG_SIDE;
        int realScreenHeight = FULL_HD_HEIGHT;

        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            realScreenWidth = fullHd ? FULL_HD_LONG_SIDE : HD_LONG_SIDE;
            realScreenHeight = fullHd ? FULL_HD_SHORT_SIDE : HD_SHORT_SIDE;
        } else if (cf.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            realScreenWidth = fullHd ? PORTRAIT_MID_WIDTH : PORTRAIT_LOW_WIDTH;
            realScreenHeight = fullHd ? FULL_HD_SHORT_SIDE : HD_SHORT_SIDE;
        }

        this.width = realScreenWidth;
        this.height = realScreenHeight;

        // mode 12: keep the display's aspect ratio
        if (serverType == SenderConst.SERVER_LINUX || SenderConst.FORCE_PROP_SCALE) {
            if (displayWidth > realScreenWidth || displayHeight > realScreenHeight) {
                if (displayWidth > realScreenWidth && displayHeight > realScreenHeight) {
                    float cropWidthRate = (displayWidth * 1f) / realScreenWidth;
                    float cropHeightRate = (displayHeight * 1f) / realScreenHeight;
                    // The side that overflows more keeps its preset and the other side is scaled.
                    // Example: portrait full-HD on a 1080x2400 panel gives rates 1.78 and 2.22, so
                    // width = 1080*1080/2400 = 486, rounded to 484.
                    if (cropWidthRate >= cropHeightRate) {
                        realScreenHeight = displayHeight * realScreenWidth / displayWidth;
                    } else {
                        realScreenWidth = displayWidth * realScreenHeight / displayHeight;
                    }
                } else if (displayHeight > realScreenHeight) {
                    // Only the height overflows, so height stays at the preset and width follows
                    // the panel ratio.
                    realScreenWidth = displayWidth * realScreenHeight / displayHeight;
                } else if (displayWidth > realScreenWidth) {
                    // Example: landscape full-HD on a 2400x1080 panel gives height =
                    // 1080*1920/2400 = 864, so the output is 1920x864.
                    realScreenHeight = displayHeight * realScreenWidth / displayWidth;
                }

            }
            // Rounds both sides down to a multiple of 4. The 406 portrait preset becomes 404 here
            // even when no scaling happened.
            width = realScreenWidth / 4 * 4;
            height = realScreenHeight / 4 * 4;

            Log.d(logTag, "calcRecordResolution: mWidth=" + width + ", mHeight=" + height);
        }
    }

    /**
     * Both getters recompute from the current orientation and read context, so handleScreenCapture
     * must have run first.
     */
    @Override
    public int getWidth() {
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
     * recording is set before the projection check, so a call made without a projection still
     * leaves it true. Later calls then return at once until stopCapture resets it.
     */
    @Override
    public void startCapture() {
        if (recording) {
            return;
        }

        Log.v(logTag, "startStreaming  port ........" + getPort());
        recording = true;
        stopped = false;

        if (this.mediaProjection == null) {
            Log.e(logTag, "mProjectionMedia: " + this.virtualDisplay);
            return;
        }

        width = getWidth();
        height = getHeight();

        Log.d(logTag, "mIsFullHD " + fullHd + ", " + width + "*" + height);

        packetSender.connect(this.ipAddress, this.port);

        // AP links get 6 or 4.8 Mbps and other links 4 or 3.2 Mbps, with the choice inside each
        // pair made by fullHd.
        if (ipAddress.endsWith(".1")) {//connect ap
            bitrate = fullHd ? 6000000 : 4800000;
        } else {
            bitrate = fullHd ? 4000000 : 3200000;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;

        // The image listener runs on this dedicated thread, so frame copies and encoder writes
        // stay off the main thread. stopCapture quits and joins it.
        imageThread = new HandlerThread("image invoked thread");
        imageThread.start();

        imageHandler = new Handler(imageThread.getLooper());

        // The reader's size matches the virtual display, so each image is one full frame at the
        // computed resolution.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
        surface = imageReader.getSurface();
        imageReader.setOnImageAvailableListener(new ImageListener(), imageHandler);

        // The encoder is configured with the fixed 30 fps, not the measured rate.
        encoder = new X264CodecHelper(width, height, DEFAULT_FPS, bitrate);
        encoder.setFrameCallback(new EncodedFrameCallback());
        encoder.start();

        // AUTO_MIRROR makes the virtual display show the default display's contents. No display
        // callback is registered.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "ScreenRecoder-display", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null
        );

        Log.v(logTag, "created virtual display: " + virtualDisplay);

        // stopped makes the listener drop any image, while recording stays true.
        if (virtualDisplay == null) {
            stopped = true;
        }
    }

    /**
     * For each frame: acquire it, copy the whole first plane, pass it with its row stride to the
     * encoder, close the image, then sleep out the rest of a 33 ms budget. Because the reader
     * holds one image, this sleep also limits the capture rate.
     */
    class ImageListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            if (stopped) {
                return;
            }

            long ts = System.currentTimeMillis();
            Image image = imageReader.acquireNextImage();
            if (image == null) {
                return;
            }

            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length < 1) {
                return;
            }

            ByteBuffer buffer = planes[0].getBuffer();

            if (buffer == null) {
                return;
            }

            int rowStride = planes[0].getRowStride();

            int width = image.getWidth();
            int height = image.getHeight();

            // capacity() covers the whole buffer, including any padding past width*4 bytes per
            // row. This is why rowStride is passed on separately.
            byte[] pixelBuffer = new byte[buffer.capacity()];
            buffer.rewind();
            buffer.get(pixelBuffer);

            if (encoder != null) {
                encoder.writeFrame(pixelBuffer, rowStride, width, height);
            }
            // Closing frees the reader's only slot for the next image.
            image.close();
            long frameInterval = 33;//ms,for 30fps

            long currentTime = System.currentTimeMillis();
            long delay = frameInterval - (currentTime - ts);
            // DEFAULT_FPS*2/3 is 20 in integer math. Example: a frame handled in 12 ms sleeps 21
            // ms, but only while the measured fps is above 20.
            if (delay > 1 && fps > DEFAULT_FPS * 2 / 3) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getSessionName() {
        return this.ipAddress;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    /**
     * Each pointer is nulled after release. A new session therefore needs handleScreenCapture
     * again, which recreates the sender and the projection from a fresh consent intent.
     */
    @Override
    public void stopCapture() {
        Log.v(logTag, "stopRecordVideo ........" + recording);
        recording = false;
        stopped = true;

        // The image thread ends first, so no frame in hand meets a stopped encoder or a closed reader.
        if (imageThread != null) {
            Log.v(logTag, "thread is release ......");
            // quit followed by join waits for a listener call in progress, including its sleep, to
            // finish before the encoder stops.
            imageThread.quit();
            try {
                imageThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageThread = null;
        }

        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }

        if (packetSender != null) {
            packetSender.close();
            packetSender = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            Log.v(logTag, "mediaProjection release ......");
            // Stopping ends the capture session, so another projection needs a new consent result.
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (projectionManager != null) {
            projectionManager = null;
        }

        // This runs after the sender is closed, and FecDataCallback's null check drops any units
        // that arrive late.
        releaseFec();
    }

    @Override
    public void setHostIp(String hostIp) {
        this.ipAddress = hostIp;
    }

    /**
     * Chooses the path in sendFrame. The FEC path relies on the packer that initFec created.
     */
    @Override
    public void setFecEnabled(boolean flag) {
        Log.i(logTag, "setFecFlag:" + flag);
        this.fecEnabled = flag;
    }

    @Override
    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public static SoftwareScreenRecorder getInstance() {
        if (instance == null) {
            instance = new SoftwareScreenRecorder();
        }
        return instance;
    }

    /**
     * data is the result intent of the screen-capture consent activity and is replayed with
     * RESULT_OK. Returns false when the projection service is missing or getMediaProjection
     * throws. An existing projection is kept. A dimensVideo of 1 selects full HD, and any other
     * value selects the HD tier.
     */
    @Override
    public boolean handleScreenCapture(Context context, Intent data, int dimensVideo) {
        Log.v(logTag, "MediaEncoder startRecordVideo .......");

        this.context = context;
        this.projectionIntent = data;
        initFec();
        if (packetSender == null) {
            packetSender = new PacketSender();
        }
        projectionManager = (MediaProjectionManager) context
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (this.projectionManager == null) {
            return false;
        }

        if (mediaProjection == null) {
            try {
                mediaProjection = projectionManager.getMediaProjection(
                        Activity.RESULT_OK, this.projectionIntent);
                // Android 14 refuses capture until a callback is registered; the capture starts on a pool thread.
                mediaProjection.registerCallback(new MediaProjection.Callback() { }, new Handler(Looper.getMainLooper()));
            } catch (Exception e) {
                Log.e(logTag, e.toString());
                return false;
            }
        }

        this.fullHd = (dimensVideo == 1);

        return true;
    }

    /**
     * Reads the NAL type from the low 5 bits of the byte after a 4-byte or 3-byte start code.
     * Example: 00 00 00 01 65 gives 0x65 & 0x1f = 5 (IDR), and 67 gives 7 (SPS). Data with neither
     * start code keeps type 0 and is not a key frame.
     */
    class EncodedFrameCallback implements X264CodecHelper.FrameCallback {

        @Override
        public void onFrameEncoded(byte[] data, int packetSize) {
            //check out is keyframe
            //NAL start code is 00 00 00 01 or 00 00 01
            boolean isKeyFrame = true;
            int naluType = 0;//nal unit type
            if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
                naluType = data[4] & 0x1f; // 00011111
            } else if (data[0] == 0 && data[1] == 0 && data[2] == 1) {
                naluType = data[3] & 0x1f; // 00011111
            }

            isKeyFrame =
                    (
                            naluType == 8 // PPS
                                    || naluType == 7 // SPS
                                    || naluType == 5 // IDR
                    );

            sendFrame(data, 0, packetSize, isKeyFrame);
        }
    }

    /**
     * offset is used only on the direct path. The FEC path always reads from index 0 and passes
     * the key flag as 1 or 0. Frames are counted on both paths.
     */
    private void sendFrame(byte[] data,int offset, int packetSize, boolean isKeyFrame) {
        if (fecEnabled) {
            //Fec-packer,fec数据封包
            Log.v(logTag, "fec write byte: " + packetSize);
            fecPacker.nativeFecPackerWriteFrame(isKeyFrame ? 1 : 0, data, packetSize);
        } else {
            Log.v(logTag, "send pakcer byte: " + packetSize);
            packetSender.sendFrame(data, offset, packetSize);
        }

        countFrame();
    }

    //FecPacker发数据回来
    private class FecDataCallback implements FecPacker.OnDataUnitCallback {
        @Override
        public void onDataUnit(byte[] data, int size) {
            if (packetSender != null) {
                packetSender.sendPacket(data, size);
            }
        }
    }
}
