/*
 * Shows text wrapped to the view width as 18-pixel lines in a scrollable window, with bobbing
 * arrows at the top and bottom edges when more lines lie above or below. The text is wrapped only
 * on the first setBounds call, so setBounds must come before centerText, update or paint. update
 * scrolls on key values 1 and 2 and sets confirmed on 16, 32 or 64. paint carries each line's
 * ending colour and style into the next line through lineStyles.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextListView extends Sprite {
	private Image arrowImage;
	private String text;
	private short textX;
	short textY;
	private Vector lines;
	short visibleLines;
	boolean confirmed;
	private short scrollOffset;
	private int[][] lineStyles;
	private byte arrowPhase;
	boolean showFrame = true;

	public TextListView(String text) {
		this.text = text;
		this.arrowImage = GameData.acquireImage("/system/28").frames[0];
	}

	public final void setBounds(int left, int top, int newWidth, int newHeight) {
		// Wrapping happens once; later calls only move or resize the view and keep the line count.
		if (this.text != null && this.lines == null) {
			this.lines = new Vector();
			UiHelper.wrapText(this.text, this.lines, newWidth);
			this.text = null;
			// A height of 100 shows 100 / 18 = 5 lines, capped below at the wrapped line count.
			this.visibleLines = (short) (newHeight / 18);
			// One row more than lines so the last visible line can record state for a row after
			// it; row 0 starts white (0xFFFFFF) with style flag 0.
			this.lineStyles = new int[this.lines.size() + 1][2];
			this.lineStyles[0][0] = 16777215;
			if (this.visibleLines > this.lines.size()) {
				this.visibleLines = (short) this.lines.size();
			}
		}

		this.posX = (short) left;
		this.posY = (short) top;
		this.width = (short) newWidth;
		this.height = (short) newHeight;
	}

	public final void centerText() {
		int maxWidth = 0;
		for (int index = 0; index < this.lines.size(); index++) {
			int measured = UiHelper.measureTextWidth((String) this.lines.elementAt(index));
			if (measured > maxWidth) {
				maxWidth = measured;
			}
		}
		// Centres the widest wrapped line horizontally and the visible lines vertically inside the
		// view.
		textX = (short) ((this.width - maxWidth) >> 1);
		textY = (short) ((height - visibleLines * 18) >> 1);
	}

	public final void update() {
		++this.arrowPhase;
		// arrowPhase cycles 0 to 3, so the arrow offset arrowPhase >> 1 goes 0, 0, 1, 1 for a
		// one-pixel bob.
		this.arrowPhase = (byte) (this.arrowPhase % 4);
		if (KeyInput.getKeys() != 0) {
			switch (KeyInput.getKeys()) {
			case 1:
				if (this.scrollOffset > 0) {
					--this.scrollOffset;
				}

				KeyInput.clearKeys();
				return;
			case 2:
				// The last scroll position shows the final visibleLines lines, so lines.size() -
				// visibleLines is the limit.
				if (this.scrollOffset < this.lines.size() - this.visibleLines) {
					++this.scrollOffset;
				}

				KeyInput.clearKeys();
				return;
			case 16:
			case 32:
			case 64:
				this.confirmed = true;
				KeyInput.clearKeys();
			default:
				return;
			}
		}
	}

	public final void reset() {
		GameData.releaseImage("/system/28");
		this.arrowImage = null;
	}

	public final void paint(Graphics graphics) {
		if (this.showFrame) {
			UiHelper.drawPanel(graphics, 9, this.posX, this.posY, this.width, this.height);
		}

		int arrowX = 0;
		int lineX = this.posX + this.textX;
		int lineY = this.posY + this.textY;
		graphics.setColor(16777215);

		for (int line = 0; line < this.visibleLines; ++line) {
			String lineText = (String) this.lines.elementAt(this.scrollOffset + line);
			// Column 1 of lineStyles is 0 until recorded, 1 when the line before ended with its
			// style open and 2 when it ended closed; only 1 is passed on to drawRichText, and a
			// recorded row is never overwritten.
			graphics.setColor(this.lineStyles[this.scrollOffset + line][0]);
			boolean styleOpen = UiHelper.drawRichText(graphics, lineText, lineX, lineY, -1,
					this.lineStyles[this.scrollOffset + line][1] == 1);
			// remember the colour and style a line ends with so the next line starts with them
			if (this.lineStyles[this.scrollOffset + line + 1][1] == 0) {
				this.lineStyles[this.scrollOffset + line + 1][0] = graphics.getColor();
				this.lineStyles[this.scrollOffset + line + 1][1] = (byte) (styleOpen ? 1 : 2);
			}

			lineY += 18;
		}

		arrowX = this.posX + (this.width >> 1);
		if (this.scrollOffset > 0) {
			// Anchor 17 is top-centre; this arrow shows when lines lie above the window.
			graphics.drawImage(this.arrowImage, arrowX, this.posY + (this.arrowPhase >> 1) + 2, 17);
		}

		// When lines lie below, the same arrow image is drawn at the bottom edge with
		// bottom-centre anchor 33 and transform argument 1.
		if (this.scrollOffset + this.visibleLines < this.lines.size()) {
			ActionData.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
					this.arrowImage.getHeight(), 1, arrowX, this.posY + this.height - (this.arrowPhase >> 1), 33);
		}

	}
}
