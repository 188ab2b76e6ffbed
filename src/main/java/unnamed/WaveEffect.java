/*
 * Draws an image region one pixel row at a time, with each row's source shifted vertically by a
 * sine wave whose phase advances on every call, so repeated calls animate a ripple.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveEffect {
	/**
	 * Quarter-wave sine scaled to 1024, mirrored and negated in drawWave to cover a full cycle of
	 * 40 indices.
	 */
	private final int[] sineTable = new int[] {
		0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024
	};
	private long phase;

	// Draws the image region row by row, each row shifted vertically by a sine offset
	public final void drawWave(Graphics g, Image img, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		if (srcX < 0 || srcY < 0 || width < 0 || height < 0
				|| srcX + width > img.getWidth()
		        || srcY + height > img.getHeight()) {
			throw new IllegalArgumentException();
		}

		int amplitude = height >> 3;
		phase += 1L;

		for (int row = 0; row < height; ++row) {
			// The phase is added before the shift by 6; rows near the top get larger angles
			// because height - row is divided by row + 1.
			long angle = amplitude * (height - row) / (row + 1) + phase << 6;
			int index = (int)((angle % 360L) / 9L);
			int offset;
			if (index < 0) {
				// A negative angle % 360 gives an index from -39 to 0, and adding 39 brings it
				// back into the table's range.
				index += 39;
			}

			if (index < 10) {
				offset = sineTable[index];
			} else {
				if (index < 20) {
					offset = sineTable[19 - index];
				} else {
					if (index < 30) {
						offset = -sineTable[index - 20];
					} else {
						offset = -sineTable[39 - index];
					}
				}
			}

			// Scales the sine value by amplitude, which is height / 8, and grows it for lower
			// rows.
			offset = offset * amplitude * (row + 20) / height * 5 >> 13;
			// Clamping keeps every shifted source row inside the requested region.
			if (row + offset < 0) {
				offset = -row;
			} else {
				if (row + offset >= height) {
					offset = height - row - 1;
				}
			}

			g.setClip(dstX, dstY + row, width, 1);
			g.drawImage(img, dstX - srcX, dstY - srcY - offset, 20);
		}
	}
}
