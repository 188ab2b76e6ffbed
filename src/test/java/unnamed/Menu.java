package unnamed;

import java.util.Vector;

/** The main menu as a user reaches it, for the menu tests. */
final class Menu {
	static final int SOUND_PROMPT = 5, MAIN = 1, SLOTS = 2, SLOT_ACTION = 4, TITLE = 6, PAGE1 = 7, PAGE2 = 8,
			VOLUME = 9, LOADING_GAME = 10, INTRO = 13;

	private Menu() {
	}

	static Object scene() throws Exception {
		return Host.call("MenuScene", "getInstance");
	}

	static int state() throws Exception {
		return Host.num(Host.get(scene(), "state"));
	}

	static void awaitState(final int state) throws Exception {
		Host.await("menu state " + state + " (now " + state() + ")", () -> state() == state, 20000);
	}

	/** Starts the game and answers the sound prompt with the left (on) or right (off) soft key. */
	static void start(boolean sound, String... args) throws Exception {
		Host.start(args);
		answer(sound);
	}

	static void answer(boolean sound) throws Exception {
		awaitState(SOUND_PROMPT);
		Host.key(sound ? Host.SOFT1 : Host.SOFT2);
		if (sound) {
			awaitState(VOLUME);
			Host.awaitText("量", 10000);
			Host.keys(Host.RIGHT, Host.RIGHT, Host.FIRE);
		}
		awaitState(TITLE);
	}

	/** From the title screen to the main menu, then onto a row and select it. */
	static void choose(int row) throws Exception {
		if (state() == TITLE) {
			Host.key(Host.FIRE);
			awaitState(MAIN);
		}
		select(Host.get(scene(), "mainMenu"), row);
	}

	/** Moves a ListView's cursor down onto a row and selects it. */
	static void select(Object list, int row) throws Exception {
		while (Host.num(Host.get(list, "cursor")) != row) Host.key(Host.DOWN);
		Host.key(Host.FIRE);
	}

	/** The texts of a ListView row. */
	static String row(Object list, int row) throws Exception {
		String[][] cells = (String[][]) ((Vector<?>) Host.get(list, "rows")).elementAt(row);
		StringBuilder b = new StringBuilder();
		for (String[] c : cells) b.append(c[0]).append('|');
		return b.toString();
	}
}
