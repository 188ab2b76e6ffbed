/*
 * A zone of the map (script command 3): a rectangle held as origin and right/bottom edges, its id,
 * the kind of touch that enters it, the command rows it queues and an active flag; width and
 * height are edge differences.
 */
package unnamed;

public final class Zone {
    public byte id;
    public byte kind;
    public short originX;
    public short originY;
    public short right;
    public short bottom;
    public String[][] commands;
    public boolean active;

    public final short width() {
        return (short)(this.right - this.originX);
    }

    public final short height() {
        return (short)(this.bottom - this.originY);
    }
}
