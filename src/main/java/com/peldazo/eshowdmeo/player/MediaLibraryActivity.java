/*
 * Holds videos and songs in two lists and shows their titles in one list view, videos first, so a
 * list position maps back to a model by comparing it with the video count. Both lists are filled
 * by asynchronous MediaData callbacks that switch to the UI thread, and each arrival rebuilds the
 * title list in place for the adapter. A song's player view is added over the content and held in
 * musicPlayView. stopMusic is the only place it is torn down, called on a new song pick, on back
 * and on onStop.
 */
package com.peldazo.eshowdmeo.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldazo.eshowdmeo.R;
import com.peldazo.eshowmedia.config.SenderConst;
import com.lorvilia.db.MediaData;
import com.lorvilia.listener.IMediaData;
import com.lorvilia.model.MusicModel;
import com.lorvilia.model.VideoModel;
import com.lorvilia.view.MusicPlayView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the local videos, then the local songs. A video opens VlcVideoActivity; a song plays in
 * a MusicPlayView of its own over the list until back is pressed or the screen is left (the view
 * listens for the receiver's audio commands from its start until it stops).
 */
public class MediaLibraryActivity extends Activity implements AdapterView.OnItemClickListener {

    private List<VideoModel> videos = new ArrayList<>();
    private List<MusicModel> songs = new ArrayList<>();
    /**
     * The adapter wraps this exact list, so showTitles clears and refills it rather than replacing
     * it.
     */
    private List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /** The view of the song playing, null when none plays. */
    private MusicPlayView musicPlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_library);
        setTitle(R.string.library_title);
        ListView listView = findViewById(R.id.library_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        MediaData.getInstance().getVideoList(new IMediaData<List<VideoModel>>() {
            @Override
            public void onResult(final List<VideoModel> list) {
                // Fields and the adapter are only touched on the UI thread, whatever thread the
                // callback comes on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the initial empty list. Either callback may come first, and
                        // showTitles always uses both current lists.
                        videos = list;
                        showTitles();
                    }
                });
            }
        });
        MediaData.getInstance().getMusicList(new IMediaData<List<MusicModel>>() {
            @Override
            public void onResult(final List<MusicModel> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        songs = list;
                        showTitles();
                    }
                });
            }
        });
        // Lets the Home key in VlcVideoActivity close this screen too.
        SenderConst.addActivity(this);
    }

    private void showTitles() {
        titles.clear();
        for (VideoModel video : videos) {
            titles.add(video.mTitle);
        }
        for (MusicModel song : songs) {
            titles.add(song.getTitle());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the video count are videos: with 3 videos and 2 songs, position 4 is
        // songs index 1.
        if (position < videos.size()) {
            Intent intent = new Intent(this, VlcVideoActivity.class);
            intent.putExtra("videoModel", videos.get(position));
            startActivity(intent);
        } else {
            int index = position - videos.size();
            // Any earlier song's view is stopped and removed first, so only one plays at a time.
            stopMusic();
            musicPlayView = new MusicPlayView(this);
            // Clickable so taps on the overlay don't reach the list beneath it.
            musicPlayView.setClickable(true);
            addContentView(musicPlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // index is the song's place in songs, not its list position. The view gets its song
            // before it is started.
            musicPlayView.initData(songs.get(index), index);
            musicPlayView.onStart();
        }
    }

    private void stopMusic() {
        if (musicPlayView != null) {
            musicPlayView.onStop();
            ((ViewGroup) musicPlayView.getParent()).removeView(musicPlayView);
            // Cleared so back and the volume keys go back to their normal handling.
            musicPlayView = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends playback, and the song doesn't resume on return.
        stopMusic();
    }

    @Override
    public void onBackPressed() {
        // With a song open, back only closes the player, and a second back leaves the screen.
        if (musicPlayView != null) {
            stopMusic();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to the player only while a song plays; returning true consumes them,
        // otherwise the default handling applies.
        if (musicPlayView != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            musicPlayView.adjustVolume(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
