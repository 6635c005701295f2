// Stand-in for com.bumptech.glide.RequestBuilder (Glide image loader): apply and into as the app calls
// them. Loads at once on the calling thread instead of in the background.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

public class RequestBuilder {
    private final Context context;
    private final String path;
    private final int resourceId;
    private RequestOptions options;

    RequestBuilder(Context context, String path, int resourceId) {
        this.context = context;
        this.path = path;
        this.resourceId = resourceId;
    }

    public RequestBuilder apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    /**
     * A file is decoded at the largest power-of-two reduction that still covers the view (or the
     * screen, before the view is laid out); a file that doesn't decode leaves the view empty.
     */
    public void into(ImageView view) {
        if (options != null && options.isFitCenter()) {
            // Showing the image fitted and centred in the view is what Glide's fitCenter yields.
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (path == null) {
            view.setImageResource(resourceId);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        view.setImageBitmap(BitmapFactory.decodeFile(path, decode));
    }
}
