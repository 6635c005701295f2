/*
 * Runnable that calls TvRemoteActivity.invokeUpdateVideoLayout for the given activity, on whatever
 * thread or handler runs it.
 */
package app.mirror.client;

import com.brinetix.tvmirrorclient.TvRemoteActivity;

public class RemoteUpdateTask implements Runnable {
    public final TvRemoteActivity activity;

    /** @param outer the enclosing TvRemoteActivity */
    public RemoteUpdateTask(TvRemoteActivity outer) {
        activity = outer;
    }

    @Override
    public void run() {
        TvRemoteActivity.invokeUpdateVideoLayout(activity);
    }
}
