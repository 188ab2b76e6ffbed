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

    public SpritePart(String string, boolean withLinks, boolean flipX) {
        this.sprite = new Animation(string, flipX);
        if (withLinks) {
            this.links = new Vector();
            this.reverseLinks = new Vector();
        }

    }
}
