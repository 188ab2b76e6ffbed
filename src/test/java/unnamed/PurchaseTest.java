package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each purchase offer, reached as a user reaches it in a random battle, with the billing's unpaid
 * stand-in: it ends as the game sets out for an unpaid purchase. The tests run in order in one battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends BattleHelper {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		Host.set(engine(), "money", 500);
		// a random battle (the offers come only there), 诸葛亮 as adviser
		begin(new int[] { 4, 2 }, new int[] { 101, 103 }, 1, 4, true);
	}

	static String text() {
		return Host.text().replace("|", "");
	}

	static byte[] storedFlags() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("calvirex", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Waits for a text on screen; the game may draw it a character at a time, digits as sprites. */
	static void awaitText(String part, long ms) throws Exception {
		Host.await("the screen shows " + part + "; it shows " + text(), () -> text().contains(part), ms);
	}

	/** Waits for the shop's message to close by itself (it takes no keys: one held as it closes acts on
	 * the list behind it), then leaves the shop. */
	static void leaveShop() throws Exception {
		Object shop = Host.get(battle(), "activePanel");
		Host.await("the shop's list", () -> Host.num(Host.get(shop, "state")) == 0, 30000);
		Host.key(Host.SOFT2);
		awaitState(1, 3000);
	}

	/** Moves a list of the battle onto a row, a key at a time as a user does. */
	static void onRow(String mode, int row) throws Exception {
		Object list = Host.get(Host.get(battle(), mode), "panel");
		Host.await("row " + row + " of " + mode, () -> {
			int at = Host.num(Host.get(list, "cursor"));
			if (at == row && !(Boolean) Host.get(Host.get(battle(), mode), "confirming")) return true;
			Host.key(at < row ? Host.DOWN : Host.UP);
			return false;
		}, 10000);
	}

	/** The battle's main list (moveMode: 购买药品, 进入单个武将指令操作, 群体作战, ...) onto a row. */
	static void onRow(int row) throws Exception {
		onRow("moveMode", row);
	}

	/** From the battle's main list: 进入单个武将指令操作, then 使用技能 (the adviser's stratagem list). */
	static void openStratagems() throws Exception {
		onRow(1);
		Host.key(Host.FIRE);
		awaitState(2, 3000);
		onRow("attackMode", 1);
		Host.key(Host.FIRE);
		awaitState(13, 3000);
	}

	static int score() throws Exception {
		return Host.num(Host.get(engine(), "money"));
	}

	@Test
	public void offer1TheShopsMoneyRowEndsInSmsNotSent() throws Exception {
		onRow(0); // 购买药品
		Host.key(Host.FIRE);
		awaitState(7, 3000);
		awaitText("兑换", 3000); // the row 兑换50000两 2元
		Host.key(Host.FIRE);
		awaitText("短信未发送", 3000);
		assertEquals(500, score());
		leaveShop();
	}

	@Test
	public void offer2TheSpecialKillGoesBackWithoutMoney() throws Exception {
		onRow(0);
		Host.key(Host.UP); // above row 0: the 一击必杀 button
		awaitText("一击必杀", 3000);
		Host.key(Host.FIRE);
		awaitState(1, 3000);
		assertEquals(29, Host.num(Host.get(battle(), "previousState")));
		assertEquals(500, score());
	}

	@Test
	public void offer3StratagemsAlwaysHitStaysUnboughtAndOffered() throws Exception {
		openStratagems();
		awaitText("%成功", 3000);
		Host.key(Host.FIRE); // row 0: 技能100%成功 2元
		Host.await("back in the stratagem list", () -> state() == 13
				&& Host.num(Host.get(battle(), "previousState")) == 34, 3000);
		Object controller = Host.get("Controller.instance");
		assertFalse((Boolean) Host.call(controller, "isFlagSet", 23));
		// the billing's flags, one a purchase up to index 23, in the calvirex store: none bought
		assertArrayEquals(new byte[24], storedFlags());
		Host.key(Host.SOFT2);
		awaitState(2, 3000);
		Host.key(Host.SOFT2);
		awaitState(1, 3000);
	}

	@Test
	public void offer4TheReviveAfterADefeatEndsTheGame() throws Exception {
		for (Object u : units()) {
			if (!(Boolean) Host.get(u, "enemy")) ((long[]) Host.get(u, "stats"))[3] = 1; // own units nearly dead
		}
		onRow(2); // 群体作战
		Host.key(Host.FIRE);
		awaitText("是否", 3000);
		Host.key(Host.FIRE); // 是
		awaitText("全军阵亡", 10000);
		Host.key(Host.FIRE);
		Host.await("the main menu", () -> Host.scene() == Menu.scene(), 5000);
		assertEquals(31, state()); // it went through the revive offer (state 31), not straight to the menu
	}
}
