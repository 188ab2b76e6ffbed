/*
 * Assembles a character from several animated parts described by an .aas resource, and falls back
 * to one plain animation when that file cannot be opened. The root part's current sequence picks,
 * through per-sequence link records, which sequence each child plays and where it attaches.
 * Painting places children at their parents' attach points and draws the parts in a per-frame
 * order. updateAll advances the parts each tick, and one driving part per sequence passes its
 * advance back through the link tree.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ComposedSprite {

    Vector parts;
    private byte rootId;
    /**
     * Indexed by sequence and then frame, it gives the draw order of part ids used by paint and
     * updateAll.
     */
    private byte[][][] linkTable;
    /**
     * One part id per root sequence, naming the part whose advance triggers linkPart.
     */
    private byte[] stateTable;
    /**
     * The root part after a successful load, or the only part in fallback mode.
     */
    SpritePart current;
    private boolean composed;

    /**
     * Resets every part's animation and drops all tables. A fresh instance is handled because
     * parts and linkTable are checked for null first.
     */
    public final void release() {
        int i;
        if (this.parts != null) {
            for (i = 0; i < this.parts.size(); ++i) {
                SpritePart part;
                (part = (SpritePart) this.parts.elementAt(i)).sprite.reset();
                part.sprite = null;
                part.links = null;
                part.reverseLinks = null;
            }
            this.parts.removeAllElements();
            this.parts = null;
        }

        if (this.linkTable != null) {
            for (i = 0; i < this.linkTable.length; ++i) {
                for (int j = 0; j < this.linkTable[i].length; ++j) {
                    this.linkTable[i][j] = null;
                }
            }
        }

        this.linkTable = null;
        this.stateTable = null;
        this.current = null;
    }

    public ComposedSprite(String name, boolean mirrored) {
        load(name, mirrored);
    }

    /**
     * Reads the .aas layout: the part count, then for each part its path, id, type, group and two
     * lists of link records, then the root id, the draw-order table and the state table. The reads
     * must stay in this order because the file has no offsets.
     */
    private void load(String name, boolean mirrored) {
        release();
        parts = new Vector();
        composed = true;
        parts.removeAllElements();
        BinaryReader reader = new BinaryReader();
        StringBuffer sb = new StringBuffer();
        sb.append("/action/");
        sb.append(name);
        sb.append(".aas");
        if (reader.open(sb.toString())) {
            byte partCount = reader.readByte();
            for (byte i = 0; i < partCount; ++i) {
                String partPath = reader.readString();
                // Parts are built with link vectors because the composed path reads links from
                // them.
                SpritePart part = new SpritePart(partPath, true, mirrored);
                part.partId = reader.readByte();
                part.partType = reader.readByte();
                part.partGroup = reader.readByte();
                byte linkCount = reader.readByte();

                byte b;
                byte[][] bs;
                int k;
                // There is one entry per sequence of this part. Each record is five bytes: byte 0
                // is the child part id, byte 1 the child's sequence, and bytes 3 and 4 the
                // attach-point indices on the parent and on the child.
                for (int j = 0; j < linkCount; ++j) {
                    if ((b = reader.readByte()) != 0) {
                        bs = new byte[b][];
                        for (k = 0; k < b; ++k) {
                            bs[k] = new byte[5];
                            bs[k][0] = reader.readByte();
                            bs[k][1] = reader.readByte();
                            bs[k][2] = reader.readByte();
                            bs[k][3] = reader.readByte();
                            bs[k][4] = reader.readByte();
                        }

                        part.links.addElement(bs);
                    } else {
                        // A null keeps the vector index equal to the sequence index for sequences
                        // that have no children.
                        part.links.addElement(null);
                    }
                }

                byte reverseCount = reader.readByte();

                for (int l = 0; l < reverseCount; ++l) {
                    if ((b = reader.readByte()) != 0) {
                        bs = new byte[b][];

                        for (k = 0; k < b; ++k) {
                            bs[k] = new byte[5];
                            bs[k][0] = reader.readByte();
                            bs[k][1] = reader.readByte();
                            bs[k][2] = reader.readByte();
                            bs[k][3] = reader.readByte();
                            bs[k][4] = reader.readByte();
                        }

                        part.reverseLinks.addElement(bs);
                    } else {
                        part.reverseLinks.addElement(null);
                    }
                }

                parts.addElement(part);
            }

            rootId = reader.readByte();
            byte stateCount = reader.readByte();
            linkTable = new byte[stateCount][][];

            byte m;
            for (m = 0; m < stateCount; ++m) {
                byte frameCount = reader.readByte();
                linkTable[m] = new byte[frameCount][];

                for (int k = 0; k < frameCount; ++k) {
                    byte len = reader.readByte();
                    linkTable[m][k] = new byte[len];

                    for (int p = 0; p < len; ++p) {
                        linkTable[m][k][p] = reader.readByte();
                    }
                }
            }

            m = reader.readByte();
            stateTable = new byte[m];

            for (byte n2 = 0; n2 < m; ++n2) {
                stateTable[n2] = reader.readByte();
            }

            reader.close();
            // The root part is looked up by id, not by its position in the file.
            current = findPart(rootId);
        } else {
            // No .aas file: fall back to a single plain sprite
            composed = false;
            current = new SpritePart(name, false, mirrored);
        }
    }

    /**
     * Linear search by id; it returns the first match, or null when none matches.
     */
    private SpritePart findPart(byte partId) {
        for (int i = 0; i < parts.size(); ++i) {
            SpritePart part;
            if ((part = (SpritePart) parts.elementAt(i)).partId == partId) {
                return part;
            }
        }

        return null;
    }

    /**
     * Walks the link tree depth first from partId and gives each child the sequence that its
     * parent's current sequence calls for. A group-1 child already on that sequence is left alone;
     * any other child is set again even if unchanged.
     */
    private void applyLinks(byte partId) {
        SpritePart part;
        byte[][] bs;
        if ((part = findPart(partId)).links.size() > 0 && (bs = (byte[][]) part.links.elementAt(part.sprite.getSequenceIndex())) != null) {
            for (int i = 0; i < bs.length; ++i) {
                SpritePart sub = findPart(bs[i][0]);
                if (sub.partGroup != 1 || sub.sprite.getSequenceIndex() != bs[i][1]) {
                    sub.sprite.setSequenceIndex(bs[i][1]);
                }

                applyLinks(bs[i][0]);
            }
        }

    }

    public final void setState(int idx) {
        // Indices past the root's sequence count are ignored. Children are relinked only in
        // composed mode and only when the chosen sequence has a link entry.
        if (idx < current.sprite.actionData.getSequenceCount()) {
            current.sprite.setSequenceIndex(idx);
            if (composed && current.sprite.getSequenceIndex() < current.links.size()) {
                applyLinks(current.partId);
                return;
            }
        }

    }

    /**
     * Places each child so that its attach point lands on the parent's. Example: parent x 100,
     * parent attach offset 10 and child attach offset 4 give child x 106. It recurses so
     * grandchildren follow, and it marks each placed part dirty.
     */
    private void updatePartLinks(SpritePart part) {
        byte[][] links;
        if (part.links.size() > 0 && (links = (byte[][]) part.links.elementAt(part.sprite.getSequenceIndex())) != null) {
            for (int i = 0; i < links.length; ++i) {
                int x = part.sprite.getPosX() + part.sprite.getOffset(links[i][3]);
                int y = part.sprite.getPosY() + part.sprite.getFrameValue(links[i][3]);
                SpritePart child = this.findPart(links[i][0]);
                short childX = child.sprite.getOffset(links[i][4]);
                short childY = child.sprite.getFrameValue(links[i][4]);
                child.sprite.setPosition((short) (x - childX), (short) (y - childY));
                child.dirty = true;
                this.updatePartLinks(child);
            }
        }

    }

    /**
     * Only parts reached through the link tree are marked dirty, so parts not linked from the
     * root's current sequence are not drawn. The draw order for the current sequence and frame
     * must list at least parts.size() ids.
     */
    public final void paint(Graphics graphics) {
        SpritePart part;
        if (composed && current.sprite.getSequenceIndex() < current.links.size()) {
            current.dirty = true;
            updatePartLinks(current);

            for (int i = 0; i < parts.size(); ++i) {
                if ((part = findPart(linkTable[current.sprite.getSequenceIndex()][current.sprite.getFrameIndex()][i])).dirty) {
                    part.sprite.paint(graphics);
                    // Because dirty is cleared here, a part is drawn on the next paint only if it
                    // is relinked again.
                    part.dirty = false;
                }
            }

        } else {
            current.sprite.paint(graphics);
        }
    }

    public final void updateAll() {
        if (composed && current.sprite.getSequenceIndex() < current.links.size()) {
            // The id of the part whose advance, in this sequence, triggers linkPart.
            byte stateValue = stateTable[current.sprite.getSequenceIndex()];

            for (int i = 0; i < parts.size(); ++i) {
                // A state with no frames in the draw table advances nothing.
                if (linkTable[current.sprite.getSequenceIndex()].length > 0) {
                    SpritePart part;
                    // Type-0 parts advance only when they are the driving part; parts of any other
                    // type always advance on their own.
                    if ((part = findPart(linkTable[current.sprite.getSequenceIndex()][current.sprite.getFrameIndex()][i])).partType == 0) {
                        if (part.partId == stateValue && part.sprite.advance(true)) {
                            linkPart(rootId, part.partId);
                        }
                    } else {
                        part.sprite.advance(true);
                    }
                }
            }

        } else {
            current.sprite.advance(true);
        }
    }

    /**
     * Visits parent and every part linked below it for its current sequence. Each type-0 part
     * other than child gets advance(false).
     */
    private void linkPart(byte parent, byte child) {
        SpritePart part;
        if ((part = findPart(parent)).partId != child && part.partType == 0) {
            part.sprite.advance(false);
        }

        byte[][] bs;
        if (part.links.size() > 0 && (bs = (byte[][]) part.links.elementAt(part.sprite.getSequenceIndex())) != null) {
            for (int i = 0; i < bs.length; ++i) {
                linkPart(findPart(bs[i][0]).partId, child);
            }
        }

    }

}
