package app.recycler;

/**
 * The child helper's bit set: bit i is set while child i is hidden. Indices past 63 go on in a
 * chained bucket.
 */
public final class Bucket {
    private long bits;
    private Bucket next;

    public void set(int index) {
        if (index >= 64) {
            if (next == null) {
                next = new Bucket();
            }
            next.set(index - 64);
        } else {
            bits |= 1L << index;
        }
    }

    public boolean isSet(int index) {
        if (index >= 64) {
            return next != null && next.isSet(index - 64);
        }
        return (bits & (1L << index)) != 0;
    }

    /**
     * Clears the bit at index and shifts every higher bit down by one, as the children after a
     * removed child move down one index. Returns whether the bit was set.
     */
    public boolean remove(int index) {
        if (index >= 64) {
            return next != null && next.remove(index - 64);
        }
        long mask = 1L << index;
        boolean wasSet = (bits & mask) != 0;
        long below = bits & (mask - 1);
        bits = below | ((bits & ~(mask | (mask - 1))) >>> 1);
        if (next != null) {
            if (next.isSet(0)) {
                set(63);
            }
            next.remove(0);
        }
        return wasSet;
    }
}
