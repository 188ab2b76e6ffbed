package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Paid purchases. Only this test class pays: it compiles a paying uc.payment.PayPlatform into a
 * folder of its own and puts that folder first on the MIDlet's class path (--appclasspath), so the
 * emulator's MIDlet class loader takes it before the unpaid stand-in in target/classes. Every other
 * test (another JVM) keeps the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchasePaidTest extends BattleHelper {
	private static final String PAYING = "package uc.payment;\n"
			+ "public final class PayPlatform {\n"
			+ "  public static boolean a(javax.microedition.midlet.MIDlet m, javax.microedition.lcdui.Displayable d,"
			+ " String phone, String channel, String product, String index, String count, int price) { return true; }\n"
			+ "  public static void a(String index, int state) { }\n"
			+ "}\n";

	private static File payer;

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("purchase").toFile();
		payer = new File(dir, "payer");
		payer.mkdirs();
		File src = new File(dir, "PayPlatform.java");
		Files.write(src.toPath(), PAYING.getBytes("UTF-8"));
		String cp = jarOf(MIDlet.class) + File.pathSeparator + jarOf(Displayable.class);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", cp, "-d",
				payer.getPath(), src.getPath()));
		// saves in files under a home of this test, so they outlive a restart of the MIDlet
		System.setProperty("user.home", new File(dir, "home").getPath());
		startInBattle();
	}

	private static String jarOf(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Starts the game (again), then a new game onto the map and a random battle with 诸葛亮 as adviser. */
	private static void startInBattle() throws Exception {
		Host.start("--rms", "file", "--appclasspath", payer.getPath());
		// after a restart the emulator's launcher may be current for a moment
		Host.await("the game's MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Engine.Midlet"), 20000);
		Menu.answer(false); // no sound
		Menu.choose(0);
		onTheMap();
		Host.set(engine(), "money", 500);
		begin(new int[] { 4, 2 }, new int[] { 101, 103 }, 1, 4, true);
	}

	private static Object controller() throws Exception {
		return Host.get("Controller.instance");
	}

	@Test
	public void paid1TheShopsMoneyRowGivesTheMoneyAndIsNotKeptAsBought() throws Exception {
		PurchaseTest.onRow(0); // 购买药品
		Host.key(Host.FIRE);
		awaitState(7, 3000);
		PurchaseTest.awaitText("兑换", 3000);
		Host.key(Host.FIRE);
		PurchaseTest.awaitText("发送成功,获得", 3000);
		assertEquals(50500, PurchaseTest.score());
		assertFalse((Boolean) Host.call(controller(), "isFlagSet", 21));
		assertEquals(0, PurchaseTest.storedFlags()[21]);
		PurchaseTest.leaveShop();
	}

	@Test
	public void paid2StratagemsAlwaysHitIsGrantedAndKeptAcrossARestart() throws Exception {
		PurchaseTest.openStratagems();
		PurchaseTest.awaitText("%成功", 3000);
		Host.key(Host.FIRE); // row 0: 技能100%成功 2元
		PurchaseTest.awaitText("计谋必定命中已经激活", 3000);
		assertTrue((Boolean) Host.call(controller(), "isFlagSet", 23));
		byte[] flags = PurchaseTest.storedFlags();
		assertEquals(24, flags.length);
		assertEquals(1, flags[23]);

		// restart: a new MIDlet reads the calvirex store again
		Object before = controller();
		Host.call(Host.get("Engine.Midlet.instance"), "destroyApp", true);
		startInBattle();
		assertTrue(controller() != before);
		assertTrue((Boolean) Host.call(controller(), "isFlagSet", 23));
		PurchaseTest.openStratagems();
		PurchaseTest.awaitText("火计", 3000); // the adviser's first stratagem
		assertFalse(PurchaseTest.text().contains("%成功")); // the offer is gone
	}
}
