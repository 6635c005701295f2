/*
 * Thread that calls scanAllFiles on the given MediaStoreActivity, so the scan runs off the thread
 * that starts it.
 */
package app.mirror.client.upload;

import com.brinetix.tvmirrorclient.httpfiles.MediaStoreActivity;

public class MediaStoreRefreshThread extends Thread {
    /**--------Func--------**/
    // 構造
    public MediaStoreRefreshThread(MediaStoreActivity activity){
        this.activity = activity;
    }

    // 実行
    @Override
    public void run() {
        super.run();

        activity.scanAllFiles();
    }

    /**--------Param--------**/
    public final MediaStoreActivity activity;
}
