/*
 * Runs one turn-based battle as a single scene. load positions the units and acquires fonts and
 * images, update is called every frame, and render draws the field, the dialog line, any blinking
 * highlight and the active panel. update advances unit animations, reads the result of the panel
 * installed by setPanel (chosen by panelState), then steps the battle state machine in
 * updateState. setState switches the byte state, remembers one previous state and prepares the
 * matching mode object. Own units act from menus, enemies get actions from actUnit, and once
 * turnEnded is set update releases one queued unit per frame until none remain; unload must follow
 * load, since it frees what load acquired.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends Scene {
	/**
	 * Single shared scene; dispose clears it, so the next getInstance runs the constructor again
	 * and rereads the parameter file.
	 */
	private static BattleScene instance;
	private Image background;
	/**
	 * Script entries; while any are queued, update runs one per frame through runScript (after
	 * waitFrames reaches 0) instead of stepping the state machine.
	 */
	public CyclicList messageQueue = new CyclicList();
	private Sprite activePanel;
	/**
	 * Selects which branch of update reads the active panel: 0 message box, 1 move, 2 attack, 3
	 * tactics, 4 strategy list, 5 stratagems, 6 shop, 7 formation items, 8 result, 9 yes/no box.
	 */
	private byte panelState;
	/**
	 * Only one level is kept: setState(previousState) overwrites it with the state being left, so
	 * a second return cannot go further back.
	 */
	private byte previousState;
	private byte state;
	public Vector<BattleUnit> units = new Vector<BattleUnit>();
	/**
	 * Living units with isEnemy true are counted here and own units in rightUnitCount; when either
	 * count drops to zero, update runs the end-of-battle path.
	 */
	private byte leftUnitCount;
	byte rightUnitCount;
	public boolean running;
	/**
	 * Recomputed on every update; while true, no panel input, state step or end check runs.
	 */
	private boolean unitsBusy;
	BattleUnit selectedUnit;
	private BattleUnit focusUnit;
	public BattleUnit advisor;
	public String[] paramTexts;
	private MoveMode moveMode;
	private AttackMode attackMode;
	private FormationPanel tacticMode;
	private StrategyShopPanel strategyMode;
	private StratagemMode stratagemMode;
	private ShopScreen supportMode;
	private FormationMode formationMode;
	private BattleResultPanel resultPanel;
	/**
	 * Frames update waits before running the next messageQueue entry; it counts down by one per
	 * frame.
	 */
	public short waitFrames;
	/**
	 * Set once all own orders are given and enemies have queued actions; update then releases
	 * queued units one per frame instead of calling updateState.
	 */
	private boolean turnEnded;
	public AnimatedSprite damageFont;
	public AnimatedSprite criticalFont;
	public AnimatedSprite healFont;
	public Image missImage;
	private Formation pendingFormation;
	public Formation ownFormation;
	public Formation enemyFormation;
	private boolean viewedFromMainMenu;
	boolean redrawRequested;
	public boolean skipAnimations;
	public BattleUnit groupLeader;
	private Item pendingCommand;
	public Animation popup;
	private boolean retreating;
	/**
	 * Units affected by the last useItem; state 19 reads them to add the follow-up action.
	 */
	private Vector candidates;
	public boolean battleOver;
	public MessageItem dialog;
	/**
	 * Buckets of script entries keyed by step: key -1 runs at battle end, 0 runs on every step,
	 * and any other key runs once, when scriptStep reaches it.
	 */
	public Vector scriptEvents;
	private int scriptStep;
	private Sprite guidedPanel;
	/**
	 * x, y, width and height of the red frame drawn while highlightVisible is set.
	 */
	private short[] highlightRect;
	/**
	 * Cycles 0 to 3, one step per update.
	 */
	private byte blinkPhase;
	private boolean highlightVisible;
	private boolean flashing;
	private boolean flashToggle;
	public short mapId;
	public boolean autoBattle = true;
	/**
	 * Stratagem points; adjustEnergy keeps the value between 0 and the advisor's stats[4].
	 */
	public short energy;
	private boolean formationBroken;
	public boolean awaitingTarget;
	public short infoBoxWidth;
	public short infoBoxHeight;
	public Image barFillImage;
	public Image barBackImage;
	public AnimatedSprite statusBar;
	public boolean autoPlay;
	/**
	 * Own unit that autoPlay attacks keep hitting while the own formation has flags[1] set; -1
	 * means none chosen yet.
	 */
	private byte lastTargetId;
	private OptionMenu buttonBox;
	public Animation loadedEffect;
	int lastMenuRow;

	/**
	 * Created lazily on first call.
	 */
	public static BattleScene getInstance() {
		if (instance == null)
			instance = new BattleScene();
		return instance;
	}

	/**
	 * Turning flashing on always starts the cycle on red; render then alternates red and white on
	 * each redraw.
	 */
	public final void setFlashing(boolean flag) {
		this.flashing = flag;
		if (flag)
			this.flashToggle = true;
	}

	/**
	 * Picks the first squad unit whose typeId matches; a negative id, or one that no unit has,
	 * leaves no advisor, which blocks stratagems and strategy.
	 */
	public final void selectAdvisor(int typeId) {
		this.advisor = null;
		if (typeId >= 0) {
			for (int i = 0; i < GameEngine.getInstance().squad.size(); i++) {
				BattleUnit unit = (BattleUnit) GameEngine.getInstance().squad.elementAt(i);
				if (unit.typeId == typeId) {
					this.advisor = unit;
					return;
				}
			}
		}
	}

	/**
	 * amount may be negative to lower the living enemy count.
	 */
	public final void addLeftUnits(int amount) {
		leftUnitCount += amount;
	}

	public final void addRightUnits(int amount) {
		rightUnitCount += amount;
	}

	/**
	 * Sets the dialog line to both formation names with the army level between them; every
	 * setState call restores this text first.
	 */
	private void showStatus() {
		this.dialog
				.layout(this.enemyFormation.name + "  军魂等级" + GameEngine.getInstance().armyLevel + "  " + this.ownFormation.name);
	}

	/**
	 * Switches the state, clears awaitingTarget and prepares the mode object for the new state;
	 * the state's input is read later by updateState on the next idle frame.
	 */
	public final void setState(byte newState) {
		this.previousState = state;
		showStatus();
		this.state = newState;
		this.awaitingTarget = false;
		switch (this.state) {
		// State 1 re-enters the move menu only once load has created moveMode.
		case 1:
			if (this.moveMode != null) {
				this.moveMode.onEnter();
				return;
			}
			break;
		case 2:
			if (this.attackMode != null) {
				AttackMode attack = this.attackMode;
				// Commits the attack list selection, leaves confirm mode and relays the second
				// option text to the dialog before laying the panel out again.
				attack.panel.commitSelection();
				attack.confirming = false;
				attack.panel.showCursor = true;
				attack.owner.dialog.layout(attack.options[1]);
				attack.layout();
				return;
			}
			break;
		case 3:
			if (this.tacticMode != null) {
				FormationPanel panel = this.tacticMode;
				panel.statList.commitSelection();
				panel.showingLists = false;
				return;
			}
			break;
		case 4:
			// States 4, 11, 14 and 17 pick a single unit with the cursor and set awaitingTarget;
			// 15 and 18 act on a highlighted group and do not.
			this.dialog.layout("选择攻击对象");
			this.awaitingTarget = true;
			return;
		case 6:
			if (this.strategyMode != null) {
				this.strategyMode.refreshStatus();
				return;
			}
			break;
		case 7:
			if (this.supportMode != null) {
				this.supportMode.itemMenu.commitSelection();
				return;
			}
			break;
		case 11:
			this.dialog.layout("选择生门");
			this.awaitingTarget = true;
			return;
		case 12:
			this.dialog.layout("群战中！白热化！");
			return;
		case 13:
			// The first entry creates the mode object instead of calling layout on it.
			if (this.stratagemMode != null) {
				this.stratagemMode.layout();
				return;
			}
			this.stratagemMode = new StratagemMode(this);
			return;
		case 14:
		case 15:
			this.dialog.layout("选择计谋作用对象");
			// 14 and 15 share the prompt; only 14 picks a single target.
			if (this.state == 14) {
				this.awaitingTarget = true;
				return;
			}
			break;
		case 16:
			if (this.formationMode != null) {
				FormationMode mode = this.formationMode;
				mode.setMode((byte) 0);
				mode.panel.commitSelection();
				return;
			}
			break;
		case 17:
		case 18:
			this.dialog.layout("选择道具作用对象");
			if (this.state == 17) {
				this.awaitingTarget = true;
				return;
			}
			break;
		// States 29, 31 and 34 hand the screen to the Controller (see render); the flag changes
		// happen once on entry.
		case 29:
			Controller.getInstance().setFlag(22, false);
			return;
		case 31:
			Controller.getInstance().setFlag(20, false);
			return;
		case 34:
			Controller.getInstance().setFlag(23, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Only clears the shared reference; it releases nothing, so unload has to run first.
	 */
	public final void dispose() {
		instance = null;
	}

	/**
	 * Reads a count byte and then that many strings from the parameter file; both formations start
	 * at lineup 0.
	 */
	private BattleScene() {
		BinaryReader reader = new BinaryReader();
		reader.open("/bin/paramet.bin");
		byte count = reader.readByte();
		this.paramTexts = new String[count];
		for (int i = 0; i < count; i++) {
			this.paramTexts[i] = reader.readString();
		}
		reader.close();
		// load offsets each own unit by its formation level times slideStep shifted left by 2, so
		// 24 pixels per level.
		BattleUnit.slideStep = 6;
		this.ownFormation = GameData.lineups[0];
		this.enemyFormation = GameData.lineups[0];
	}

	/**
	 * In states 29, 31 and 34 only the Controller paints; otherwise the field, dialog, highlight,
	 * panel and soft keys are drawn in that order.
	 */
	public final void render(Graphics gfx) {
		if (state == 29 || state == 31 || state == 34) {
			Controller.getInstance().paint(gfx);
		} else {
			gfx.setColor(0, 0, 0);
			gfx.setClip(0, 0, 240, 320);
			// The field is repainted only with no panel, with the move panel (panelState 1), or
			// after a redraw request; other panels draw over the frame left from before.
			if (this.activePanel == null || this.activePanel != null && this.panelState == 1
					|| this.redrawRequested) {
				this.redrawRequested = false;
				if (this.flashing) {
					if (this.flashToggle) {
						gfx.setColor(0xFF0000);
					} else {
						gfx.setColor(0xFFFFFF);
					}
					gfx.fillRect(0, 0, 240, 320);
					// Toggled after each fill, so successive redraws alternate red and white.
					this.flashToggle = !this.flashToggle;
				} else {
					// Anchor 20 is TOP|LEFT, placing the background at the screen origin.
					gfx.drawImage(this.background, 0, 0, 20);
				}
				int i = 0;
				while (i < this.units.size()) {
					this.units.elementAt(i).paintHealthBar(gfx);
					i++;
				}
				if (this.popup != null) {
					gfx.setClip(0, 0, 240, 320);
					this.popup.paint(gfx);
				}
				i = 0;
				while (i < this.units.size()) {
					this.units.elementAt(i).paintPopups(gfx);
					i++;
				}
			}
			this.dialog.paint(gfx);
			if (this.highlightVisible) {
				if (this.guidedPanel != null) {
					this.guidedPanel.paint(gfx);
				}
				if (this.highlightRect != null) {
					gfx.setColor(0xFF0000);
					// The clip is one pixel larger than the rectangle because drawRect touches x +
					// width and y + height.
					gfx.setClip(this.highlightRect[0], this.highlightRect[1], this.highlightRect[2] + 1,
							this.highlightRect[3] + 1);
					// the frame is drawn on half of the blink cycle
					if (this.blinkPhase >> 1 == 1) {
						gfx.drawRect(this.highlightRect[0], this.highlightRect[1], this.highlightRect[2],
								this.highlightRect[3]);
					}
				}
			}
			if (this.activePanel != null) {
				this.activePanel.paint(gfx);
				// A message box (panelState 0) or a busy Controller hides the soft key frames.
				if (this.panelState == 0 || Controller.getInstance().isBusy()) {
					return;
				}
			}
			// Both soft key frames sit 3 pixels above the bottom edge, 8 pixels in from the left
			// and right sides.
			int y = 320 - (GameEngine.getInstance().softKeys.frameHeight + 3);
			GameEngine.getInstance().softKeys.renderFrame(gfx, 8, y, 0);
			GameEngine.getInstance().softKeys.renderFrame(gfx,
					240 - (GameEngine.getInstance().softKeys.frameWidth + 8), y, 1);
		}
	}

	/**
	 * Installs the sprite that update drives and reads, and forces a field repaint; panel 3 also
	 * receives the unit being inspected.
	 */
	public final void setPanel(Sprite panel, int stateId) {
		this.redrawRequested = true;
		this.activePanel = panel;
		this.panelState = (byte) stateId;
		switch (stateId) {
		case 3:
			FormationPanel.setSelectedUnit(this.tacticMode, this.focusUnit);
			break;
		default:
			break;
		}
	}

	public final void requestRedraw() {
		this.redrawRequested = true;
		// The shop panel keeps its own redraw flag, so the request is passed on to it.
		if (this.panelState == 6 && this.activePanel != null) {
			((ShopScreen) this.activePanel).needsRedraw = true;
		}
	}

	/**
	 * index is the unit's position in units, which pickRandomUnitId, queueSequence targets and
	 * highlightUnits rely on; dead units are stored but not counted.
	 */
	public final void addUnit(BattleUnit unit) {
		unit.ready = true;
		unit.index = (short) this.units.size();
		if (!unit.dead) {
			if (unit.isEnemy())
				leftUnitCount++;
			else
				rightUnitCount++;
		}
		this.units.addElement(unit);
	}

	/**
	 * Loads the map and fonts, positions the units, builds the mode objects and the yes/no box,
	 * and sets MainCanvas.maxProgress in steps for the loading bar.
	 */
	public final void load() {
		GameEngine.getInstance().stopAllSounds();
		this.activePanel = null;
		this.background = (GameData.acquireImage("/mappic/" + this.mapId)).frames[0];
		MainCanvas.maxProgress = 10;
		this.buttonBox = new OptionMenu(0);
		this.buttonBox.addItem("是", 0, UiHelper.getWideCharWidth(), UiHelper.getWideCharWidth() + 4);
		this.buttonBox.addItem("否", 0, UiHelper.getWideCharWidth(), UiHelper.getWideCharWidth() + 4);
		this.buttonBox.setBounds(0, 0, this.buttonBox.totalWidth(), this.buttonBox.rowHeight + 16, 16);
		this.buttonBox.layout();
		// (240 - width) >> 1 centres the box; a 60-pixel-wide box lands at x 90.
		this.buttonBox.setPosition(240 - this.buttonBox.getWidth() >> 1,
				320 - this.buttonBox.getHeight() >> 1);
		this.lastTargetId = -1;
		this.running = true;
		this.damageFont = new AnimatedSprite("/system/6", 1, 12);
		this.healFont = new AnimatedSprite("/system/7", 1, 12);
		this.criticalFont = new AnimatedSprite("/system/64", 1, 12);
		this.missImage = GameData.acquireImage("/system/55").frames[0];
		MainCanvas.maxProgress = 20;
		// Enemies stand in a column at x 60 and own units at x 180, each column starting at y 106
		// with 44 pixels per unit: 106, 150, 194.
		short leftY = 106;
		short rightY = 106;
		short ownSlot = 0;
		int i = 0;
		while (i < this.units.size()) {
			BattleUnit unit;
			(unit = this.units.elementAt(i)).setup();
			if (unit.isEnemy()) {
				unit.setPosition(60, leftY);
				leftY += 44;
			} else {
				short startOffset = 0;
				if (!unit.dead) {
					// A formation level of 2 gives unit level 3 and an offset of 2 * 24 = 48, so
					// the unit starts at x 228.
					unit.level = (byte) (1 + this.ownFormation.levels[ownSlot]);
					startOffset = (short) (this.ownFormation.levels[ownSlot] * (BattleUnit.slideStep << 2));
				}
				// ownSlot advances for dead units too, so formation slots stay aligned with the
				// own units' order in units.
				ownSlot++;
				unit.setPosition(180 + startOffset, rightY);
				rightY += 44;
			}
			++i;
		}
		this.enemyFormation = GameData.lineups[0];
		this.moveMode = new MoveMode(this);
		this.attackMode = new AttackMode(this);
		// Assigned directly, so none of setState's entry work runs here.
		this.state = (byte) 1;
		this.turnEnded = false;
		this.unitsBusy = false;
		Animation.loadAction("21", true);
		MainCanvas.maxProgress = 55;
		this.skipAnimations = false;
		this.groupLeader = null;
		this.dialog = GameEngine.parseSpriteSpec(new String[] { "", "446", "1", "20", "1",
				Integer.toString(240), "1", "" });
		this.battleOver = false;
		// With an empty engine script queue, update plays the battle at once; otherwise it waits
		// until running is cleared.
		if (GameEngine.getInstance().scriptQueue.items.size() == 0) {
			this.running = false;
		}
		MainCanvas.maxProgress = 80;
		this.scriptStep = 0;
		this.resetUnits();
		if (this.advisor != null) {
			this.energy = (short) this.advisor.stats[4];
		}
		this.barFillImage = (GameData.acquireImage("/system/35")).frames[0];
		this.barBackImage = (GameData.acquireImage("/system/34")).frames[0];
		this.statusBar = new AnimatedSprite("/system/14", 1, 2);
		// Room for the status bar frame, 9 large-font characters and 16 pixels of border, but
		// never less than three wide characters plus 16; with 12-pixel wide characters the minimum
		// is 52.
		this.infoBoxWidth = (short) (this.statusBar.frameWidth + 2 + UiHelper.largeFont.frameWidth * 9 + 16);
		int minWidth = 16 + (UiHelper.getWideCharWidth() << 1) + UiHelper.getWideCharWidth();
		if (this.infoBoxWidth < minWidth) {
			this.infoBoxWidth = (short) minWidth;
		}
		this.infoBoxHeight = (short) (18 + this.statusBar.frameHeight + 18 + this.barFillImage.getHeight());
		// autoPlay runs the message queue synchronously until a script entry clears running.
		if (autoPlay) {
			running = true;
			while (running) {
				GameEngine.getInstance().runScript(messageQueue);
			}
		}
		MainCanvas.maxProgress = 100;
		if (MenuScene.getInstance().soundEnabled) {
			Midlet.canvas.audio.musicId = 1;
		}
	}

	/**
	 * Each turn clears immune and selected and sets power to 2 only when randomInt(10) returns 5,
	 * otherwise 1.
	 */
	private void resetUnits() {
		int i = 0;
		while (i < this.units.size()) {
			BattleUnit unit;
			(unit = this.units.elementAt(i)).immune = false;
			unit.selected = false;
			unit.setPower(UiHelper.randomInt(10) == 5 ? 2 : 1);
			++i;
		}
	}

	public final void unload() {
		// background is set only by load, so this guard makes a second unload, or one without
		// load, do nothing and keeps the unconditional moveMode and font releases below from
		// meeting null.
		if (this.background != null) {
			this.selectedUnit = null;
			autoBattle = true;
			autoPlay = false;
			this.candidates = null;
			this.scriptEvents = null;
			if (this.activePanel != null) {
				this.activePanel.reset();
				this.activePanel = null;
			}
			GameData.releaseImage("/mappic/" + this.mapId);
			this.background = null;
			int i = 0;
			while (i < this.units.size()) {
				this.units.elementAt(i).release();
				++i;
			}
			this.units.removeAllElements();
			Animation.loadAction("21", false);
			this.moveMode.reset();
			this.moveMode = null;
			if (this.attackMode != null) {
				this.attackMode.reset();
				this.attackMode = null;
			}
			if (this.tacticMode != null) {
				this.tacticMode.reset();
				this.tacticMode = null;
			}
			if (this.strategyMode != null) {
				this.strategyMode.reset();
				this.strategyMode = null;
			}
			if (this.stratagemMode != null) {
				this.stratagemMode.reset();
				this.stratagemMode = null;
			}
			if (this.formationMode != null) {
				this.formationMode.reset();
				this.formationMode = null;
			}
			if (this.supportMode != null) {
				this.supportMode.reset();
				this.supportMode = null;
			}
			this.messageQueue.clear();
			leftUnitCount = 0;
			rightUnitCount = 0;
			this.criticalFont.release();
			this.criticalFont = null;
			this.damageFont.release();
			this.damageFont = null;
			this.healFont.release();
			this.healFont = null;
			GameData.releaseImage("/system/55");
			this.missImage = null;
			GameData.releaseImage("/system/35");
			this.barFillImage = null;
			GameData.releaseImage("/system/34");
			this.barBackImage = null;
			this.statusBar.release();
			this.statusBar = null;
			this.buttonBox.reset();
			this.buttonBox = null;
			// Makes the engine rebuild its map view after the battle.
			GameEngine.getInstance().rebuildMap = true;
			if (this.loadedEffect != null) {
				this.loadedEffect.reset();
				this.loadedEffect = null;
			}
			if (MenuScene.getInstance().soundEnabled) {
				Midlet.canvas.audio.musicId = MenuScene.getInstance().musicId;
			}
		}
	}

	/**
	 * Runs once per idle frame from update: menu states install a panel, targeting states read
	 * KeyInput directly, and message states install a message box.
	 */
	private void updateState() {
		switch (this.state) {
		case 1:
			this.setPanel(this.moveMode, 1);
			return;
		case 2:
			this.setPanel(this.attackMode, 2);
			return;
		case 3:
			if (this.tacticMode == null) {
				this.tacticMode = new FormationPanel(this);
			}
			this.setPanel(this.tacticMode, 3);
			return;
		case 4:
		case 14:
			// Nothing happens until a key is down; every handled key is cleared so it acts once.
			if (KeyInput.getKeys() != 0) {
				boolean enemy = true;
				if (this.state == 14) {
					// In state 14 a stratagem with params[0] 2 targets own units; state 4 always
					// targets enemies.
					enemy = this.pendingCommand.params[0] != 2;
				}
				switch (KeyInput.getKeys()) {
				case 1:
					this.selectNextUnit(true, 0, enemy);
					break;
				case 2:
					this.selectNextUnit(false, 0, enemy);
					break;
				case 16:
				case 32:
					boolean proceed = true;
					if (this.state == 4) {
						// Queues an attack on the focused unit using the attacker's tile index 12.
						this.selectedUnit.queueSequence(1, this.focusUnit.index, this.selectedUnit.template.tileIndices[12],
								false, false);
					} else {
						// A params[0] 6 stratagem against a unit whose tile index 13 is 0 is
						// refused through state 28, whose message box returns to state 14.
						if (this.pendingCommand.params[0] == 6
								&& this.focusUnit.template.tileIndices[13] == 0) {
							this.setState((byte) 28);
							proceed = false;
						}
						if (proceed) {
							// The stratagem cost params[2] is paid when the order is queued; state
							// 5 refunds it if the order is taken back.
							this.adjustEnergy(-this.pendingCommand.params[2]);
							this.selectedUnit.queueSequence(2, this.focusUnit.index, this.pendingCommand.id, false,
									false);
						}
					}
					if (proceed) {
						// After an order the unit gets action 4 with direction -1 and the next
						// ready own unit is selected.
						this.selectedUnit.addAction(4L, -1L, 1L, 1L, true);
						this.advanceToNextUnit();
					}
					break;
				case 64:
					this.focusUnit.setInfoVisible(false);
					this.focusUnit = null;
					// Key 64 hides the target info and returns to the menu the targeting came
					// from.
					this.setState(this.state == 4 ? (byte) 2 : (byte) 13);
					break;
				default:
					break;
				}
				KeyInput.clearKeys();
				return;
			}
			break;
		// Steps back to the previous own unit that already gave an order, searching downward from
		// the current index and wrapping; with 5 units and current index 0 the search starts at
		// index 4.
		case 5:
			BattleUnit lastSelected = this.selectedUnit;
			BattleUnit nextSelected = null;
			if (lastSelected != null) {
				int lastIndex = lastSelected.index;
				for (int step = 0; step < this.units.size(); step++) {
					lastIndex--;
					if (lastIndex < 0) {
						lastIndex = this.units.size() - 1;
					}
					BattleUnit candidate = this.units.elementAt(lastIndex);
					if (!candidate.enemy && !candidate.dead && !candidate.ready) {
						nextSelected = candidate;
						break;
					}
				}
			}
			this.selectedUnit = nextSelected;
			if (this.selectedUnit != null) {
				this.selectedUnit.ready = true;
				// Refunds the cost of every queued stratagem (kind 2) before the pending queue is
				// cleared.
				for (int pendingIndex = 0; pendingIndex < this.selectedUnit.pendingQueue.size(); pendingIndex++) {
					long[] pending = (long[]) this.selectedUnit.pendingQueue.elementAt(pendingIndex);
					if (pending[0] == 2L) {
						adjustEnergy((GameData.getItemInfo((int) pending[1])).params[2]);
					}
				}
				this.selectedUnit.clearPendingQueue();
				this.selectedUnit.addAction(4L, 1L, 1L, 1L, true);
				setState((byte) 2);
				return;
			}
			// With no earlier unit to return to, the main move menu is shown.
			setState((byte) 1);
			return;
		case 6:
			if (this.strategyMode == null) {
				this.strategyMode = new StrategyShopPanel(this);
			}
			this.setPanel(this.strategyMode, 4);
			return;
		case 7:
			if (this.supportMode == null) {
				this.supportMode = new ShopScreen(GameEngine.getInstance().shopStock);
			}
			this.setPanel(this.supportMode, 6);
			return;
		// Picks which own unit leads the pending formation; confirming applies it, leaves only
		// that unit unpaused and charges the cost to both the scene energy and the advisor.
		case 11:
			if (KeyInput.getKeys() != 0) {
				switch (KeyInput.getKeys()) {
				case 1:
				case 2:
					this.selectNextUnit(KeyInput.getKeys() == 1, 0, false);
					break;
				case 16:
				case 32:
					this.lastTargetId = -1;
					this.changeFormation(this.pendingFormation, false, false, true, this.units);
					this.setState((byte) 1);
					updateUnitFlags(false, this.focusUnit.index, this.units);
					this.focusUnit.setInfoVisible(false);
					this.focusUnit = null;
					this.adjustEnergy(-this.pendingFormation.cost);
					this.advisor.addEnergy(-this.pendingFormation.cost);
					break;
				case 64:
					this.setState((byte) 6);
					this.focusUnit.setInfoVisible(false);
					this.focusUnit = null;
					break;
				default:
					break;
				}
				KeyInput.clearKeys();
				return;
			}
			break;
		// Group fight: while not retreating, every living own unit attacks a random enemy without
		// animation, then enemies act in collectUnits order and the turn ends; once retreating is
		// set, formations are restored and the menu returns.
		case 12:
			if (!this.battleOver) {
				if (!this.retreating) {
					Vector vector = new Vector();
					if (this.collectUnits(vector, false)) {
						for (int i = 0; i < vector.size(); i++) {
							BattleUnit unit = (BattleUnit) vector.elementAt(i);
							if (!unit.isDefeated()) {
								unit.queueSequence(1, this.pickRandomUnitId(true), unit.template.tileIndices[12], false, true);
								unit.ready = false;
							}
						}
					}
					if (this.collectUnits(vector, true)) {
						for (int i = 0; i < vector.size(); i++) {
							this.actUnit((BattleUnit) vector.elementAt(i));
						}
					}
					this.turnEnded = true;
					return;
				}
				this.resetPhase();
				return;
			}
			break;
		case 13:
			this.setPanel(this.stratagemMode, 5);
			return;
		case 15:
			switch (KeyInput.getKeys()) {
			case 16:
			case 32:
				this.adjustEnergy(-this.pendingCommand.params[2]);
				this.highlightUnits(-3, false);
				// Group stratagems target -2 for enemies or -1 for own units when params[0] is 2.
				int targetGroup = -2;
				if (this.pendingCommand.params[0] == 2) {
					targetGroup = -1;
				}
				this.selectedUnit.queueSequence(2, targetGroup, this.pendingCommand.id, false, false);
				this.selectedUnit.addAction(4L, -1L, 1L, 1L, true);
				this.advanceToNextUnit();
				KeyInput.clearKeys();
				return;
			case 64:
				// Group targeting shows info on the group; -3 matches no unit and hides it all.
				this.highlightUnits(-3, false);
				this.setState((byte) 13);
				KeyInput.clearKeys();
				break;
			default:
				break;
			}
			return;
		// The formation item panel is rebuilt on every entry so its list reflects current item
		// counts.
		case 16:
			if (this.formationMode != null) {
				this.formationMode.reset();
				this.formationMode = null;
			}
			this.formationMode = new FormationMode();
			this.setPanel(this.formationMode, 7);
			return;
		case 17:
			if (KeyInput.getKeys() != 0) {
				// params[0] 5 targets dead own units, 7 targets enemies, and 2 keeps the cursor
				// fixed on the advisor.
				boolean includeDead = this.pendingCommand.params[0] == 5;
				boolean enemy = this.pendingCommand.params[0] == 7;
				switch (KeyInput.getKeys()) {
				case 1:
					if (this.pendingCommand.params[0] != 2) {
						this.selectNextUnit(true, includeDead ? 1 : 0, enemy);
					}
					break;
				case 2:
					if (this.pendingCommand.params[0] != 2) {
						this.selectNextUnit(false, includeDead ? 1 : 0, enemy);
					}
					break;
				case 16:
				case 32:
					this.useItem();
					break;
				case 64:
					this.highlightUnits(-3, true);
					this.setState((byte) 16);
					break;
				default:
					break;
				}
				KeyInput.clearKeys();
				return;
			}
			break;
		case 18:
			switch (KeyInput.getKeys()) {
			case 16:
			case 32:
				this.useItem();
				return;
			case 64:
				this.highlightUnits(-3, true);
				this.setState((byte) 16);
				KeyInput.clearKeys();
				break;
			default:
				break;
			}
			return;
		// Cleanup after useItem: drops the popup, refills energy for params[0] 2, or gives each
		// affected unit action 5 for 7, 8 and 9, then returns to the menu.
		case 19:
			this.redrawRequested = true;
			if (this.popup != null) {
				this.popup.reset();
				this.popup = null;
			}
			switch (this.pendingCommand.params[0]) {
			case 2:
				this.energy = (short) this.advisor.stats[4];
				this.setState((byte) 1);
				return;
			case 7:
			case 8:
			case 9:
				for (int i = 0; i < this.candidates.size(); i++) {
					((BattleUnit) this.candidates.elementAt(i)).addAction(5L, 0L, 0L, 0L, true);
				}
				this.setState((byte) 1);
				return;
			default:
				this.setState((byte) 1);
				return;
			}
		// Each of these states shows its fixed message in a message box; update decides the next
		// state when the box is dismissed.
		case 20:
		case 21:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 30:
		case 32:
		case 33:
			String message = "";
			switch (this.state) {
			case 20:
				message = "没有阵亡武将";
				break;
			case 21:
				message = "布阵人数不足";
				break;
			case 23:
				message = "全军阵亡";
				break;
			case 24:
				message = "计谋值不足";
				break;
			case 25:
				message = "没有军师不能使用";
				break;
			case 26:
				message = "没有军师不能布阵";
				break;
			case 27:
				message = "没有军师不能使用计谋";
				break;
			case 28:
				message = "不能暗杀此人";
				break;
			case 30:
				message = "不能使用必杀";
				break;
			case 32:
				message = "阵型散开";
				break;
			case 33:
				message = "计谋必定命中已经激活";
				break;
			default:
				break;
			}
			String[] confirmArgs = new String[] { "", "121292", message, "0", "1", "9", "20" };
			this.setPanel(GameEngine.getInstance().parseWindow(confirmArgs), 0);
			return;
		case 22:
			this.setPanel(this.resultPanel, 8);
			return;
		// Waits for the Controller to finish; a selectedIndex of 1 adds 10000 money, shows a
		// message, and goes to state 36, whose dismissal applies item type nine through useItem.
		case 29:
			if (!Controller.getInstance().isBusy()) {
				if (GameEngine.getInstance().selectedIndex == 1) {
					confirmArgs = new String[] { "", "121292", "获得10000两\\n请注意存档", "0", "1", "9",
							"20" };
					GameEngine.getInstance().addMoney(10000);
					this.setPanel(GameEngine.getInstance().parseWindow(confirmArgs), 0);
					this.setState((byte) 36);
					return;
				}
				this.setState(this.previousState);
				return;
			}
			break;
		// A selectedIndex of 1 revives every own unit, clears enemy queues, refills energy and
		// restarts the fight; any other choice leaves to the menu scene.
		case 31:
			if (!Controller.getInstance().isBusy()) {
				if (GameEngine.getInstance().selectedIndex == 1) {
					this.skipAnimations = false;
					this.retreating = false;
					this.setState((byte) 1);
					for (int i = 0; i < this.units.size(); i++) {
						BattleUnit currentUnit;
						if (!(currentUnit = this.units.elementAt(i)).enemy) {
							currentUnit.revive();
							// rightUnitCount is raised once per own unit, dead or alive before
							// revive.
							this.rightUnitCount++;
						} else {
							currentUnit.ready = true;
							currentUnit.actionQueue.removeAllElements();
							currentUnit.pendingQueue.removeAllElements();
						}
					}
					this.changeFormation(GameData.lineups[0], false, true, true, this.units);
					this.changeFormation(this.enemyFormation, true, true, true, this.units);
					if (this.advisor != null) {
						this.energy = (short) this.advisor.stats[4];
					}
					this.battleOver = false;
					return;
				}
				this.leaveBattle(false);
			}
			break;
		// A selectedIndex of 1 drops the stratagem panel so it is rebuilt, and shows the state 33
		// message; otherwise the previous state resumes.
		case 34:
			if (!Controller.getInstance().isBusy()) {
				if (GameEngine.getInstance().selectedIndex == 1) {
					this.stratagemMode = null;
					this.setState((byte) 33);
					return;
				}
				this.setState(this.previousState);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * No advisor means no change. With energy 10, a cap of 30 and delta -15 the result is 0; delta
	 * +25 gives 30.
	 */
	final void adjustEnergy(int delta) {
		if (this.advisor != null) {
			this.energy += delta;
			if (this.energy < 0) {
				this.energy = 0;
			}
			if (this.energy > this.advisor.stats[4]) {
				this.energy = (short) this.advisor.stats[4];
			}
		}
	}

	/**
	 * Applies the current formations' levels again with checks skipped and reopens the move menu.
	 */
	private void resetPhase() {
		this.skipAnimations = false;
		this.retreating = false;
		this.changeFormation(this.ownFormation, false, true, true, this.units);
		this.changeFormation(this.enemyFormation, true, true, true, this.units);
		this.setState((byte) 1);
	}

	/**
	 * Applies pendingCommand to the units whose info is shown (for type 9, every enemy), then goes
	 * to state 19, or shows a failure message and returns to 17 through state 35.
	 */
	private void useItem() {
		this.candidates = new Vector();
		if (this.pendingCommand.params[0] != 9) {
			for (int i = 0; i < this.units.size(); i++) {
				BattleUnit unit;
				if ((unit = this.units.elementAt(i)).infoVisible) {
					this.candidates.addElement(unit);
				}
			}
		} else {
			int i = 0;
			while (i < this.units.size()) {
				BattleUnit unit;
				if ((unit = this.units.elementAt(i)).enemy) {
					this.candidates.addElement(unit);
				}
				++i;
			}
		}
		boolean canProceed = true;
		String failReason = "";
		// Full-health, full-energy and already-used checks apply only when a single unit is
		// targeted.
		if (this.candidates.size() == 1) {
			BattleUnit unit = (BattleUnit) this.candidates.elementAt(0);
			switch (this.pendingCommand.params[0]) {
			case 0:
				if (unit.stats[3] >= unit.maxHealth) {
					failReason = unit.getName() + "兵力已完全恢复";
					canProceed = false;
				}
				break;
			case 2:
				if (this.energy >= unit.maxEnergy) {
					failReason = "计谋值已完全恢复";
					canProceed = false;
				}
				break;
			case 6:
				if (unit.selected) {
					failReason = unit.getName() + "已使用过会心丹";
					canProceed = false;
					break;
				}
				unit.selected = true;
				break;
			default:
				break;
			}
		}
		if (canProceed) {
			// When codes[1] is 1, one centred animation plays once for all targets instead of an
			// effect on each unit.
			if (this.pendingCommand.codes[1] == 1) {
				this.popup = new Animation(Integer.toString(this.pendingCommand.codes[0]), false);
				this.popup.setPosition(120, 160);
				this.popup.setLoopLimit(1);
			}
			boolean showSpell = false;
			if (this.pendingCommand.params[0] == 5) {
				showSpell = true;
			}
			for (int i = 0; i < this.candidates.size(); i++) {
				BattleUnit unit = (BattleUnit) this.candidates.elementAt(i);
				// Type 5 affects dead candidates, other types living ones, and type 2 any
				// candidate.
				if (unit.dead == showSpell || this.pendingCommand.params[0] == 2) {
					if (this.popup == null) {
						unit.showEffect(this.pendingCommand.codes[0]);
					}
					unit.triggered = true;
					unit.currentSkill = this.pendingCommand;
				}
			}
			if (this.pendingCommand.params[0] != 9) {
				// Type 9 is not taken from the stock; reaching zero also sets the stored item
				// count to zero.
				this.pendingCommand.setCount(this.pendingCommand.count - 1);
				if (this.pendingCommand.count == 0) {
					GameData.changeItemCount(this.pendingCommand.id, 0);
				}
				this.highlightUnits(-3, false);
			}
			this.setState((byte) 19);
			return;
		}
		String[] confirmArgs = new String[] { "", "121292", failReason, "0", "1", "9", "20" };
		this.setPanel(GameEngine.getInstance().parseWindow(confirmArgs), 0);
		this.setState((byte) 35);
	}

	/**
	 * Index -1 unpauses every unit on the side; otherwise only the unit at that slot of the side
	 * stays unpaused.
	 */
	public static void updateUnitFlags(boolean enemy, int index, Vector units) {
		if (index == -1) {
			for (int i = 0; i < units.size(); i++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) units.elementAt(i)).enemy == enemy) {
					unit.paused = false;
				}
			}
			return;
		}
		int targetSlot = index;
		// For enemies the slot is shifted by the number of own units; slot 1 with 3 own units
		// keeps vector position 4 unpaused.
		if (enemy) {
			int count = 0;
			while (count < units.size()) {
				if (!((BattleUnit) units.elementAt(count)).enemy) {
					targetSlot++;
				}
				count++;
			}
		}
		int i = 0;
		while (i < units.size()) {
			BattleUnit unit;
			if ((unit = (BattleUnit) units.elementAt(i)).enemy == enemy) {
				unit.paused = (i != targetSlot);
			}
			++i;
		}
	}

	/**
	 * Without skipCheck the change is refused when the side has fewer living units than
	 * requiredCount or already uses that formation; the formation fields change only on this path.
	 * Unit levels are then set from formation.levels either way.
	 */
	public final void changeFormation(Formation formation, boolean enemy, boolean skipCheck, boolean animate,
			Vector units) {
		if (!skipCheck) {
			if (enemy) {
				if (this.leftUnitCount < formation.requiredCount)
					return;
			} else if (!animate) {
				Vector party = GameEngine.getInstance().squad;
				int count = 0;
				for (int i = 0; i < party.size(); i++) {
					if (!((BattleUnit) party.elementAt(i)).dead) {
						count++;
					}
				}
				if (count < formation.requiredCount)
					return;
			} else if (this.rightUnitCount < formation.requiredCount)
				return;
			Formation previous;
			if (enemy) {
				if (this.enemyFormation.id == formation.id)
					return;
				previous = this.enemyFormation;
				this.enemyFormation = formation;
			} else {
				if (this.ownFormation.id == formation.id)
					return;
				previous = this.ownFormation;
				// Leaving a formation with flags[1] 1 forgets the remembered autoPlay target and
				// unpauses that side.
				if (previous.flags[1] == 1) {
					this.lastTargetId = -1;
				}
				this.ownFormation = formation;
			}
			for (int i = 0; i < units.size(); i++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) units.elementAt(i)).enemy == enemy) {
					// Leaving a formation with flags[0] set gives each living unit action 7 with
					// argument 1.
					if (!unit.dead && animate && previous.flags[0] != 0) {
						unit.addAction(7L, 1L, 0L, 0L, true);
					}
					if (previous.flags[1] != 0) {
						unit.paused = false;
					}
				}
			}
		}
		short slot = 0;
		int i = 0;
		while (i < units.size()) {
			BattleUnit unit;
			if ((unit = (BattleUnit) units.elementAt(i)).enemy == enemy) {
				if (!unit.dead) {
					// slot counts every unit on the side, dead ones included, so levels[slot]
					// lines up with the side's order in units.
					short newLevel = (short) (1 + formation.levels[slot]);
					// A level move from 1 to 3 queues action 4 with direction -1 and distance 2;
					// the level is only updated when animating and skipAnimations is off.
					if (animate && unit.level != newLevel && !this.skipAnimations) {
						unit.addAction(4L, unit.level < newLevel ? -1L : 1L,
								Math.abs(unit.level - newLevel), 0L, true);
						unit.level = (byte) newLevel;
					}
					if (animate && !skipCheck && formation.flags[0] == 1) {
						unit.addAction(7L, 0L, 0L, 0L, true);
					}
				}
				++slot;
			}
			++i;
		}
	}

	/**
	 * Writes the own formation id and, for a formation with flags[1] 1, the squad index of the
	 * first unpaused member, so one or two bytes are written.
	 */
	public final void saveState(DataOutputStream out) throws IOException {
		out.writeByte(this.ownFormation.id);
		if (this.ownFormation.flags[1] == 1) {
			Vector units = GameEngine.getInstance().squad;
			for (int i = 0; i < units.size(); i++) {
				if (!((BattleUnit) units.elementAt(i)).paused) {
					out.writeByte(i);
					return;
				}
			}
		}
	}

	/**
	 * Each frame runs unit animation when nothing else holds the screen, then, once no unit is
	 * busy, checks for the battle's end, reads the active panel and finally runs a script entry, a
	 * state step or the end-of-turn release.
	 */
	public final void update() {
		this.dialog.update();
		if (this.highlightVisible) {
			if (this.guidedPanel != null) {
				// the guided panel is updated without seeing the pressed key
				int savedKey = KeyInput.keys;
				KeyInput.keys = 0;
				this.guidedPanel.update();
				KeyInput.keys = savedKey;
			}
			if (this.highlightRect != null) {
				this.blinkPhase++;
				this.blinkPhase %= 4;
			}
		}
		// Units are checked only with no panel and no running script; otherwise unitsBusy stays
		// false.
		this.unitsBusy = false;
		if (!this.running && this.activePanel == null) {
			if (this.popup != null) {
				this.popup.advance(true);
			}
			for (int i = 0; i < this.units.size(); i++) {
				this.units.elementAt(i).update();
			}
			// A group stratagem stays busy until none of its targets is still triggered, then
			// finishStratagem runs once.
			if (this.groupLeader != null) {
				boolean allDone = true;
				for (int j = 0; j < this.groupLeader.targets.size(); j++) {
					if (((BattleUnit) this.groupLeader.targets.elementAt(j)).triggered) {
						allDone = false;
						break;
					}
				}
				if (allDone) {
					this.groupLeader.finishStratagem();
					this.groupLeader = null;
				}
				this.unitsBusy = true;
			} else {
				for (int i = 0; i < this.units.size(); ++i) {
					BattleUnit unit;
					if ((unit = this.units.elementAt(i)).busy || unit.triggered
							|| unit.popups.size() != 0) {
						this.unitsBusy = true;
						break;
					}
				}
			}
			// During the skipped-animation group fight key 64 requests retreat, acted on by state
			// 12.
			if (this.skipAnimations && KeyInput.getKeys() == 64) {
				this.retreating = true;
				KeyInput.clearKeys();
			}
		} else if (this.panelState == 1) {
			for (int i = 0; i < this.units.size(); i++) {
				this.units.elementAt(i).advanceSprite();
			}
		}
		if (!this.unitsBusy) {
			if (this.rightUnitCount > 0 && this.leftUnitCount > 0) {
				// a formation breaks up when too few units are left for it
				this.formationBroken = false;
				if (this.ownFormation.requiredCount != 0 && this.rightUnitCount < this.ownFormation.requiredCount) {
					this.changeFormation(GameData.lineups[0], false, false, true, this.units);
					this.formationBroken = true;
				}
				if (this.enemyFormation.requiredCount != 0 && this.leftUnitCount < this.enemyFormation.requiredCount) {
					this.changeFormation(GameData.lineups[0], true, false, true, this.units);
					this.formationBroken = true;
				}
			} else {
				// Runs once per battle, guarded by battleOver: queues key -1 script buckets, stops
				// idle units, sets up the result panel on a win and reloads squad stats.
				if (!this.battleOver) {
					// Battle-end scripts run in auto battles only if own units survived, and
					// always otherwise; scriptEvents is then dropped either way.
					if (this.scriptEvents != null && (this.autoBattle && this.rightUnitCount > 0 || !this.autoBattle)) {
						int i = 0;
						while (i < this.scriptEvents.size()) {
							Bucket bucket;
							if ((bucket = (Bucket) this.scriptEvents.elementAt(i)).key != -1) {
								i++;
								continue;
							}
							for (int j = 0; j < bucket.entries.size(); j++) {
								String[] spec = (String[]) bucket.entries.elementAt(j);
								this.messageQueue.add(spec);
							}
							this.scriptEvents.removeElementAt(i);
							break;
						}
						this.scriptEvents = null;
						for (int j = 0; j < this.units.size(); j++) {
							BattleUnit unit;
							if (!(unit = this.units.elementAt(j)).busy) {
								unit.actionQueue.removeAllElements();
								unit.pendingQueue.removeAllElements();
							}
						}
					}
					if (this.leftUnitCount <= 0) {
						this.resultPanel = new BattleResultPanel(this, true);
						this.setState((byte) 22);
					}
					this.turnEnded = false;
					for (int i = 0; i < GameEngine.getInstance().squad.size(); i++) {
						((BattleUnit) GameEngine.getInstance().squad.elementAt(i)).loadStats(false);
					}
					if (this.advisor != null) {
						// Passes the difference between the advisor's stats[4] and maxEnergy to
						// adjustPropertyCap, then reloads squad stats.
						GameData.adjustPropertyCap((int) (this.advisor.stats[4] - this.advisor.maxEnergy));
						for (int i = 0; i < GameEngine.getInstance().squad.size(); i++) {
							((BattleUnit) GameEngine.getInstance().squad.elementAt(i)).loadStats(true);
						}
					}
					this.battleOver = true;
				}
				// Once scripts and panels are finished: a win (selectedIndex 1) shows the result,
				// surviving own units with enemies left leave to the map (2), and a wipe-out shows
				// state 23 (0).
				if (this.activePanel == null && this.messageQueue.items.size() == 0 && this.state != 31) {
					if (this.leftUnitCount <= 0) {
						GameEngine.getInstance().selectedIndex = 1;
						this.setState((byte) 22);
					} else {
						if (this.rightUnitCount > 0) {
							GameEngine.getInstance().selectedIndex = 2;
							this.leaveBattle(true);
							return;
						}
						GameEngine.getInstance().selectedIndex = 0;
						this.setState((byte) 23);
					}
				}
			}
			// Set when a panel result already changed the state or acted, so updateState is not
			// run again in the same frame.
			boolean handled = false;
			if (this.activePanel != null) {
				this.activePanel.update();
				panelCheck: {
					switch (this.panelState) {
					case 0:
						// The dismissed message box's state picks where to return; state 23 leaves
						// the battle or, in auto battles with unlock bit 1 set, offers state 31.
						if (((MessageBox) this.activePanel).isDone()) {
							this.activePanel.reset();
							this.activePanel = null;
							switch (this.state) {
							case 20:
							case 25:
								this.setState((byte) 16);
								break;
							case 21:
								this.setState((byte) 6);
								break;
							case 23:
								if (this.autoBattle) {
									if (UiHelper.getBit(Controller.getInstance().unlockFlags, 1)) {
										this.setState((byte) 31);
										break;
									}
									this.leaveBattle(false);
								} else {
									this.leaveBattle(true);
								}
								handled = true;
								break panelCheck;
							case 24:
								this.setState((byte) 13);
								break;
							case 26:
								this.setState((byte) 1);
								break;
							case 27:
								this.setState((byte) 2);
								break;
							case 28:
								this.setState((byte) 14);
								break;
							case 30:
								this.setState(this.previousState);
								break;
							case 32:
								this.setState(this.previousState);
								break;
							case 33:
								this.setState((byte) 13);
								break;
							case 35:
								this.setState((byte) 17);
								break;
							case 36:
								this.pendingCommand = GameData.getItemInfo(GameData.itemTypeNineId);
								this.useItem();
								handled = true;
								break panelCheck;
							default:
								break;
							}
						}
						break;
					case 1:
						// Choice is -1 for a cancelled list, 0 in confirm mode, and otherwise
						// cursor + 1; cursor 2 gives choice 3, the yes/no box for the group fight.
						if (this.moveMode.panel.actionPending) {
							this.activePanel = null;
							MoveMode move = this.moveMode;
							int choice;
							if ((choice = move.panel.cursor) != -1) {
								if (move.confirming) {
									choice = 0;
								} else {
									choice++;
								}
							}
							switch (choice) {
							case -1:
								this.moveMode.onEnter();
								break;
							case 0:
								// Choice 0 goes to state 29 in auto battles with unlock bit 1 set,
								// and to the state 30 message otherwise.
								if (this.autoBattle && UiHelper.getBit(Controller.getInstance().unlockFlags, 1)) {
									this.setState((byte) 29);
								} else {
									this.setState((byte) 30);
								}
								handled = true;
								break panelCheck;
							case 1:
								this.setState((byte) 7);
								break;
							case 2:
								this.advanceToNextUnit();
								handled = true;
								break panelCheck;
							case 3:
								this.buttonBox.resetSelection();
								this.setPanel(this.buttonBox, 9);
								break;
							case 4:
								if (this.advisor != null) {
									this.setState((byte) 6);
									break;
								}
								this.setState((byte) 26);
								break;
							case 5:
								this.setState((byte) 16);
								break;
							case 6:
								this.focusUnit = this.findUnit(true, -1, -1);
								this.focusUnit.setInfoVisible(true);
								this.viewedFromMainMenu = true;
								this.setState((byte) 3);
								break;
							default:
								this.setState((byte) 1);
								break;
							}
						}
						break;
					case 2:
						// Same choice mapping as the move menu: 1 targets an enemy, 2 opens
						// stratagems, 3 inspects, and cancel steps back to the previous unit
						// through state 5.
						if (this.attackMode.panel.actionPending) {
							this.activePanel = null;
							AttackMode attack = this.attackMode;
							int choice;
							if ((choice = attack.panel.cursor) != -1) {
								if (attack.confirming) {
									choice = 0;
								} else {
									choice++;
								}
							}
							switch (choice) {
							case 0:
								if (this.autoBattle && UiHelper.getBit(Controller.getInstance().unlockFlags, 1)) {
									this.setState((byte) 29);
									break;
								}
								this.setState((byte) 30);
								break;
							case 1:
								this.focusUnit = this.findUnit(true, 0, -1);
								this.focusUnit.setInfoVisible(true);
								this.setState((byte) 4);
								break;
							case 2:
								if (this.advisor != null) {
									this.setState((byte) 13);
									break;
								}
								this.setState((byte) 27);
								break;
							case 3:
								this.focusUnit = this.findUnit(true, -1, -1);
								this.focusUnit.setInfoVisible(true);
								this.setState((byte) 3);
								this.viewedFromMainMenu = false;
								break;
							default:
								this.selectedUnit.addAction(4L, -1L, 1L, 1L, true);
								this.setState((byte) 5);
								handled = true;
								break panelCheck;
							}
						}
						break;
					case 3:
						if (this.tacticMode.statList.actionPending) {
							this.focusUnit.setInfoVisible(false);
							this.focusUnit = null;
							this.activePanel = null;
							if (this.viewedFromMainMenu) {
								this.setState((byte) 1);
								break;
							}
							this.setState((byte) 2);
							break;
						}
						// While the lists are closed, keys 1 and 2 move the inspected unit through
						// all enemies, dead or alive.
						if (!this.tacticMode.showingLists) {
							int direction = -1;
							switch (KeyInput.getKeys()) {
							case 1:
								direction = 1;
								break;
							case 2:
								direction = 0;
								break;
							default:
								break;
							}
							if (direction != -1) {
								this.redrawRequested = true;
								this.selectNextUnit(direction == 1, -1, true);
								FormationPanel.setSelectedUnit(this.tacticMode, this.focusUnit);
								KeyInput.clearKeys();
							}
						}
						break;
					case 4:
						// The cursor indexes advisor.formationIds; choosing the current formation
						// only refreshes the list, too few own units gives state 21, and a
						// formation with flags[1] 1 first asks for a lead unit in state 11.
						if (this.strategyMode.shopList.actionPending) {
							this.activePanel = null;
							switch (this.strategyMode.shopList.cursor) {
							case -1:
								this.setState((byte) 1);
								break;
							default:
								Formation formation;
								if ((formation = GameData.lineups[this.advisor.formationIds[this.strategyMode.shopList.cursor]])
										.id != this.ownFormation.id) {
									if (this.rightUnitCount >= formation.requiredCount) {
										if (formation.flags[1] == 0) {
											this.changeFormation(formation, false, false, true, this.units);
											this.setState((byte) 1);
											handled = true;
											break panelCheck;
										}
										this.pendingFormation = formation;
										this.focusUnit = this.findUnit(false, 0, -1);
										this.focusUnit.setInfoVisible(true);
										this.setState((byte) 11);
										break;
									}
									this.setState((byte) 21);
									break;
								}
								this.strategyMode.refreshStatus();
								break;
							}
						}
						break;
					case 5:
						if (this.stratagemMode.panel.actionPending) {
							this.activePanel = null;
							switch (this.stratagemMode.panel.cursor) {
							case -1:
								this.setState((byte) 2);
								break;
							default:
								// an extra first entry is offered while flag 1 is set and flag 23 is not
								boolean extraEntry = Controller.getInstance().isFlagSet(1)
										&& !Controller.getInstance().isFlagSet(23);
								if (extraEntry && this.stratagemMode.panel.cursor == 0) {
									this.setState((byte) 34);
									break;
								}
								// The extra first entry shifts the advisor's list by one, so
								// cursor 3 reads stratagemIds[2].
								this.pendingCommand = GameData.getItemInfo(
										this.advisor.stratagemIds[this.stratagemMode.panel.cursor - (extraEntry ? 1 : 0)]);
								if (this.energy >= this.pendingCommand.params[2]) {
									// A menu selectedIndex other than 0 means a group stratagem in
									// state 15; 0 means one target in state 14.
									if (this.stratagemMode.menu.selectedIndex != 0) {
										this.highlightUnits(this.pendingCommand.params[0] == 2 ? -1 : -2, false);
										this.setState((byte) 15);
										break;
									}
									this.focusUnit = this.findUnit(this.pendingCommand.params[0] != 2, 0, -1);
									this.focusUnit.setInfoVisible(true);
									this.setState((byte) 14);
									break;
								}
								this.setState((byte) 24);
								break;
							}
						}
						break;
					case 6:
						if (this.supportMode.itemMenu.actionPending) {
							this.activePanel = null;
							this.setState((byte) 1);
						}
						break;
					case 7:
						if (this.formationMode.panel.actionPending) {
							this.activePanel = null;
							switch (this.formationMode.panel.cursor) {
							case -1:
								this.setState((byte) 1);
								break;
							default:
								Vector items = new Vector();
								// The cursor indexes the list that collectItems fills; params[0]
								// picks single targeting (0, 5, 6, 7), group targeting (1 own, 8
								// enemy) or the advisor (2).
								this.formationMode.collectItems(items);
								this.pendingCommand = (Item) items.elementAt(this.formationMode.panel.cursor);
								switch (this.pendingCommand.params[0]) {
								case 0:
								case 5:
								case 6:
								case 7:
									this.focusUnit = this.findUnit(this.pendingCommand.params[0] == 7,
											this.pendingCommand.params[0] == 5 ? 1 : 0, -1);
									if (this.focusUnit != null) {
										this.focusUnit.setInfoVisible(true);
										this.setState((byte) 17);
										break;
									}
									this.setState((byte) 20);
									break;
								case 1:
								case 8:
									this.highlightUnits(this.pendingCommand.params[0] == 1 ? -1 : -2, false);
									this.setState((byte) 18);
									break;
								case 2:
									if (this.advisor == null) {
										this.setState((byte) 25);
										break;
									}
									this.focusUnit = this.advisor;
									this.focusUnit.setInfoVisible(true);
									this.setState((byte) 17);
									break;
								default:
									break;
								}
								break;
							}
						}
						break;
					case 8:
						if (this.resultPanel.finished) {
							this.activePanel = null;
							this.resultPanel.reset();
							this.resultPanel = null;
							this.leaveBattle(true);
						}
						break;
					case 9:
						// Yes drops every unit's level to 0 with a matching action 4, then starts
						// the skipped-animation group fight in state 12.
						if (this.buttonBox.finished) {
							if (this.buttonBox.selectedIndex == 0) {
								for (int i = 0; i < this.units.size(); i++) {
									BattleUnit unit;
									if ((unit = this.units.elementAt(i)).level != 0) {
										unit.addAction(4L, 1L, unit.level, 0L, true);
										unit.level = 0;
									}
								}
								this.setState((byte) 12);
								this.retreating = false;
								this.skipAnimations = true;
							} else {
								this.setState((byte) 1);
							}
							this.activePanel = null;
						}
						break;
					default:
						break;
					}
				}
			}
			if (this.activePanel == null) {
				// A broken formation shows its message right away, before any script or state
				// step.
				if (this.formationBroken) {
					this.formationBroken = false;
					this.setState((byte) 32);
					this.updateState();
					return;
				}
				if (!this.turnEnded) {
					if (this.messageQueue.items.size() != 0) {
						// Script entries run one per frame; waitFrames delays the next one.
						if (this.waitFrames == 0) {
							GameEngine.getInstance().runScript(this.messageQueue);
							return;
						}
						this.waitFrames--;
						return;
					}
					if (!handled) {
						this.updateState();
						return;
					}
				} else {
					BattleUnit actor;
					// One unit per frame: the strongest living unit that has not flushed yet
					// releases its pending actions, while both sides still stand.
					if ((actor = this.findNextActor()) != null && this.rightUnitCount > 0 && this.leftUnitCount > 0) {
						actor.flushPendingQueue();
						actor.ready = true;
						return;
					}
					this.resetUnits();
					if (this.advisor != null) {
						this.energy = (short) this.advisor.stats[4];
					}
					// The state 12 fight only continues when no numbered script bucket fired;
					// otherwise the menu and formations are restored.
					if (this.runScriptStep() || this.state != 12) {
						this.setState((byte) 1);
						this.resetPhase();
					}
					this.turnEnded = false;
				}
			}
		}
	}

	/**
	 * Advances the step counter and queues buckets keyed 0 or the new step; a numbered bucket is
	 * removed and ends the search, key 0 buckets stay for later steps.
	 */
	private boolean runScriptStep() {
		if (this.scriptEvents != null && this.leftUnitCount > 0 && this.rightUnitCount > 0) {
			this.scriptStep++;
			for (int i = 0; i < this.scriptEvents.size(); i++) {
				Bucket bucket;
				if ((bucket = (Bucket) this.scriptEvents.elementAt(i)).key == this.scriptStep
						|| bucket.key == 0) {
					for (int j = 0; j < bucket.entries.size(); j++) {
						String[] spec = (String[]) bucket.entries.elementAt(j);
						this.messageQueue.add(spec);
					}
					if (bucket.key != 0) {
						this.scriptEvents.removeElementAt(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Strongest by attack plus damage ratio among living units with ready false; ties keep the
	 * earlier unit.
	 */
	private BattleUnit findNextActor() {
		BattleUnit unit = null;
		BattleUnit best = null;
		int i = 0;
		while (i < this.units.size()) {
			if (!(unit = this.units.elementAt(i)).dead && !unit.ready) {
				if (best == null || unit.getAttack()
						+ unit.getDamageRatio() > best.getAttack() + best.getDamageRatio()) {
					best = unit;
				}
			}
			++i;
		}
		return best;
	}

	/**
	 * Moves focus to the next unit of the given side, where forward walks to lower indices and
	 * wraps; deadFilter 0 wants living, 1 dead and -1 any unit. With no match, the old focus stays
	 * set but its info stays hidden.
	 */
	private void selectNextUnit(boolean forward, int deadFilter, boolean enemy) {
		int startIndex = this.focusUnit.index;
		this.focusUnit.setInfoVisible(false);
		int idx = startIndex;
		boolean dead = deadFilter != 0;
		for (int i = 0; i < this.units.size(); i++) {
			if (forward) {
				idx--;
				if (idx < 0) {
					idx = this.units.size() - 1;
				}
			} else {
				idx++;
				if (idx > this.units.size() - 1) {
					idx = 0;
				}
			}
			BattleUnit unit;
			if ((unit = this.units.elementAt(idx)).enemy == enemy
					&& (unit.dead == dead || deadFilter == -1)) {
				this.focusUnit = unit;
				unit.setInfoVisible(true);
				return;
			}
		}
	}

	/**
	 * Marks the current unit as done and selects the first own living unit still ready; with none
	 * left, enemies act in strength order and the turn ends.
	 */
	private boolean advanceToNextUnit() {
		if (this.selectedUnit != null) {
			this.selectedUnit.ready = false;
			if (this.focusUnit != null) {
				this.focusUnit.setInfoVisible(false);
				this.focusUnit = null;
			}
		}
		this.selectedUnit = findUnit(false, 0, 1);
		if (this.selectedUnit != null) {
			this.selectedUnit.addAction(4L, 1L, 1L, 1L, true);
			this.setState((byte) 2);
			return true;
		}
		Vector vector = new Vector();
		if (this.collectUnits(vector, true)) {
			for (int i = 0; i < vector.size(); i++) {
				this.actUnit((BattleUnit) vector.elementAt(i));
			}
		}
		this.turnEnded = true;
		this.showStatus();
		return false;
	}

	public final void keyPressed(int keyCode) {
		KeyInput.setKey(keyCode, true);
		Controller.getInstance().press(keyCode);
	}

	public final void keyReleased(int keyCode) {
		KeyInput.setKey(keyCode, false);
	}

	/**
	 * Group -1 is own units, -2 enemies, a non-negative value one unit index, and -3 no unit.
	 * Units outside the group are hidden; inside it only units whose defeated state matches dead
	 * are shown, the rest keep their visibility.
	 */
	private void highlightUnits(int group, boolean dead) {
		for (int i = 0; i < this.units.size(); i++) {
			BattleUnit unit = this.units.elementAt(i);
			if (group == -1 && !unit.isEnemy() || group == -2 && unit.isEnemy() || group == unit.index) {
				if (unit.isDefeated() == dead) {
					unit.setInfoVisible(true);
				}
			} else {
				unit.setInfoVisible(false);
			}
		}
	}

	/**
	 * Fills vector with the side's undefeated units, strongest first by attack plus damage ratio,
	 * and reports whether any exist.
	 */
	private boolean collectUnits(Vector vector, boolean enemy) {
		vector.removeAllElements();
		for (int i = 0; i < this.units.size(); i++) {
			BattleUnit unit = this.units.elementAt(i);
			if (unit.isEnemy() != enemy) {
				continue;
			}
			if (!unit.isDefeated()) {
				vector.addElement(unit);
			}
		}
		if (vector.size() > 1) {
			// Each pass swaps a stronger later unit into position i, so after the loops the order
			// is descending.
			for (int i = 0; i < vector.size() - 1; i++) {
				for (int j = i; j < vector.size(); j++) {
					BattleUnit unit1 = (BattleUnit) vector.elementAt(i);
					BattleUnit unit2 = (BattleUnit) vector.elementAt(j);
					if (unit1.getAttack()
							+ unit1.getDamageRatio() < unit2.getAttack()
									+ unit2.getDamageRatio()) {
						vector.setElementAt(unit2, i);
						vector.setElementAt(unit1, j);
					}
				}
			}
		}
		if (vector.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first unit in vector order matching side, dead state and ready state; -1 skips a
	 * filter, and null means no match.
	 */
	private BattleUnit findUnit(boolean enemy, int deadFilter, int readyFilter) {
		BattleUnit unit = null;
		boolean dead = deadFilter != 0;
		for (int i = 0; i < this.units.size(); i++) {
			unit = this.units.elementAt(i);
			if (unit.isEnemy() != enemy) {
				continue;
			}
			if (deadFilter != -1 && unit.dead != dead) {
				continue;
			}
			if (readyFilter != -1 && unit.ready != (readyFilter != 0)) {
				continue;
			}
			return unit;
		}
		return null;
	}

	/**
	 * Draws a number below the side's living count and returns the index of that living unit, so a
	 * draw of 2 gives the third undefeated unit of the side; -1 when the loop finds none.
	 */
	public final int pickRandomUnitId(boolean enemy) {
		int targetPick = UiHelper.randomInt(enemy ? this.leftUnitCount : this.rightUnitCount);
		int i = 0;
		while (i < this.units.size()) {
			BattleUnit unit;
			if ((unit = this.units.elementAt(i)).isEnemy() == enemy && !unit.isDefeated()
					&& targetPick-- <= 0) {
				return unit.index;
			}
			++i;
		}
		return -1;
	}

	/**
	 * An enemy with an empty pending queue may cast a stratagem from its template or otherwise
	 * attacks; a unit with queued orders replays them instead. ready false afterwards marks it for
	 * release by update.
	 */
	private void actUnit(BattleUnit unit) {
		if (!unit.isDefeated()) {
			int attackTarget;
			if (unit.pendingQueue.size() == 0) {
				boolean usesStratagem = false;
				if (unit.template.xOffsets != null && unit.template.xOffsets.length > 0) {
					// xOffsets holds triples of stratagem id, chance and targeting chance; chances
					// 20 and 30 give rolls 0 to 19 the first entry, 20 to 49 the second, and 50
					// upward a plain attack.
					int entryCount = unit.template.xOffsets.length / 3;
					int roll = UiHelper.randomInt(100);
					int cumulativeChance = 0;
					int i;
					for (i = 0; i < entryCount; ++i) {
						cumulativeChance += unit.template.xOffsets[i * 3 + 1];
						if (roll < cumulativeChance) {
							usesStratagem = true;
							break;
						}
					}
					if (usesStratagem) {
						int targetId = -1;
						// A second roll below the entry's targeting chance picks a target;
						// otherwise -1 is passed.
						if (UiHelper.randomInt(100) < unit.template.xOffsets[i * 3 + 2]) {
							if (this.autoPlay && this.rightUnitCount > 1) {
								// weighted pick that favours the own units with the highest stat 1
								Vector party = GameEngine.getInstance().squad;
								int[][] priorityList = new int[this.rightUnitCount][3];
								int ptr = 0;
								int j = 0;
								while (j < party.size()) {
									BattleUnit member;
									if (!(member = (BattleUnit) party.elementAt(j)).isDefeated()) {
										priorityList[ptr][1] = member.index;
										// Rows hold stats[1], unit index and a cumulative
										// threshold; they are sorted by stats[1], largest first.
										priorityList[ptr][0] = (int) member.stats[1];
										++ptr;
									}
									++j;
								}
								j = 0;
								while (j < priorityList.length - 1) {
									for (int k = j; k < priorityList.length; ++k) {
										if (priorityList[j][0] < priorityList[k][0]) {
											int temp = priorityList[j][0];
											priorityList[j][0] = priorityList[k][0];
											priorityList[k][0] = temp;
											temp = priorityList[j][1];
											priorityList[j][1] = priorityList[k][1];
											priorityList[k][1] = temp;
										}
									}
									++j;
								}
								priorityList[0][2] = 1;
								j = 1;
								while (j < priorityList.length) {
									// Each threshold is (previous + 4) << 1, so four rows get 1,
									// 10, 28 and 64; of the 64 possible draws the rows take 1, 9,
									// 18 and 36 in sorted order.
									priorityList[j][2] = priorityList[j - 1][2] + 4 << 1;
									++j;
								}
								int picked = UiHelper.randomInt(priorityList[priorityList.length - 1][2]);
								j = 0;
								while (j < priorityList.length) {
									if (picked < priorityList[j][2]) {
										targetId = priorityList[j][1];
										break;
									}
									++j;
								}
							} else {
								targetId = this.pickRandomUnitId(false);
							}
						}
						unit.queueSequence(2, targetId, unit.template.xOffsets[i * 3], false, this.skipAnimations);
					}
				}
				if (!usesStratagem) {
					// Under autoPlay with an own formation flagged 1 and a remembered target,
					// every enemy attack goes to that unit.
					attackTarget = autoPlay && ownFormation.flags[1] == 1 && lastTargetId >= 0 ? lastTargetId : pickRandomUnitId(false);
					unit.queueSequence(1, attackTarget, unit.template.tileIndices[10], false, false);
					// The first such attack remembers its target if it is an unpaused squad
					// member.
					if (autoPlay && ownFormation.flags[1] == 1 && lastTargetId == -1) {
						Vector squad = GameEngine.getInstance().squad;
						for (int x = 0; x < squad.size(); ++x) {
							BattleUnit other = (BattleUnit) squad.elementAt(x);
							if (other.index == attackTarget && !other.paused) {
								lastTargetId = (byte) other.index;
								break;
							}
						}
					}
				}
			} else {
				// Pending entries are kind, target, id and flag; the replay walks a copy taken
				// before the queue is emptied.
				Vector pendingCopy = new Vector();
				int j = 0;
				while (j < unit.pendingQueue.size()) {
					pendingCopy.addElement(unit.pendingQueue.elementAt(j));
					++j;
				}
				unit.pendingQueue.removeAllElements();
				j = 0;
				while (j < pendingCopy.size()) {
					long[] pendingAction = (long[]) pendingCopy.elementAt(j);
					unit.queueSequence((int) pendingAction[0], (int) pendingAction[1],
							(int) pendingAction[2], pendingAction[3] != 0L, this.skipAnimations);
					++j;
				}
			}
			unit.ready = false;
		}
	}

	/**
	 * Returning to the map finishes this slot with the engine and puts a script entry with
	 * argument 15 at the front of the script queue; otherwise control goes to the menu scene with
	 * firstRun set.
	 */
	private void leaveBattle(boolean backToMap) {
		if (backToMap) {
			this.owner.onSlotDone(this.owner.engine);
			GameEngine.getInstance().scriptQueue.insertAt(new String[] { "`5", Integer.toString(
					0x0F) }, 0);
			return;
		}
		this.owner.menuScene.firstRun = true;
		this.owner.onSlotDone(this.owner.menuScene);
	}

	/**
	 * Handles the battle's script commands and always returns false.
	 */
	public final boolean handleScriptCommand(int commandId, String[] commandArgs) {
		switch (commandId) {
		case 8: {
			// Picks the enemy with the given ordinal among enemies, makes it immune, and queues a
			// stratagem for it; a target of 0 means a random own unit.
			int enemyNumber = Integer.parseInt(commandArgs[1]);
			BattleUnit unit = null;
			int count = 0;
			int i = 0;
			while (i < this.units.size()) {
				if ((unit = this.units.elementAt(i)).enemy) {
					if (count == enemyNumber) {
						break;
					}
					count++;
				}
				++i;
			}
			int targetId;
			if ((targetId = Integer.parseInt(commandArgs[3])) == 0) {
				targetId = this.pickRandomUnitId(false);
			}
			unit.immune = true;
			unit.pendingQueue.addElement(new long[] { 2L, targetId, Integer.parseInt(commandArgs[2]), 0L });
			break;
		}
		case 102: {
			// Switches a side's formation; if the resulting formation has flags[1] 1, only the
			// given slot on that side stays unpaused, a negative slot meaning a random living
			// unit.
			int lineupId = Integer.parseInt(commandArgs[1]);
			boolean enemySide = Integer.parseInt(commandArgs[2]) != 0;
			this.changeFormation(GameData.lineups[lineupId], enemySide, false, true, this.units);
			Formation formation = enemySide ? this.enemyFormation : this.ownFormation;
			if (formation.flags[1] == 1) {
				int targetId = Integer.parseInt(commandArgs[3]);
				if (targetId < 0) {
					targetId = this.pickRandomUnitId(enemySide);
					// pickRandomUnitId gives a unit index, updateUnitFlags takes a slot on the side
					for (int i = 0; enemySide && i < this.units.size(); i++) {
						if (!this.units.elementAt(i).enemy) {
							targetId--;
						}
					}
				}
				updateUnitFlags(enemySide, targetId, this.units);
			}
			break;
		}
		case 107: {
			// -1 removes the guided panel, 0 and 1 show the move or attack panel under the
			// highlight; the highlight stays visible while either the panel or the rectangle
			// remains.
			int mode = Integer.parseInt(commandArgs[1]);
			switch (mode) {
			case -1:
				this.guidedPanel = null;
				if (this.highlightRect == null) {
					this.highlightVisible = false;
				}
				return false;
			case 0:
				this.guidedPanel = this.moveMode;
				this.highlightVisible = true;
				return false;
			case 1:
				if (this.attackMode == null) {
					this.attackMode = new AttackMode(this);
				}
				this.guidedPanel = this.attackMode;
				this.highlightVisible = true;
				return false;
			default:
				return false;
			}
		}
		case 108: {
			// Sets the blinking rectangle: -1 removes it, 0 frames the dialog, 1 the move panel's
			// header, and 2 to 6 a menu row.
			int mode = Integer.parseInt(commandArgs[1]);
			if (this.highlightRect == null) {
				this.highlightRect = new short[4];
				this.highlightVisible = true;
			}
			switch (mode) {
			case -1:
				this.highlightRect = null;
				if (this.guidedPanel == null) {
					this.highlightVisible = false;
				}
				break;
			case 0:
				this.highlightRect[0] = this.dialog.getPosX();
				this.highlightRect[1] = this.dialog.getPosY();
				this.highlightRect[2] = (short) (this.dialog.getWidth() - 1);
				this.highlightRect[3] = (short) (this.dialog.getHeight() - 1);
				break;
			case 1:
				this.highlightRect[0] = (short) (this.moveMode.panel.clipX + 8);
				this.highlightRect[1] = (short) (this.moveMode.panel.clipY + 8);
				this.highlightRect[2] = (short) (this.moveMode.panel.clipWidth - 17);
				this.highlightRect[3] = (short) (this.moveMode.panel.paddingY - 9);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				ListView panel = this.moveMode.panel;
				this.highlightRect[0] = (short) (panel.clipX + panel.paddingX);
				// Mode 2 sits one row below the list's top padding, mode 6 five rows below.
				this.highlightRect[1] = (short) (panel.clipY + panel.paddingY + panel.rowHeight * (mode - 1));
				this.highlightRect[2] = (short) (panel.totalColumnWidth() - 1);
				this.highlightRect[3] = (short) (panel.rowHeight - 1);
				break;
			}
			default:
				break;
			}
			if (mode >= 0 && mode < 7) {
				this.highlightVisible = true;
			}
			break;
		}
		case 109: {
			// Moves the move (0) or attack (1) menu cursor up when direction is 0, down otherwise,
			// repeat times.
			int mode = Integer.parseInt(commandArgs[1]);
			ListView panel = null;
			switch (mode) {
			case 0:
				panel = this.moveMode.panel;
				break;
			case 1:
				panel = this.attackMode.panel;
				break;
			default:
				break;
			}
			int direction = Integer.parseInt(commandArgs[2]);
			int repeat = Integer.parseInt(commandArgs[3]);
			for (int i = 0; i < repeat; i++) {
				if (direction == 0) {
					panel.moveUp();
				} else {
					panel.moveDown();
				}
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Tallies [type, count] pairs: the first entry with that type is incremented, otherwise a new
	 * entry with count 1 is appended; adding types 3, 3, 5 gives {3, 2} and {5, 1}.
	 */
	static void addCount(Vector vector, int type) {
		for (int k = 0; k < vector.size(); k++) {
			int[] entry;
			if ((entry = (int[]) vector.elementAt(k))[0] == type) {
				entry[1]++;
				return;
			}
		}
		vector.addElement(new int[] { type, 1 });
	}
}
