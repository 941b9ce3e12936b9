/*
 * Stand-in, not the library: app.recycler reaches RecyclerView internals that the served androidx
 * RecyclerView does not open to other packages. This ViewGroup holds just those members, with
 * plain behaviour, so that AdapterHelper and ItemAnimator run.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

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

    public LayoutManager layoutManager = new LayoutManager();
    public final ChildHelper childHelper = new ChildHelper();
    public final Recycler recycler = new Recycler();
    public final State state = new State();
    public ItemAnimator itemAnimator = new DefaultItemAnimator();
    // Set once items were added or moved, or removed, since the last layout.
    public boolean itemsAddedOrMoved;
    public boolean itemsRemoved;
    private int layoutHolds;

    public RecyclerView(Context context) {
        super(context);
        childHelper.adapterHelper = new AdapterHelper(this);
        itemAnimator.helper = childHelper.adapterHelper;
    }

    // The holder of a child view, through its layout params.
    public static ViewHolder viewHolderOf(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof RecyclerLayoutParams ? ((RecyclerLayoutParams) params).viewHolder : null;
    }

    // Runs the item animator's queued animations once the current frame is done.
    public void postPendingAnimations() {
        post(() -> itemAnimator.runPendingAnimations());
    }

    // Holds layout requests back; releaseLayoutRequests lets them go, laying out when asked and
    // none is held.
    public void holdLayoutRequests() {
        layoutHolds++;
    }

    public void releaseLayoutRequests(boolean performLayout) {
        layoutHolds = Math.max(0, layoutHolds - 1);
        if (performLayout && layoutHolds == 0) {
            requestLayout();
        }
    }

    // The item animator finished with holder.
    public void onAnimationFinished(ViewHolder holder) {
        itemAnimator.endAnimation(holder);
    }

    // Keeps the view of an animating holder attached, as a hidden child, until it ends.
    public void addAnimatingView(ViewHolder holder) {
        View view = holder.itemView;
        if (view.getParent() == null) {
            addView(view);
            childHelper.hiddenViews.add(view);
            childHelper.bucket.set(indexOfChild(view));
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
