/*
 * Plain record of a rectangle held as origin and right/bottom edges, with gravity bytes, a cell
 * grid and a selection flag; width and height are edge differences.
 */
package unnamed;

public final class Move {
    public byte gravityX;
    public byte gravityY;
    public short originX;
    public short originY;
    public short right;
    public short bottom;
    public String[][] cells;
    public boolean selected;

    public final short width() {
        return (short)(this.right - this.originX);
    }

    public final short height() {
        return (short)(this.bottom - this.originY);
    }
}
