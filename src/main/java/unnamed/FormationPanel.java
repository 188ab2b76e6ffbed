/*
 * Shows a unit's details in one of two pages, switched by key code 16. The first page draws a
 * mirrored copy of the unit's sprite, its name, a health bar, five stat values and a title image.
 * The second page shows two side-by-side lists of the unit's tactics and formations with a confirm
 * panel below. setSelectedUnit must be called before update or paint, because both use the
 * selected unit; it fills all three lists. The constructor lays everything out for a 240 by 320
 * screen, and reset frees every acquired image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FormationPanel extends Sprite {
	/**
	 * Five rows, each with an icon column and a value column; rows are created once and only their
	 * values change.
	 */
	ListView statList;
	private ListView formationList;
	private ListView tacticList;
	private BattleUnit selectedUnit;
	/**
	 * Frame 0 labels the health bar on the stats page.
	 */
	private AnimatedSprite barLabels;
	/**
	 * Vertical space reserved above the stat rows for the name line and the health bar: label
	 * frame height plus 8 plus an 18-pixel text row.
	 */
	private short headerOffset;
	/**
	 * False shows the stats page; true shows the tactic and formation lists.
	 */
	public boolean showingLists;
	/**
	 * panelX, panelY, panelWidth and panelHeight describe the confirm panel placed directly under
	 * the tactic list and spanning both lists.
	 */
	private short panelX;
	private short panelY;
	private short panelWidth;
	private short panelHeight;
	private Image barFill;
	private Image barBack;
	private Image titleImage;
	private AnimatedSprite titleSprite;
	private AnimatedSprite markerSprite;
	private Image doneImage;
	private final BattleScene owner;

	public FormationPanel(BattleScene owner) {
		this.owner = owner;
		this.titleSprite = new AnimatedSprite("/system/17", 1, 8);
		this.titleImage = GameData.acquireImage("/system/39").frames[0];
		this.barFill = GameData.acquireImage("/system/35").frames[0];
		this.barBack = GameData.acquireImage("/system/34").frames[0];
		this.doneImage = GameData.acquireImage("/system/40").frames[0];
		this.markerSprite = new AnimatedSprite("/system/41", 2, 1);
		this.formationList = new ListView(0);
		// Clears bits 32 and 128 of the list flags; the tactic and stat lists clear the same bits.
		this.formationList.flags &= -161;
		this.formationList.addColumn((byte)2, UiHelper.getWideCharWidth() << 2);
		this.formationList.setBounds(0, 0, 8 + (UiHelper.getWideCharWidth() << 2), 152);
		this.formationList.layout();
		this.tacticList = new ListView(0);
		this.tacticList.flags = this.formationList.flags & -161;
		this.tacticList.addColumn((byte)2, UiHelper.getWideCharWidth() << 2);
		// The tactic list copies the formation list's size, so the two columns match and
		// panelWidth can be twice one width.
		this.tacticList.setBounds(0, 0, this.formationList.clipWidth, this.formationList.clipHeight);
		this.tacticList.layout();
		this.barLabels = new AnimatedSprite("/system/14", 1, 2);
		this.statList = new ListView(1);
		this.statList.flags &= -161;
		this.statList.addAnimation("/system/29", 5);
		AnimatedSprite iconSet = this.statList.animations[0];
		this.statList.addColumn((byte)4, iconSet.frameWidth);
		this.statList.addColumn((byte)1, (UiHelper.largeFont.frameWidth << 2) + 4);
		this.statList.finishLayout();
		this.statList.setIcon("/system/11");

		for(int row = 0; row < 5; ++row) {
			this.statList.insertRow(row, row + 1);
			this.statList.setCellText(row, 0, Integer.toString(row));
			this.statList.setCellText(row, 1, "0");
		}

		// The stats page width is the sum of its column widths plus 24 pixels of margin.
		this.width = (short)(this.statList.totalColumnWidth() + 24);
		this.statList.setBounds(0, 0, this.width, 8 + this.statList.rowHeight * 5);
		this.statList.layout();
		this.headerOffset = (short)(this.barLabels.frameHeight + 8 + 18);
		// paddingY is pushed down by headerOffset so the rows start below the name and health bar.
		this.statList.paddingY = (short)(this.statList.paddingY + this.headerOffset);
		// Centres an 80-pixel sprite area, the list, its header and the title image vertically,
		// then puts the list top 80 pixels lower so the sprite area sits above it.
		super.posY = (short)((320 - (80 + this.statList.clipHeight + this.headerOffset + this.titleImage.getHeight() + 4) >> 1) + 80);
		// Right-aligns the stats list 10 pixels from the screen edge and makes it tall enough to
		// hold the title image below the rows.
		this.statList.setBounds(240 - (this.statList.clipWidth + 10), super.posY, this.statList.clipWidth, this.statList.clipHeight + this.headerOffset + this.titleImage.getHeight() + 4);
		this.panelWidth = (short)(this.tacticList.clipWidth << 1);
		this.panelHeight = (short)(this.doneImage.getHeight() + 8);
		int totalWidth = this.tacticList.clipWidth + this.formationList.clipWidth;
		int totalHeight = this.tacticList.clipHeight + this.panelHeight + this.titleSprite.frameHeight + 20;
		// The tactic list goes left of the formation list, with the pair right-aligned 10 pixels
		// from the edge and centred vertically with the confirm panel. Both lists grow by the
		// title sprite height plus 20 to make room for their headers.
		this.tacticList.setBounds(240 - (totalWidth + 10), 320 - totalHeight >> 1, this.tacticList.clipWidth, this.tacticList.clipHeight + this.titleSprite.frameHeight + 20);
		this.tacticList.paddingY = (short)(this.titleSprite.frameHeight + 12);
		this.formationList.setBounds(this.tacticList.clipX + this.tacticList.clipWidth, this.tacticList.clipY, this.formationList.clipWidth, this.formationList.clipHeight + this.titleSprite.frameHeight + 20);
		this.formationList.paddingY = (short)(this.titleSprite.frameHeight + 12);
		this.panelX = this.tacticList.clipX;
		this.panelY = (short)(this.tacticList.clipY + this.tacticList.clipHeight);
	}

	/**
	 * Toggling the page consumes the key and asks the scene for a redraw; only the visible page is
	 * ticked, and the unit's sprite animates only on the stats page.
	 */
	public final void update() {
		if (KeyInput.getKeys() == 16) {
			this.showingLists = !this.showingLists;
			this.owner.redrawRequested = true;
			KeyInput.clearKeys();
		}

		if (this.showingLists) {
			this.formationList.tick();
			this.tacticList.tick();
		} else {
			this.statList.tick();
			this.selectedUnit.advanceSprite();
		}
	}

	/**
	 * Releases every image and sprite and nulls the fields, so the panel cannot be updated or
	 * painted afterwards.
	 */
	public final void reset() {
		this.markerSprite.release();
		this.markerSprite = null;
		this.titleSprite.release();
		this.titleSprite = null;
		GameData.releaseImage("/system/39");
		this.titleImage = null;
		GameData.releaseImage("/system/35");
		this.barFill = null;
		GameData.releaseImage("/system/34");
		this.barBack = null;
		GameData.releaseImage("/system/40");
		this.doneImage = null;
		this.statList.releaseImages();
		this.statList = null;
		this.barLabels.release();
		this.barLabels = null;
		this.tacticList.releaseImages();
		this.tacticList = null;
		this.formationList.releaseImages();
		this.formationList = null;
	}

	public final void paint(Graphics g) {
		if (this.showingLists) {
			// Each list header is a title frame and a marker frame side by side, centred over its
			// list; frame 1 is used for formations and frame 0 for tactics.
			int headerWidth = this.titleSprite.frameWidth + 2 + this.markerSprite.frameWidth;
			this.formationList.paint(g);
			int headerY = this.formationList.clipY + this.formationList.paddingY - 4;
			int headerX = this.formationList.clipX + (this.formationList.clipWidth - headerWidth >> 1);
			this.titleSprite.renderFrame(g, headerX, headerY - this.titleSprite.frameHeight, 1);
			headerX += this.titleSprite.frameWidth + 2;
			this.markerSprite.renderFrame(g, headerX, headerY - this.markerSprite.frameHeight, 1);
			if (this.formationList.rows.size() == 0) {
				g.setColor(16711424);
				int textX = this.formationList.clipX + (this.formationList.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1);
				int textY = (this.formationList.clipY + (this.formationList.clipHeight - this.titleImage.getHeight() + 4 - 18 >> 1)) + (this.titleImage.getHeight() + 4);
				// The clip is widened to the full screen before the empty-list text is drawn,
				// since the list's own paint can leave a narrower clip in place.
				g.setClip(0, 0, 240, 320);
				UiHelper.drawRichText(g, "无阵法", textX, textY, -1, true);
			}

			this.tacticList.paint(g);
			headerY = this.tacticList.clipY + this.formationList.paddingY - 4;
			headerX = this.tacticList.clipX + (this.formationList.clipWidth - headerWidth >> 1);
			this.titleSprite.renderFrame(g, headerX, headerY - this.titleSprite.frameHeight, 0);
			headerX += this.titleSprite.frameWidth + 2;
			this.markerSprite.renderFrame(g, headerX, headerY - this.markerSprite.frameHeight, 0);
			if (this.tacticList.rows.size() == 0) {
				g.setColor(16711424);
				int textX = this.tacticList.clipX + (this.tacticList.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1);
				int textY = (this.tacticList.clipY + (this.tacticList.clipHeight - this.titleImage.getHeight() + 4 - 18 >> 1)) + (this.titleImage.getHeight() + 4);
				g.setClip(0, 0, 240, 320);
				UiHelper.drawRichText(g, "无计谋", textX, textY, -1, true);
			}

			// Anchor 3 centres the confirm image both ways inside the panel.
			g.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
			UiHelper.drawPanel(g, 9, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
			g.drawImage(this.doneImage, this.panelX + (this.panelWidth >> 1), this.panelY + (this.panelHeight >> 1), 3);
		} else {
			UiHelper.drawPanel(g, 9, this.statList.clipX, this.statList.clipY - 80, this.statList.clipWidth, 80);
			// The unit's real position is saved and restored, so the scene sees it unchanged after
			// drawing.
			short savedX = this.selectedUnit.getX();
			short savedY = this.selectedUnit.getY();
			// draw the unit temporarily placed above the stats list
			this.selectedUnit.setPosition(this.statList.clipX + (this.statList.clipWidth >> 1), this.statList.clipY - 8);
			g.setClip(this.statList.clipX, this.statList.clipY - 80, this.statList.clipWidth, 80);
			// Mirroring is toggled before and after painting, so the flip applies only to this
			// copy of the sprite.
			this.selectedUnit.toggleMirror();
			this.selectedUnit.paintSprite(g);
			this.selectedUnit.toggleMirror();
			this.selectedUnit.setPosition(savedX, savedY);
			// The stat rows are drawn in the secondary font and the primary font is then restored,
			// matching the font used when setSelectedUnit wrote the values.
			UiHelper.selectSecondaryFont();
			this.statList.paint(g);
			UiHelper.selectPrimaryFont();
			// Anchor 17 places the title image top-centred 2 pixels below the visible rows.
			int titleY = this.statList.clipY + this.statList.paddingY + this.statList.viewHeight() + 2;
			g.drawImage(this.titleImage, this.statList.clipX + (this.statList.clipWidth >> 1), titleY, 17);
			int textX = this.statList.clipX + 8;
			int textY = (this.statList.clipY + this.statList.paddingY - this.headerOffset) + 4;
			g.setColor(16711424);
			UiHelper.drawRichText(g, this.selectedUnit.getName(), textX, textY, -1, true);
			textY += 18;
			// The bar shows stats[3] out of maxHealth across the panel width minus 16.
			UiHelper.drawProgressBar(g, this.barLabels, textX, textY, 0, this.selectedUnit.stats[3], this.selectedUnit.maxHealth, this.width - 16, this.barFill, this.barBack, (byte)2);
		}

	}

	/**
	 * Static setter that makes a unit the current one and rebuilds all three lists for it. The
	 * five values shown come from stats indices 0, 1, 2, 5 and 6. The formation list is filled
	 * from template.yOffsets as lineup indices. Both lists are cleared first, so a null array
	 * leaves that list empty and shows its empty-list text.
	 */
	static void setSelectedUnit(FormationPanel panel, BattleUnit unit) {
		panel.selectedUnit = unit;
		int[] stats = new int[]{(int)unit.stats[0], (int)unit.stats[1], (int)unit.stats[2], (int)unit.stats[5], (int)unit.stats[6]};
		UiHelper.selectSecondaryFont();

		for(int row = 0; row < 5; ++row) {
			panel.statList.setCellText(row, 1, Integer.toString(stats[row]));
		}

		UiHelper.selectPrimaryFont();
		panel.formationList.clearRows();
		if (unit.template.yOffsets != null) {
			for(int row = 0; row < unit.template.yOffsets.length; ++row) {
				panel.formationList.insertRow(row, 0);
				panel.formationList.setCellText(row, 0, GameData.lineups[unit.template.yOffsets[row]].name);
			}
		}

		panel.tacticList.clearRows();
		if (unit.template.xOffsets != null) {
			// item ids are stored in groups of three
			int count = unit.template.xOffsets.length / 3;

			for(int row = 0; row < count; ++row) {
				panel.tacticList.insertRow(row, 0);
				Item item = GameData.getItemInfo(unit.template.xOffsets[3 * row]);
				panel.tacticList.setCellText(row, 0, item.label);
			}
		}

	}
}
