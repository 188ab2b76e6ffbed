package unnamed;

import java.util.Vector;

// class Bucket - keyed container of entries

final class Bucket {

    public Bucket(int k) {
        key = (short) k;
        entries = new Vector<Object>();
    }

    public short key;
    public Vector entries;
}
