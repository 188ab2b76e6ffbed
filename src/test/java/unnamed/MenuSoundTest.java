/*
 * Tests run in name order on one game started by the first test. The left soft key at the prompt
 * turns sound on. Volume changes are kept by fire and undone by the right soft key. Confirming a
 * volume of 0 turns sound off, and the main menu's volume row reflects each change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The later tests continue from the state the earlier ones leave, without starting again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSoundTest {

	static Object audio() throws Exception {
		return Host.get(Host.get("Engine.Midlet.canvas"), "audio");
	}

	/**
	 * Polls the audio object's volume for up to three seconds, because key handling is not
	 * immediate.
	 */
	static void awaitVolume(int volume) throws Exception {
		Host.await("volume " + volume, () -> Host.num(Host.get(audio(), "volume")) == volume, 3000);
	}

	@Test
	public void a_leftSoftKeyAtThePromptTurnsSoundOnAndOpensTheVolume() throws Exception {
		Host.start();
		Host.awaitText("是否开启声音", 20000);
		Host.key(Host.SOFT1);
		Menu.awaitState(Menu.VOLUME);
		assertEquals(true, Host.get(Menu.scene(), "soundEnabled"));
		Host.awaitText("量", 5000);
	}

	@Test
	public void b_volumeStepsByFifthsConfirmKeepsAndCancelRestores() throws Exception {
		// Two steps right land on 40.
		Host.keys(Host.RIGHT, Host.RIGHT);
		awaitVolume(40);
		Host.key(Host.FIRE);
		Menu.awaitState(Menu.TITLE);
		assertEquals(40, Host.num(Host.get(audio(), "volume")));
		Menu.choose(1);
		Menu.awaitState(Menu.VOLUME);
		// Three steps left from 40 land on 0, so the value stops at zero rather than going below
		// it.
		Host.keys(Host.LEFT, Host.LEFT, Host.LEFT);
		awaitVolume(0);
		// The right soft key cancels, and the volume goes back to the 40 confirmed earlier.
		Host.key(Host.SOFT2);
		Menu.awaitState(Menu.TITLE);
		assertEquals(40, Host.num(Host.get(audio(), "volume")));
		// row joins each cell's first text with a bar, so the check looks for a cell reading 1.
		assertTrue(Menu.row(Host.get(Menu.scene(), "mainMenu"), 1).contains("1|"));
	}

	@Test
	public void c_volumeZeroTurnsSoundOffAndTheRowShowsIt() throws Exception {
		Menu.choose(1);
		Menu.awaitState(Menu.VOLUME);
		// Two steps left from 40 reach 0, and fire confirms it.
		Host.keys(Host.LEFT, Host.LEFT, Host.FIRE);
		Menu.awaitState(Menu.TITLE);
		assertEquals(false, Host.get(Menu.scene(), "soundEnabled"));
		// At volume 0 the row's cell reads 6 instead.
		assertTrue(Menu.row(Host.get(Menu.scene(), "mainMenu"), 1).contains("6|"));
	}
}
