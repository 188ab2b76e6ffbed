package unnamed;

import java.util.Vector;

// CyclicList class used to store and iterate over string arrays
public final class CyclicList {

    public CyclicList() {
        items = new Vector<>();
    }

    public final void insertAt(String[] data, int index) {
        items.insertElementAt(data, index);
    }

    public final void add(Object data) {
        items.addElement(data);
    }

    public final void clear() {
        items.removeAllElements();
        cursor = 0;
    }

    public final String[] poll() {
        if (items.size() <= 0)
            return null;

        String[] data = (String[]) items.elementAt(0);
        items.removeElementAt(0);
        if (cursor > 0)
            cursor--;
        return data;
    }

    public final void moveCursor(boolean direction) {
        if (!direction) {
            cursor--;

            if (cursor < 0) {
                cursor = items.size() - 1;
            }
        } else {
            cursor++;

            if (cursor >= items.size()) {
                cursor = 0;
            }
        }
    }

    public final String[] next(boolean direction) {
        // just a wrapper - returns the entry at the cursor in 'items' and advances
        // the 'cursor' in the specified direction (direction = true going forward)
        String[] data = (String[]) items.elementAt(cursor);
        moveCursor(direction);
        return data;
    }

    public final int size() {
        // determines the size of 'items'
        return items.size();
    }
    public Vector items;
    int cursor;
}
