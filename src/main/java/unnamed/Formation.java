/*
 * A battle formation as GameData reads it; levels holds how far forward each of the five slots stands.
 */
package unnamed;

public final class Formation {
    public String name;
    public short id;
    public int cost;
    public int attackPercent;
    public short requiredCount;
    public byte kind;
    public short height;
    public short[] flags;
    public byte[] levels = new byte[5];
    public String description;
}
