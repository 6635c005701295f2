/*
 * Uploads one file to a URL on a background thread while a horizontal progress dialog shows how
 * far it has got. The constructor stores the URL, file path and context and at once creates and
 * shows the dialog, so the dialog appears from the thread that builds the object, not from run.
 * run calls startUpload, which hands the file to HttpUploader.upload under form key "file" with an
 * autoInstall=true field and an UploadCallback. That callback reaches the dialog through
 * getProgressDialog to set its progress and to dismiss it when the upload ends either way.
 */
package app.mirror.client.upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Base64;

import com.brinetix.tvmirrorclient.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.common.http.util.HttpUploader;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadThread extends Thread {
    /**--------Func--------**/
    public static String TAG = "HttpThread_UpLoad";
    public String url;
    public String filePath;
    public Context context;
    /**
     * Set only by initProgressDialog from the constructor; UploadCallback reads it to update and
     * close it.
     */
    public ProgressDialog progressDialog;
    public static String path;

    /**
     * run
     */
    @Override
    public void run() {
        // The upload begins only once start is called on this thread, not when it is constructed.
        startUpload();
        super.run();
    }

    /**
     * 文件上传
     */
    public void uploadFile() {
        String name = "_BG" + Base64.encodeToString(filePath.substring(filePath.lastIndexOf("/") + 1).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        File file = new File(filePath);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("autoInstall", "true")
                .addFormDataPart("useSystem", "false")
                .addFormDataPart("file", name,
                        RequestBody.create(MediaType.parse("file/*"), file))
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();

        OkHttpClient client = new OkHttpClient();
 		try {
 			Response response = client.newCall(request).execute();
 			if(response.code() == 200) {
 				System.out.println("" + response.body().string());
 			} else {
 				System.out.println("code=" + response.code());
 				response.close();
 			}
 		} catch (IOException e) {
 			e.printStackTrace();
 		}


    }

    //最简单的处理字符串的方法。
    public static String toUtf8(String str) {
        String result = null;
        try {
            result = new String(str.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void startUpload() {
        File file = new File(filePath);
        //参数1 服务器地址
        //参数2 文件
        //参数3 上传文件的时候的key ＝ 后台接受图片时的key
        //参数4 文件类型

        HashMap<String, String> params = new HashMap<>();
        params.put("autoInstall", "true");

        HttpUploader.upload(
                url,
                file,
                "file",
                "image/*",
                params,
                new UploadCallback(this)
        );

    }

    /**
     * 显示进度对话框
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(context);
        // 横向进度条样式
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getResources().getString(R.string.tvc_file_uploading));
        // A max of 100 lets UploadCallback turn its progress value into a percentage, e.g. 0.5
        // becomes 50.
        progressDialog.setMax(100);
        // Taps outside do not close it; UploadCallback dismisses it when the upload fails or
        // responds.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**--------Func--------**/
    public static ProgressDialog getProgressDialog(UploadThread uploader) {
        // Static accessor used by UploadCallback; non-null for any thread built through the
        // constructor, since that always creates the dialog.
        return uploader.progressDialog;
    }

    /**
     * 自定义相关参数
     *
     * @param url:上传路径参数
     * @param filePath:上传文件路径
     */
    public UploadThread(Context context, String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
        this.context = context;
        //显示进度对话框
        initProgressDialog();
    }
}
