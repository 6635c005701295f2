package app.mirror.client;

import android.view.View;
import android.view.ViewGroup;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.TvMirrorClientManager;

/**
 * Keeps the device list dialog within two thirds of the screen height: once the list makes the
 * dialog taller than that, the list is given a fixed height and scrolls.
 */
public class LayoutChangeListener implements View.OnLayoutChangeListener {
    /**--------Func--------**/
    // 構造
    public LayoutChangeListener(TvMirrorClientManager manager, View dialogView){
        this.manager = manager;
        view = dialogView;
    }

    // レイアウト変更
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int maxHeight = TvMirrorClientManager.getActivity(manager).getResources().getDisplayMetrics().heightPixels * 2 / 3;
        int excess = (bottom - top) - maxHeight;
        if (excess > 0) {
            View list = view.findViewById(R.id.deviceList);
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = list.getHeight() - excess;
            list.setLayoutParams(params);
        }
    }

    /**--------Param--------**/
    public final TvMirrorClientManager manager;
    public final View view;
}
