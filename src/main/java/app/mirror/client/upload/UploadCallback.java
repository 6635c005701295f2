/*
 * Progress callback for one UploadThread: it mirrors upload progress into that thread's progress
 * dialog and dismisses the dialog on failure or on response, fetching it each time through
 * UploadThread.getProgressDialog.
 */
package app.mirror.client.upload;

import app.common.http.util.HttpCallbacks;

import okhttp3.Call;

public class UploadCallback extends HttpCallbacks.ProgressCallback {
    /**--------Func--------**/
    // 構造
    public UploadCallback(UploadThread uploadThread){
        uploader = uploadThread;
    }

    // 失敗
    @Override
    public void onFailure(Call call, Exception e) {
        //关闭progressDialog
        UploadThread.getProgressDialog(uploader).dismiss();
    }

    // 中
    @Override
    public void onProgress(float progress, long total) {
        // The value is scaled by the dialog's max, which UploadThread sets to 100, and truncated
        // by the int cast: progress 0.375 gives 37.5, shown as 37.
        int value = (int) (UploadThread.getProgressDialog(uploader).getMax() * progress);
        UploadThread.getProgressDialog(uploader).setProgress(value);
    }

    // 成功
    @Override
    public void onResponse(String response) {
        //关闭progressDialog
        UploadThread.getProgressDialog(uploader).dismiss();
    }

    /**--------Param--------**/
    public final UploadThread uploader;
}
