/*
 * Holds one item's id, texts and short code tables, plus a counter that setValue keeps between
 * minValue and minValue + 99, so getOffset is always 0 to 99.
 */
package unnamed;

public final class Item {
    public int id;
    public byte type;
    public String label;
    public String hint;
    public int extra;
    public short[] codes;
    public short[] texts;
    public short value;
    public short minValue;

    public Item(int id, byte type, String label, String hint, int extra, short[] codes, short[] texts) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.hint = hint;
        this.extra = extra;
        this.codes = codes;
        this.texts = texts;
    }

    public final void setValue(int value) {
        // The int is narrowed to short before clamping, so out-of-range inputs wrap first; with
        // minValue 5, setValue(200) gives 104 and setValue(1) gives 5.
        this.value = (short)value;
        if(this.value < this.minValue) {
            this.value = this.minValue;
        }

        if(this.value - this.minValue > 99) {
            this.value = (short)(99 + this.minValue);
        }

    }

    public final int getOffset() {
        return this.value - this.minValue;
    }
}
