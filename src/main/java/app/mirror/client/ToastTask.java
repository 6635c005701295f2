package app.mirror.client;

import android.content.Context;
import android.os.Handler;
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
        // Toast needs a Looper; the main thread's shows it, so this thread ends at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**--------Param--------**/
    public final TvMirrorClientManager manager;
    public final Context context;
    public final String message;
}
