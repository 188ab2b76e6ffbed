package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map world as a user plays it, one game from an empty slot: the tests run in order and each
 * goes on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	static Object engine() throws Exception {
		return Host.call("GameEngine", "getInstance");
	}

	static Object player() throws Exception {
		return Host.get(engine(), "player");
	}

	static int[] tile() throws Exception {
		Object p = player();
		return new int[] {Host.num(Host.call(p, "getPosX")) / 24, Host.num(Host.call(p, "getPosY")) / 24};
	}

	static boolean onMap() throws Exception {
		Object e = engine();
		return Host.scene() == e && Host.get(e, "panel") == null && Host.get(e, "gameMenu") == null
				&& Host.get(e, "screens") == null && ((Vector<?>) Host.get(Host.get(e, "scriptQueue"), "items")).isEmpty();
	}

	/** One arrow key press; waits until the player stands on a tile again. A press the game did not
	 * see (the player did not move) is repeated; into a wall it is tried three times. */
	static void step(int key) throws Exception {
		int[] from = tile();
		for (int i = 0; i < 3 && !inBattle(); i++) {
			Host.key(key);
			Host.await("the step ends", () -> { // the player is rebuilt when the map changes
				Object p = player();
				return p != null && (Boolean) Host.get(p, "stepReady") || inBattle();
			}, 3000);
			Thread.sleep(60);
			if (!java.util.Arrays.equals(from, tile())) break;
		}
	}

	static void steps(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) step(key);
	}

	/** FIRE until the map shows with no script running. */
	static void fireUntilMap() throws Exception {
		for (int i = 0; i < 20 && !onMap(); i++) {
			Host.key(Host.FIRE);
			Thread.sleep(200);
		}
		assertTrue("back on the map; the screen shows: " + Host.text(), onMap());
	}

	/** Walks to (col,row): up or down to row viaRow first, then across, then up or down. */
	static void walkTo(int col, int row, int viaRow) throws Exception {
		int[] t = tile();
		steps(t[1] < viaRow ? Host.DOWN : Host.UP, Math.abs(viaRow - t[1]));
		steps(col > t[0] ? Host.RIGHT : Host.LEFT, Math.abs(col - t[0]));
		steps(row > viaRow ? Host.DOWN : Host.UP, Math.abs(row - viaRow));
	}

	static boolean inBattle() throws Exception {
		Object scene = Host.scene(); // null for a moment while the canvas switches scenes
		return scene != null && scene.getClass().getSimpleName().equals("BattleScene");
	}

	/** Ends the current battle the way BattleScene does when it is over (leaveBattle(true)). */
	static void endBattle() throws Exception {
		Host.await("the battle has loaded", () -> !(Boolean) Host.get(Host.get("Engine.Midlet.canvas"), "transitioning"), 10000);
		// At the real end no command panel is open (BattleScene.unload would reset it twice).
		Host.set(Host.scene(), "activePanel", null);
		Host.call(Host.scene(), "leaveBattle", true);
		Host.await("back on the map", WorldTest::onMap, 15000);
	}

	/** Moves a list's cursor down to the row labelled label. */
	static void toRow(Object list, String label) throws Exception {
		for (int i = 0; i < 20 && !ScreensTest.cell(list, Host.num(Host.get(list, "cursor")), 0).equals(label); i++) Host.key(Host.DOWN);
		assertEquals(label, ScreensTest.cell(list, Host.num(Host.get(list, "cursor")), 0));
	}

	/** Each squad unit's max HP/SP. */
	static String maxima() throws Exception {
		String all = "";
		for (Object unit : (Vector<?>) Host.get(engine(), "squad")) all += Host.num(Host.get(unit, "maxHealth")) + "/" + Host.get(unit, "maxEnergy") + " ";
		return all;
	}

	/** The game menu's 5 (back to the title), from the map. */
	static void backToTitle() throws Exception {
		Host.key(Host.SOFT1);
		Host.await("the game menu", () -> Host.get(engine(), "gameMenu") != null, 3000);
		Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
		Host.await("the main menu scene", () -> Host.scene() == Menu.scene(), 10000);
		Menu.awaitState(Menu.TITLE);
	}

	static boolean panelIs(String cls) throws Exception {
		Object p = Host.get(engine(), "panel");
		return p != null && p.getClass().getSimpleName().equals(cls);
	}

	/** FIRE through the messages until the script shows a panel of class cls. */
	static void fireUntilPanel(String cls) throws Exception {
		for (int i = 0; i < 20 && !panelIs(cls); i++) {
			Host.key(Host.FIRE);
			Thread.sleep(300);
		}
		assertTrue("a " + cls + "; the screen shows: " + Host.text(), panelIs(cls));
	}

	/** From the title: main menu, slot 1, 进入游戏. */
	static void enterSlot1() throws Exception {
		Menu.choose(0);
		Menu.awaitState(Menu.SLOTS);
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.SLOT_ACTION);
		Host.key(Host.FIRE);
		Host.await("the game scene", () -> Host.scene() == engine() && (Boolean) Host.get(engine(), "started"), 20000);
	}

	@BeforeClass
	public static void startGame() throws Exception {
		Menu.start(false);
	}

	@Test
	public void a1_newGameRunsTheOpeningAndShowsTheFirstMapWithThePlayer() throws Exception {
		enterSlot1();
		Host.awaitText("中平元年", 10000);
		Object e = engine();
		assertEquals(1, Host.num(Host.get("GameEngine.currentSceneId")));
		assertEquals("ScrollTextPanel", Host.get(e, "panel").getClass().getSimpleName());
		assertEquals(2, tile()[0]);
		assertEquals(2, tile()[1]);
		assertTrue(((Vector<?>) Host.get(e, "sceneObjects")).contains(player()));
		assertEquals(2, ((Vector<?>) Host.get(e, "squad")).size());
		Host.key(Host.SOFT2); // skip the story
		Host.awaitText("方向键移动", 5000);
		fireUntilMap();
		assertEquals(300, Host.num(Host.get(e, "money")));
	}

	@Test
	public void a2_arrowsWalkTileByTileWallsBlockTheCameraFollowsAndTreesCoverThePlayer() throws Exception {
		step(Host.RIGHT);
		assertEquals(3, tile()[0]);
		step(Host.LEFT);
		step(Host.UP);
		step(Host.UP); // row 0 is wall
		assertEquals(1, tile()[1]);
		assertEquals(0, Host.num(Host.call(engine(), "getMapY")));
		steps(Host.DOWN, 4); // (2,5) lies under a tree top
		assertEquals(5, tile()[1]);
		int sx = 2 * 24 - Host.num(Host.call(engine(), "getMapX")) + 12;
		int sy = 5 * 24 - Host.num(Host.call(engine(), "getMapY")) + 12;
		Host.await("the tree top is drawn over the player", () -> (Host.screen().getRGB(sx, sy) & 0xffffff) == 0x145014, 3000);
		steps(Host.DOWN, 2);
		assertEquals(7 * 24 + 12 - 160, Host.num(Host.call(engine(), "getMapY")));
	}

	@Test
	public void a3_fireBesideAnNpcTurnsBothAndShowsItsNamedMessage() throws Exception {
		steps(Host.RIGHT, 3); // (5,7), the village head stands on (5,8)
		step(Host.DOWN); // blocked by the NPC: only turns
		assertEquals(7, tile()[1]);
		Object npc = Host.call(engine(), "findActor", 1);
		assertEquals(2, Host.num(Host.get(npc, "direction")));
		Host.key(Host.FIRE);
		Host.awaitText("壮士请留步", 5000);
		assertTrue(Host.text().contains("村长"));
		assertEquals(0, Host.num(Host.get(npc, "direction")));
		assertEquals(2, Host.num(Host.get(player(), "direction")));
		assertNotNull(Host.get(Host.get(engine(), "panel"), "actionImage")); // the portrait
	}

	@Test
	public void a4_theChoiceListRunsTheChosenRowAndHidesTheDonationOnceMade() throws Exception {
		fireUntilPanel("OptionPanel");
		Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE); // 捐献: money 300 -> 200, flag 2 set
		Host.awaitText("慷慨解囊", 5000);
		fireUntilMap();
		Object e = engine();
		assertEquals(200, Host.num(Host.get(e, "money")));
		assertEquals(1, Host.num(Host.call(e, "evalExpr", "`[e2]")));
		Host.key(Host.FIRE);
		Host.awaitText("壮士请留步", 5000);
		fireUntilPanel("OptionPanel");
		short[] shown = (short[]) Host.get(Host.get(e, "panel"), "itemIds");
		assertEquals("[0, 1, 2, 4]", java.util.Arrays.toString(shown)); // 捐献 (3) is hidden
		Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE); // now row 3 is 离开 (option 4): nothing runs
		Host.await("back on the map", WorldTest::onMap, 5000);
		assertEquals(4, Host.num(Host.get(e, "selectedIndex")));
	}

	@Test
	public void a4b_theVillageHeadAsksInADialogAndKeepsAShopThatSellsEquipmentAndBuysItems() throws Exception {
		Object e = engine();
		Host.key(Host.FIRE);
		fireUntilPanel("OptionPanel");
		Host.key(Host.FIRE); // 打听
		Host.awaitText("要去吗", 5000);
		fireUntilPanel("SceneController");
		Host.keys(Host.DOWN, Host.FIRE); // 不去
		Host.await("back on the map", WorldTest::onMap, 5000);
		assertEquals(1, Host.num(Host.get(e, "selectedIndex")));
		Host.key(Host.FIRE);
		fireUntilPanel("OptionPanel");
		Host.keys(Host.DOWN, Host.FIRE); // 购买
		Host.awaitText("金创药", 5000);
		assertEquals("ShopScreen", Host.get(e, "panel").getClass().getSimpleName());
		assertEquals(12, ((short[]) Host.get(e, "shopStock")).length);
		Object menu = Host.get(Host.get(e, "panel"), "itemMenu");
		toRow(menu, "霹雳弹");
		Host.keys(Host.FIRE, Host.FIRE); // 购买1个, for the battle of a7
		Host.await("霹雳弹 bought", () -> Host.num(Host.get(e, "money")) == 100, 5000);
		toRow(menu, "铁剑");
		Host.keys(Host.FIRE, Host.FIRE);
		Host.await("铁剑 bought", () -> Host.num(Host.get(e, "money")) == 0, 5000);
		assertEquals(1, Host.num(Host.call(Host.call("GameData", "getOwnedItem", 41), "getAvailable")));
		Host.key(Host.SOFT2);
		Host.await("back on the map", WorldTest::onMap, 5000);
		Host.key(Host.FIRE);
		fireUntilPanel("OptionPanel");
		Host.keys(Host.DOWN, Host.DOWN, Host.FIRE); // 出售: the bag, sold for a fifth of the price
		Host.await("the sell screen", () -> panelIs("ShopScreen") && (Boolean) Host.get(Host.get(e, "panel"), "sellMode"), 5000);
		Host.awaitText("金创药", 5000);
		Host.keys(Host.FIRE, Host.FIRE); // 金创药, 卖出1个
		Host.await("金创药 sold", () -> Host.num(Host.get(e, "money")) == 10, 5000);
		assertEquals(1, Host.num(Host.get(Host.call("GameData", "getOwnedItem", 21), "count")));
		Host.key(Host.SOFT2);
		Host.await("back on the map", WorldTest::onMap, 5000);
	}

	static String savedMaxima;

	@Test
	public void a5_theMenuSavesIntoTheSlotAndGoesBackToTheTitle() throws Exception {
		Object e = engine();
		Host.call("GameData", "raiseArmyLevel", 2); // the army's level-up after a won battle
		Host.await("its achievement's notices close", WorldTest::onMap, 20000);
		savedMaxima = maxima();
		Host.key(Host.SOFT1);
		Host.await("the game menu", () -> Host.get(engine(), "gameMenu") != null, 3000);
		Host.key(Host.FIRE); // 0: the management hub
		Host.await("the hub", () -> Host.get(engine(), "screens") != null, 3000);
		assertEquals(0, Host.num(Host.get(Host.get(e, "screens"), "sceneId")));
		Host.keys(Host.FIRE, '0', '0', Host.FIRE); // 军师: the list, then 刘备 is appointed
		Host.await("an adviser", () -> Host.get(BattleHelper.battle(), "advisor") != null, 3000);
		Host.await("the hub closes", () -> { // once the appointment's notice has closed
			if (onMap()) return true;
			Host.key(Host.SOFT2);
			return false;
		}, 10000);
		Host.key(Host.SOFT1);
		Host.await("the game menu", () -> Host.get(engine(), "gameMenu") != null, 3000);
		Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE); // 4: save
		Host.awaitText("存档成功", 5000);
		Host.await("the notice closes", WorldTest::onMap, 5000);
		backToTitle();
		assertEquals(null, Host.get(e, "mapView"));
	}

	@Test
	public void a6_continuingTheSlotRestoresTheGame() throws Exception {
		Object e = engine();
		Host.set(e, "money", 0);
		Host.set(e, "armyLevel", (short) 0);
		Host.set(e, "shopStock", null); // as in a new run: no map shop opened
		Host.set(BattleHelper.battle(), "advisor", null);
		Menu.choose(0);
		Menu.awaitState(Menu.SLOTS);
		assertTrue(Host.text(), Host.text().contains("涿郡"));
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.SLOT_ACTION);
		Host.key(Host.FIRE);
		Host.await("the game scene", () -> Host.scene() == engine() && (Boolean) Host.get(engine(), "started"), 20000);
		assertEquals(1, Host.num(Host.get("GameEngine.currentSceneId")));
		assertEquals(5, tile()[0]);
		assertEquals(7, tile()[1]);
		assertEquals(10 + 100, Host.num(Host.get(e, "money"))); // with 初出茅庐's reward
		assertEquals(2, Host.num(Host.get(e, "armyLevel")));
		assertEquals(2, ((Vector<?>) Host.get(e, "squad")).size());
		assertEquals(savedMaxima, maxima());
		assertEquals(1, Host.num(Host.get(Host.get(BattleHelper.battle(), "advisor"), "typeId"))); // 刘备
		assertEquals(1, Host.num(Host.call(e, "evalExpr", "`[e2]")));
		assertEquals(1 + 2, Host.num(Host.get(Host.call("GameData", "getOwnedItem", 21), "count")));
		assertEquals(1, Host.num(Host.get(Host.call("GameData", "getOwnedItem", 41), "count")));
		assertNotNull(Host.call(e, "findActor", 1));
		assertTrue(onMap());
	}

	@Test
	public void a7_aMapEnemyChasesTheSquadIntoARandomBattleAndTheGameReturnsToTheMap() throws Exception {
		Object e = engine();
		Object walker = Host.call(e, "findActor", 10);
		steps(Host.RIGHT, 2);
		for (int i = 0; i < 30 && !inBattle(); i++) { // towards the enemy until it catches the squad
			int[] t = tile();
			int dx = Host.num(Host.call(walker, "getPosX")) / 24 - t[0];
			int dy = Host.num(Host.call(walker, "getPosY")) / 24 - t[1];
			if (Math.abs(dx) + Math.abs(dy) <= 1) {
				Thread.sleep(300);
			} else {
				step(dy != 0 && !(t[1] == 7 && t[0] == 5) ? (dy > 0 ? Host.DOWN : Host.UP) : (dx > 0 ? Host.RIGHT : Host.LEFT));
			}
		}
		Host.await("a battle", WorldTest::inBattle, 10000);
		Object battle = Host.scene();
		assertEquals(5, Host.num(Host.call(e, "getState")));
		assertEquals(true, Host.get(battle, "autoBattle"));
		assertEquals(1, Host.num(Host.get(battle, "mapId")));
		int units = ((Vector<?>) Host.get(battle, "units")).size();
		assertTrue(units >= 2 + 2 && units <= 2 + 5);
		BattleHelper.awaitLoaded();
		BattleHelper.row("moveMode", "panel", 0); // 购买药品: the medicine is for sale
		Host.key(Host.FIRE);
		BattleHelper.awaitPanel(7);
		Object shop = Host.get(battle, "supportMode");
		assertEquals(false, Host.get(shop, "sellMode"));
		assertEquals("金创药", Host.get(((Vector<?>) Host.get(shop, "sellItems")).elementAt(0), "label"));
		Host.key(Host.SOFT2);
		BattleHelper.awaitPanel(1);
		BattleHelper.row("moveMode", "panel", 4); // 物品, the attack tab: the 霹雳弹 bought in a4b
		Host.key(Host.FIRE);
		BattleHelper.awaitPanel(16);
		Host.key(Host.RIGHT);
		Host.await("the attack items", () -> Host.num(Host.get(Host.get(battle, "formationMode"), "mode")) == 1, 3000);
		Host.key(Host.FIRE);
		BattleHelper.awaitState(17, 3000);
		Object enemy = Host.get(battle, "focusUnit");
		long hp = BattleHelper.hp(enemy);
		Host.key(Host.FIRE);
		Host.await("50 damage", () -> BattleHelper.hp(enemy) == Math.max(0, hp - 50), 5000);
		assertEquals(null, Host.call("GameData", "getOwnedItem", 26));
		BattleHelper.awaitPanel(1);
		endBattle();
		assertEquals(1, Host.num(Host.call(e, "getState")));
		assertEquals(1, Host.num(Host.get("GameEngine.currentSceneId")));
	}

	@Test
	public void a8_steppingIntoTheEastExitTakesThePlayerToTheCamp() throws Exception {
		walkTo(10, 14, 7);
		step(Host.RIGHT); // onto the road at the edge
		Host.await("map 2", () -> Host.num(Host.get("GameEngine.currentSceneId")) == 2 && onMap(), 5000);
		assertEquals(1, tile()[0]);
		assertEquals(7, tile()[1]);
		assertEquals("说书人", Host.get(Host.call(engine(), "findActor", 2), "name"));
		assertEquals(2, ((Vector<?>) Host.get(engine(), "zones")).size());
	}

	@Test
	public void a9_theStorytellerOffersATitledChoiceThenTheSquadChoice() throws Exception {
		steps(Host.RIGHT, 3);
		steps(Host.UP, 4); // (4,4), facing the storyteller on (4,3)
		Host.key(Host.FIRE);
		Host.awaitText("天下大势", 5000);
		assertEquals("TitledChoicePanel", Host.get(engine(), "panel").getClass().getSimpleName());
		Host.keys(Host.DOWN, Host.FIRE);
		Host.await("the second title chosen", () -> Host.num(Host.get(engine(), "selectedIndex")) == 1, 3000);
		Host.awaitText("哪几位兄弟", 5000);
		fireUntilPanel("SceneController");
		for (int i = 0; i < 5 && !onMap(); i++) Host.key(Host.SOFT2); // start with the squad as it is
		Host.await("back on the map", WorldTest::onMap, 5000);
	}

	@Test
	public void b1_aNewGameAfterReturningToTheTitleStartsWithTheShippedBagAndTasks() throws Exception {
		Host.set(Host.call("GameData", "getTask", 2), "status", (byte) 0); // as the camp's event sets it
		backToTitle();
		Menu.choose(0);
		Menu.awaitState(Menu.SLOTS);
		Host.keys(Host.DOWN, Host.FIRE); // slot 2, empty
		Menu.awaitState(Menu.SLOT_ACTION);
		Host.key(Host.FIRE);
		BattleHelper.onTheMap();
		assertEquals(2, Host.num(Host.get(Host.call("GameData", "getOwnedItem", 21), "count")));
		assertEquals(null, Host.call("GameData", "getOwnedItem", 41));
		assertEquals(2, Host.num(Host.get(Host.call("GameData", "getTask", 2), "status")));
	}
}
