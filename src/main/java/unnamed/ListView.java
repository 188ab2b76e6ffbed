/*
 * A scrolling table used as a menu. Constructor flag bits choose decoration columns (cursor icon,
 * bullet sprite, scroll arrows or scrollbar) and load their images. addColumn adds text columns,
 * and insertRow plus setCellText fill rows with cell text and measured width. Call order: columns,
 * then rows, setBounds, layout and setOrigin; after that, tick and paint run every frame. tick
 * consumes keys to move, confirm or cancel, and runs marquee scrolling of the selected row's first
 * text. paint draws the window of rows starting at scrollOffset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListView {
    /**
     * Bits: 1 bullet column, 2 check image at the cursor, 4 cursor icon column, 8 scrollbar
     * column, 16 panel background, 32 confirm keys, 64 cancel key, 128 up/down keys, 256 arrow
     * column, 512 corner-sprite cursor.
     */
    int flags;
    AnimatedSprite bulletSprite;
    private Image checkImage;
    private Image iconImage;
    private Image arrowImage;
    private AnimatedSprite cornerSprite;
    /**
     * Each column is short[3]: width, alignment bits (1 right, 2 centre, 4 animation cell), and an
     * animation index or -1.
     */
    private Vector columns;
    /**
     * Each row is String[cells][2] of cell text and its pixel width as a decimal string; icon,
     * arrow and scrollbar columns have no cell.
     */
    Vector rows;
    short clipX;
    short clipY;
    short clipWidth;
    short clipHeight;
    short paddingX;
    short paddingY;
    private short contentWidth;
    private short contentHeight;
    short rowHeight;
    /**
     * Index of the first visible row; visibleCursor is the cursor's position inside the window,
     * and cursor is their absolute sum, or -1 when empty or cancelled.
     */
    short scrollOffset;
    private short visibleCursor;
    short cursor = -1;
    short visibleRows;
    /**
     * Cycles 0 to 3; halved, it gives a 0 or 1 pixel wobble for the cursor decorations.
     */
    private short blinkTick;
    /**
     * Horizontal marquee shift of the selected row's first text cell; it becomes negative while
     * the text scrolls left.
     */
    private short marqueeOffset;
    private short textWidth;
    private short scrollStart;
    private short pauseTicks;
    private boolean scrolling;
    /**
     * Set whenever the cursor moves, so the next tick recomputes the marquee for the new row.
     */
    private boolean dirty = true;
    /**
     * Raised by confirm or cancel for the owner to read; commitSelection lowers it.
     */
    boolean actionPending;
    boolean showCursor = true;
    AnimatedSprite[] animations;
    int backgroundStyle = 9;

    public ListView(int flagMask) {
        this.rows = new Vector();
        this.columns = new Vector();
        this.rowHeight = 18;
        // flags is still 0 here, so decorations load for any non-zero mask. Columns are appended
        // in a fixed order: icon, bullet, then arrow or scrollbar last, and addColumn slots text
        // columns before that last one. rowHeight grows from 18 to the tallest decoration.
        if(flagMask != this.flags) {
            this.flags |= flagMask;
            if((this.flags & 4) != 0) {
                this.iconImage = GameData.acquireImage("/system/13").frames[0];
                short[] col = new short[3];
                col[0] = (short)(this.iconImage.getWidth() + 2 + 2);
                col[1] = 1;
                col[2] = -1;
                this.columns.addElement(col);
                if(this.iconImage.getHeight() > this.rowHeight) {
                    this.rowHeight = (short)this.iconImage.getHeight();
                }
            } else if((this.flags & 512) != 0) {
                this.cornerSprite = new AnimatedSprite("/system/70", 2, 2);
            }

            if((this.flags & 1) != 0) {
                this.bulletSprite = new AnimatedSprite("/system/11", 6, 1);
                short[] col = new short[3];
                col[0] = (short)(this.bulletSprite.frameWidth + 2 + 2);
                col[1] = 0;
                col[2] = -1;
                this.columns.addElement(col);
                if(this.bulletSprite.frameHeight > this.rowHeight) {
                    this.rowHeight = (short)this.bulletSprite.frameHeight;
                }
            }

            if((this.flags & 2) != 0) {
                this.checkImage = GameData.acquireImage("/system/20").frames[0];
                if(this.checkImage.getHeight() > this.rowHeight) {
                    this.rowHeight = (short)this.checkImage.getHeight();
                }
            }

            if((this.flags & 256) != 0) {
                this.arrowImage = GameData.acquireImage("/system/28").frames[0];
                short[] col = new short[3];
                col[0] = (short)(this.arrowImage.getWidth() + 2);
                col[1] = 2;
                col[2] = -1;
                this.columns.addElement(col);
            } else if((this.flags & 8) != 0) {
                short[] col = new short[3];
                col[0] = 11;
                col[1] = 2;
                col[2] = -1;
                this.columns.addElement(col);
            }
        }

        // Adding 240 (16|32|64|128) means background, confirm, cancel and navigation are always
        // on.
        this.flags = this.flags | 240;
    }

    public final void addAnimation(String name, int count) {
        // The array grows by one per call, so the new animation's index is length - 1; columns
        // refer to it through col[2].
        if(this.animations == null) {
            this.animations = new AnimatedSprite[1];
        } else {
            AnimatedSprite[] animations = new AnimatedSprite[this.animations.length + 1];
            System.arraycopy(this.animations, 0, animations, 0, this.animations.length);
            this.animations = animations;
        }

        this.animations[this.animations.length - 1] = new AnimatedSprite(name, count, 1);
    }

    /**
     * Points the first text column (after the icon and bullet columns) at animation 0 and sets the
     * row height from its frame height plus 1. It requires addAnimation to have been called, and
     * bit 4 of that column's alignment must be set elsewhere for paint to use the animation.
     */
    public final void finishLayout() {
        int column = 0;
        if((this.flags & 4) != 0) {
            ++column;
        }

        if((this.flags & 1) != 0) {
            ++column;
        }

        ((short[])this.columns.elementAt(column))[2] = 0;
        this.rowHeight = (short)(this.animations[0].frameHeight + 1);
    }

    /**
     * Replaces the bullet sprite, so flag 1 must be set. The bullet column sits at index 1 when an
     * icon column exists, else 0; it becomes frame width plus 2 and centred.
     */
    public final void setIcon(String name) {
        this.bulletSprite.release();
        this.bulletSprite = new AnimatedSprite(name, 6, 1);
        int column = 0;
        if((this.flags & 4) != 0) {
            ++column;
        }

        short[] col = (short[])this.columns.elementAt(column);
        col[0] = (short)(this.bulletSprite.frameWidth + 2);
        col[1] = 2;
        if(this.bulletSprite.frameHeight > this.rowHeight) {
            this.rowHeight = (short)this.bulletSprite.frameHeight;
        }
    }

    public final void setSelected(int index) {
        if(index < this.rows.size()) {
            if(index < this.visibleRows) {
                this.scrollOffset = 0;
                this.visibleCursor = (short)index;
            } else {
                // For example, with 4 visible rows, index 6 gives scrollOffset 3 and visibleCursor
                // 3, so row 6 sits at the bottom of the window.
                this.scrollOffset = (short)(index + 1 - this.visibleRows);
                this.visibleCursor = (short)(index - this.scrollOffset);
            }

            this.cursor = (short)index;
            this.dirty = true;
        } else {
            // An out-of-range index sets cursor to 0 but leaves the window unchanged.
            this.cursor = 0;
        }
    }

    public final void reset() {
        this.blinkTick = this.marqueeOffset = 0;
        this.textWidth = this.scrollStart = this.pauseTicks = 0;
        this.scrolling = false;
        this.dirty = true;
        this.scrollOffset = 0;
        if(this.rows.size() == 0) {
            this.cursor = this.visibleCursor = -1;
        } else {
            this.cursor = this.visibleCursor = 0;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.clipX = (short)x;
        this.clipY = (short)y;
        this.clipWidth = (short)width;
        this.clipHeight = (short)height;
        if(this.visibleRows == 0) {
            // Computed only on the first call; for example, 72 / 18 gives 4. Later calls change
            // only position and size.
            this.visibleRows = (short)(this.clipHeight / this.rowHeight);
        }

    }

    public final void setOrigin(int x, int y) {
        this.clipX = (short)x;
        this.clipY = (short)y;
    }

    public final void layout() {
        this.contentWidth = (short)this.totalColumnWidth();
        this.contentHeight = (short)this.viewHeight();
        // Leftover space is split evenly; for example, clipHeight 88 with contentHeight 72 gives
        // paddingY 8. The result is negative if the content is larger than the bounds.
        this.paddingX = (short)(this.clipWidth - this.contentWidth >> 1);
        this.paddingY = (short)(this.clipHeight - this.contentHeight >> 1);
    }

    public final int totalColumnWidth() {
        int width = 0;

        for(int i = 0; i < this.columns.size(); ++i) {
            width += ((short[])this.columns.elementAt(i))[0];
        }

        return width;
    }

    public final int viewHeight() {
        return this.visibleRows * this.rowHeight;
    }

    public final void addColumn(byte align, int width) {
        short[] col = new short[3];
        col[0] = (short)width;
        col[1] = align;
        col[2] = -1;
        if((this.flags & 256) != 0 || (this.flags & 8) != 0) {
            this.columns.insertElementAt(col, this.columns.size() - 1);
        } else {
            this.columns.addElement(col);
        }
    }

    public final void insertRow(int index, int bullet) {
        // Cells exist only for the bullet and text columns; with flag 1, cell 0 holds the bullet
        // frame number and the bullet width.
        short columnCount = (short)this.columns.size();
        if((this.flags & 4) != 0) {
            --columnCount;
        }

        if((this.flags & 256) != 0 || (this.flags & 8) != 0) {
            --columnCount;
        }

        String[][] row = new String[columnCount][2];
        if((this.flags & 1) != 0) {
            row[0][0] = Integer.toString(bullet);
            row[0][1] = Integer.toString(this.bulletSprite.frameWidth);
        }

        this.rows.insertElementAt(row, index);
        // The first inserted row puts the cursor on row 0.
        if(this.cursor == -1) {
            this.cursor = 0;
            this.visibleCursor = 0;
        }

    }

    public final void setCellText(int row, int col, String text) {
        // col counts text columns; the cell index shifts past the bullet cell, and the column
        // lookup also shifts past the icon column.
        if((this.flags & 1) != 0) {
            ++col;
        }

        String[][] cells = (String[][])this.rows.elementAt(row);
        cells[col][0] = text;
        int column = 0;
        if((this.flags & 4) != 0) {
            ++column;
        }

        short[] columnData = (short[])this.columns.elementAt(col + column);
        if((columnData[1] & 4) != 0) {
            // An animation cell's text is a frame number, so its stored width is the frame width
            // instead of a measured text width.
            AnimatedSprite anim = this.animations[columnData[2]];
            cells[col][1] = Integer.toString(anim.frameWidth);
        } else {
            cells[col][1] = Integer.toString(UiHelper.measureTextWidth(text));
        }

    }

    public final void removeRow(int index) {
        this.rows.removeElementAt(index);
        // When scrolled, the window slides up one row and keeps visibleCursor; for example,
        // scrollOffset 2 and visibleCursor 1 become 1 and 1, so cursor is 2.
        if(this.scrollOffset > 0) {
            --this.scrollOffset;
            this.cursor = (short)(this.visibleCursor + this.scrollOffset);
        } else if(this.scrollOffset + this.visibleCursor >= this.rows.size()) {
            this.moveUp();
        }

    }

    public final void clearRows() {
        this.rows.removeAllElements();
        this.reset();
    }

    public final void moveUp() {
        if(this.visibleCursor > 0) {
            --this.visibleCursor;
        } else if(this.scrollOffset > 0) {
            --this.scrollOffset;
        } else if(this.rows.size() > 0) {
            // From the top this wraps to the last row; with 10 rows and 4 visible, visibleCursor
            // becomes 3 and scrollOffset 6, so cursor is 9.
            if(this.rows.size() < this.visibleRows) {
                this.scrollOffset = 0;
                this.visibleCursor = (short)(this.rows.size() - 1);
            } else {
                this.visibleCursor = (short)(this.visibleRows - 1);
                this.scrollOffset = (short)(this.rows.size() - this.visibleRows);
            }
        } else {
            this.visibleCursor = -1;
        }

        this.dirty = true;
        this.cursor = (short)(this.visibleCursor + this.scrollOffset);
    }

    public final void moveDown() {
        if(this.scrollOffset + this.visibleCursor < this.rows.size() - 1) {
            if(this.visibleCursor < this.visibleRows - 1) {
                ++this.visibleCursor;
            } else {
                ++this.scrollOffset;
            }
        } else {
            // From the last row this wraps to the first; with no rows, cursor becomes -1.
            this.scrollOffset = 0;
            if(this.rows.size() > 0) {
                this.visibleCursor = 0;
            } else {
                this.visibleCursor = -1;
            }
        }

        this.dirty = true;
        this.cursor = (short)(this.visibleCursor + this.scrollOffset);
    }

    public final void setColumnWidth(int col, int newWidth, byte align) {
        short[] column = (short[])this.columns.elementAt(col);
        column[0] = (short)newWidth;
        column[1] = (short)align;
    }

    public final int columnX(int col) {
        // The result is relative to clipX and includes paddingX, so callers add clipX.
        int x = this.paddingX;

        for(int i = 0; i < col; ++i) {
            x += ((short[])this.columns.elementAt(i))[0];
        }

        return x;
    }

    public final short columnWidth(int col) {
        return ((short[])this.columns.elementAt(col))[0];
    }

    public final void releaseImages() {
        if((this.flags & 1) != 0) {
            this.bulletSprite.release();
            this.bulletSprite = null;
        }

        if((this.flags & 2) != 0) {
            GameData.releaseImage("/system/20");
            this.checkImage = null;
        }

        if((this.flags & 4) != 0) {
            GameData.releaseImage("/system/13");
            this.iconImage = null;
        }

        if((this.flags & 256) != 0) {
            GameData.releaseImage("/system/28");
            this.arrowImage = null;
        }

        if(this.cornerSprite != null) {
            this.cornerSprite.release();
            this.cornerSprite = null;
        }

        if(this.animations != null) {
            for(int i = 0; i < this.animations.length; ++i) {
                this.animations[i].release();
                this.animations[i] = null;
            }
        }

    }

    public final void paint(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        if((this.flags & 16) != 0) {
            UiHelper.drawPanel(g, this.backgroundStyle, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }

        short rowCount = this.visibleRows;
        // At most visibleRows rows are drawn, taken from scrollOffset onward.
        if(rowCount > this.rows.size()) {
            rowCount = (short)this.rows.size();
        }

        short xOffset = (short)(this.clipX + this.paddingX);
        short yOffset = (short)(this.clipY + this.paddingY);

        for(int row = 0; row < rowCount; ++row) {
            g.setColor(16777215);
            xOffset = (short)(this.clipX + this.paddingX);
            short iconOffset = 0;
            int bulletOffset = 0;
            String[][] rowData = (String[][])this.rows.elementAt(this.scrollOffset + row);
            // The per-row clip excludes the horizontal padding on both sides.
            g.setClip(xOffset, yOffset, this.clipWidth - (this.paddingX << 1), this.clipHeight);
            if(this.showCursor && (this.flags & 2) != 0) {
                byte targetIndex;
                if(row == this.visibleCursor) {
                    if((this.flags & 4) != 0) {
                        targetIndex = 1;
                    } else {
                        targetIndex = 0;
                    }

                    // Anchor 33 is HCENTER | BOTTOM, so the check image sits centred on the bottom
                    // edge of the cursor row.
                    g.drawImage(this.checkImage, this.clipX + this.columnX(targetIndex) + (this.columnWidth(targetIndex) >> 1), yOffset + this.rowHeight, 33);
                }
            }

            if((this.flags & 4) != 0) {
                short[] col;
                if(row == this.visibleCursor && this.showCursor) {
                    col = (short[])this.columns.elementAt(0);
                    // Anchor 20 is TOP | LEFT; the icon wobbles right by blinkTick >> 1.
                    g.drawImage(this.iconImage, xOffset + (this.blinkTick >> 1) + alignOffset(col, this.iconImage.getWidth()), yOffset + (this.rowHeight - this.iconImage.getHeight() >> 1), 20);
                }

                xOffset += ((short[])this.columns.elementAt(0))[0];
                iconOffset = 1;
            }

            if(this.showCursor && (this.flags & 512) != 0 && row == this.visibleCursor) {
                // Frames 0 to 3 mark the four corners of the cursor row, and they wobble inward
                // together.
                this.cornerSprite.renderFrame(g, this.clipX + (this.blinkTick >> 1), yOffset, 0);
                this.cornerSprite.renderFrame(g, this.clipX - (this.blinkTick >> 1) + this.clipWidth - this.cornerSprite.frameWidth, yOffset, 1);
                this.cornerSprite.renderFrame(g, this.clipX + (this.blinkTick >> 1), yOffset + this.rowHeight - this.cornerSprite.frameHeight, 2);
                this.cornerSprite.renderFrame(g, this.clipX - (this.blinkTick >> 1) + this.clipWidth - this.cornerSprite.frameWidth, yOffset + this.rowHeight - this.cornerSprite.frameHeight, 3);
            }

            if((this.flags & 1) != 0) {
                short[] bulletCol = (short[])this.columns.elementAt(iconOffset++);
                this.bulletSprite.renderFrame(g, xOffset + alignOffset(bulletCol, Integer.parseInt(rowData[0][1])), yOffset + (this.rowHeight - this.bulletSprite.frameHeight >> 1), Integer.parseInt(rowData[0][0]));
                bulletOffset = 1;
                xOffset += bulletCol[0];
            }

            // Each text cell is clipped to its column; only the selected row's first text cell
            // receives the marquee shift.
            for(int col = bulletOffset; col < rowData.length; ++col) {
                short[] textCol = (short[])this.columns.elementAt(iconOffset++);
                g.setClip(xOffset, yOffset, textCol[0], this.rowHeight);
                short offset;
                if(col == bulletOffset && row == this.visibleCursor) {
                    offset = this.marqueeOffset;
                } else {
                    offset = 0;
                }

                if((textCol[1] & 4) == 0) {
                    // Text is centred vertically as 18 pixels tall; animation cells are centred on
                    // their frame height instead.
                    UiHelper.drawRichText(g, rowData[col][0], xOffset + alignOffset(textCol, Integer.parseInt(rowData[col][1])) + offset, yOffset + (this.rowHeight - 18 >> 1), -1, false);
                } else {
                    this.animations[textCol[2]].renderFrameClipped(g, xOffset + alignOffset(textCol, Integer.parseInt(rowData[col][1])) + offset, yOffset + (this.rowHeight - this.animations[textCol[2]].frameHeight >> 1), Integer.parseInt(rowData[col][0]));
                }

                xOffset += textCol[0];
            }

            yOffset += this.rowHeight;
        }

        if((this.flags & 256) != 0) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            // After the loop, xOffset is the start of the last column, and yOffset is the bottom
            // of the last drawn row.
            xOffset = (short)(xOffset + alignOffset((short[])this.columns.lastElement(), this.arrowImage.getWidth()));
            if(this.scrollOffset > 0) {
                g.drawImage(this.arrowImage, xOffset, this.clipY + this.paddingY + (this.blinkTick >> 1), 20);
            }

            // The up arrow shows only when rows are hidden above, and the down arrow, drawn
            // through ActionData.drawRegion with transform 1, only when rows remain below.
            if(this.scrollOffset + this.visibleRows < this.rows.size()) {
                ActionData.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 1, xOffset, yOffset - this.arrowImage.getHeight() - (this.blinkTick >> 1), 20);
            }
        } else if((this.flags & 8) != 0) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            xOffset = (short)(xOffset + alignOffset((short[])this.columns.lastElement(), 5));
            g.setColor(16777215);
            // A white 5-pixel track spans the view height. The red 10-pixel thumb is placed by
            // selectedIndex * (height - 10) / rows; for example, 72 pixels, 6 rows, index 3 gives
            // 31. On the last row the thumb stretches to the bottom: index 5 gives 51, height 21.
            int trackHeight = this.viewHeight();
            g.fillRect(xOffset, this.clipY + this.paddingY, 5, trackHeight);
            g.setColor(16711680);
            if(this.rows.size() == 0) {
                // an empty list shows the track without a thumb
            } else if(this.selectedIndex() == this.rows.size() - 1) {
                int y = this.clipY + this.paddingY + this.selectedIndex() * (trackHeight - 10) / this.rows.size();
                g.fillRect(xOffset, y, 5, this.clipY + this.paddingY + trackHeight - y);
            } else {
                g.fillRect(xOffset, this.clipY + this.paddingY + this.selectedIndex() * (trackHeight - 10) / this.rows.size(), 5, 10);
            }
        }

        // The clip is restored to the full 240 by 320 area for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    private static int alignOffset(short[] col, int width) {
        // Bit 2 centres and bit 1 right-aligns, otherwise left; content wider than the column gets
        // 0. For example, width 50, content 30, centred gives 10.
        short alignOff = 0;
        if(col[0] > width) {
            if((col[1] & 2) != 0) {
                alignOff = (short)(col[0] - width >> 1);
            } else if((col[1] & 1) != 0) {
                alignOff = (short)(col[0] - width);
            }
        }

        return alignOff;
    }

    public final void tick() {
        ++this.blinkTick;
        this.blinkTick = (short)(this.blinkTick % 4);
        // Only an exact mask value matches, and keys are cleared only when this list handles them,
        // so unhandled keys stay for other readers.
        switch(KeyInput.getKeys()) {
            case 1:
                if((this.flags & 128) == 0) {
                    break;
                } else {
                    this.moveUp();
                    KeyInput.clearKeys();
                    break;
                }
            case 2:
                if((this.flags & 128) == 0) {
                    break;
                } else {
                    this.moveDown();
                    KeyInput.clearKeys();
                    break;
                }
            case 16:
            case 32:
                if((this.flags & 32) == 0) {
                    break;
                }

                if(this.rows.size() > 0) {
                    this.actionPending = true;
                    this.cursor = (short)(this.visibleCursor + this.scrollOffset);
                    KeyInput.clearKeys();
                }
                break;
            case 64:
                if((this.flags & 64) == 0) {
                    break;
                }

                this.actionPending = true;
                // Cancel leaves cursor at -1 as the owner's signal that nothing was chosen.
                this.cursor = -1;
                KeyInput.clearKeys();
                break;
            default:
                break;
        }

        // recompute marquee scrolling for the selected row's first text cell
        // textOffset is the first text column's index and col its cell index. Text wider than its
        // column starts scrolling after a 20-tick pause; otherwise the shift stays 0.
        if(this.dirty && this.rows.size() > 0 && this.columns.size() > 0) {
            this.dirty = false;
            short textOffset = 0;
            short col = 0;
            if((this.flags & 4) != 0) {
                ++textOffset;
            }

            if((this.flags & 1) != 0) {
                ++textOffset;
                ++col;
            }

            short[] textColumn = (short[])this.columns.elementAt(textOffset);
            String[] cell = ((String[][])this.rows.elementAt(this.visibleCursor + this.scrollOffset))[col];
            this.textWidth = (short)Integer.parseInt(cell[1]);
            if(textColumn[0] < this.textWidth) {
                this.scrolling = true;
                this.pauseTicks = 20;
                this.scrollStart = textColumn[0];
            } else {
                this.textWidth = 0;
                this.scrolling = false;
                this.pauseTicks = 0;
            }

            this.marqueeOffset = 0;
        }

        if(this.scrolling) {
            if(this.pauseTicks <= 0) {
                --this.marqueeOffset;
                // Once the text has moved fully past its width, it restarts at the column's right
                // edge; for example, column 100 and text 140 run from 0 down to -141, then restart
                // at 100.
                if(Math.abs(this.marqueeOffset) > this.textWidth) {
                    this.marqueeOffset = this.scrollStart;
                }
            } else {
                --this.pauseTicks;
            }
        }

    }

    public final int selectedIndex() {
        return this.visibleCursor + this.scrollOffset;
    }

    /**
     * The owner calls this after reading actionPending, to re-sync cursor with the window and
     * lower the flag.
     */
    public final void commitSelection() {
        this.cursor = (short)(this.scrollOffset + this.visibleCursor);
        this.actionPending = false;
    }
}
