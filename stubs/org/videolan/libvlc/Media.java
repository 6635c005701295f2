// Stand-in for org.videolan.libvlc.Media (the app's modified libVLC): a media location for MediaPlayer.
// The player keeps what it needs in setMedia and there is no native media, so release has nothing to
// free.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void release() {
    }
}
