/*
 * Holds one sprite definition: a type id, a name, and the tile index, x offset, y offset and
 * hit-box arrays given to the constructor, which are stored by reference, not copied.
 */
package unnamed;

public final class SpriteDef {
    public String name;
    public short[] tileIndices;
    public short[] xOffsets;
    public short[] yOffsets;
    public short[] hitBoxes;
    public short typeId;

    public SpriteDef(short typeId, String spriteName, short[] tileIdData, short[] xOffsetData,
                     short[] yOffsetData, short[] hitboxData) {
        this.typeId = typeId;
        this.name = spriteName;
        this.tileIndices = tileIdData;
        this.xOffsets = xOffsetData;
        this.yOffsets = yOffsetData;
        this.hitBoxes = hitboxData;
    }
}
