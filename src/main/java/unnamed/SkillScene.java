package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Page 6 of SceneController: the item bag, the consumables held (item type 1, as FormationMode
// collects them) with their counts. Confirm on an item opens page 7 (ItemUseScene) with that item;
// cancel leaves skillList.actionPending raised with cursor -1, which ends the page.
public final class SkillScene extends Sprite {
	private final SceneController owner;
	ListView skillList;
	private Vector items;

	public SkillScene(SceneController owner) {
		this.owner = owner;
		this.items = new Vector();
		this.skillList = new ListView(6 | 256);
		this.skillList.addColumn((byte) 0, UiHelper.getWideCharWidth() << 2);
		this.skillList.addColumn((byte) 1, UiHelper.largeFont.frameWidth << 1);
		this.skillList.setBounds(0, 0, this.skillList.totalColumnWidth() + 16, this.skillList.rowHeight * 6);
		int posX = (240 - this.skillList.clipWidth) >> 1;
		int posY = (320 - (this.skillList.clipHeight + 16)) >> 1;
		this.skillList.setBounds(posX, posY, this.skillList.clipWidth, this.skillList.clipHeight + 16);
		this.skillList.layout();
		this.refresh();
	}

	// Re-reads the bag, e.g. after page 7 used up an item; the cursor stays where it was if it can.
	final void refresh() {
		int keep = this.skillList.cursor;
		GameData.collectItemsByType(new short[] { 1 }, this.items);
		this.skillList.clearRows();
		for (int i = 0; i < this.items.size(); ++i) {
			Item item = (Item) this.items.elementAt(i);
			this.skillList.insertRow(i, 0);
			this.skillList.setCellText(i, 0, item.label);
			this.skillList.setCellText(i, 1, Integer.toString(item.getAvailable()));
		}
		if (keep > 0 && keep < this.items.size()) {
			this.skillList.setSelected(keep);
		}
	}

	public final void update() {
		this.skillList.tick();
		if (this.skillList.actionPending && this.skillList.cursor != -1) {
			Item item = (Item) this.items.elementAt(this.skillList.cursor);
			// leaving page 6 lowers actionPending through commitSelection
			this.owner.switchScene((byte) 7);
			this.owner.formationScene.item = item;
		}
	}

	public final void paint(Graphics graphics) {
		this.skillList.paint(graphics);
	}

	public final void reset() {
		this.skillList.releaseImages();
		this.skillList = null;
	}
}
