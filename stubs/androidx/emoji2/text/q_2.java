/*
 * Stand-in, not the library: the RecyclerView's child helper, which app.recycler reaches under
 * this short name. It counts and hands out the RecyclerView's children, hidden ones included,
 * and keeps which of them are hidden.
 */
package androidx.emoji2.text;

import android.view.View;

import app.recycler.AdapterHelper;
import app.recycler.Bucket;

import java.util.ArrayList;

public final class q_2 {
    // The callback that owns the children, the hidden-child bits and the hidden views.
    public AdapterHelper b;
    public final Bucket c = new Bucket();
    public final ArrayList<View> d = new ArrayList<>();

    public int n() {
        return b.recyclerView.getChildCount();
    }

    public View m(int index) {
        return b.recyclerView.getChildAt(index);
    }

    // The view is no longer hidden; returns whether it was.
    public boolean v(View view) {
        return d.remove(view);
    }
}
