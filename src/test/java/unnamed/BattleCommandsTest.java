/*
 * Drives one random battle through its menus with key presses and checks what each command costs,
 * refuses or changes. The tests run in name order and share the battle begun once in start(). Each
 * test therefore expects the panel and SP the test before it left: panel 1 each time, with energy
 * 60 after the stratagem test, 0 after the formations and 30 after the items. Each step presses
 * keys and then waits for a battle state, a panel or text on screen before it asserts on fields
 * read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle menu's commands in one random battle, adviser 刘备 (SP 60), in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandsTest extends BattleHelper {

	/**
	 * Runs once before all tests; the three item counts raised here are what the item test later
	 * finds in its list.
	 */
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		// what the squad carries
		call("GameData", "changeItemCount", 23, 1);
		call("GameData", "changeItemCount", 24, 1);
		call("GameData", "changeItemCount", 25, 1);
		// begin adds the squad before the enemies, so units 0 and 1 are parties 1 and 2 and units
		// 2 and 3 are enemies 101 and 103; adviser 1 supplies the SP pool.
		begin(new int[] { 1, 2 }, new int[] { 101, 103 }, 1, 1, true);
	}

	@Test
	public void aStratagemCostsSpAndRefusesToAssassinateTheLeader() throws Exception {
		Vector<Object> u = units();
		press(Host.FIRE);                                   // 刘备's orders
		row("attackMode", "panel", 1);
		press(Host.FIRE);                                   // 使用技能攻击敌方
		awaitPanel(13);
		row("stratagemMode", "panel", 3);                   // 暗杀 (row 0 offers 技能100%成功)
		// 张角 is the second enemy target, hence DOWN before the last FIRE; the refusal comes as
		// message state 28.
		press(Host.FIRE, Host.DOWN, Host.FIRE);             // on 张角
		awaitState(28, 3000);
		Host.awaitText("不能暗杀此人", 3000);
		dismiss(28);
		// SOFT2 leaves the target list for the stratagem panel.
		press(Host.SOFT2);
		awaitPanel(13);
		row("stratagemMode", "panel", 1);                   // 火计 on 黄巾兵
		press(Host.FIRE, Host.FIRE);
		// Casting ends 刘备's turn: panel 2 returns for unit 1, and energy fell from 60 to 50, so 火计
		// costs 10.
		awaitPanel(2);
		assertSame(u.get(1), Host.get(battle(), "selectedUnit"));
		assertEquals(50, energy());
		boolean fire = false;
		// An order in the pending queue with 2 and 51 in its first two slots is taken as the 火计
		// cast.
		for (Object o : (Vector<?>) Host.get(u.get(0), "pendingQueue")) fire |= ((long[]) o)[0] == 2 && ((long[]) o)[1] == 51;
		assertTrue("刘备 casts 火计", fire);
		row("attackMode", "panel", 3);                      // 返回上一级 twice: the SP comes back
		press(Host.FIRE);
		awaitPanel(2);
		// Withdrawing 刘备's order refunds the 10 SP; the next FIRE on the same row leaves panel 2
		// for panel 1.
		assertEquals(60, energy());
		press(Host.FIRE);
		awaitPanel(1);
	}

	@Test
	public void bFormationsArePaidFromTheSpPool() throws Exception {
		Object b = battle();
		row("moveMode", "panel", 3);                        // 设置当前阵型
		press(Host.FIRE);
		awaitPanel(6);
		// The cursor starts on row 0, 鱼鳞阵, which takes energy from 60 to 50.
		press(Host.FIRE);                                   // 鱼鳞阵
		awaitPanel(1);
		assertEquals("鱼鳞阵", Host.get(Host.get(b, "ownFormation"), "name"));
		assertEquals(50, energy());
		row("moveMode", "panel", 3);
		press(Host.FIRE);
		awaitPanel(6);
		// Choosing the formation already set only shows 已布鱼鳞阵; the 30 left after 八门金锁阵 costs 20
		// shows that this repeat took nothing.
		press(Host.FIRE);
		Host.awaitText("已布鱼鳞阵", 3000);
		// The message needs FIRE to close, so the condition presses once per poll until the
		// strategy panel's popup is null.
		Host.await("the message closes", () -> { Host.key(Host.FIRE); return Host.get(Host.get(b, "strategyMode"), "popup") == null; }, 5000);
		row("strategyMode", "shopList", 1);                 // 鹤翼阵 needs 3 generals
		press(Host.FIRE);
		// With a squad of two, the formation that needs 3 generals is refused in state 21 and
		// panel 6 comes back.
		awaitState(21, 3000);
		Host.awaitText("布阵人数不足", 3000);
		dismiss(21);
		awaitPanel(6);
		row("strategyMode", "shopList", 2);                 // 八门金锁阵: choose the gate general
		press(Host.FIRE);
		// 八门金锁阵 asks for its gate general in state 11; FIRE confirms, and its 20 SP leaves 50 − 20
		// = 30.
		awaitState(11, 3000);
		press(Host.FIRE);
		awaitPanel(1);
		assertEquals(30, energy());
		Vector<Object> u = units();
		// After the gate choice unit 0 is not paused and unit 1 is.
		assertFalse((Boolean) Host.get(u.get(0), "paused"));
		assertTrue((Boolean) Host.get(u.get(1), "paused"));
		for (int f : new int[] { 0, 2 }) {                  // 鱼鳞阵 then 八门金锁阵 again: 10 + 20
			row("moveMode", "panel", 3);
			press(Host.FIRE);
			awaitPanel(6);
			row("strategyMode", "shopList", f);
			press(Host.FIRE);
			if (f == 2) {
				awaitState(11, 3000);
				press(Host.FIRE);
			}
			awaitPanel(1);
		}
		// 30 − 10 − 20 leaves the pool empty.
		assertEquals(0, energy());
		row("moveMode", "panel", 3);
		press(Host.FIRE);
		awaitPanel(6);
		row("strategyMode", "shopList", 0);
		press(Host.FIRE);
		// With 0 SP even the 10-SP 鱼鳞阵 is refused, and the formation the loop set stays.
		Host.awaitText("谋略值不够", 3000);
		assertEquals("八门金锁阵", Host.get(Host.get(b, "ownFormation"), "name"));
		Host.await("the message closes", () -> { Host.key(Host.FIRE); return Host.get(Host.get(b, "strategyMode"), "popup") == null; }, 5000);
		press(Host.SOFT2);
		awaitPanel(1);
	}

	@Test
	public void cAStratagemWithTooLittleSpIsRefused() throws Exception {
		// Starts on panel 1 with 0 SP, left so by the formation test.
		press(Host.FIRE);
		row("attackMode", "panel", 1);
		press(Host.FIRE);
		awaitPanel(13);
		row("stratagemMode", "panel", 1);
		press(Host.FIRE);
		// 火计 on row 1 needs 10 SP, so choosing it is refused in state 24.
		awaitState(24, 3000);
		Host.awaitText("计谋值不足", 3000);
		dismiss(24);
		// SOFT2 leaves the stratagem panel for panel 2; 返回上一级 then returns to panel 1.
		press(Host.SOFT2);
		awaitPanel(2);
		row("attackMode", "panel", 3);
		press(Host.FIRE);
		awaitPanel(1);
	}

	@Test
	public void dItemsCheckTheirTargetAndAreUsedUp() throws Exception {
		// Row 4 opens the item panel, state 16.
		row("moveMode", "panel", 4);
		press(Host.FIRE);
		awaitPanel(16);
		// The first item goes to the first target, who is at full HP, so the message state 35
		// refuses it.
		press(Host.FIRE, Host.FIRE);                        // 金创药 on a general at full HP
		Host.awaitText("兵力已完全恢复", 3000);
		dismiss(35);
		press(Host.SOFT2);
		awaitPanel(16);
		row("formationMode", "panel", 1);                   // 清心丹: the adviser's SP
		press(Host.FIRE, Host.FIRE);
		awaitPanel(1);
		// Energy rises from 0 to 30.
		assertEquals(30, energy());
		// Item 23 had a count of 1 from start(), so after this use getOwnedItem returns null: a
		// used-up item leaves the owned list.
		assertEquals(null, call("GameData", "getOwnedItem", 23));
		row("moveMode", "panel", 4);
		press(Host.FIRE);
		awaitPanel(16);
		row("formationMode", "panel", 1);                   // 还魂丹 (清心丹 is used up) with nobody fallen
		press(Host.FIRE);
		awaitState(20, 3000);
		Host.awaitText("没有阵亡武将", 3000);
		dismiss(20);
		awaitPanel(16);
		press(Host.SOFT2);
		awaitPanel(1);
	}

	@Test
	public void eMedicineIsBoughtInOnesThreesAndTens() throws Exception {
		Object e = engine();
		// Money is set to 500 so the prices can be checked exactly.
		Host.set(e, "money", 500);
		// Item 21's count before buying, for the check after it.
		int before = Host.num(Host.get(call("GameData", "getOwnedItem", 21), "count"));
		row("moveMode", "panel", 0);                        // 购买药品
		press(Host.FIRE);
		awaitPanel(7);
		Object shop = Host.get(battle(), "supportMode");
		row("supportMode", "itemMenu", 1);                  // 金创药 (row 0 offers money by SMS)
		press(Host.FIRE);
		row("supportMode", "buyMenu", 1);                   // buy 3
		press(Host.FIRE);
		// Three cost 150 here: money goes from 500 to 350, and the count rises by 3.
		Host.await("bought", () -> Host.num(Host.get(e, "money")) == 350, 3000);
		assertEquals(before + 3, Host.num(Host.get(call("GameData", "getOwnedItem", 21), "count")));
		press(Host.FIRE);
		row("supportMode", "buyMenu", 2);                   // 10 for 500 with 350
		press(Host.FIRE);
		// Ten cost 500, more than the 350 left, so money stays.
		Host.awaitText("金钱不足", 3000);
		assertEquals(350, Host.num(Host.get(e, "money")));
		backToShopList(shop);
		// Brings the count from before + 3 up to exactly 95; e.g. before 2: 5 + 90 = 95.
		call("GameData", "changeItemCount", 21, 95 - before - 3);
		// Ample money, so only the 99 cap can refuse the next buy.
		Host.set(e, "money", 5000);
		row("supportMode", "itemMenu", 1);
		press(Host.FIRE);
		row("supportMode", "buyMenu", 2);                   // 95 + 10 > 99
		press(Host.FIRE);
		Host.awaitText("物品已到达上限", 3000);
		// The refused buy leaves the money untouched.
		assertEquals(5000, Host.num(Host.get(e, "money")));
		backToShopList(shop);
		press(Host.SOFT2);
		awaitPanel(1);
	}

	/** Waits for the shop's message (and the SMS money offer that follows 金钱不足) to close by itself, then
	 * closes the buy menu. */
	private static void backToShopList(Object shop) throws Exception {
		Host.await("the buy menu", () -> {
			int s = Host.num(Host.get(shop, "state"));
			return s == 0 || s == 1;
		}, 30000);
		// Shop state 1 is the buy menu still open, and SOFT2 closes it; state 0 is already the
		// shop list and needs no key.
		if (Host.num(Host.get(shop, "state")) == 1) press(Host.SOFT2);
		Host.await("the shop list", () -> Host.num(Host.get(shop, "state")) == 0, 3000);
	}

	@Test
	public void fViewGeneralShowsTheEnemysStatsThenItsFormationsAndStratagems() throws Exception {
		// Row 5 opens the view panel, state 3, on 黄巾兵.
		row("moveMode", "panel", 5);                        // 观察某个武将的资料
		press(Host.FIRE);
		awaitPanel(3);
		Host.awaitText("黄巾兵", 3000);
		press(Host.DOWN);                                   // the next enemy
		Host.awaitText("张角", 3000);
		press(Host.FIRE);                                   // its formations and stratagems
		Host.awaitText("火计", 3000);
		Host.awaitText("鱼鳞阵", 3000);
		// FIRE closes the formations view and SOFT2 leaves panel 3.
		press(Host.FIRE, Host.SOFT2);
		awaitPanel(1);
	}

	@Test
	public void gTheKillButtonsIconIsDrawnBesideIt() throws Exception {
		Object button = Host.get(Host.get(battle(), "moveMode"), "button");
		int right = Host.num(call(button, "getRightX")), y = Host.num(call(button, "getPosY")); // its right edge, its middle
		BufferedImage icon = ImageIO.read(BattleCommandsTest.class.getResource("/system/10.png"));
		// The icon's centre pixel, alpha masked off, is the colour to look for.
		int colour = icon.getRGB(icon.getWidth() / 2, icon.getHeight() / 2) & 0xFFFFFF;
		// 8 px right of the button's right edge, on its y, the screen must show that colour.
		assertEquals(colour, Host.screen().getRGB(right + 8, y) & 0xFFFFFF);
		// At x = 8 on the same row the colour must differ, so the match is not just the
		// background.
		assertNotEquals(colour, Host.screen().getRGB(8, y) & 0xFFFFFF);
	}

	@Test
	public void hAStratagemWithoutStatusAnimationPlaysOut() throws Exception {
		Object b = battle();
		Vector<Object> u = units();
		// HP is stats[3]; the sum over both enemies is compared after the round.
		long hp = hp(u.get(2)) + hp(u.get(3));
		press(Host.FIRE);
		row("attackMode", "panel", 1);
		press(Host.FIRE);
		awaitPanel(13);
		row("stratagemMode", "panel", 4);                   // 落石 (no caster animation), 5 SP
		// The first FIRE picks 落石 and the second its target; the pool holds 30 from the item test.
		press(Host.FIRE, Host.FIRE);
		awaitPanel(2);
		row("attackMode", "panel", 0);
		press(Host.FIRE, Host.FIRE);                        // 关羽 attacks
		// The round may end the battle, so victory state 22 also ends the wait.
		Host.await("the round is over", () -> state() == 1 && Host.get(b, "activePanel") != null || state() == 22, 20000);
		assertTrue(hp(u.get(2)) + hp(u.get(3)) < hp);
	}
}
