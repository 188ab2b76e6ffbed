/*
 * Starts without sound and picks main-menu row 5; once the text 退出 is shown, the right soft key
 * must destroy the MIDlet.
 */
package unnamed;

import org.junit.Test;

public class MenuExitTest {

	@Test
	public void exitShowsAPromoPageAndThenEndsTheGame() throws Exception {
		Menu.start(false);
		Menu.choose(5);
		Host.awaitText("退出", 5000);
		Host.key(Host.SOFT2);
		Host.await("the MIDlet was destroyed", () -> Host.get("Engine.Midlet.instance") == null, 5000);
	}
}
