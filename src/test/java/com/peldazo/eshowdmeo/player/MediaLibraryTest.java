/*
 * Exercises the media library end to end under Robolectric, with FakeMediaStore registered as the
 * "media" authority so that the app's MediaStore queries read rows the tests insert. Each test
 * fills the store with addVideo or addSong, opens the library through MainActivity's buttons, and
 * then drives list clicks, player buttons and receiver commands. While mirroring, the song's
 * packets are read from a local UDP socket. Time-based checks advance the main looper's clock in
 * 50 ms steps alongside real sleeps or socket timeouts, because the player only moves on when that
 * clock moves. Shared singletons are reset in setUp and tearDown so that one test's state does not
 * reach the next.
 */
package com.peldazo.eshowdmeo.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvilia.db.MediaData;
import com.lorvilia.model.VideoModel;
import com.lorvilia.view.DiscView;
import com.lorvilia.view.MusicPlayView;
import com.lorvilia.view.VideoPlayView;
import com.peldazo.eshowdmeo.MainActivity;
import com.peldazo.eshowdmeo.R;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.media.VideoEncoderProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The media library: videos and songs listed from the MediaStore, a video played in
 * VlcVideoActivity, a song in MusicPlayView, and while mirroring the song's sound sent to the
 * receiver's UDP 39999. The libVLC stand-in plays each file as raw 48 kHz stereo PCM (192 bytes
 * a millisecond) at the pace of the app's clock, which Robolectric only moves when the main looper
 * is idled for a while: the waits below do so.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    private static final int AUDIO_PORT = 39999;
    /**
     * With 192 bytes a millisecond, 1,000,000 bytes last 5208 ms. Jingle's row of exactly 524,288
     * bytes is not listed, so a song must be larger than the floor to count.
     */
    private static final int SONG_BYTES = 1_000_000; // 5.2 s, over the library's 512 KB floor

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Every activity started through start(), kept in order so that tearDown can end them in
     * reverse.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private DatagramSocket receiver;
    /**
     * Registered under the "media" authority, which is the authority of the platform MediaStore
     * URIs, so the content resolver routes the app's queries and the test's inserts here.
     */
    private FakeMediaStore store;

    @Before
    public void setUp() {
        store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaData.mediaData = null; // its Handler binds to the looper of the test that makes it
        SenderConst.removeAudio();
        VideoEncoderProxy.getInstance().setHostIp(null); // not mirroring
    }

    @After
    public void tearDown() {
        // Runs backwards, so activities opened later (library, video) are torn down before the
        // MainActivity that launched them. Activities already destroyed are skipped, since driving
        // their lifecycle again would fail.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = controllers.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Clears the mirroring host again, because the mirroring tests set it on the process-wide
        // singleton.
        VideoEncoderProxy.getInstance().setHostIp(null);
        if (receiver != null) {
            receiver.close();
        }
    }

    @Test
    public void libraryListsMediaAndPlaysTappedVideoFullScreen() throws Exception {
        // 6 × 192,000 bytes is 6000 ms, which addVideo stores as the duration and the player shows
        // as "0:06".
        addVideo(1, "Holiday clip", pcm("clip.pcm", 6 * 192_000)); // 6 s
        addSong(1, "Blue song", pcm("blue.pcm", SONG_BYTES), 1, SONG_BYTES);
        addSong(2, "Alarm tone", null, 0, SONG_BYTES); // not music
        addSong(3, "Jingle", null, 1, 512 * 1024); // too small

        MediaLibraryActivity library = openLibrary();
        ListView list = library.findViewById(R.id.library_list);
        // Only the video and the one song with is_music 1 and a size above the floor appear, in
        // that order.
        assertEquals(Arrays.asList("Holiday clip", "Blue song"), items(list));

        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(library).getNextStartedActivity();
        VlcVideoActivity video = start(Robolectric.buildActivity(VlcVideoActivity.class, play));
        View view = video.findViewById(R.id.video_play_view);
        // Checks the decor view's fullscreen flag by masking out that single bit of the system UI
        // visibility.
        assertTrue((video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals("Holiday clip", text(view, R.id.tv_title));
        assertEquals("0:06", text(view, R.id.tv_length));
        // Waits until the playback clock has advanced at least one second but no more than three,
        // which shows that the video is playing in time.
        waitUntil("the video's time to run", () -> text(view, R.id.tv_time).matches("0:0[1-3]"));
    }

    @Test
    public void videosListedWhenTheThumbnailQueryGivesNoCursor() throws Exception {
        // With noThumbnails set, the thumbnail table query returns null instead of a cursor, while
        // the video query still answers.
        store.noThumbnails = true; // as a provider without the thumbnail table answers
        addVideo(1, "Holiday clip", pcm("clip.pcm", 192_000));
        assertEquals(Arrays.asList("Holiday clip"), items(openLibrary().findViewById(R.id.library_list)));
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp")
    public void squareWindowLetterboxesAWideVideoAndReceiverTeardownClosesIt() throws Exception {
        VideoModel model = new VideoModel();
        model.setPath(pcm("clip.pcm", 6 * 192_000).getPath());
        // Starts the player directly with a VideoModel in the "videoModel" extra, skipping the
        // library.
        VlcVideoActivity video = start(Robolectric.buildActivity(VlcVideoActivity.class,
                new Intent().putExtra("videoModel", model)));
        VideoPlayView view = video.findViewById(R.id.video_play_view);
        // as libVLC reports a 16:9 video
        view.onNewVideoLayout(view.getMediaPlayer().getVLCVout(), 1280, 720, 1280, 720, 1, 1);
        ViewGroup.LayoutParams frame = video.findViewById(R.id.video_surface_frame).getLayoutParams();
        assertEquals(360, frame.width);
        // In the 360 dp square, the 1280×720 frame keeps the full width. Its height is 360 × 720 /
        // 1280 = 202.5, truncated to 202.
        assertEquals(202, frame.height);

        // Delivered through the same handler as the receiver's commands. The teardown must finish
        // the video activity.
        audioCommand(SenderConst.MEDIA_TASK_DISPLAY_TEARDOWN);
        assertTrue(video.isFinishing());
    }

    @Test
    public void songTappedWhileMirroringSendsItsSoundToUdp39999() throws Exception {
        receiver = new DatagramSocket(AUDIO_PORT);
        VideoEncoderProxy.getInstance().setHostIp("127.0.0.1"); // mirroring to a receiver here
        // Uses counting bytes so that each received payload can be matched to its exact position
        // in the file.
        byte[] pcm = countingPcm(SONG_BYTES);
        addSong(1, "Blue song", write("blue.pcm", pcm), 1, pcm.length);

        MediaLibraryActivity library = openLibrary();
        shadowOf((ListView) library.findViewById(R.id.library_list)).performItemClick(0);
        MusicPlayView music = music(library);
        assertEquals("Blue song", text(music, R.id.tv_title));

        // the packets carry the song's bytes in order, as the receiver reads them
        int offset = -1;
        // Each packet is 1932 bytes: a 12-byte header and 1920 bytes of sound, which is 10 ms at
        // 192 bytes/ms. Header bytes 2–3 hold a big-endian sequence number starting at 0.
        for (int seq = 0; seq < 20; seq++) {
            byte[] p = receive(5000);
            assertEquals(1932, p.length);
            assertEquals(seq, ((p[2] & 0xFF) << 8) | (p[3] & 0xFF));
            if (offset < 0) {
                // Playback need not start at byte 0. The first payload's leading int is the index
                // written by countingPcm, and index × 4 gives its byte offset in the file. Later
                // packets must then follow on without gaps.
                offset = ByteBuffer.wrap(p).getInt(12) * 4;
            }
            int from = offset + seq * 1920;
            assertArrayEquals(Arrays.copyOfRange(pcm, from, from + 1920), Arrays.copyOfRange(p, 12, p.length));
        }

        library.onBackPressed();
        // Back removes the song's view from the content frame.
        assertNull(music(library));
    }

    @Test
    public void receiverAudioStopMutesTheSongAndAudioStartResumesIt() throws Exception {
        receiver = new DatagramSocket(AUDIO_PORT);
        VideoEncoderProxy.getInstance().setHostIp("127.0.0.1");
        addSong(1, "Blue song", write("blue.pcm", countingPcm(SONG_BYTES)), 1, SONG_BYTES);
        MediaLibraryActivity library = openLibrary();
        // Sent before any song exists. It must do nothing, and nothing may break.
        audioCommand(SenderConst.BJ_MSG_ASTART_SHARE); // no song yet: nothing to resume
        ListView list = library.findViewById(R.id.library_list);
        shadowOf(list).performItemClick(0);
        receive(5000);
        library.onBackPressed();
        // After back, the same item is opened again, so a second MusicPlayView exists and must
        // also obey the stop below.
        shadowOf(list).performItemClick(0); // a second song listens too
        receive(5000);

        audioCommand(SenderConst.BJ_MSG_ASTOP_SHARE);
        // Drains, in 300 ms windows, the packets sent before the stop took effect.
        while (receiveOrNull(300) != null) {
            // packets already queued before the stop
        }
        // A further 600 ms without a packet, with the app's clock running, shows that the stop
        // holds.
        assertNull("sound sent while the receiver stopped audio", receiveOrNull(600));

        audioCommand(SenderConst.BJ_MSG_ASTART_SHARE);
        assertEquals(1932, receive(5000).length);
    }

    @Test
    public void nextAndPreviousWrapAroundTheSongList() throws Exception {
        addSong(1, "Aria", pcm("a.pcm", 600_000), 1, 600_000);
        addSong(2, "Ballad", pcm("b.pcm", 700_000), 1, 700_000);
        addSong(3, "Chorus", pcm("c.pcm", 800_000), 1, 800_000);
        MediaLibraryActivity library = openLibrary();
        ListView list = library.findViewById(R.id.library_list);
        assertEquals(Arrays.asList("Aria", "Ballad", "Chorus"), items(list));
        // Starts with the last song (index 2), so the forward press below has to wrap to index 0.
        shadowOf(list).performItemClick(2);
        MusicPlayView music = music(library);
        DiscView disc = music.findViewById(R.id.discview);
        assertTrue(disc.isPlaying());
        // paused, so that no song ends on its own while the view's own song list arrives
        music.findViewById(R.id.ib_play).performClick();
        idle();
        assertFalse(disc.isPlaying());

        music.findViewById(R.id.ib_forward).performClick();
        assertTrue(disc.isPlaying()); // the next song turns the disc again
        assertEquals("Aria", text(music, R.id.tv_title));
        // 600,000 / 192 = 3125 ms, which shows that the player loaded Aria's file and not just its
        // title.
        assertEquals(600_000 / 192, music.getMediaPlayer().getLength()); // Aria's file plays
        // Going back from Aria at index 0 wraps to Chorus, and going back again gives Ballad,
        // whose length is 700,000 / 192 = 3645 ms after integer division.
        music.findViewById(R.id.ib_backward).performClick();
        assertEquals("Chorus", text(music, R.id.tv_title));
        music.findViewById(R.id.ib_backward).performClick();
        assertEquals("Ballad", text(music, R.id.tv_title));
        assertEquals(700_000 / 192, music.getMediaPlayer().getLength());
    }

    @Test
    public void seekStopsShortOfTheEndAndRepeatModeDecidesWhatPlaysNext() throws Exception {
        addSong(1, "Aria", pcm("a.pcm", SONG_BYTES), 1, SONG_BYTES);
        addSong(2, "Ballad", pcm("b.pcm", SONG_BYTES), 1, SONG_BYTES);
        MediaLibraryActivity library = openLibrary();
        shadowOf((ListView) library.findViewById(R.id.library_list)).performItemClick(0);
        MusicPlayView music = music(library);
        music.findViewById(R.id.ib_play).performClick(); // paused while the song list arrives
        idle();
        SeekBar seekBar = music.findViewById(R.id.sb_video);
        long length = music.getMediaPlayer().getLength();

        // a seek to the very end lands 3 s before it
        music.onProgressChanged(seekBar, (int) length, true);
        long time = music.getMediaPlayer().getTime();
        // For the 5208 ms song, the seek must land in [2208, 2708), which is about 3 s before the
        // end.
        assertTrue("seeked to " + time, time >= length - 3000 && time < length - 2500);

        // repeat current: near the end the same song starts again
        music.findViewById(R.id.ib_repeat).performClick();
        music.findViewById(R.id.ib_play).performClick();
        // Resumes close to the end, so the song reaches its end within the wait and must restart
        // from 0.
        waitUntil("the song to restart", () -> music.getMediaPlayer().getTime() < 1000);
        assertEquals("Aria", text(music, R.id.tv_title));

        // repeat all: near the end the next song plays
        music.findViewById(R.id.ib_repeat).performClick();
        music.onProgressChanged(seekBar, (int) length, true);
        waitUntil("the next song", () -> "Ballad".equals(text(music, R.id.tv_title)));
    }

    // --- helpers ---

    /** MainActivity's "media library" button, as the app opens the library. */
    private MediaLibraryActivity openLibrary() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        // Both buttons are pressed in this order before the media_project button starts the
        // library.
        main.findViewById(R.id.launcher_service).performClick();
        main.findViewById(R.id.media_project).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaLibraryActivity.class.getName(), intent.getComponent().getClassName());
        MediaLibraryActivity library = start(Robolectric.buildActivity(MediaLibraryActivity.class, intent));
        // Runs the queued main-looper work, which is where the library's store queries finish and
        // fill the list.
        idle(); // the MediaStore queries run
        return library;
    }

    /** The song's view over the list, or null. */
    private static MusicPlayView music(Activity library) {
        // The song view is added directly to android.R.id.content, over the list, so scanning that
        // frame's children finds it.
        ViewGroup content = library.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MusicPlayView) {
                return (MusicPlayView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** As the control channel posts the receiver's line "what 0 0". */
    private static void audioCommand(int what) {
        // Sends a message with arg1 and arg2 both 0 and no object, then idles the looper so the
        // handler has run before the caller checks anything.
        RecordController.getInstance().mediaHandler.obtainMessage(what, 0, 0, null).sendToTarget();
        idle();
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        // setup() takes the activity through create, start, post-create, resume and visible.
        return controller.setup().get();
    }

    private static List<String> items(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are plain title strings.
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for up to 10 s while the app's clock runs along with real time. */
    private static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The 10 s limit is in real time. Each round sleeps 50 ms and then moves the app's clock
        // by the same 50 ms, so both clocks advance together.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private byte[] receive(int timeoutMs) throws IOException {
        byte[] p = receiveOrNull(timeoutMs);
        if (p == null) {
            throw new AssertionError("no packet on UDP " + AUDIO_PORT);
        }
        return p;
    }

    /** The next packet on UDP 39999, or null; the app's clock runs meanwhile (the player plays by it). */
    private byte[] receiveOrNull(int timeoutMs) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        // The short 50 ms socket timeout lets the loop idle the looper between attempts. Without
        // this, the player's clock would stand still and no packet would come.
        receiver.setSoTimeout(50);
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            try {
                receiver.receive(p);
                // Copies only the received length out of the 4096-byte buffer.
                return Arrays.copyOf(p.getData(), p.getLength());
            } catch (SocketTimeoutException e) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
        return null;
    }

    /** Sound whose every 4 bytes hold their own index, so any slice tells where it came from. */
    private static byte[] countingPcm(int size) {
        ByteBuffer b = ByteBuffer.allocate(size);
        // ByteBuffer is big-endian by default, so index i sits at bytes 4i to 4i+3, and getInt on
        // a received payload reads it back. Any trailing size % 4 bytes stay zero.
        for (int i = 0; i < size / 4; i++) {
            b.putInt(i);
        }
        return b.array();
    }

    private File pcm(String name, int size) throws IOException {
        return write(name, countingPcm(size));
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private static void addVideo(long id, String name, File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media._ID, id);
        v.put(MediaStore.Video.Media.DATA, file.getPath());
        v.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        // Durations are derived as bytes / 192, matching the 192 bytes a millisecond at which the
        // player reads the files.
        v.put(MediaStore.Video.Media.DURATION, file.length() / 192);
        v.put(MediaStore.Video.Media.SIZE, file.length());
        v.put(MediaStore.Video.Media.WIDTH, 320);
        v.put(MediaStore.Video.Media.HEIGHT, 240);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * The size is passed separately from the file, so a row can claim a size that no file has, as
     * the Alarm tone and Jingle rows do.
     */
    private static void addSong(long id, String title, File file, int isMusic, long size) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media._ID, id);
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        v.put(MediaStore.Audio.Media.ARTIST, "Tester");
        v.put(MediaStore.Audio.Media.ALBUM, "Test album");
        v.put(MediaStore.Audio.Media.ALBUM_ID, id);
        v.put(MediaStore.Audio.Media.DURATION, size / 192);
        v.put(MediaStore.Audio.Media.SIZE, size);
        // Rows without a file get a made-up ringtone path, which is enough for rows the library
        // must leave out.
        v.put(MediaStore.Audio.Media.DATA, file == null ? "/sdcard/Ringtones/" + title : file.getPath());
        v.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static void insert(Uri uri, ContentValues v) {
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    /**
     * The device's MediaStore for the test: the audio, video and video-thumbnail tables in an
     * in-memory database, queried as the platform's provider is. It stores no album art.
     */
    public static class FakeMediaStore extends ContentProvider {
        private SQLiteDatabase db;
        /** Whether the thumbnail query answers no cursor at all. */
        boolean noThumbnails;

        @Override
        public boolean onCreate() {
            // Creating with a null path makes an in-memory SQLite database, which is gone once the
            // provider is released.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                    + " album TEXT, album_id INTEGER, duration INTEGER, _size INTEGER, _data TEXT, is_music INTEGER)");
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " duration INTEGER, _size INTEGER, width INTEGER, height INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER)");
            return true;
        }

        /** external/audio/media, external/video/media, external/video/thumbnails */
        private static String table(Uri uri) {
            List<String> s = uri.getPathSegments();
            // Path segment 1 names the audio or video table, and segment 2 tells video thumbnails
            // apart from video media.
            return "thumbnails".equals(s.get(2)) ? "thumbnails" : s.get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (noThumbnails && "thumbnails".equals(table(uri))) {
                return null;
            }
            // groupBy and having are not supported, so they are passed as null. Anything else the
            // caller gives is applied to the table as is.
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended. insertOrThrow throws on a duplicate
            // _id, because _id is the primary key.
            return Uri.withAppendedPath(uri, String.valueOf(db.insertOrThrow(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }
    }
}
