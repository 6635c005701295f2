// Stand-in for AndroidX FragmentActivity: a platform Activity that owns one FragmentManager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager mFragments;

    public FragmentManager getSupportFragmentManager() {
        if (mFragments == null) {
            mFragments = new FragmentManager(this);
        }
        return mFragments;
    }
}
