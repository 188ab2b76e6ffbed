/*
 * Builds a centred pop-up menu from a string array. args[1] is an optional title, args[2] is the
 * number of visible rows, and from args[3] on, entries alternate between row text and hint text. The
 * constructor fills a ListView, sizes it, and stacks the title, list and hint vertically in the
 * middle of the 240 by 320 area. update ticks the list and re-lays out the hint whenever the
 * cursor moves. reset nulls the list, so update and paint must not run after it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class TitledChoicePanel extends Sprite {
    public ListView list = new ListView(262);
    private MessageItem titleLabel;
    private MessageItem hintLabel;
    private Vector hints;
    private short lastIndex;

    public TitledChoicePanel(String[] args) {
        // The visible row count times the row height; for example, 4 rows at 18 pixels give 72.
        height = (short)(Integer.parseInt(args[2]) * list.rowHeight);
        width = 216;
        // (240 - 216) >> 1 = 12, which centres the panel horizontally.
        posX = (short)(240 - width >> 1);
        list.addColumn((byte)2, width - 50);
        int i = 3;
        hints = new Vector();
        boolean hasHints = false;
        int row = 3;

        // entries come in pairs: row text, then its hint text
        while(i < args.length) {
            list.insertRow(row - 3, 0);
            list.setCellText(row - 3, 0, args[i++]);
            // A single non-empty hint is enough to create the hint label; if every hint is empty,
            // hints is dropped and update never touches the hint.
            if(args[i].length() > 0) {
                hasHints = true;
            }
            hints.addElement(args[i++]);
            ++row;
        }

        if(!hasHints) {
            hints = null;
        } else {
            // The label starts with the first row's hint, because insertRow puts the cursor on row
            // 0.
            hintLabel = GameEngine.parseSpriteSpec(new String[]{"", "318", "1", "10", "2", Integer.toString(width), (String)hints.elementAt(0)});
        }

        // Bounds are set before height grows, so visibleRows comes from the unpadded height;
        // setBounds only computes it once.
        list.setBounds(0, 0, width, height);
        height = (short)(height + 16);
        list.setBounds(0, 0, width, height);
        // The extra 16 pixels become paddingY = 8 above and below the rows.
        list.layout();
        if(args[1].length() == 0) {
            posY = (short)(320 - height >> 1);
        } else {
            titleLabel = GameEngine.parseSpriteSpec(new String[]{"", "306", "1", Integer.toString(width), args[1]});
            short hintHeight = 0;
            if(hintLabel != null) {
                hintHeight = hintLabel.getHeight();
            }

            // Title, list and hint heights are centred together; for example, 20 + 88 + 20 = 128
            // gives (320 - 128) >> 1 = 96.
            posY = (short)(320 - (hintHeight + titleLabel.getHeight() + height) >> 1);
            titleLabel.setPosition(posX, posY);
            posY = (short)(posY + titleLabel.getHeight());
            if(hintLabel != null) {
                hintLabel.setPosition(posX, posY + height);
            }
        }

        list.setOrigin(posX, posY);
    }

    public final void update() {
        list.tick();
        // lastIndex starts at 0, matching the initial cursor; a cursor of -1 after cancel records
        // the change but lays out no hint.
        if(hints != null && list.cursor != lastIndex) {
            lastIndex = (short)list.cursor;
            if(lastIndex != -1) {
                hintLabel.layout((String)hints.elementAt(lastIndex));
            }
        }

        if(titleLabel != null) {
            titleLabel.update();
        }

        if(hintLabel != null) {
            hintLabel.update();
        }

    }

    public final void reset() {
        list.releaseImages();
        list = null;
        if(titleLabel != null) {
            titleLabel.reset();
        }

        if(hintLabel != null) {
            hintLabel.reset();
        }
    }

    public final void paint(Graphics g) {
        list.paint(g);
        if(titleLabel != null) {
            titleLabel.paint(g);
        }

        if(hintLabel != null) {
            hintLabel.paint(g);
        }
    }
}
