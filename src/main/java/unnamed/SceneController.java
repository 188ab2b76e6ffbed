package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneController extends Sprite {
	byte sceneId;
	public MessageDialogScreen selectScene;
	private TitleScene titleScene;
	private AppointScreen shopScene;
	private TaskScreen itemScene;
	private ArmyScene recordScene;
	HeroPanel scenePanel;
	private EquipScreen storeScene;
	private SkillScene skillScene;
	ItemUseScene formationScene;
	boolean sceneDone;
	InfoPanel infoPanel;
	ButtonPanel buttonPanel;
	public TeamFormationScreen saveScene;
	String[] weaponNames;
	String[] godNames;
	private boolean autoMode;
	private RewardScreen helpScene;
	public int selectedIndex = -1;

	public final void reset() {
		if (this.shopScene != null) {
			this.shopScene.reset();
			this.shopScene = null;
		}

		if (this.titleScene != null) {
			this.titleScene.reset();
			this.titleScene = null;
		}

		if (this.selectScene != null) {
			this.selectScene.reset();
			this.selectScene = null;
		}

		if (this.scenePanel != null) {
			this.scenePanel.reset();
			this.scenePanel = null;
		}

		if (this.infoPanel != null) {
			this.infoPanel.reset();
			this.infoPanel = null;
		}

		if (this.buttonPanel != null) {
			this.buttonPanel.reset();
			this.buttonPanel = null;
		}

		if (this.formationScene != null) {
			this.formationScene.reset();
			this.formationScene = null;
		}

		if (this.skillScene != null) {
			this.skillScene.reset();
			this.skillScene = null;
		}

		if (this.saveScene != null) {
			this.saveScene.reset();
			this.saveScene = null;
		}

		if (this.itemScene != null) {
			this.itemScene.reset();
			this.itemScene = null;
		}

		if (this.helpScene != null) {
			this.helpScene.reset();
			this.helpScene = null;
		}

	}

	public SceneController(byte initialScene) {
		if (initialScene == 0) {
			this.autoMode = true;
		}

		this.weaponNames = new String[] { "剑", "刀", "枪" };
		this.godNames = new String[] { "刀神", "枪神", "谪仙", "五虎", "天赐", "鬼泣" };
		this.switchScene(initialScene);
	}

	final void switchScene(byte newScene) {
		switch (this.sceneId) {
		case 2:
			this.shopScene.reset();
			this.shopScene = null;
			break;
		case 4:
			this.recordScene.reset();
			this.recordScene = null;
			break;
		case 5:
			this.storeScene.reset();
			this.storeScene = null;
			break;
		case 6:
			this.skillScene.skillList.commitSelection();
			break;
		case 7:
			this.formationScene.unitList.commitSelection();
			this.formationScene = null;
		case 1:
		case 3:
		default:
			break;
		}

		this.sceneId = newScene;
		switch (this.sceneId) {
		case 0:
			if (this.titleScene == null) {
				this.titleScene = new TitleScene(this);
			} else {
				this.titleScene.menu.commitSelection();
			}
			break;
		case 1:
			this.selectScene = new MessageDialogScreen();
			break;
		case 2:
			this.shopScene = new AppointScreen(this);
			break;
		case 3:
			this.itemScene = new TaskScreen();
			break;
		case 4:
			this.recordScene = new ArmyScene(this);
			break;
		case 5:
			this.storeScene = new EquipScreen(this);
			break;
		case 6:
			if (this.skillScene == null) {
				this.skillScene = new SkillScene(this);
			} else {
				this.skillScene.refresh();
			}
			break;
		case 7:
			if (this.formationScene == null) {
				this.formationScene = new ItemUseScene(this);
			} else {
				this.formationScene.unitList.commitSelection();
			}
			break;
		case 8:
			if (this.saveScene == null) {
				this.saveScene = new TeamFormationScreen(this);
			}
			break;
		case 9:
			if (this.helpScene == null) {
				this.helpScene = new RewardScreen();
			} else {
				this.helpScene.missionList.commitSelection();
			}
		}

		(GameEngine.getInstance()).repaintPending = true;
	}

	public final void update() {
		switch (this.sceneId) {
		case 0:
			this.titleScene.update();
			return;
		case 1:
			this.selectScene.update();
			if (!this.selectScene.formList.actionPending || this.autoMode) {
				return;
			}

			GameEngine.getInstance().selectedIndex = this.selectScene.formList.cursor;
			break;
		case 2:
			this.shopScene.update();
			if (!this.shopScene.list.actionPending) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 3:
			this.itemScene.update();
			if (!this.itemScene.quitRequested) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 4:
			this.recordScene.update();
			if (!this.recordScene.exitRequested) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 5:
			this.storeScene.update();
			if (!this.storeScene.finished) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 6:
			this.skillScene.update();
			if (!this.skillScene.skillList.actionPending) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 0);
				return;
			}

			this.sceneDone = true;
			return;
		case 7:
			this.formationScene.update();
			if (!this.formationScene.unitList.actionPending) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 6);
				return;
			}

			this.sceneDone = true;
			return;
		case 8:
			this.saveScene.update();
			if (!this.saveScene.startRequested || this.autoMode) {
				return;
			}
			break;
		case 9:
			this.helpScene.update();
			if (!this.helpScene.missionList.actionPending) {
				return;
			}

			if (this.autoMode) {
				this.switchScene((byte) 0);
				return;
			}
			break;
		default:
			return;
		}

		this.sceneDone = true;
	}

	public final void paint(Graphics graphics) {
		switch (this.sceneId) {
		case 0:
			this.titleScene.paint(graphics);
			return;
		case 1:
			this.selectScene.paint(graphics);
			return;
		case 2:
			this.shopScene.paint(graphics);
			return;
		case 3:
			this.itemScene.paint(graphics);
			return;
		case 4:
			this.recordScene.paint(graphics);
			return;
		case 5:
			this.storeScene.paint(graphics);
			return;
		case 6:
			this.skillScene.paint(graphics);
			return;
		case 7:
			this.formationScene.paint(graphics);
			return;
		case 8:
			this.saveScene.paint(graphics);
			return;
		case 9:
			this.helpScene.paint(graphics);
		default:
		}
	}

	static void showHelp(MessageItem item, int topic) {
		int index = topic;
		MessageItem target = item;
		switch (index) {
		case 0:
			target.layout("\"0\"键查看阵法与计谋");
			return;
		case 1:
			target.layout("\"0\"键返回武将资料");
			return;
		case 2:
			target.layout("请依次选择武将站位顺序!");
			return;
		case 3:
			target.layout("重新排序武将顺序");
			return;
		case 4:
			target.layout("尚未收得,无法查看 ");
		default:
		}
	}
}
