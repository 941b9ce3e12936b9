package animation;

/**
 * Where an item view stood at one layout pass, as the item animator reads it.
 */
public class ItemHolderInfo {
    public int left;
    public int top;

    public ItemHolderInfo(int left, int top) {
        this.left = left;
        this.top = top;
    }
}
