/*
 * Scrolls wrapped text upward through a window centred on a 240 by 320 screen. It can fade the
 * text at both window edges and show a skip label. update moves the text, and sets finished once
 * the last line has passed the top or the skip key is pressed. paint draws only the lines that
 * fall inside the window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollTextPanel extends Sprite {
    /**
     * speed is twice the given scroll speed; top is the window's top edge on screen.
     */
    private Vector lines;     private byte speed;     private short top;
    private int[] gradTop;
    private int[] gradBottom;
    private byte gradRows;
    private boolean gradient;
    boolean finished;     private int color = 0xffffff;
    private boolean clipped;     private short tick;
    private boolean skippable;     private byte frame;     private byte[][] offsets = new byte[][]{     {-1, -1},     {0, -1},     {1, -1},     {-1, 0},     {1, 0},     {-1, 1},     {0, 1},     {1, 1},     }
            ;

    public ScrollTextPanel(String text, boolean showGradient, int scrollSpeed, int width, int height, boolean canSkip) {
        skippable = canSkip;
        gradient = showGradient;
        lines = new Vector();
        speed = (byte) (scrollSpeed << 1);
        this.width = (short) width;
        this.height = (short) height;
        if (gradient) {
            // The fade height is a fifth of the window, capped at 127 rows.
            if (this.height / 5 > 127) {
                gradRows = 127;
            } else {
                gradRows = (byte) (this.height / 5);
            }
            gradTop = new int[this.width * gradRows];
            gradBottom = new int[this.width * gradRows];
            int topAlpha = 127;
            // Example: height 200 gives 40 rows and a step of 3, so the gradTop alpha rises from
            // 127 to 244 and the gradBottom alpha falls from 247 to 130.
            int alphaStep = 127 / gradRows;
            int bottomAlpha = 127 + alphaStep * gradRows;
            // Alpha-only rows that fade the text at both edges
            for (int m = 0; m < gradRows; ++m) {
                int ca = topAlpha << 24;
                int cb = bottomAlpha << 24;
                for (int n = 0; n < this.width; ++n) {
                    gradTop[this.width * m + n] = ca;
                    gradBottom[this.width * m + n] = cb;
                }
                topAlpha += alphaStep;
                bottomAlpha -= alphaStep;
            }
        }
        // Centres the window on screen; the text starts just below the window's bottom edge.
        top = (short) (320 - this.height >> 1);
        posY = (short) (top + this.height);
        posX = (short) (240 - this.width >> 1);
        UiHelper.wrapText(text, lines, this.width);
        finished = false;
    }


    public final void update() {
        frame++;
        frame %= 4;
        // The text moves on every second call. Holding key 32, or key 16 when skippable, triples
        // the step.
        if (tick % 2 == 1) {
            tick = 0;
            int step = 1;
            if ((!skippable || KeyInput.getKeys() != 16) && KeyInput.getKeys() != 32) {
            } else {
                step = 3;
            }
            posY -= speed * step;
            // Each line takes 22 pixels, so finished is set once the bottom of the text rises
            // above top.
            if (posY + (lines.size() * 22) < top) {
                finished = true;
            }
        } else {
            tick++;
        }
        if (skippable && KeyInput.getKeys() == 64) {
            finished = true;
        }
    }


    public final void reset() {
    }


    public final void paint(Graphics g) {
        int y = posY;
        g.setClip(posX, top, width, height);
        for (int i = 0; i < lines.size(); i++) {
            int h = 18;
            // Lines are treated as 18 pixels tall and drawn only when they overlap the window.
            if (y + h > top && y < top + height) {
                g.setColor(color);
                String line = (String) lines.elementAt(i);
                int xOffset = (width - UiHelper.measureTextWidth(line)) >> 1;
                // clipped is passed into drawRichText and taken back from it, so its state carries
                // from one line to the next.
                clipped = UiHelper.drawRichText(g, line, posX + xOffset, y, -1, clipped);
                // The colour left by drawRichText carries over to the next line.
                color = g.getColor();
            }
            y += 22;
        }
        if (gradient) {
            // gradTop, whose alpha rises row by row, is drawn at the bottom edge, and gradBottom
            // at the top edge.
            g.drawRGB(gradTop, 0, width, posX, top + height - gradRows, width, gradRows, true);
            g.drawRGB(gradBottom, 0, width, posX, top, width, gradRows, true);
        }
        if (skippable) {
            // The clip is reset to the full screen so that the label below the window shows.
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff3737);
            String skip = "跳过";
            // frame cycles from 0 to 3, so frame >> 1 shifts the label by one pixel every two
            // updates.
            int sx = 240 - ((UiHelper.getWideCharWidth() << 1) + 4) + (frame >> 1);
            // Outline: draw the label shifted in all eight directions
            for (int i = 0; i < offsets.length; i++) {
                g.drawString(skip, sx + offsets[i][0], 302 + offsets[i][1], Graphics.TOP|Graphics.LEFT);
            }
            g.setColor(0xfeff00);
            UiHelper.drawRichText(g, skip, sx, 302, -1, true);
        }
    }

}
