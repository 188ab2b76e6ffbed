/*
 * Keeps the screens for numbered scenes and sends update and paint only to the one chosen by
 * sceneId. switchScene first tears down or resets the outgoing screen, then builds or refreshes
 * the incoming one and flags the engine to repaint. After each update, the current screen's finish
 * flag is checked: in hub mode (started on scene 0) a finished screen returns to the title scene,
 * otherwise sceneDone is set. reset calls reset on each non-null screen it checks and clears that
 * field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneController extends Sprite {
	byte sceneId;
	public MessageDialogScreen dialogScreen;
	private TitleScene titleScene;
	private AppointScreen appointScreen;
	private TaskScreen taskScreen;
	private ArmyScene armyScene;
	HeroPanel heroPanel;
	private EquipScreen equipScreen;
	private SkillScene skillScene;
	ItemUseScene itemUseScene;
	/**
	 * Set by update when a screen finishes outside hub mode; this class never clears it.
	 */
	boolean sceneDone;
	InfoPanel infoPanel;
	ButtonPanel buttonPanel;
	public TeamFormationScreen teamFormationScreen;
	String[] weaponNames;
	String[] godNames;
	/**
	 * True only when the controller was built with scene 0.
	 */
	private boolean hubMode;
	private RewardScreen rewardScreen;
	public int selectedIndex = -1;

	public final void reset() {
		if (this.appointScreen != null) {
			this.appointScreen.reset();
			this.appointScreen = null;
		}

		if (this.titleScene != null) {
			this.titleScene.reset();
			this.titleScene = null;
		}

		if (this.dialogScreen != null) {
			this.dialogScreen.reset();
			this.dialogScreen = null;
		}

		if (this.heroPanel != null) {
			this.heroPanel.reset();
			this.heroPanel = null;
		}

		if (this.infoPanel != null) {
			this.infoPanel.reset();
			this.infoPanel = null;
		}

		if (this.buttonPanel != null) {
			this.buttonPanel.reset();
			this.buttonPanel = null;
		}

		if (this.itemUseScene != null) {
			this.itemUseScene.reset();
			this.itemUseScene = null;
		}

		if (this.skillScene != null) {
			this.skillScene.reset();
			this.skillScene = null;
		}

		if (this.teamFormationScreen != null) {
			this.teamFormationScreen.reset();
			this.teamFormationScreen = null;
		}

		if (this.taskScreen != null) {
			this.taskScreen.reset();
			this.taskScreen = null;
		}

		if (this.rewardScreen != null) {
			this.rewardScreen.reset();
			this.rewardScreen = null;
		}

	}

	/**
	 * sceneId is still 0 at the first switchScene call, so its teardown step matches no case and
	 * nothing is released.
	 */
	public SceneController(byte initialScene) {
		if (initialScene == 0) {
			this.hubMode = true;
		}

		this.weaponNames = new String[] { "剑", "刀", "枪" };
		this.godNames = new String[] { "刀神", "枪神", "谪仙", "五虎", "天赐", "鬼泣" };
		this.switchScene(initialScene);
	}

	final void switchScene(byte newScene) {
		// Teardown of the outgoing scene: 2, 4 and 5 are reset and dropped; 6 only commits its
		// list selection and keeps the screen; 7 commits its selection and drops its field; 0, 1,
		// 3, 8 and 9 are left alone.
		switch (this.sceneId) {
		case 2:
			this.appointScreen.reset();
			this.appointScreen = null;
			break;
		case 4:
			this.armyScene.reset();
			this.armyScene = null;
			break;
		case 5:
			this.equipScreen.reset();
			this.equipScreen = null;
			break;
		case 6:
			this.skillScene.itemList.commitSelection();
			break;
		case 7:
			this.itemUseScene.unitList.commitSelection();
			this.itemUseScene = null;
		case 1:
		case 3:
		default:
			break;
		}

		this.sceneId = newScene;
		// Scenes 1 to 5 get a new screen on every entry; 0, 6, 7 and 9 reuse a kept screen and
		// only commit or refresh it; 8 is built once and then reused unchanged.
		switch (this.sceneId) {
		case 0:
			if (this.titleScene == null) {
				this.titleScene = new TitleScene(this);
			} else {
				this.titleScene.menu.commitSelection();
			}
			break;
		case 1:
			this.dialogScreen = new MessageDialogScreen();
			break;
		case 2:
			this.appointScreen = new AppointScreen(this);
			break;
		case 3:
			this.taskScreen = new TaskScreen();
			break;
		case 4:
			this.armyScene = new ArmyScene(this);
			break;
		case 5:
			this.equipScreen = new EquipScreen(this);
			break;
		case 6:
			if (this.skillScene == null) {
				this.skillScene = new SkillScene(this);
			} else {
				this.skillScene.refresh();
			}
			break;
		case 7:
			if (this.itemUseScene == null) {
				this.itemUseScene = new ItemUseScene(this);
			} else {
				this.itemUseScene.unitList.commitSelection();
			}
			break;
		case 8:
			if (this.teamFormationScreen == null) {
				this.teamFormationScreen = new TeamFormationScreen(this);
			}
			break;
		case 9:
			if (this.rewardScreen == null) {
				this.rewardScreen = new RewardScreen();
			} else {
				this.rewardScreen.missionList.commitSelection();
			}
		}

		// Flags the engine to repaint after every switch.
		GameEngine.getInstance().repaintPending = true;
	}

	/**
	 * Only the current screen is updated; its finish flag then decides whether to go back to the
	 * title scene, set sceneDone, or do nothing.
	 */
	public final void update() {
		switch (this.sceneId) {
		case 0:
			this.titleScene.update();
			return;
		case 1:
			this.dialogScreen.update();
			// A confirmed dialog choice is copied into the engine's selectedIndex before sceneDone
			// is set; in hub mode the choice is ignored.
			if (!this.dialogScreen.formList.actionPending || this.hubMode) {
				return;
			}

			GameEngine.getInstance().selectedIndex = this.dialogScreen.formList.cursor;
			break;
		case 2:
			this.appointScreen.update();
			if (!this.appointScreen.list.actionPending) {
				return;
			}

			if (this.hubMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 3:
			this.taskScreen.update();
			if (!this.taskScreen.quitRequested) {
				return;
			}

			if (this.hubMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 4:
			this.armyScene.update();
			if (!this.armyScene.exitRequested) {
				return;
			}

			if (this.hubMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 5:
			this.equipScreen.update();
			if (!this.equipScreen.finished) {
				return;
			}

			if (this.hubMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 6:
			this.skillScene.update();
			if (!this.skillScene.itemList.actionPending) {
				return;
			}

			if (this.hubMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 7:
			this.itemUseScene.update();
			if (!this.itemUseScene.unitList.actionPending) {
				return;
			}

			// Finishing the item-use screen in hub mode goes back to scene 6, not to the title
			// scene.
			if (this.hubMode) {
				this.switchScene((byte) 6);
				return;
			}

			this.sceneDone = true;
			return;
		case 8:
			this.teamFormationScreen.update();
			// A start request ends the controller only outside hub mode; in hub mode it has no
			// effect here.
			if (!this.teamFormationScreen.startRequested || this.hubMode) {
				return;
			}
			break;
		case 9:
			this.rewardScreen.update();
			if (!this.rewardScreen.missionList.actionPending) {
				return;
			}

			if (this.hubMode) {
				this.switchScene((byte) 0);
				return;
			}
			break;
		default:
			return;
		}

		// Reached by break only from scenes 1, 8 and 9.
		this.sceneDone = true;
	}

	/**
	 * Draws only the current scene; a sceneId outside 0 to 9 draws nothing.
	 */
	public final void paint(Graphics graphics) {
		switch (this.sceneId) {
		case 0:
			this.titleScene.paint(graphics);
			return;
		case 1:
			this.dialogScreen.paint(graphics);
			return;
		case 2:
			this.appointScreen.paint(graphics);
			return;
		case 3:
			this.taskScreen.paint(graphics);
			return;
		case 4:
			this.armyScene.paint(graphics);
			return;
		case 5:
			this.equipScreen.paint(graphics);
			return;
		case 6:
			this.skillScene.paint(graphics);
			return;
		case 7:
			this.itemUseScene.paint(graphics);
			return;
		case 8:
			this.teamFormationScreen.paint(graphics);
			return;
		case 9:
			this.rewardScreen.paint(graphics);
		default:
		}
	}

	/**
	 * Lays out one of five fixed help lines into the item by topic number; any other topic leaves
	 * the item unchanged.
	 */
	static void showHelp(MessageItem item, int topic) {
		switch (topic) {
		case 0:
			item.layout("\"0\"键查看阵法与计谋");
			return;
		case 1:
			item.layout("\"0\"键返回武将资料");
			return;
		case 2:
			item.layout("请依次选择武将站位顺序!");
			return;
		case 3:
			item.layout("重新排序武将顺序");
			return;
		case 4:
			item.layout("尚未收得,无法查看 ");
		default:
		}
	}
}
