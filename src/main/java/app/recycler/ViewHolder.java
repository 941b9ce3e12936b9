package app.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One item view with its adapter position and state flags. The view's layout params lead back
 * here, which is how RecyclerView.viewHolderOf(View) finds the holder of a child.
 */
public class ViewHolder {
    public static final int FLAG_INVALID = 1;
    // Set on holders whose items were removed from the adapter.
    public static final int FLAG_REMOVED = 2;
    // Held back from recycling while setIsRecyclable(false) calls outnumber the true ones.
    public static final int FLAG_NOT_RECYCLABLE = 0x10;
    public static final int FLAG_IGNORE = 0x80;
    // Detached from the RecyclerView for a layout pass without being removed.
    public static final int FLAG_TMP_DETACHED = 0x100;

    public final View itemView;
    public int position;
    public int preLayoutPosition;
    public int flags;
    public RecyclerView ownerRecyclerView;
    public ViewHolder shadowedHolder;
    public ViewHolder shadowingHolder;
    private int recyclableHolds;

    public ViewHolder(View itemView, int position) {
        this.itemView = itemView;
        this.position = position;
        this.preLayoutPosition = position;
        itemView.setLayoutParams(new RecyclerLayoutParams(this));
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public boolean isInvalid() {
        return (flags & FLAG_INVALID) != 0;
    }

    public boolean isRemoved() {
        return (flags & FLAG_REMOVED) != 0;
    }

    public boolean shouldIgnore() {
        return (flags & FLAG_IGNORE) != 0;
    }

    public boolean isTmpDetached() {
        return (flags & FLAG_TMP_DETACHED) != 0;
    }

    /**
     * Shifts the adapter position by offset; applyToPreLayout shifts the pre-layout position too.
     */
    public void offsetPosition(int offset, boolean applyToPreLayout) {
        if (applyToPreLayout) {
            preLayoutPosition += offset;
        }
        position += offset;
    }

    /**
     * Calls nest: each false needs its own true before the holder can be recycled again.
     */
    public void setIsRecyclable(boolean recyclable) {
        recyclableHolds = recyclable ? Math.max(0, recyclableHolds - 1) : recyclableHolds + 1;
        if (recyclableHolds == 0) {
            flags &= ~FLAG_NOT_RECYCLABLE;
        } else {
            flags |= FLAG_NOT_RECYCLABLE;
        }
    }
}
