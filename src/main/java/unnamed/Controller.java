package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calvirex.IISmsPaint;
import calvirex.SmsStore;
import calvirex.bwPaySMS;

// The purchase controller between the game and the SMS billing (calvirex).
public final class Controller implements IISmsPaint {
	private static Controller instance;

	/**
	 * Purchase ids are the billing's menu indices; its flags (one byte each, kept in the
	 * "calvirex" record store) reach index 23.
	 */
	private static final int FLAG_COUNT = 24;

	/**
	 * Price of a purchase in yuan: the offers show "2元"; the billing sends it as numType*10.
	 */
	private static final int PRICE = 2;

	/**
	 * The operator's channel (3 characters) and product (2 characters) codes and the SMS
	 * number are issued with the billing contract; none is in the code base.
	 */
	private static final String PAY_CODE = "00000";
	private static final String PHONE = "";

	/**
	 * Feature bits in UiHelper.getBit order: bit n set means feature n is enabled or bought
	 * (1 billing offers shown, 23 stratagems always hit).
	 */
	public byte[] unlockFlags = new byte[4];

	/**
	 * True while a purchase runs; the scene then paints it and forwards keys.
	 */
	private boolean busy;

	private bwPaySMS sms;

	public static Controller getInstance() {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	private Controller() {
		// reads the bought flags from the "calvirex" store (creates it on the first start)
		this.sms = new bwPaySMS(this, PAY_CODE, FLAG_COUNT, 0xFFFFFF, 0x000000, Engine.Midlet.instance,
				Engine.Midlet.canvas, 2, 0, Font.getDefaultFont(), true);
		// the billing is set up: its offers are shown
		UiHelper.setBit(this.unlockFlags, 1, 1);
		// lasting purchases bought before
		for (int i = 0; i < FLAG_COUNT; i++) {
			if (this.sms.isSend(i)) {
				UiHelper.setBit(this.unlockFlags, i, 1);
			}
		}
	}

	public final boolean isFlagSet(int id) {
		return UiHelper.getBit(this.unlockFlags, id);
	}

	/**
	 * Starts purchase id (20 revive, 21 money, 22 special kill, 23 stratagems always hit);
	 * permanent marks a lasting unlock. The result register GameEngine.selectedIndex reads
	 * 1 once the billing has been paid, 0 otherwise.
	 */
	public final void setFlag(int id, boolean permanent) {
		GameEngine.getInstance().selectedIndex = 0;
		this.busy = true;
		this.sms.doBwPay(PRICE, id, PHONE, false, true);
		if (this.sms.isSend(id)) {
			if (permanent) {
				UiHelper.setBit(this.unlockFlags, id, 1);
			} else {
				// a one-time purchase is used up: it is not kept as bought
				SmsStore.sentFlags[id] = (byte) 0x00;
				SmsStore.sync(true);
			}
			GameEngine.getInstance().selectedIndex = 1;
		}
		this.busy = false;
	}

	public final boolean isBusy() {
		return this.busy;
	}

	public final void paint(Graphics graphics) {
		this.sms.paint(graphics);
	}

	public final void press(int keyCode) {
		this.sms.keyPressed(keyCode);
	}
}
