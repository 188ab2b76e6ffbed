package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Page 0 of SceneController in hub mode (SceneController(0)): a menu of the other pages, laid out
// as MenuScreen. SceneController.update only ticks this page, so it switches pages itself; the
// pages in PAGES come back to page 0 when they end. Cancel, or a row past PAGES, ends the whole
// controller through sceneDone.
public final class TitleScene extends Sprite {
	// Row to page. Inferred, not read from the code: the pages that return to 0 in hub mode, in id
	// order (2 advisor, 3 quests, 4 squad, 5 equipment, 6 items, 9 achievements); pages 1 and 8 need
	// an enter() call from outside and never return in hub mode. The order of the /system/52 icons
	// is not known.
	private static final byte[] PAGES = { 2, 3, 4, 5, 6, 9 };

	private final SceneController owner;
	ListView menu;
	private Image headerIcon;
	private Image background;
	private short headerHeight;

	public TitleScene(SceneController owner) {
		this.owner = owner;
		this.headerIcon = GameData.acquireImage("/system/25").frames[0];
		this.headerHeight = (short) (this.headerIcon.getHeight() + 8);
		this.background = GameData.acquireImage("/system/21").frames[0];
		this.menu = new ListView(6);
		this.menu.addAnimation("/system/52", 7);
		AnimatedSprite firstItem = this.menu.animations[0];
		this.menu.addColumn((byte) 4, firstItem.frameWidth + this.menu.columnWidth(0));
		this.menu.setColumnWidth(0, this.menu.columnWidth(0) + 4, (byte) 2);
		this.menu.finishLayout();
		for (int i = 0; i < 7; i++) {
			this.menu.insertRow(i, 0);
			this.menu.setCellText(i, 0, Integer.toString(i));
		}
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
			// switchScene back to 0 lowers actionPending through commitSelection
			if (this.menu.cursor >= 0 && this.menu.cursor < PAGES.length) {
				this.owner.switchScene(PAGES[this.menu.cursor]);
			} else {
				this.owner.sceneDone = true;
			}
		}
	}

	public final void reset() {
		GameData.releaseImage("/system/25");
		this.headerIcon = null;
		GameData.releaseImage("/system/21");
		this.background = null;
		this.menu.releaseImages();
		this.menu = null;
	}

	public final void paint(Graphics graphics) {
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
