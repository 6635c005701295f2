// Stand-in for AndroidX AppCompat's AppCompatActivity: a FragmentActivity whose window features
// are requested on the platform window directly.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /**
     * Must be called before setContentView, as with the platform's requestWindowFeature.
     */
    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
