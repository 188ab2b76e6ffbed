package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionPanel extends Sprite {

    ListView table;

    private Vector options;

    private MessageItem subPanel;

    // the row whose description subPanel shows; the constructor lays out row 0's
    private short shownRow;

    private String title;

    short[] itemIds;

    public OptionPanel(String[] args) {
        super();
        int flags = Integer.parseInt(args[1]);
        switch (flags) {
            case -2:
            case -1:
                flags = 1295;
                break;
        }
        short pos = 2;
        if ((flags & 512) != 0) {
            pos = 5;
        }
        if ((flags & 8) != 0) {
            String[] strArr = args;
            short s = pos;
            pos = (short) (s + 1);
            this.title = strArr[s];
        }
        if ((flags & 128) != 0) {
            String[] strArr2 = args;
            short s2 = pos;
            pos = (short) (s2 + 1);
            Integer.parseInt(strArr2[s2]);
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
        Vector vector = new Vector();
        int i = 0;
        String[] strArr3 = null;
        while (pos < args.length) {
            boolean add = true;
            if (args[pos].charAt(0) == '`') {
                add = GameEngine.getInstance().evalExpr(args[pos]) != 0;
                pos = (short) (pos + 1);
            }
            if (add) {
                strArr3 = new String[3];
                strArr3[0] = Integer.toString(i);
                strArr3[1] = args[pos];
            }
            pos = (short) (pos + 1);
            if ((flags & 256) != 0) {
                if (add) {
                    if (this.options == null) {
                        this.options = new Vector();
                    }
                    this.options.addElement(args[pos]);
                }
                pos = (short) (pos + 1);
            }
            if ((flags & 16) != 0) {
                pos = (short) (pos + 1);
            }
            if ((flags & 64) != 0) {
                if (add) {
                    strArr3[2] = args[pos];
                }
                pos = (short) (pos + 1);
            }
            if (add) {
                vector.addElement(strArr3);
            }
            i++;
        }
        this.itemIds = new short[vector.size()];
        this.table = new ListView(262);
        int i2 = 0;
        int i3 = 0;
        for (int i4 = 0; i4 < vector.size(); i4++) {
            String[] strArr4 = (String[]) vector.elementAt(i4);
            short measureTextWidth = (short) UiHelper.measureTextWidth(strArr4[1]);
            if (measureTextWidth > i2) {
                i2 = measureTextWidth;
            }
            if ((flags & 64) != 0) {
                short measureTextWidth2 = (short) UiHelper.measureTextWidth(strArr4[2]);
                if (measureTextWidth2 > i3) {
                    i3 = measureTextWidth2;
                }
            }
        }
        this.table.addColumn((byte) 0, i2 + 8);
        int i5 = 2;
        if ((flags & 64) != 0) {
            this.table.addColumn((byte) 1, i3 + 8);
            i5 = 3;
        }
        this.table.setColumnWidth(i5, this.table.columnWidth(0), (byte) 1);
        for (int i6 = 0; i6 < vector.size(); i6++) {
            String[] strArr5 = (String[]) vector.elementAt(i6);
            this.itemIds[i6] = (short) Integer.parseInt(strArr5[0]);
            this.table.insertRow(i6, 0);
            this.table.setCellText(i6, 0, strArr5[1]);
            if ((flags & 64) != 0) {
                this.table.setCellText(i6, 1, strArr5[2]);
            }
        }
        short size = (short) this.table.rows.size();
        if (size < 2) {
            size = 2;
        } else if (size >= 3) {
            size = 4;
        }
        int i7 = this.table.rowHeight * size;
        this.table.setBounds(0, 0, this.table.totalColumnWidth(), i7);
        int i8 = i7;
        int contentHeight2 = this.table.totalColumnWidth();
        if (this.table.totalColumnWidth() < 240) {
            // widen the value columns, at most up to the screen width
            int contentHeight3 = this.table.totalColumnWidth() + 40;
            if (contentHeight3 > 240) {
                contentHeight3 = 240;
            }
            int i9 = contentHeight3 - contentHeight2;
            if ((flags & 64) != 0) {
                i9 /= 2;
            }
            this.table.setColumnWidth(1, this.table.columnWidth(1) + i9, (byte) 2);
            if ((flags & 64) != 0) {
                this.table.setColumnWidth(2, i9 + this.table.columnWidth(2), (byte) 2);
            }
            contentHeight2 = this.table.totalColumnWidth() + 16;
            i8 += 16;
        } else {
            this.table.setColumnWidth(1, 240 - (contentHeight2 - this.table.columnWidth(1)), (byte) 2);
            i8 += 16;
            contentHeight2 = 240;
        }
        if ((flags & 8) != 0) {
            i8 += 16 + 2;
        }
        short s3 = 0;
        if ((flags & 256) != 0) {
            this.subPanel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "3", Integer.toString(240), "1", (String) this.options.elementAt(0)});
            s3 = (short) this.subPanel.getHeight();
        }
        this.table.setBounds((240 - contentHeight2) >> 1, (320 - (i8 + s3)) >> 1, contentHeight2, i8);
        this.table.layout();
        if (this.title != null) {
            ListView listView = this.table;
            listView.paddingY = 26;
        } else {
            this.table.layout();
        }
        if (this.subPanel != null) {
            this.subPanel.setPosition(0, 320 - this.subPanel.getHeight());
        }
    }

    public final void update() {
        this.table.tick();
        if (this.subPanel != null) {
            if (!(this.table.cursor == -1 || this.table.cursor == this.shownRow)) {
                this.shownRow = (short) this.table.cursor;
                this.subPanel.layout((String) this.options.elementAt(this.table.cursor));
            }
            if (this.subPanel != null) {
                this.subPanel.update();
            }
        }
    }

    public final void reset() {
        this.table.releaseImages();
        this.table = null;
        if (this.subPanel != null) {
            this.subPanel.reset();
            this.subPanel = null;
        }
    }

    public final void paint(Graphics graphics) {
        this.table.paint(graphics);
        if (this.title != null) {
            graphics.setColor(16777215);
            UiHelper.drawRichText(graphics, this.title, this.table.clipX + ((this.table.clipWidth - UiHelper.measureTextWidth(this.title)) >> 1), (this.table.clipY + this.table.paddingY) - 18, -1, false);
        }
        if (this.subPanel != null) {
            this.subPanel.paint(graphics);
        }
    }
}
