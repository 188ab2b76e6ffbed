/*
 * Shows a bordered text box that wraps marked-up text into pages of lineCount lines, optionally
 * prefixed with an actor's name and accompanied by an icon image. The constructor fixes size,
 * screen position, line layout and the start state from flags and a six-entry params array. paint
 * draws the panel and the revealed part of the page, while update runs the timers and reads input.
 * State moves from opening (4) to typing (1) to waiting (0), then either scrolls (2) or pages via
 * nextPage, which the next paint consumes; acknowledging the final page sets done. reset releases
 * the icon image the constructor acquired.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox extends Sprite {

    /**
     * Inset in pixels between the box edge and its text: the corner sprite width for shapes 9 and
     * 2, otherwise 4.
     */
    private byte padding;

    /**
     * Icon drawn near the box; only set when an actor or flag 8192 supplies an icon id, and
     * released in reset.
     */
    private Image actionImage;

    private String actionPath;

    private short actionX;

    private short actionY;

    private byte animTick;

    /**
     * Arrow shown while waiting for a key, drawn bobbing by animTick.
     */
    private Image arrowImage = GameData.getImage("/system/2").frames[0];

    private short arrowX;

    private short arrowY;

    /**
     * Stored through a short cast, so bits above 15 are lost and 32768 becomes negative, which
     * still passes the 32768 mask tests.
     */
    private int flags;

    private boolean done;

    /**
     * Height used for the text clip; always set equal to height.
     */
    private int clipHeight;

    private int textColor;

    private boolean held;

    private Vector lines;

    /**
     * Visible characters of the current page drawn so far; paint grows it by one per frame while
     * typing.
     */
    private short revealed;

    /**
     * Rich-text style passed to every line of the current page; taken from lastStyle when a new
     * page starts.
     */
    private boolean style;

    /**
     * Style returned by drawRichText for the last drawn line, carried over to the next page.
     */
    private boolean lastStyle;

    /**
     * Graphics colour after the page's text is drawn, so colour changes inside the markup carry
     * over to the next page.
     */
    private int lastColor;

    private boolean autoClose = true;

    // 0 = waiting for key, 1 = typing, 2 = scrolling, 4 = opening
    private byte state;

    /**
     * After a key press skips the typing, this must count down from 15 in state 0 before a press
     * can advance.
     */
    private byte keyDelay;

    /**
     * Updates spent opening; at 5 the box switches to typing.
     */
    private byte openTick;

    /**
     * Updates from params[5] that auto-advance mode waits between pages; delayLeft counts down
     * from it.
     */
    private byte scrollDelay;

    private byte delayLeft;

    /**
     * Set when the next page should replace the current one; the next paint drops the shown lines
     * and restarts typing.
     */
    private boolean nextPage;

    /**
     * Per visible line, x and y offsets from the box origin; scrolling lowers the y values, so
     * layoutLines rebuilds them for each page.
     */
    private short[][] linePos;
    public byte shape;

    /**
     * Lines per page, from params[2] or, when that is 0, every wrapped line.
     */
    private byte lineCount;

    /**
     * Growth per opening frame on each side: a tenth of the width and of the height.
     */
    private short stepX;

    private short stepY;

    /**
     * Panel rectangle during the opening animation; it starts centred and widens by two steps per
     * paint.
     */
    private short openX;

    private short openY;

    private short openW;

    private short openH;

    /**
     * Sample params in the constructor's order: width 240, no actor, two lines per page, no icon,
     * shape 2 and an auto-advance delay of 20.
     */
    public static int[] defaultParams = {240, -1, 2, -1, 2, 20};

    public final int getFlags() {
        return this.flags;
    }

    public final boolean isDone() {
        return this.done;
    }

    /**
     * params holds width (0 fits the text), an actor id or -1, lines per page (0 for all), an icon
     * id used with flag 8192, the panel shape and the auto-advance delay. Width must be known
     * before wrapping, and the line count before the height on which vertical placement and the
     * icon position depend.
     */
    public MessageBox(String text, int flags, int[] params) {
        super();
        this.flags = (short) flags;
        this.lineCount = (byte) params[2];
        this.scrollDelay = (byte) params[5];
        this.delayLeft = this.scrollDelay;
        this.shape = (byte) params[4];
        if (this.shape == 9 || this.shape == 2) {
            this.padding = (byte) UiHelper.cornerSprite.frameWidth;
        } else {
            this.padding = 4;
        }
        String markup = text;
        int iconId = -1;
        // An actor id prefixes the actor's name between \b and \c markup plus a colon and takes
        // the actor's icon; flag 8192 below replaces that icon with params[3].
        if (params[1] != -1) {
            Actor actor = GameEngine.getInstance().findActor(params[1]);
            markup = "\\b" + actor.name + "\\c:" + text;
            iconId = actor.iconId;
        } else {
            markup = "\\c" + text;
        }
        if ((flags & 8192) != 0) {
            iconId = params[3];
        }
        this.width = (short) params[0];
        // Auto width is the text width plus padding on both sides, e.g. 150 + 8 = 158 with padding
        // 4, capped at 240.
        if (this.width == 0) {
            this.width = (short) (UiHelper.measureTextWidth(markup) + (this.padding << 1));
            if (this.width > 240) {
                this.width = 240;
            }
        }
        // Bits 16, 32 and 4 place the box left, right or centred on the 240-wide screen; with none
        // set posX keeps its prior value.
        if ((flags & 16) != 0) {
            this.posX = 0;
        } else if ((flags & 32) != 0) {
            this.posX = (short) (240 - this.width);
        } else if ((flags & 4) != 0) {
            this.posX = (short) ((240 - this.width) >> 1);
        }
        this.lines = new Vector();
        UiHelper.wrapText(markup, this.lines, this.width - (this.padding << 1));
        if (this.lineCount == 0) {
            this.lineCount = (byte) this.lines.size();
        }
        this.posY = 0;
        // Each line is 18 pixels: two lines with padding 4 give 36 + 8 = 44, and bit 2 then puts
        // posY at 320 - 44 = 276.
        this.height = (short) (18 * this.lineCount);
        this.height = (short) (this.height + (this.padding << 1));
        this.clipHeight = this.height;
        if ((flags & 1) != 0) {
            this.posY = 0;
        } else if ((flags & 2) != 0) {
            this.posY = (short) (320 - this.height);
        } else if ((flags & 8) != 0) {
            this.posY = (short) ((320 - this.height) >> 1);
        }
        // Bits 32 or 4 align the icon with the box's right edge and bit 16 with its left; bit 1
        // puts it inside the bottom edge, bits 2 or 8 directly above the box.
        if (iconId != -1) {
            this.actionPath = "/action/" + iconId;
            GameData.acquireImage(this.actionPath);
            this.actionImage = GameData.getImage(this.actionPath).frames[0];
            if ((flags & 32) != 0 || (flags & 4) != 0) {
                this.actionX = (short) ((this.posX + this.width) - this.actionImage.getWidth());
            } else if ((flags & 16) != 0) {
                this.actionX = this.posX;
            }
            if ((flags & 1) != 0) {
                this.actionY = (short) ((this.posY + this.height) - this.actionImage.getHeight());
            } else if ((flags & 2) != 0 || (flags & 8) != 0) {
                this.actionY = (short) (this.posY - this.actionImage.getHeight());
            }
        }
        this.animTick = 0;
        layoutLines();
        if ((flags & 256) == 0) {
            this.state = 1;
        } else {
            this.state = 4;
            // Boxes under 11 pixels in either dimension skip the animation and start typing.
            if (this.width < 11 || this.height < 11) {
                this.state = 1;
            } else {
                // opening animation grows from the center in ten steps
                this.stepX = (short) (this.width / 10);
                this.stepY = (short) (this.height / 10);
                // For width 240, stepX is 24, so the panel starts at posX + 120 with width 0;
                // openW keeps the division remainder, so five growths of 2 * stepX reach the full
                // width.
                this.openX = (short) (this.posX + (this.stepX * 5));
                this.openY = (short) (this.posY + (this.stepY * 5));
                this.openW = (short) (this.width - (this.stepX * 10));
                this.openH = (short) (this.height - (this.stepY * 10));
            }
        }
        this.textColor = UiHelper.paletteColors[10];
        // Bit 8 centres the arrow; otherwise it sits at the right edge inside the padding, in both
        // cases 3 pixels above the bottom.
        if ((flags & 8) != 0) {
            this.arrowX = (short) (this.posX + ((this.width - this.arrowImage.getWidth()) >> 1));
            this.arrowY = (short) ((this.posY + this.height) - (this.arrowImage.getHeight() + 3));
            return;
        }
        this.arrowX = (short) ((this.posX + this.width) - this.arrowImage.getWidth());
        this.arrowX = (short) (this.arrowX - this.padding);
        this.arrowY = (short) ((this.posY + this.height) - (this.arrowImage.getHeight() + 3));
    }

    /**
     * Line i sits at (padding, padding + 18 * i) relative to the box; needed again for each new
     * page because scrolling shifts the y values.
     */
    private void layoutLines() {
        this.linePos = new short[this.lineCount][2];
        for (short line = 0; line < this.lineCount; line++) {
            this.linePos[line][0] = this.padding;
            this.linePos[line][1] = (short) (this.padding + (line * 18));
        }
    }

    /**
     * Animation progress happens here: each call in state 4 grows the opening rectangle and each
     * call while typing reveals one more character, so the reveal speed follows the paint rate.
     */
    public final void paint(Graphics graphics) {
        if (!this.done) {
            if (this.state == 4) {
                UiHelper.drawPanel(graphics, this.shape, this.openX, this.openY, this.openW, this.openH);
                this.openX -= this.stepX;
                this.openY -= this.stepY;
                this.openW += this.stepX << 1;
                this.openH += this.stepY << 1;
                return;
            }
            // Drops the lineCount lines just shown from the front of the text and restarts typing,
            // restoring the colour and style that ended the previous page.
            if (this.nextPage) {
                for (short line = 0; line < this.lineCount; line++) {
                    if (this.lines.size() > 0) {
                        this.lines.removeElementAt(0);
                    }
                }
                this.revealed = 0;
                this.state = 1;
                layoutLines();
                this.nextPage = false;
                this.textColor = this.lastColor;
                this.style = this.lastStyle;
            }
            UiHelper.drawPanel(graphics, this.shape, this.posX, this.posY, this.width, this.height);
            // The arrow appears only while waiting and never with bit 32768; animTick >> 1 bobs it
            // 0 to 3 pixels down.
            if (this.state == 0 && (32768 & this.flags) == 0) {
                graphics.setClip(this.posX, this.posY, this.width, this.height);
                graphics.drawImage(this.arrowImage, this.arrowX, this.arrowY + (this.animTick >> 1), 20);
            }
            graphics.setClip(this.posX + this.padding, this.posY + this.padding, this.width - (this.padding << 1), this.clipHeight - (this.padding << 1));
            // Without bit 64 revealed is forced to 999 every frame instead of growing one
            // character at a time.
            if ((this.flags & 64) == 0) {
                this.revealed = 999;
            }
            int remaining = this.revealed;
            int totalChars = 0;
            graphics.setColor(this.textColor);
            for (short line = 0; line < this.lineCount; line++) {
                if (this.lines.size() > line) {
                    String text = (String) this.lines.elementAt(line);
                    int charCount = UiHelper.countVisibleChars(text);
                    if (remaining > 0) {
                        int limit = remaining >= charCount ? -1 : remaining;
                        // Bit 8 centres each line by its own measured width; otherwise lines start
                        // at their linePos x.
                        if ((this.flags & 8) != 0) {
                            this.lastStyle = UiHelper.drawRichText(graphics, text, this.posX + ((this.width - UiHelper.measureTextWidth(text)) >> 1), this.linePos[line][1] + this.posY, limit, this.style);
                        } else {
                            this.lastStyle = UiHelper.drawRichText(graphics, text, this.linePos[line][0] + this.posX, this.linePos[line][1] + this.posY, limit, this.style);
                        }
                        remaining -= charCount;
                    }
                    totalChars += charCount;
                }
            }
            this.lastColor = graphics.getColor();
            // The icon gets its own clip so it can be drawn outside the text area, e.g. above the
            // box.
            if (this.actionImage != null) {
                graphics.setClip(this.actionX, this.actionY, this.actionImage.getWidth(), this.actionImage.getHeight());
                graphics.drawImage(this.actionImage, this.actionX, this.actionY, 20);
            }
            // Typing ends once the budget covers every visible character on the page; in any other
            // case revealed keeps counting.
            if (this.revealed >= totalChars && this.state == 1) {
                this.state = 0;
            } else {
                this.revealed++;
            }
        }
    }

    /**
     * Each call first runs the state's timer or scroll, then either key handling or, with bit
     * 32768, the auto-advance countdown.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                if ((32768 & this.flags) == 0) {
                    this.animTick = (byte) (this.animTick + 1);
                    if (this.animTick % 7 == 0) {
                        this.animTick = 0;
                        break;
                    }
                }
                break;
            case 2:
                for (int line = 0; line < this.lineCount; line++) {
                    short[] pos = this.linePos[line];
                    pos[1] = (short) (pos[1] - 4);
                }
                if (this.linePos[this.lineCount - 1][1] < -18) {
                    this.nextPage = true;
                    break;
                }
                break;
            // Five updates, matching the five growth steps paint applies.
            case 4:
                this.openTick = (byte) (this.openTick + 1);
                if (this.openTick >= 5) {
                    this.state = 1;
                    break;
                }
                break;
        }
        if ((32768 & this.flags) == 0) {
            // Key code 16 finishes typing at once, advances a waiting box once keyDelay has run
            // out, or skips the opening; clearKeys consumes the press in every case.
            switch (KeyInput.getKeys()) {
                case 16:
                    if (this.state == 1) {
                        // Sums the raw string lengths of the page's lines, markup characters
                        // included.
                        int charCount = 0;
                        for (int line = 0; line < this.lineCount; line++) {
                            if (this.lines.size() > line) {
                                charCount += ((String) this.lines.elementAt(line)).length();
                            }
                        }
                        this.revealed = (short) charCount;
                        this.state = 0;
                        this.keyDelay = 15;
                    } else if (this.state == 0 && this.keyDelay == 0) {
                        advance();
                    } else if (this.state == 4) {
                        this.state = 1;
                    }
                    KeyInput.clearKeys();
                    break;
            }
            if (this.state == 0 && this.keyDelay > 0) {
                this.keyDelay = (byte) (this.keyDelay - 1);
                return;
            }
            return;
        }
        // With delay 20, delayLeft counts from 20 down to -1 over 21 waiting updates and the 22nd
        // advances, then the countdown reloads.
        if (this.state == 0) {
            if (this.delayLeft < 0) {
                advance();
                this.delayLeft = this.scrollDelay;
                return;
            }
            this.delayLeft--;
        }
    }

    /**
     * Acts only in state 0 while neither held nor done. When the current page holds the last
     * lines, the box finishes (done, so paint draws nothing) or is held; otherwise bit 128 scrolls
     * to the next page and without it nextPage flips it.
     */
    private void advance() {
        if (this.state == 0 && !this.held && !this.done) {
            if (this.state == 1) {
                this.state = 0;
            } else if (this.state == 0) {
                if (this.lines.size() <= this.lineCount) {
                    if (this.autoClose) {
                        this.done = true;
                    } else {
                        this.held = true;
                    }
                } else if ((this.flags & 128) != 0) {
                    this.state = 2;
                } else {
                    this.nextPage = true;
                }
            }
        }
    }

    /**
     * Releases the icon image acquired in the constructor; nulling the field makes a repeated call
     * do nothing.
     */
    public final void reset() {
        if (this.actionImage != null) {
            GameData.releaseImage(this.actionPath);
            this.actionImage = null;
        }
    }
}
