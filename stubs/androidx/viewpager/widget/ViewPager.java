// Stand-in for AndroidX ViewPager: shows the adapter's current page and hides the others. A page is
// made the first time it becomes current. There is no swiping; setCurrentItem turns the page.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    private PagerAdapter mAdapter;
    private Object[] mItems;
    private int mCurItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        removeAllViews();
        mAdapter = adapter;
        mItems = new Object[adapter.getCount()];
        mCurItem = 0;
        populate();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mItems.length == 0) {
            return;
        }
        mCurItem = Math.max(0, Math.min(item, mItems.length - 1));
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    private void populate() {
        if (mItems.length == 0) {
            return;
        }
        if (mItems[mCurItem] == null) {
            mItems[mCurItem] = mAdapter.instantiateItem(this, mCurItem);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(mAdapter.isViewFromObject(child, mItems[mCurItem]) ? VISIBLE : GONE);
        }
    }
}
