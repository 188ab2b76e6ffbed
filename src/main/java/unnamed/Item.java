/*
 * Holds one item's id, texts, price and short code and parameter tables, plus the count owned,
 * which setCount keeps between reserved and reserved + 99, so getAvailable is always 0 to 99.
 */
package unnamed;

public final class Item {
    public int id;
    public byte type;
    public String label;
    public String hint;
    public int price;
    public short[] codes;
    public short[] params;
    public short count;
    public short reserved;

    public Item(int id, byte type, String label, String hint, int price, short[] codes, short[] params) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.hint = hint;
        this.price = price;
        this.codes = codes;
        this.params = params;
    }

    public final void setCount(int count) {
        // The int is narrowed to short before clamping, so out-of-range inputs wrap first; with
        // reserved 5, setCount(200) gives 104 and setCount(1) gives 5.
        this.count = (short)count;
        if(this.count < this.reserved) {
            this.count = this.reserved;
        }

        if(this.count - this.reserved > 99) {
            this.count = (short)(99 + this.reserved);
        }

    }

    public final int getAvailable() {
        return this.count - this.reserved;
    }
}
