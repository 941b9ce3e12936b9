/*
 * Base for item animators tied to an AdapterHelper. Subclasses queue and run work through the
 * abstract methods, and endAnimation is the shared tail that takes a finished holder out of the
 * hidden children and returns it to the recycler. helper must be set first, since endAnimation
 * reaches the RecyclerView, its childHelper and its recycler through it and does nothing while
 * helper is null.
 */
package app.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ChildHelper;
import androidx.recyclerview.widget.RecyclerView;

import animation.ItemHolderInfo;

import java.util.ArrayList;

public abstract class ItemAnimator {
    public AdapterHelper helper;
    public ArrayList listeners;
    public long removeDuration;
    public long addDuration;
    public long moveDuration;
    public long changeDuration;

    /**
     * Notifies the owner only when the holder is not invalid, flags & 4 is clear and
     * ownerRecyclerView is non-null.
     */
    public static void dispatchFinished(ViewHolder holder) {
        if (!holder.isInvalid() && (holder.flags & 4) == 0) {
            RecyclerView recyclerView = holder.ownerRecyclerView;
            if (recyclerView != null) {
                recyclerView.onAnimationFinished(holder);
            }
        }
    }

    public abstract boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo);

    // Once a holder's animation is over, removes its view if it was hidden and hands the holder back for recycling.
    public final void endAnimation(ViewHolder holder) {
        if (helper != null) {
            holder.setIsRecyclable(true);
            // A holder that still shadows another keeps its shadowedHolder; the shadowingHolder
            // link is dropped either way.
            if (holder.shadowedHolder != null && holder.shadowingHolder == null) {
                holder.shadowedHolder = null;
            }
            holder.shadowingHolder = null;
            // Holders still held back from recycling skip view removal and recycling.
            if ((holder.flags & ViewHolder.FLAG_NOT_RECYCLABLE) == 0) {
                RecyclerView recyclerView = helper.recyclerView;
                // Layout requests are held until release, which is told whether the view stayed
                // attached.
                recyclerView.holdLayoutRequests();
                ChildHelper childManager = recyclerView.childHelper;
                AdapterHelper adapterHelper = childManager.adapterHelper;
                ViewGroup parent = adapterHelper.recyclerView;
                View view = holder.itemView;
                int indexOfChild = parent.indexOfChild(view);
                boolean removed = true;
                // A view that is no longer a child is only unhidden but still counts as removed,
                // so it is recycled. A child whose bucket bit is set is a hidden child and is
                // taken out; one without the bit stays attached.
                if (indexOfChild == -1) {
                    childManager.unhide(view);
                } else {
                    Bucket bucket = childManager.bucket;
                    if (bucket.isSet(indexOfChild)) {
                        bucket.remove(indexOfChild);
                        childManager.unhide(view);
                        adapterHelper.removeChildAt(indexOfChild);
                    } else {
                        removed = false;
                    }
                }
                if (removed) {
                    ViewHolder holder1 = RecyclerView.viewHolderOf(view);
                    Recycler recycler = recyclerView.recycler;
                    recycler.unscrapView(holder1);
                    recycler.recycleViewHolder(holder1);
                }
                recyclerView.releaseLayoutRequests(!removed);
                // A view that stayed attached but is temporarily detached is dropped from the
                // detached views.
                if (!removed && holder.isTmpDetached()) {
                    recyclerView.removeDetachedView(view, false);
                }
            }
        }
    }

    public abstract void animateRemove(ViewHolder holder);

    public abstract void runPendingAnimations();

    public abstract boolean isRunning();
}
