package app.recycler;

import java.util.ArrayList;

/**
 * Keeps the holders that left the screen: scrap (detached for a layout pass), the cache of
 * recently shown holders that keep their positions, and the pool of holders to rebind.
 */
public final class Recycler {
    public final ArrayList<ViewHolder> scrap = new ArrayList<>();
    public final ArrayList<ViewHolder> cachedViews = new ArrayList<>();
    public final ArrayList<ViewHolder> pool = new ArrayList<>();

    // Drops the cached holder at index and hands it to the pool.
    public void recycleCachedViewAt(int index) {
        recycleViewHolder(cachedViews.remove(index));
    }

    public void unscrapView(ViewHolder holder) {
        scrap.remove(holder);
    }

    public void recycleViewHolder(ViewHolder holder) {
        cachedViews.remove(holder);
        if (!pool.contains(holder)) {
            pool.add(holder);
        }
    }
}
