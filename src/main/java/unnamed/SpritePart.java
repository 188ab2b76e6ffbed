/*
 * Pairs one animation with its id, type and group inside a composed sprite. Only parts built with
 * withLinks get link vectors. dirty marks the part for drawing on the next paint.
 */
package unnamed;

import java.util.Vector;

final class SpritePart {
    public byte partId;
    public byte partType;
    public byte partGroup;
    Vector links;
    Vector reverseLinks;
    public Animation sprite;
    public boolean dirty;

    public SpritePart(String path, boolean withLinks, boolean flipX) {
        this.sprite = new Animation(path, flipX);
        if (withLinks) {
            this.links = new Vector();
            this.reverseLinks = new Vector();
        }

    }
}
