// Stand-in for AndroidX FragmentManager: attaches a fragment to its activity, creates its view in a
// container and runs the fragment's lifecycle calls in AndroidX order.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

public class FragmentManager {
    final FragmentActivity mHost;

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    /**
     * Runs onCreateView, adds the view to container, then runs onActivityCreated.
     */
    void addFragment(ViewGroup container, Fragment fragment) {
        fragment.mActivity = mHost;
        View view = fragment.onCreateView(mHost.getLayoutInflater(), container, null);
        fragment.mView = view;
        if (view != null) {
            container.addView(view);
        }
        fragment.onActivityCreated(null);
    }
}
