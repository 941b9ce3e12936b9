package app.recycler;

import android.view.ViewGroup;

/**
 * Layout params of a RecyclerView child: its holder, and whether its decoration insets must be
 * measured again.
 */
public class RecyclerLayoutParams extends ViewGroup.LayoutParams {
    public final ViewHolder viewHolder;
    public boolean insetsDirty;

    public RecyclerLayoutParams(ViewHolder viewHolder) {
        super(WRAP_CONTENT, WRAP_CONTENT);
        this.viewHolder = viewHolder;
    }
}
