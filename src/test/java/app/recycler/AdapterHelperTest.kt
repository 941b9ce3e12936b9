/*
 * Tests the RecyclerView's AdapterHelper under Robolectric. attached() makes holders children of
 * the RecyclerView, cached() puts them only in the recycler's cache, and hide() marks an attached
 * child hidden in both the child helper's list and its bucket. Results are read from holder
 * positions and flags, the recycler's lists and DefaultItemAnimator's pending queues.
 */
package app.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import animation.ItemHolderInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdapterHelperTest {
    private val recyclerView = RecyclerView(RuntimeEnvironment.getApplication())
    // The child helper's callback is the RecyclerView's AdapterHelper.
    private val helper = recyclerView.childHelper.adapterHelper
    private val animator = recyclerView.itemAnimator as DefaultItemAnimator

    private fun holder(position: Int) = ViewHolder(View(recyclerView.context), position)

    private fun attached(vararg positions: Int) = positions.map { holder(it).also { recyclerView.addView(it.itemView) } }

    private fun cached(position: Int) = holder(position).also { recyclerView.recycler.cachedViews.add(it) }

    /**
     * The bucket bit is the view's current child index, so only a holder that is already attached
     * can be hidden this way.
     */
    private fun hide(holder: ViewHolder) {
        recyclerView.childHelper.hiddenViews.add(holder.itemView)
        recyclerView.childHelper.bucket.set(recyclerView.indexOfChild(holder.itemView))
    }

    @Test
    fun dispatchesEachUpdateOpToTheLayoutManager() {
        val calls = mutableListOf<String>()
        recyclerView.layoutManager = object : RecyclerView.LayoutManager() {
            override fun onItemsAdded(positionStart: Int, itemCount: Int) { calls += "add $positionStart $itemCount" }
            override fun onItemsRemoved(positionStart: Int, itemCount: Int) { calls += "remove $positionStart $itemCount" }
            override fun onItemsUpdated(positionStart: Int, itemCount: Int) { calls += "update $positionStart $itemCount" }
            override fun onItemsMoved(positionStart: Int, itemCount: Int) { calls += "move $positionStart $itemCount" }
        }
        // positionStart equals cmd so the calls can be told apart; cmd 3 matches none of the four
        // codes and reaches no callback.
        for (cmd in listOf(1, 2, 4, 8, 3)) helper.dispatchUpdate(UpdateOp(cmd, cmd, 1))

        assertEquals(listOf("add 1 1", "remove 2 1", "update 4 1", "move 8 1"), calls)
    }

    @Test
    fun findsOnlyAVisibleHolderByPosition() {
        // This holder sits at position 0 but is flagged removed, so the lookup must skip it and
        // find the next holder at 0.
        attached(0).single().addFlags(ViewHolder.FLAG_REMOVED)
        val (first, second) = attached(0, 1)
        hide(second)

        assertSame(first, helper.findViewHolderForPosition(0))
        assertNull(helper.findViewHolderForPosition(1))
    }

    @Test
    fun removingMarksTheRangeAndRecyclesCachedHoldersInIt() {
        val holders = attached(2, 3, 4, 5)
        val inRange = cached(4)
        val after = cached(7)

        // Removing 2 items from 3 covers positions 3 and 4: the attached holders there are flagged
        // removed, the cached holder at 4 moves from the cache to the pool, and the one at 7 stays
        // cached.
        helper.offsetPositionsForRemoving(3, 2)
        assertEquals(listOf(false, true, true, false), holders.map { it.isRemoved })
        assertTrue((holders[1].itemView.layoutParams as RecyclerLayoutParams).insetsDirty)
        assertEquals(listOf(after), recyclerView.recycler.cachedViews)
        assertEquals(listOf(inRange), recyclerView.recycler.pool)
        assertTrue(recyclerView.itemsRemoved)
    }

    @Test
    fun addingAndMovingShiftPositions() {
        val holders = attached(4, 5, 7)
        val cachedHolder = cached(8)
        // Adding 2 items at 5 shifts every holder at 5 or later, cached ones included: 5 to 7, 7
        // to 9, 8 to 10, while 4 stays.
        helper.offsetPositionsForAdd(5, 2)
        assertEquals(listOf(4, 7, 9), holders.map { it.position })
        assertEquals(10, cachedHolder.position)
        assertTrue(recyclerView.state.structureChanged && recyclerView.itemsAddedOrMoved)

        val moved = attached(2, 3, 5)
        // Moving 2 to 5 sends the holder at 2 to 5 and pulls 3..5 down one (3 to 2, 5 to 4);
        // moving 5 to 2 then pushes 2..4 up one, restoring 2, 3, 5.
        helper.offsetPositionsForMove(2, 5)
        assertEquals(listOf(5, 2, 4), moved.map { it.position })
        helper.offsetPositionsForMove(5, 2)
        assertEquals(listOf(2, 3, 5), moved.map { it.position })
    }

    @Test
    fun queuesAppearanceAndPersistenceAnimations() {
        val (appearing, staying, moving) = attached(0, 1, 2)
        helper.animateAppearance(appearing, null, ItemHolderInfo(0, 0))
        assertEquals(0f, appearing.itemView.alpha)
        assertEquals(listOf(appearing), animator.pendingAdditions)

        // Without post-layout info the holder is queued as a removal; a top going from 0 to 40
        // queues a move, translated by 0 - 40 = -40 so the view still shows at its old spot.
        helper.animatePersistence(staying, ItemHolderInfo(0, 0), null)
        helper.animatePersistence(moving, ItemHolderInfo(0, 0), ItemHolderInfo(0, 40))
        assertEquals(listOf(staying), animator.pendingRemovals)
        assertEquals(listOf(moving), animator.pendingMoves)
        assertEquals(40, moving.itemView.top)
        assertEquals(-40f, moving.itemView.translationY)

        animator.runPendingAnimations()
        assertFalse(animator.isRunning)
        assertEquals(1f, appearing.itemView.alpha)
        assertEquals(0f, moving.itemView.translationY)
        assertEquals(0, moving.flags and ViewHolder.FLAG_NOT_RECYCLABLE)
    }

    @Test
    fun endAnimationRecyclesAHiddenChildAndLeavesAVisibleOne() {
        val (visible, hidden) = attached(0, 1)
        hide(hidden)

        // Only the hidden child's view is removed and its holder pooled, and its hidden marks go
        // with it.
        animator.endAnimation(hidden)
        animator.endAnimation(visible)
        assertEquals(listOf(visible.itemView), (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) })
        assertEquals(listOf(hidden), recyclerView.recycler.pool)
        assertTrue(recyclerView.childHelper.hiddenViews.isEmpty())
        assertFalse(recyclerView.childHelper.bucket.isSet(0))
    }
}
