// Stand-in for org.videolan.libvlc.MediaPlayer (the app's modified libVLC, whose players hand decoded
// audio frames to OnAudioFrameAvailableListener). It decodes nothing: the media file is taken as raw
// 16-bit 48 kHz stereo PCM, played out at its real pace on a background thread that hands the bytes
// to the frame listener. Events reach the EventListener on the main thread. No sound is played
// locally and no video is rendered.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;

        public final int type;
        /** The new time in ms for TimeChanged, 1 or 0 for SeekableChanged. */
        public final long arg1;

        Event(int type, long arg1) {
            this.type = type;
            this.arg1 = arg1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public boolean getSeekable() {
            return arg1 != 0;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public interface OnAudioFrameAvailableListener {
        void onAudioFrameAvailable(byte[] samples, int size);
    }

    /** 48000 frames a second, 2 channels of 2 bytes each. */
    private static final int BYTES_PER_MS = 192;
    /** 20 ms of sound per frame handed to the listener. */
    private static final int FRAME_BYTES = 20 * BYTES_PER_MS;
    /** Play time between two TimeChanged events. */
    private static final int TIME_STEP_MS = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener eventListener;
    private volatile OnAudioFrameAvailableListener frameListener;
    private File file;
    private long length;
    /** Bytes of the file played so far. */
    private long position;
    /** Whether SeekableChanged was posted since the media was set or stopped. */
    private boolean opened;
    /** The thread playing now, or null while not playing. */
    private Thread player;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setAudioFrameAvailableListener(OnAudioFrameAvailableListener listener) {
        frameListener = listener;
    }

    /** Stops what plays; play starts the new media from its beginning. */
    public void setMedia(Media media) {
        stopPlayer();
        synchronized (this) {
            file = new File(media.uri.getPath());
            length = file.length() / BYTES_PER_MS;
            position = 0;
            opened = false;
        }
        post(Event.MediaChanged, 0);
    }

    /** After the end was reached, plays again from the beginning. */
    public synchronized void play() {
        if (file == null || player != null) {
            return;
        }
        if (position >= file.length()) {
            position = 0;
        }
        final File playing = file;
        player = new Thread(new Runnable() {
            @Override
            public void run() {
                playOut(playing);
            }
        }, "MediaPlayer");
        player.start();
        post(Event.Playing, 0);
        if (!opened) {
            opened = true;
            post(Event.SeekableChanged, 1);
        }
    }

    public void pause() {
        if (stopPlayer()) {
            post(Event.Paused, 0);
        }
    }

    public void stop() {
        stopPlayer();
        synchronized (this) {
            position = 0;
            opened = false;
        }
        post(Event.Stopped, 0);
    }

    /** Stops playback; the listeners get nothing more, even events already posted. */
    public void release() {
        stopPlayer();
        eventListener = null;
        frameListener = null;
    }

    public synchronized boolean isPlaying() {
        return player != null;
    }

    public synchronized boolean isSeekable() {
        return file != null;
    }

    /** In ms. */
    public synchronized long getTime() {
        return position / BYTES_PER_MS;
    }

    /** In ms, from the file's size. */
    public synchronized long getLength() {
        return length;
    }

    /** In ms, clamped to the media. */
    public synchronized void setTime(long time) {
        position = Math.max(0, Math.min(time, length)) * BYTES_PER_MS;
    }

    /** Nothing is played locally, so there is no volume to set. */
    public void setVolume(int volume) {
    }

    /** Nothing is played locally, so there is no local audio to delay. */
    public void setAudioDelay(long delay) {
    }

    /**
     * Ends the playing thread, if any, and waits for it, so no frame is handed on after this
     * returns. Returns whether something was playing.
     */
    private boolean stopPlayer() {
        Thread stopped;
        synchronized (this) {
            stopped = player;
            player = null;
            notifyAll();
        }
        if (stopped == null) {
            return false;
        }
        try {
            stopped.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Runs on the playing thread: hands the file on frame by frame, each when the one before has
     * had its play time, and posts TimeChanged every TIME_STEP_MS of play.
     */
    private void playOut(File playing) {
        Thread self = Thread.currentThread();
        long start = System.nanoTime();
        long handed = 0;
        long lastPosted = -TIME_STEP_MS;
        try (RandomAccessFile in = new RandomAccessFile(playing, "r")) {
            while (true) {
                byte[] frame = new byte[FRAME_BYTES];
                int size;
                long time;
                synchronized (this) {
                    if (player != self) {
                        return;
                    }
                    in.seek(position);
                    size = in.read(frame);
                    if (size <= 0) {
                        player = null;
                        post(Event.EndReached, 0);
                        return;
                    }
                    position += size;
                    time = position / BYTES_PER_MS;
                }
                OnAudioFrameAvailableListener listener = frameListener;
                if (listener != null) {
                    listener.onAudioFrameAvailable(frame, size);
                }
                if (Math.abs(time - lastPosted) >= TIME_STEP_MS) {
                    lastPosted = time;
                    post(Event.TimeChanged, time);
                }
                handed += size;
                long waitMs = (start + handed * 1000000L / BYTES_PER_MS - System.nanoTime()) / 1000000L;
                synchronized (this) {
                    if (player != self) {
                        return;
                    }
                    if (waitMs > 0) {
                        wait(waitMs);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            synchronized (this) {
                if (player != self) {
                    return;
                }
                player = null;
            }
            post(Event.EncounteredError, 0);
        }
    }

    private void post(int type, long arg1) {
        final Event event = new Event(type, arg1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = eventListener;
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }

    /** The video output: keeps the callbacks and tells them when views are attached or detached. */
    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
