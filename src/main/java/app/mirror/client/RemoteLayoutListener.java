/*
 * Global layout listener for TvRemoteActivity. It runs on each layout pass of the observed view
 * tree, which can happen many times, so invokeUpdateVideoLayout is called again on every pass,
 * followed by a read of the screen size.
 */
package app.mirror.client;

import android.view.ViewTreeObserver;

import com.brinetix.tvmirrorclient.TvRemoteActivity;

public class RemoteLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TvRemoteActivity activity;

    /** @param outer the enclosing TvRemoteActivity */
    public RemoteLayoutListener(TvRemoteActivity outer) {
        activity = outer;
    }

    @Override
    public void onGlobalLayout() {
        TvRemoteActivity.invokeUpdateVideoLayout(activity);
        TvRemoteActivity.getLogTag(activity);
        new StringBuilder().append("onGlobalLayout: ").append(TvRemoteActivity.getScreenSize(activity).width).append("x").append(TvRemoteActivity.getScreenSize(activity).height).toString();
    }
}
