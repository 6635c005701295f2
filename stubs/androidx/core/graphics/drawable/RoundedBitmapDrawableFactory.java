// Stand-in for androidx.core.graphics.drawable.RoundedBitmapDrawableFactory (AndroidX core).
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class RoundedBitmapDrawableFactory {

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        // A null bitmap throws here, unlike the real factory.
        return new RoundedBitmapDrawable(res, bitmap);
    }
}
