/*
 * Builds a centred selection table from a script-style argument array: args[1] is a flag word
 * deciding which header arguments are read or skipped and which per-item fields follow each label.
 * Items whose condition expression evaluates to 0 are left out, and itemIds keeps each visible
 * row's original item index. The table is sized from measured label and value widths, then widened
 * toward the 240-pixel screen. With bit 256, a description panel at the bottom of the screen shows
 * the text of the row under the cursor, refreshed in update; reset frees both and must come last.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionPanel extends Sprite {

    ListView table;

    /**
     * Description text per visible row, in row order; only filled with bit 256.
     */
    private Vector descriptions;

    private MessageItem descriptionPanel;

    // the row whose description descriptionPanel shows; the constructor lays out row 0's
    private short shownRow;

    private String title;

    /**
     * Original item index of each visible row; e.g. items A, B, C with B's condition false give
     * rows A, C and itemIds {0, 2}.
     */
    short[] itemIds;

    public OptionPanel(String[] args) {
        super();
        int flags = Integer.parseInt(args[1]);
        // -1 and -2 select flags 1295, which include bits 8, 256 and 1024: a title, descriptions
        // and two skipped header arguments.
        switch (flags) {
            case -2:
            case -1:
                flags = 1295;
                break;
        }
        // pos walks the argument list; bit 512 starts it three arguments later, bit 128 consumes
        // one argument that must parse as an integer, and the other header bits skip their
        // argument counts in this fixed order.
        short pos = 2;
        if ((flags & 512) != 0) {
            pos = 5;
        }
        if ((flags & 8) != 0) {
            this.title = args[pos++];
        }
        if ((flags & 128) != 0) {
            Integer.parseInt(args[pos++]);
        }
        if ((flags & 1024) != 0) {
            pos = (short) (pos + 2);
        }
        if ((flags & 2048) != 0) {
            pos = (short) (pos + 4);
        }
        if ((65536 & flags) != 0) {
            pos = (short) (pos + 2);
        }
        if ((131072 & flags) != 0) {
            pos = (short) (pos + 1);
        }
        Vector entries = new Vector();
        int index = 0;
        String[] newEntry = null;
        // Each item is an optional condition starting with a backquote, the label, then a
        // description with bit 256, one ignored argument with bit 16 and a value with bit 64; pos
        // passes over them even for hidden items so later items stay aligned.
        while (pos < args.length) {
            boolean add = true;
            if (args[pos].charAt(0) == '`') {
                add = GameEngine.getInstance().evalExpr(args[pos]) != 0;
                pos = (short) (pos + 1);
            }
            if (add) {
                newEntry = new String[3];
                newEntry[0] = Integer.toString(index);
                newEntry[1] = args[pos];
            }
            pos = (short) (pos + 1);
            if ((flags & 256) != 0) {
                if (add) {
                    if (this.descriptions == null) {
                        this.descriptions = new Vector();
                    }
                    this.descriptions.addElement(args[pos]);
                }
                pos = (short) (pos + 1);
            }
            if ((flags & 16) != 0) {
                pos = (short) (pos + 1);
            }
            if ((flags & 64) != 0) {
                if (add) {
                    newEntry[2] = args[pos];
                }
                pos = (short) (pos + 1);
            }
            if (add) {
                entries.addElement(newEntry);
            }
            index++;
        }
        this.itemIds = new short[entries.size()];
        this.table = new ListView(262);
        int labelWidth = 0;
        int valueWidth = 0;
        // Column widths come from the widest label and the widest value, plus 8 pixels each.
        for (int row = 0; row < entries.size(); row++) {
            String[] entry = (String[]) entries.elementAt(row);
            short textWidth = (short) UiHelper.measureTextWidth(entry[1]);
            if (textWidth > labelWidth) {
                labelWidth = textWidth;
            }
            if ((flags & 64) != 0) {
                short valueTextWidth = (short) UiHelper.measureTextWidth(entry[2]);
                if (valueTextWidth > valueWidth) {
                    valueWidth = valueTextWidth;
                }
            }
        }
        this.table.addColumn((byte) 0, labelWidth + 8);
        int arrowColumn = 2;
        if ((flags & 64) != 0) {
            this.table.addColumn((byte) 1, valueWidth + 8);
            arrowColumn = 3;
        }
        this.table.setColumnWidth(arrowColumn, this.table.columnWidth(0), (byte) 1);
        for (int row = 0; row < entries.size(); row++) {
            String[] entry = (String[]) entries.elementAt(row);
            this.itemIds[row] = (short) Integer.parseInt(entry[0]);
            this.table.insertRow(row, 0);
            this.table.setCellText(row, 0, entry[1]);
            if ((flags & 64) != 0) {
                this.table.setCellText(row, 1, entry[2]);
            }
        }
        // Visible rows: 0 or 1 rows reserve 2, 2 rows stay 2, and 3 or more show 4.
        short size = (short) this.table.rows.size();
        if (size < 2) {
            size = 2;
        } else if (size >= 3) {
            size = 4;
        }
        int rowsHeight = this.table.rowHeight * size;
        this.table.setBounds(0, 0, this.table.totalColumnWidth(), rowsHeight);
        int panelHeight = rowsHeight;
        int panelWidth = this.table.totalColumnWidth();
        // Narrow tables grow by up to 40 pixels without passing 240; with a value column the extra
        // is split, e.g. a total of 150 grows to 190 and columns 1 and 2 gain 20 each.
        if (this.table.totalColumnWidth() < 240) {
            // widen the value columns, at most up to the screen width
            int widened = this.table.totalColumnWidth() + 40;
            if (widened > 240) {
                widened = 240;
            }
            int extra = widened - panelWidth;
            if ((flags & 64) != 0) {
                extra /= 2;
            }
            this.table.setColumnWidth(1, this.table.columnWidth(1) + extra, (byte) 2);
            if ((flags & 64) != 0) {
                this.table.setColumnWidth(2, extra + this.table.columnWidth(2), (byte) 2);
            }
            panelWidth = this.table.totalColumnWidth() + 16;
            panelHeight += 16;
        } else {
            // Wide tables are clamped: column 1 takes whatever 240 leaves after the other columns.
            this.table.setColumnWidth(1, 240 - (panelWidth - this.table.columnWidth(1)), (byte) 2);
            panelHeight += 16;
            panelWidth = 240;
        }
        // A title reserves 18 more pixels of height.
        if ((flags & 8) != 0) {
            panelHeight += 16 + 2;
        }
        short hintHeight = 0;
        if ((flags & 256) != 0) {
            // The description panel starts with row 0's text, and its height is counted when the
            // table is centred vertically.
            this.descriptionPanel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "3", Integer.toString(240), "1", (String) this.descriptions.elementAt(0)});
            hintHeight = (short) this.descriptionPanel.getHeight();
        }
        this.table.setBounds((240 - panelWidth) >> 1, (320 - (panelHeight + hintHeight)) >> 1, panelWidth, panelHeight);
        this.table.layout();
        // With a title, paddingY 26 leaves room above the rows; paint draws the title at paddingY
        // - 18, 8 pixels below the clip top.
        if (this.title != null) {
            this.table.paddingY = 26;
        } else {
            this.table.layout();
        }
        if (this.descriptionPanel != null) {
            this.descriptionPanel.setPosition(0, 320 - this.descriptionPanel.getHeight());
        }
    }

    /**
     * The description is laid out again only when the cursor is on a row (not -1) other than the
     * one shown, so its text is not rebuilt every frame.
     */
    public final void update() {
        this.table.tick();
        if (this.descriptionPanel != null) {
            if (!(this.table.cursor == -1 || this.table.cursor == this.shownRow)) {
                this.shownRow = (short) this.table.cursor;
                this.descriptionPanel.layout((String) this.descriptions.elementAt(this.table.cursor));
            }
            if (this.descriptionPanel != null) {
                this.descriptionPanel.update();
            }
        }
    }

    /**
     * Nulls table, which update and paint dereference, so no other call may follow this one.
     */
    public final void reset() {
        this.table.releaseImages();
        this.table = null;
        if (this.descriptionPanel != null) {
            this.descriptionPanel.reset();
            this.descriptionPanel = null;
        }
    }

    public final void paint(Graphics graphics) {
        this.table.paint(graphics);
        if (this.title != null) {
            // White title, centred over the table's clip width.
            graphics.setColor(16777215);
            UiHelper.drawRichText(graphics, this.title, this.table.clipX + ((this.table.clipWidth - UiHelper.measureTextWidth(this.title)) >> 1), (this.table.clipY + this.table.paddingY) - 18, -1, false);
        }
        if (this.descriptionPanel != null) {
            this.descriptionPanel.paint(graphics);
        }
    }
}
