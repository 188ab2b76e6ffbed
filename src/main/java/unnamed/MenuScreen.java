/*
 * Shows a seven-row numbered list centred on a 240×320 area below a header panel with an icon, and
 * passes the chosen row to the game engine. The constructor acquires two images and builds the
 * list, update forwards the cursor when the list reports an action, and reset releases what was
 * acquired.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Sprite {

    ListView menu;
    /**
     * Field initializers run before the constructor body, and headerHeight reads headerIcon, so
     * these declarations must stay in this order.
     */
    private Image headerIcon = GameData.acquireImage("/system/25").frames[0];
    private Image background;
    private short headerHeight = (short) (this.headerIcon.getHeight() + 8);

    public MenuScreen() {
        this.background = GameData.acquireImage("/system/21").frames[0];
        this.menu = new ListView(6);
        this.menu.addAnimation("/system/52", 7);
        AnimatedSprite firstItem = this.menu.animations[0];
        this.menu.addColumn((byte) 4, firstItem.frameWidth + this.menu.columnWidth(0));
        this.menu.setColumnWidth(0,this.menu.columnWidth(0) + 4, (byte) 2);
        this.menu.finishLayout();
        for (int i = 0; i < 7; i++) {
            this.menu.insertRow(i, 0);
            this.menu.setCellText(i, 0, Integer.toString(i));
        }
        // The first bounds only size the list so it can be measured. With an availableHeight of
        // 200 and a headerHeight of 30, posY is (320 - 200) / 2 + 30 = 90.
        this.menu.setBounds(0, 0, this.menu.totalColumnWidth() + 16, this.menu.rowHeight * 7);
        int availableHeight = this.menu.viewHeight() + 16 + this.headerHeight;
        int posX = (240 - this.menu.clipWidth) >> 1;
        int posY = ((320 - availableHeight) >> 1) + this.headerHeight;
        this.menu.setBounds(posX, posY, this.menu.clipWidth, this.menu.clipHeight + 16);
        this.menu.layout();
    }

    public final void update() {
        this.menu.tick();
        if (this.menu.actionPending) {
            // Only records the selected index.
            GameEngine.getInstance().selectedIndex = this.menu.cursor;
        }
    }

    /**
     * Releases each image acquired by this screen; the screen must not be updated or painted
     * afterward, since menu becomes null.
     */
    public final void reset() {
        GameData.releaseImage("/system/25");
        this.headerIcon = null;
        GameData.releaseImage("/system/21");
        this.background = null;
        this.menu.releaseImages();
        this.menu = null;
    }

    public final void paint(Graphics graphics) {
        // The header panel sits directly above the list's clip area, and its height is that of the
        // icon plus 8.
        UiHelper.drawPanel(graphics, 1, this.menu.clipX, this.menu.clipY - this.headerHeight, this.menu.clipWidth,
                this.headerHeight);
        graphics.drawImage(this.headerIcon, this.menu.clipX + (this.menu.clipWidth >> 1),
                this.menu.clipY - this.headerHeight + (this.headerHeight >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
        this.menu.paint(graphics);
        UiHelper.drawImageWithShadow(graphics, this.background, this.menu.clipX, this.menu.clipY - this.headerHeight,
                this.menu.clipWidth, this.menu.clipHeight + this.headerHeight);
    }
}
