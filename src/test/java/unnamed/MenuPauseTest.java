/*
 * Starts once with sound on and goes past the title to the main menu. The tests run in name order
 * against that one game. The first checks that the menu's music is playing. The second pauses the
 * MIDlet through the emulator bridge and starts it again, then checks that a key resumes play with
 * a new player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPauseTest {

	@BeforeClass
	public static void start() throws Exception {
		Menu.start(true);
		// Answering with sound leaves the game on the title, where fire opens the main menu.
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.MAIN);
	}

	static Object audio() throws Exception {
		// The canvas's audio object, read again on each call so the test sees its current player.
		return Host.get(Host.get("Engine.Midlet.canvas"), "audio");
	}

	@Test
	public void a_menuMusicIsCreatedAndStarted() throws Exception {
		// The audio object plays the music id the menu scene asks for.
		assertEquals(Host.num(Host.get(Menu.scene(), "musicId")), Host.num(Host.get(audio(), "musicId")));
		assertNotNull(Host.get(audio(), "player"));
	}

	@Test
	public void b_hidingPausesReleasesTheMusicAndAKeyResumes() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		// The player must already be null once pauseApp returns, with no wait.
		assertNull(Host.get(audio(), "player"));
		MIDletBridge.getMIDletAccess().startApp();
		Host.awaitText("按任意键继续", 5000);
		Host.key(Host.FIRE);
		// The resume text disappears only after a key, and the menu state stays MAIN.
		Host.await("the game runs again", () -> !Host.text().contains("按任意键继续"), 5000);
		assertNotNull(Host.get(audio(), "player"));
		assertEquals(Menu.MAIN, Menu.state());
	}
}
