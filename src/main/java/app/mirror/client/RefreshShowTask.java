/*
 * Runnable that RefreshClickListener posts with a 2000 ms delay; it finds the refresh icon in that
 * listener's dialog view and makes it visible again, undoing the GONE set on click.
 */
package app.mirror.client;

import android.view.View;

import com.brinetix.tvmirrorclient.R;

public class RefreshShowTask implements Runnable {
    /**--------Func--------**/
    // 構造
    public RefreshShowTask(RefreshClickListener clickListener){
        listener = clickListener;
    }

    // 実行
    @Override
    public void run() {
        // refresh復旧
        View refreshIcon = listener.view.findViewById(R.id.refresh);
        refreshIcon.setVisibility(View.VISIBLE);
    }

    /**--------Param--------**/
    public final RefreshClickListener listener;
}
