// Stand-in for AndroidX LinearLayoutManager: the vertical layout the RecyclerView stand-in uses.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
