/*
 * Handler bound to one MediaStoreActivity: a message whose what is 1 makes it call
 * MediaStoreActivity.initTabs on that activity, and every other message is passed to the base
 * class only.
 */
package app.mirror.client.upload;

import android.os.Handler;
import android.os.Message;

import com.brinetix.tvmirrorclient.httpfiles.MediaStoreActivity;

public class MediaStoreHandler extends Handler {
    // prepare
    public MediaStoreHandler(MediaStoreActivity mediaStoreActivity) {
        activity = mediaStoreActivity;
    }

    // handle
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (msg.what == 1) {
            MediaStoreActivity.initTabs(activity);
        }
    }

    // para
    public final MediaStoreActivity activity;
}
