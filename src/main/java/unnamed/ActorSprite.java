/*
 * Wraps one actor graphic: either a composed multi-part sprite (mode 3) or a single animation.
 * Painting, frame selection, movement and visibility are forwarded to whichever one the mode
 * chose. update adds an optional loop limit: each call made while the current sequence is on its
 * last frame is counted, and advancing stops once the count reaches the limit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActorSprite extends Sprite {

    public short spriteId;

    /**
     * Zero means no limit. loopCounter grows by one for each update made while on the last frame.
     */
    private byte loopLimit;
    private byte loopCounter;

    public boolean finished;

    public boolean paused;

    public ComposedSprite composed;
    public Animation animation;

    byte mode;

    public ActorSprite(String name, int id, int loops, int mode) {
        spriteId = (short) id;
        loopLimit = (byte) loops;
        this.mode = (byte) mode;
        // Only one of composed or animation is created, so every method branches on mode the same
        // way.
        if (this.mode == 3) {
            composed = new ComposedSprite(name, false);
        } else {
            animation = new Animation(name, false);
        }
    }

    public final void paint(Graphics graphics) {
        if (enabled) {
            if (mode == 3) {
                composed.paint(graphics);
                return;
            }
            animation.paint(graphics);
        }
    }

    public final void setFrame(int idx) {
        if (mode == 3) {
            composed.setState(idx);
            return;
        }
        animation.setSequenceIndex(idx);
    }

    public final void update() {
        if (loopLimit != 0) {
            Animation anim;
            if (this.mode == 3) {
                // For composed sprites, the loop is tracked on the root part's animation.
                anim = composed.current.sprite;
            } else {
                anim = animation;
            }
            // Count completed loops on the last frame
            if (anim.getFrameIndex() == anim.actionData.getSequenceLength(anim.getSequenceIndex()) - 1 && ++loopCounter >= loopLimit) {
                finished = true;
            }
            if (finished) return;
        }
        if (mode == 3) {
            composed.updateAll();
            return;
        }
        animation.advance(true);
    }

    public final short getPosX() {
        if (mode == 3) {
            return composed.current.sprite.getPosX();
        }
        return animation.getPosX();
    }

    public final short getPosY() {
        if (mode == 3) {
            return composed.current.sprite.getPosY();
        }
        return animation.getPosY();
    }

    /**
     * Releases the delegate and sets it to null, so no other method may be called afterwards.
     */
    public final void reset() {
        if (mode == 3) {
            composed.release();
            composed = null;
            return;
        }
        animation.reset();
        animation = null;
    }

    /**
     * In mode 3 only the root part is moved; the other parts are placed relative to it when the
     * composed sprite paints.
     */
    public final void setPosition(int x, int y) {
        if (mode == 3) {
            composed.current.sprite.setPosition(x, y);
            return;
        }
        animation.setPosition(x, y);
    }

    public final void translate(int dx,int dy) {
        if (mode == 3) {
            composed.current.sprite.translate(dx,dy);
            return;
        }
        animation.translate(dx,dy);
    }
    /**
     * In mode 3, visibility is set on every part, not just the root.
     */
    public final void setVisible(boolean visible) {
        if (mode == 3) {
            for (int i = 0; i < composed.parts.size(); i++) {
                SpritePart part = (SpritePart) composed.parts.elementAt(i);
                part.sprite.setVisible(visible);
            }
            return;

        }else{
            animation.setVisible(visible);
        }

    }
}
