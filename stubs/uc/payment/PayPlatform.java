// Stand-in for the operator's SMS payment SDK (a billing service, not served by any registry).
// It answers unpaid, always: the purchase call returns false and no purchase is ever made.
package uc.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PayPlatform {

	private PayPlatform() {
	}

	/** Asks the platform to send a payment SMS; never paid here. */
	public static boolean a(MIDlet midlet, Displayable current, String phone, String channel,
			String product, String index, String count, int price) {
		return false;
	}

	/** Reports a finished payment to the platform; nothing to report without one. */
	public static void a(String index, int state) {
	}
}
