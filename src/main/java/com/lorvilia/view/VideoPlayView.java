/*
 * Plays a local video file through LibVLC under a title bar and control overlay, and sends the
 * player's decoded audio frames to an AudioStreamer aimed at the current encoder session. The
 * constructor inflates and wires the views. initData then creates the LibVLC instance and player,
 * onStart attaches the surfaces, starts playback and sets up listeners and the streamer, and
 * onStop tears all of it down. Geometry from onNewVideoLayout feeds adjustVideoSize, which sizes
 * the surfaces to the window. controlHandler runs a 500 ms progress refresh and a 3 s auto-hide,
 * and TimeChanged events restart playback near the end or when time stalls.
 */
package com.lorvilia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.AudioListener;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;
import com.lorvilia.AudioStreamer;
import com.lorvilia.model.VideoModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoPlayView extends FrameLayout implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, Handler.Callback, MediaPlayer.EventListener, MediaPlayer.OnAudioFrameAvailableListener, AudioListener {

    //声音
    private boolean audioMuted = false;
    private boolean audioStarted = false;
    /**
     * Message codes for controlHandler, dispatched in handleMessage; the progress message re-posts
     * itself every 500 ms and the hide message is posted 3 s after each showControls.
     */
    private static final int MSG_UPDATE_PROGRESS = 0;
    private static final int MSG_SHOW_CONTROLS = 1;
    private static final int MSG_HIDE_CONTROLS = 2;
    /**
     * Aspect modes are picked in adjustVideoSize from the window's width to height ratio on every
     * call, not set from outside.
     */
    private static final int ASPECT_BEST_FIT = 0;
    private static final int ASPECT_SQUARE = 1;
    private static final int ASPECT_DOUBLE = 2;
    private static final int ASPECT_16_9 = 3;
    private static final int ASPECT_4_3 = 4;
    private static final int ASPECT_FILL = 5;
    /**
     * Static, so the last computed mode is shared by every VideoPlayView instance.
     */
    private static int aspectMode;
    Handler uiHandler = new Handler();
    private Context context;
    private SeekBar seekBar;
    private ImageButton backwardButton;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton lockButton;
    private ImageButton sizeButton;
    private TextView titleText;
    private TextView extraText;
    private TextView timeText;
    private TextView lengthText;
    private View controlsOverlay;
    private View titleBar;
    /**
     * Created in initView with this view as its callback, so every message lands in handleMessage
     * on the looper of the thread that built the view.
     */
    private Handler controlHandler;
    /**
     * Non-null only from an onStart that found a session name until onStop; onAudioFrameAvailable
     * takes a local copy before use.
     */
    private AudioStreamer audioStreamer;
    private String mediaUrl;

    private SurfaceView videoSurface = null;
    private SurfaceView subtitlesSurface = null;
    private FrameLayout surfaceFrame = null;

    private OnLayoutChangeListener layoutListener = null;

    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Frame geometry from the last onNewVideoLayout with nonzero size; while width or height is 0,
     * adjustVideoSize lets the surfaces fill the frame.
     */
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;

    private int visibleHeight = 0;
    private int visibleWidth = 0;
    /**
     * Player volume stepped by adjustVolume within 0..150; the starting 80 is only pushed to the
     * player on the first volume key.
     */
    private int volume = 80;
    /**
     * Time of the last TimeChanged event, reset to 0 after each restart; onEvent compares against
     * it to spot stalled playback.
     */
    private long lastTime = 0;

    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Shows both bars, starts a progress refresh at once and re-arms the auto-hide, so each call
     * gives the controls another full 3 s.
     */
    private void showControls() {
        titleBar.setVisibility(View.VISIBLE);
        controlsOverlay.setVisibility(View.VISIBLE);
        controlHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        controlHandler.removeMessages(MSG_HIDE_CONTROLS);
        controlHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 3000);
    }

    private void hideControls() {
        titleBar.setVisibility(View.GONE);
        controlsOverlay.setVisibility(View.GONE);
        // Removing pending progress messages breaks the 500 ms refresh loop, so nothing updates
        // while hidden.
        controlHandler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    /**
     * Sizes the video frame and both surfaces to fit the window. It reads the decor view size,
     * passes it to the VLC output, orients it to the configuration, derives the video's display
     * ratio from the visible area and pixel aspect, picks a mode from the window ratio, shrinks
     * one side of the window box to that ratio, then grows the surfaces past the box by the
     * cropped margins. The context must be an Activity and initData must have created the player.
     */
    final void adjustVideoSize() {
        int sw = ((Activity) context).getWindow().getDecorView().getWidth();
        int sh = ((Activity) context).getWindow().getDecorView().getHeight();
        // Decor view not laid out yet (either side 0): nothing is sized.
        if (sw * sh == 0) {
            return;
        }
        /*
         *Set display size
         */
        mediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
        // Nothing known before the first usable onNewVideoLayout, so both surfaces and the frame
        // fill the parent.
        if (videoWidth * videoHeight == 0) {
            /*
             *Video size unknown: let the surfaces fill the frame
             */
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
            videoSurface.setLayoutParams(lp);
            subtitlesSurface.setLayoutParams(lp);
            lp = surfaceFrame.getLayoutParams();
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
            surfaceFrame.setLayoutParams(lp);
            return;
        }

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Makes the long side match the orientation: a 1080x1920 decor while the configuration
        // says landscape becomes sw 1920, sh 1080.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            int i = sw;
            sw = sh;
            sh = i;
        }

        double dw = sw, dh = sh;

        double ar, vw;
        // ar is the video's display aspect. Example: visible 720x576 with SAR 16:15 gives vw 768
        // and ar 768 / 576 = 1.333.
        if (sarDen == sarNum) {
            // square pixels
            vw = visibleWidth;
            ar = vw / visibleHeight;
        } else {
            // anamorphic
            vw = visibleWidth * (double) sarNum / sarDen;
            ar = vw / visibleHeight;
        }
        // arw is the window ratio and selects the mode: 1920x1080 gives 1.78 and 16:9, 1280x1024
        // gives 1.25 and 4:3, exactly 1, 2 or 5 pick square, double or fill, and ratios up to 1
        // other than 1 itself, or above 2 other than 5, fall to best fit.
        double arw = dw / dh;
        Log.v("IPTAG", "video play view dar ......." + arw);
        if (arw == 1.0) {
            aspectMode = ASPECT_SQUARE;
        } else if (arw > 1 && arw <= 1.5) {
            aspectMode = ASPECT_4_3;
        } else if (arw > 1.5 && arw < 2) {
            aspectMode = ASPECT_16_9;
        } else if (arw == 2) {
            aspectMode = ASPECT_DOUBLE;
        } else if (arw == 5) {
            aspectMode = ASPECT_FILL;
        } else {
            //Best-fit
            aspectMode = ASPECT_BEST_FIT;
        }
        switch (aspectMode) {
            case ASPECT_SQUARE:
                if (arw < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case ASPECT_4_3:
                // Forces 4:3 whatever the video: on 1280x1024 arw 1.25 < 1.333, so dh becomes 1280
                // / 1.333 = 960 and the box is 1280x960.
                ar = 4d / 3d;
                if (arw < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case ASPECT_16_9:
                // Forces 16:9: a 1600x1000 window (arw 1.6) gets dh = 1600 / 1.778 = 900, so a
                // 1600x900 box.
                ar = 16d / 9d;
                Log.v("IPTAG", "surface 16 _ 9 _  ...." + ar);
                if (arw < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case ASPECT_FILL:
                // Ignores the window and uses the video's own visible size, with vw already
                // widened by the pixel aspect.
                dh = visibleHeight;
                dw = vw;
                break;
            case ASPECT_DOUBLE:
                if (arw > 2) {
                    dw = dh * 2;
                    Log.v("IPTAG", "1 current dh ...." + dh + " ....and dw ....." + dw);
                } else {
                    dh = dw / 2;
                    Log.v("IPTAG", "2 current dh ...." + dh + " ....and dw ....." + dw);
                }
                break;
            case ASPECT_BEST_FIT:
            default:
                // Keeps the video ratio and shrinks the overflowing side: a 1080x1920 portrait
                // window (arw 0.5625) with ar 1.778 gets dh = 1080 / 1.778 = 607.5 while dw stays
                // 1080.
                if (arw < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
        }

        lp = videoSurface.getLayoutParams();
        // The surface covers the full coded frame, scaled so its visible part fills the box:
        // 1920x1088 coded with 1080 visible rows in a 1080-high box gives height ceil(1080 * 1088
        // / 1080) = 1088.
        lp.width = (int) Math.ceil(dw * videoWidth / visibleWidth);
        lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
        videoSurface.setLayoutParams(lp);
        subtitlesSurface.setLayoutParams(lp);


        lp = surfaceFrame.getLayoutParams();
        // The frame takes the box itself, rounded down, while the surfaces above also carry the
        // cropped margins.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(lp);

        videoSurface.invalidate();
        subtitlesSurface.invalidate();
    }

    /**
     * Steps the volume by 10 per key and leaves other key codes alone. From the starting 80 the
     * values stay on multiples of 10, so down stops at 0 and up stops at 150 exactly; needs the
     * player from initData.
     */
    public void adjustVolume(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volume > 0) {
                volume -= 10;
            } else {
                volume = 0;
            }
            getMediaPlayer().setVolume(volume);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volume < 150) {
                volume += 10;
            } else {
                volume = 150;
            }
            getMediaPlayer().setVolume(volume);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Returning false lets the Handler's own handleMessage run after this, which does nothing for
     * a plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                updateProgress();
                // Re-posts itself, so progress refreshes every 500 ms until hideControls removes
                // the pending message.
                controlHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
                break;
            case MSG_SHOW_CONTROLS:
                showControls();
                break;
            case MSG_HIDE_CONTROLS:
                hideControls();
                break;
        }
        return false;
    }

    /**
     * Must run after construction and before onStart, which uses the player, the LibVLC instance
     * and mediaUrl; each call makes a fresh LibVLC and player.
     */
    public void initData(VideoModel model) {
        libVlc = new LibVLC(context);
        mediaPlayer = new MediaPlayer(libVlc);
        mediaUrl = "file://" + Uri.encode(model.mPath, "/");
        titleText.setText(model.mTitle);
    }

    /**
     * Called from the constructor: finds the views of the inflated layout and makes this view the
     * listener for the seek bar and the five buttons.
     */
    public void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.video_view, this);
        surfaceFrame = view.findViewById(R.id.video_surface_frame);
        videoSurface = view.findViewById(R.id.video_surface);
        subtitlesSurface = view.findViewById(R.id.surface_subtitles);
        titleText = view.findViewById(R.id.tv_title);
        timeText = view.findViewById(R.id.tv_time);
        lengthText = view.findViewById(R.id.tv_length);
        seekBar = view.findViewById(R.id.sb_video);
        seekBar.setOnSeekBarChangeListener(this);
        lockButton = view.findViewById(R.id.ib_lock);
        lockButton.setOnClickListener(this);
        backwardButton = view.findViewById(R.id.ib_backward);
        backwardButton.setOnClickListener(this);
        playButton = view.findViewById(R.id.ib_play);
        playButton.setOnClickListener(this);
        forwardButton = view.findViewById(R.id.ib_forward);
        forwardButton.setOnClickListener(this);
        sizeButton = view.findViewById(R.id.ib_size);
        sizeButton.setOnClickListener(this);
        controlsOverlay = view.findViewById(R.id.ll_overlay);
        titleBar = view.findViewById(R.id.rl_title);
        controlHandler = new Handler(this);
        // Registers this view for the audio start and stop callbacks; onStop calls removeAudio.
        SenderConst.addAudio(this);
    }

    @Override
    public void onAudioFrameAvailable(byte[] samples, int size) {
        if (!audioStarted) {
            audioStarted = true;
        }
        // Frames are dropped while muted or when no streamer was created in onStart. The field is
        // read once, as onStop may null it on another thread.
        AudioStreamer streamer = audioStreamer;
        if (!audioMuted && streamer != null) {
            streamer.write(samples, size);
        }
    }

    /**
     * Handles play/pause and the 10 s jumps; the player from initData must exist.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ib_play) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setBackgroundResource(R.drawable.ic_play);
                if (audioStreamer != null) {
                    // Clears the streamer's buffers on pause, as onProgressChanged does after a
                    // seek.
                    audioStreamer.clearBuffers();
                }
            } else {
                mediaPlayer.play();
                playButton.setBackgroundResource(R.drawable.ic_pause);
            }
        } else if (id == R.id.ib_forward) {
            // A 10 s jump is capped at 3 s before the end.
            long time = mediaPlayer.getTime();
            long length = mediaPlayer.getLength();
            time += 10000;
            // Example: at 55 s of a 60 s video, 65000 >= 60000, so the jump lands at 57000.
            if (time >= length)
                time = length - (3 * 1000);
            mediaPlayer.setTime(time);
        } else if (id == R.id.ib_backward) {
            long time = mediaPlayer.getTime();
            time -= 10000;
            // Jumps that would pass the start clamp to 0.
            if (time < 0)
                time = 0;
            mediaPlayer.setTime(time);
        }

    }

    @Override
    public void onMediaStop() {
        // Finishes the player screen, whose onStop stops and releases the player, the streamer
        // and the layout listener.
        ((Activity) context).finish();
    }

    /**
     * Stores the new geometry and resizes at once; calls with zero width or height are ignored, so
     * the last known geometry stays.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.v("IPTAG", "onNewLayout mVideoWidth......." + width + "...mVideoHeight ...." + height + "......mVideoVisibleWidth ...." + visibleWidth + "....mVideoVisibleHeight ......" + visibleHeight + "......sarnum ....." + sarNum + ".......sarDen ........" + sarDen);
        if (width * height == 0)
            return;

        // store video size
        videoWidth = width;
        videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        adjustVideoSize();
        // libVLC takes the delay in microseconds, so this sets 1 s, and it is set again on every
        // layout change.
        mediaPlayer.setAudioDelay(1 * 1000 * 1000);
    }

    /**
     * Acts only on user drags on a seekable stream. Progress is in milliseconds because
     * updateProgress sets the bar's max to the length.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (mediaPlayer.isSeekable()) {
                long length = mediaPlayer.getLength();
                long time = progress;
                // Clamps to 3 s before the end: length 60000 and progress 58500 give 61500 >=
                // 60000, so the time becomes 57000.
                if (progress + 3 * 1000 >= length)
                    time = length - (3 * 1000);
                mediaPlayer.setTime(time);
                // Clears queued audio after the jump, then redraws the bar and time labels right
                // away.
                if (audioStreamer != null) {
                    audioStreamer.clearBuffers();
                }
                updateProgress();
            }

        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    /**
     * Needs initData first. Surfaces are set before attachViews, then the media is loaded and
     * played, then the layout listener, events, controls, streamer and audio frame listener are
     * set up.
     */
    public void onStart() {
        final IVLCVout vlcOut = mediaPlayer.getVLCVout();
        vlcOut.setVideoView(videoSurface);
        vlcOut.setSubtitlesView(subtitlesSurface);
        vlcOut.addCallback(this);
        vlcOut.attachViews(this);
        Media media = new Media(libVlc, Uri.parse(mediaUrl));
        mediaPlayer.setMedia(media);
        // The player keeps its own reference to the media, so this one is released right after
        // setMedia.
        media.release();

        mediaPlayer.play();
        if (layoutListener == null) {
            layoutListener = new LayoutChangeListener(this);
        }
        surfaceFrame.addOnLayoutChangeListener(layoutListener);
        mediaPlayer.setEventListener(this);
        showControls();

        // The streamer is created only when the encoder proxy has a session name, and it sends to
        // that name on port 39999; otherwise onAudioFrameAvailable drops the frames.
        String hostIp = VideoEncoderProxy.getInstance().getSessionName();
        if (hostIp != null) {
            audioStreamer = new AudioStreamer(context);
            audioStreamer.setTarget(VideoEncoderProxy.getInstance().getSessionName(), 39999);
            audioStreamer.start();
        }
        audioMuted = false;
        // Audio frames are requested last, after the streamer exists and the mute flag is cleared.
        mediaPlayer.setAudioFrameAvailableListener(this);
    }

    /**
     * Undoes onStopAudio: clears the mute flag and re-registers for audio frames.
     */
    @Override
    public void onStartAudio() {
        Log.v("IPTAG", "vidoe play view audio start .........");
        audioMuted = false;
        mediaPlayer.setAudioFrameAvailableListener(this);
    }

    /**
     * Tears down in order: playback stops before the views detach, the audio frame listener is
     * cleared before the streamer stops, and the player is released before its LibVLC instance.
     * Both are released, so initData must run again before the next onStart.
     */
    public void onStop() {
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.setAudioFrameAvailableListener(null);
        if (audioStreamer != null) {
            audioStreamer.stop();
            audioStreamer = null;
        }
        if (layoutListener != null) {
            surfaceFrame.removeOnLayoutChangeListener(layoutListener);
            layoutListener = null;
        }
        hideControls();
        mediaPlayer.release();
        libVlc.release();
        SenderConst.removeAudio();
    }

    @Override
    public void onStopAudio() {
        Log.v("IPTAG", "vidoe play view audio stop .........");
        // Mutes by flag and also unregisters, so frames stop reaching onAudioFrameAvailable.
        audioMuted = true;
        mediaPlayer.setAudioFrameAvailableListener(null);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.v("IPTAG", "onTouchEvent ......." + event.getAction());
        // Each press toggles the controls.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlsOverlay.getVisibility() != VISIBLE) {
                showControls();
            } else {
                hideControls();
            }
        }
        // Returning false from ACTION_DOWN means the rest of the gesture is not delivered to this
        // view.
        return false;
    }

    /**
     * Refreshes the seek bar and time labels from the player and returns the current time in ms,
     * or 0 when no player exists yet. The long times are cast to int, which holds up to about 24
     * days.
     */
    private int updateProgress() {
        if (mediaPlayer == null) {
            return 0;
        }
        int time = (int) mediaPlayer.getTime();
        int length = (int) mediaPlayer.getLength();
        //設置可否快進快退
        boolean seekable = mediaPlayer.isSeekable() && length > 0;
        // Seek buttons are hidden for non-seekable media or a length that is not yet positive.
        forwardButton.setVisibility(seekable ? VISIBLE : GONE);
        backwardButton.setVisibility(seekable ? VISIBLE : GONE);
        // The bar works in milliseconds, matching what onProgressChanged passes to setTime.
        seekBar.setMax(length);
        seekBar.setProgress(time);
        // Negative values are skipped, leaving the previous label text.
        if (time >= 0) {
            timeText.setText(formatTime(time, false));
        }
        if (length >= 0) {
            lengthText.setText(formatTime(length, false));
        }
        return time;
    }

    /**
     * Example: 3723456 ms gives "1:02:03" and 65000 gives "1:05". With asText the first gives
     * "1h02min". Negative times get a leading "-".
     */
    private String formatTime(long time, boolean asText) {
        long ms = time < 0 ? -time : time;
        int s = (int) (ms % 1000);
        ms /= 1000;
        int second = (int) (ms % 60);
        ms /= 60;
        int minute = (int) (ms % 60);
        ms /= 60;
        int hour = (int) ms;
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("00");
        DecimalFormat dfms = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        dfms.applyPattern("000");

        // After the three divisions ms holds whole hours, so ms > 0 picks the form with hours.
        return (time < 0 ? "-" : "") +
                (asText ? (ms > 0 ? hour + "h" + df.format(minute) + "min" : (minute > 0 ? minute + "min" : second + "s"))
                        : (ms > 0 ? hour + ":" + df.format(minute) + ":" + df.format(second) : minute + ":" + df.format(second)));
    }

    /**
     * Only TimeChanged has an effect, which loops playback.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.EndReached:
                break;
            case MediaPlayer.Event.Opening:
            case MediaPlayer.Event.Buffering:
                break;
            case MediaPlayer.Event.Playing:
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                break;
            case MediaPlayer.Event.TimeChanged:
                long time = event.getTimeChanged();
                long totalTime = mediaPlayer.getLength();
                // restart when close to a known (positive) end or when playback time stops advancing
                if ((totalTime <= 0 || totalTime - time > 2000) && (lastTime != time || lastTime == 0)) {
                    lastTime = time;
                } else {
                    // Example: length 60000 and a report at 58500 leave 1500 <= 2000, so playback
                    // returns to 0; a second report with the same nonzero time does the same.
                    mediaPlayer.setTime(0);
                    lastTime = 0;
                }
                break;
            case MediaPlayer.Event.MediaChanged:
                break;
            case MediaPlayer.Event.EncounteredError:
                break;
            default:
                break;
        }
    }
}
