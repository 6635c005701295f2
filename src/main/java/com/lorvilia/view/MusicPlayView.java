/*
 * Shows a music player screen backed by LibVLC: title, artist, album, a blurred cover background,
 * a spinning DiscView, a seek bar and control buttons. Call initData first to create the player,
 * show the first track and build its URI, then onStart to begin playback, then onStop to release
 * everything. While the overlay is visible a Handler message loop refreshes the time and seek bar
 * every 500 ms. Decoded audio frames go to an AudioStreamer when one was started and remote muting
 * is off, and the AudioListener callbacks attach or detach the frame listener. The track changes
 * on TimeChanged events near the end, to the next item or back to the start depending on the
 * repeat mode.
 */
package com.lorvilia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.AudioListener;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;
import com.peldazo.eshowmedia.tool.AlbumArtUtil;
import com.peldazo.eshowmedia.tool.DisplayUtil;
import com.peldazo.eshowmedia.tool.FastBlurUtil;
import com.lorvilia.AudioStreamer;
import com.lorvilia.db.MediaData;
import com.lorvilia.model.MusicModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class MusicPlayView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        Handler.Callback, MediaPlayer.EventListener, MediaPlayer.OnAudioFrameAvailableListener, AudioListener {
    private static final int MSG_PROGRESS = 0;
    private static final int MSG_SHOW_OVERLAY = 1;
    private static final int MSG_HIDE_OVERLAY = 2;
    /**
     * Package-visible; playNext, playPrevious and playIndex index into it and need at least one
     * item.
     */
    List<MusicModel> playlist;
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;
    private View overlayView;
    private String mediaUrl;
    /**
     * Set true in onStart, then follows the player's SeekableChanged events.
     */
    private boolean started;
    private View.OnLayoutChangeListener layoutListener = null;
    private Handler handler;
    private Context context;
    /**
     * Position in playlist; playNext and playPrevious wrap it around at both ends.
     */
    private int currentIndex;
    /**
     * Player volume, kept by adjustVolume to multiples of 10 between 0 and 150, starting at 80.
     */
    private int volume = 80;
    private TextView titleView;
    private TextView timeView;
    private TextView lengthView;
    private TextView artistView;
    private TextView albumView;
    private Bitmap coverBitmap;
    private SeekBar seekBar;
    private ImageButton lockButton;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private ImageButton playButton;
    private ImageButton repeatButton;
    private ImageView backgroundImage;
    private DiscView discView ;

    /**
     * True from onStart until onStop.
     */
    private boolean active = false;
    /**
     * When true, a track ending moves on to the next item; when false, the same track restarts.
     */
    private boolean repeatAll = true;
    private AudioStreamer audioStreamer;
    private boolean remoteMuted = false;
    private boolean audioReceived = false;

    public MusicPlayView(Context context) {
        this(context, null);
    }

    public MusicPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View v = LayoutInflater.from(context).inflate(R.layout.music_view, this);

        titleView = v.findViewById(R.id.tv_title);
        artistView = v.findViewById(R.id.music_Artist);
        albumView = v.findViewById(R.id.music_Album);
        timeView = v.findViewById(R.id.tv_time);
        lengthView = v.findViewById(R.id.tv_length);

        seekBar = v.findViewById(R.id.sb_video);
        seekBar.setOnSeekBarChangeListener(this);

        lockButton = v.findViewById(R.id.ib_lock);
        lockButton.setOnClickListener(this);

        backwardButton = v.findViewById(R.id.ib_backward);
        backwardButton.setOnClickListener(this);

        playButton = v.findViewById(R.id.ib_play);
        playButton.setOnClickListener(this);

        forwardButton = v.findViewById(R.id.ib_forward);
        forwardButton.setOnClickListener(this);

        repeatButton = v.findViewById(R.id.ib_repeat);
        repeatButton.setOnClickListener(this);
        
        discView = v.findViewById(R.id.discview);
        backgroundImage = v.findViewById(R.id.musicbgimage);
        overlayView = v.findViewById(R.id.ll_overlay);
    }

    /**
     * Must run before onStart: it creates the LibVLC instance and player that onStart and onStop
     * use, and the Handler that showOverlay and hideOverlay post to.
     */
    public void initData(MusicModel bean, int position) {
        currentIndex = position;
        libVlc = new LibVLC(context);
        mediaPlayer = new MediaPlayer(libVlc);
        coverBitmap = AlbumArtUtil.getAlbumArt(context, bean.getId(),bean.getAlbumId(),
                true, false);
        discView.setMusicCoverImage(coverBitmap);
        // blurCover dereferences the bitmap, so the album-art lookup must return a non-null image.
        backgroundImage.setImageBitmap(blurCover(coverBitmap));
        backgroundImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        titleView.setText(bean.getTitle());
        artistView.setText(bean.getArtist());
        albumView.setText(bean.getAlbum());

        handler = new Handler(this);
        MediaData.getInstance().getMusicList(new MusicListListener(this));
        mediaUrl = "file://" + Uri.encode(bean.getUrl(), "/");
    }

    @Override
    public void onAudioFrameAvailable(byte[] buffer, int size) {
        if (!audioReceived) {
            audioReceived = true;
        }
        // Frames are forwarded only when not muted and a streamer exists. A streamer exists only
        // if a session name was present at onStart, and only until onStop, which may null the
        // field on another thread: it is read once.
        AudioStreamer streamer = audioStreamer;
        if(!remoteMuted){
            if (streamer != null){
                streamer.write(buffer, size);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_play) {
            // The toggle follows the player's own state, not the icon or the DiscView's state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setBackgroundResource(R.drawable.nowplaying_play);
                if (audioStreamer != null) {
                    // Drops audio already queued for the receiver when playback pauses.
                    audioStreamer.clearBuffers();
                }
                discView.pause();
            } else {
                mediaPlayer.play();
               	discView.play();
                playButton.setBackgroundResource(R.drawable.nowplaying_pause);
            }
        } else if (v.getId() == R.id.ib_forward) {
            // playIndex starts playback, so the button switches to its pause icon.
            playNext();
            playButton.setBackgroundResource(R.drawable.nowplaying_pause);
        } else if (v.getId() == R.id.ib_backward) {
            playPrevious();
            playButton.setBackgroundResource(R.drawable.nowplaying_pause);
        } else if (v.getId() == R.id.ib_repeat) {
            // Flips between repeat-all and repeat-current, changing the icon to match.
            if (repeatAll) {
                repeatAll = false;
                repeatButton.setBackgroundResource(R.drawable.tool_repeat_current);
            } else {
                repeatAll = true;
                repeatButton.setBackgroundResource(R.drawable.tool_repeat_all);
            }
        }
    }
    
    public void setRemoteMute(boolean remoteMute){
    }

    @Override
    public void onMediaStop() {

        // Runs the inherited detach handling directly; it does not call onStop, so the player
        // stays allocated.
        MusicPlayView.this.onDetachedFromWindow();
    }

    /**
     * With three items, index 2 goes to 3 and wraps to 0.
     */
    private void playNext() {
        currentIndex++;
        if (currentIndex >= playlist.size()) {
            currentIndex = 0;
        }
        playIndex(currentIndex);
    }

    /**
     * With three items, index 0 goes to -1 and wraps to 2.
     */
    private void playPrevious() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = playlist.size() - 1;
        }
        playIndex(currentIndex);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is in milliseconds because updateProgress sets the seek bar's max to the track
        // length; its own setProgress calls have fromUser false and are skipped here.
        if (fromUser && mediaPlayer.isSeekable()) {
            final long length = mediaPlayer.getLength();
            // With a 180000 ms track, a drag to 179000 is moved to 177000, so a seek lands at
            // least 3000 ms before the end, outside the 2000 ms window in which onEvent changes
            // track.
            if (progress + 3000 >= length) {
                progress = (int) (length - 3000);
            }
            mediaPlayer.setTime(progress);
            if (audioStreamer != null){
                // Audio queued from before the seek is dropped, and the streamer's skip budget
                // starts again.
                audioStreamer.clearBuffers();
                audioStreamer.resetSkipBudget();
            }
            updateProgress();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Requires initData to have run; the media is built from the URI prepared there.
     */
    public void onStart() {
        started = true;
        final Media media = new Media(libVlc, Uri.parse(mediaUrl));
        mediaPlayer.setMedia(media);
        // setMedia keeps its own reference to the media, so the local one is released at once.
        media.release();
        mediaPlayer.play();
        discView.play();

        mediaPlayer.setEventListener(this);
        showOverlay();
        // A streamer is created only when a session name exists; it sends to that name on port
        // 39999.
        if (VideoEncoderProxy.getInstance().getSessionName() != null) {
            audioStreamer = new AudioStreamer(this.context);
            audioStreamer.setTarget(VideoEncoderProxy.getInstance().getSessionName(), 39999);
            audioStreamer.start();
        }
        active = true;
        remoteMuted = false;
        // Listens for the receiver's audio commands until onStop, which removes every listener.
        SenderConst.addAudio(this);
        // The frame listener is attached last, after audioStreamer and remoteMuted are set.
        mediaPlayer.setAudioFrameAvailableListener(this);
    }

    @Override
    public void onStartAudio() {
        // On the receiver's request to resume audio, reattaching the listener lets frames reach
        // the streamer again.
        setRemoteMute(false);
        mediaPlayer.setAudioFrameAvailableListener(this);
    }

    /**
     * The player is stopped and its frame listener removed before the streamer stops, and the
     * player is released before the LibVLC instance; afterwards a new initData is needed to play
     * again.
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
            layoutListener = null;
        }
        hideOverlay();
        mediaPlayer.release();
        libVlc.release();
        active = false;
        SenderConst.removeAudio();
    }

    @Override
    public void onStopAudio() {
        // Detaching the frame listener stops frames from reaching the streamer.
        setRemoteMute(true);
        mediaPlayer.setAudioFrameAvailableListener(null);
    }

    protected void playIndex(int position) {
       	// The needle lifts before the new media starts and is lowered again by discView.play
       	// below.
       	discView.pause();
        hideOverlay();
        if (position >= playlist.size()) {
            playlist.size();
        }
        // A negative position is clamped to 0.
        if (position < 0) {
            position = 0;
        }
        MusicModel bean = playlist.get(position);
        // On a null entry it returns with the overlay hidden and the disc paused.
        if (bean == null) {
            return;
        }
        Media media = new Media(libVlc, Uri.parse("file://" + Uri.encode(bean.getUrl(), "/")));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
        discView.play();
        coverBitmap = AlbumArtUtil.getAlbumArt(context, bean.getId(),bean.getAlbumId(),
                true, false);
        // The cover is set after discView.play, so isPlaying is true and the new cover animator
        // starts spinning from 0° at once.
        discView.setMusicCoverImage(coverBitmap);
        backgroundImage.setImageBitmap(blurCover(coverBitmap));
        backgroundImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        titleView.setText(bean.getTitle());
        artistView.setText(bean.getArtist());
        albumView.setText(bean.getAlbum());
        showOverlay();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.EndReached:
                break;
            case MediaPlayer.Event.TimeChanged:
            	// EndReached is ignored; the track changes here instead, once the time is within
            	// 2000 ms of a known (positive) length. With repeatAll the next item plays,
            	// wrapping to 0. Otherwise the same track restarts at 0.
            	if (mediaPlayer.getLength() > 0 && mediaPlayer.getLength() - event.arg1 <= 2000){
                    // Example: with a 200000 ms length, a time of 198500 is 1500 ms from the end,
                    // within the 2000 ms window, so the track changes.
                    if (repeatAll) {
                        playNext();
                    }else {
                    	 mediaPlayer.setTime(0);
                    }
            	}
                break;
            case MediaPlayer.Event.SeekableChanged:
                // started mirrors whether the current media can be seeked.
                started = event.getSeekable();
                break;
        }
    }

    private void hideOverlay() {
        overlayView.setVisibility(GONE);
        // Removing MSG_PROGRESS stops the refresh loop in handleMessage.
        handler.removeMessages(MSG_PROGRESS);
    }

    private void showOverlay() {
        overlayView.setVisibility(VISIBLE);
        // Starts the refresh loop, and drops any pending hide request so the overlay stays
        // visible.
        handler.sendEmptyMessage(MSG_PROGRESS);
        handler.removeMessages(MSG_HIDE_OVERLAY);
    }

    public void adjustVolume(int keyCode) {

        // Example: from 80, seven VOLUME_DOWN presses reach 10 and then 0, where it stays;
        // VOLUME_UP from 140 reaches 150 and stays. Other key codes change nothing.
        int maxVolume = 150;
        int minVolume = 0;
        int volumeStep = 10;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volume > minVolume) {
                volume = volume - volumeStep;
            } else {
                volume = minVolume;
            }
            getMediaPlayer().setVolume(volume);

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volume < maxVolume) {
                volume = volume + volumeStep;
            } else {
                volume = maxVolume;
            }
            getMediaPlayer().setVolume(volume);
        }
    }
    
    public MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS:
                updateProgress();
                // Re-posts itself every 500 ms until hideOverlay removes it.
                handler.sendEmptyMessageDelayed(MSG_PROGRESS, 500);
                break;
            case MSG_SHOW_OVERLAY:
                showOverlay();
                break;
            case MSG_HIDE_OVERLAY:
                hideOverlay();
                break;
        }
        return false;
    }

    /**
     * Returns the current time in milliseconds, or 0 before the player exists.
     */
    private int updateProgress() {
        if (mediaPlayer == null) {
            return 0;
        }
        int time = (int) mediaPlayer.getTime();
        int length = (int) mediaPlayer.getLength();

        // Forward and back are hidden while the media cannot seek or its length is not yet known.
        boolean seekable = mediaPlayer.isSeekable() && length > 0;
        forwardButton.setVisibility(seekable ? View.VISIBLE : View.GONE);
        backwardButton.setVisibility(seekable ? View.VISIBLE : View.GONE);

        seekBar.setMax(length);
        seekBar.setProgress(time);

        // Times below 0 leave the last shown text in place.
        if (time >= 0) {
            timeView.setText(formatTime(time,false));
        }

        if (length >= 0) {
            lengthView.setText(formatTime(length,false));
        }
        return time;
    }

    /**
     * Converts milliseconds to "m:ss" or "h:mm:ss", or to the "1h02min" style when asText
     * is set. Example: 3725000 gives "1:02:05" and 65000 gives "1:05". Negative input gets a
     * leading "-".
     */
    private String formatTime(long lengthTime, boolean asText) {
        String timer;

        boolean negative = false;
        if (lengthTime < 0) {
            negative = true;
            lengthTime = -lengthTime;
        }

        int millis = (int) lengthTime % 1000;
        int seconds = (int) (lengthTime / 1000) % 60;
        int minutes = (int) ((lengthTime / (1000 * 60)) % 60);
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00"; in text form 45000 ms
        // gives "45s" and 3725000 ms gives "1h02min".
        int hours = (int) (lengthTime / (1000 * 60 * 60));

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("00");
        DecimalFormat df3 = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df3.applyPattern("000");
        if (asText) {
            if (hours > 0) {
                timer = ((negative) ? "-" : "") + hours + "h" + df.format(minutes) + "min";
            } else {
                if (minutes > 0) {
                    timer = ((negative) ? "-" : "") + minutes + "min";
                } else {
                    timer = ((negative) ? "-" : "") + seconds + "s";
                }
            }
        } else {
            if (hours > 0) {
                timer = ((negative) ? "-" : "") + hours + ":" + df.format(minutes) + ":" + df.format(seconds);
            } else {
                timer = ((negative) ? "-" : "") + minutes + ":" + df.format(seconds);
            }
        }
        return timer;
    }

    /**
     * 模糊化处理
     * @param mBitmapFrom
     * @return
     */
    private Bitmap blurCover(Bitmap mBitmapFrom){
    	// Crops the cover to the screen's aspect ratio around its centre: a 500×500 cover on a
    	// 1080×1920 screen keeps a 281 px wide strip starting at x = 109.
    	int  widthAfterCut = (int) ((float) (DisplayUtil.getScreenWidth(context)*1.0/DisplayUtil.getScreenHeight(context)*1.0)*mBitmapFrom.getHeight());
    	int overflowWidth =  mBitmapFrom.getWidth() - widthAfterCut;
    	int startX = (int) (overflowWidth/2.0);
    	Bitmap  bit = Bitmap.createBitmap(mBitmapFrom, startX, 0,widthAfterCut, mBitmapFrom.getHeight());
		// Shrinks to one fiftieth of the source size, 10×10 for a 500 px cover, before blurring
		// with radius 8; the source needs at least 50 px on each side, or the target size is 0.
		bit = Bitmap.createScaledBitmap(bit, mBitmapFrom.getWidth()/50, mBitmapFrom.getHeight()/50, false);
		bit = FastBlurUtil.doBlur(bit, 8, true);
		return bit;
    }
}
