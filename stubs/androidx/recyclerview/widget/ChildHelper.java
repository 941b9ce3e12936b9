/*
 * Stand-in, not the library: the RecyclerView's child helper, as app.recycler reaches it. It
 * counts and hands out the RecyclerView's children, hidden ones included, and keeps which of
 * them are hidden.
 */
package androidx.recyclerview.widget;

import android.view.View;

import app.recycler.AdapterHelper;
import app.recycler.Bucket;

import java.util.ArrayList;

public final class ChildHelper {
    // The callback that owns the children, the hidden-child bits and the hidden views.
    public AdapterHelper adapterHelper;
    public final Bucket bucket = new Bucket();
    public final ArrayList<View> hiddenViews = new ArrayList<>();

    public int getChildCount() {
        return adapterHelper.recyclerView.getChildCount();
    }

    public View getChildAt(int index) {
        return adapterHelper.recyclerView.getChildAt(index);
    }

    // The view is no longer hidden; returns whether it was.
    public boolean unhide(View view) {
        return hiddenViews.remove(view);
    }
}
