/*
 * Runs a buy or sell shop as a small state machine over two menus and a message dialog. Given item
 * ids it lists those items at their prices and offers fixed purchase counts; given null it lists
 * the player's in-stock items and sells them for a fifth of their price. Menu rows and messages
 * stay aligned one to one; in buy mode with controller flag 1 set, row 0 is an SMS money offer and
 * row r maps to sellItems entry r-1. update moves between browsing (0), choosing a count (1),
 * message dialogs (2 to 4, 6, 7) and the SMS step (5), and paint draws the view for the current
 * state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends Sprite {
	/**
	 * State before the last setState call; a dismissed dialog returns to it.
	 */
	private byte lastState;
	private byte state;

	ListView itemMenu;

	private ListView buyMenu;
	private MessageItem hintLabel;

	private Vector messages;
	private int lastSelected;

	private Image cornerImage;

	private Item selectedItem;
	private MessageBox dialog;

	/**
	 * Quantities offered by buy menu rows 0 to 2; the buy menu cursor indexes this array directly.
	 */
	private byte[] purchaseCounts = { 1, 3, 10 };

	private boolean sellMode;
	/**
	 * In buy mode the Item records for the given ids; in sell mode the items still in stock, in
	 * menu row order.
	 */
	private Vector sellItems;
	
	/**
	 * Set when a dialog closes so the next paint redraws the list beneath before the state's own
	 * drawing.
	 */
	boolean needsRedraw;

	private Image moneyIcon;
	private Image coinIcon;
	/**
	 * The engine's selectedIndex at construction; the SMS step reads its outcome from that same
	 * field, so reset writes this value back.
	 */
	private byte savedMode;
	/**
	 * Decimal text of the engine's money, rebuilt after each purchase, sale and SMS reward made
	 * here.
	 */
	private String moneyText;

	public final void reset() {
		GameData.releaseImage("/system/42");
		this.moneyIcon = null;
		GameData.releaseImage("/system/16");
		this.coinIcon = null;
		this.itemMenu.releaseImages();
		this.itemMenu = null;
		this.buyMenu.releaseImages();
		this.buyMenu = null;
		this.hintLabel.reset();
		this.hintLabel = null;
		GameData.releaseImage("/system/21");
		this.cornerImage = null;
		GameEngine.getInstance().selectedIndex = this.savedMode;
		if (this.dialog != null) {
			this.dialog.reset();
			this.dialog = null;
		}
	}

	/**
	 * A null itemIds selects sell mode.
	 */
	public ShopScreen(short[] itemIds) {
		this.moneyText = Integer.toString(GameEngine.getInstance().money);
		this.savedMode = (byte) GameEngine.getInstance().selectedIndex;
		this.moneyIcon = GameData.acquireImage("/system/42").frames[0];
		this.coinIcon = GameData.acquireImage("/system/16").frames[0];
		this.messages = new Vector();
		this.width = 192;
		this.height = 108;
		this.buyMenu = new ListView(6);
		this.buyMenu.addColumn((byte) 0, 90);
		int buyMenuHeight;
		if (itemIds != null) {
			for (int row = 0; row < 3; ++row) {
				this.buyMenu.insertRow(row, 0);
				this.buyMenu.setCellText(row, 0,
						(new StringBuffer()).append("购买").append(this.purchaseCounts[row]).append("个").toString());
			}

			// 62 pixels fits the three buy rows; 44 fits the two sell rows added later.
			buyMenuHeight = 62;
		} else {
			// no item list given: the screen sells the player's items
			this.sellMode = true;
			buyMenuHeight = 44;
		}

		// Subtraction binds tighter than >>, so this is (320 - (h + 18)) >> 1; in buy mode (320 -
		// 80) >> 1 = 120.
		this.buyMenu.setBounds(24, 320 - (buyMenuHeight + 18) >> 1, 192, buyMenuHeight);
		this.buyMenu.layout();
		// After layout the box grows by the 18 pixels reserved when centring, leaving room under
		// the rows for paintPurchase's cost line.
		this.buyMenu.setBounds(this.buyMenu.clipX, this.buyMenu.clipY, this.buyMenu.clipWidth, this.buyMenu.clipHeight + 18);
		this.itemMenu = new ListView(262);
		this.sellItems = new Vector();
		if (!this.sellMode) {
			this.itemMenu.addColumn((byte) 0, 100);
			this.itemMenu.addColumn((byte) 1, UiHelper.cornerSprite.frameWidth * 5);
			int rowOffset = 0;
			// With controller flag 1 set, row 0 becomes the SMS offer and each item row moves down
			// by one; its hint goes first in messages so message indices still match menu rows.
			if (Controller.getInstance().isFlagSet(1)) {
				this.itemMenu.insertRow(0, 0);
				this.itemMenu.setCellText(0, 0, "\\1\\b兑换50000两");
				this.itemMenu.setCellText(0, 1, "\\1\\b2元");
				this.messages.addElement("发送短信换取50000两");
				rowOffset = 1;
			}

			for (int index = 0; index < itemIds.length; ++index) {
				Item item = GameData.getItemInfo(itemIds[index]);
				this.sellItems.addElement(item);
				this.itemMenu.insertRow(index + rowOffset, 0);
				this.itemMenu.setCellText(index + rowOffset, 0, item.label);
				this.itemMenu.setCellText(index + rowOffset, 1, Integer.toString(item.price));
				this.messages.addElement(item.hint);
			}
		} else {
			this.itemMenu.addColumn((byte) 0, 70);
			this.itemMenu.addColumn((byte) 2, UiHelper.cornerSprite.frameWidth * 3);
			this.itemMenu.addColumn((byte) 1, UiHelper.cornerSprite.frameWidth * 5);
			// Sell mode gathers items for types 0 and 1 and drops entries whose params[0] is 4;
			// index advances only when nothing was removed, so the element shifted into that slot
			// is also checked.
			GameData.collectItemsByType(new short[] { 0, 1 }, this.sellItems);

			int index = 0;
			while (index < this.sellItems.size()) {
				if (((Item) this.sellItems.elementAt(index)).params[0] == 4) {
					this.sellItems.removeElementAt(index);
					continue;
				}
				++index;
			}

			this.sellMode = true;

			int row;
			for (row = 0; row < 2; ++row) {
				this.buyMenu.insertRow(row, 0);
			}

			this.buyMenu.setCellText(0, 0, "卖出1个");
			this.buyMenu.setCellText(1, 0, "卖出全部");

			// A row is added only for items with stock; removing an empty item keeps row
			// unchanged, so row is always both the next sellItems index and the next menu row.
			row = 0;
			while (row < this.sellItems.size()) {
				Item item = (Item) this.sellItems.elementAt(row);
				if (item.getAvailable() > 0) {
					this.itemMenu.insertRow(row, 0);
					this.itemMenu.setCellText(row, 0, item.label);
					this.itemMenu.setCellText(row, 1, Integer.toString(item.getAvailable()));
					// items sell for a fifth of their price
					this.itemMenu.setCellText(row, 2, Integer.toString(item.price / 5));
					this.messages.addElement(item.hint);
					++row;
					continue;
				}
				this.sellItems.removeElementAt(row);
			}
		}

		String[] spec = new String[8];
		spec[0] = "";
		spec[1] = "446";
		spec[2] = "1";
		spec[3] = "20";
		spec[4] = "2";
		// The sixth spec entry gives the hint label the shop's width.
		spec[5] = Integer.toString(this.width);
		spec[6] = "9";
		spec[7] = "";
		this.hintLabel = GameEngine.parseSpriteSpec(spec);
		// Centres list, money strip and hint in 320 pixels: with a 40-pixel hint and a 16-pixel
		// coin icon the total is 40 + 108 + 16 + 20 = 184, so posY is (320 - 184) >> 1 = 68.
		this.posY = (short) ((320 - (this.hintLabel.getHeight() + this.height + this.coinIcon.getHeight() + 20)) >> 1);
		// (240 - 192) >> 1 = 24 centres the 192-pixel list horizontally.
		this.itemMenu.setBounds((240 - this.width) >> 1, this.posY, this.width, this.height);
		this.itemMenu.layout();
		// After layout the box is grown by the icon height plus 20 and the top padding by the icon
		// height plus 12, opening a strip above the rows where paintHeader draws the coin and
		// money.
		this.itemMenu.setBounds(this.itemMenu.clipX, this.posY, this.width, this.height + this.coinIcon.getHeight() + 20);
		this.itemMenu.paddingY = (short) (this.itemMenu.paddingY + this.coinIcon.getHeight() + 12);
		this.hintLabel.setPosition(this.itemMenu.clipX, this.posY + this.itemMenu.clipHeight);
		// With no items nothing is laid out, and the hint stays empty.
		if (this.messages.size() > 0) {
			this.hintLabel.layout((String) this.messages.elementAt(0));
		}

		this.cornerImage = GameData.acquireImage("/system/21").frames[0];
	}

	/**
	 * States 2 to 4 open a message dialog; 5 clears controller flag 21, after which update waits
	 * for the controller to stop being busy; 0 and 1 need no setup.
	 */
	private void setState(byte newState) {
		this.lastState = this.state;
		this.state = newState;
		switch (newState) {
		case 0:
			return;
		case 2:
			this.showDialog("金钱不足");
			return;
		case 3:
			this.showDialog("物品已到达上限");
			break;
		case 4:
			this.showDialog("不能卖出");
			return;
		case 5:
			(Controller.getInstance()).setFlag(21, false);
			return;
		default:
			break;
		}

	}

	public final void update() {
		switch (this.state) {
		case 0:
			this.itemMenu.tick();
			if (this.itemMenu.actionPending) {
				short row = this.itemMenu.cursor;
				int pending = 0;
				// A cursor of -1 means no row is chosen, and the press does nothing.
				if (row != -1) {
					this.itemMenu.commitSelection();
					if (!this.sellMode) {
						if ((Controller.getInstance()).isFlagSet(1)) {
							// the first row is the SMS money offer
							if (this.itemMenu.cursor == 0) {
								this.setState((byte) 5);
							} else {
								// With the SMS row present, menu row r is sellItems entry r - 1.
								this.selectedItem = (Item) this.sellItems.elementAt(this.itemMenu.cursor - 1);
								this.setState((byte) 1);
							}
						} else {
							this.selectedItem = (Item) this.sellItems.elementAt(this.itemMenu.cursor);
							this.setState((byte) 1);
						}
					} else {
						this.selectedItem = (Item) this.sellItems.elementAt(this.itemMenu.cursor);
						boolean sellable = true;
						// Items of type 1 with params[0] 4 open the refusal dialog instead of the
						// count menu.
						if (this.selectedItem.type == 1 && this.selectedItem.params[0] == 4) {
							this.setState((byte) 4);
							sellable = false;
						}

						if (sellable) {
							this.setState((byte) 1);
						}
					}
				}
			} else if (this.lastSelected != this.itemMenu.cursor && this.itemMenu.cursor != -1) {
				this.lastSelected = this.itemMenu.cursor;
				this.hintLabel.layout((String) this.messages.elementAt(this.lastSelected));
			}

			this.hintLabel.update();
			return;
		case 1:
			this.buyMenu.tick();
			if (this.buyMenu.actionPending) {
				if (this.buyMenu.cursor != -1) {
					if (!this.sellMode) {
						// Buying is refused when stock plus the chosen count would pass 99, e.g.
						// 95 held plus 10 gives 105 and state 3.
						if (this.selectedItem.getAvailable() + this.purchaseCounts[this.buyMenu.cursor] > 99) {
							this.setState((byte) 3);
						} else {
							// Buying 3 of an item priced 120 costs 360; with less money than that,
							// state 2 opens the not-enough-money dialog.
							int cost = this.purchaseCounts[this.buyMenu.cursor] * this.selectedItem.price;
							if ((GameEngine.getInstance()).money < cost) {
								this.setState((byte) 2);
							} else {
								(GameEngine.getInstance()).addMoney(-cost);
								this.moneyText = Integer.toString((GameEngine.getInstance()).money);
								GameData.changeItemCount(this.selectedItem.id,
										this.purchaseCounts[this.buyMenu.cursor]);
								this.setState((byte) 0);
							}
						}
					} else {
						// Row 0 sells one unit and row 1 the whole stock; each unit pays price / 5
						// with integer division, so a price of 12 pays 2.
						int count = 1;
						if (this.buyMenu.cursor == 1) {
							count = this.selectedItem.getAvailable();
						}

						GameData.changeItemCount(this.selectedItem.id, -count);
						(GameEngine.getInstance()).addMoney(count * (this.selectedItem.price / 5));
						this.moneyText = Integer.toString((GameEngine.getInstance()).money);
						if (this.selectedItem.getAvailable() != 0) {
							this.itemMenu.setCellText(this.itemMenu.cursor, 1,
									Integer.toString(this.selectedItem.getAvailable()));
						} else {
							// An emptied item is removed from sellItems, messages and the menu at
							// the same index to keep them aligned; the hint then shows the row the
							// cursor lands on, or nothing once the list is empty.
							this.sellItems.removeElementAt(this.itemMenu.cursor);
							this.messages.removeElementAt(this.itemMenu.cursor);
							this.itemMenu.removeRow(this.itemMenu.cursor);
							if (this.sellItems.size() == 0) {
								this.hintLabel.layout("");
							} else {
								this.hintLabel.layout((String) this.messages.elementAt(this.itemMenu.cursor));
							}
						}

						this.selectedItem = null;
						this.setState((byte) 0);
					}
				} else {
					// A cursor of -1 in the count menu goes back to browsing.
					this.setState((byte) 0);
				}

				this.buyMenu.commitSelection();
				return;
			}
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			this.dialog.update();
			if (this.dialog.isDone()) {
				// setState(1) first makes lastState 1, and state 5 later sets state to 6 or 7
				// directly, so dismissing the SMS result dialog returns to the count menu.
				if (this.state == 2 && (Controller.getInstance()).isFlagSet(1)) {
					this.setState((byte) 1);
					this.setState((byte) 5);
				} else {
					this.setState(this.lastState);
				}

				// The dialog is dropped and needsRedraw set so the list is drawn again over the
				// dialog's area.
				this.dialog.reset();
				this.dialog = null;
				this.needsRedraw = true;
				(GameEngine.getInstance()).repaintPending = true;
				return;
			}
			break;
		case 5:
			// Once the controller is no longer busy, an engine selectedIndex of 1 counts as
			// success: 50000 is added and state 6's dialog is shown; any other value shows state
			// 7's dialog.
			if (!(Controller.getInstance()).isBusy()) {
				String message;
				if ((GameEngine.getInstance()).selectedIndex == 1) {
					this.state = 6;
					message = "发送成功,获得50000两,请注意及时存档";
					this.showDialog(message);
					(GameEngine.getInstance()).addMoney(50000);
					this.moneyText = Integer.toString((GameEngine.getInstance()).money);
				} else {
					this.state = 7;
					message = "短信未发送";
					this.showDialog(message);
				}

				// In engine state 5 the battle scene is asked to redraw instead of the engine.
				if ((GameEngine.getInstance()).getState() == 5) {
					(BattleScene.getInstance()).requestRedraw();
					return;
				}

				(GameEngine.getInstance()).requestRedraw();
			}
			break;
		default:
			break;
		}

	}

	private void showDialog(String text) {
		String[] spec = new String[7];
		spec[0] = "";
		spec[1] = "121292";
		spec[2] = text;
		spec[3] = "0";
		spec[4] = "1";
		spec[5] = "9";
		spec[6] = "20";
		// The dialog text goes in the third spec entry.
		this.dialog = (GameEngine.getInstance()).parseWindow(spec);
	}

	private void paintHeader(Graphics graphics) {
		// The shadowed frame covers both the list and the hint label below it.
		UiHelper.drawImageWithShadow(graphics, this.cornerImage, this.itemMenu.clipX, this.itemMenu.clipY,
				this.itemMenu.clipWidth, this.hintLabel.getHeight() + this.itemMenu.clipHeight);
		this.itemMenu.paint(graphics);
		int baseY = this.itemMenu.clipY + this.itemMenu.paddingY - 4;
		// Anchor 36 is bottom-left, so the icons sit on baseY at the foot of the top strip.
		graphics.drawImage(this.coinIcon, this.itemMenu.clipX + 8, baseY, 36);
		// The money block is right-aligned: 5 digits of an 8-pixel font, plus 12, plus a 16-pixel
		// icon puts the icon 68 pixels left of the right edge, and the digits start 20 pixels
		// after it.
		int moneyX = this.itemMenu.clipX + this.itemMenu.clipWidth - (this.moneyText.length() * UiHelper.largeFont.frameWidth
				+ 12 + this.moneyIcon.getWidth());
		graphics.drawImage(this.moneyIcon, moneyX, baseY, 36);
		moneyX += this.moneyIcon.getWidth() + 4;
		UiHelper.drawNumberString(graphics, UiHelper.largeFont, this.moneyText, moneyX,
				baseY - UiHelper.largeFont.frameHeight);
		this.hintLabel.paint(graphics);
	}

	private void paintPurchase(Graphics graphics) {
		this.buyMenu.paint(graphics);
		// The clip is reset to the full 240x320 screen so the cost line is not cut off by the
		// menu's clip.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16711424);
		int lineIndex;
		if (!this.sellMode) {
			// Buy mode shows total cost on row 3, below the three count rows; sell mode shows the
			// gain on row 2, computed as price / 5 * count like the sale itself, e.g. 7 units
			// priced 30 give 42.
			UiHelper.numberBuffer.append("\\b花费  ");
			UiHelper.numberBuffer
					.append(this.selectedItem.price * this.purchaseCounts[this.buyMenu.cursor]);
			lineIndex = 3;
		} else {
			int count = 1;
			if (this.buyMenu.cursor == 1) {
				count = this.selectedItem.getAvailable();
			}

			UiHelper.numberBuffer.append("\\b可得");
			UiHelper.numberBuffer.append(this.selectedItem.price / 5 * count);
			lineIndex = 2;
		}

		UiHelper.numberBuffer.append(" 两");
		UiHelper.drawRichText(graphics, UiHelper.numberBuffer.toString(), this.buyMenu.clipX + this.buyMenu.columnX(1),
				this.buyMenu.clipY + this.buyMenu.paddingY + lineIndex * this.buyMenu.rowHeight, -1, false);
		// The shared buffer is emptied so the next user of UiHelper.numberBuffer starts from
		// nothing.
		UiHelper.numberBuffer.delete(0, UiHelper.numberBuffer.length());
	}

	public final void paint(Graphics graphics) {
		if (this.needsRedraw) {
			this.needsRedraw = false;
			// After a dialog, the count menu is redrawn over the list only when lastState is
			// nonzero and an item is still chosen.
			if (this.lastState != 0 && this.selectedItem != null) {
				this.paintHeader(graphics);
				this.paintPurchase(graphics);
			} else {
				this.paintHeader(graphics);
			}
		}

		switch (this.state) {
		case 0:
			this.paintHeader(graphics);
			return;
		case 1:
			this.paintPurchase(graphics);
			return;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			this.dialog.paint(graphics);
			return;
		case 5:
			(Controller.getInstance()).paint(graphics);
			break;
		default:
			break;
		}
	}
}
