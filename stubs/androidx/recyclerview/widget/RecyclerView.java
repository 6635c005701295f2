// Stand-in for AndroidX RecyclerView: a vertical list that, once it has both a layout manager and an
// adapter, creates a ViewHolder per item and binds it. Rows are kept and bound again on
// notifyDataSetChanged; all rows are made at once and the list does not scroll.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final List<ViewHolder> mHolders = new ArrayList<>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        bindRows();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        removeAllViews();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        bindRows();
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        if (mAdapter == null || mLayout == null) {
            return;
        }
        int count = mAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            if (i == mHolders.size()) {
                // Always asks for view type 0; the real RecyclerView passes the adapter's
                // getItemViewType for the position.
                ViewHolder holder = mAdapter.onCreateViewHolder(this, 0);
                mHolders.add(holder);
                addView(holder.itemView);
            }
            mAdapter.onBindViewHolder(mHolders.get(i), i);
        }
        while (mHolders.size() > count) {
            mHolders.remove(mHolders.size() - 1);
            removeViewAt(getChildCount() - 1);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                // Rebinds every row at once, inside the call; the real RecyclerView rebinds on its
                // next layout pass.
                mRecyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
