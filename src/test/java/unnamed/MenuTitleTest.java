/*
 * The right soft key at the prompt turns sound off, and the intro passes on to the title. The
 * title must then stay put until a key, here LEFT, opens the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTitleTest {

	@Test
	public void rightSoftKeyTurnsSoundOffThenIntroAndTitleWaitForAKey() throws Exception {
		Host.start();
		Menu.awaitState(Menu.SOUND_PROMPT);
		Host.key(Host.SOFT2);
		assertEquals(false, Host.get(Menu.scene(), "soundEnabled"));
		Menu.awaitState(Menu.INTRO);
		Menu.awaitState(Menu.TITLE);
		// The pause shows that the title does not move on by itself after a second and a half.
		Thread.sleep(1500);
		assertEquals(Menu.TITLE, Menu.state());
		Host.key(Host.LEFT);
		Menu.awaitState(Menu.MAIN);
	}
}
