/*
 * Idle callback for TvRemoteActivity's message queue that calls invokeConnectServices; returning
 * false removes it from the queue after its first idle pass.
 */
package app.mirror.client;

import android.os.MessageQueue;

import com.brinetix.tvmirrorclient.TvRemoteActivity;

public class RemoteIdleHandler implements MessageQueue.IdleHandler {
    public final TvRemoteActivity activity;

    /** @param outer the enclosing TvRemoteActivity */
    public RemoteIdleHandler(TvRemoteActivity outer) {
        activity = outer;
    }

    @Override
    public boolean queueIdle() {
        TvRemoteActivity.invokeConnectServices(activity);
        return false;
    }
}
