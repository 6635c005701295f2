/*
 * Saves the activity's current frame bitmap as a screenshot through ScreenshotSaver, under a file
 * name built from the current time.
 */
package app.mirror.client;

import android.graphics.Bitmap;

import com.brinetix.tvmirrorclient.TvRemoteActivity;

import app.mirror.client.util.ScreenshotSaver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotTask implements Runnable {
    public final TvRemoteActivity activity;

    /** @param outer the enclosing TvRemoteActivity */
    public ScreenshotTask(TvRemoteActivity outer) {
        activity = outer;
    }

    @Override
    public void run() {
        if (TvRemoteActivity.getFrameBitmap(activity) == null) return;

        Bitmap bmp = null;
        // The copy is made under the activity's lock, so it is a consistent snapshot; the save
        // then works on the copy outside the lock.
        synchronized (TvRemoteActivity.getLock(activity)) {
            bmp = TvRemoteActivity.getFrameBitmap(activity)
                    .copy(Bitmap.Config.ARGB_8888, true);
        }

        // The file name is "shot_yyyyMMdd_HHmmss".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fname = "shot_" + dateFormat.format(new Date());

        ScreenshotSaver.saveBitmap(activity, fname, bmp);

        // The copy belongs to this task alone, so it is recycled once it has been saved.
        bmp.recycle();
    }
}
