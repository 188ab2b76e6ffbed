/*
 * Plain data holder with public fields; each instance allocates its own five-byte scratch array.
 */
package unnamed;

public final class Formation {
    public String name;
    public short width;
    public int flagBits;
    public int position;
    public short count;
    public byte kind;
    public short height;
    public short[] widths;
    public byte[] scratch = new byte[5];
    public String text;
}
