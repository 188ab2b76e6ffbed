/*
 * Shows the end-of-battle sequence and applies its rewards as it goes. On a win it credits gold,
 * adds experience unless the army is already at its top level, and shows a victory dialog. It then
 * runs the level-up check: while stored experience meets the next threshold, it raises the army
 * level, shows a level-up dialog and then a per-unit list of stat gains. After that it rolls enemy
 * drops into a list with a hint box. The state field decides what update and paint do, and
 * finished is raised at the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//胜利/结算窗口，显示得分、经验、升级选项、随机掉落
public final class BattleResultPanel extends Sprite {
	/**
	 * Screen phase: 0 victory dialog, 1 per-unit level-up gain list, 2 drop list, 3 level-up
	 * dialog, 4 done (paint draws nothing).
	 */
	private byte state;
	private MessageItem messageBox;
	private Vector itemHints;
	private int selectedIndex;
	private Image panelBackground;
	private Image arrowImage;
	private String obtainedTitle;
	private MessageBox dialog;
	private ListView itemList;
	/**
	 * Raised together with state 4, either when the drop list is confirmed or when nothing
	 * dropped.
	 */
	boolean finished;
	/**
	 * One row per entry of unitList, seven columns laid out like snapshotStats: three stats, max
	 * health, max energy, stratagem count, formation count; each holds after minus before for one
	 * level-up.
	 */
	private byte[][] statDeltas;
	/**
	 * Allied units from the scene on a win, or the whole engine squad on a loss; level-up gains
	 * are shown for these.
	 */
	private Vector unitList;
	private BattleUnit currentUnit;
	/**
	 * Index into unitList of the unit shown in state 1; wraps at both ends.
	 */
	private byte cursor;
	/**
	 * Counts 0 to 5 in state 1; paint turns it into a 0 to 2 pixel offset for the side arrows.
	 */
	private byte animFrame;
	private boolean isWin;
	private final BattleScene owner;

	/**
	 * showResult runs here and may already create the dialog or lists; the shared background image
	 * is acquired afterwards and is used by paint in states 1 and 2.
	 */
	public BattleResultPanel(BattleScene owner, boolean isWin) {
		this.owner = owner;
		this.obtainedTitle = "\\b获得如下物品";
		this.isWin = isWin;
		this.unitList = new Vector();
		this.showResult();
		this.panelBackground = GameData.acquireImage("/system/21").frames[0];
	}

	/**
	 * Releases the dialog, any list and the hint box, then the shared background image; it is
	 * called from outside when the panel is dismissed.
	 */
	public final void reset() {
		if (this.dialog != null) {
			this.dialog.reset();
		}

		if (this.itemList != null) {
			this.itemList.releaseImages();
		}

		if (this.messageBox != null) {
			this.messageBox.reset();
		}

		GameData.releaseImage("/system/21");
		this.panelBackground = null;
	}

	/**
	 * Every phase change asks the owning scene to redraw.
	 */
	private void setState(byte newState) {
		this.state = newState;
		this.owner.redrawRequested = true;
	}

	/**
	 * Chooses the starting phase: a win opens the victory dialog (state 0) and leaves the level-up
	 * check to update, while a loss skips straight to the level-up check with no gold or
	 * experience gained.
	 */
	private void showResult() {
		String[] lines;
		if (this.isWin) {
			this.setState((byte)0);
			int gold = 0;
			int exp = 0;

			// Enemy units add their template's gold (index 12) and experience (index 11); for
			// example, two enemies worth 30 and 20 gold give 50. Non-enemy units are collected for
			// the level-up display.
			for(int i = 0; i < this.owner.units.size(); ++i) {
				BattleUnit unit;
				if ((unit = (BattleUnit)this.owner.units.elementAt(i)).isEnemy()) {
					gold += unit.template.tileIndices[12];
					exp += unit.template.tileIndices[11];
				} else {
					this.unitList.addElement(unit);
				}
			}

			GameEngine.getInstance().addMoney(gold);
			// Experience is only credited, and only shown, while a next level exists in expTable.
			if (GameEngine.getInstance().armyLevel + 1 < GameData.expTable.length) {
				lines = new String[]{"", "22604", "志狼军胜利了!\\n获得金钱:" + gold + "\\n获得经验:" + exp, Integer.toString(192), "3", "9"};
				GameEngine.getInstance().armyExp += exp;
			} else {
				lines = new String[]{"", "22604", "志狼军胜利了!\\n获得金钱:" + gold, Integer.toString(192), "3", "9"};
			}

			this.dialog = GameEngine.getInstance().parseWindow(lines);
		} else {
			this.unitList = GameEngine.getInstance().squad;
			this.checkLevelUp();
		}
	}

	/**
	 * Runs once after the victory dialog and again each time the gain list is confirmed, so one
	 * battle can trigger several level-ups in a row. When the threshold is not met, it frees the
	 * level-up UI and moves on to the drops.
	 */
	private void checkLevelUp() {
		if (GameEngine.getInstance().armyLevel + 1 < GameData.expTable.length && GameEngine.getInstance().armyExp >= GameData.expTable[GameEngine.getInstance().armyLevel]) {
			// The four-row list (troops, SP, learned skill, learned formation) is built only on
			// the first level-up; later passes reuse it.
			if (this.itemList == null) {
				this.arrowImage = GameData.acquireImage("/system/2").frames[0];
				this.itemList = new ListView(0);
				this.itemList.addColumn((byte)0, (UiHelper.getWideCharWidth() << 2) + 10);
				this.itemList.addColumn((byte)1, (UiHelper.getWideCharWidth() << 2) + 10);
				// Clears bit 16 of the list flags.
				this.itemList.flags &= -17;
				this.posY = 106;
				this.itemList.setBounds(24, this.posY + 18, 192, 89);
				this.height = 107;
				this.itemList.layout();
				String[] labels;
				int count = (labels = new String[]{"兵力", "SP", "习得技能", "习得阵法"}).length;

				for(int row = 0; row < count; ++row) {
					this.itemList.insertRow(row, 0);
					this.itemList.setCellText(row, 0, labels[row]);
				}
			} else {
				this.itemList.commitSelection();
			}

			// The threshold is subtracted before the level rises, so extra experience carries
			// over: with 120 stored and a threshold of 100, 20 remains and is tested against the
			// next level's threshold on the next pass.
			GameEngine.getInstance().armyExp -= GameData.expTable[GameEngine.getInstance().armyLevel];
			// Stats are snapshotted around raiseArmyLevel, so the deltas are exactly what the
			// level change granted to each listed unit.
			int[][] before = this.snapshotStats();
			GameData.raiseArmyLevel(GameEngine.getInstance().armyLevel + 1);
			int[][] after = this.snapshotStats();
			// Allocated once and overwritten by each level-up, so a second level-up shows only its
			// own gains.
			if (this.statDeltas == null) {
				this.statDeltas = new byte[this.unitList.size()][7];
			}

			for(int i = 0; i < before.length; ++i) {
				for(int j = 0; j < before[0].length; ++j) {
					this.statDeltas[i][j] = (byte)(after[i][j] - before[i][j]);
				}
			}

			this.showUnitDetail(0);
			String[] lines = new String[]{"", "120908", "志狼军等级提升至" + GameEngine.getInstance().armyLevel + "级", "0", "1", "9", "20"};
			this.dialog = GameEngine.getInstance().parseWindow(lines);
			this.setState((byte)3);
		} else {
			// Leaving the level-up phase frees the list so that rollDrops can build a fresh one in
			// the same field.
			if (this.itemList != null) {
				this.itemList.releaseImages();
				this.itemList = null;
				this.statDeltas = null;
				GameData.releaseImage("/system/2");
				this.arrowImage = null;
			}

			this.rollDrops();
		}
	}

	/**
	 * Fills column 1 of the four level-up rows for one unit. Rows 0 and 1 show "+n" for the max
	 * health and max energy deltas (columns 3 and 4). Rows 2 and 3 show the last stratagem or
	 * formation in the unit's arrays when its count grew, or "无" when it did not.
	 */
	private void showUnitDetail(int unitIndex) {
		this.currentUnit = (BattleUnit)this.unitList.elementAt(unitIndex);

		for(int row = 0; row < this.statDeltas[unitIndex].length - 3; ++row) {
			if (row < 2) {
				this.itemList.setCellText(row, 1, "+" + this.statDeltas[unitIndex][row + 3]);
			} else if (this.statDeltas[unitIndex][row + 3] != 0) {
				String text;
				if (row == 2) {
					text = GameData.getItemInfo(this.currentUnit.stratagemIds[this.currentUnit.stratagemIds.length - 1]).label;
				} else {
					int lineupId = this.currentUnit.formationIds[this.currentUnit.formationIds.length - 1];
					text = GameData.lineups[lineupId].name;
				}

				this.itemList.setCellText(row, 1, text);
			} else {
				this.itemList.setCellText(row, 1, "无");
			}
		}

	}

	/**
	 * Copies seven values per unit, matching the columns of statDeltas; a null stratagem or
	 * formation array counts as 0.
	 */
	private int[][] snapshotStats() {
		int[][] snapshot = new int[this.unitList.size()][7];

		for(int i = 0; i < this.unitList.size(); ++i) {
			BattleUnit unit = (BattleUnit)this.unitList.elementAt(i);
			snapshot[i][0] = (int)unit.stats[0];
			snapshot[i][1] = (int)unit.stats[1];
			snapshot[i][2] = (int)unit.stats[2];
			snapshot[i][3] = (int)unit.maxHealth;
			snapshot[i][4] = unit.maxEnergy;
			if (unit.stratagemIds != null) {
				snapshot[i][5] = unit.stratagemIds.length;
			}

			if (unit.formationIds != null) {
				snapshot[i][6] = unit.formationIds.length;
			}
		}

		return snapshot;
	}

	/**
	 * On a win, each enemy's drop table is rolled independently; a loss always yields no drops.
	 * With drops, it builds a list plus hint box in state 2 and adds the items to the inventory
	 * immediately. With none, the panel finishes at once.
	 */
	private void rollDrops() {
		Vector drops = new Vector();
		if (this.isWin) {
			for(int i = 0; i < this.owner.units.size(); ++i) {
				BattleUnit unit;
				short[] dropTable;
				if ((unit = (BattleUnit)this.owner.units.elementAt(i)).enemy && (dropTable = unit.template.hitBoxes) != null) {
					// pairs of item id and drop chance in percent
					for(int j = 0; j < dropTable.length; j += 2) {
						// A roll below the chance value counts as a drop, so a chance of 25
						// succeeds for rolls 0 to 24; drops collects id and count pairs.
						if (UiHelper.randomInt(100) < dropTable[j + 1]) {
							BattleScene.addCount(drops, dropTable[j]);
						}
					}
				}
			}
		}

		if (drops.size() != 0) {
			this.width = 192;
			// Centres the 192-wide panel on a 240-wide screen: (240 - 192) >> 1 = 24.
			super.posX = (short)(240 - this.width >> 1);
			this.height = 107;
			this.messageBox = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "2", Integer.toString(this.width), "1", ""});
			// Centres list height, hint box height and the 18-pixel title row on a 320-high
			// screen.
			this.posY = (short)(320 - (this.height + this.messageBox.getHeight() + 18) >> 1);
			this.itemHints = new Vector();
			this.itemList = new ListView(262);
			this.itemList.addColumn((byte)2, 120);
			this.itemList.addColumn((byte)1, UiHelper.currentFont.frameWidth * 3);
			this.itemList.flags &= -17;

			for(int i = 0; i < drops.size(); ++i) {
				int[] drop;
				Item item = GameData.getItemInfo((drop = (int[])drops.elementAt(i))[0]);
				this.itemList.insertRow(i, 0);
				this.itemList.setCellText(i, 0, item.label);
				this.itemList.setCellText(i, 1, Integer.toString(drop[1]));
				this.itemHints.addElement(item.hint);
				// Items are granted as soon as they are listed, not when the player confirms.
				GameData.changeItemCount(drop[0], drop[1]);
			}

			this.itemList.setBounds(super.posX, this.posY + 18, this.width, this.height);
			this.itemList.layout();
			this.messageBox.setPosition(super.posX, this.posY + this.height);
			// The hint for row 0 is shown first, which matches selectedIndex starting at 0.
			this.messageBox.layout((String)this.itemHints.elementAt(0));
			this.itemList.setSelected(0);
			this.setState((byte)2);
		} else {
			this.finished = true;
			this.setState((byte)4);
		}
	}

	/**
	 * Advances the current phase. Dialog phases wait for the dialog to finish, state 1 lets the
	 * player page through units until the list is confirmed, and state 2 tracks the cursor until
	 * the list is confirmed.
	 */
	public final void update() {
		switch(this.state) {
			case 0:
				this.dialog.update();
				if (this.dialog.isDone()) {
					this.dialog.reset();
					this.dialog = null;
					this.checkLevelUp();
				}
				break;
			case 1:
				++this.animFrame;
				this.animFrame = (byte)(this.animFrame % 6);
				this.itemList.tick();
				if (!this.itemList.actionPending) {
					// Key code 4 steps the cursor back and 8 steps it forward, wrapping through
					// unitList; any other key only refreshes the shown unit. Keys are cleared so
					// one press moves once.
					if (KeyInput.getKeys() != 0) {
						switch(KeyInput.getKeys()) {
							case 4:
								--this.cursor;
								if (this.cursor < 0) {
									this.cursor = (byte)(this.unitList.size() - 1);
								}
								break;
							case 8:
								++this.cursor;
								if (this.cursor >= this.unitList.size()) {
									this.cursor = 0;
								}
						}

						this.showUnitDetail(this.cursor);
						KeyInput.clearKeys();
					}
				} else {
					// Confirming the gain list runs the check again, which either starts the next
					// level-up or moves on to the drops.
					this.checkLevelUp();
				}
				break;
			case 2:
				this.itemList.tick();
				if (!this.itemList.actionPending) {
					// The hint box is re-laid out only when the cursor row changes.
					if (this.selectedIndex != this.itemList.cursor) {
						this.selectedIndex = this.itemList.cursor;
						this.messageBox.layout((String)this.itemHints.elementAt(this.selectedIndex));
					}

					this.messageBox.update();
				} else {
					this.setState((byte)4);
					this.finished = true;
				}
				break;
			case 3:
				this.dialog.update();
				if (this.dialog.isDone()) {
					this.dialog.reset();
					this.dialog = null;
					// After the level-up dialog, the gain list (state 1) follows; showUnitDetail
					// already filled it for the first unit.
					this.setState((byte)1);
				}
			default:
		}
	}

	public final void paint(Graphics g) {
		switch(this.state) {
			case 0:
			case 3:
				this.dialog.paint(g);
				break;
			case 1:
				UiHelper.drawPanel(g, 9, this.itemList.clipX, this.posY, this.itemList.clipWidth, this.height);
				UiHelper.drawImageWithShadow(g, this.panelBackground, this.itemList.clipX, this.posY, this.itemList.clipWidth, this.height);
				g.setColor(16777215);
				UiHelper.drawRichText(g, "\\b" + this.currentUnit.getName(), this.itemList.clipX + (this.itemList.clipWidth - UiHelper.measureTextWidth(this.currentUnit.getName()) >> 1), this.itemList.clipY + this.itemList.paddingY - 18, -1, false);
				this.itemList.paint(g);
				// Two copies of the arrow image, drawn with transforms 5 and 6, bob inward and
				// outward by up to 2 pixels as animFrame cycles; anchor 20 is top-left.
				ActionData.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, this.itemList.clipX + ((int)this.animFrame >> 1) % 3 + 16, this.posY + 8, 20);
				ActionData.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, this.itemList.clipX + this.itemList.clipWidth - this.arrowImage.getWidth() - ((int)this.animFrame >> 1) % 3 - 16, this.posY + 8, 20);
				break;
			case 2:
				// The background is sized to cover both the item list and the hint box beneath it.
				UiHelper.drawImageWithShadow(g, this.panelBackground, super.posX, this.posY, this.width, this.itemList.clipHeight + this.messageBox.getHeight());
				UiHelper.drawPanel(g, 9, super.posX, this.posY, this.width, this.height);
				g.setColor(16777215);
				UiHelper.drawRichText(g, this.obtainedTitle, super.posX + 15, this.itemList.clipY + this.itemList.paddingY - 18, -1, false);
				this.itemList.paint(g);
				this.messageBox.paint(g);
		}

	}
}
