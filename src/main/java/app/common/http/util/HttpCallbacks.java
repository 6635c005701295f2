package app.common.http.util;

import okhttp3.Call;

/**
 * Callbacks of HttpUploader.
 */
public class HttpCallbacks {

    /**
     * Called on the thread that runs the upload.
     */
    public static abstract class ProgressCallback {
        /** The request could not be sent, or the server answered with a status other than 2xx. */
        public abstract void onFailure(Call call, Exception e);

        /** @param progress share of the request body written so far, 0 to 1 @param total body length in bytes */
        public abstract void onProgress(float progress, long total);

        /** @param response the body of a 2xx answer */
        public abstract void onResponse(String response);
    }
}
