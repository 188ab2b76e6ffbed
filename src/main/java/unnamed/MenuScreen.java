package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Sprite {

    ListView menu;
    private Image headerIcon = GameData.acquireImage("/system/25").image[0];
    private Image background;
    private short headerHeight = (short) (this.headerIcon.getHeight() + 8);

    public MenuScreen() {
        this.background = GameData.acquireImage("/system/21").image[0];
        this.menu = new ListView(6);
        this.menu.load("/system/52", 7);
        AnimatedSprite firstItem = this.menu.items[0];
        this.menu.setColumn((byte) 4, firstItem.frameWidth + this.menu.getColumnX(0));
        this.menu.setItemPosition(0,this.menu.getColumnX(0) + 4, (byte) 2);
        this.menu.layout();
        for (int i = 0; i < 7; i++) {
            this.menu.setRowValue(i, 0);
            this.menu.setText(i, 0, Integer.toString(i));
        }
        this.menu.setBounds(0, 0, this.menu.getWidth() + 16, this.menu.rowHeight * 7);
        int availableHeight = this.menu.getTotalHeight() + 16 + this.headerHeight;
        int posX = (240 - this.menu.width) >> 1;
        int posY = ((320 - availableHeight) >> 1) + this.headerHeight;
        this.menu.setBounds(posX, posY, this.menu.width, this.menu.height + 16);
        this.menu.show();
    }

    public final void update() {
        this.menu.update();
        if (this.menu.confirmed) {
            GameEngine.getInstance().selectedIndex = this.menu.selected;
        }
    }

    public final void reset() {
        GameData.releaseImage("/system/25");
        this.headerIcon = null;
        GameData.releaseImage("/system/21");
        this.background = null;
        this.menu.release();
        this.menu = null;
    }

    public final void paint(Graphics graphics) {
        UiHelper.drawPanel(graphics, 1, this.menu.x, this.menu.y - this.headerHeight, this.menu.width,
                this.headerHeight);
        graphics.drawImage(this.headerIcon, this.menu.x + (this.menu.width >> 1),
                this.menu.y - this.headerHeight + (this.headerHeight >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
        this.menu.paint(graphics);
        UiHelper.drawImageWithShadow(graphics, this.background, this.menu.x, this.menu.y - this.headerHeight,
                this.menu.width, this.menu.height + this.headerHeight);
    }
}
