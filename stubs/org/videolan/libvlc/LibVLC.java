// Stand-in for org.videolan.libvlc.LibVLC (the app's modified libVLC): the instance players and media
// are created from. It holds no native engine, so there is nothing to release.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    public LibVLC(Context context) {
    }

    public void release() {
    }
}
