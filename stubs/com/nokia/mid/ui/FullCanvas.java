// Stand-in for Nokia's UI API extension (not served by any registry): a Canvas that is
// full screen from its constructor. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
