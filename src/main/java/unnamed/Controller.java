package unnamed;

import javax.microedition.lcdui.Graphics;

// The purchase controller between the game and the SMS billing (calvirex).
public final class Controller {
	private static Controller instance;

	/**
	 * Feature bits in UiHelper.getBit order: bit n set means feature n is enabled or bought
	 * (1 billing offers shown, 23 stratagems always hit). All clear until billing is wired.
	 */
	public byte[] unlockFlags = new byte[4];

	/**
	 * True while a purchase dialog runs; the scene then paints it and forwards keys.
	 */
	private boolean busy;

	public static Controller getInstance() {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	private Controller() {
	}

	public final boolean isFlagSet(int id) {
		return UiHelper.getBit(this.unlockFlags, id);
	}

	/**
	 * Starts purchase id (20 revive, 21 money, 22 special kill, 23 stratagems always hit);
	 * permanent marks a lasting unlock. No billing is wired yet: nothing is sent, no dialog
	 * opens, and the result register reads "not sent".
	 */
	public final void setFlag(int id, boolean permanent) {
		this.busy = false;
		GameEngine.getInstance().selectedIndex = 0;
	}

	public final boolean isBusy() {
		return this.busy;
	}

	public final void paint(Graphics graphics) {
	}

	public final void press(int keyCode) {
	}
}
