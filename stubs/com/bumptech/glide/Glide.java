// Stand-in for com.bumptech.glide.Glide (Glide image loader): only the entry the app calls.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
