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

    public final void add(final int n) {
        final int size = this.size + 1;
        final int length = this.elements.length;
        if (size > length) {
            final int[] elements = this.elements;
            int n2 = (length * 3 >> 1) + 1;
            if (n2 < size) {
                n2 = size;
            }
            this.elements = new int[n2];
            System.arraycopy(elements, 0, this.elements, 0, elements.length);
        }
        this.elements[this.size++] = n;
    }

    public final void removeAt(int i) {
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
        this.elements[this.size - 1] = 0;
        --this.size;
    }

    public final void clear() {
        this.size = 0;
        this.elements = null;
        this.allocate();
    }
}
