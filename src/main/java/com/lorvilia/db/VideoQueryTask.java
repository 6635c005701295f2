/*
 * Builds the video list from MediaStore's external video table, limited to seven columns. For each
 * video it runs a second query on the thumbnails table by VIDEO_ID and takes the first thumbnail
 * path, if one exists. Each row becomes a VideoModel, and the list goes to callback.onResult. As
 * with music, a disallowed read or a null cursor returns without calling the callback.
 */
package com.lorvilia.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.service.MediaService;
import com.lorvilia.listener.IMediaData;
import com.lorvilia.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

class VideoQueryTask implements Runnable {

    final MediaData owner;
    final IMediaData callback;

     VideoQueryTask(MediaData owner,IMediaData callback){
        this.owner=owner;
        this.callback=callback;
     }

    @Override
    public void run(){
        List<VideoModel> list = new ArrayList<VideoModel>();
        if (!MediaParameter.getInstance().getAllowReadData()) {
            return;
        }
        //查询缩略图
        String[] thumbColumns = {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID,
        };
        // Columns read below with getColumnIndexOrThrow must appear here. Dropping one makes that
        // call throw IllegalArgumentException.
        String[] mediaColumns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
        };
        ContentResolver resolver = MediaService.getAppContext().getContentResolver();
        Cursor cursor=resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,mediaColumns, null,null, null);
        if(cursor==null) return;
        if (cursor.moveToFirst()) {
            do {
                VideoModel videoModel=new VideoModel();
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // The selection is built from the id, so video 42 gives video_id=42. One extra
                // query runs per video.
                Cursor thumbsCursor=resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,MediaStore.Video.Thumbnails.VIDEO_ID+"="+id, null, null);
                // With rows present, only the first thumbnail row is used.
                if(thumbsCursor!=null && thumbsCursor.getCount()!=0){
                    if(thumbsCursor.moveToFirst()){
                        String thumbPath = thumbsCursor.getString(thumbsCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        videoModel.setThumbPath(thumbPath);
                    }
                }else{
                    // With no thumbnail row, or no thumbnail cursor, the path stays null.
                    videoModel.setThumbPath(null);
                }

                String dataPath=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                int duration=cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long fileSize=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String title=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                int width=cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                int height=cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                videoModel.setPath(dataPath);
                videoModel.setDuration(duration);
                // These fields are set directly, while path and duration go through setters.
                videoModel.mFileSize=fileSize;
                videoModel.mTitle=title;
                videoModel.mW=width;
                videoModel.mH=height;
                list.add(videoModel);
                // The thumbnail cursor is closed on each pass so cursors do not pile up over a
                // long list.
                if(thumbsCursor!=null) thumbsCursor.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
        callback.onResult(list);
    }
}
