// Stand-in for com.bumptech.glide.RequestManager (Glide image loader): the load calls the app makes.
package com.bumptech.glide;

import android.content.Context;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** Loads an image file from its path. */
    public RequestBuilder load(String path) {
        return new RequestBuilder(context, path, 0);
    }

    /** Loads a drawable resource. */
    public RequestBuilder load(Integer resourceId) {
        return new RequestBuilder(context, null, resourceId);
    }
}
