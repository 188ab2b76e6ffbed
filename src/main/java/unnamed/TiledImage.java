/*
 * Draws one of up to two images, each fetched through GameData.acquireImage, repeated across a
 * grid of rows by columns, with the cell size taken from the first image. The grid starts at 0 by
 * 0, so setGrid must be called before draw shows anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage {
	private Image[]  frames = new Image[2];
	private String[] sources;
	private short rows;
	short cellHeight;
	private short cols;
	short cellWidth;

	public final void addFrame(String path) {
		// The image is acquired even when both slots are already full, in which case it is not
		// kept.
		Image img = GameData.acquireImage(path).frames[0];
		for (int i = 0; i < 2; ++i) {
			if (frames[i] == null) {
				sources[i] = path;
				frames[i] = img;
				break;
			}
		}
	}

	public TiledImage(String initialPath) {
		sources = new String[2];
		cols = 0;
		rows = 0;
		addFrame(initialPath);
		Image frame = frames[0];
		cellHeight = (short) frame.getHeight();
		cellWidth = (short) frame.getWidth();
	}

	public final void setGrid(int rowCount, int colCount) {
		if (cols != colCount || rows != rowCount) {
			cols = (short) colCount;
			rows = (short) rowCount;
		}
	}

	public final void draw(Graphics g, int startX, int y, int frameIndex) {
		int x = startX;
		Image frame = frames[frameIndex];
		for (int i = 0; i < rows; ++i) {
			for (int j = 0; j < cols; ++j) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give each cell's top-left
				// corner.
				g.drawImage(frame, x, y, 20);
				x += cellWidth;
			}
			x = startX;
			y += cellHeight;
		}
	}
}
