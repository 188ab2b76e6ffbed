/*
 * Plays a group battle and the refusals of a battle without an adviser, then a scripted camp
 * battle queued on the map, lost on purpose, then a random battle that is won. The tests run in
 * name order and carry state forward: the first battle lasts until the camp test wins it, and the
 * camp battle lasts until the last test loses it. playRound gives each general an attack by keys,
 * and leaveByWinning sets every enemy's HP to 1 and plays rounds until the victory and the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Group battle and the missing-adviser messages, then the camp's scripted battle with its events, lost, then a random one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleScriptTest extends BattleHelper {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void aGroupBattlePlaysRoundsUntilTheRightSoftKey() throws Exception {
		// Parties 2 and 3 against 101 and 102, with no adviser, as a random battle.
		begin(new int[] { 2, 3 }, new int[] { 101, 102 }, 1, -1, true);
		Vector<Object> u = units();
		row("moveMode", "panel", 2);                        // 群体作战, 是
		press(Host.FIRE, Host.FIRE);
		awaitState(12, 3000);
		Host.awaitText("群战中", 3000);
		press(Host.SOFT2);                                  // stop after this round
		awaitPanel(1);
		assertTrue("the round was fought", hp(u.get(2)) + hp(u.get(3)) < 30 + 60);
		// Once SOFT2 has stopped group battle, skipAnimations is false.
		assertEquals(false, Host.get(battle(), "skipAnimations"));
	}

	@Test
	public void bWithoutAdviserNoFormationStratagemOrSpItem() throws Exception {
		// Row 3, the formation command, is refused without an adviser in state 26.
		row("moveMode", "panel", 3);
		press(Host.FIRE);
		awaitState(26, 3000);
		Host.awaitText("没有军师不能布阵", 3000);
		dismiss(26);
		awaitPanel(1);
		// FIRE opens panel 2, where stratagems on row 1 are refused in state 27.
		press(Host.FIRE);
		row("attackMode", "panel", 1);
		press(Host.FIRE);
		awaitState(27, 3000);
		Host.awaitText("没有军师不能使用计谋", 3000);
		dismiss(27);
		awaitPanel(2);
		row("attackMode", "panel", 3);
		press(Host.FIRE);
		awaitPanel(1);
		// Item 23 is given so that row 1 of the item panel can be tried; without an adviser it is
		// refused in state 25.
		call("GameData", "changeItemCount", 23, 1);
		row("moveMode", "panel", 4);
		press(Host.FIRE);
		awaitPanel(16);
		row("formationMode", "panel", 1);                   // 清心丹
		press(Host.FIRE);
		awaitState(25, 3000);
		Host.awaitText("没有军师不能使用", 3000);
		dismiss(25);
		awaitPanel(16);
		press(Host.SOFT2);
		awaitPanel(1);
	}

	@Test
	public void cTheCampStartsAScriptedBattleWithItsEndEvent() throws Exception {
		// the village's east exit, then the camp's trigger (world event 3: `16 2 -11 103 101)
		leaveByWinning();
		Object e = engine();
		Object queue = Host.get(e, "scriptQueue");
		call(battle(), "selectAdvisor", 1);                  // 刘备 appointed adviser
		// The cast to Object makes the varargs call pass each String[] as one argument, not as the
		// argument array itself.
		call(queue, "add", (Object) new String[] { "`6", "2", "1", "7", "1" });
		call(queue, "add", (Object) new String[] { "`4", "3" });
		// FIRE goes through any map panel until the battle scene is up.
		Host.await("the scripted battle", () -> {
			if (Host.scene() == battle()) return true;
			if (Host.get(e, "panel") != null) Host.key(Host.FIRE);
			return false;
		}, 20000);
		awaitLoaded();
		Object b = battle();
		// A scripted battle: autoBattle is false, on background 2.
		assertEquals(false, Host.get(b, "autoBattle"));
		assertEquals(2, Host.num(Host.get(b, "mapId")));
		Vector<?> events = (Vector<?>) Host.get(b, "scriptEvents");
		assertEquals(1, Host.num(Host.get(events.elementAt(0), "key")));  // the camp's round-1 trigger
		assertEquals(2, Host.num(Host.get(events.elementAt(1), "key")));  // round 2 closes the guide
		assertEquals(-1, Host.num(Host.get(events.elementAt(2), "key")));
		Vector<Object> u = units();
		assertEquals(103, Host.num(Host.get(u.get(u.size() - 2), "typeId")));
		row("moveMode", "panel", 0);                        // no special kill in a story battle
		// UP from row 0 and then FIRE ask for the special kill, which this story battle refuses in
		// state 30.
		press(Host.UP, Host.FIRE);
		awaitState(30, 3000);
		Host.awaitText("不能使用必杀", 3000);
		dismiss(30);
		awaitPanel(1);
	}

	@Test
	public void dTheCampsRoundOneEventsHighlightForceTheMenuAndCastStratagems() throws Exception {
		Object b = battle();
		// One round of attacks sets off the round-1 events.
		playRound();
		// The events are done once the battle's message queue is empty.
		Host.await("the events ran", () -> ((Vector<?>) Host.get(Host.get(b, "messageQueue"), "items")).isEmpty(), 5000);
		assertEquals(true, Host.get(b, "highlightVisible"));
		assertSame(Host.get(b, "moveMode"), Host.get(b, "guidedPanel"));
		assertTrue(Host.get(b, "highlightRect") != null);
		assertEquals("鱼鳞阵", Host.get(Host.get(b, "enemyFormation"), "name"));
		// The second-to-last unit, type 103 as checked before.
		Object zhangJiao = units().get(units().size() - 2);
		assertEquals(true, Host.get(zhangJiao, "immune"));
		boolean fire = false;
		// An order with 2 in slot 0 and 51 in slot 2 is taken as the cast.
		for (Object o : (Vector<?>) Host.get(zhangJiao, "pendingQueue")) fire |= ((long[]) o)[0] == 2 && ((long[]) o)[2] == 51;
		assertTrue("张角 will cast 火计", fire);
	}

	@Test
	public void eTheCampBattleLostIsNotToldAsAWinThenARandomBattlePlaysToItsEnd() throws Exception {
		Object b = battle();
		Vector<?> end = null;
		// The event with key −1 is the end event; its entries are script rows.
		for (Object x : (Vector<?>) Host.get(b, "scriptEvents")) if (Host.num(Host.get(x, "key")) == -1) end = (Vector<?>) Host.get(x, "entries");
		assertEquals("the end event, said after a loss too, only closes the guide", 2, end.size());
		assertEquals("`107", ((String[]) end.elementAt(0))[0]);
		assertEquals("`108", ((String[]) end.elementAt(1))[0]);
		// Own units at 1 HP, so the rounds end in defeat.
		for (Object x : units()) if (!(Boolean) Host.get(x, "enemy")) ((long[]) Host.get(x, "stats"))[3] = 1;
		Host.await("the defeat", () -> {
			if (state() == 23) return true;
			// Rounds are played from inside the wait whenever panel 1 is up.
			if (state() == 1 && Host.get(battle(), "activePanel") != null) playRound();
			return false;
		}, 60000);
		Host.awaitText("全军阵亡", 5000);
		leaveTheBattle();                                   // the guide is closed when the battle ends
		onTheMap();
		// After leaving, the guide fields on the battle object kept in b are cleared.
		assertEquals(null, Host.get(b, "guidedPanel"));
		assertEquals(null, Host.get(b, "highlightRect"));
		// The loss leaves task 2 at status 0, and the engine evaluates "`[e3]" to 1.
		assertEquals(0, Host.num(Host.get(call("GameData", "getTask", 2), "status")));
		assertEquals(1, Host.num(call(engine(), "evalExpr", "`[e3]")));
		// A fresh random battle with adviser 1, won by leaveByWinning, ends with the engine in
		// state 1.
		begin(new int[] { 1, 2 }, new int[] { 101 }, 1, 1, true);
		leaveByWinning();
		assertEquals(1, Host.num(call(engine(), "getState")));
	}

	/** Every living general attacks; waits for the round to end. */
	static void playRound() throws Exception {
		awaitPanel(1);
		// A one-element flag, set once an attack is ordered, so the lambda can keep it between
		// polls.
		boolean[] ordered = new boolean[1];
		Host.await("every general has his order", () -> {
			Object b = battle();
			// turnEnded, victory 22 or defeat 23 end the ordering.
			if ((Boolean) Host.get(b, "turnEnded") || state() == 22 || state() == 23) return true;
			if (state() == 1 && ordered[0]) return true;  // the round was quick
			if (state() == 1 && Host.get(b, "activePanel") != null) {
				row("moveMode", "panel", 1);                // 进入单个武将指令操作
				Host.key(Host.FIRE);
			} else if (state() == 2 && Host.get(b, "activePanel") != null) {
				// Row 0 of panel 2 is the attack.
				row("attackMode", "panel", 0);
				Host.key(Host.FIRE);
				ordered[0] = true;
			} else if (state() == 4) {
				Host.key(Host.FIRE);
			}
			return false;
		}, 20000);
		// Then waits up to 30 s for panel 1 or the battle's end.
		Host.await("the round is over", () -> state() == 1 && Host.get(battle(), "activePanel") != null
				|| state() == 22 || state() == 23, 30000);
	}

	/** Ends the battle on screen by fighting rounds until the victory, and walks back onto the map. */
	static void leaveByWinning() throws Exception {
		// Every enemy at 1 HP so each attack can kill; the wait plays rounds until victory state
		// 22.
		for (Object x : units()) if ((Boolean) Host.get(x, "enemy")) ((long[]) Host.get(x, "stats"))[3] = 1;
		Host.await("the victory", () -> {
			if (state() == 22) return true;
			if (state() == 1 && Host.get(battle(), "activePanel") != null) playRound();
			return false;
		}, 60000);
		leaveTheBattle();
		onTheMap();
	}
}
