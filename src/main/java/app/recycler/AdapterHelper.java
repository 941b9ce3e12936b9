/*
 * Keeps a RecyclerView's attached children and its recycler cache in step with adapter changes,
 * and hands views to the item animator. dispatchUpdate forwards an UpdateOp to the layout manager.
 * The offsetPositions methods rewrite holder positions in place, first for attached children
 * through childHelper and then for recycler.cachedViews. They set flags on the RecyclerView
 * (itemsRemoved, itemsAddedOrMoved, state.structureChanged) for the next layout. The animate
 * methods cast recyclerView.itemAnimator to DefaultItemAnimator and queue work on it before
 * calling postPendingAnimations; all state lives on the shared RecyclerView.
 */
package app.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import animation.ItemHolderInfo;

import java.util.ArrayList;

public final class AdapterHelper {
    public final RecyclerView recyclerView;

    public AdapterHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Routes by op.cmd: 1 goes to onItemsAdded, 2 to onItemsRemoved, 4 to onItemsUpdated and 8 to
     * onItemsMoved, each given op.positionStart and op.itemCount; any other value does nothing.
     */
    public void dispatchUpdate(UpdateOp op) {
        int cmd = op.cmd;
        if (cmd != 1) {
            if (cmd != 2) {
                if (cmd != 4) {
                    if (cmd == 8) {
                        recyclerView.layoutManager.onItemsMoved(op.positionStart, op.itemCount);
                    }
                } else {
                    recyclerView.layoutManager.onItemsUpdated(op.positionStart, op.itemCount);
                }
            } else {
                recyclerView.layoutManager.onItemsRemoved(op.positionStart, op.itemCount);
            }
        } else {
            recyclerView.layoutManager.onItemsAdded(op.positionStart, op.itemCount);
        }
    }

    // Finds the attached holder at a position; a holder whose view is hidden is not returned.
    public ViewHolder findViewHolderForPosition(int position) {
        int childCount = recyclerView.childHelper.getChildCount();
        ViewHolder found = null;
        // A hidden match is remembered but the scan goes on, so a visible holder at the same
        // position later among the children wins; removed holders never match.
        for (int index = 0; index < childCount; index++) {
            ViewHolder holder = RecyclerView.viewHolderOf(recyclerView.childHelper.getChildAt(index));
            if (holder != null && !holder.isRemoved() && holder.position == position) {
                if (!recyclerView.childHelper.hiddenViews.contains(holder.itemView)) {
                    found = holder;
                    break;
                }
                found = holder;
            }
        }
        if (found == null) {
            return null;
        }
        // If the only match was hidden, found still points at it and this check turns the result
        // into null.
        if (recyclerView.childHelper.hiddenViews.contains(found.itemView)) {
            return null;
        }
        return found;
    }

    /**
     * Flags every attached holder whose position is in [positionStart, positionStart + itemCount)
     * as removed and evicts matching cached holders; holders past the range keep their positions.
     * Example: positionStart 4 and itemCount 2 give end 6, so holders at 4 and 5 are hit and 6 is
     * not.
     */
    public void offsetPositionsForRemoving(int positionStart, int itemCount) {
        int childCount = recyclerView.childHelper.getChildCount();
        int end = positionStart + itemCount;
        for (int index = 0; index < childCount; index++) {
            View view = recyclerView.childHelper.getChildAt(index);
            ViewHolder holder = RecyclerView.viewHolderOf(view);
            // Ignored holders are skipped; a hit also sets insetsDirty on the view's layout
            // params.
            if (holder != null && !holder.shouldIgnore()) {
                int position = holder.position;
                if (position >= positionStart && position < end) {
                    holder.addFlags(ViewHolder.FLAG_REMOVED);
                    holder.addFlags(1024);
                    ((RecyclerLayoutParams) view.getLayoutParams()).insetsDirty = true;
                }
            }
        }
        Recycler recycler = recyclerView.recycler;
        ArrayList<ViewHolder> cached = recycler.cachedViews;
        // Walks the cache from the end, so if recycleCachedViewAt drops the entry the indices
        // still to visit are unaffected. Unlike the child pass, this one does not skip ignored
        // holders.
        for (int index = cached.size() - 1; index >= 0; index--) {
            ViewHolder holder = cached.get(index);
            if (holder != null) {
                int position = holder.position;
                if (position >= positionStart && position < end) {
                    holder.addFlags(ViewHolder.FLAG_REMOVED);
                    recycler.recycleCachedViewAt(index);
                }
            }
        }
        // Set even when no holder fell in the range.
        recyclerView.itemsRemoved = true;
    }

    /**
     * Shifts every holder at or after positionStart up by itemCount. Example: inserting 3 items at
     * 5 moves a holder at 7 to 10 and leaves one at 4 alone. Attached children are offset with
     * false as the second argument and cached holders with true.
     */
    public void offsetPositionsForAdd(int positionStart, int itemCount) {
        int childCount = recyclerView.childHelper.getChildCount();
        int index = 0;
        for (int child = 0; child < childCount; ++child) {
            ViewHolder holder = RecyclerView.viewHolderOf(recyclerView.childHelper.getChildAt(child));
            if (holder != null && !holder.shouldIgnore() && holder.position >= positionStart) {
                holder.offsetPosition(itemCount, false);
                // structureChanged is raised only when some attached child actually moved, not by
                // the cache pass.
                recyclerView.state.structureChanged = true;
            }
        }
        ArrayList<ViewHolder> cached = recyclerView.recycler.cachedViews;
        int size = cached.size();
        for (; index < size; ++index) {
            ViewHolder holder = cached.get(index);
            if (holder != null && holder.position >= positionStart) {
                holder.offsetPosition(itemCount, true);
            }
        }
        // Requested even when no holder moved.
        recyclerView.requestLayout();
        recyclerView.itemsAddedOrMoved = true;
    }

    /**
     * Treats a move as a rotation of the inclusive range between the two positions: the moved
     * holder jumps by toPosition - fromPosition and every other holder in the range steps one
     * place toward the gap. Example: 2 to 5 sends 2 to 5 and 3, 4, 5 to 2, 3, 4; 5 to 2 sends 5 to
     * 2 and 2, 3, 4 to 3, 4, 5. The cache pass repeats the same range and direction but does not
     * set structureChanged.
     */
    public void offsetPositionsForMove(int fromPosition, int toPosition) {
        int start;
        int end;
        int direction;
        int cacheStart;
        int cacheEnd;
        int cacheDirection = -1;
        int childCount = recyclerView.childHelper.getChildCount();
        if (fromPosition < toPosition) {
            start = fromPosition;
            end = toPosition;
            direction = -1;
        } else {
            end = fromPosition;
            start = toPosition;
            direction = 1;
        }
        for (int child = 0; child < childCount; ++child) {
            ViewHolder holder = RecyclerView.viewHolderOf(recyclerView.childHelper.getChildAt(child));
            if (holder != null) {
                int position = holder.position;
                if (position >= start && position <= end) {
                    if (position == fromPosition) {
                        holder.offsetPosition(toPosition - fromPosition, false);
                    } else {
                        holder.offsetPosition(direction, false);
                    }
                    recyclerView.state.structureChanged = true;
                }
            }
        }
        Recycler recycler = recyclerView.recycler;
        if (fromPosition < toPosition) {
            cacheStart = fromPosition;
            cacheEnd = toPosition;
        } else {
            cacheEnd = fromPosition;
            cacheStart = toPosition;
            cacheDirection = 1;
        }
        ArrayList<ViewHolder> cached = recycler.cachedViews;
        int size = cached.size();
        for (int index = 0; index < size; ++index) {
            ViewHolder holder = cached.get(index);
            if (holder != null) {
                int position = holder.position;
                if (position >= cacheStart && position <= cacheEnd) {
                    if (position == fromPosition) {
                        holder.offsetPosition(toPosition - fromPosition, false);
                    } else {
                        holder.offsetPosition(cacheDirection, false);
                    }
                }
            }
        }
        recyclerView.requestLayout();
        recyclerView.itemsAddedOrMoved = true;
    }

    /**
     * The holder is held back from recycling before anything is queued. With no preInfo, or a
     * start equal to the end, it fades in: its animation is reset, alpha set to 0 and it joins
     * pendingAdditions. Otherwise animateMove runs from preInfo's left/top to postInfo's, so
     * postInfo must be non-null there.
     */
    public void animateAppearance(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        holder.setIsRecyclable(false);
        DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.itemAnimator;
        boolean changed;
        if (preInfo != null) {
            int fromLeft = preInfo.left;
            int toLeft = postInfo.left;
            if (fromLeft != toLeft || preInfo.top != postInfo.top) {
                changed = animator.animateMove(holder, fromLeft, preInfo.top, toLeft, postInfo.top);
            } else {
                animator.resetAnimation(holder);
                holder.itemView.setAlpha(0.0f);
                animator.pendingAdditions.add(holder);
                changed = true;
            }
        } else {
            animator.resetAnimation(holder);
            holder.itemView.setAlpha(0.0f);
            animator.pendingAdditions.add(holder);
            changed = true;
        }
        // postPendingAnimations is called only when something was queued or animateMove returned
        // true.
        if (changed) {
            recyclerView.postPendingAnimations();
        }
    }

    /**
     * Takes the holder out of scrap and registers it as animating before queueing. preInfo is
     * required; a null postInfo falls back to the view's current left and top. Example: preInfo
     * top 100, postInfo null and view top 300 lay the view out at 300 and animate from 100.
     */
    public void animatePersistence(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        recyclerView.recycler.unscrapView(holder);
        recyclerView.addAnimatingView(holder);
        holder.setIsRecyclable(false);
        DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.itemAnimator;
        int fromLeft = preInfo.left;
        int fromTop = preInfo.top;
        View view = holder.itemView;
        int toLeft = postInfo == null ? view.getLeft() : postInfo.left;
        int toTop = postInfo == null ? view.getTop() : postInfo.top;
        boolean changed;
        // Removed or unmoved holders are queued as removals without relayout. Otherwise the
        // view is first laid out at its target and then animated from the old spot.
        if (!holder.isRemoved() && (fromLeft != toLeft || fromTop != toTop)) {
            view.layout(toLeft, toTop, view.getWidth() + toLeft, view.getHeight() + toTop);
            changed = animator.animateMove(holder, fromLeft, fromTop, toLeft, toTop);
        } else {
            animator.resetAnimation(holder);
            animator.pendingRemovals.add(holder);
            changed = true;
        }
        if (changed) {
            recyclerView.postPendingAnimations();
        }
    }

    /**
     * Clears the child's view animation before removeViewAt; a null child skips that step, but the
     * index is still removed.
     */
    public void removeChildAt(int index) {
        View child = recyclerView.getChildAt(index);
        if (child != null) {
            RecyclerView.viewHolderOf(child);
            child.clearAnimation();
        }
        recyclerView.removeViewAt(index);
    }
}
