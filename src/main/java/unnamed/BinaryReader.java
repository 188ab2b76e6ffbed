/*
 * Reads big-endian numbers and length-prefixed UTF-8 strings from a classpath resource, applying
 * XOR 77 to each byte while decrypt is true. open must succeed before any read. Read errors give 0
 * or null instead of exceptions, so truncated data reads as zeros. readStringTable and
 * readShortArray build on readString.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class BinaryReader {
    private InputStream stream;
    private DataInputStream dataStream;
    boolean decrypt = true;

    public final boolean open(String path) {
        this.stream = this.getClass().getResourceAsStream(path);
        if (this.stream == null) {
            return false;
        } else {
            this.dataStream = new DataInputStream(this.stream);
            return true;
        }
    }

    public final byte readByte() {
        try {
            byte value = this.dataStream.readByte();
            if (this.decrypt) {
                value ^= 77;
            }
            return value;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns 0-255 so that lower bytes of multi-byte values are not sign-extended; a decoded 0xFF
     * gives 255, not -1.
     */
    private short readUnsignedByte() {
        short value = 0;
        try {
            value = (short) this.dataStream.readByte();
            if (this.decrypt) {
                value ^= 77;
            }

            if (value < 0) {
                value += 256;
            }
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * High byte signed, low byte unsigned, so decoded bytes 0x01 and 0xFF give 511.
     */
    public final short readShort() {
        return (short) ((short) (this.readByte() << 8) + this.readUnsignedByte());
    }

    public final int readInt() {
        return (this.readByte() << 24) + (this.readUnsignedByte() << 16) + (this.readUnsignedByte() << 8) + this.readUnsignedByte();
    }

    /**
     * Skipped bytes bypass decoding, which is harmless because they are discarded.
     */
    public final void skip(int count) {
        try {
            this.dataStream.skipBytes(count);
        } catch (Exception e) {
        }
    }

    public final void readBytes(byte[] buffer, int count) {
        for (int i = 0; i < count; ++i) {
            buffer[i] = this.readByte();

        }
    }

    public final void skipString() {
        short length;
        if ((length = this.readShort()) > 0) {
            this.skip(length);
        }

    }

    /**
     * A length of zero or less, or a failed UTF-8 decode, gives null.
     */
    public final String readString() {
        short length;
        if ((length = this.readShort()) > 0) {
            byte[] bytes = new byte[length];
            this.readBytes(bytes, length);
            String text = null;

            try {
                text = new String(bytes, 0, length, "UTF-8");
            } catch (Exception e) {
            }

            return text;
        } else {
            return null;
        }
    }

    public final void close() {
        try {
            if (this.dataStream != null) {
                this.dataStream.close();
                this.dataStream = null;
            }

            this.stream = null;
        } catch (Exception e) {
        }

    }

    public final short[] readShortArray() {
        String[][] table;
        if ((table = this.readStringTable()) != null) {
            // Only the first row is used; each entry is parsed as an integer and narrowed to
            // short, and a non-numeric entry throws.
            short[] values = new short[(table[0]).length];
            for (int i = 0; i < (table[0]).length; ++i) {
                values[i] = (short) Integer.parseInt((table[0])[i]);
            }

            return values;
        } else {
            return null;
        }
    }

    public final String[][] readStringTable() {
        String text;
        // A null or empty string gives null; otherwise UiHelper splits the text on ';' and ' '.
        return (text = this.readString()) != null && text.length() > 0 ? UiHelper.parseTable(text, ';', ' ') : null;
    }
}
