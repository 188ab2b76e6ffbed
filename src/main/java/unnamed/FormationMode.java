/*
 * Shows an item list with three tabs: an OptionMenu on top selects the tab, a two-column ListView
 * below lists item labels and available counts, and a caption under it shows the hint of the
 * highlighted row. setMode() rebuilds the rows and the parallel hints vector from GameData for the
 * chosen tab. update() calls it whenever the menu's selection changes and passes cursor moves on
 * to the caption. reset() releases the images and widgets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormationMode extends Sprite {
    /**
     * Current tab; it stays -1 until the constructor calls setMode(0).
     */
    private byte mode;

    /**
     * lastMode mirrors menu.selectedIndex to detect tab changes; selected is the row whose hint
     * the caption shows.
     */
    private int lastMode, selected;

    ListView panel;
    private OptionMenu menu;
    private MessageItem caption;
    /**
     * Hint strings kept parallel to the panel rows, index for index.
     */
    private Vector hints;
    private Image background, headerImage;

    public final void reset() {
        this.panel.releaseImages();
        this.panel = null;
        this.menu.reset();
        this.menu = null;
        this.caption.reset();
        this.caption = null;
        GameData.releaseImage("/system/21");
        this.background = null;
        GameData.releaseImage("/system/16");
        this.headerImage = null;
    }

    public FormationMode() {
        this.mode = -1;
        this.headerImage = GameData.acquireImage("/system/16").frames[0];
        this.width = 192;
        this.posX = (short) (240 - this.width >> 1);
        this.menu = new OptionMenu(0);
        // Clears the two lowest flag bits of the menu.
        this.menu.flags &= -4;
        this.menu.addOption("/system/30", 3, 1);
        this.menu.addOption("/system/17", 1, 8);
        String[] labels = new String[]{"0", "1", "2"};
        AnimatedSprite option0 = this.menu.options[0];

        for(int i = 0; i < labels.length; ++i) {
            this.menu.addItem(labels[i], 14, option0.frameWidth, option0.frameWidth);
            this.menu.clearItemFlag(i);
            // The tab items carry the values 3, 4 and 5.
            this.menu.setItemValue(i, i + 3);
        }

        this.menu.setBounds(0, 0, this.width, this.menu.rowHeight + 8, 16);
        this.menu.layout();
        this.caption = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "2", Integer.toString(this.width), "9", ""});
        this.panel = new ListView(262);
        this.panel.addColumn((byte) 2, 110);
        this.panel.addColumn((byte) 1, UiHelper.currentFont.frameWidth * 3);
        this.height = 90;
        // Centres caption, menu, list, header image and 20 px of margin as one block on the 320 px
        // screen.
        this.posY = (short) (320 - (this.caption.getHeight() + this.menu.getHeight() + this.height + this.headerImage.getHeight() + 20) >> 1);
        this.menu.setPosition(this.posX, this.posY);
        this.posY += this.menu.getHeight();
        this.panel.setBounds(this.posX, this.posY, this.width, this.height);
        this.panel.layout();
        // The list grows by the header height plus 20 px, and its rows move down by the header
        // height plus 12 px, making room for the header drawn in paint().
        this.panel.setBounds(this.posX, this.panel.clipY, this.width, this.panel.clipHeight + this.headerImage.getHeight() + 20);
        this.panel.paddingY = (short) (this.panel.paddingY + this.headerImage.getHeight() + 12);
        this.hints = new Vector();
        this.setMode((byte)0);
        if (this.hints.size() > 0) {
            this.caption.layout((String)this.hints.elementAt(0));
        }

        // The caption sits directly below the enlarged list.
        this.caption.setPosition(this.posX, this.panel.clipY + this.panel.clipHeight);
        this.posY = (short) (this.menu.getPosY() + this.menu.getHeight());
        this.background = GameData.acquireImage("/system/21").frames[0];
    }

    final void setMode(byte mode) {
        this.mode = mode;
        // Keeps the tab highlight in step when the mode is set from code.
        this.menu.selectedIndex = (byte) this.mode;
        Vector temp = new Vector();
        this.collectItems(temp);
        this.panel.clearRows();
        this.panel.commitSelection();
        this.hints.removeAllElements();

        for (int i = 0; i < temp.size(); ++i) {
            Item item = (Item) temp.elementAt(i);
            this.panel.insertRow(i, 0);
            this.panel.setCellText(i, 0, item.label);

            this.panel.setCellText(i, 1, Integer.toString(item.getAvailable()));
            this.hints.addElement(item.hint);
        }

        // With no items the caption is emptied, so it does not keep showing the previous tab's
        // hint.
        if (this.hints.size() > 0) {
            this.caption.layout((String)this.hints.elementAt(0));
        } else {
            this.caption.layout("");
        }

    }

    public final void collectItems(Vector output) {
        Vector source = new Vector();
        // Only type-1 items are gathered and then filtered with the type list for the tab: 0, 1, 2
        // and 5 for tab 0, and 6, 7 and 8 for tab 1; any other tab leaves the output untouched, so
        // the list is empty.
        GameData.collectItemsByType(new short[]{1}, source);
        switch(this.mode) {
            case 0:
                UiHelper.filterByType(source, output, new short[]{0, 1, 2, 5});
                return;
            case 1:
                UiHelper.filterByType(source, output, new short[]{6, 7, 8});
                return;
            default:
        }
    }

    public final void update() {
        this.menu.update();
        if (this.lastMode != this.menu.selectedIndex) {
            this.lastMode = this.menu.selectedIndex;
            this.setMode((byte)this.lastMode);
            // Resets to row 0 because setMode already laid out hint 0, so a cursor of 0 causes no
            // second layout.
            this.selected = 0;
        }

        this.panel.tick();
        // The -1 check keeps the hints vector from being indexed with -1.
        if (this.panel.cursor != -1 && this.panel.cursor != this.selected) {
            this.selected = this.panel.cursor;
            this.caption.layout((String)this.hints.elementAt(this.selected));
        }

        this.caption.update();
    }

    public final void paint(Graphics g) {
        // 背景条幅
        UiHelper.drawImageWithShadow(g, this.background, this.posX, this.menu.getPosY(), this.width, this.menu.getHeight() + this.panel.clipHeight);
        this.menu.paint(g);
        this.panel.paint(g);
        // The header is horizontally centred, with its bottom 4 px above where the rows begin.
        g.drawImage(this.headerImage, this.panel.clipX + (this.panel.clipWidth >> 1), this.panel.clipY + this.panel.paddingY - 4, 33);  // HCENTER | BOTTOM
        this.caption.paint(g);
    }
}
