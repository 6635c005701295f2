// Stand-in for com.bumptech.glide.request.RequestOptions (Glide image loader): only fitCenter, which
// the app sets.
package com.bumptech.glide.request;

public class RequestOptions {
    private boolean fitCenter;

    public RequestOptions fitCenter() {
        fitCenter = true;
        return this;
    }

    public boolean isFitCenter() {
        return fitCenter;
    }
}
