/*
 * Wraps an int as a hash key: hashCode is the value itself, and equals matches any IntKey holding
 * the same value.
 */
package unnamed;

public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int i) {
        value = i;
    }

    public final int hashCode() {
        return this.value;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof IntKey) {
            return ((IntKey) obj).value == this.value;
        }
        return false;
    }
}
