/*
 * Base class whose lifecycle, update, paint and key hooks all do nothing, so subclasses override
 * only the hooks they need.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	public byte slotId = -1;
	public MainCanvas owner;

	public void render(Graphics graphics) {
	}

	public void load() {
	}

	public void unload() {
	}

	public void update() {
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void dispose() {
	}

	public void requestRedraw() {
	}
}
