/*
 * One game, started once for the class, serves both tests. Its properties come from an asjad
 * resource in a temporary folder. The help and about pages are opened and scrolled, and then the
 * link row must request the WAPURL while the game keeps running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The second test relies on the first having left the menu in state MAIN.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

	/** The game reads its properties from /asjad here, one whose last line has no newline, first on the MIDlet's class path. */
	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("asjad").toFile();
		// No newline after the last property, so the WAPURL value must still be read to the end of
		// the file.
		Files.write(new File(dir, "asjad").toPath(), "GameCenterUrl:http://127.0.0.1/center/\nWAPURL:http://127.0.0.1/games/".getBytes("UTF-8"));
		Menu.start(false, "--appclasspath", dir.getPath());
	}

	@Test
	public void a_helpPagesScrollWithUpAndDown() throws Exception {
		Menu.choose(2);
		Menu.awaitState(Menu.PAGE1);
		Host.awaitText("游戏帮助", 5000);
		Object page = Host.get(Menu.scene(), "helpPanel");
		Host.keys(Host.DOWN, Host.DOWN);
		// scrollOffset counts lines: two downs give 2, and one up brings it back to 1.
		Host.await("two lines down", () -> Host.num(Host.get(page, "scrollOffset")) == 2, 3000);
		Host.key(Host.UP);
		Host.await("one line back", () -> Host.num(Host.get(page, "scrollOffset")) == 1, 3000);
		// Fire closes help and returns to the main menu; the about page is left with the right
		// soft key instead.
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.MAIN);
		Menu.choose(3);
		Menu.awaitState(Menu.PAGE2);
		Host.awaitText("关于游戏", 5000);
		Host.key(Host.SOFT2);
		Menu.awaitState(Menu.MAIN);
	}

	@Test
	public void b_linkRowRequestsTheWapUrlAndStaysWithoutWapExit() throws Exception {
		Menu.choose(4);
		// The first recorded request must be the WAPURL exactly, including the trailing slash.
		Host.await("the link was requested", () -> !Host.requests.isEmpty(), 5000);
		assertEquals("http://127.0.0.1/games/", Host.requests.get(0));
		Menu.awaitState(Menu.MAIN);
		// Without WAPEXIT the MIDlet instance is still present after the request.
		assertFalse(Host.get("Engine.Midlet.instance") == null);
	}
}
