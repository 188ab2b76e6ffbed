/*
 * Plays a random battle from the map to victory and then a story battle to defeat, pressing keys
 * as a user does. The tests run in name order and share the first battle. The second test leaves
 * panel 2 on unit 0 with the cursor on row 3, which the third undoes, and the fourth fights rounds
 * until victory state 22. The last test begins its own battle and waits for defeat state 23.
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

/** A random battle from the map to victory, then one to defeat, as a user plays them (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRoundTest extends BattleHelper {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void aRandomBattleLoadsItsBackgroundAndPlacesBothSides() throws Exception {
		// armyExp starts at 50 so the victory's experience crosses a level: 50 + 20 + 60 − 100 =
		// 30 at level 2.
		Host.set(engine(), "armyExp", 50);
		// Parties 2 and 3 against enemies 101 and 105 on background 1, with no adviser, as a
		// random battle.
		begin(new int[] { 2, 3 }, new int[] { 101, 105 }, 1, -1, true);
		// This colour at (20, 270) is taken as the background being drawn.
		Host.await("the background /mappic/1 is drawn", () -> (Host.screen().getRGB(20, 270) & 0xffffff) == 0x466e3c, 5000);
		Vector<Object> u = units();
		// own units stand on the right, enemies (BattleUnit.player) on the left, 44 px apart
		assertEquals(180, Host.num(call(u.get(0), "getX")));
		assertEquals(150, Host.num(call(u.get(1), "getY")));
		assertEquals(60, Host.num(call(u.get(2), "getX")));
		assertEquals(106, Host.num(call(u.get(2), "getY")));
		assertEquals(2, Host.num(Host.get(battle(), "leftUnitCount")));
		assertEquals(2, Host.num(Host.get(battle(), "rightUnitCount")));
	}

	@Test
	public void bBackTakesBackThePreviousGeneralsOrder() throws Exception {
		Vector<Object> u = units();
		press(Host.FIRE);                          // 进入单个武将指令操作
		awaitPanel(2);
		assertSame(u.get(0), Host.get(battle(), "selectedUnit"));
		// FIRE chooses the attack and FIRE the first enemy; the turn then passes to unit 1.
		press(Host.FIRE, Host.FIRE);               // 攻击某个敌人, the first enemy
		Host.await("the next general's turn", () -> Host.get(battle(), "selectedUnit") == u.get(1), 3000);
		awaitPanel(2);
		assertTrue(((Vector<?>) Host.get(u.get(0), "pendingQueue")).size() > 0);
		press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE); // 返回上一级
		Host.await("the first general's turn again", () -> Host.get(battle(), "selectedUnit") == u.get(0), 3000);
		awaitPanel(2);
		// Going back to unit 0 empties its pending queue and marks it ready again.
		assertEquals(0, ((Vector<?>) Host.get(u.get(0), "pendingQueue")).size());
		assertEquals(true, Host.get(u.get(0), "ready"));
	}

	@Test
	public void cTheRoundPlaysOutWithDamageNumbersAndADeath() throws Exception {
		Vector<Object> u = units();
		// The back left the cursor on row 3, so as many UP presses as its row reach row 0.
		int row = Host.num(Host.get(Host.get(Host.get(battle(), "attackMode"), "panel"), "cursor"));
		for (int i = 0; i < row; i++) press(Host.UP); // up to 攻击某个敌人
		press(Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE); // both generals attack the first enemy
		// A one-element array, since the lambda cannot assign a local; each 40 ms poll records
		// damage popups on any unit.
		boolean[] numbers = new boolean[1];
		Host.await("the round ends and the main menu is back", () -> {
			for (Object x : u) if (((Vector<?>) Host.get(x, "popups")).size() > 0) numbers[0] = true;
			return state() == 1 && Host.get(battle(), "activePanel") != null;
		}, 20000);
		assertTrue("damage numbers were shown", numbers[0]);
		// Both attacks on unit 2, enemy 101, kill it, leaving one unit on the left.
		assertEquals(true, Host.get(u.get(2), "dead"));
		assertEquals(1, Host.num(Host.get(battle(), "leftUnitCount")));
		assertTrue("the enemy struck back", hp(u.get(0)) + hp(u.get(1)) < 220 + 240);
	}

	@Test
	public void dVictoryPaysGoldAndExperienceLevelsUpAndDropsItems() throws Exception {
		int gold = Host.num(Host.get(engine(), "money"));
		Vector<Object> u = units();
		long maxHp = Host.num(Host.get(u.get(0), "maxHealth"));
		while (state() != 22) {                    // rounds until the last enemy falls
			awaitPanel(1);
			// Six FIREs give the round's orders; the wait after them covers the round itself.
			press(Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE);
			Host.await("the round is over", () -> state() == 22 || state() == 1 && Host.get(battle(), "activePanel") != null, 20000);
		}
		Object result = Host.get(battle(), "resultPanel");
		// The victory paid exactly 30 + 40 gold.
		assertEquals(gold + 30 + 40, Host.num(Host.get(engine(), "money")));
		// 志狼军胜利了 -> level-up message -> each general's gains
		Host.await("the level-up message", () -> {
			// FIRE until the result panel leaves state 0.
			if (Host.num(Host.get(result, "state")) != 0) return true;
			Host.key(Host.FIRE);
			return false;
		}, 10000);
		assertEquals(2, Host.num(Host.get(engine(), "armyLevel")));
		// 50 + 20 + 60 = 130 experience; the level-up spends 100 and leaves 30.
		assertEquals(50 + 20 + 60 - 100, Host.num(Host.get(engine(), "armyExp")));
		byte[][] gains = (byte[][]) Host.get(result, "statDeltas");
		assertEquals(25, gains[0][3]);                 // 关羽: HP +25 (exp.bin class 2)
		// The gain is applied to unit 0's max HP, not only shown.
		assertEquals(maxHp + 25, Host.num(Host.get(u.get(0), "maxHealth")));
		Host.await("the dropped items", () -> {
			if (Host.num(Host.get(result, "state")) == 2) return true;
			Host.key(Host.FIRE);
			return false;
		}, 10000);
		// Checked as at least one, since the count before the battle was not taken.
		assertTrue(Host.num(Host.get(call("GameData", "getOwnedItem", 24), "count")) >= 1); // 还魂丹
		press(Host.FIRE);
		Host.await("back on the map", () -> Host.scene() == engine(), 5000);
		// selectedIndex is 1 after the win and 0 after the defeat in the next test.
		assertEquals(1, Host.num(Host.get(engine(), "selectedIndex")));
		onTheMap();                                // the post-battle row ran
	}

	@Test
	public void eDefeatInAStoryBattleGoesBackToTheMap() throws Exception {
		// One general, 3, against 103 on background 3 as a story battle.
		begin(new int[] { 3 }, new int[] { 103 }, 3, -1, false);
		((long[]) Host.get(units().get(0), "stats"))[3] = 1;
		// Enter the orders, choose the attack, choose the target.
		press(Host.FIRE, Host.FIRE, Host.FIRE);
		awaitState(23, 20000);                     // 全军阵亡
		leaveTheBattle();
		assertEquals(0, Host.num(Host.get(engine(), "selectedIndex")));
		onTheMap();
	}
}
