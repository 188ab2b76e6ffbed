/*
 * Plays a frame-based animation whose layout comes from an ActionData fetched through GameData and
 * whose pixels come from a shared, reference-counted image set. loadPath works out a numeric
 * action id from the path, acquires both resources and keeps their keys so that reset can release
 * them later. It must run before any frame query, because those queries read actionData. advance
 * moves frame timing and looping forward, and paint and drawFrame draw every part of the current
 * frame, flipping codes and x positions when mirrored is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation extends Sprite {
    /**
     * Layout data acquired with acquireActionData under path; reset sets it to null, so frame queries
     * fail until loadPath runs again.
     */
    protected ActionData actionData;
    private Image[] images;
    /**
     * True when images holds one image per part; false when images[0] is a single sheet that is
     * cut up using spriteRects.
     */
    private boolean packed;
    private short frameIndex = 0;
    private short sequenceIndex = 0;
    private short frameTicks = 0;
    private String path;
    private String actionKey;
    /**
     * -1 means loop forever; finished becomes nonzero once loopsDone reaches this limit.
     */
    private short loopLimit;
    private short loopsDone;
    private byte finished;
    private boolean mirrored;

    public Animation(String path, boolean mirrored) {
        this.mirrored = mirrored;
        this.loadPath(path, false);
    }

    public final void toggleMirror() {
        this.mirrored = !this.mirrored;
    }

    /**
     * Releases the action data by path, and releases the image set by actionKey only if images
     * were loaded, so each acquire from loadPath is undone once.
     */
    public void reset() {
        GameData.releaseActionData(this.path);
        this.actionData = null;
        this.path = null;
        if (this.images != null) {
            GameData.releaseImage(this.actionKey);
            this.images = null;
        }
        this.actionKey = null;
    }

    /**
     * Builds the same keys as loadPath from a bare number, so "12" gives "/action/12" plus
     * "/action/" and the group of 12. It acquires or releases both without needing an instance; a
     * non-numeric name makes parseInt throw.
     */
    public static void loadAction(String actionName, boolean acquire) {
        int actionId = Integer.parseInt(actionName);
        actionName = "/action/" + actionName;
        short group = GameData.resolveGroup(actionId);
        if (acquire) {
            GameData.acquireActionData(actionName);
            GameData.acquireImage("/action/" + group);
        } else {
            GameData.releaseActionData(actionName);
            GameData.releaseImage("/action/" + group);
        }
    }

    /**
     * Accepts a bare number, which is prefixed to become "/action/N", or a slash path whose text
     * after the last '/' must be digits, so "/x/7" gives id 7. Pass release as true when replacing
     * an earlier load, so its references are dropped first.
     */
    public final void loadPath(String newPath, boolean release) {
        if (release) {
            this.reset();
        }

        this.path = newPath;
        String digits = "";
        int actionId = 0;
        char ch;
        if (this.path.charAt(0) == '/') {
            // the action id is the part after the last '/'
            for (int pos = this.path.length() - 1; pos >= 0 && (ch = this.path.charAt(pos)) != '/'; --pos) {
                digits = ch + digits;
            }

            actionId = Integer.parseInt(digits);
        } else {
            actionId = Integer.parseInt(this.path);
            this.path = "/action/" + this.path;
        }

        this.actionData = GameData.acquireActionData(this.path);
        short group = GameData.resolveGroup(actionId);
        this.actionKey = "/action/" + group;
        RefCountedImage loaded = GameData.acquireImage(this.actionKey);
        this.images = loaded.frames;
        this.packed = loaded.sheet;
        this.setLoopLimit(-1);
    }

    public final String getPath() {
        return this.path;
    }

    public final ActionData getActionData() {
        return this.actionData;
    }

    public final short getFrameIndex() {
        return this.frameIndex;
    }

    public final int getBoxCount() {
        // Narrowing the frame id to byte wraps ids above 127 to negative values.
        byte frame = (byte) this.actionData.getFrameId(this.sequenceIndex, this.frameIndex);
        return this.actionData.getBoxCount(frame);
    }

    public final int getAttachCount() {
        byte frame = (byte) this.actionData.getFrameId(this.sequenceIndex, this.frameIndex);
        return this.actionData.getAttachCount(frame);
    }

    public final void setFrameIndex(int index) {
        // Indexes at or beyond the sequence's frame count (getSequenceLength) are ignored without notice.
        if (index < this.actionData.getSequenceLength(this.sequenceIndex)) {
            this.frameIndex = (short) index;
        }

    }

    public final short getFrameValue(int index) {
        return this.actionData.getAttachY(this.actionData.getFrameId(this.sequenceIndex, this.frameIndex), index);
    }

    public final short getOffset(int index) {
        short offset = this.actionData.getAttachX(this.actionData.getFrameId(this.sequenceIndex, this.frameIndex), index);
        // Negated when mirrored, so a point 5 to the right of the origin becomes 5 to the left.
        return this.mirrored ? (short) (-offset) : offset;
    }

    public final short getSequence() {
        return this.sequenceIndex;
    }

    /**
     * Restarts at frame 0 and goes back to endless looping; the index is narrowed to byte.
     */
    public final void setSequenceIndex(int index) {
        this.resetFrame();
        this.sequenceIndex = (byte) index;
        this.setLoopLimit(-1);
    }

    public final void resetFrame() {
        this.frameIndex = 0;
        this.frameTicks = 0;
    }

    public final void setLoopLimit(int limit) {
        this.loopsDone = 0;
        this.loopLimit = (short) limit;
        this.finished = 0;
    }

    public final boolean isFinished() {
        return this.finished == 0 ? false : true;
    }

    /**
     * Returns true when the frame changed. When timed, frameTicks must first reach the frame's
     * hold count (getFrameTicks); when untimed, every call steps. With a limit of 1 and three frames,
     * the step after frame 2 raises loopsDone to 1, keeps frame 2, marks the animation finished
     * and returns false. A limit of 0 wraps endlessly, like -1.
     */
    public final boolean advance(boolean timed) {
        if (this.isFinished()) {
            return false;
        } else {
            ++this.frameTicks;
            if (this.frameTicks < this.actionData.getFrameTicks(this.sequenceIndex, this.frameIndex) && timed) {
                return false;
            } else {
                this.frameTicks = 0;
                ++this.frameIndex;
                if (this.frameIndex >= this.actionData.getSequenceLength(this.sequenceIndex)) {
                    if (this.loopLimit == -1 || this.loopsDone >= this.loopLimit) {
                        this.frameIndex = 0;
                    } else if (++this.loopsDone >= this.loopLimit) {
                        --this.frameIndex;
                        this.finished = 1;
                        return false;
                    } else {
                        this.frameIndex = 0;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Adds column 4 of the current frame record to posY, or 0 when the frame id is outside
     * frameRects.
     */
    public final int getOffsetX() {
        short y = this.posY;
        short frame;
        return y + ((frame = this.actionData.getFrameId(this.sequenceIndex, this.frameIndex)) >= 0 && frame < this.actionData.frameRects.length ? this.actionData.frameRects[frame][4] : (short) 0);
    }

    public final int getRightX() {
        // Adds the current frame's width (column 6) to posX.
        return super.posX + this.getFrameWidth(-1);
    }

    public final short getSequenceIndex() {
        return this.sequenceIndex;
    }

    /**
     * Static scratch shared by every instance. Slots 0-3 hold part id, x, y and flip code; 4-5 the
     * sheet source; 6-7 the size; 8 the frame id; 9 the part count; 10 the record cursor; 11-14
     * the caller's clip.
     */
    private static int[] drawScratch = new int[15];

    public final void drawFrame(Graphics graphics, int x, int y) {
        int[] v = drawScratch;
        for (int k = 14; k >= 0; k--) v[k] = 0;
        // part records of a frame start at index 8, four values each
        byte partsStart = 8;
        v[11] = graphics.getClipX();
        v[12] = graphics.getClipY();
        v[13] = graphics.getClipWidth();
        v[14] = graphics.getClipHeight();
        // Parts are drawn only when getDuration of the sequence is 0.
        if (this.actionData.getDuration(this.sequenceIndex) == 0) {
            v[8] = this.actionData.getFrameId(this.sequenceIndex, this.frameIndex);
            v[9] = this.actionData.frameRects[v[8]][1];
            v[10] = partsStart;

            for (int part = 0; part < v[9]; ++part) {
                v[0] = this.actionData.frameRects[v[8]][0 + v[10]];
                v[1] = this.actionData.frameRects[v[8]][1 + v[10]];
                v[2] = this.actionData.frameRects[v[8]][2 + v[10]] + y;
                v[6] = this.actionData.spriteRects[(v[0] << 2) + 2];
                v[7] = this.actionData.spriteRects[(v[0] << 2) + 3];
                v[3] = this.actionData.frameRects[v[8]][3 + v[10]];
                if (this.mirrored) {
                    // Mirroring swaps the flip code for the slotOrder entry four places further
                    // on, wrapping modulo 8.
                    for (int j = 0; j < ActionData.slotOrder.length; ++j) {
                        if (ActionData.slotOrder[j] == v[3]) {
                            v[3] = ActionData.slotOrder[(j + 4) % 8];
                            break;
                        }
                    }

                    // The width and margin terms cancel, leaving -(width + x), so a part at x 3
                    // that is 10 wide lands at -13 and ends at the origin.
                    v[1] = -this.getFrameWidth(v[8]) - this.getFrameMargin(v[8])
                            + (this.getFrameWidth(v[8]) + this.getFrameMargin(v[8]) - (v[6] + (v[1])));
                }

                v[1] += x;
                // Restores the saved clip before each part, so an earlier part's setClipRect does
                // not narrow later tests.
                graphics.setClip(v[11], v[12], v[13], v[14]);
                if (UiHelper.rectsOverlap(v[1], v[2], v[6], v[7], v[11], v[12], v[13], v[14])) {
                    // Packed sets draw a whole image per part; otherwise the part is cut out of
                    // the sheet at spriteRects columns 0-1 and clipped to its destination. Anchor
                    // 20 is TOP|LEFT.
                    if (this.packed) {
                        ActionData.drawRegion(graphics, this.images[v[0]], 0, 0, v[6], v[7], v[3], v[1], v[2], 20);
                    } else {
                        v[4] = this.actionData.spriteRects[v[0] << 2];
                        v[5] = this.actionData.spriteRects[(v[0] << 2) + 1];
                        UiHelper.setClipRect(graphics, v[1], v[2], v[6], v[7], false);
                        ActionData.drawRegion(graphics, this.images[0], v[4], v[5], v[6], v[7], v[3], v[1], v[2], 20);
                    }
                }

                v[10] += 4;
            }
        }

        // Leaves the caller's clip as it found it.
        graphics.setClip(v[11], v[12], v[13], v[14]);
    }

    public void paint(Graphics graphics) {
        if (!this.enabled) {
            return;
        }
        if (this.visible) {
            // Visible sprites are placed relative to the map by subtracting the engine's map
            // offset; others use their raw position.
            this.drawFrame(graphics, super.posX - GameEngine.getInstance().getMapX(), this.posY - GameEngine.getInstance().getMapY());
            return;
        }
        this.drawFrame(graphics, super.posX, this.posY);

    }

    private int getFrameWidth(int frame) {
        if (frame == -1) {
            frame = this.actionData.getFrameId(this.sequenceIndex, this.frameIndex);
        }

        return frame >= 0 && frame < this.actionData.frameRects.length ? this.actionData.frameRects[frame][6] : 0;
    }

    public final int getFrameMargin(int frame) {
        if (frame == -1) {
            frame = this.actionData.getFrameId(this.sequenceIndex, this.frameIndex);
        }

        // The margin is the absolute value of column 7 minus the width, or 0 for ids outside
        // frameRects.
        return frame >= 0 && frame < this.actionData.frameRects.length ? Math.abs(this.actionData.frameRects[frame][7]) - this.getFrameWidth(frame) : 0;
    }

    public void update() {
    }
}
