package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The map and script scene: MainCanvas.engine, entered from the main menu, hands battles to BattleScene.
public final class GameEngine extends Scene {
	private static GameEngine instance;

	// sceneKeys entry ("level`title") of the current map; also line 2 of the save label.
	public static String saveHeader;
	// Id of the current (or next) map, matched against GameData.sceneIds.
	public static short currentSceneId;

	// Player squad (BattleUnits); screens may replace the whole Vector.
	public Vector squad;
	// Army level (志狼军等级).
	public short armyLevel;
	// Army experience toward GameData.expTable[armyLevel].
	public int armyExp;
	// Money (两).
	public int money;
	// Shared result register: choice row (-1 = cancel), battle outcome, purchase result.
	public int selectedIndex;
	// Achievements and reputation.
	public Achievements achievements;
	// Pending map script command rows; non-empty means a script is running.
	public CyclicList scriptQueue;
	// Round events (Bucket) for the next scripted battle, from `23 rows.
	private Vector battleEvents = new Vector();
	public TileMap mapView;
	public PlayerActor player;
	// All map objects: decor ActorSprites and actors.
	public Vector sceneObjects;
	// Zones of the current map.
	public Vector zones;
	// Set by the player when it enters a zone with commands.
	public boolean pendingTransition;
	public Zone pendingZone;
	// Map-local ScriptTriggers (GameData.findEvent with a negative id).
	public Vector triggers;
	// Encounter table: [1] battle background id, [2..] enemy unit type ids.
	public short[] encounter;
	// Shop stock item ids; null = sell mode.
	public short[] shopStock;
	// Recruited unit type ids that are not in the squad.
	public IntArrayList reserveIds;
	// Unit type ids hidden from the squad screen.
	public IntArrayList deployedIds;
	// Soft-key icons: frame 0 bottom-left, frame 1 bottom-right.
	public AnimatedSprite softKeys;
	// Raised when a battle is torn down: the map buffer, dropped for the battle, is rebuilt.
	public boolean rebuildMap;
	// Load finished; the canvas may switch to this scene.
	public boolean started;
	// Full redraw on the next frame.
	public boolean repaintPending;

	// World state: 0 loading, 1 on the map, 17 = start a battle, 5 while a battle is current.
	private byte state;
	// Last loadGame request: new game or saved one, RMS record 1..3 of tstd_record.
	private boolean newGame;
	private int recordId;
	// The panel a script command waits for, and that command's number.
	private Sprite panel;
	private int panelCommand;
	// Frames the script waits (command 5).
	private int waitFrames;
	// The in-game menu (MenuScreen) and the screens it opens (SceneController), when shown.
	private MenuScreen gameMenu;
	private SceneController screens;

	// Tile sheet of every map; map data is /map/<id>, its triggers /map/<id>s.
	private static final String TILE_SHEET = "/map/tiles";
	// Animations of the player.
	private static final String PLAYER_SPRITE = "900";

	public static GameEngine getInstance() {
		if (instance == null) {
			instance = new GameEngine();
		}
		return instance;
	}

	private GameEngine() {
		GameData.load();
		this.squad = new Vector();
		this.achievements = new Achievements();
		this.scriptQueue = new CyclicList();
		this.sceneObjects = new Vector();
		this.zones = new Vector();
		this.triggers = new Vector();
		this.reserveIds = new IntArrayList(5);
		this.deployedIds = new IntArrayList(5);
		this.softKeys = new AnimatedSprite("/system/15", 1, 2);
	}

	// Builds a MessageItem label from {"", flags, fields..., text}: one field per set bit in
	// ascending order, 0x04 scrollStep, 0x08 pauseFrames, 0x10 visibleLines,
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
			item.visibleLines = (byte) Integer.parseInt(spec[pos++]);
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
	// order, 0x400 speaker actor id (name and portrait), 0x800 width (0 = fit), 0x1000 lines,
	// 0x2000 portrait id, 0x4000 panel shape, 0x10000 frames before auto-advance; the rest come
	// from MessageBox.defaultParams. Flags -3: a centred one-line notice that closes by itself
	// (fields width, lines).
	public MessageBox parseWindow(String[] spec) {
		int flags = Integer.parseInt(spec[1]);
		if (flags == -3) {
			flags = 0x4 | 0x8 | 0x40 | 0x80 | 0x100 | 0x800 | 0x1000 | 0x8000;
		}
		int[] params = new int[MessageBox.defaultParams.length];
		System.arraycopy(MessageBox.defaultParams, 0, params, 0, params.length);
		int pos = 3;
		if ((flags & 0x400) != 0) {
			params[1] = Integer.parseInt(spec[pos++]);
		}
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

	// Evaluates a "`expr" token; non-zero means true. Variables are written [name]: [r] the last
	// result (selectedIndex), [m] money, [eN] 1 when global event N has fired.
	public int evalExpr(String expr) {
		Vector tokens = new Vector();
		UiHelper.tokenize(expr.substring(1), " ", tokens);
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if ("[".equals(tokens.elementAt(i)) && "]".equals(tokens.elementAt(i + 2))) {
				String name = (String) tokens.elementAt(i + 1);
				int value = 0;
				switch (name.charAt(0)) {
				case 'r':
					value = this.selectedIndex;
					break;
				case 'm':
					value = this.money;
					break;
				case 'e':
					value = GameData.findEvent(Integer.parseInt(name.substring(1))).flags & 1;
					break;
				}
				tokens.removeElementAt(i + 2);
				tokens.removeElementAt(i + 1);
				tokens.setElementAt(Integer.toString(value), i);
			}
		}
		return UiHelper.evaluateExpression(tokens);
	}

	// Queues command rows; rows may be null. A trigger's rows run before the rest of the queue
	// (a call), other rows (an NPC's commands, a zone's) after it.
	public void queueCommands(String[][] rows, boolean trigger) {
		if (rows == null) {
			return;
		}
		for (int i = 0; i < rows.length; i++) {
			if (trigger) {
				this.scriptQueue.insertAt(rows[i], i);
			} else {
				this.scriptQueue.add(rows[i]);
			}
		}
	}

	// A scripted battle's events for round key (-1: when one side is wiped out): the trigger's rows.
	private static Bucket eventBucket(int key, int trigger) {
		Bucket bucket = new Bucket(key);
		String[][] rows = UiHelper.parseTable(GameData.findEvent(trigger).script, ';', ' ');
		for (int i = 0; i < rows.length; i++) {
			bucket.entries.addElement(rows[i]);
		}
		return bucket;
	}

	// Runs the next command of the given queue: the map's scriptQueue or, during a battle,
	// BattleScene's messageQueue. A row is {"`n", args...}; commands 8, 102 and 107..109 are
	// BattleScene's. Commands that show a panel make the map script wait for it.
	public void runScript(CyclicList queue) {
		String[] row = queue.poll();
		BattleScene battle = BattleScene.getInstance();
		if (row == null) {
			battle.running = false;
			return;
		}
		int command = Integer.parseInt(row[0].substring(1));
		switch (command) {
		case 8:
		case 102:
		case 107:
		case 108:
		case 109:
			battle.handleScriptCommand(command, row);
			return;
		}
		if (queue != this.scriptQueue) {
			if (command == 0) {
				battle.setPanel(parseWindow(row), 0);
			}
			return;
		}
		switch (command) {
		case 0: // message window: flags text fields...
			this.panel = parseWindow(row);
			break;
		case 1: { // NPC: id sprite col row direction portrait name trigger
			Npc npc = new Npc(row[7], row[2], (short) Integer.parseInt(row[1]));
			npc.setPosition(Integer.parseInt(row[3]) * TileMap.tileSize, Integer.parseInt(row[4]) * TileMap.tileSize);
			npc.setInitialDirection((byte) Integer.parseInt(row[5]));
			npc.iconId = Integer.parseInt(row[6]);
			npc.commands = new String[][] {{"`4", "-" + row[8]}};
			this.sceneObjects.addElement(npc);
			break;
		}
		case 2: { // map enemy: id sprite col row wanderRange facing
			PathWalker walker = new PathWalker(row[2], (short) Integer.parseInt(row[1]));
			walker.setSpawn(Integer.parseInt(row[3]) * TileMap.tileSize, Integer.parseInt(row[4]) * TileMap.tileSize);
			walker.wanderRange = (byte) Integer.parseInt(row[5]);
			walker.facing = (byte) Integer.parseInt(row[6]);
			walker.setInitialDirection(walker.facing);
			this.sceneObjects.addElement(walker);
			break;
		}
		case 3: { // zone: id type col row w h trigger (tiles)
			Zone zone = new Zone();
			zone.id = (byte) Integer.parseInt(row[1]);
			zone.kind = (byte) Integer.parseInt(row[2]);
			zone.originX = (short) (Integer.parseInt(row[3]) * TileMap.tileSize);
			zone.originY = (short) (Integer.parseInt(row[4]) * TileMap.tileSize);
			zone.right = (short) (zone.originX + Integer.parseInt(row[5]) * TileMap.tileSize);
			zone.bottom = (short) (zone.originY + Integer.parseInt(row[6]) * TileMap.tileSize);
			zone.commands = new String[][] {{"`4", "-" + row[7]}};
			zone.active = true;
			this.zones.addElement(zone);
			break;
		}
		case 4: { // fire a trigger: n > 0 global event, n < 0 map trigger
			ScriptTrigger trigger = GameData.findEvent(Integer.parseInt(row[1]));
			if (trigger != null) {
				trigger.fire();
			}
			break;
		}
		case 5: // back from a battle: the map stands still for n frames
			this.waitFrames = Integer.parseInt(row[1]);
			break;
		case 6: // map change: map col row direction
			loadMap((short) Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3]), (byte) Integer.parseInt(row[4]));
			break;
		case 7: // money += n
			addMoney(Integer.parseInt(row[1]));
			break;
		case 9: // items: id count (negative to take)
			GameData.changeItemCount(Integer.parseInt(row[1]), Integer.parseInt(row[2]));
			break;
		case 10: // choice list (OptionPanel); the chosen option's number goes to selectedIndex
			this.panel = new OptionPanel(row);
			break;
		case 11: // titled choice (TitledChoicePanel)
			this.panel = new TitledChoicePanel(row);
			break;
		case 12: { // choice dialog: options...
			String[] lines = new String[row.length - 1];
			System.arraycopy(row, 1, lines, 0, lines.length);
			SceneController dialog = new SceneController((byte) 1);
			dialog.dialogScreen.enter(lines);
			this.panel = dialog;
			break;
		}
		case 13: // story text
			this.panel = new ScrollTextPanel(row[1], true, 1, 200, 240, true);
			break;
		case 14: { // squad choice: required unit type ids...
			int[] ids = new int[row.length - 1];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = Integer.parseInt(row[i + 1]);
			}
			SceneController squad = new SceneController((byte) 8);
			squad.teamFormationScreen.enter(ids);
			this.panel = squad;
			break;
		}
		case 15: { // map shop: item ids...; with none, the shop buys the player's items
			if (row.length == 1) {
				this.panel = new ShopScreen(null);
				break;
			}
			this.shopStock = new short[row.length - 1];
			for (int i = 0; i < this.shopStock.length; i++) {
				this.shopStock[i] = (short) Integer.parseInt(row[i + 1]);
			}
			this.panel = new ShopScreen(this.shopStock);
			break;
		}
		case 16: { // scripted battle: background trigger enemies...; the trigger's rows are said
			// when one side is wiped out
			Vector units = this.squad;
			for (int i = 0; i < units.size(); i++) {
				battle.addUnit((BattleUnit) units.elementAt(i));
			}
			for (int i = 3; i < row.length; i++) {
				battle.addUnit(new BattleUnit(Integer.parseInt(row[i]), true));
			}
			battle.mapId = (short) Integer.parseInt(row[1]);
			battle.autoBattle = false;
			battle.scriptEvents = this.battleEvents;
			this.battleEvents = new Vector();
			battle.scriptEvents.addElement(eventBucket(-1, Integer.parseInt(row[2])));
			setState((byte) 17);
			break;
		}
		case 23: // round trigger: the next scripted battle says the trigger's rows in that round (0: every round)
			this.battleEvents.addElement(eventBucket(Integer.parseInt(row[1]), Integer.parseInt(row[2])));
			break;
		case 17: { // `expr trigger: fire the trigger when expr is not 0
			if (evalExpr(row[1]) != 0) {
				GameData.findEvent(Integer.parseInt(row[2])).fire();
			}
			break;
		}
		case 18: { // flag: global event n fired (1) or not (0)
			ScriptTrigger event = GameData.findEvent(Integer.parseInt(row[1]));
			if (Integer.parseInt(row[2]) != 0) {
				event.flags |= 1;
			} else {
				event.flags &= ~1;
			}
			break;
		}
		case 19: // task id state
			GameData.getTask(Integer.parseInt(row[1])).status = (byte) Integer.parseInt(row[2]);
			break;
		case 20: { // a unit joins: into the squad while it has fewer than 5, else to the reserve
			int typeId = Integer.parseInt(row[1]);
			if (this.squad.size() < 5) {
				this.squad.addElement(new BattleUnit(typeId, false));
			} else {
				this.reserveIds.add(typeId);
			}
			break;
		}
		case 22: // encounter table: background enemies...
			this.encounter = new short[row.length];
			this.encounter[0] = currentSceneId;
			for (int i = 1; i < row.length; i++) {
				this.encounter[i] = (short) Integer.parseInt(row[i]);
			}
			break;
		}
		if (this.panel != null) {
			this.panelCommand = command;
		}
	}

	// Finishes the panel of the running command when it is done; true while it still shows.
	private boolean updatePanel() {
		this.panel.update();
		boolean done = false;
		switch (this.panelCommand) {
		case 0:
			done = ((MessageBox) this.panel).isDone();
			break;
		case 10: {
			OptionPanel options = (OptionPanel) this.panel;
			if (options.table.actionPending) {
				this.selectedIndex = options.table.cursor == -1 ? -1 : options.itemIds[options.table.cursor];
				done = true;
			}
			break;
		}
		case 11: {
			TitledChoicePanel options = (TitledChoicePanel) this.panel;
			if (options.list.actionPending) {
				this.selectedIndex = options.list.cursor;
				done = true;
			}
			break;
		}
		case 12: // SceneController 1 wrote selectedIndex
			done = ((SceneController) this.panel).dialogScreen.formList.actionPending;
			break;
		case 14:
			done = ((SceneController) this.panel).teamFormationScreen.startRequested;
			break;
		case 13:
			done = ((ScrollTextPanel) this.panel).finished;
			break;
		case 15:
			done = ((ShopScreen) this.panel).itemMenu.actionPending;
			break;
		}
		if (done) {
			this.panel.reset();
			this.panel = null;
			KeyInput.clearKeys();
			this.repaintPending = true;
		}
		return !done;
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
	public void addMoney(int n) {
		this.money += n;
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
		this.state = 0;
	}

	// Builds the world of the last loadGame: the opening event of a new game, or the saved record.
	private void startGame() {
		releaseResources();
		GameData.load();
		this.squad = new Vector();
		this.money = 0;
		this.armyLevel = 1; // the army starts at level 1: expTable and the level-up index from it
		this.armyExp = 0;
		this.shopStock = new short[] { 21, 22, 23 }; // the battle shop's stock until a map shop sets its own
		this.selectedIndex = 0;
		this.reserveIds.clear();
		this.deployedIds.clear();
		this.achievements = new Achievements();
		this.scriptQueue.clear();
		this.battleEvents.removeAllElements();
		if (this.newGame) {
			GameData.findEvent(1).fire();
		} else {
			try {
				RecordStore store = RecordStore.openRecordStore("tstd_record", true);
				byte[] data = store.getRecord(this.recordId);
				store.closeRecordStore();
				readSave(new DataInputStream(new ByteArrayInputStream(data)));
			} catch (Exception e) {
			}
		}
		runQuickCommands();
	}

	// Runs queued commands until one shows a panel or waits (so a map is built at once).
	private void runQuickCommands() {
		while (this.panel == null && this.waitFrames == 0 && this.state != 17 && this.scriptQueue.items.size() != 0) {
			runScript(this.scriptQueue);
		}
	}

	// Enters map id with the player on tile (col,row) facing dir; runs the map's set-up trigger 1.
	private void loadMap(short id, int col, int row, byte dir) {
		clearMap();
		currentSceneId = id;
		saveHeader = "";
		for (int k = 0; k < GameData.sceneIds.length; k++) {
			if (GameData.sceneIds[k] == id) {
				saveHeader = GameData.sceneKeys[k];
			}
		}
		if (this.mapView == null) {
			this.mapView = new TileMap(TILE_SHEET, "/map/" + id);
		} else {
			this.mapView.loadMap(TILE_SHEET, "/map/" + id);
		}
		this.player = new PlayerActor(PLAYER_SPRITE);
		this.player.setState((byte) 1);
		this.player.setPosition(col * TileMap.tileSize, row * TileMap.tileSize);
		this.player.setInitialDirection(dir);
		this.sceneObjects.addElement(this.player);
		BinaryReader reader = new BinaryReader();
		reader.open("/map/" + id + "s");
		int count = reader.readShort();
		for (int i = 0; i < count; i++) {
			short index = reader.readShort();
			byte repeatable = reader.readByte();
			byte fired = reader.readByte();
			byte persistent = reader.readByte();
			this.triggers.addElement(new ScriptTrigger(index, fired, repeatable, persistent, reader.readString()));
		}
		reader.close();
		this.mapView.centerOn(this.player.getPosX(), this.player.getPosY());
		this.mapView.redrawAll();
		GameData.findEvent(-1).fire();
		this.repaintPending = true;
	}

	// Drops the map's objects, zones and triggers.
	private void clearMap() {
		for (int i = 0; i < this.sceneObjects.size(); i++) {
			((Sprite) this.sceneObjects.elementAt(i)).reset();
		}
		this.sceneObjects.removeAllElements();
		this.zones.removeAllElements();
		this.triggers.removeAllElements();
		this.pendingTransition = false;
		this.pendingZone = null;
		this.encounter = null;
		this.player = null;
	}

	// Writes the save record: the header SaveSlotMenu reads, then the world.
	private void writeSave(DataOutputStream out) throws Exception {
		out.writeUTF(UiHelper.formatTimestamp(System.currentTimeMillis()) + "\n" + saveHeader);
		out.writeShort(currentSceneId);
		out.writeShort(this.player.getPosX() / TileMap.tileSize);
		out.writeShort(this.player.getPosY() / TileMap.tileSize);
		out.writeByte(this.player.direction);
		out.writeInt(this.money);
		out.writeShort(this.armyLevel);
		out.writeInt(this.armyExp);
		GameData.savePropertyStats(out); // before the units, which take their maxima from it
		out.writeByte(this.squad.size());
		for (int i = 0; i < this.squad.size(); i++) {
			BattleUnit unit = (BattleUnit) this.squad.elementAt(i);
			out.writeShort(unit.typeId);
			unit.save(out);
		}
		writeIds(out, this.reserveIds);
		writeIds(out, this.deployedIds);
		GameData.saveEvents(out);
		GameData.saveTasks(out);
		GameData.saveItems(out);
		this.achievements.writeState(out);
		BattleScene.getInstance().saveState(out);
		BattleUnit adviser = BattleScene.getInstance().advisor;
		out.writeShort(adviser == null ? -1 : adviser.typeId);
	}

	private void readSave(DataInputStream in) throws Exception {
		in.readUTF();
		short map = in.readShort();
		int col = in.readShort();
		int row = in.readShort();
		byte dir = in.readByte();
		this.money = in.readInt();
		this.armyLevel = in.readShort();
		this.armyExp = in.readInt();
		GameData.loadPropertyStats(in);
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			BattleUnit unit = new BattleUnit(in.readShort(), false);
			unit.load(in);
			this.squad.addElement(unit);
		}
		readIds(in, this.reserveIds);
		readIds(in, this.deployedIds);
		GameData.loadEventState(in);
		GameData.loadTaskState(in);
		GameData.loadItems(in);
		this.achievements.readState(in);
		BattleScene battle = BattleScene.getInstance();
		byte formation = in.readByte();
		for (int i = 0; i < GameData.lineups.length; i++) {
			if (GameData.lineups[i].id == formation) {
				battle.ownFormation = GameData.lineups[i];
			}
		}
		if (battle.ownFormation.flags[1] == 1) {
			in.readByte();
		}
		battle.selectAdvisor(in.readShort());
		loadMap(map, col, row, dir);
	}

	private static void writeIds(DataOutputStream out, IntArrayList ids) throws Exception {
		out.writeByte(ids.size);
		for (int i = 0; i < ids.size; i++) {
			out.writeShort(ids.elements[i]);
		}
	}

	private static void readIds(DataInputStream in, IntArrayList ids) throws Exception {
		ids.clear();
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			ids.add(in.readShort());
		}
	}

	// Saves into the record the game was entered from; false when the store refuses it.
	private boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeSave(new DataOutputStream(bytes));
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("tstd_record", true);
			store.setRecord(this.recordId, data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Per-frame world logic (MenuScene calls it while loading, until started).
	public void update() {
		switch (this.state) {
		case 0:
			startGame();
			this.state = 1;
			this.started = true;
			return;
		case 17:
			this.state = 5;
			this.owner.onSlotDone(this.owner.battle);
			return;
		case 5:
			return;
		}
		if (this.screens != null) {
			this.screens.update();
			if (this.screens.sceneDone) {
				this.screens.reset();
				this.screens = null;
				this.repaintPending = true;
			}
			return;
		}
		if (this.gameMenu != null) {
			updateMenu();
			return;
		}
		if (this.panel != null) {
			updatePanel();
			return;
		}
		if (this.waitFrames > 0) {
			this.waitFrames--;
			return;
		}
		if (this.pendingTransition) {
			this.pendingTransition = false;
			queueCommands(this.pendingZone.commands, false);
			this.pendingZone = null;
		}
		if (this.scriptQueue.items.size() != 0) {
			runScript(this.scriptQueue);
			return;
		}
		if (this.mapView == null) {
			return;
		}
		PlayerActor player = this.player;
		if (player.stepReady) {
			byte dir = -1;
			switch (KeyInput.getKeys()) {
			case 1:
				dir = 0;
				break;
			case 8:
				dir = 1;
				break;
			case 2:
				dir = 2;
				break;
			case 4:
				dir = 3;
				break;
			case 32:
				KeyInput.clearKeys();
				this.gameMenu = new MenuScreen();
				return;
			}
			if (dir != -1) {
				if (dir != player.direction) {
					player.turn(dir);
				}
				player.step(dir);
				player.animate(true);
			}
		} else {
			player.step(player.direction);
			player.animate(true);
		}
		for (int i = 0; i < this.sceneObjects.size(); i++) {
			((Sprite) this.sceneObjects.elementAt(i)).update();
			if (this.state == 17) {
				return;
			}
		}
		this.mapView.centerOn(player.getPosX(), player.getPosY());
	}

	// The in-game menu: 0 management hub, 1 tasks, 2 squad, 3 achievements, 4 save, 5 back to
	// the title, 6 back to the map.
	private void updateMenu() {
		this.selectedIndex = -2;
		this.gameMenu.update();
		if (this.selectedIndex == -2) {
			return;
		}
		int entry = this.selectedIndex;
		this.gameMenu.reset();
		this.gameMenu = null;
		KeyInput.clearKeys();
		this.repaintPending = true;
		switch (entry) {
		case 0:
			this.screens = new SceneController((byte) 0);
			break;
		case 1:
			this.screens = new SceneController((byte) 3);
			break;
		case 2:
			this.screens = new SceneController((byte) 4);
			break;
		case 3:
			this.screens = new SceneController((byte) 9);
			break;
		case 4:
			this.scriptQueue.add(new String[] {"`0", "-3", save() ? "存档成功" : "存档失败", "0", "1"});
			break;
		case 5:
			this.owner.menuScene.firstRun = true;
			this.owner.onSlotDone(this.owner.menuScene);
			break;
		}
	}

	public void render(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.mapView != null && !this.rebuildMap) {
			this.mapView.paint(g);
			for (int i = 0; i < this.sceneObjects.size(); i++) {
				Sprite object = (Sprite) this.sceneObjects.elementAt(i);
				object.paint(g);
				if (object instanceof Actor) {
					this.mapView.markDirty(object.getPosX(), object.getPosY(), TileMap.tileSize, TileMap.tileSize);
				}
			}
			this.mapView.paintDirty(g);
			g.setClip(0, 0, 240, 320);
			if (this.panel == null && this.gameMenu == null && this.screens == null) {
				this.softKeys.renderFrame(g, 8, 320 - (this.softKeys.frameHeight + 3), 0);
			}
		}
		g.setClip(0, 0, 240, 320);
		if (this.panel != null) {
			this.panel.paint(g);
		}
		if (this.gameMenu != null) {
			this.gameMenu.paint(g);
		}
		if (this.screens != null) {
			this.screens.paint(g);
		}
		this.repaintPending = false;
	}

	// Switch-in: back from a battle (or first entry): the map buffer is rebuilt.
	public void load() {
		if (this.rebuildMap) {
			this.mapView.reload();
			this.rebuildMap = false;
		}
		if (this.state == 5) {
			this.state = 1;
		}
		KeyInput.clearKeys();
		MainCanvas.maxProgress = 100;
	}

	// Switch-out: a battle drops the map buffer until the map is entered again.
	public void unload() {
		if (this.state == 5 && this.mapView != null) {
			this.mapView.dropBuffer();
		}
	}

	// Stops map music and sounds.
	public void stopAllSounds() {
	}

	// Drops world resources; called whenever the main menu is entered.
	public void releaseResources() {
		clearMap();
		if (this.panel != null) {
			this.panel.reset();
			this.panel = null;
		}
		if (this.gameMenu != null) {
			this.gameMenu.reset();
			this.gameMenu = null;
		}
		if (this.screens != null) {
			this.screens.reset();
			this.screens = null;
		}
		if (this.mapView != null) {
			this.mapView.reset();
			this.mapView = null;
		}
		this.rebuildMap = false;
		this.waitFrames = 0;
	}

	public void keyPressed(int keyCode) {
		KeyInput.setKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		KeyInput.setKey(keyCode, false);
	}

	public void dispose() {
		instance = null;
	}

	public void requestRedraw() {
		this.repaintPending = true;
	}
}
