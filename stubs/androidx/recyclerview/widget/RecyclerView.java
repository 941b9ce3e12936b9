/*
 * Stand-in, not the library: app.recycler calls RecyclerView members by short names that the
 * served androidx RecyclerView does not have. This ViewGroup holds just those members, with plain
 * behaviour, so that AdapterHelper and ItemAnimator run.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.q_2;

import app.recycler.AdapterHelper;
import app.recycler.DefaultItemAnimator;
import app.recycler.ItemAnimator;
import app.recycler.RecyclerLayoutParams;
import app.recycler.Recycler;
import app.recycler.ViewHolder;

public class RecyclerView extends ViewGroup {
    /** Told of each adapter change that AdapterHelper dispatches. */
    public static class LayoutManager {
        public void onItemsAdded(int positionStart, int itemCount) {
        }

        public void onItemsRemoved(int positionStart, int itemCount) {
        }

        public void onItemsUpdated(int positionStart, int itemCount) {
        }

        public void onItemsMoved(int positionStart, int itemCount) {
        }
    }

    public static final class State {
        public boolean structureChanged;
    }

    // Layout manager, child helper, recycler, state, item animator.
    public LayoutManager q = new LayoutManager();
    public final q_2 j = new q_2();
    public final Recycler g = new Recycler();
    public final State h0 = new State();
    public ItemAnimator M = new DefaultItemAnimator();
    // Set once items were added or moved (k0), or removed (l0), since the last layout.
    public boolean k0;
    public boolean l0;
    private int layoutHolds;

    public RecyclerView(Context context) {
        super(context);
        j.b = new AdapterHelper(this);
        M.helper = j.b;
    }

    // The holder of a child view, through its layout params.
    public static ViewHolder I(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof RecyclerLayoutParams ? ((RecyclerLayoutParams) params).viewHolder : null;
    }

    // Runs the item animator's queued animations once the current frame is done.
    public void S() {
        post(() -> M.runPendingAnimations());
    }

    // a0 holds layout requests back; b0 lets them go, laying out when asked and none is held.
    public void a0() {
        layoutHolds++;
    }

    public void b0(boolean performLayout) {
        layoutHolds = Math.max(0, layoutHolds - 1);
        if (performLayout && layoutHolds == 0) {
            requestLayout();
        }
    }

    // The item animator finished with holder.
    public void F(ViewHolder holder) {
        M.endAnimation(holder);
    }

    // Keeps the view of an animating holder attached, as a hidden child, until it ends.
    public void f(ViewHolder holder) {
        View view = holder.itemView;
        if (view.getParent() == null) {
            addView(view);
            j.d.add(view);
            j.c.set(indexOfChild(view));
        }
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
