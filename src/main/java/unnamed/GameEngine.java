package unnamed;

import java.util.Vector;

// The map and script scene: MainCanvas.menu, entered from the main menu, hands battles to BattleScene.
public final class GameEngine extends Scene {
	private static GameEngine instance;

	// sceneKeys entry ("level`title") of the current map; also line 2 of the save label.
	public static String saveHeader;
	// Id of the current (or next) map, matched against GameData.sceneIds.
	public static short currentSceneId;

	// Player squad (BattleUnits); screens may replace the whole Vector.
	public Vector sprites;
	// Army level (志狼军等级).
	public short stepBase;
	// Army experience toward GameData.expTable[stepBase].
	public int coinCount;
	// Money (两).
	public int score;
	// Shared result register: choice row (-1 = cancel), battle outcome, purchase result.
	public int selectedIndex;
	// Achievements and reputation.
	public Achievements scoreDisplay;
	// Pending map script command rows; non-empty means a script is running.
	public CyclicList scriptQueue;
	public TileMap mapView;
	public PieceController player;
	// All map objects: decor ActorSprites and actors.
	public Vector sceneObjects;
	// Zones (Move) of the current map.
	public Vector hotspots;
	// Set by the player when it enters a zone with commands.
	public boolean pendingTransition;
	public Move pendingZone;
	// Map-local ScriptTriggers (GameData.findEvent with a negative id).
	public Vector triggers;
	// Encounter table: [1] battle background id, [2..] enemy unit type ids.
	public short[] actionIds;
	// Shop stock item ids; null = sell mode.
	public short[] blockedTiles;
	// Recruited unit type ids that are not in the squad.
	public IntArrayList switchIds;
	// Unit type ids hidden from the squad screen.
	public IntArrayList achievements;
	// Soft-key icons: frame 0 bottom-left, frame 1 bottom-right.
	public AnimatedSprite hudRight;
	// Raised when a battle is torn down.
	public boolean saveRequested;
	// Load finished; the canvas may switch to this scene.
	public boolean started;
	// Full redraw on the next frame.
	public boolean repaintPending;

	// World state; 17 = start a battle, 5 while a battle is current.
	private byte state;
	// Last loadGame request: new game or saved one, RMS record 1..3 of tstd_record.
	private boolean newGame;
	private int recordId;

	public static GameEngine getInstance() {
		if (instance == null) {
			instance = new GameEngine();
		}
		return instance;
	}

	private GameEngine() {
		GameData.load();
		this.sprites = new Vector();
		this.scoreDisplay = new Achievements();
		this.scriptQueue = new CyclicList();
		this.sceneObjects = new Vector();
		this.hotspots = new Vector();
		this.triggers = new Vector();
		this.switchIds = new IntArrayList(5);
		this.achievements = new IntArrayList(5);
		this.hudRight = new AnimatedSprite("/system/15", 1, 2);
	}

	// Builds a MessageItem label from {"", flags, fields..., text}: one field per set bit in
	// ascending order, 0x04 scrollStep, 0x08 pauseFrames, 0x10 columns (visible lines),
	// 0x20 width, 0x80 frameStyle; the text comes last.
	public static MessageItem parseSpriteSpec(String[] spec) {
		int flags = Integer.parseInt(spec[1]);
		MessageItem item = new MessageItem();
		int pos = 2;
		int width = 0;
		if ((flags & 0x04) != 0) {
			item.scrollStep = (byte) Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x08) != 0) {
			item.pauseFrames = (byte) Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x10) != 0) {
			item.columns = (byte) Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x20) != 0) {
			width = Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x80) != 0) {
			item.frameStyle = (byte) Integer.parseInt(spec[pos++]);
		}
		item.init(flags, spec[pos], (short) width);
		return item;
	}

	// Builds a MessageBox from {"", flags, text, fields...}: one field per set bit in ascending
	// order, 0x800 width (0 = fit), 0x1000 lines, 0x2000 portrait id, 0x4000 panel shape,
	// 0x10000 frames before auto-advance; the rest come from MessageBox.defaultParams.
	public MessageBox parseWindow(String[] spec) {
		int flags = Integer.parseInt(spec[1]);
		int[] params = new int[MessageBox.defaultParams.length];
		System.arraycopy(MessageBox.defaultParams, 0, params, 0, params.length);
		int pos = 3;
		if ((flags & 0x800) != 0) {
			params[0] = Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x1000) != 0) {
			params[2] = Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x2000) != 0) {
			params[3] = Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x4000) != 0) {
			params[4] = Integer.parseInt(spec[pos++]);
		}
		if ((flags & 0x10000) != 0) {
			params[5] = Integer.parseInt(spec[pos++]);
		}
		return new MessageBox(spec[2], flags, params);
	}

	// Evaluates a "`expr" token; non-zero means true. Script variables are not substituted yet.
	public int evalExpr(String expr) {
		Vector tokens = new Vector();
		UiHelper.tokenize(expr.substring(1), " ", tokens);
		return UiHelper.evaluateExpression(tokens);
	}

	// Appends command rows to the script queue; rows may be null.
	public void queueCommands(String[][] rows, boolean trigger) {
		if (rows == null) {
			return;
		}
		for (int i = 0; i < rows.length; i++) {
			this.scriptQueue.add(rows[i]);
		}
	}

	// Runs the next command(s) of the given queue (script system: later work).
	public void runScript(CyclicList queue) {
	}

	// The actor with this id among the map objects, or null.
	public Actor findActor(int id) {
		for (int i = 0; i < this.sceneObjects.size(); i++) {
			Object object = this.sceneObjects.elementAt(i);
			if (object instanceof Actor && ((Actor) object).id == id) {
				return (Actor) object;
			}
		}
		return null;
	}

	// Camera offset: world position minus this is the screen position.
	public int getMapX() {
		return this.mapView == null ? 0 : this.mapView.scrollX;
	}

	public int getMapY() {
		return this.mapView == null ? 0 : this.mapView.scrollY;
	}

	// Money += n (negative to pay).
	public void addScore(int n) {
		this.score += n;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public byte getState() {
		return this.state;
	}

	// Starts a new game (newGame) or the saved one in record recordId (1..3) of tstd_record.
	public void loadGame(boolean newGame, int recordId) {
		this.newGame = newGame;
		this.recordId = recordId;
		this.started = false;
	}

	// Stops map music and sounds.
	public void stopAllSounds() {
	}

	// Drops world resources; called whenever the main menu is entered.
	public void releaseResources() {
	}

	public void keyPressed(int keyCode) {
		KeyInput.setKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		KeyInput.setKey(keyCode, false);
	}

	public void show() {
		instance = null;
	}

	public void hide() {
		this.repaintPending = true;
	}
}
