/*
 * A growable list of primitive ints backed by an array that is enlarged by about half when full.
 * Removal shifts later items left, and clearing replaces the array with a fresh one of the
 * capacity given at construction.
 */
package unnamed;

public final class IntArrayList
{
    private int capacity;
    int size;
    int[] elements;

    public IntArrayList(final int capacity) {
        super();
        this.capacity = capacity;
        this.allocate();
    }

    private void allocate() {
        this.elements = new int[this.capacity];
    }

    public final void add(final int value) {
        final int needed = this.size + 1;
        final int length = this.elements.length;
        if (needed > length) {
            final int[] old = this.elements;
            // The array grows to one and a half times its length plus one. For example, a length
            // of 4 becomes (12 >> 1) + 1 = 7, and a length of 0 becomes 1.
            int newLength = (length * 3 >> 1) + 1;
            if (newLength < needed) {
                newLength = needed;
            }
            this.elements = new int[newLength];
            System.arraycopy(old, 0, this.elements, 0, old.length);
        }
        this.elements[this.size++] = value;
    }

    public final void removeAt(int i) {
        // Indexes at or past size, or below zero, are ignored silently rather than throwing.
        if (i > this.size - 1) {
            return;
        }
        if (i < 0) {
            return;
        }
        while (i < this.size - 1) {
            this.elements[i] = this.elements[i + 1];
            ++i;
        }
        // Zeroes the vacated last slot so stale values don't linger past size.
        this.elements[this.size - 1] = 0;
        --this.size;
    }

    public final void clear() {
        this.size = 0;
        this.elements = null;
        // Drops the grown array and starts again at the original capacity.
        this.allocate();
    }
}
