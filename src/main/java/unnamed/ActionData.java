/*
 * Loads a binary animation resource (.sp2) into short arrays and answers lookups on it. The
 * constructor reads three sections in order: sprite rectangles, per-frame records, then sequences.
 * The getters index those tables at fixed offsets. Each frame and each sequence keeps a small
 * header inside its own array, so readers can use the stored counts to find the later blocks
 * without any other bookkeeping.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionData {

    public short[] spriteRects = null;
    public short[][] frameRects = null;
    private byte sequenceCount;
    private short[][] sequenceTable = null;
    public int speed = 1;

    /**
     * A path without a leading slash is taken as relative to /action/. Any exception while reading
     * ends loading silently: tables read before the failure stay filled, and later ones stay null.
     */
    public ActionData(String path) {
        if (path.charAt(0) != '/') {
            path = "/action/" + path;
        }

        try {
            InputStream is = getClass().getResourceAsStream(path + ".sp2");
            DataInputStream dis = new DataInputStream(is);
            // These header fields are read only to move past them; their values are not kept.
            dis.readInt();
            dis.readByte();
            dis.readByte();
            int rectCount = dis.readInt();
            // Four shorts per rectangle, stored flat, so rectangle n occupies indices 4n to 4n+3.
            spriteRects = new short[rectCount << 2];

            int j;
            for (int n = 0; n < rectCount; ++n) {
                spriteRects[n << 2] = dis.readShort();
                spriteRects[(n << 2) + 1] = dis.readShort();
                spriteRects[(n << 2) + 2] = dis.readShort();
                spriteRects[(n << 2) + 3] = dis.readShort();
            }

            int frameCount = dis.readInt();
            frameRects = new short[frameCount][];

            for (int frame = 0; frame < frameCount; ++frame) {
                int parts = dis.readInt();
                int boxes = dis.readInt();
                int points = dis.readInt();

                // Each frame: 8 header shorts, then parts, boxes and points
                int totalLen = 8 + (parts << 2) + (boxes << 2) + (points << 1);
                frameRects[frame] = new short[totalLen];

                int idx = 0;
                // Slots 0 to 3 hold the total length and the three counts, so getters can rebuild
                // block offsets. Slots 4 to 7 are four shorts copied from the stream.
                frameRects[frame][idx++] = (short) totalLen;
                frameRects[frame][idx++] = (short) parts;
                frameRects[frame][idx++] = (short) boxes;
                frameRects[frame][idx++] = (short) points;
                frameRects[frame][idx++] = dis.readShort();
                frameRects[frame][idx++] = dis.readShort();
                frameRects[frame][idx++] = dis.readShort();
                frameRects[frame][idx++] = dis.readShort();

                for (int p = 0; p < parts; ++p) {
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                }

                for (int p = 0; p < boxes; ++p) {
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                }

                for (int p = 0; p < points; ++p) {
                    frameRects[frame][idx++] = dis.readShort();
                    frameRects[frame][idx++] = dis.readShort();
                }
            }

            // The count is stored as a byte, so its range is that of a byte.
            sequenceCount = (byte) dis.readInt();
            sequenceTable = new short[sequenceCount][];

            for (j = 0; j < sequenceCount; ++j) {
                int length = dis.readInt();
                byte flag = dis.readByte();
                // Layout is total, length, flag, duration, then frameId/ticks pairs. For length 3,
                // total is 4 + 6 = 10 shorts.
                int total = 4 + (length << 1);
                sequenceTable[j] = new short[total];
                sequenceTable[j][0] = (short) total;
                sequenceTable[j][1] = (short) length;
                sequenceTable[j][2] = (short) flag;
                // The duration is read as an int and narrowed to a short.
                sequenceTable[j][3] = (short) dis.readInt();
                for (int n = 0; n < length; ++n) {
                    sequenceTable[j][4 + (n << 1)] = dis.readShort();
                    sequenceTable[j][4 + (n << 1) + 1] = dis.readShort();
                }
            }

            dis.close();
        } catch (Exception ignored) {
        }
    }

    public final byte getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Sequence indices at or past the end fall back to the last sequence. idx is used unchecked;
     * the tick count of entry n sits at 4 + 2n + 1.
     */
    public final short getFrameTicks(int sequence, int idx) {
        if (sequence >= sequenceTable.length) {
            sequence = sequenceTable.length - 1;
        }
        return this.sequenceTable[sequence][4 + (idx << 1) + 1];
    }

    public final short getSequenceLength(int sequence) {
        if (sequence >= sequenceTable.length) {
            sequence = sequenceTable.length - 1;
        }
        return this.sequenceTable[sequence][1];
    }

    /**
     * Same clamp as getFrameTicks; the frame id of entry n sits at 4 + 2n.
     */
    public final short getFrameId(int sequence, int idx) {
        if (sequence >= sequenceTable.length) {
            sequence = sequenceTable.length - 1;
        }
        return this.sequenceTable[sequence][4 + (idx << 1)];
    }

    /**
     * Attach points follow the part and box blocks. With 2 parts, 1 box and idx 1, the x value is
     * at 8 + 8 + 4 + 2 = 22. A frame or index past the end yields 0 instead of throwing.
     */
    public final short getAttachX(int frame, int idx) {
        if (frame >= frameRects.length) return 0;
        int parts = this.frameRects[frame][1];
        int boxes = this.frameRects[frame][2];
        int index = 8 + (parts << 2) + (boxes << 2) + (idx << 1);
        if (index >= frameRects[frame].length) return 0;
        return this.frameRects[frame][8 + (parts << 2) + (boxes << 2) + (idx << 1)];
    }

    /**
     * The y value is the slot after x (23 in the same example) and has the same bounds checks.
     */
    public final short getAttachY(int frame, int idx) {
        if (frame >= frameRects.length) return 0;
        int parts = this.frameRects[frame][1];
        int boxes = this.frameRects[frame][2];
        if (8 + (parts << 2) + (boxes << 2) + (idx << 1) + 1 >= frameRects[frame].length) return 0;
        return this.frameRects[frame][8 + (parts << 2) + (boxes << 2) + (idx << 1) + 1];
    }

    /**
     * Reads the duration slot without the clamp the other sequence getters apply.
     */
    public final short getDuration(int idx) {
        return sequenceTable[idx][3];
    }

    public static void drawRegion(Graphics graphics, Image image, int x0, int y0, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, x0, y0, w, h, transform, x, y, anchor);
    }

    public static final byte[] slotOrder = {0, 5, 3, 6, 2, 7, 1, 4};

    /**
     * The box and attach-point counts come from header slots 2 and 3 of the given frame.
     */
    public final int getBoxCount(byte idx) {
        return frameRects[idx][2];
    }

    public final int getAttachCount(byte idx) {
        return frameRects[idx][3];
    }

}
