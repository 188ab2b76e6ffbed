/*
 * Moves logo1.png aside before the game starts, so the intro has no logo to show. It then checks
 * that the sound prompt still comes and that logoCount is 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class MenuNoLogoTest {

	@Test
	public void withNoLogoFileTheIntroEndsAtTheSoundPrompt() throws Exception {
		File logo = new File(MenuNoLogoTest.class.getResource("/logo1.png").toURI()), away = new File(logo.getPath() + ".away");
		// A failed rename stops the test, so the game never starts with the logo still in place.
		if (!logo.renameTo(away)) throw new IllegalStateException("logo1.png not set aside");
		try {
			Host.start();
			Host.await("the sound prompt without logos", () -> Menu.state() == Menu.SOUND_PROMPT, 60000);
			Host.awaitText("是否开启声音", 10000);
			assertEquals(0, Host.num(Host.get(Menu.scene(), "logoCount")));
		} finally {
			// Runs even when an assertion fails, so later tests find the logo again.
			away.renameTo(logo);
		}
	}
}
