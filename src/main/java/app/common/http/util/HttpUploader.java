package app.common.http.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Posts a file as multipart/form-data. The call blocks, so run it off the UI thread.
 */
public class HttpUploader {

    /**
     * @param url where to POST
     * @param file the file to send
     * @param fileKey the form field name of the file part
     * @param mimeType the file part's content type
     * @param params extra form fields, sent before the file
     * @param callback gets progress while the body is written, then the answer or the failure
     */
    public static void upload(String url, File file, String fileKey, String mimeType,
                              Map<String, String> params, HttpCallbacks.ProgressCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addFormDataPart(param.getKey(), param.getValue());
        }
        builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
        Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(builder.build(), callback))
                .build();

        Call call = new OkHttpClient().newCall(request);
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                callback.onResponse(response.body().string());
            } else {
                callback.onFailure(call, new IOException("HTTP " + response.code()));
            }
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    /**
     * Passes the body through, reporting how much of it has been written.
     */
    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody body;
        private final HttpCallbacks.ProgressCallback callback;

        ProgressRequestBody(RequestBody body, HttpCallbacks.ProgressCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    callback.onProgress(written * 1.0f / total, total);
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
