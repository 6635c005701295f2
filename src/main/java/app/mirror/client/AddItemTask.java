/*
 * Runnable that, when run, registers one discovered device (ip, name and pin flag) in
 * DeviceRegistry and refreshes the manager's device list adapter; it does nothing at all when that
 * adapter is null.
 */
package app.mirror.client;

import com.brinetix.tvmirrorclient.TvMirrorClientManager;

import app.mirror.client.core.DeviceInfo;

public class AddItemTask implements Runnable {
    /**--------Func--------**/
    // 構造
    public AddItemTask(TvMirrorClientManager.BroadcastSearchThread thread, String ip, String name, boolean pinRequired){
        owner = thread;
        this.ip = ip;
        this.name = name;
        this.pinRequired = pinRequired;
    }

    // 実行
    @Override
    public void run() {
        // With no adapter the device is not added to DeviceRegistry either, so devices found while
        // no list exists are dropped.
        if(owner.manager.deviceAdapter != null) {
            // insert
            DeviceRegistry.addDevice(new DeviceInfo(ip, name, pinRequired));
            // Notifying after the add makes the list redraw with the new entry included.
            owner.manager.deviceAdapter.notifyDataSetChanged();
        }
    }

    /**--------Param--------**/
    public final TvMirrorClientManager.BroadcastSearchThread owner;
    public final String ip;
    public final String name;
    public final boolean pinRequired;
}
