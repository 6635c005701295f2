// Stand-in for Material's TabLayout: a row of text tabs, built from a ViewPager's page titles, that
// reports selection changes to its listeners and turns the pager to the selected tab's page.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final TabLayout mParent;
        private final int mPosition;

        Tab(TabLayout parent, int position) {
            mParent = parent;
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

        public void select() {
            mParent.selectTab(this);
        }
    }

    private final List<Tab> mTabs = new ArrayList<>();
    private final List<OnTabSelectedListener> mListeners = new ArrayList<>();
    private Tab mSelectedTab;
    private ViewPager mViewPager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Replaces the tabs with one per page of the pager's adapter, titled by getPageTitle, and
     * selects the pager's current page.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        removeAllViews();
        mTabs.clear();
        mSelectedTab = null;
        // A null pager throws here; Material's TabLayout accepts null to unlink the pager.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final Tab tab = new Tab(this, i);
            TextView view = new TextView(getContext());
            view.setText(adapter.getPageTitle(i));
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tab.select();
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mTabs.add(tab);
        }
        if (!mTabs.isEmpty()) {
            selectTab(mTabs.get(viewPager.getCurrentItem()));
        }
    }

    void selectTab(Tab tab) {
        List<OnTabSelectedListener> listeners = new ArrayList<>(mListeners);
        if (tab == mSelectedTab) {
            for (OnTabSelectedListener l : listeners) {
                l.onTabReselected(tab);
            }
            return;
        }
        Tab old = mSelectedTab;
        if (old != null) {
            getChildAt(old.getPosition()).setSelected(false);
            for (OnTabSelectedListener l : listeners) {
                l.onTabUnselected(old);
            }
        }
        mSelectedTab = tab;
        getChildAt(tab.getPosition()).setSelected(true);
        if (mViewPager != null) {
            // The pager is turned directly here. Material's TabLayout also listens to the pager,
            // so a setCurrentItem made elsewhere moves its selection; this stub does not follow
            // such calls.
            mViewPager.setCurrentItem(tab.getPosition());
        }
        for (OnTabSelectedListener l : listeners) {
            l.onTabSelected(tab);
        }
    }
}
