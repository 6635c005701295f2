/*
 * Process-wide holder that runs media queries as Runnables posted to its Handler and reports
 * results through IMediaData callbacks. The instance is created lazily on the first getInstance()
 * call.
 */
package com.lorvilia.db;

import android.os.Handler;

import com.lorvilia.listener.IMediaData;
import com.lorvilia.model.MusicModel;
import com.lorvilia.model.VideoModel;

import java.util.List;

public class MediaData {
    public static MediaData mediaData=null;
    /**
     * Handler() binds to the Looper of the thread that creates the instance. Queries and callbacks
     * run on that thread, and creating it on a thread without a Looper throws.
     */
    Handler handler=new Handler();
    private MediaData() {
    }

    //外部调用
    public static MediaData getInstance() {
        if (mediaData == null) mediaData = new MediaData();
        return mediaData;
    }

    //获取音乐列表
    public void getMusicList(IMediaData<List<MusicModel>> imediaData) {
        // Returns at once. The list arrives later, when the Handler runs the task.
        handler.post(new MusicQueryTask(this,imediaData));
    }

    //获取视频列表
    public void getVideoList(IMediaData<List<VideoModel>> imediaData) {
        handler.post(new VideoQueryTask(this,imediaData));
    }

}
