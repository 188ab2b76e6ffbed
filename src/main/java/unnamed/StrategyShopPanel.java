/*
 * Lets a battle's advisor spend energy on one of the formations it knows. The list shows each
 * formation's name and cost, a description box below follows the cursor, and the header shows
 * current and maximum energy. Confirming a row either opens a blocking message (the formation is
 * already deployed, or there is not enough energy) or, when the unit count and flag checks pass,
 * deducts the cost from both scene and advisor. While a message is open, only the message is
 * updated.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrategyShopPanel extends Sprite {
	ListView shopList;
	private MessageItem descBox;
	private Vector descriptions;
	/**
	 * Row whose description is currently laid out; it starts at 0 to match the constructor's first
	 * layout.
	 */
	private int lastIndex;
	private Image panelBackground;
	private Image headerIcon;
	private AnimatedSprite labels;
	/**
	 * Text of the form "energy maxEnergy", drawn with the large number font; statusX right-aligns
	 * it together with its label frame.
	 */
	private String statusLine;
	private int statusX;
	/**
	 * Non-null while a message window is open; while set, update ignores the list.
	 */
	private MessageBox popup;
	private final BattleScene owner;

	/**
	 * Re-reads the scene energy and the advisor's maximum and re-positions the text. statusX is
	 * the list's right edge minus the digits' width, 12 pixels and the label frame width. It also
	 * commits the list selection.
	 */
	public final void refreshStatus() {
		this.shopList.commitSelection();
		this.statusLine = this.owner.energy + " " + this.owner.advisor.maxEnergy;
		this.statusX = this.shopList.clipX + this.shopList.clipWidth - (UiHelper.largeFont.frameWidth * this.statusLine.length() + 12 + this.labels.frameWidth);
	}

	public StrategyShopPanel(BattleScene owner) {
		this.owner = owner;
		this.labels = new AnimatedSprite("/system/17", 1, 8);
		this.headerIcon = GameData.acquireImage("/system/26").frames[0];
		this.width = 192;
		super.posX = (short)(240 - this.width >> 1);
		this.height = 108;
		this.panelBackground = GameData.acquireImage("/system/21").frames[0];
		this.shopList = new ListView(262);
		this.shopList.addColumn((byte)2, 110);
		this.shopList.addColumn((byte)1, UiHelper.currentFont.frameWidth << 2);
		this.shopList.setColumnWidth(3, 17, (byte)2);
		this.descBox = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "2", Integer.toString(this.width), "9", ""});
		this.descriptions = new Vector();

		// One row and one description per advisor formation id, in id array order, so the list
		// cursor indexes formationIds directly.
		for(int i = 0; i < owner.advisor.formationIds.length; ++i) {
			Formation formation = GameData.lineups[owner.advisor.formationIds[i]];
			this.shopList.insertRow(i, 0);
			this.shopList.setCellText(i, 0, formation.name);
			this.shopList.setCellText(i, 1, Integer.toString(formation.cost));
			this.descriptions.addElement(formation.description);
		}

		super.posY = (short)(320 - (short)(this.height + this.headerIcon.getHeight() + 20 + this.descBox.getHeight()) >> 1);
		this.shopList.setBounds(super.posX, super.posY, this.width, this.height);
		this.shopList.layout();
		// After the first layout, the list is resized to its laid-out width and grown by the
		// header icon plus 20; paddingY then moves the rows below the icon.
		this.shopList.setBounds(super.posX, super.posY, this.shopList.clipWidth, this.height + this.headerIcon.getHeight() + 20);
		this.shopList.paddingY = (short)(this.shopList.paddingY + (this.headerIcon.getHeight() + 12));
		// Expects at least one formation, since description 0 is shown immediately.
		this.descBox.layout((String)this.descriptions.elementAt(0));
		this.descBox.setPosition(super.posX, this.shopList.clipY + this.shopList.clipHeight);
		this.refreshStatus();
	}

	/**
	 * Opening a message also commits the list selection.
	 */
	private void showMessage(String text) {
		this.shopList.commitSelection();
		String[] lines = new String[]{"", "121292", text, "0", "1", "9", "20"};
		this.popup = GameEngine.getInstance().parseWindow(lines);
	}

	public final void update() {
		if (this.popup != null) {
			this.popup.update();
			if (this.popup.isDone()) {
				this.popup.reset();
				this.popup = null;
			}
		} else {
			this.shopList.tick();
			if (this.shopList.actionPending) {
				// A cursor of -1 means no row is selected, so nothing happens.
				if (this.shopList.cursor != -1) {
					boolean canBuy = true;
					Formation formation = GameData.lineups[this.owner.advisor.formationIds[this.shopList.cursor]];
					if (this.owner.ownFormation.id == this.owner.advisor.formationIds[this.shopList.cursor]) {
						this.showMessage("已布" + this.owner.ownFormation.name);
						canBuy = false;
					} else if (formation.cost > this.owner.energy) {
						this.showMessage("谋略值不够");
						canBuy = false;
					}

					// Energy is spent only if neither message fired, the scene's right-side unit
					// count reaches the formation's requirement and flags[1] is 0.
					if (canBuy && this.owner.rightUnitCount >= formation.requiredCount && formation.flags[1] == 0) {
						this.owner.adjustEnergy(-formation.cost);
						this.owner.advisor.addEnergy(-formation.cost);
					}
				}
			} else if (this.shopList.cursor != this.lastIndex) {
				this.lastIndex = this.shopList.cursor;
				this.descBox.layout((String)this.descriptions.elementAt(this.lastIndex));
			}

			this.descBox.update();
		}

	}

	public final void reset() {
		if (this.popup != null) {
			this.popup.reset();
			this.popup = null;
		}

		GameData.releaseImage("/system/26");
		this.headerIcon = null;
		this.shopList.releaseImages();
		this.shopList = null;
		this.descBox.reset();
		this.descBox = null;
		GameData.releaseImage("/system/21");
		this.panelBackground = null;
		this.labels.release();
		this.labels = null;
	}

	public final void paint(Graphics g) {
		// The background spans the list and the description box; anchor 36 puts the header icon's
		// bottom-left corner on the header line.
		UiHelper.drawImageWithShadow(g, this.panelBackground, super.posX, super.posY, this.width, this.shopList.clipHeight + this.descBox.getHeight());
		this.shopList.paint(g);
		int headerY = this.shopList.clipY + this.shopList.paddingY - 4;
		g.drawImage(this.headerIcon, this.shopList.clipX + 8, headerY, 36);
		this.descBox.paint(g);
		this.labels.renderFrame(g, this.statusX, headerY - this.labels.frameHeight + 1, 0);
		UiHelper.drawNumberString(g, UiHelper.largeFont, this.statusLine, this.statusX + this.labels.frameWidth + 4, headerY - UiHelper.largeFont.frameHeight);
		if (this.popup != null) {
			this.popup.paint(g);
		}

	}
}
