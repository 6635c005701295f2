package app.mirror.client;

import android.widget.Toast;

import com.brinetix.tvmirrorclient.TvRemoteActivity;

/**
 * Shows a short toast. It must run on a thread with a Looper, usually the main thread, because
 * Toast.makeText requires one.
 */
public class ToastRunnable implements Runnable {
    public final TvRemoteActivity activity;
    /** message text to display in the toast */
    public final String message;

    /** @param outer the enclosing TvRemoteActivity @param msg message text */
    public ToastRunnable(TvRemoteActivity outer, String msg) {
        activity = outer;
        message = msg;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
