package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The unit stats panel that SceneController's pages share: the unit's name on top, then one row
// per stat, stats[0], [1], [2], [5] and [6] as in FormationPanel, each an icon from /system/29 and
// its value. A third column shows statDeltas, the changes that EquipScreen previews; it has width
// only when setPosition was called with showDeltas.
public final class InfoPanel extends Sprite {
	// The stat rows. Pages size their own lists from its clipWidth, and TeamFormationScreen moves
	// it and its padding directly, so paint draws everything relative to its clip.
	ListView listView;
	short[] statDeltas;
	// The shown unit is the army's advisor (BattleScene.advisor).
	boolean highlight;
	private int typeId;
	private String unitName;
	private boolean showDeltas;
	private short[] shownDeltas;
	private short deltaWidth;
	private short headerHeight;

	public InfoPanel(SceneController owner) {
		this.typeId = -1;
		this.statDeltas = new short[5];
		this.shownDeltas = new short[5];
		this.headerHeight = 22;
		this.listView = new ListView(0);
		// display only: no confirm and no up/down keys, as FormationPanel's stat list
		this.listView.flags &= -161;
		this.listView.addAnimation("/system/29", 5);
		AnimatedSprite icons = this.listView.animations[0];
		this.listView.addColumn((byte) 4, icons.frameWidth + 4);
		this.listView.addColumn((byte) 1, (UiHelper.largeFont.frameWidth << 2) + 4);
		this.deltaWidth = (short) ((UiHelper.largeFont.frameWidth << 2) + 4);
		this.listView.addColumn((byte) 1, 0);
		this.listView.finishLayout();
		UiHelper.selectSecondaryFont();
		for (int row = 0; row < 5; ++row) {
			this.listView.insertRow(row, 0);
			this.listView.setCellText(row, 0, Integer.toString(row));
			this.listView.setCellText(row, 1, "");
			this.listView.setCellText(row, 2, "");
		}
		UiHelper.selectPrimaryFont();
		this.listView.setBounds(0, 0, this.listView.totalColumnWidth() + 16, this.listView.rowHeight * 5);
		this.setPosition(0, 0, false);
	}

	// Places the panel with its top left corner at (x, y); showDeltas opens the stat change column.
	final void setPosition(int x, int y, boolean showDeltas) {
		this.showDeltas = showDeltas;
		this.listView.setColumnWidth(2, showDeltas ? this.deltaWidth : 0, (byte) 1);
		this.listView.setBounds(x, y, this.listView.totalColumnWidth() + 16, this.headerHeight + this.listView.viewHeight() + 8);
		this.listView.layout();
		this.listView.paddingY = (short) (this.headerHeight + 4);
		super.posX = (short) x;
		super.posY = (short) y;
		super.width = this.listView.clipWidth;
		super.height = this.listView.clipHeight;
	}

	// Shows the unit of this type; stat5 and stat6 are the unit's stats[5] and stats[6], or -1 for
	// the type's base values; a squad unit's equipment bonuses are added. A typeId of -1 empties the panel.
	final void showStats(int typeId, int stat5, int stat6) {
		this.typeId = typeId;
		UiHelper.selectSecondaryFont();
		if (typeId == -1) {
			this.unitName = null;
			for (int row = 0; row < 5; ++row) {
				this.listView.setCellText(row, 1, "");
			}
		} else {
			SpriteDef def = GameData.getProperty(typeId);
			int[][] stats = GameData.getPropertyStats(typeId);
			int[] values = new int[5];
			if (stats != null) {
				values[0] = stats[0][0];
				values[1] = stats[0][1];
				values[2] = stats[0][2];
			} else {
				values[0] = def.tileIndices[1];
				values[1] = def.tileIndices[2];
				values[2] = def.tileIndices[3];
			}
			values[3] = stat5 != -1 ? stat5 : def.tileIndices[5];
			values[4] = stat6 != -1 ? stat6 : def.tileIndices[6];
			Vector squad = GameEngine.getInstance().squad;
			for (int i = 0; i < squad.size(); ++i) {
				BattleUnit unit = (BattleUnit) squad.elementAt(i);
				if (unit.typeId == typeId) { // what a squad unit wears, in EquipScreen's preview order
					values[0] += unit.bonuses[0];
					values[1] += unit.bonuses[1];
					values[2] += unit.bonuses[2];
					values[3] += unit.bonuses[5];
					values[4] += unit.bonuses[6];
				}
			}
			this.unitName = def.name;
			for (int row = 0; row < 5; ++row) {
				this.listView.setCellText(row, 1, Integer.toString(values[row]));
			}
		}
		UiHelper.selectPrimaryFont();
		this.refresh();
	}

	// Re-reads whether the shown unit is the advisor, after an appointment changed it.
	final void refresh() {
		BattleUnit advisor = BattleScene.getInstance().advisor;
		this.highlight = this.typeId != -1 && advisor != null && advisor.typeId == this.typeId;
	}

	public final void update() {
		if (!this.showDeltas) {
			return;
		}
		UiHelper.selectSecondaryFont();
		for (int row = 0; row < 5; ++row) {
			if (this.shownDeltas[row] != this.statDeltas[row]) {
				this.shownDeltas[row] = this.statDeltas[row];
				String text;
				if (this.statDeltas[row] > 0) {
					text = "+" + this.statDeltas[row];
				} else if (this.statDeltas[row] < 0) {
					text = Integer.toString(this.statDeltas[row]);
				} else {
					text = "";
				}
				this.listView.setCellText(row, 2, text);
			}
		}
		UiHelper.selectPrimaryFont();
	}

	public final void paint(Graphics g) {
		UiHelper.selectSecondaryFont();
		this.listView.paint(g);
		UiHelper.selectPrimaryFont();
		if (this.unitName != null) {
			String text = this.unitName;
			if (this.highlight) {
				text = text + "  军师";
			}
			g.setColor(0x00FEFF00);
			UiHelper.drawRichText(g, text, this.listView.clipX + this.listView.paddingX, this.listView.clipY + this.listView.paddingY - this.headerHeight, -1, true);
		}
	}

	public final void reset() {
		this.listView.releaseImages();
		this.listView = null;
	}
}
