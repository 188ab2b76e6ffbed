/*
 * Drives one running game through the in-game management pages. It reads and sets the game's
 * fields by name through Host, and calls the game's methods through cached method handles.
 * startGame runs once for the class and leaves the map showing. Tests run in name order; each sets
 * up the squad, items or flags it needs and ends back on the map, through leave() or, after a
 * failure, through the after-hook. The sc field holds the hub object last found, and page() and
 * done() read it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The management pages of SceneController, as a user reaches them: a new game, past the opening, on
 * the map the left soft key opens the in-game menu (MenuScreen), whose first row opens the hub
 * (SceneController page 0). The squad, bag and other state a page needs are set on the map first,
 * as the world's script commands would (command 20 units, 9 items, 14 the squad choice).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	/**
	 * Set by openHub and by the squad-page test, so page() and done() only give a value after one
	 * of them has run.
	 */
	static Object sc;

	@BeforeClass
	public static void startGame() throws Exception {
		Menu.start(false);
		Menu.choose(0);
		Menu.awaitState(Menu.SLOTS);
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.SLOT_ACTION);
		Host.key(Host.FIRE);
		// The first slot's first action starts a new game; the test then waits until the opening
		// text panel is up.
		Host.await("the opening story", () -> panel() != null && panel().getClass().getSimpleName().equals("ScrollTextPanel"), 20000);
		// keys are dropped while the canvas still switches from the loading screen to the map
		for (int i = 0; i < 40 && panel() != null && panel().getClass().getSimpleName().equals("ScrollTextPanel"); i++) {
			// At most 40 presses, so a press that never takes cannot loop forever.
			Host.key(Host.SOFT2);
		}
		// The message after the opening is cleared with fire, again at most 40 presses, until no
		// panel is left.
		Host.await("the opening message", () -> panel() != null && panel().getClass().getSimpleName().equals("MessageBox"), 10000);
		for (int i = 0; i < 40 && panel() != null; i++) {
			Host.key(Host.FIRE);
		}
		// A non-null mapView is taken as the map being up and ready for keys.
		Host.await("the map", () -> Host.get(engine(), "mapView") != null, 5000);
	}

	/** After a failed test, back to the map so the next one starts there. */
	@After
	public void backToTheMap() throws Exception {
		// Up to 12 right soft keys while the hub or any panel is open; after a passing test both
		// are already null and nothing is pressed.
		for (int i = 0; i < 12 && (Host.get(engine(), "screens") != null || panel() != null); i++) {
			Host.key(Host.SOFT2);
		}
	}

	/**
	 * The map's current overlay, such as scroll text, a message box, a choice or the squad page,
	 * or null when none is open.
	 */
	static Object panel() throws Exception {
		return Host.get(engine(), "panel");
	}

	/**
	 * Goes through call, so this frequent lookup uses a cached handle.
	 */
	static Object engine() throws Exception {
		return call("GameEngine", "getInstance");
	}

	/** The squad as TeamFormationScreen builds it: new BattleUnit(id, false) in GameEngine.squad. */
	static Vector<Object> squad(int... ids) throws Throwable {
		// The engine's own Vector is emptied and refilled in place, so everything holding it sees
		// the new units.
		@SuppressWarnings("unchecked")
		Vector<Object> sprites = (Vector<Object>) Host.get(engine(), "squad");
		sprites.removeAllElements();
		for (int id : ids) {
			// Each id becomes a BattleUnit built through its (int, boolean) constructor with
			// false, the way the squad screen builds one.
			sprites.addElement(MethodHandles.lookup()
					.unreflectConstructor(Host.type("BattleUnit").getConstructor(int.class, boolean.class)).invoke(id, false));
		}
		return sprites;
	}

	/**
	 * Handles keyed by class name, method name and argument count. call fills it lazily, and it
	 * stays for the whole class run.
	 */
	static final Map<String, MethodHandle> handles = new HashMap<>();

	/** Host.call through method handles: reflective calls repeated many times fail in the MIDlet's loader. */
	static Object call(Object obj, String name, Object... args) throws Exception {
		// A String names a class for a static call; any other object is the receiver. Example:
		// call("GameData", "getOwnedItem", 21) looks up GameData, while call(item, "getAvailable")
		// uses item's runtime class.
		Class<?> c = obj instanceof String ? Host.type((String) obj) : obj.getClass();
		String key = c.getName() + "." + name + "/" + args.length;
		MethodHandle h = handles.get(key);
		// Searches the class and then each superclass, taking the first declared method with that
		// name and argument count. Overloads of equal arity are not told apart, and a match found
		// in a superclass is cached under the subclass's key.
		for (Class<?> k = c; h == null && k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					h = MethodHandles.lookup().unreflect(m);
					handles.put(key, h);
					break;
				}
			}
		}
		// Also thrown when the name exists only with another argument count.
		if (h == null) throw new NoSuchMethodException(name);
		// A static handle takes the arguments as given. A virtual one needs the receiver first, so
		// call(list, "setBounds", 0, 0, 60, 72) invokes with five values: the list and four ints.
		Object[] all = args;
		if (!(obj instanceof String)) {
			all = new Object[args.length + 1];
			all[0] = obj;
			System.arraycopy(args, 0, all, 1, args.length);
		}
		try {
			return h.invokeWithArguments(all);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/** Keys as a user presses them; the game's own frames run the pages, two of them after each key. */
	static void press(int... codes) throws Exception {
		// Tests read page fields as soon as this returns, with no wait, so they rely on those
		// frames having handled the key.
		BattleHelper.press(codes);
	}

	static void await(String what, Callable<Boolean> cond) throws Exception {
		// The same poll as Host.await, with a fixed ten-second limit.
		Host.await(what, cond, 10000);
	}

	static int page() throws Exception {
		// The number of the page sc shows; 0 is the hub, as leave() and the hub test check.
		return Host.num(Host.get(sc, "sceneId"));
	}

	static boolean done() throws Exception {
		// Read once leaving the hub has cleared the engine's screens field.
		return (Boolean) Host.get(sc, "sceneDone");
	}

	static String cell(Object list, int row, int col) throws Exception {
		Vector<?> rows = (Vector<?>) Host.get(list, "rows");
		// Each row is a String[][] of cells, with the text in each cell's first entry. Markup such
		// as a leading \5 stays in the string, as the task and roster asserts show.
		return ((String[][]) rows.elementAt(row))[col][0];
	}

	static int state(Object screen) throws Exception {
		return Host.num(Host.get(screen, "state"));
	}

	static int count(int itemId) throws Throwable {
		Object item = call("GameData", "getOwnedItem", itemId);
		// An item the game does not hold gives null and counts as 0, so tests compare counts
		// before and after without a special case.
		return item == null ? 0 : Host.num(call(item, "getAvailable"));
	}

	static String name(Object unit) throws Throwable {
		return (String) call(unit, "getName");
	}

	static String text(Object labelOrBox) throws Exception {
		// String.valueOf turns the lines field into one string, so asserts test it with contains.
		return String.valueOf(Host.get(labelOrBox, "lines"));
	}

	/** From the map: the left soft key opens the in-game menu, its first row the hub. */
	static void openHub() throws Exception {
		// Each step waits for what it opens, gameMenu and then screens, before the hub is kept in
		// sc.
		press(Host.SOFT1);
		await("the in-game menu", () -> Host.get(engine(), "gameMenu") != null);
		press(Host.FIRE);
		await("the hub", () -> Host.get(engine(), "screens") != null);
		sc = Host.get(engine(), "screens");
	}

	/** Opens the hub and enters the page on the given row. */
	static void hub(int row) throws Exception {
		openHub();
		// Relies on the hub's cursor being on row 0 after it opens; hub(3) presses down three
		// times and then fire.
		for (int i = 0; i < row; i++) press(Host.DOWN);
		press(Host.FIRE);
	}

	/** Back from a page to the hub, and from the hub to the map. */
	static void leave() throws Exception {
		press(Host.SOFT2);
		// The first right soft key must bring a page back to the hub; this assert catches a page
		// that closes the whole hub at once.
		assertEquals(0, page());
		press(Host.SOFT2);
		// The second press closes the hub, and a null screens field marks the map again.
		await("back on the map", () -> Host.get(engine(), "screens") == null);
	}

	/** Waits until the page's message (an auto-closing MessageBox in the named field) is gone. */
	static String message(Object screen, String field) throws Exception {
		// The box and its text are read before the wait, so the text is returned even after the
		// box closes.
		Object box = Host.get(screen, field);
		String shown = text(box);
		// Done when the field holds another object or the same box reports done.
		await("the message closes", () -> Host.get(screen, field) != box || (Boolean) Host.get(box, "done"));
		// A 100 ms pause after the close, before the caller's next key.
		Thread.sleep(100);
		return shown;
	}

	@Test
	public void mapChoiceShowsTheDescriptionOfEachRowAndAnEmptyScrollbarListPaints() throws Throwable {
		// Queues a script item as the world's scripts would: command `10 with 256, then two
		// choices, each a label followed by its description.
		call(Host.get(engine(), "scriptQueue"), "add", (Object) new String[] { "`10", "256", "甲", "甲的说明", "乙", "乙的说明" });
		await("the choice", () -> panel() != null && panel().getClass().getSimpleName().equals("OptionPanel"));
		Object description = Host.get(panel(), "descriptionPanel");
		press(Host.DOWN);
		// Moving down shows the second row's description with a \c prefix; moving up brings back
		// the first.
		assertEquals("\\c乙的说明", Host.get(description, "markup"));
		press(Host.UP);
		assertEquals("\\c甲的说明", Host.get(description, "markup"));
		press(Host.FIRE);
		await("the choice closes", () -> panel() == null);
		// the task page's lists (flag 8: scrollbar) when one has no rows
		Object list = Host.type("ListView").getConstructor(int.class).newInstance(14);
		call(list, "addColumn", (byte) 0, 40);
		call(list, "setBounds", 0, 0, 60, 72);
		call(list, "clearRows");
		// One column, set bounds and no rows; the test passes when painting this empty list onto a
		// 240x320 image throws nothing.
		call(list, "paint", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void page0HubOpensEachPageAndReturns() throws Throwable {
		// Three units, so the pages that list the squad have rows.
		squad(1, 2, 3);
		openHub();
		assertEquals(0, page());
		assertEquals("军师", cell(Host.get(Host.get(sc, "titleScene"), "menu"), 0, 0));
		// The pages the hub rows open, in row order: row 0 opens page 2 and row 5 opens page 9.
		// Each one is entered, left with the right soft key, and then the cursor moves down one
		// row.
		int[] pages = { 2, 3, 4, 5, 6, 9 };
		for (int row = 0; row < pages.length; row++) {
			press(Host.FIRE);
			assertEquals(pages[row], page());
			press(Host.SOFT2);
			assertEquals("page " + pages[row] + " returns to the hub", 0, page());
			press(Host.DOWN);
		}
		press(Host.SOFT2);
		await("leaving the hub returns to the map", () -> Host.get(engine(), "screens") == null);
		// sceneDone is set once the hub is left.
		assertTrue(done());
	}

	@Test
	public void page2AppointsAndRevokesTheAdvisor() throws Throwable {
		Vector<Object> units = squad(1, 2, 3);
		Object battle = call("BattleScene", "getInstance");
		Object[] lineups = (Object[]) Host.get("GameData.lineups");
		// Lineup 1 is set before appointing, so the later check can see the formation fall back to
		// lineup 0.
		Host.set(battle, "ownFormation", lineups[1]);
		hub(0);
		assertEquals(2, page());
		Object appoint = Host.get(sc, "appointScreen");
		Object hero = Host.get(sc, "heroPanel");
		assertTrue(text(Host.get(hero, "infoBox")).contains("当前阵型  鱼鳞阵"));
		// '0' shows the first unit's stratagems and formations without entering list mode; a
		// second '0' switches the appoint screen into list mode.
		press('0');
		Object buttons = Host.get(sc, "buttonPanel");
		assertEquals("key 0 shows 刘备's stratagems", "火计", cell(Host.get(buttons, "tacticList"), 0, 0));
		assertEquals("落石", cell(Host.get(buttons, "tacticList"), 3, 0));
		assertEquals("and formations", "鱼鳞阵", cell(Host.get(buttons, "formationList"), 0, 0));
		assertFalse((Boolean) Host.get(appoint, "listMode"));
		press('0');
		assertTrue((Boolean) Host.get(appoint, "listMode"));
		// Row 1, the second unit, is refused as advisor and the battle keeps none; moving back up
		// to row 0 is then accepted.
		press(Host.DOWN, Host.FIRE);
		assertTrue(message(appoint, "popup").contains("关羽  不能当军师"));
		assertEquals(null, Host.get(battle, "advisor"));
		press(Host.UP, Host.FIRE);
		assertTrue(message(appoint, "popup").contains("任命  刘备为军师"));
		assertEquals(units.elementAt(0), Host.get(battle, "advisor"));
		assertEquals("军师  刘备", Host.get(hero, "titleText"));
		assertTrue((Boolean) Host.get(Host.get(sc, "infoPanel"), "highlight"));
		// Appointing puts the battle's formation back to lineup 0, and the hero panel names it.
		assertEquals("the formation falls back to the default", lineups[0], Host.get(battle, "ownFormation"));
		assertTrue(text(Host.get(hero, "infoBox")).contains("当前阵型  无阵"));
		// Fire on the sitting advisor revokes the post and clears the battle's advisor field.
		press(Host.FIRE);
		assertTrue(message(appoint, "popup").contains("撤销  刘备军师职务"));
		assertEquals(null, Host.get(battle, "advisor"));
		assertEquals("军师  未任命", Host.get(hero, "titleText"));
		leave();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void page3ShowsTheTaskListsAndATasksDetails() throws Throwable {
		openHub();
		press(Host.DOWN);
		press(Host.FIRE);
		assertEquals(3, page());
		Object tasks = Host.get(sc, "taskScreen");
		Object[] lists = (Object[]) Host.get(tasks, "branchLists");
		// Cells keep their markup prefix; row 2 of the first branch list is still unaccepted and
		// shows ??? in grey markup.
		assertEquals("\\5桃园结义", cell(lists[0], 0, 0));
		assertEquals("\\9???", cell(lists[0], 2, 0));
		assertEquals("\\9未接受", cell(lists[0], 2, 1));
		assertEquals("\\1寻找良马", cell(lists[1], 0, 0));
		assertEquals("\\1未完成", cell(lists[1], 0, 1));
		// The first fire enters the list with the cursor already on the running task, row 1.
		press(Host.FIRE);
		assertEquals("the task under way is preselected", 1, Host.num(Host.get(lists[0], "cursor")));
		press(Host.FIRE);
		assertTrue((Boolean) Host.get(tasks, "showingDetail"));
		Object task = Host.get(tasks, "selectedTask");
		assertEquals("讨伐黄巾", Host.get(task, "title"));
		assertEquals("前往涿郡城外，击败黄巾贼的先锋部队。", String.join("", (Vector<String>) Host.get(Host.get(tasks, "detailView"), "lines")));
		assertTrue(text(Host.get(tasks, "rewardLabel")).contains("金钱500，伤药x2"));
		press(Host.FIRE);
		assertFalse((Boolean) Host.get(tasks, "showingDetail"));
		// Down onto the unaccepted row and fire open no details.
		press(Host.DOWN, Host.FIRE);
		assertFalse("an unaccepted task has no details", (Boolean) Host.get(tasks, "showingDetail"));
		// Out of the first list, down to the side branch, into it, and into its running task.
		press(Host.SOFT2, Host.DOWN, Host.FIRE, Host.FIRE);
		assertEquals("the side task under way is preselected", "寻找良马", Host.get(Host.get(tasks, "selectedTask"), "title"));
		// Closes the details, leaves the list, then the page.
		press(Host.FIRE, Host.SOFT2, Host.SOFT2);
		assertEquals(0, page());
		press(Host.SOFT2);
		await("back on the map", () -> Host.get(engine(), "screens") == null);
	}

	@Test
	public void page4ArmyShowsStatsAndReordersTheSquad() throws Throwable {
		squad(1, 2, 3);
		hub(2);
		assertEquals(4, page());
		Object army = Host.get(sc, "armyScene");
		assertEquals("军师  未任命", Host.get(Host.get(sc, "heroPanel"), "titleText"));
		// Row 0 is a header, so two downs reach the second unit, whose second stats cell reads 18.
		press(Host.DOWN, Host.DOWN);
		Object info = Host.get(sc, "infoPanel");
		assertEquals("关羽", Host.get(info, "unitName"));
		assertEquals("18", cell(Host.get(info, "listView"), 0, 1));
		// '0' toggles the army screen between state 1 and state 2.
		press('0');
		assertEquals("key 0 shows the unit's stratagems and formations", 2, state(army));
		press('0');
		assertEquals(1, state(army));
		// reorder: back to the header, confirm, then pick 张飞 (the cursor then stays on the last row), 关羽, 刘备
		press(Host.UP, Host.UP, Host.FIRE);
		assertEquals(3, state(army));
		// After the third pick the squad Vector holds the new order, and the screen drops back to
		// state 0.
		press(Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE, Host.FIRE);
		Vector<?> after = (Vector<?>) Host.get(engine(), "squad");
		assertEquals("张飞", name(after.elementAt(0)));
		assertEquals("关羽", name(after.elementAt(1)));
		assertEquals("刘备", name(after.elementAt(2)));
		assertEquals(0, state(army));
		leave();
	}

	static short[] deltas() throws Exception {
		// Stat changes the info panel previews for the entry under the cursor; index 2 is the stat
		// on row 2 of the stats list, the one the +5 asserts use.
		return (short[]) Host.get(Host.get(sc, "infoPanel"), "statDeltas");
	}

	@Test
	public void page5EquipsTakesOffAndAutoEquips() throws Throwable {
		Vector<Object> units = squad(1, 2, 3);
		short[] slots = (short[]) Host.get(units.elementAt(0), "equipSlots");
		// Army level 0 makes the first equip attempt fail; raising it to 1 lets the same key
		// succeed.
		Host.set(engine(), "armyLevel", (short) 0);
		// One each of items 41 and 44 go into the bag for the weapon slot and for auto-equip.
		call("GameData", "changeItemCount", 41, 1);
		call("GameData", "changeItemCount", 44, 1);
		hub(3);
		assertEquals(5, page());
		Object equip = Host.get(sc, "equipScreen");
		press(Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN);
		// The keys lead to picking a candidate for slot 0, mode 2.
		assertEquals("choosing a candidate for the weapon slot", 2, Host.num(Host.get(equip, "mode")));
		assertEquals("铁剑 previews attack +5", 5, deltas()[2]);
		Object stats = Host.get(Host.get(sc, "infoPanel"), "listView");
		// Base attack is read before equipping, so the +5 is measured against it.
		int attack = Integer.parseInt(cell(stats, 2, 1));
		press(Host.FIRE);
		assertTrue(message(equip, "dialog").contains("等级不够,不能装备"));
		// A slot value of -1 means empty, both before equipping and after taking off.
		assertEquals(-1, slots[0]);
		Host.set(engine(), "armyLevel", (short) 1);
		press(Host.FIRE);
		assertEquals(41, slots[0]);
		assertEquals("铁剑", cell(Host.get(equip, "equippedList"), 0, 0));
		// Equipping takes the item out of the bag, and taking it off puts it back.
		assertEquals(0, count(41));
		assertEquals("the panel shows what is worn", attack + 5, Integer.parseInt(cell(stats, 2, 1)));
		press(Host.FIRE, Host.FIRE);
		assertEquals("taken off", -1, slots[0]);
		assertEquals(attack, Integer.parseInt(cell(stats, 2, 1)));
		assertEquals(1, count(41));
		// Back out and fire on auto-equip: it previews +5, then fills slot 0 with 41 and slot 1
		// with 44.
		press(Host.SOFT2, Host.FIRE);
		assertEquals("auto-equip previews attack +5", 5, deltas()[2]);
		press(Host.FIRE);
		assertEquals(41, slots[0]);
		assertEquals(44, slots[1]);
		leave();
	}

	@Test
	public void page6And7UseAnItemFromTheBag() throws Throwable {
		Vector<Object> units = squad(1, 2, 3);
		long[] stats = (long[]) Host.get(units.elementAt(0), "stats");
		// Brings item 21 to exactly two, up or down, whatever earlier tests left.
		if (count(21) != 2) call("GameData", "changeItemCount", 21, 2 - count(21));
		call("GameData", "changeItemCount", 23, 1);
		// 刘备 is the advisor, with 20 of his 60 SP (the SP the battle leaves in the property stats)
		Host.set(call("BattleScene", "getInstance"), "advisor", units.elementAt(0));
		// Lowers the property cap by 40 and reloads the stats, which leaves 20 SP.
		call("GameData", "adjustPropertyCap", -40);
		call(units.elementAt(0), "loadStats", true);
		assertEquals(20, stats[4]);
		// Troops down by 150 so that a heal of 100 shows: they end at 130, so the reload left them
		// at 180, then 30, then 130.
		stats[3] -= 150;
		hub(4);
		assertEquals(6, page());
		Object bag = Host.get(Host.get(sc, "skillScene"), "itemList");
		assertEquals("金创药", cell(bag, 0, 0));
		assertEquals("2", cell(bag, 0, 1));
		press(Host.FIRE);
		assertEquals(7, page());
		Object use = Host.get(sc, "itemUseScene");
		press(Host.FIRE);
		assertTrue(message(use, "dialog").contains("刘备兵力恢复100"));
		assertEquals(130, stats[3]);
		await("back to the bag", () -> page() == 6);
		assertEquals(1, count(21));
		assertEquals("1", cell(bag, 0, 1));
		// The second unit's troops are full, so the use is refused, the page stays on 7 and the
		// count stays at 1.
		press(Host.FIRE, Host.DOWN, Host.FIRE);
		use = Host.get(sc, "itemUseScene");
		assertTrue(message(use, "dialog").contains("关羽兵力已满,不能使用"));
		assertEquals(7, page());
		assertEquals(1, count(21));
		// Back up to the first unit and use the last one; its row goes and the next item moves to
		// row 0.
		press(Host.UP, Host.FIRE);
		message(use, "dialog");
		await("back to the bag", () -> page() == 6);
		assertEquals("the last one is gone", 0, count(21));
		assertEquals("清心丹", cell(bag, 0, 0));
		// Item 23 gives 30 SP, so 20 becomes 50, and afterwards the bag has no rows.
		press(Host.FIRE, Host.FIRE);
		assertTrue(message(Host.get(sc, "itemUseScene"), "dialog").contains("计谋值恢复30"));
		assertEquals(50, stats[4]);
		await("back to the bag", () -> page() == 6);
		assertEquals(0, ((Vector<?>) Host.get(bag, "rows")).size());
		// Clears the advisor so that later tests start without one.
		Host.set(call("BattleScene", "getInstance"), "advisor", null);
		leave();
	}

	@Test
	public void page8ChoosesTheSquadKeepingTheRequiredUnits() throws Throwable {
		Vector<?> units = squad(1, 2, 3);
		Object recruited = Host.get(engine(), "reserveIds");
		// The reserve holds only unit 4, so it is the one the squad page can add.
		call(recruited, "clear");
		call(recruited, "add", 4);
		// the storyteller's script: command 14 with the required unit 刘备
		call(Host.get(engine(), "scriptQueue"), "add", (Object) new String[] { "`14", "1" });
		await("the squad page", () -> panel() != null && panel().getClass().getSimpleName().equals("SceneController"));
		// This page opens from the script, not the hub, so sc is taken from the map's panel.
		sc = panel();
		assertEquals(8, page());
		Object team = Host.get(sc, "teamFormationScreen");
		Object grid = Host.get(team, "rosterList");
		// The first tab lists 张飞 with a \5 prefix; RIGHT moves to the tab where 诸葛亮 is.
		assertEquals("\\5张飞", cell(grid, 0, 0));
		press(Host.RIGHT);
		assertEquals("诸葛亮", cell(grid, 0, 0));
		press(Host.FIRE);
		assertEquals("入队", ((Vector<?>) Host.get(Host.get(team, "confirmMenu"), "labels")).elementAt(0));
		press(Host.FIRE);
		assertTrue(message(team, "pendingDialog").contains("诸葛亮加入队伍"));
		units = (Vector<?>) Host.get(engine(), "squad");
		assertEquals(4, units.size());
		assertEquals("诸葛亮", name(units.elementAt(3)));
		// Right, fire, fire takes 刘备 out, and the squad is back to three.
		press(Host.RIGHT, Host.FIRE, Host.FIRE);
		assertTrue(message(team, "pendingDialog").contains("刘备已经离队"));
		assertEquals(3, units.size());
		// Leaving without the required unit is refused, and startRequested stays false.
		press(Host.SOFT2);
		assertTrue(message(team, "pendingDialog").contains("刘备必须入队"));
		assertFalse((Boolean) Host.get(team, "startRequested"));
		// The same row and two fires bring 刘备 back.
		press(Host.FIRE, Host.FIRE);
		assertTrue(message(team, "pendingDialog").contains("刘备加入队伍"));
		press('0');
		assertEquals("火计", cell(Host.get(team, "tacticList"), 0, 0));
		assertEquals("鱼鳞阵", cell(Host.get(team, "formationList"), 0, 0));
		// The second '0' hides the lists again, and the right soft key then closes the page and
		// sets startRequested.
		press('0', Host.SOFT2);
		await("the squad page closes", () -> panel() == null);
		assertTrue((Boolean) Host.get(team, "startRequested"));
	}

	@Test
	public void page8bATabWhoseUnitsAreAllDeployedSelectsNone() throws Throwable {
		squad(1, 2, 3);
		// An IntArrayList made with 25 receives every property id.
		Object deployed = Host.get(engine(), "deployedIds"), all = Host.type("IntArrayList").getConstructor(int.class).newInstance(25);
		call("GameData", "fillPropertyIds", all);
		for (int k = 0; k < Host.num(Host.get(all, "size")); k++) {
			int id = ((int[]) Host.get(all, "elements"))[k];
			// Each id whose tileIndices entry 8 is 3 is marked deployed, which empties the second
			// tab.
			if (((short[]) Host.get(call("GameData", "getProperty", id), "tileIndices"))[8] == 3) call(deployed, "add", id);
		}
		// Command 14 with no required unit.
		call(Host.get(engine(), "scriptQueue"), "add", (Object) new String[] { "`14" });
		await("the squad page", () -> panel() != null && panel().getClass().getSimpleName().equals("SceneController"));
		Object team = Host.get(panel(), "teamFormationScreen");
		assertTrue((Boolean) Host.get(team, "hasSelection"));
		press(Host.RIGHT);                                  // the second tab: all its units are deployed
		assertEquals(0, ((Vector<?>) Host.get(Host.get(team, "rosterList"), "rows")).size());
		assertFalse((Boolean) Host.get(team, "hasSelection"));
		// Clears the deployed ids before closing, so later tests see none.
		call(deployed, "clear");
		press(Host.SOFT2);
		await("the squad page closes", () -> panel() == null);
	}

	@Test
	public void page9ShowsAnAchievementEarnedByTheArmysLevelWithItsRewards() throws Throwable {
		Object achievements = Host.get(engine(), "achievements");
		// Gold and item 21 are read before the raise, so the rewards show as differences.
		int gold = Host.num(Host.get(engine(), "money")), medicine = count(21);
		Host.set(engine(), "armyLevel", (short) 1);
		// Level 1, then the raise; the achievement pays 100 gold, two of item 21 and 10
		// reputation.
		call("GameData", "raiseArmyLevel", 2);                 // the army's level-up after a won battle
		// reaching one queues its notices on the map; they close by themselves
		Host.await("the notices", () -> panel() == null
				&& ((Vector<?>) Host.get(Host.get(engine(), "scriptQueue"), "items")).size() == 0, 20000);
		assertEquals(gold + 100, Host.num(Host.get(engine(), "money")));
		assertEquals(medicine + 2, count(21));
		assertEquals(10, Host.num(Host.get(achievements, "reputationTotal")));
		hub(5);
		assertEquals(9, page());
		Object rewards = Host.get(sc, "rewardScreen");
		Object list = Host.get(rewards, "missionList");
		// The first tab's achievement is reached and carries the \5 mark.
		assertEquals("an achievement reached is marked", "\\5初出茅庐", cell(list, 0, 0));
		assertTrue(text(Host.get(rewards, "descriptionLabel")).contains("志狼军等级升到2级"));
		assertTrue(text(Host.get(rewards, "rewardText")).contains("获得10声望，金创药x2，100金"));
		press(Host.RIGHT);                                  // the next tab's, on its way
		assertEquals("小有名气", cell(list, 0, 0));
		assertTrue(text(Host.get(rewards, "descriptionLabel")).contains("志狼军等级升到3级"));
		// Progress entry 1 reads 2 after the raise.
		assertEquals(2, ((int[]) Host.get(achievements, "progress"))[1]);
		leave();
	}
}
