/*
 * Each instance is one combatant in a battle: it holds stats and equipment bonuses, owns its
 * sprites, and runs a queue of scripted action records one at a time. Actions are long[4] records
 * {kind, arg1, arg2, arg3}. They are appended or inserted at the front of actionQueue, or staged
 * in pendingQueue until flushPendingQueue. update() is called once per frame: it advances the
 * animations, applies hit effects on frames that carry hit boxes, and steps the current action by
 * kind. Damage and hit checks are text formulas whose backslash tokens resolveFormula fills in.
 * The constructor must run before setup(), and setup() must run before update or painting, because
 * setup creates the queues and the enemy sprite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A combatant on either side of the battle, tied to the shared BattleScene and GameData
 * singletons.
 */
public final class BattleUnit {

	/**
	 * Supplies the display name and, through tileIndices, enemy stats and the sprite choice used
	 * by createSprite.
	 */
	public SpriteDef template;
	/**
	 * Key used with GameData both for the template and for the per-unit stat rows read and written
	 * by loadStats.
	 */
	public short typeId;

	/**
	 * Main animation. When usesGroup is set it points at the current part of groupSprite, so
	 * position and frame queries work the same in both modes.
	 */
	private Animation sprite;

	private ComposedSprite groupSprite;

	private boolean usesGroup;

	/**
	 * actionQueue is executed by update; pendingQueue only collects records until
	 * flushPendingQueue appends them in order.
	 */
	public Vector actionQueue, pendingQueue;

	public boolean enemy;

	/**
	 * Toggled on each blink phase of action kind 7. The unit is painted only while this is true.
	 */
	private boolean visible;

	/**
	 * Set when an attack is turned back on the attacker; the attack action then ends without
	 * waiting for its targets.
	 */
	private boolean chained;

	/**
	 * Filled by collectTargets, or replaced by the attacker itself when an attack is redirected.
	 */
	public Vector targets;

	/**
	 * Parallel to bonuses. Index 3 is current health and 4 is energy; 0 to 2 come from stat rows
	 * or the template, and 5 and 6 come from the template. Formulas use most entries as stat plus
	 * bonus.
	 */
	public long[] stats = new long[7];

	/**
	 * Counts update calls since the current action began. startNextAction resets it to 0 and
	 * update increments it before dispatching, so an action's first tick sees 1.
	 */
	private int actionTicks;

	public boolean ready;

	// Action record: {kind, arg1, arg2, arg3}
	private long[] currentAction;

	private Image barBack;

	private Image barFront;

	private Animation targetMarker;

	/**
	 * Frame index already handled for hit boxes, so that each frame's event fires once. Setting it
	 * to -1 makes the next frame count as new.
	 */
	private short lastFrame = -1;

	/**
	 * True while currentAction is being executed; update pulls the next record only when this is
	 * false.
	 */
	public boolean busy;

	/**
	 * Not read by the battle logic; only written by save and restored by load.
	 */
	public boolean dirty = false;

	/**
	 * Set by loadStats to the same arrays as the GameData stat row, so changes through either
	 * reference are shared.
	 */
	public int[] stratagemIds;
	public int[] formationIds;

	/**
	 * Slot number compared with an action's target selector in collectTargets and used to index
	 * formation level tables.
	 */
	public short index;

	public long maxHealth;

	public int maxEnergy;

	/**
	 * Horizontal drift per popup age. Ages 1 to 8 are looked up; a popup reaching age 9 is removed
	 * before any lookup.
	 */
	private static byte[] stepOffsets = { 0, 1, 2, 3, 4, 5, 6, 0, 0, -1 };

	/**
	 * Each entry is a long[5] {x, y, value, age, font kind}, created by action kind 3 and drawn
	 * and aged by paintPopups.
	 */
	public Vector popups;

	public boolean dead, immune, infoVisible, selected, triggered;

	/**
	 * Tick threshold per blink phase of action kind 7; a phase ends when actionTicks exceeds the
	 * entry, so each phase lasts three updates.
	 */
	private static byte[] phaseDurations = { 2, 2, 2, 2, 2, 2, 2, 2 };

	/**
	 * When the first target of an attack has this set, the damage is applied to the attacker
	 * instead.
	 */
	public boolean paused;

	/**
	 * Skill applied to this unit when its hit frames fire. It is set on each living target by
	 * action kind 2.
	 */
	public Item currentSkill;

	/**
	 * Chooses the damage formula: the skill's params[4] when a specific index was targeted,
	 * params[5] for a whole side.
	 */
	private boolean singleTarget;

	/**
	 * Value substituted for \7 and \17 and set by skill effect 6. A value of 1 selects sequence 0
	 * of the hit effect and the plain damage font; any other value selects sequence 1 and the
	 * critical font.
	 */
	private short power;

	/**
	 * hidden, set at the end of a blink, stops the sprite being painted unless revealed, busy,
	 * dead or a status sprite overrides it.
	 */
	private boolean hidden;

	private boolean revealed;

	/**
	 * Health change computed on a hit frame. flushPendingEffects later turns it into a number
	 * popup and clears it.
	 */
	private long pendingDamage;

	private int pendingHeal;

	/**
	 * Created only when the main sprite has fewer than five sequences, to stand in for the missing
	 * death sequence 4.
	 */
	private Animation deathSprite;

	private Animation effectSprite, statusSprite;

	public byte level;

	/**
	 * Current blink phase of action kind 7, used as an index into phaseDurations.
	 */
	private int phaseIndex;

	/**
	 * Set when the unit died from running out of health; with deathSprite present it switches
	 * painting to the death animation.
	 */
	public boolean lethal;

	public int[] bonuses = new int[7];

	/**
	 * Pixels moved per tick during a slide (kind 4), shared by all units.
	 */
	public static byte slideStep;

	/**
	 * Four equipment slots holding item ids, indexed by item.params[0]; -1 means empty.
	 */
	public short[] equipSlots;

	/**
	 * Finishes construction: allocates the queues, loads the health bar images and the target
	 * marker, and creates the enemy sprite. Enemies use template indices 7, 8 and 9, while own
	 * units got theirs in the constructor from 9, 10 and 11.
	 */
	public final void setup() {
		this.power = 1;
		this.level = 1;
		this.actionQueue = new Vector();
		this.pendingQueue = new Vector();
		this.targets = new Vector();
		this.currentAction = new long[4];
		this.busy = false;
		this.ready = true;
		this.infoVisible = false;
		this.phaseIndex = 0;
		this.actionTicks = 0;

		// Each image acquired here is given back by the matching releaseImage call in release.
		this.barFront = GameData.acquireImage("/system/51").frames[0];
		this.targetMarker = new Animation("4", false);
		this.barBack = GameData.acquireImage("/system/33").frames[0];
		if (this.enemy) {
			this.targetMarker.setSequenceIndex(0);
			this.createSprite(7, 8, 9);
		} else {
			this.targetMarker.setSequenceIndex(1);
		}
		this.targetMarker.setLoopLimit(-1);
		if (this.enemy) {
			this.lastFrame = -1;
		}
		this.popups = new Vector();

		// Needs the sprite, which for enemies was only created just above. Sequence 4 is the death
		// state used by die, so a sprite without it gets the separate death animation.
		if (this.sprite.actionData.getSequenceCount() < 5) {
			this.deathSprite = new Animation("666", this.enemy);
		}
	}

	/**
	 * Undoes setup. Only enemies dispose their sprite here, since own units create theirs in the
	 * constructor.
	 */
	public final void release() {
		GameData.releaseImage("/system/51");
		this.barFront = null;
		GameData.releaseImage("/system/33");
		this.barBack = null;
		if (this.enemy) {
			this.disposeSprite();
		}
		this.targetMarker.reset();
		this.targetMarker = null;

		this.actionQueue = null;
		this.pendingQueue = null;
		this.targets = null;

		this.currentAction = null;
		if (this.effectSprite != null) {
			this.effectSprite.reset();
			this.effectSprite = null;
		}
		this.popups = null;

		if (this.deathSprite != null) {
			this.deathSprite.reset();
			this.deathSprite = null;
		}
	}

	/**
	 * Attack scaled by the side's formation percentage with integer division; attack 50 at 120
	 * percent gives 60, and 33 at 50 percent gives 16.
	 */
	public final int getDamageRatio() {
		if (this.enemy) {
			return (this.getAttack() * BattleScene.getInstance().enemyFormation.attackPercent) / 100;
		}
		return (this.getAttack() * BattleScene.getInstance().ownFormation.attackPercent) / 100;
	}

	public final void setPower(int power) {
		this.power = (short) power;
	}

	/**
	 * A zero at switchIndex selects a single Animation; anything else builds a ComposedSprite and
	 * aliases sprite to its current part. The flag index picks the second constructor argument.
	 */
	private void createSprite(int textIndex, int switchIndex, int flagIndex) {
		this.sprite = null;
		if (this.template.tileIndices[switchIndex] == 0) {
			this.usesGroup = false;
			this.sprite = new Animation(Integer.toString(this.template.tileIndices[textIndex]),
					this.template.tileIndices[flagIndex] != 0);
			return;
		}
		this.usesGroup = true;
		this.groupSprite = null;
		this.groupSprite = new ComposedSprite(Integer.toString(this.template.tileIndices[textIndex]),
				this.template.tileIndices[flagIndex] != 0);
		this.sprite = this.groupSprite.current.sprite;
	}

	/**
	 * Resetting the marker frame makes it restart its animation each time it is shown or hidden.
	 */
	public final void setInfoVisible(boolean infoVisible) {
		this.targetMarker.resetFrame();
		this.infoVisible = infoVisible;
	}

	public final void advanceSprite() {
		if (this.usesGroup) {
			this.groupSprite.updateAll();
			return;
		}
		this.sprite.advance(true);
	}

	public final void toggleMirror() {
		if (this.usesGroup) {
			for (int i = 0; i < this.groupSprite.parts.size(); ++i) {
				((SpritePart) this.groupSprite.parts.elementAt(i)).sprite.toggleMirror();
			}
			return;
		}
		this.sprite.toggleMirror();
	}

	public final void paintSprite(Graphics graphics) {
		if (this.usesGroup) {
			this.groupSprite.paint(graphics);
			return;
		}
		this.sprite.paint(graphics);
	}

	public final void disposeSprite() {
		if (this.usesGroup) {
			this.groupSprite.release();
			this.groupSprite = null;
			return;
		}
		this.sprite.reset();
		this.sprite = null;
	}

	public final String getName() {
		return this.template.name;
	}

	public final boolean isDefeated() {
		return this.dead;
	}

	public final boolean isEnemy() {
		return this.enemy;
	}

	/**
	 * With restore true, copies the GameData row into the unit; with false, writes the unit back
	 * into that row. Row 0 is laid out {stat 0, stat 1, stat 2, max health, max energy, health,
	 * energy}, and rows 1 and 2 are shared by reference. Long values are narrowed to int on
	 * write-back, and stats 5 and 6 always come from the template.
	 */
	public final void loadStats(boolean restore) {
		int[][] values = GameData.getPropertyStats(this.typeId);
		if (restore) {
			this.maxHealth = values[0][3];
			this.maxEnergy = values[0][4];
			this.stats[3] = values[0][5];
			this.stats[4] = values[0][6];
			this.stats[0] = values[0][0];
			this.stats[1] = values[0][1];
			this.stats[2] = values[0][2];
			this.stats[5] = this.template.tileIndices[5];
			this.stats[6] = this.template.tileIndices[6];
			this.stratagemIds = values[1];
			this.formationIds = values[2];
			return;
		}
		values[0][3] = (int) this.maxHealth;
		values[0][4] = this.maxEnergy;
		values[0][5] = (int) this.stats[3];
		values[0][6] = (int) this.stats[4];
		values[0][0] = (int) this.stats[0];
		values[0][1] = (int) this.stats[1];
		values[0][2] = (int) this.stats[2];
		values[1] = this.stratagemIds;
		values[2] = this.formationIds;
	}

	/**
	 * Own units take saved stats and build their sprite at once. Enemies derive stats from the
	 * template and get their sprite in setup.
	 */
	public BattleUnit(int typeId, boolean enemy) {
		this.typeId = (short) typeId;
		this.template = GameData.getProperty(this.typeId);
		this.equipSlots = new short[] { -1, -1, -1, -1 };
		this.enemy = enemy;
		if (!this.enemy) {
			this.loadStats(true);
		} else {
			// Enemy health is the product of two template values: 30 and 4 give 120, which also
			// becomes maxHealth.
			this.stats[3] = this.template.tileIndices[4] * this.template.tileIndices[14];
			this.stats[0] = this.template.tileIndices[1];
			this.stats[1] = this.template.tileIndices[2];
			this.stats[2] = this.template.tileIndices[3];
			this.stats[5] = this.template.tileIndices[5];
			this.stats[6] = this.template.tileIndices[6];
			this.maxHealth = this.stats[3];
			this.maxEnergy = 0;
		}
		this.visible = true;
		this.paused = false;
		if (!this.enemy) {
			this.createSprite(9, 10, 11);
			// An own unit that starts with no health is marked dead silently, so the scene's unit
			// counters are not changed. The sprite must already exist because die sets sequence 4.
			if (this.stats[3] < 1L) {
				this.die(true);
				this.lethal = true;
			}
		}
	}

	public final void setPosition(int x, int y) {
		if (this.deathSprite != null) {
			this.deathSprite.setPosition(x, y);
		}
		this.sprite.setPosition(x, y);
	}

	public final short getX() {
		return this.sprite.getPosX();
	}

	public final short getY() {
		return this.sprite.getPosY();
	}

	/**
	 * Equipping into an occupied slot first unequips the item already there by a recursive call.
	 * The reserved count on the item goes up or down by one. Stat pairs start at params[5] as
	 * (code, amount): codes 0 to 4 add to bonuses 3, 5, 6, 1 and 2, and other codes are ignored.
	 * On unequip the amounts are subtracted.
	 */
	public final void setEquipped(Item item, boolean equip) {
		if (item == null) {
			return;
		}
		int sign = -1;
		if (equip) {
			sign = 1;
			if (this.equipSlots[item.params[0]] >= 0) {
				this.setEquipped(GameData.getItemInfo(this.equipSlots[item.params[0]]), false);
			}
		}
		item.reserved += sign;
		if (!equip) {
			sign = -1;
			this.equipSlots[item.params[0]] = -1;
		} else {
			sign = 1;
			this.equipSlots[item.params[0]] = (short) item.id;
		}
		for (int i = 5; i < item.params.length; i += 2) {
			switch (item.params[i]) {
			case 0: {
				this.bonuses[3] += item.params[i + 1] * sign;
				break;
			}
			case 1: {
				this.bonuses[5] += item.params[i + 1] * sign;
				break;
			}
			case 2: {
				this.bonuses[6] += item.params[i + 1] * sign;
				break;
			}
			case 3: {
				this.bonuses[1] += item.params[i + 1] * sign;
				break;
			}
			case 4: {
				this.bonuses[2] += item.params[i + 1] * sign;
				break;
			}
			default: {
				continue;
			}
			}
		}
		// A zero change re-clamps health to the new maximum. Removing a +20 health item at 115 of
		// 100+20 drops health to 100.
		this.addHealth(0L);
	}

	/**
	 * Draws the bar, then the unit itself, its status overlay and its effect sprite. The fill
	 * width is health over maxHealth times the image width, so 30 of 120 on a 60-pixel image gives
	 * 15 pixels.
	 */
	public final void paintHealthBar(Graphics graphics) {
		short barX = 0;
		if (!this.enemy) {
			// Own units put the bar against the right edge of the 240-pixel-wide area; enemies
			// start at x 0.
			barX = (short) (240 - this.barBack.getWidth());
		}
		graphics.setColor(5884777);
		if (!this.enemy) {
			// Own bars are revealed from their right end by clipping to the last barWidth pixels.
			short barWidth = (short) (this.stats[3] * this.barBack.getWidth() / this.maxHealth);
			graphics.setClip(barX + this.barBack.getWidth() - barWidth,
					this.sprite.getPosY() - this.barBack.getHeight(), barWidth, this.barBack.getHeight());
		} else {
			short barWidth = (short) (this.stats[3] * this.barBack.getWidth() / this.maxHealth);
			graphics.setClip(barX, this.sprite.getPosY() - this.barBack.getHeight(), barX + barWidth,
					this.barBack.getHeight());
		}
		graphics.drawImage(this.barBack, barX, this.sprite.getPosY() - this.barBack.getHeight(), 20);
		// Restores the full-screen clip so the frame and the sprites below are not cut off.
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.barFront, barX, this.sprite.getPosY() - this.barBack.getHeight(), 36);
		graphics.setColor(16777215);
		graphics.drawRect(barX, this.sprite.getPosY() - this.barBack.getHeight(), this.barBack.getWidth(),
				this.barBack.getHeight());
		// Hidden units are still drawn while revealed, busy, dead or carrying a status overlay.
		if (this.visible && (!this.hidden || this.revealed || this.busy || this.dead || this.statusSprite != null)) {
			if (this.dead && this.deathSprite != null && this.lethal) {
				this.deathSprite.paint(graphics);
			} else {
				this.paintSprite(graphics);
			}
		}
		if (this.statusSprite != null) {
			this.statusSprite.paint(graphics);
		}
		if (this.effectSprite != null) {
			this.effectSprite.setPosition(this.sprite.getPosX(), this.sprite.getPosY());
			this.effectSprite.paint(graphics);
		}
	}

	/**
	 * Each call draws every popup, moves it 2 pixels up and ages it by one. The index advances
	 * only when nothing was removed, so after a removal the next popup is read at the same index.
	 * A popup lasts nine calls.
	 */
	public final void paintPopups(Graphics graphics) {
		if (this.popups.size() != 0) {
			for (int i = 0; i < this.popups.size();) {
				long[] popup;
				// A value of 0 shows the miss image instead of a number.
				if ((popup = (long[]) this.popups.elementAt(i))[2] == 0L) {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(BattleScene.getInstance().missImage, (int) popup[0], (int) popup[1], 17);
				} else {
					String text = Integer.toString((int) popup[2]);
					if (popup[2] > 0L) {
						text = "+".concat(text);
					}
					AnimatedSprite font = null;
					// Font kind 0 is the damage font, 1 heal and 2 critical. Any other kind leaves
					// font null.
					switch ((int) popup[4]) {
					case 0: {
						font = BattleScene.getInstance().damageFont;
						break;
					}
					case 1: {
						font = BattleScene.getInstance().healFont;
						break;
					}
					case 2: {
						font = BattleScene.getInstance().criticalFont;
						break;
					}
					}
					UiHelper.drawNumberString(graphics, font, text, (int) popup[0], (int) popup[1]);
				}
				popup[1] -= 2L;
				++popup[3];
				if (popup[3] < 9L) {
					++i;
					int sign = 1;
					if (!this.enemy) {
						sign = -1;
					}
					// Own units drift left and enemies right; a popup at age 3 shifts 3 pixels.
					popup[0] += BattleUnit.stepOffsets[(int) popup[3]] * sign;
				} else {
					this.popups.removeElementAt(i);
				}
			}
		}
		if (this.infoVisible) {
			this.targetMarker.drawFrame(graphics, this.sprite.getPosX(), this.sprite.getPosY());
			// While a target is being chosen, an info box with the name and a health bar sits
			// beside the marker. It opens right of an enemy and left of an own unit and is pushed
			// back inside the 240-pixel width.
			if (BattleScene.getInstance().awaitingTarget) {
				int y = this.sprite.getPosY() + this.targetMarker.getFrameValue(0)
						- (BattleScene.getInstance().infoBoxHeight >> 1);
				int x;
				if (this.enemy) {
					if ((x = this.sprite.getPosX() + this.targetMarker.getOffset(0)) + BattleScene.getInstance().infoBoxWidth > 240) {
						x = 240 - BattleScene.getInstance().infoBoxWidth;
					}
				} else if ((x = this.sprite.getPosX() + this.targetMarker.getOffset(0)
						- BattleScene.getInstance().infoBoxWidth) < 0) {
					x = 0;
				}
				UiHelper.drawPanel(graphics, 2, x, y, BattleScene.getInstance().infoBoxWidth,
						BattleScene.getInstance().infoBoxHeight);
				graphics.setColor(16777215);
				graphics.drawString(this.template.name, x += 8, y += 8, 20);
				y += 18;
				UiHelper.drawProgressBar(graphics, BattleScene.getInstance().statusBar, x, y, 0, this.stats[3],
						this.maxHealth, BattleScene.getInstance().infoBoxWidth - 16, BattleScene.getInstance().barFillImage,
						BattleScene.getInstance().barBackImage, this.enemy ? (byte) 2 : 0);
			}
		}
	}

	/**
	 * Pops the head of actionQueue into currentAction and restarts its tick and phase counters. An
	 * empty queue clears busy and returns false.
	 */
	private boolean startNextAction() {
		if (this.actionQueue.size() == 0) {
			this.busy = false;
			return false;
		} else {
			this.currentAction = (long[]) this.actionQueue.elementAt(0);
			this.actionQueue.removeElementAt(0);
			this.phaseIndex = 0;
			this.actionTicks = 0;
			this.busy = true;
			return true;
		}
	}

	/**
	 * Changes the sequence only when it differs, so a sequence already playing is not restarted
	 * every frame.
	 */
	public final void setSpriteState(byte state) {
		if (this.usesGroup) {
			if (state != this.groupSprite.current.sprite.getSequenceIndex()) {
				this.groupSprite.setState(state);
			}
		} else if (state != this.sprite.getSequenceIndex()) {
			this.sprite.setSequenceIndex(state);
		}
	}

	public final void clearPendingQueue() {
		this.pendingQueue.removeAllElements();
	}

	public final void flushPendingQueue() {
		for (int i = 0; i < this.pendingQueue.size(); ++i) {
			long[] action = (long[]) this.pendingQueue.elementAt(i);
			this.actionQueue.addElement(action);
		}
		this.pendingQueue.removeAllElements();
	}

	/**
	 * Front insertion makes the record run next, so several inserts run in the reverse order of
	 * the calls; inserts of 5, 6 and 3 run as popup, effect, then hurt.
	 */
	private void insertAction(int kind, long arg1, long arg2, boolean toActionQueue) {
		if (toActionQueue) {
			this.actionQueue.insertElementAt(new long[] { kind, arg1, arg2, 0L }, 0);
		} else {
			this.pendingQueue.insertElementAt(new long[] { kind, arg1, arg2, 0L }, 0);
		}
	}

	/**
	 * A slide (kind 4) with arg3 1 also schedules a reveal change. A backward slide (arg1 -1)
	 * appends a hide record just before itself. Any other slide puts a reveal record at the very
	 * front, ahead of everything queued.
	 */
	public final void addAction(final long kind, final long arg1, final long arg2, final long arg3,
			final boolean toActionQueue) {
		if (kind == 4L && arg3 == 1L) {
			if (arg1 == -1L) {
				this.addAction(9L, 0L, 0L, 0L, toActionQueue);
			} else {
				this.insertAction(9, 1L, 0L, toActionQueue);
			}
		}
		if (toActionQueue) {
			this.actionQueue.addElement(new long[] { kind, arg1, arg2, arg3 });
		} else {
			this.pendingQueue.addElement(new long[] { kind, arg1, arg2, arg3 });
		}
	}

	/**
	 * With silent false, the scene's count for this unit's side drops by one. The queue checks
	 * allow a call from the constructor, before setup has created the queues.
	 */
	private void die(final boolean silent) {
		if (!this.dead) {
			if (!silent) {
				if (this.enemy) {
					BattleScene.getInstance().addLeftUnits(-1);
				} else {
					BattleScene.getInstance().addRightUnits(-1);
				}
			}
			this.dead = true;
			if (this.sprite.actionData.getSequenceCount() > 4) {
				this.setSpriteState((byte) 4);
			}
			if (this.actionQueue != null) {
				this.actionQueue.removeAllElements();
			}
			if (this.pendingQueue != null) {
				this.pendingQueue.removeAllElements();
			}
			this.busy = false;
		}
	}

	/**
	 * Brings a dead unit back at base maximum health and energy, without the equipment bonuses,
	 * and drops any queued actions.
	 */
	public final void revive() {
		if (this.dead) {
			this.ready = true;
			this.dead = false;
			this.lethal = false;
			this.setSpriteState((byte) 0);
			if (this.actionQueue != null) {
				this.actionQueue.removeAllElements();
			}
			if (this.pendingQueue != null) {
				this.pendingQueue.removeAllElements();
			}
			this.busy = false;
			this.stats[3] = this.maxHealth;
			this.stats[4] = this.maxEnergy;
		}
	}

	/**
	 * Ends a stratagem cast. Each target except those whose skill has params[0] equal to 2 gets a
	 * hurt animation queued. The caster then either just drops its reveal when animations are
	 * skipped or slides back. The caster's status overlay and the scene's full-screen effect are
	 * released.
	 */
	public final void finishStratagem() {
		for (int i = 0; i < this.targets.size(); ++i) {
			BattleUnit unit;
			if ((unit = (BattleUnit) this.targets.elementAt(i)).currentSkill.params[0] == 2) {
				continue;
			}
			unit.addAction(5L, 0L, 0L, 0L, true);
		}
		this.setSpriteState((byte) 0);
		if (BattleScene.getInstance().skipAnimations) {
			this.addAction(9L, 0L, 0L, 0L, true);
		} else {
			this.addAction(4L, -1L, 1L, 1L, true);
		}
		// a stratagem without a caster animation (codes[2] == -1) has no statusSprite
		if (this.statusSprite != null) {
			this.statusSprite.reset();
			this.statusSprite = null;
		}
		BattleScene scene;
		if ((scene = BattleScene.getInstance()).popup != null) {
			scene.popup.reset();
			scene.popup = null;
		}
	}

	/**
	 * Returns true once the animation has finished, after resetting hit-frame state and turning
	 * scene flashing off. Otherwise each new frame is handled once: with triggerAction set and hit
	 * boxes present, the skill's effect is applied. The frame's attach count can also switch
	 * flashing on (1) or off (2).
	 */
	private boolean handleSpriteEvent(Animation anim, boolean triggerAction) {
		if (anim.isFinished()) {
			this.lastFrame = -1;
			this.triggered = false;
			BattleScene.getInstance().setFlashing(false);
			return true;
		}
		if (anim.getFrameIndex() != this.lastFrame) {
			this.lastFrame = anim.getFrameIndex();
			if (triggerAction && anim.getBoxCount() != 0) {
				// Type 2 skills use the group leader, set by the caster's kind 2 action, as the
				// attacker in both the hit check and the damage formula.
				if (this.currentSkill.type == 2) {
					Item skill = this.currentSkill;
					BattleUnit attacker = BattleScene.getInstance().groupLeader;
					boolean missed = false;
					// The hit check is skipped for own attackers while flag 23 is set, for skills
					// with params[0] equal to 2 and for immune attackers. A negative result from
					// paramTexts[0], or paramTexts[1] when params[0] is 6, is a miss.
					if (attacker.enemy || !Controller.getInstance().isFlagSet(23)) {
						if (skill.params[0] != 2 && !attacker.immune) {
							int textIndex = 0;
							if (skill.params[0] == 6) {
								textIndex = 1;
							}
							if (this.resolveFormula(attacker, BattleScene.getInstance().paramTexts[textIndex],
									skill) < 0) {
								missed = true;
							}
						}
					}
					if (!missed) {
						this.pendingDamage = this.resolveFormula(attacker,
								BattleScene.getInstance().paramTexts[skill.params[this.singleTarget ? 4 : 5]], skill);
						// The formula result is a positive amount; all effects except 2 turn it
						// into a loss. A result of 25 takes 25 health.
						if (skill.params[0] != 2) {
							this.pendingDamage = -this.pendingDamage;
						}
						this.addHealth(this.pendingDamage);
					}
					if (!missed) {
						this.flushPendingEffects();
					} else {
						// A popup value of 0 is drawn as the miss image.
						this.insertAction(3, 0L, 0L, true);
					}
				} else {
					Item skill = this.currentSkill;
					this.pendingDamage = 0L;
					this.pendingHeal = 0;
					boolean done = false;
					switch (skill.params[0]) {
					case 2: {
						this.pendingHeal = skill.params[1];
						break;
					}
					case 9: {
						// Effect 9 takes away the whole current health: health 80 becomes a change
						// of -80 after the negation below, leaving 0.
						this.pendingDamage = this.stats[3];
						break;
					}
					default: {
						this.pendingDamage = skill.params[1];
						break;
					}
					}
					switch (skill.params[0]) {
					case 2: {
						this.addEnergy(this.pendingHeal);
						done = true;
						break;
					}
					// Effects 0 and 1 add params[1] as given, so its sign decides between damage
					// and healing.
					case 0:
					case 1: {
						this.addHealth(this.pendingDamage);
						done = true;
						break;
					}
					// Effect 5 heals and, if the unit was dead, brings it back. It queues a slide
					// whose direction and length in steps come from comparing the unit's level
					// with its formation level.
					case 5: {
						this.addHealth(this.pendingDamage);
						if (this.dead) {
							this.dead = false;
							this.lethal = false;
							this.ready = true;
							this.pendingQueue.removeAllElements();
							this.actionQueue.removeAllElements();
							if (this.enemy) {
								Formation formation = BattleScene.getInstance().enemyFormation;
								Vector units = BattleScene.getInstance().units;
								// Position of the first enemy unit in the unit list
								int firstEnemy;
								for (firstEnemy = 0; firstEnemy < units.size(); ++firstEnemy) {
									if (((BattleUnit) units.elementAt(firstEnemy)).enemy) {
										break;
									}
								}
								this.addAction(4L,
										(this.level < formation.levels[this.index - firstEnemy]) ? -1L : 1L, Math
												.abs(this.level - formation.levels[this.index - firstEnemy]),
										1L, true);
								BattleScene.getInstance().addLeftUnits(1);
							} else {
								// Own units move to one above their formation level: level 1 with
								// a table value of 2 gives 3, so the slide goes -1 for 2 steps and
								// level becomes 3.
								final short level = (short) (1
										+ BattleScene.getInstance().ownFormation.levels[this.index]);
								this.addAction(4L, (this.level < level) ? -1L : 1L, Math.abs(this.level - level),
										1L, true);
								this.level = (byte) level;
								BattleScene.getInstance().addRightUnits(1);
							}
						}
						done = true;
						break;
					}
					case 6: {
						// Only effect 6 leaves done false, so changing power shows no popup.
						this.power = (short) this.pendingDamage;
						break;
					}
					case 7:
					case 8:
					case 9: {
						this.pendingDamage = -this.pendingDamage;
						this.addHealth(this.pendingDamage);
						done = true;
						break;
					}
					default: {
						done = true;
						break;
					}
					}
					if (done) {
						this.flushPendingEffects();
					}
				}
			}
			switch (anim.getAttachCount()) {
			case 1: {
				BattleScene.getInstance().setFlashing(true);
				break;
			}
			case 2: {
				BattleScene.getInstance().setFlashing(false);
				break;
			}
			}
		}
		return false;
	}

	/**
	 * Per-frame step. Animations advance first, then pending hit frames are applied, then the
	 * current action is advanced by kind. The tick counter is incremented before the dispatch.
	 */
	public final void update() {
		this.advanceSprite();
		if (this.infoVisible) {
			this.targetMarker.advance(true);
		}
		if (this.effectSprite != null) {
			this.effectSprite.advance(true);
		}
		if (this.statusSprite != null) {
			this.statusSprite.advance(true);
		}
		// Targets marked by a stratagem watch their own effect sprite, or the scene's shared
		// full-screen effect when none was given to them.
		if (this.triggered) {
			if (this.effectSprite != null) {
				if (this.handleSpriteEvent(this.effectSprite, true)) {
					this.effectSprite.reset();
					this.effectSprite = null;
				}
			} else {
				this.handleSpriteEvent(BattleScene.getInstance().popup, true);
			}
		}
		// An idle unit with nothing queued falls back to sequence 0.
		if (!this.busy && !this.startNextAction()) {
			this.setSpriteState((byte) 0);
		}
		++this.actionTicks;
		if (this.busy) {
			switch ((int) this.currentAction[0]) {
			// Kind 1 is a melee attack. Tick 1 gathers targets and plays sequence 1 once; each new
			// frame with hit boxes hits the first target. The action ends once the attack sequence
			// has returned to 0 and no target is still busy.
			case 1: {
				Item skill = GameData.getItemInfo((int) this.currentAction[1]);
				boolean b = false;
				if (this.actionTicks == 1) {
					this.collectTargets();
					this.setSpriteState((byte) 1);
					this.sprite.setLoopLimit(1);
				} else {
					if (this.lastFrame != this.sprite.getFrameIndex()) {
						this.lastFrame = this.sprite.getFrameIndex();
						if (this.sprite.getBoxCount() != 0) {
							BattleUnit first = (BattleUnit) this.targets.elementAt(0);
							// resolveFormula runs on the target with this unit as attacker, so \0
							// to \9 read the attacker and \10 to \19 the target. The result is
							// negated and capped at -1: a result of 0 still costs 1 health, and 25
							// costs 25.
							first.pendingDamage = -first.resolveFormula(this,
									BattleScene.getInstance().paramTexts[skill.params[4]], skill);
							if (first.pendingDamage > -1L) {
								first.pendingDamage = -1L;
							}
							if (first.paused) {
								this.pendingDamage = first.pendingDamage;
								first.pendingDamage = 0L;
								first = this;
								this.targets.removeAllElements();
								this.targets.addElement(first);
								this.chained = true;
							}
							first.addHealth(first.pendingDamage);
							// Inserted in reverse, so the number popup runs first, then the hit
							// effect, then the hurt animation.
							first.insertAction(5, 0L, 0L, true);
							first.insertAction(6, skill.codes[0], this.power, true);
							first.insertAction(3, first.pendingDamage, (this.power == 1) ? 0 : 2, true);
						}
					}
					if (this.sprite.isFinished() && this.sprite.getSequenceIndex() == 1) {
						this.setSpriteState((byte) 0);
					} else if (this.sprite.getSequenceIndex() == 0) {
						if (this.chained) {
							b = true;
						} else {
							b = true;
							for (int j = 0; j < this.targets.size(); ++j) {
								BattleUnit unit;
								// Ends only when no target is busy and the attacker is not among
								// its own targets.
								if ((unit = (BattleUnit) this.targets.elementAt(j)).busy || unit == this) {
									b = false;
									break;
								}
							}
							if (b) {
								this.lastFrame = -1;
							}
						}
					}
				}
				if (b) {
					this.startNextAction();
					return;
				}
				break;
			}
			// Kind 2 is a stratagem cast, done entirely on tick 1. arg1 names the skill and arg2
			// the target selector.
			case 2: {
				Item skill = GameData.getItemInfo((int) this.currentAction[1]);
				boolean b = false;
				if (this.actionTicks == 1) {
					// Only own casts draw the skill's energy cost, params[2], from the advisor
					// unit when one exists.
					if (!this.enemy && BattleScene.getInstance().advisor != null) {
						BattleScene.getInstance().advisor.addEnergy(-skill.params[2]);
					}
					this.collectTargets();
					this.setSpriteState((byte) 2);
					if (skill.codes[2] != -1) {
						this.statusSprite = new Animation(Integer.toString(skill.codes[2]), false);
						this.statusSprite.setPosition(this.sprite.getPosX(), this.sprite.getPosY());
					}
					BattleScene scene = BattleScene.getInstance();
					short actionId;
					// With animations skipped and a type-ten item known, that item's first code
					// replaces the skill's animation id.
					if (BattleScene.getInstance().skipAnimations && GameData.itemTypeTenId != -1) {
						actionId = GameData.getItemInfo(GameData.itemTypeTenId).codes[0];
					} else {
						actionId = skill.codes[0];
					}
					Animation overlay;
					// The scene keeps one loaded effect and replaces it only when its path does
					// not end in /action/ followed by the chosen id.
					if ((overlay = BattleScene.getInstance().loadedEffect) == null
							|| !overlay.getPath().endsWith(new StringBuffer().append("/action/").append(actionId)
									.toString())) {
						if (overlay != null) {
							overlay.reset();
						}
						BattleScene.getInstance().loadedEffect = new Animation(Integer.toString(actionId), false);
					}
					// codes[1] 1 plays one full-screen effect at (120, 160); codes[1] 0 gives each
					// target its own effect.
					if (skill.codes[1] == 1) {
						scene.popup = new Animation(Integer.toString(actionId), false);
						scene.popup.setPosition(120, 160);
						scene.popup.setLoopLimit(1);
					}
					for (int j = 0; j < this.targets.size(); ++j) {
						BattleUnit unit;
						if ((unit = (BattleUnit) this.targets.elementAt(j)).dead) {
							continue;
						}
						unit.triggered = true;
						if (skill.codes[1] == 0) {
							unit.showEffect(actionId);
						}
						unit.currentSkill = skill;
						// A non-negative selector names one slot, while -1 and -2 select a whole
						// side.
						unit.singleTarget = (this.currentAction[2] >= 0L);
					}
					// Hit frames on the targets read this as the attacker.
					scene.groupLeader = this;
					b = true;
				}
				if (b) {
					this.startNextAction();
					return;
				}
				break;
			}
			// Kind 3 creates a number popup and ends at once. arg1 is the value and arg2 the font
			// kind.
			case 3: {
				String text = Integer.toString((int) this.currentAction[1]);
				if (this.currentAction[1] > 0L) {
					text = "+".concat(text);
				}
				// Number popup centred above the sprite
				int posX = this.sprite.getPosX()
						- (text.length() * (BattleScene.getInstance().damageFont.frameWidth) >> 1);
				// The popup is centred horizontally: "-25" with 8-pixel glyphs starts 12 pixels
				// left of the sprite, and 30 pixels above it.
				int posY = this.sprite.getPosY() - 30;
				this.popups.addElement(new long[] { posX, posY, this.currentAction[1], 0L, this.currentAction[2] });
				this.startNextAction();
				return;
			}
			case 4: {
				// Kind 4 slides for arg2 times 4 ticks by slideStep times arg1. The direction is
				// mirrored for enemies, so arg1 1 moves an own unit left and an enemy right. With
				// arg2 1, ticks 1 to 4 move and tick 5 starts the next action.
				if (this.actionTicks < (this.currentAction[2] << 2) + 1L) {
					this.sprite.translate(-BattleUnit.slideStep * (this.enemy ? -1 : 1) * (int) this.currentAction[1],
							0);
					this.setSpriteState((byte) 0);
				} else {
					this.startNextAction();
				}
				return;
			}
			// Kind 5 plays hurt sequence 3 once. After it returns to 0, a unit out of health dies
			// and is counted off its side.
			case 5: {
				if (this.actionTicks == 1) {
					this.setSpriteState((byte) 3);
					this.sprite.setLoopLimit(1);
					return;
				}
				if (this.actionTicks <= 1) {
					break;
				}
				if (this.sprite.isFinished() && this.sprite.getSequenceIndex() == 3) {
					this.setSpriteState((byte) 0);
				}
				if (this.sprite.getSequenceIndex() == 0) {
					if (this.stats[3] < 1L) {
						this.die(false);
						this.lethal = true;
						if (this.deathSprite != null) {
							this.deathSprite.setPosition(this.sprite.getPosX(), this.sprite.getPosY());
						}
					}
					this.startNextAction();
					return;
				}
				break;
			}
			// Kind 6 plays the hit effect /action/arg1 once, mirrored for enemies. It starts on
			// tick 2, and its frames are followed without applying skill effects.
			case 6: {
				if (this.actionTicks == 2) {
					this.effectSprite = new Animation("/action/" + this.currentAction[1], this.enemy);
					this.effectSprite
							.setSequenceIndex((this.currentAction[2] == 1L) ? ((byte) 0) : ((byte) 1));
					this.effectSprite.setLoopLimit(1);
					this.lastFrame = -1;
				}
				if (this.effectSprite != null) {
					if (this.effectSprite.isFinished()) {
						this.effectSprite.reset();
						this.effectSprite = null;
						this.startNextAction();
					} else {
						this.handleSpriteEvent(this.effectSprite, false);
					}
					return;
				}
				break;
			}
			// Kind 7 blinks through eight phases of three updates each, toggling visible seven
			// times. It ends visible, with hidden set when arg1 is 0.
			case 7: {
				if (this.actionTicks > BattleUnit.phaseDurations[this.phaseIndex]) {
					this.actionTicks = 0;
					if (this.phaseIndex++ >= BattleUnit.phaseDurations.length - 1) {
						this.visible = true;
						this.hidden = this.currentAction[1] == 0L;
						this.startNextAction();
						return;
					}
					this.visible = !this.visible;
					return;
				}
				break;
			}
			// Kind 9 sets or clears the revealed flag from arg1 and moves straight on.
			case 9: {
				this.revealed = (this.currentAction[1] != 0L);
				this.startNextAction();
				break;
			}
			}
		}
	}

	/**
	 * Writes seven (stat, bonus) int pairs, the four slot shorts and the dirty flag; load must
	 * read them in exactly this order. Stats are narrowed to int.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		for (int i = 0; i < this.stats.length; ++i) {
			stream.writeInt((int) this.stats[i]);
			stream.writeInt(this.bonuses[i]);
		}
		for (int i = 0; i < this.equipSlots.length; ++i) {
			stream.writeShort(this.equipSlots[i]);
		}
		stream.writeBoolean(this.dirty);
	}

	public final void load(DataInputStream stream) throws IOException {
		for (int i = 0; i < this.stats.length; ++i) {
			this.stats[i] = stream.readInt();
			this.bonuses[i] = stream.readInt();
		}
		for (int i = 0; i < this.equipSlots.length; ++i) {
			this.equipSlots[i] = stream.readShort();
		}
		this.dirty = stream.readBoolean();
	}

	/**
	 * Builds an approach-act-return script. Normally it prepends a reveal, slides forward one
	 * step, runs the action with arg1 secondArg and arg2 firstArg, and then either slides back
	 * with a hide (attacks) or just hides. Reverse mode skips the forward slide. On the action
	 * queue the first record starts at once.
	 */
	public final void queueSequence(int kind, int firstArg, int secondArg, boolean toActionQueue, boolean reverse) {
		this.targets.removeAllElements();
		if (!reverse) {
			this.addAction(4L, 1L, 1L, 1L, toActionQueue);
		} else {
			this.insertAction(9, 1L, 0L, toActionQueue);
		}
		this.addAction(kind, secondArg, firstArg, 0L, toActionQueue);
		if (reverse || kind != 1) {
			this.addAction(9L, 0L, 0L, 0L, toActionQueue);
		} else {
			this.addAction(4L, -1L, 1L, 1L, toActionQueue);
		}
		if (toActionQueue) {
			this.startNextAction();
		}
	}

	/**
	 * Clamps health to between 0 and maxHealth plus bonuses[3]; at 110 of 100+20, adding 30 gives
	 * 120. A unit at 0 ignores zero or negative changes but can still be healed.
	 */
	public final void addHealth(long amount) {
		if (this.stats[3] == 0L && amount < 1L) {
			return;
		}
		this.stats[3] += amount;
		if (this.stats[3] <= 0L) {
			this.stats[3] = 0L;
		} else if (this.stats[3] > this.maxHealth + this.bonuses[3]) {
			this.stats[3] = this.maxHealth + this.bonuses[3];
		}
	}

	/**
	 * Clamps energy to between 0 and maxEnergy plus bonuses[4].
	 */
	public final void addEnergy(int amount) {
		this.stats[4] += amount;
		if (this.stats[4] <= 0L) {
			this.stats[4] = 0L;
		} else if (this.stats[4] > this.maxEnergy + this.bonuses[4]) {
			this.stats[4] = this.maxEnergy + this.bonuses[4];
		}
	}

	/**
	 * Turns pending changes into popups at the front of the queue; healing uses font 1. When both
	 * are set, the heal popup runs first.
	 */
	private void flushPendingEffects() {
		if (this.pendingDamage != 0L) {
			this.insertAction(3, this.pendingDamage, 0L, true);
			this.pendingDamage = 0L;
		}
		if (this.pendingHeal != 0) {
			this.insertAction(3, this.pendingHeal, 1L, true);
			this.pendingHeal = 0;
		}
	}

	/**
	 * Picks units living or dead according to arg3 (nonzero selects the dead, for revival). A
	 * selector of -1 takes all own units, -2 all enemies, and anything else the unit with that
	 * index.
	 */
	private void collectTargets() {
		Vector units = BattleScene.getInstance().units;
		for (int i = 0; i < units.size(); ++i) {
			BattleUnit unit;
			if ((unit = (BattleUnit) units.elementAt(i)).dead != (this.currentAction[3] != 0L)) {
				continue;
			}
			if (this.currentAction[2] == -1L && !unit.enemy) {
				this.targets.addElement(unit);
			} else if (this.currentAction[2] == -2L && unit.enemy) {
				this.targets.addElement(unit);
			} else {
				if (this.currentAction[2] != unit.index) {
					continue;
				}
				this.targets.addElement(unit);
			}
		}
		// If a specific slot gave nothing, for example because it no longer matches the living or
		// dead requirement, a random unit from that slot's side is picked instead.
		if (this.currentAction[2] > -1L && this.targets.size() == 0) {
			for (int i = 0; i < units.size(); ++i) {
				BattleUnit unit;
				if ((unit = (BattleUnit) units.elementAt(i)).index == this.currentAction[2]) {
					this.targets.addElement(
							units.elementAt(BattleScene.getInstance().pickRandomUnitId(unit.enemy)));
					return;
				}
			}
		}
	}

	/**
	 * Replaces any running effect with a one-shot animation at the unit's position.
	 */
	public final void showEffect(int actionId) {
		if (this.effectSprite != null) {
			this.effectSprite.reset();
		}
		this.effectSprite = new Animation(Integer.toString(actionId), false);
		this.effectSprite.setPosition(this.sprite.getPosX(), this.sprite.getPosY());
		this.effectSprite.setLoopLimit(1);
	}

	public final int getAttack() {
		return (int) (this.stats[2] + this.bonuses[2]);
	}

	// Replaces "\N" tokens with values (0-9 from the given unit, 10-19 from this unit) and evaluates the result.
	private int resolveFormula(BattleUnit unit, String text, Item skill) {
		// Splits the formula on spaces. Tokens without a leading backslash, or with unknown ids,
		// are left as they are; tokenId stays -1 for them and matches no case.
		Vector tokens = new Vector();
		UiHelper.tokenize(text, " ", tokens);
		for (int i = 0; i < tokens.size(); ++i) {
			String token = (String) tokens.elementAt(i);
			int tokenId = -1;
			if (token.charAt(0) == '\\') {
				tokenId = Integer.parseInt(token.substring(1, token.length()));
			}
			switch (tokenId) {
			case 0: {
				tokens.setElementAt(
						Integer.toString((int) unit.stats[0] + unit.bonuses[0]),
						i);
				break;
			}
			case 1: {
				tokens.setElementAt(
						Integer.toString((int) unit.stats[1] + unit.bonuses[1]),
						i);
				break;
			}
			case 2: {
				tokens.setElementAt(
						Integer.toString((int) unit.stats[2] + unit.bonuses[2]),
						i);
				break;
			}
			case 3: {
				tokens.setElementAt(Long.toString(unit.stats[3]), i);
				break;
			}
			case 4: {
				// \4 and \5 fall back to 1 when the base stat is not positive, and \15 when stat
				// plus bonus is not positive; \14 has no such fallback.
				if (unit.stats[5] > 0L) {
					tokens.setElementAt(
							Integer.toString((int) unit.stats[5] + unit.bonuses[5]),
							i);
					break;
				}
				tokens.setElementAt("1", i);
				break;
			}
			case 5: {
				if (unit.stats[6] > 0L) {
					tokens.setElementAt(
							Integer.toString((int) unit.stats[6] + unit.bonuses[6]),
							i);
					break;
				}
				tokens.setElementAt("1", i);
				break;
			}
			case 6: {
				short stepValue;
				if (unit.enemy) {
					stepValue = unit.template.tileIndices[0];
				} else {
					stepValue = GameEngine.getInstance().armyLevel;
				}
				tokens.setElementAt(Integer.toString(stepValue), i);
				break;
			}
			case 7: {
				tokens.setElementAt(Integer.toString(unit.power), i);
				break;
			}
			case 8: {
				int cardLimit;
				if (unit.enemy) {
					cardLimit = BattleScene.getInstance().enemyFormation.height;
				} else {
					cardLimit = BattleScene.getInstance().ownFormation.height;
				}
				tokens.setElementAt(Integer.toString(cardLimit), i);
				break;
			}
			case 9: {
				int rowCount;
				if (unit.enemy) {
					rowCount = BattleScene.getInstance().enemyFormation.kind;
				} else {
					rowCount = BattleScene.getInstance().ownFormation.kind;
				}
				tokens.setElementAt(Integer.toString(rowCount), i);
				break;
			}
			case 10: {
				tokens.setElementAt(
						Integer.toString((int) this.stats[0] + this.bonuses[0]),
						i);
				break;
			}
			case 11: {
				tokens.setElementAt(
						Integer.toString((int) this.stats[1] + this.bonuses[1]),
						i);
				break;
			}
			case 12: {
				tokens.setElementAt(
						Integer.toString((int) this.stats[2] + this.bonuses[2]),
						i);
				break;
			}
			case 13: {
				tokens.setElementAt(Long.toString(this.stats[3]), i);
				break;
			}
			case 14: {
				tokens.setElementAt(
						Integer.toString((int) this.stats[5] + this.bonuses[5]),
						i);
				break;
			}
			case 15: {
				if (this.stats[6] + this.bonuses[6] > 0L) {
					tokens.setElementAt(
							Integer.toString((int) this.stats[6] + this.bonuses[6]),
							i);
					break;
				}
				tokens.setElementAt(Integer.toString(1), i);
				break;
			}
			case 16: {
				short stepValue;
				if (this.enemy) {
					stepValue = this.template.tileIndices[0];
				} else {
					stepValue = GameEngine.getInstance().armyLevel;
				}
				tokens.setElementAt(Integer.toString(stepValue), i);
				break;
			}
			case 17: {
				tokens.setElementAt(Integer.toString(this.power), i);
				break;
			}
			case 18: {
				int cardLimit;
				if (this.enemy) {
					cardLimit = BattleScene.getInstance().enemyFormation.height;
				} else {
					cardLimit = BattleScene.getInstance().ownFormation.height;
				}
				tokens.setElementAt(Integer.toString(cardLimit), i);
				break;
			}
			case 19: {
				int rowCount;
				if (this.enemy) {
					rowCount = BattleScene.getInstance().enemyFormation.kind;
				} else {
					rowCount = BattleScene.getInstance().ownFormation.kind;
				}
				tokens.setElementAt(Integer.toString(rowCount), i);
				break;
			}
			case 20: {
				// \20 becomes a fresh random number each time the formula is evaluated.
				tokens.setElementAt(Integer.toString(Math.abs(UiHelper.random.nextInt())), i);
				break;
			}
			case 21: {
				tokens.setElementAt(Integer.toString(skill.params[1]), i);
				break;
			}
			case 22: {
				tokens.setElementAt(Integer.toString(skill.params[6]), i);
				break;
			}
			}
		}
		// With \2 at 40 and \11 at 15, "\2 - \11" reaches the evaluator as "40 - 15".
		return UiHelper.evaluateExpression(tokens);
	}

	/**
	 * Empties every occupied slot through setEquipped, so each item's bonuses are removed and its
	 * reserved count lowered.
	 */
	public final void unequipAll() {
		for (int i = 0; i < this.equipSlots.length; ++i) {
			if (this.equipSlots[i] != -1) {
				this.setEquipped(GameData.getOwnedItem(this.equipSlots[i]), false);
			}
		}
	}
}
