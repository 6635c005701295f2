/*
 * Builds the music list. It reads every row of MediaStore's external audio table in the default
 * sort order and keeps only rows flagged as music and larger than 512 KiB, each copied into a
 * MusicModel. The finished list goes to callback.onResult. The callback is never called if reading
 * is not allowed or the query returns no cursor.
 */
package com.lorvilia.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.service.MediaService;
import com.lorvilia.listener.IMediaData;
import com.lorvilia.model.MusicModel;

import java.util.ArrayList;
import java.util.List;

class MusicQueryTask  implements Runnable {
    final MediaData owner;
    /**
     * Raw type, so onResult takes the list without a generic check. owner is stored but not read
     * in run().
     */
    final IMediaData callback;

    MusicQueryTask(MediaData owner,IMediaData callback){
        this.owner=owner;
        this.callback=callback;
    }

    @Override
    public void run() {
        List<MusicModel> list = new ArrayList<MusicModel>();
        // This early return skips the callback as well, so the caller gets no result at all, not
        // even an empty list.
        if (!MediaParameter.getInstance().getAllowReadData()) {
            return;
        }

        ContentResolver resolver = MediaService.getAppContext().getContentResolver();
        // A null projection asks for all columns. The rest of the query uses defaults apart from
        // the sort order.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (cursor == null) {
            return;
        }

        // An empty table skips the loop, and the callback receives an empty list.
        if (cursor.moveToFirst()) {
            do {
                MusicModel modelTemp = new MusicModel();
                // 歌曲编号
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                // 歌曲标题
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                // 歌曲的专辑名：MediaStore.Audio.Media.ALBUM
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                // 歌曲时长
                long duration =  cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                // 歌曲文件大小
                long size =  cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                //歌曲文件的路径 ：MediaStore.Audio.Media.DATA
                String url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                //歌曲的歌手名： MediaStore.Audio.Media.ARTIST
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                //是否为音乐
                int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
                // 1024 * 512 = 524288 bytes. A 500000-byte song is left out even when IS_MUSIC is
                // nonzero.
                if (isMusic != 0 && size > 1024 * 512) {    //只把音乐加入列表
                    modelTemp.setId(id);
                    modelTemp.setTitle(title);
                    modelTemp.setArtist(artist);
                    modelTemp.setAlbum(album);
                    modelTemp.setAlbumId(albumId);
                    modelTemp.setDuration(duration);
                    modelTemp.setSize(size);
                    modelTemp.setUrl(url);
                    list.add(modelTemp);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the callback runs, so the callback works only with the
        // copied models.
        cursor.close();

        callback.onResult(list);
    }
}
