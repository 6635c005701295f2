package app.mirror.client;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.brinetix.tvmirrorclient.TvMirrorClientManager;

/**
 * Shows a toast from a thread that is not the UI thread.
 */
public class ToastTask implements Runnable {
    /**--------Func--------**/
    // 構造
    public ToastTask(TvMirrorClientManager manager, Context wContext, String wMessage){
        this.manager = manager;
        context = wContext;
        message = wMessage;
    }

    // 実行
    @Override
    public void run() {
        // Toast needs a Looper on the calling thread; prepare() throws if the thread already has
        // one, so never run this on the UI thread.
        Looper.prepare();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // Blocks here processing messages and does not return.
        Looper.loop();
    }

    /**--------Param--------**/
    public final TvMirrorClientManager manager;
    public final Context context;
    public final String message;
}
