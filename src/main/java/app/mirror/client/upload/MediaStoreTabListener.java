/*
 * Forwards each tab selection to the activity's pager, so selecting tab i shows page i;
 * unselecting and reselecting do nothing.
 */
package app.mirror.client.upload;

import com.brinetix.tvmirrorclient.httpfiles.MediaStoreActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * Turns the pager to the page of the tab just selected.
 */
public class MediaStoreTabListener implements TabLayout.OnTabSelectedListener {
    // prepare
    public MediaStoreTabListener(MediaStoreActivity mediaStoreActivity) {
        activity = mediaStoreActivity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions are used directly as page indexes, so the tab order must match the pager's
        // page order.
        MediaStoreActivity.getViewPager(activity).setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    // para
    public final MediaStoreActivity activity;
}
