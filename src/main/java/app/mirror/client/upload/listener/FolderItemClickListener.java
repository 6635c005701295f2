/*
 * Click listener for one row of a FolderDataRecycleAdapter: on click it passes the name, path and
 * size of the FileInfo at its stored position to the adapter's listener, and does nothing when no
 * listener is set.
 */
package app.mirror.client.upload.listener;

import android.view.View;

import com.brinetix.tvmirrorclient.httpfiles.adapter.FolderDataRecycleAdapter;
import com.brinetix.tvmirrorclient.httpfiles.model.FileInfo;

public class FolderItemClickListener implements View.OnClickListener {
    /**--------Func--------**/
    /**
     * 自定义相关参数
     */
    public FolderItemClickListener(FolderDataRecycleAdapter adapter, int pos) {
        this.adapter = adapter;
        // pos is captured when the listener is built but read only at click time, so it picks
        // whatever item sits at that index in the adapter's items then.
        this.pos = pos;
    }

    @Override
    public void onClick(View v) {
        if(FolderDataRecycleAdapter.getListener(adapter) != null){
            FolderDataRecycleAdapter.getListener(adapter).onFileSelected(
                    ((FileInfo) FolderDataRecycleAdapter.getItems(adapter).get(pos)).getFileName(),
                    ((FileInfo) FolderDataRecycleAdapter.getItems(adapter).get(pos)).getFilePath(),
                    ((FileInfo) FolderDataRecycleAdapter.getItems(adapter).get(pos)).getFileSize());
        }
    }

    /**--------Param--------**/
    public final FolderDataRecycleAdapter adapter;
    public final int pos;
}
