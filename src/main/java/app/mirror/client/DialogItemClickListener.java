package app.mirror.client;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.brinetix.tvmirrorclient.TvMirrorClientManager;

import app.mirror.client.core.DeviceInfo;

/**
 * Handles a tap in the device list: pin-protected devices ask for a pin code, others start mirroring
 * directly.
 */
public class DialogItemClickListener implements AdapterView.OnItemClickListener {
    /**--------Func--------**/
    // 構造
    public DialogItemClickListener(TvMirrorClientManager manager, AlertDialog dialog){
        // 追加
        this.manager = manager;
        this.dialog = dialog;
    }

    // クリックイベント
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 対象のitem取得
        Object item = manager.deviceAdapter.getItem(position);
        // A null item returns before cancel(), so the dialog stays open.
        if (item == null) {
            return;
        } else {
            // The adapter is expected to hold only DeviceInfo items; anything else throws
            // ClassCastException.
            DeviceInfo device = (DeviceInfo) item;

            // AdapterのDeviceInfo → Addressを取得
            String address = device.address;

            if (device.pinRequired) {
                // Without an activity no pin dialog is shown, yet the dialog below is still
                // cancelled.
                if(manager.activity != null) {
                    manager.activity.runOnUiThread(new MirrorStartTask(this, address));
                }
            } else{
                // mirror開始
                manager.startMirrorProc(address);
            }
        }

        // 対象close
        dialog.cancel();
    }

    /**--------Param--------**/
    public final TvMirrorClientManager manager;
    public final AlertDialog dialog;
}
