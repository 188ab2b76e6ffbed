/*
 * Walks from the title screen into the first save slot and enters it. The loading screen must show
 * the tip chosen by the menu and the save's place name. The map scene must then take over, and the
 * progress value must read 100 once the canvas stops transitioning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuLoadingTest {

	@Test
	public void enteringAnEmptySlotStartsANewGameBehindTheLoadingScreen() throws Exception {
		Menu.start(false);
		Menu.choose(0);
		Menu.awaitState(Menu.SLOTS);
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.SLOT_ACTION);
		Menu.select(Host.get(Menu.scene(), "archiveMenu"), 0); // the key marks Host.seen()
		// The tip is the message at the menu scene's tipIndex, read before it can change.
		final String tip = ((String[]) Host.get("GameData.messages"))[Host.num(Host.get(Menu.scene(), "tipIndex"))];
		Host.await("the loading screen showed the tip and the place", () -> Host.seen().contains(tip)
				&& Host.seen().contains(((String) Host.get("GameEngine.saveHeader")).replaceFirst(".*`", "")), 15000);
		Host.await("the map scene runs", () -> Host.scene().getClass().getSimpleName().equals("GameEngine"), 20000);
		Host.await("the loading bar is full", () -> !(Boolean) Host.get(Host.get("Engine.Midlet.canvas"), "transitioning"), 20000);
		assertEquals(100, Host.num(Host.get("MainCanvas.progress")));
	}
}
