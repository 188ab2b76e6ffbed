/*
 * Base for drawable objects, holding a short position and size, visibility and enabled flags, and
 * the name of an image held through GameData. setImageName pairs each acquireImage with a
 * releaseImage of the previous name, and releaseImage gives the current one back. Subclasses
 * supply update, paint and reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
    protected short posX;
    protected short posY;
    protected boolean visible;
    protected short width;
    protected short height;
    protected boolean enabled;
    protected String imageName;

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public Sprite(final String name) {
        super();
        this.posX = 0;
        this.posY = 0;
        this.visible = false;
        this.width = 0;
        this.height = 0;
        this.enabled = true;
        // imageName must be null before setImageName, so that call acquires the new name without
        // releasing anything.
        this.imageName = null;
        this.setImageName(name);
    }

    public Sprite() {
        super();
        this.posX = 0;
        this.posY = 0;
        this.visible = false;
        this.width = 0;
        this.height = 0;
        this.enabled = true;
        this.imageName = null;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public short getPosX() {
        return this.posX;
    }

    public short getPosY() {
        return this.posY;
    }

    public short getWidth() {
        return this.width;
    }

    public short getHeight() {
        return this.height;
    }

    public void setPosition(final int x, final int y) {
        // Casting to short truncates, so for example x = 40000 is stored as -25536.
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public void translate(final int dx, final int dy) {
        // Compound assignment narrows back to short implicitly and can wrap the same way.
        this.posX += dx;
        this.posY += dy;
    }

    public abstract void update();

    public final Image getImage() {
        // Returns only the first frame of the named image.
        return GameData.getImage(this.imageName).frames[0];
    }

    public abstract void paint(final Graphics graphics);

    public final void releaseImage() {
        if (this.imageName == null) {
            return;
        }
        GameData.releaseImage(this.imageName);
        this.imageName = null;
    }

    public final void setImageName(final String imageName) {
        if (this.imageName != null) {
            // Setting the same name again is a no-op, so the image isn't released and re-acquired.
            if (imageName.equals(this.imageName)) {
                return;
            }
            GameData.releaseImage(this.imageName);
        }
        this.imageName = imageName;
        GameData.acquireImage(imageName);
    }

    public abstract void reset();
}
