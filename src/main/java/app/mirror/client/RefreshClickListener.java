/*
 * Handles the refresh button of the device dialog: it empties DeviceRegistry and the shown list,
 * hides the refresh icon and posts a RefreshShowTask on the dialog view to show it again after
 * 2000 ms, then starts a new BroadcastSearchThread on MirrorConstants.controlPort to search again.
 */
package app.mirror.client;

import android.view.View;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.TvMirrorClientManager;

public class RefreshClickListener implements View.OnClickListener {
    /**--------Func--------**/
    // 構造
    public RefreshClickListener(TvMirrorClientManager manager, View dialogView){
        // 追加
        this.manager = manager;
        // Dialog root view, kept so RefreshShowTask can find the icon later; it differs from the
        // clicked view passed to onClick.
        view = dialogView;
    }

    // クリックイベント
    @Override
    public void onClick(View view) {
        // 既存をClear
        DeviceRegistry.clearDevices();
        // Notifying right after clearing shows an empty list before new search results arrive.
        manager.deviceAdapter.notifyDataSetChanged();

        // refreshアイコン非表示
        View refreshIcon = this.view.findViewById(R.id.refresh);
        // While GONE the icon cannot be tapped, so no second search starts from it until
        // RefreshShowTask restores it.
        refreshIcon.setVisibility(View.GONE);

        // refreshアイコン再表示-2sec
        this.view.postDelayed(new RefreshShowTask(this), 2000L);

        // ブロードキャストを広げる
        manager.new BroadcastSearchThread(MirrorConstants.controlPort).start();
    }

    /**--------Param--------**/
    public final TvMirrorClientManager manager;
    public final View view;
}
