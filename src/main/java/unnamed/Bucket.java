/*
 * Pairs a short key with a growable list of entries.
 */
package unnamed;

import java.util.Vector;

final class Bucket {

    public Bucket(int k) {
        key = (short) k;
        entries = new Vector<Object>();
    }

    public short key;
    public Vector entries;
}
