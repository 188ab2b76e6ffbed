package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FormationPanel extends Sprite {
	ListView itemList;
	private ListView formationList;
	private ListView tacticList;
	private BattleUnit selectedUnit;
	private AnimatedSprite iconSprite;
	private short headerOffset;
	public boolean confirmed;
	private short panelX;
	private short panelY;
	private short panelWidth;
	private short panelHeight;
	private Image frameImage;
	private Image highlightImage;
	private Image titleImage;
	private AnimatedSprite titleSprite;
	private AnimatedSprite markerSprite;
	private Image doneImage;
	private final BattleScene gameState;

	public FormationPanel(BattleScene gameState) {
		this.gameState = gameState;
		this.titleSprite = new AnimatedSprite("/system/17", 1, 8);
		this.titleImage = GameData.acquireImage("/system/39").frames[0];
		this.frameImage = GameData.acquireImage("/system/35").frames[0];
		this.highlightImage = GameData.acquireImage("/system/34").frames[0];
		this.doneImage = GameData.acquireImage("/system/40").frames[0];
		this.markerSprite = new AnimatedSprite("/system/41", 2, 1);
		this.formationList = new ListView(0);
		ListView list;
		this.formationList.flags = (list = this.formationList).flags & -161;
		this.formationList.setMetric((byte)2, UiHelper.getWideCharWidth() << 2);
		this.formationList.setBounds(0, 0, 8 + (UiHelper.getWideCharWidth() << 2), 152);
		this.formationList.layout();
		this.tacticList = new ListView(0);
		this.tacticList.flags = (list = this.formationList).flags & -161;
		this.tacticList.setMetric((byte)2, UiHelper.getWideCharWidth() << 2);
		this.tacticList.setBounds(0, 0, this.formationList.width, this.formationList.height);
		this.tacticList.layout();
		this.iconSprite = new AnimatedSprite("/system/14", 1, 2);
		this.itemList = new ListView(1);
		list = this.itemList;
		this.itemList.flags = list.flags & -161;
		this.itemList.loadIconSet("/system/29", 5);
		AnimatedSprite iconSet = this.itemList.iconSprites[0];
		this.itemList.setMetric((byte)4, iconSet.frameWidth);
		this.itemList.setMetric((byte)1, (UiHelper.largeFont.charWidth << 2) + 4);
		this.itemList.reflow();
		this.itemList.setBackground("/system/11");

		for(int row = 0; row < 5; ++row) {
			this.itemList.selectCell(row, row + 1);
			this.itemList.setCellText(row, 0, Integer.toString(row));
			this.itemList.setCellText(row, 1, "0");
		}

		this.width = (short)(this.itemList.getContentWidth() + 24);
		this.itemList.setBounds(0, 0, this.width, 8 + this.itemList.rowHeight * 5);
		this.itemList.layout();
		this.headerOffset = (short)(this.iconSprite.frameHeight + 8 + 18);
		list = this.itemList;
		list.offsetY = (short)(list.offsetY + this.headerOffset);
		super.posY = (short)((320 - (80 + this.itemList.height + this.headerOffset + this.titleImage.getHeight() + 4) >> 1) + 80);
		this.itemList.setBounds(240 - (this.itemList.width + 10), super.posY, this.itemList.width, this.itemList.height + this.headerOffset + this.titleImage.getHeight() + 4);
		this.panelWidth = (short)(this.tacticList.width << 1);
		this.panelHeight = (short)(this.doneImage.getHeight() + 8);
		int totalWidth = this.tacticList.width + this.formationList.width;
		int totalHeight = this.tacticList.height + this.panelHeight + this.titleSprite.frameHeight + 20;
		this.tacticList.setBounds(240 - (totalWidth + 10), 320 - totalHeight >> 1, this.tacticList.width, this.tacticList.height + this.titleSprite.frameHeight + 20);
		this.tacticList.offsetY = (short)(this.titleSprite.frameHeight + 12);
		this.formationList.setBounds(this.tacticList.x + this.tacticList.width, this.tacticList.y, this.formationList.width, this.formationList.height + this.titleSprite.frameHeight + 20);
		this.formationList.offsetY = (short)(this.titleSprite.frameHeight + 12);
		this.panelX = this.tacticList.x;
		this.panelY = (short)(this.tacticList.y + this.tacticList.height);
	}

	public final void update() {
		if (KeyInput.getKey() == 16) {
			this.confirmed = !this.confirmed;
			this.gameState.redrawRequested = true;
			KeyInput.consume();
		}

		if (this.confirmed) {
			this.formationList.handleInput();
			this.tacticList.handleInput();
		} else {
			this.itemList.handleInput();
			this.selectedUnit.resetSprite();
		}
	}

	public final void reset() {
		this.markerSprite.release();
		this.markerSprite = null;
		this.titleSprite.release();
		this.titleSprite = null;
		GameData.releaseImage("/system/39");
		this.titleImage = null;
		GameData.releaseImage("/system/35");
		this.frameImage = null;
		GameData.releaseImage("/system/34");
		this.highlightImage = null;
		GameData.releaseImage("/system/40");
		this.doneImage = null;
		this.itemList.release();
		this.itemList = null;
		this.iconSprite.release();
		this.iconSprite = null;
		this.tacticList.release();
		this.tacticList = null;
		this.formationList.release();
		this.formationList = null;
	}

	public final void paint(Graphics g) {
		if (this.confirmed) {
			int headerWidth = this.titleSprite.frameWidth + 2 + this.markerSprite.frameWidth;
			this.formationList.paint(g);
			int headerY = this.formationList.y + this.formationList.offsetY - 4;
			int headerX = this.formationList.x + (this.formationList.width - headerWidth >> 1);
			this.titleSprite.renderFrame(g, headerX, headerY - this.titleSprite.frameHeight, 1);
			headerX += this.titleSprite.frameWidth + 2;
			this.markerSprite.renderFrame(g, headerX, headerY - this.markerSprite.frameHeight, 1);
			if (this.formationList.items.size() == 0) {
				g.setColor(16711424);
				int textX = this.formationList.x + (this.formationList.width - UiHelper.getWideCharWidth() * 3 >> 1);
				int textY = (this.formationList.y + (this.formationList.height - this.titleImage.getHeight() + 4 - 18 >> 1)) + (this.titleImage.getHeight() + 4);
				g.setClip(0, 0, 240, 320);
				UiHelper.drawRichText(g, "无阵法", textX, textY, -1, true);
			}

			this.tacticList.paint(g);
			headerY = this.tacticList.y + this.formationList.offsetY - 4;
			headerX = this.tacticList.x + (this.formationList.width - headerWidth >> 1);
			this.titleSprite.renderFrame(g, headerX, headerY - this.titleSprite.frameHeight, 0);
			headerX += this.titleSprite.frameWidth + 2;
			this.markerSprite.renderFrame(g, headerX, headerY - this.markerSprite.frameHeight, 0);
			if (this.tacticList.items.size() == 0) {
				g.setColor(16711424);
				int textX = this.tacticList.x + (this.tacticList.width - UiHelper.getWideCharWidth() * 3 >> 1);
				int textY = (this.tacticList.y + (this.tacticList.height - this.titleImage.getHeight() + 4 - 18 >> 1)) + (this.titleImage.getHeight() + 4);
				g.setClip(0, 0, 240, 320);
				UiHelper.drawRichText(g, "无计谋", textX, textY, -1, true);
			}

			g.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
			UiHelper.drawPanel(g, 9, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
			g.drawImage(this.doneImage, this.panelX + (this.panelWidth >> 1), this.panelY + (this.panelHeight >> 1), 3);
		} else {
			UiHelper.drawPanel(g, 9, this.itemList.x, this.itemList.y - 80, this.itemList.width, 80);
			short savedX = this.selectedUnit.getX();
			short savedY = this.selectedUnit.getY();
			// draw the unit temporarily placed above the stats list
			this.selectedUnit.setPosition(this.itemList.x + (this.itemList.width >> 1), this.itemList.y - 8);
			g.setClip(this.itemList.x, this.itemList.y - 80, this.itemList.width, 80);
			this.selectedUnit.updateAnimation();
			this.selectedUnit.paintSprite(g);
			this.selectedUnit.updateAnimation();
			this.selectedUnit.setPosition(savedX, savedY);
			UiHelper.selectSecondaryFont();
			this.itemList.paint(g);
			UiHelper.selectPrimaryFont();
			int titleY = this.itemList.y + this.itemList.offsetY + this.itemList.getHeaderHeight() + 2;
			g.drawImage(this.titleImage, this.itemList.x + (this.itemList.width >> 1), titleY, 17);
			int textX = this.itemList.x + 8;
			int textY = (this.itemList.y + this.itemList.offsetY - this.headerOffset) + 4;
			g.setColor(16711424);
			UiHelper.drawRichText(g, this.selectedUnit.getName(), textX, textY, -1, true);
			textY += 18;
			UiHelper.drawProgressBar(g, this.iconSprite, textX, textY, 0, this.selectedUnit.stats[3], this.selectedUnit.maxHealth, this.width - 16, this.frameImage, this.highlightImage, (byte)2);
		}

	}

	static void setSelectedUnit(FormationPanel panel, BattleUnit unit) {
		panel.selectedUnit = unit;
		int[] stats = new int[]{(int)unit.stats[0], (int)unit.stats[1], (int)unit.stats[2], (int)unit.stats[5], (int)unit.stats[6]};
		UiHelper.selectSecondaryFont();

		for(int row = 0; row < 5; ++row) {
			panel.itemList.setCellText(row, 1, Integer.toString(stats[row]));
		}

		UiHelper.selectPrimaryFont();
		panel.formationList.clearItems();
		if (unit.template.lineupIds != null) {
			for(int row = 0; row < unit.template.lineupIds.length; ++row) {
				panel.formationList.selectCell(row, 0);
				panel.formationList.setCellText(row, 0, GameData.lineups[unit.template.lineupIds[row]].name);
			}
		}

		panel.tacticList.clearItems();
		if (unit.template.itemIds != null) {
			// item ids are stored in groups of three
			int count = unit.template.itemIds.length / 3;

			for(int row = 0; row < count; ++row) {
				panel.tacticList.selectCell(row, 0);
				Item item = GameData.getItemInfo(unit.template.itemIds[3 * row]);
				panel.tacticList.setCellText(row, 0, item.name);
			}
		}

	}
}
