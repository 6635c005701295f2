package app.mirror.client;

import com.brinetix.tvmirrorclient.TvMirrorClientManager;

/**
 * Opens the pin code dialog for a TV that asks for one; run through runOnUiThread because it shows a
 * dialog.
 */
public class MirrorStartTask implements Runnable {
    /**--------Func--------**/
    // 構造
    public MirrorStartTask(DialogItemClickListener listener, String targetAddress){
        this.listener = listener;
        this.address = targetAddress;
    }

    // 実行
    @Override
    public void run() {
        TvMirrorClientManager.showPinCodeDialogFor(listener.manager, address);
    }

    /**--------Param--------**/
    public final DialogItemClickListener listener;
    public final String address;
}
