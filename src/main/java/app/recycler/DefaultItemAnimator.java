package app.recycler;

import android.view.View;

import animation.ItemHolderInfo;

import java.util.ArrayList;

/**
 * The RecyclerView's item animator. It animates plainly: queued holders wait for
 * runPendingAnimations, which puts each view in its end state at once and ends the holder
 * through endAnimation.
 */
public class DefaultItemAnimator extends ItemAnimator {
    public final ArrayList<ViewHolder> pendingRemovals = new ArrayList<>();
    public final ArrayList<ViewHolder> pendingAdditions = new ArrayList<>();
    public final ArrayList<ViewHolder> pendingMoves = new ArrayList<>();

    /**
     * The view already stands at its target; it is offset back to the old spot and queued. No
     * distance to cover ends the holder at once and returns false.
     */
    public boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        resetAnimation(holder);
        if (fromX == toX && fromY == toY) {
            endAnimation(holder);
            return false;
        }
        holder.itemView.setTranslationX(fromX - toX);
        holder.itemView.setTranslationY(fromY - toY);
        pendingMoves.add(holder);
        return true;
    }

    // A holder still queued leaves the queue in its end state and ends.
    public void resetAnimation(ViewHolder holder) {
        holder.itemView.clearAnimation();
        if (pendingRemovals.remove(holder) | pendingAdditions.remove(holder) | pendingMoves.remove(holder)) {
            settle(holder.itemView);
            endAnimation(holder);
        }
    }

    // The old holder leaves as a removal, the new one moves in from the old spot.
    @Override
    public boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        if (oldHolder != newHolder) {
            animateRemove(oldHolder);
        }
        animateMove(newHolder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
        return true;
    }

    @Override
    public void animateRemove(ViewHolder holder) {
        resetAnimation(holder);
        pendingRemovals.add(holder);
    }

    @Override
    public void runPendingAnimations() {
        ArrayList<ViewHolder> finished = new ArrayList<>(pendingRemovals);
        finished.addAll(pendingMoves);
        finished.addAll(pendingAdditions);
        pendingRemovals.clear();
        pendingMoves.clear();
        pendingAdditions.clear();
        for (ViewHolder holder : finished) {
            settle(holder.itemView);
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !pendingMoves.isEmpty();
    }

    private static void settle(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
