/*
 * Shows a unit's stratagem and formation names in two read-only lists, each under a header drawn
 * from two sprite sheets. setBounds must run before paint, since it sets the boxes and the padding
 * the headers sit in. setUnit refills both lists, update ticks them until the close key, and reset
 * releases everything, leaving the panel unusable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A unit's stratagems (计谋, BattleUnit.stratagemIds item ids) and formations (阵法, formationIds
// lineup ids) side by side, drawn as TeamFormationScreen's own view of them. Key 0 closes it:
// update raises ready.
public final class ButtonPanel extends Sprite {
	boolean ready;
	private ListView tacticList;
	private ListView formationList;
	private AnimatedSprite frameSprite;
	private AnimatedSprite iconSprite;

	public ButtonPanel() {
		this.frameSprite = new AnimatedSprite("/system/17", 1, 8);
		this.iconSprite = new AnimatedSprite("/system/49", 3, 1);
		// display only: no confirm and no up/down keys, as in FormationPanel
		this.tacticList = new ListView(0);
		// -161 is ~160, so this clears flag bits 0x20 and 0x80 and keeps the rest.
		this.tacticList.flags &= -161;
		this.tacticList.addColumn((byte) 2, UiHelper.getWideCharWidth() << 2);
		this.formationList = new ListView(0);
		this.formationList.flags &= -161;
		this.formationList.addColumn((byte) 2, UiHelper.getWideCharWidth() << 2);
	}

	// The two lists share the box (x, y, w, h), one half each.
	final void setBounds(int x, int y, int w, int h) {
		super.posX = (short) x;
		super.posY = (short) y;
		super.width = (short) w;
		super.height = (short) h;
		// An odd width gives the extra pixel to the formation list: w = 201 gives 100 and 101.
		int half = w >> 1;
		this.tacticList.setBounds(0, 0, 0, h - (this.frameSprite.frameHeight + 8));
		this.tacticList.setBounds(x, y, half, h);
		this.tacticList.layout();
		// Centres the frame header plus the rows vertically, then pushes the rows below the
		// header: clipHeight 100, frameHeight 16, viewHeight 60 gives (100 - 76) / 2 + 16 = 28.
		this.tacticList.paddingY = (short) (((this.tacticList.clipHeight - (this.frameSprite.frameHeight + this.tacticList.viewHeight())) >> 1) + this.frameSprite.frameHeight);
		this.formationList.setBounds(0, 0, 0, h - (this.frameSprite.frameHeight + 8));
		this.formationList.setBounds(x + half, y, w - half, h);
		this.formationList.layout();
		this.formationList.paddingY = (short) (((this.formationList.clipHeight - (this.frameSprite.frameHeight + this.formationList.viewHeight())) >> 1) + this.frameSprite.frameHeight);
	}

	final void setUnit(BattleUnit unit) {
		this.tacticList.clearRows();
		if (unit.stratagemIds != null) {
			for (int row = 0; row < unit.stratagemIds.length; ++row) {
				Item item = GameData.getItemInfo(unit.stratagemIds[row]);
				this.tacticList.insertRow(row, 0);
				this.tacticList.setCellText(row, 0, item.label);
			}
		}

		this.formationList.clearRows();
		if (unit.formationIds != null) {
			for (int row = 0; row < unit.formationIds.length; ++row) {
				Formation formation = GameData.lineups[unit.formationIds[row]];
				this.formationList.insertRow(row, 0);
				this.formationList.setCellText(row, 0, formation.name);
			}
		}
	}

	public final void update() {
		// Only an exact key state of 128 closes; clearing keeps that press from reaching the next
		// screen.
		if (KeyInput.getKeys() == 128) {
			this.ready = true;
			KeyInput.clearKeys();
			return;
		}
		this.tacticList.tick();
		this.formationList.tick();
	}

	public final void paint(Graphics g) {
		this.paintList(g, this.tacticList, 0, "\\1\\b无计谋");
		this.paintList(g, this.formationList, 1, "\\1\\b无阵法");
	}

	private void paintList(Graphics g, ListView list, int frame, String emptyText) {
		list.paint(g);
		// Frame index 0 or 1 picks the tactics or formations header; frame, 2 px gap and icon are
		// centred as one block.
		int headerX = list.clipX + (list.clipWidth - (this.iconSprite.frameWidth + this.frameSprite.frameWidth + 2) >> 1);
		int headerY = list.clipY + list.paddingY;
		this.frameSprite.renderFrame(g, headerX, headerY - this.frameSprite.frameHeight, frame);
		headerX += this.frameSprite.frameWidth + 2;
		this.iconSprite.renderFrame(g, headerX, headerY - this.iconSprite.frameHeight, frame);
		if (list.rows.size() == 0) {
			g.setClip(0, 0, 240, 320);
			// The empty text is centred on three wide characters and an 18 px line.
			UiHelper.drawRichText(g, emptyText, list.clipX + (list.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1), list.clipY + list.paddingY + (list.viewHeight() - 18 >> 1), -1, true);
		}
	}

	public final void reset() {
		this.tacticList.releaseImages();
		this.tacticList = null;
		this.formationList.releaseImages();
		this.formationList = null;
		this.frameSprite.release();
		this.frameSprite = null;
		this.iconSprite.release();
		this.iconSprite = null;
	}
}
