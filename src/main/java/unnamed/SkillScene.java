package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Page 6 of SceneController: the item bag, the consumables held (item type 1, as FormationMode
// collects them) with their counts. Confirm on an item opens page 7 (ItemUseScene) with that item;
// cancel leaves itemList.actionPending raised with cursor -1, which ends the page.
public final class SkillScene extends Sprite {
	private final SceneController owner;
	ListView itemList;
	private Vector items;

	public SkillScene(SceneController owner) {
		this.owner = owner;
		this.items = new Vector();
		this.itemList = new ListView(6 | 256);
		this.itemList.addColumn((byte) 0, UiHelper.getWideCharWidth() << 2);
		this.itemList.addColumn((byte) 1, UiHelper.largeFont.frameWidth << 1);
		this.itemList.setBounds(0, 0, this.itemList.totalColumnWidth() + 16, this.itemList.rowHeight * 6);
		int posX = (240 - this.itemList.clipWidth) >> 1;
		int posY = (320 - (this.itemList.clipHeight + 16)) >> 1;
		this.itemList.setBounds(posX, posY, this.itemList.clipWidth, this.itemList.clipHeight + 16);
		this.itemList.layout();
		this.refresh();
	}

	// Re-reads the bag, e.g. after page 7 used up an item; the cursor stays where it was if it can.
	final void refresh() {
		int keep = this.itemList.cursor;
		GameData.collectItemsByType(new short[] { 1 }, this.items);
		this.itemList.clearRows();
		for (int i = 0; i < this.items.size(); ++i) {
			Item item = (Item) this.items.elementAt(i);
			this.itemList.insertRow(i, 0);
			this.itemList.setCellText(i, 0, item.label);
			this.itemList.setCellText(i, 1, Integer.toString(item.getAvailable()));
		}
		if (keep > 0 && keep < this.items.size()) {
			this.itemList.setSelected(keep);
		}
	}

	public final void update() {
		this.itemList.tick();
		if (this.itemList.actionPending && this.itemList.cursor != -1) {
			Item item = (Item) this.items.elementAt(this.itemList.cursor);
			// leaving page 6 lowers actionPending through commitSelection
			this.owner.switchScene((byte) 7);
			this.owner.itemUseScene.item = item;
		}
	}

	public final void paint(Graphics graphics) {
		this.itemList.paint(graphics);
	}

	public final void reset() {
		this.itemList.releaseImages();
		this.itemList = null;
	}
}
