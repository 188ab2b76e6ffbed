package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Page 0 of SceneController in hub mode (SceneController(0)): a list of the other pages under the
// /system/25 header, framed as MenuScreen. SceneController.update only ticks this page, so it
// switches pages itself; the pages in PAGES come back to page 0 when they end. Cancel ends the
// whole controller through sceneDone, back to the map.
public final class TitleScene extends Sprite {
	// Row to page: the pages that return to 0 in hub mode, in page id order. Pages 1 and 8 need an
	// enter() call from outside and never return in hub mode, so they are not hub entries. No art or
	// text of the code names the rows, so the labels are the pages' own titles.
	private static final byte[] PAGES = { 2, 3, 4, 5, 6, 9 };
	private static final String[] LABELS = { "军师", "任务", "军队", "装备", "物品", "成就" };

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
		this.menu.addColumn((byte) 2, UiHelper.getWideCharWidth() << 2);
		for (int i = 0; i < PAGES.length; i++) {
			this.menu.insertRow(i, 0);
			this.menu.setCellText(i, 0, LABELS[i]);
		}
		this.menu.setBounds(0, 0, this.menu.totalColumnWidth() + 16, this.menu.rowHeight * PAGES.length);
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
			if (this.menu.cursor >= 0) {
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
