/*
 * Builds the save-slot list from records 1..3 of tstd_record, labelling each slot with its text's
 * first line and marking used slots in the parent's slotUsed. A help panel under the list shows
 * the selected slot's description, and update() keeps it in step with the cursor. reset() nulls
 * menu, which MenuScene checks to rebuild this object.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveSlotMenu extends Sprite {
    ListView menu;
    private MessageItem helpPanel;
    private String[] slotDescriptions;
    private byte selectedIndex;

    public SaveSlotMenu(MenuScene parent) {
        String[] labels = new String[3];
        slotDescriptions = new String[3];
        // Ends up true only when records were read; while false, all three slots get the default
        // label and description.
        boolean hasRecords = false;

        byte[][] records = new byte[3][];
        try {
            RecordStore rs;
            // The store is opened without creating it, so a missing store throws and leaves every
            // slot on the defaults.
            if ((rs = RecordStore.openRecordStore("tstd_record", false)).getNumRecords() != 0) {
                hasRecords = true;
                for (int i = 0; i < 3; i++) {
                    records[i] = rs.getRecord(i + 1);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            ;
        }

        if (records[0] != null) {
            hasRecords = true;

            for (int i = 0; i < 3; i++) {
                try {
                    ByteArrayInputStream in = new ByteArrayInputStream(records[i]);
                    DataInputStream dis = new DataInputStream(in);

                    labels[i] = dis.readUTF();

                    // A used record is "label\nrest": the label is cut at the newline, and the
                    // description is rest after its first backquote, or all of rest if it has
                    // none. For example "A\nx`B" gives label A and description B; without a
                    // newline or with an empty rest the description falls back to the
                    // unknown-location text.
                    if (!labels[i].endsWith("新的开始")) {
                        parent.slotUsed[i] = true;
                        boolean hasLocationInfo = false;

                        if (labels[i].indexOf("\n") != -1) {
                            slotDescriptions[i] = labels[i].substring(labels[i].indexOf("\n") + 1, labels[i].length());

                            if (slotDescriptions[i].length() != 0) {
                                slotDescriptions[i] = slotDescriptions[i].substring(slotDescriptions[i].indexOf("`") + 1, slotDescriptions[i].length());
                                labels[i] = labels[i].substring(0, labels[i].indexOf("\n"));
                                hasLocationInfo = true;
                            }
                        }

                        if (!hasLocationInfo) {
                            slotDescriptions[i] = "未知地点";
                        }
                    } else {
                        slotDescriptions[i] = "存档为空";
                    }

                    dis.close();
                    in.close();
                } catch (Exception e) {
                    ;
                }
            }
        }

        if (!hasRecords) {
            for (int i = 0; i < 3; i++) {
                labels[i] = "新的开始";
                slotDescriptions[i] = "存档为空";
            }
        }

        menu = new ListView(6);
        // Column width is two wide characters plus eight small-font glyph widths.
        menu.addColumn((byte) 2, (UiHelper.getWideCharWidth() << 1) + (UiHelper.smallFont.frameWidth << 3));

        for (int i = 0; i < labels.length; i++) {
            menu.insertRow(i, 0);
            menu.setCellText(i, 0, labels[i]);
        }

        menu.setBounds(0, 0, menu.totalColumnWidth(), 18 * labels.length);

        int menuWidth = menu.clipWidth + 16;
        int menuHeight = menu.clipHeight + 16;

        menu.setBounds(240 - menuWidth >> 1, 320 - menuHeight >> 1, menuWidth, menuHeight);
        menu.layout();

        // The panel width is the list's clip width, so the two line up.
        helpPanel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(menu.clipWidth), "1", "菜单中武将编队"});

        menu.backgroundStyle = 2;

        // The list is re-centred vertically on the combined height, with the panel directly
        // beneath it.
        int panelHeight = menu.clipHeight + helpPanel.getHeight();

        menu.setBounds(menu.clipX, 320 - panelHeight >> 1, menu.clipWidth, menu.clipHeight);
        helpPanel.setPosition(menu.clipX, menu.clipY + menu.clipHeight);

        selectedIndex = (byte) menu.cursor;
        helpPanel.layout(slotDescriptions[selectedIndex]);
    }

    public final void update() {
        menu.tick();

        // The description is relaid only when the cursor has moved and no action is pending, which
        // avoids a layout on every frame.
        if (!menu.actionPending) {
            if (menu.cursor != selectedIndex) {
                selectedIndex = (byte) menu.cursor;
                helpPanel.layout(slotDescriptions[selectedIndex]);
            }
        }

        helpPanel.update();
    }

    public final void reset() {
        menu.releaseImages();
        menu = null;

        helpPanel.reset();
        helpPanel = null;
    }

    public final void paint(Graphics graphics) {
        menu.paint(graphics);
        helpPanel.paint(graphics);
    }
}
