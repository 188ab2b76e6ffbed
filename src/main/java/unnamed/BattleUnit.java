package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit {

	public SpriteDef template;
	public short typeId;

	private Animation sprite;

	private ComposedSprite groupSprite;

	private boolean usesGroup;

	public Vector actionQueue, pendingQueue;

	public boolean player;

	private boolean visible;

	private boolean chained;

	public Vector targets;

	public long[] stats = new long[7];

	private int actionTicks;

	public boolean ready;

	// Action record: {kind, arg1, arg2, arg3}
	private long[] currentAction;

	private Image barBack;

	private Image barFront;

	private Animation hpBar;

	private short lastState = -1;

	public boolean busy;

	public boolean dirty = false;

	public int[] frameData;
	public int[] frameExtra;

	public short index;

	public long maxHealth;

	public int maxEnergy;

	private static byte[] stepOffsets = { 0, 1, 2, 3, 4, 5, 6, 0, 0, -1 };

	public Vector popups;

	public boolean dead, immune, infoVisible, selected, triggered;

	private static byte[] phaseDurations = { 2, 2, 2, 2, 2, 2, 2, 2 };

	public boolean paused;

	public Item currentSkill;

	private boolean facingLeft;

	private short power;

	private boolean hidden;

	private boolean revealed;

	private long pendingDamage;

	private int pendingHeal;

	private Animation deathSprite;

	private Animation effectSprite, statusSprite;

	public byte level;

	private int phaseIndex;

	public boolean lethal;

	public int[] bonuses = new int[7];

	public static byte slideStep;

	public short[] cardSlots;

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

		this.barFront = GameData.acquireImage("/system/51").frames[0];
		this.hpBar = new Animation("4", false);
		this.barBack = GameData.acquireImage("/system/33").frames[0];
		if (this.player) {
			this.hpBar.setSequenceIndex(0);
			this.createSprite(7, 8, 9);
		} else {
			this.hpBar.setSequenceIndex(1);
		}
		this.hpBar.setLoopLimit(-1);
		if (this.player) {
			this.lastState = -1;
		}
		this.popups = new Vector();

		if (((Animation) this.sprite).actionData.getSequenceCount() < 5) {
			this.deathSprite = new Animation("666", this.player);
		}
	}

	public final void release() {
		GameData.releaseImage("/system/51");
		this.barFront = null;
		GameData.releaseImage("/system/33");
		this.barBack = null;
		if (this.player) {
			this.disposeSprite();
		}
		this.hpBar.reset();
		this.hpBar = null;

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

	public final int getDamageRatio() {
		if (this.player) {
			return (this.getAttack() * BattleScene.getInstance().rightFormation.position) / 100;
		}
		return (this.getAttack() * BattleScene.getInstance().leftFormation.position) / 100;
	}

	public final void setPower(int power) {
		this.power = (short) power;
	}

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
		this.sprite = ((SpritePart) this.groupSprite.current).sprite;
	}

	public final void setInfoVisible(boolean infoVisible) {
		this.hpBar.resetFrame();
		this.infoVisible = infoVisible;
	}

	public final void resetSprite() {
		if (this.usesGroup) {
			this.groupSprite.updateAll();
			return;
		}
		this.sprite.advance(true);
	}

	public final void updateAnimation() {
		Animation sprite;
		if (this.usesGroup) {
			ComposedSprite group = this.groupSprite;
			for (int i = 0; i < ((ComposedSprite) group).parts.size(); ++i) {
				((SpritePart) ((ComposedSprite) group).parts.elementAt(i)).sprite.toggleMirror();
			}
			return;
		}
		sprite = this.sprite;
		sprite.toggleMirror();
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
			((ComposedSprite) this.groupSprite).release();
			this.groupSprite = null;
			return;
		}
		((Animation) this.sprite).reset();
		this.sprite = null;
	}

	public final String getName() {
		return this.template.name;
	}

	public final boolean isDefeated() {
		return this.dead;
	}

	public final boolean isPlayer() {
		return this.player;
	}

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
			this.frameData = values[1];
			this.frameExtra = values[2];
			return;
		}
		values[0][3] = (int) this.maxHealth;
		values[0][4] = this.maxEnergy;
		values[0][5] = (int) this.stats[3];
		values[0][6] = (int) this.stats[4];
		values[0][0] = (int) this.stats[0];
		values[0][1] = (int) this.stats[1];
		values[0][2] = (int) this.stats[2];
		values[1] = this.frameData;
		values[2] = this.frameExtra;
	}

	public BattleUnit(int typeId, boolean player) {
		this.typeId = (short) typeId;
		this.template = GameData.getProperty(this.typeId);
		this.cardSlots = new short[] { -1, -1, -1, -1 };
		this.player = player;
		if (!this.player) {
			this.loadStats(true);
		} else {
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
		if (!this.player) {
			this.createSprite(9, 10, 11);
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

	public final void applySkill(Item skill, boolean equip) {
		if (skill == null) {
			return;
		}
		int sign = -1;
		if (equip) {
			sign = 1;
			if (this.cardSlots[skill.texts[0]] >= 0) {
				this.applySkill(GameData.getItemInfo(this.cardSlots[skill.texts[0]]), false);
			}
		}
		skill.minValue += sign;
		if (!equip) {
			sign = -1;
			this.cardSlots[skill.texts[0]] = -1;
		} else {
			sign = 1;
			this.cardSlots[skill.texts[0]] = (short) skill.id;
		}
		for (int i = 5; i < skill.texts.length; i += 2) {
			switch (skill.texts[i]) {
			case 0: {
				this.bonuses[3] += skill.texts[i + 1] * sign;
				break;
			}
			case 1: {
				this.bonuses[5] += skill.texts[i + 1] * sign;
				break;
			}
			case 2: {
				this.bonuses[6] += skill.texts[i + 1] * sign;
				break;
			}
			case 3: {
				this.bonuses[1] += skill.texts[i + 1] * sign;
				break;
			}
			case 4: {
				this.bonuses[2] += skill.texts[i + 1] * sign;
				break;
			}
			default: {
				continue;
			}
			}
		}
		this.addHealth(0L);
	}

	public final void paintHealthBar(Graphics graphics) {
		short barX = 0;
		if (!this.player) {
			barX = (short) (240 - this.barBack.getWidth());
		}
		graphics.setColor(5884777);
		if (!this.player) {
			short barWidth = (short) (this.stats[3] * this.barBack.getWidth() / this.maxHealth);
			graphics.setClip(barX + this.barBack.getWidth() - barWidth,
					this.sprite.getPosY() - this.barBack.getHeight(), barWidth, this.barBack.getHeight());
		} else {
			short barWidth = (short) (this.stats[3] * this.barBack.getWidth() / this.maxHealth);
			graphics.setClip(barX, this.sprite.getPosY() - this.barBack.getHeight(), barX + barWidth,
					this.barBack.getHeight());
		}
		graphics.drawImage(this.barBack, barX, this.sprite.getPosY() - this.barBack.getHeight(), 20);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.barFront, barX, this.sprite.getPosY() - this.barBack.getHeight(), 36);
		graphics.setColor(16777215);
		graphics.drawRect(barX, this.sprite.getPosY() - this.barBack.getHeight(), this.barBack.getWidth(),
				this.barBack.getHeight());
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

	public final void paintPopups(Graphics graphics) {
		if (this.popups.size() != 0) {
			for (int i = 0; i < this.popups.size();) {
				long[] popup;
				if ((popup = (long[]) this.popups.elementAt(i))[2] == 0L) {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(BattleScene.getInstance().scrollImage, (int) popup[0], (int) popup[1], 17);
				} else {
					String text = Integer.toString((int) popup[2]);
					if (popup[2] > 0L) {
						text = "+".concat(String.valueOf(String.valueOf((Object) text)));
					}
					AnimatedSprite font = null;
					switch ((int) popup[4]) {
					case 0: {
						font = BattleScene.getInstance().cursorSprite;
						break;
					}
					case 1: {
						font = BattleScene.getInstance().markerSprite;
						break;
					}
					case 2: {
						font = BattleScene.getInstance().bannerSprite;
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
					if (!this.player) {
						sign = -1;
					}
					popup[0] += (long) (BattleUnit.stepOffsets[(int) popup[3]] * sign);
				} else {
					this.popups.removeElementAt(i);
				}
			}
		}
		if (this.infoVisible) {
			this.hpBar.drawFrame(graphics, this.sprite.getPosX(), this.sprite.getPosY());
			if (BattleScene.getInstance().awaitingTarget) {
				int y = this.sprite.getPosY() + this.hpBar.getFrameValue(0)
						- (BattleScene.getInstance().panelHeight >> 1);
				int x;
				if (this.player) {
					if ((x = this.sprite.getPosX() + this.hpBar.getOffset(0)) + BattleScene.getInstance().panelY > 240) {
						x = 240 - BattleScene.getInstance().panelY;
					}
				} else if ((x = this.sprite.getPosX() + this.hpBar.getOffset(0)
						- BattleScene.getInstance().panelY) < 0) {
					x = 0;
				}
				UiHelper.drawPanel(graphics, 2, x, y, BattleScene.getInstance().panelY,
						BattleScene.getInstance().panelHeight);
				graphics.setColor(16777215);
				graphics.drawString(this.template.name, x += 8, y += 8, 20);
				y += 18;
				UiHelper.drawProgressBar(graphics, BattleScene.getInstance().statusBar, x, y, 0, this.stats[3],
						this.maxHealth, BattleScene.getInstance().panelY - 16, BattleScene.getInstance().flagImage,
						BattleScene.getInstance().cancelImage, this.player ? (byte) 2 : 0);
			}
		}
	}

	private boolean startNextAction() {
		if ((this.actionQueue.size() == 0 ? 1 : 0) != 0) {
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

	public final void setSpriteState(byte state) {
		if (this.usesGroup) {
			if (state != ((ComposedSprite) this.groupSprite).current.sprite.getSequenceIndex()) {
				this.groupSprite.setState(state);
			}
		} else if (state != this.sprite.getSequenceIndex()) {
			((Animation) this.sprite).setSequenceIndex(state);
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

	private void insertAction(int kind, long arg1, long arg2, boolean toActionQueue) {
		if (toActionQueue) {
			this.actionQueue.insertElementAt(new long[] { kind, arg1, arg2, 0L }, 0);
		} else {
			this.pendingQueue.insertElementAt(new long[] { kind, arg1, arg2, 0L }, 0);
		}
	}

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

	private void die(final boolean silent) {
		if (!this.dead) {
			if (!silent) {
				if (this.player) {
					BattleScene.getInstance().addLeftUnits(-1);
				} else {
					BattleScene.getInstance().addRightUnits(-1);
				}
			}
			this.dead = true;
			if (((Animation) this.sprite).actionData.getSequenceCount() > 4) {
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

	public final void finishBattle() {
		for (int i = 0; i < this.targets.size(); ++i) {
			BattleUnit unit;
			if ((unit = (BattleUnit) this.targets.elementAt(i)).currentSkill.texts[0] == 2) {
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

	private boolean handleSpriteEvent(Animation anim, boolean triggerAction) {
		if (anim.isFinished()) {
			this.lastState = -1;
			this.triggered = false;
			BattleScene.getInstance().setFlashing(false);
			return true;
		}
		if (anim.getFrameIndex() != this.lastState) {
			this.lastState = anim.getFrameIndex();
			if (triggerAction && anim.getBoxCount() != 0) {
				if (this.currentSkill.type == 2) {
					BattleUnit leader = BattleScene.getInstance().groupLeader;
					Item skill = this.currentSkill;
					BattleUnit attacker = leader;
					BattleUnit defender = this;
					boolean missed = false;
					if (attacker.player || !Controller.getInstance().isFlagSet(23)) {
						if (skill.texts[0] != 2 && !attacker.immune) {
							int textIndex = 0;
							if (skill.texts[0] == 6) {
								textIndex = 1;
							}
							if (defender
									.resolveFormula(attacker, BattleScene.getInstance().paramTexts[textIndex],
											skill) < 0) {
								missed = true;
							}
						}
					}
					if (!missed) {
						this.pendingDamage = defender.resolveFormula(attacker,
								BattleScene.getInstance().paramTexts[skill.texts[this.facingLeft ? 4 : 5]], skill);
						if (skill.texts[0] != 2) {
							this.pendingDamage = -this.pendingDamage;
						}
						this.addHealth(this.pendingDamage);
					}
					if (!missed) {
						this.flushPendingEffects();
					} else {
						this.insertAction(3, 0L, 0L, true);
					}
				} else {
					Item skill = this.currentSkill;
					BattleUnit self = this;
					self.pendingDamage = 0L;
					self.pendingHeal = 0;
					boolean done = false;
					switch (skill.texts[0]) {
					case 2: {
						self.pendingHeal = skill.texts[1];
						break;
					}
					case 9: {
						self.pendingDamage = self.stats[3];
						break;
					}
					default: {
						self.pendingDamage = skill.texts[1];
						break;
					}
					}
					switch (skill.texts[0]) {
					case 2: {
						this.addEnergy(this.pendingHeal);
						done = true;
						break;
					}
					case 0:
					case 1: {
						this.addHealth(this.pendingDamage);
						done = true;
						break;
					}
					case 5: {
						this.addHealth(this.pendingDamage);
						final BattleUnit unit = this;
						if (unit.dead) {
							unit.dead = false;
							unit.lethal = false;
							unit.ready = true;
							unit.pendingQueue.removeAllElements();
							unit.actionQueue.removeAllElements();
							if (unit.player) {
								Formation formation = BattleScene.getInstance().rightFormation;
								Vector units = BattleScene.getInstance().units;
								// Position of the first player unit in the unit list
								int firstPlayer;
								for (firstPlayer = 0; firstPlayer < units.size(); ++firstPlayer) {
									if (((BattleUnit) units.elementAt(firstPlayer)).player) {
										break;
									}
								}
								unit.addAction(4L,
										(unit.level < formation.scratch[unit.index - firstPlayer]) ? -1L : 1L, Math
												.abs(unit.level - formation.scratch[unit.index - firstPlayer]),
										1L, true);
								BattleScene.getInstance().addLeftUnits(1);
							} else {
								final short level = (short) (1
										+ BattleScene.getInstance().leftFormation.scratch[unit.index]);
								unit.addAction(4L, (unit.level < level) ? -1L : 1L, Math.abs(unit.level - level),
										1L, true);
								unit.level = (byte) level;
								BattleScene.getInstance().addRightUnits(1);
							}
						}
						done = true;
						break;
					}
					case 6: {
						self.power = (short) self.pendingDamage;
						break;
					}
					case 7:
					case 8:
					case 9: {
						self.pendingDamage = -self.pendingDamage;
						self.addHealth(self.pendingDamage);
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

	public final void update() {
		this.resetSprite();
		if (this.infoVisible) {
			this.hpBar.advance(true);
		}
		if (this.effectSprite != null) {
			this.effectSprite.advance(true);
		}
		if (this.statusSprite != null) {
			this.statusSprite.advance(true);
		}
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
		if (!this.busy && !this.startNextAction()) {
			this.setSpriteState((byte) 0);
		}
		++this.actionTicks;
		if (this.busy) {
			switch ((int) this.currentAction[0]) {
			case 1: {
				Item skill = GameData.getItemInfo((int) this.currentAction[1]);
				BattleUnit self = this;
				boolean b = false;
				if (self.actionTicks == 1) {
					self.collectTargets();
					self.setSpriteState((byte) 1);
					self.sprite.setLoopLimit(1);
				} else {
					if (self.lastState != self.sprite.getFrameIndex()) {
						self.lastState = self.sprite.getFrameIndex();
						if (self.sprite.getBoxCount() != 0) {
							BattleUnit first;
							BattleUnit target = first = (BattleUnit) self.targets.elementAt(0);
							BattleUnit attacker = self;
							BattleUnit defender = target;
							defender.pendingDamage = -defender.resolveFormula(attacker,
									BattleScene.getInstance().paramTexts[skill.texts[4]], skill);
							if (defender.pendingDamage > -1L) {
								defender.pendingDamage = -1L;
							}
							if (first.paused) {
								self.pendingDamage = first.pendingDamage;
								first.pendingDamage = 0L;
								first = self;
								self.targets.removeAllElements();
								self.targets.addElement(first);
								self.chained = true;
							}
							first.addHealth(first.pendingDamage);
							first.insertAction(5, 0L, 0L, true);
							first.insertAction(6, skill.codes[0], self.power, true);
							first.insertAction(3, first.pendingDamage, (self.power == 1) ? 0 : 2, true);
						}
					}
					if (self.sprite.isFinished() && self.sprite.getSequenceIndex() == 1) {
						self.setSpriteState((byte) 0);
					} else if (self.sprite.getSequenceIndex() == 0) {
						if (self.chained) {
							b = true;
						} else {
							b = true;
							for (int j = 0; j < self.targets.size(); ++j) {
								BattleUnit unit;
								if ((unit = (BattleUnit) self.targets.elementAt(j)).busy || unit == self) {
									b = false;
									break;
								}
							}
							if (b) {
								self.lastState = -1;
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
			case 2: {
				Item skill = GameData.getItemInfo((int) this.currentAction[1]);
				BattleUnit self = this;
				boolean b = false;
				if (self.actionTicks == 1) {
					if (!self.player && BattleScene.getInstance().targetUnit != null) {
						BattleScene.getInstance().targetUnit.addEnergy(-skill.texts[2]);
					}
					self.collectTargets();
					self.setSpriteState((byte) 2);
					if (skill.codes[2] != -1) {
						self.statusSprite = new Animation(Integer.toString(skill.codes[2]), false);
						self.statusSprite.setPosition(self.sprite.getPosX(), self.sprite.getPosY());
					}
					BattleScene scene = BattleScene.getInstance();
					short actionId;
					if (BattleScene.getInstance().skipAnimations && GameData.itemTypeTenId != -1) {
						actionId = GameData.getItemInfo(GameData.itemTypeTenId).codes[0];
					} else {
						actionId = skill.codes[0];
					}
					Animation overlay;
					if ((overlay = BattleScene.getInstance().overlayText) == null
							|| !overlay.getPath().endsWith(new StringBuffer().append("/action/").append(actionId)
									.toString())) {
						if (overlay != null) {
							overlay.reset();
						}
						BattleScene.getInstance().overlayText = new Animation(Integer.toString(actionId), false);
					}
					if (skill.codes[1] == 1) {
						scene.popup = new Animation(Integer.toString(actionId), false);
						scene.popup.setPosition(120, 160);
						scene.popup.setLoopLimit(1);
					}
					for (int j = 0; j < self.targets.size(); ++j) {
						BattleUnit unit;
						if ((unit = (BattleUnit) self.targets.elementAt(j)).dead) {
							continue;
						}
						unit.triggered = true;
						if (skill.codes[1] == 0) {
							unit.showValuePopup(actionId);
						}
						unit.currentSkill = skill;
						unit.facingLeft = (self.currentAction[2] >= 0L);
					}
					scene.groupLeader = self;
					b = true;
				}
				if (b) {
					this.startNextAction();
					return;
				}
				break;
			}
			case 3: {
				String text = Integer.toString((int) this.currentAction[1]);
				if (this.currentAction[1] > 0L) {
					text = "+".concat(String.valueOf(String.valueOf((Object) text)));
				}
				// Number popup centred above the sprite
				int posX = this.sprite.getPosX()
						- (text.length() * (BattleScene.getInstance().cursorSprite.frameWidth) >> 1);
				int posY = this.sprite.getPosY() - 30;
				this.popups.addElement(new long[] { posX, posY, this.currentAction[1], 0L, this.currentAction[2] });
				this.startNextAction();
				return;
			}
			case 4: {
				if (this.actionTicks < (this.currentAction[2] << 2) + 1L) {
					this.sprite.translate(-BattleUnit.slideStep * (this.player ? -1 : 1) * (int) this.currentAction[1],
							0);
					this.setSpriteState((byte) 0);
				} else {
					this.startNextAction();
				}
				return;
			}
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
			case 6: {
				if (this.actionTicks == 2) {
					this.effectSprite = new Animation("/action/" + this.currentAction[1], this.player);
					this.effectSprite
							.setSequenceIndex((this.currentAction[2] == 1L) ? ((byte) 0) : ((byte) 1));
					this.effectSprite.setLoopLimit(1);
					this.lastState = -1;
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
			case 9: {
				this.revealed = (this.currentAction[1] != 0L);
				this.startNextAction();
				break;
			}
			}
		}
	}

	public final void save(DataOutputStream stream) throws IOException {
		for (int i = 0; i < this.stats.length; ++i) {
			stream.writeInt((int) this.stats[i]);
			stream.writeInt(this.bonuses[i]);
		}
		for (int i = 0; i < this.cardSlots.length; ++i) {
			stream.writeShort(this.cardSlots[i]);
		}
		stream.writeBoolean(this.dirty);
	}

	public final void load(DataInputStream stream) throws IOException {
		for (int i = 0; i < this.stats.length; ++i) {
			this.stats[i] = stream.readInt();
			this.bonuses[i] = stream.readInt();
		}
		for (int i = 0; i < this.cardSlots.length; ++i) {
			this.cardSlots[i] = stream.readShort();
		}
		this.dirty = stream.readBoolean();
	}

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

	public final void addEnergy(int amount) {
		this.stats[4] += (long) amount;
		if (this.stats[4] <= 0L) {
			this.stats[4] = 0L;
		} else if (this.stats[4] > this.maxEnergy + this.bonuses[4]) {
			this.stats[4] = this.maxEnergy + this.bonuses[4];
		}
	}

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

	private void collectTargets() {
		Vector units = BattleScene.getInstance().units;
		for (int i = 0; i < units.size(); ++i) {
			BattleUnit unit;
			if ((unit = (BattleUnit) units.elementAt(i)).dead != (this.currentAction[3] != 0L)) {
				continue;
			}
			if (this.currentAction[2] == -1L && !unit.player) {
				this.targets.addElement(unit);
			} else if (this.currentAction[2] == -2L && unit.player) {
				this.targets.addElement(unit);
			} else {
				if (this.currentAction[2] != unit.index) {
					continue;
				}
				this.targets.addElement(unit);
			}
		}
		if (this.currentAction[2] > -1L && this.targets.size() == 0) {
			for (int i = 0; i < units.size(); ++i) {
				BattleUnit unit;
				if ((unit = (BattleUnit) units.elementAt(i)).index == this.currentAction[2]) {
					this.targets.addElement(
							units.elementAt(BattleScene.getInstance().pickRandomUnitId(unit.player)));
					return;
				}
			}
		}
	}

	public final void showValuePopup(int value) {
		if (this.effectSprite != null) {
			this.effectSprite.reset();
		}
		this.effectSprite = new Animation(Integer.toString(value), false);
		this.effectSprite.setPosition(this.sprite.getPosX(), this.sprite.getPosY());
		this.effectSprite.setLoopLimit(1);
	}

	public final int getAttack() {
		return (int) (this.stats[2] + this.bonuses[2]);
	}

	// Replaces "\N" tokens with values (0-9 from the given unit, 10-19 from this unit) and evaluates the result.
	private int resolveFormula(BattleUnit unit, String text, Item skill) {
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
				if (unit.player) {
					stepValue = unit.template.tileIndices[0];
				} else {
					stepValue = GameEngine.getInstance().stepBase;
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
				if (unit.player) {
					cardLimit = BattleScene.getInstance().rightFormation.height;
				} else {
					cardLimit = BattleScene.getInstance().leftFormation.height;
				}
				tokens.setElementAt(Integer.toString(cardLimit), i);
				break;
			}
			case 9: {
				int rowCount;
				if (unit.player) {
					rowCount = BattleScene.getInstance().rightFormation.kind;
				} else {
					rowCount = BattleScene.getInstance().leftFormation.kind;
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
				if (this.player) {
					stepValue = this.template.tileIndices[0];
				} else {
					stepValue = GameEngine.getInstance().stepBase;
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
				if (this.player) {
					cardLimit = BattleScene.getInstance().rightFormation.height;
				} else {
					cardLimit = BattleScene.getInstance().leftFormation.height;
				}
				tokens.setElementAt(Integer.toString(cardLimit), i);
				break;
			}
			case 19: {
				int rowCount;
				if (this.player) {
					rowCount = BattleScene.getInstance().rightFormation.kind;
				} else {
					rowCount = BattleScene.getInstance().leftFormation.kind;
				}
				tokens.setElementAt(Integer.toString(rowCount), i);
				break;
			}
			case 20: {
				tokens.setElementAt(Integer.toString(Math.abs(UiHelper.random.nextInt())), i);
				break;
			}
			case 21: {
				tokens.setElementAt(Integer.toString(skill.texts[1]), i);
				break;
			}
			case 22: {
				tokens.setElementAt(Integer.toString(skill.texts[6]), i);
				break;
			}
			}
		}
		return UiHelper.evaluateExpression(tokens);
	}

	public final void reapplySkills() {
		for (int i = 0; i < this.cardSlots.length; ++i) {
			if (this.cardSlots[i] != -1) {
				this.applySkill(GameData.getActiveStatus(this.cardSlots[i]), false);
			}
		}
	}
}
