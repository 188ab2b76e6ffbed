/*
 * Draws one cell of a sprite sheet cut into equal rows and columns, steps through the cells on a
 * tick counter, and moves by a fixed velocity each time move is called. The constructor takes the
 * sheet from GameData by path, and release hands it back by the same path, so release must come
 * after the last render call. Each render method clips the Graphics to one frame-sized rectangle
 * and draws the whole sheet shifted so that only the wanted cell falls inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	private Image image;
	private String imagePath;
	/**
	 * Maps each animation step to a sheet cell number; the constructor fills it with 0 to
	 * rows*cols-1 in order, so step n shows cell n.
	 */
	short[] frameIndices;
	private short columns;
	short frameWidth;
	short frameHeight;
	short frameIndex;
	private byte tickCount;
	byte ticksPerFrame;
	private short x = 0;
	short y = 0;
	private byte velocityX;
	private byte velocityY;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public AnimatedSprite(String imagePath, int rows, int cols) {
		this.imagePath = imagePath;
		this.image = GameData.acquireImage(this.imagePath).frames[0];
		this.columns = (short) cols;
		this.frameIndices = new short[rows * cols];

		for (short frame = 0; frame < this.frameIndices.length; ++frame) {
			this.frameIndices[frame] = frame;
		}

		// Frame size is the sheet size divided evenly, e.g. a 96x64 sheet with 2 rows and 3
		// columns gives 32x32 frames; any remainder pixels lie outside every cell.
		this.frameWidth = (short) (this.image.getWidth() / cols);
		this.frameHeight = (short) (this.image.getHeight() / rows);
		// At 1, nextFrame advances the step on every call.
		this.ticksPerFrame = 1;
	}

	public final void setVelocity(int dx, int dy) {
		this.velocityX = (byte) dx;
		this.velocityY = (byte) dy;
	}

	public final void setPosition(int newX, int newY) {
		this.x = (short) newX;
		this.y = (short) newY;
	}

	public final void move() {
		// Velocity is added once per call and the result is truncated to short.
		this.x = (short) (this.x + this.velocityX);
		this.y = (short) (this.y + this.velocityY);
	}

	public final void nextFrame() {
		++this.tickCount;
		// With ticksPerFrame 3 the step advances on every third call and wraps to 0 after the last
		// entry of frameIndices.
		if (this.tickCount >= this.ticksPerFrame) {
			this.tickCount = 0;
			++this.frameIndex;
			if (this.frameIndex > this.frameIndices.length - 1) {
				this.frameIndex = 0;
			}
		}

	}

	public final void release() {
		GameData.releaseImage(this.imagePath);
		this.image = null;
	}

	public final void render(Graphics graphics) {
		UiHelper.setClipRect(graphics, this.x, this.y, this.frameWidth, this.frameHeight, true);
		// Cell c sits at column c % columns and row c / columns; cell 5 in a 3-column sheet of
		// 32x32 frames is column 2, row 1, so the sheet is drawn at (x-64, y-32) with top-left
		// anchor 20.
		graphics.drawImage(this.image, this.x - this.frameIndices[this.frameIndex] % this.columns * this.frameWidth,
				this.y - this.frameIndices[this.frameIndex] / this.columns * this.frameHeight, 20);
	}

	public final void renderFrame(Graphics graphics, int drawX, int drawY, int frame) {
		// a negative frame means the current animation frame
		if (frame < 0) {
			frame = this.frameIndex;
		}

		// Replaces whatever clip the caller had set and does not restore it.
		graphics.setClip(drawX, drawY, this.frameWidth, this.frameHeight);
		graphics.drawImage(this.image, drawX - this.frameIndices[frame] % this.columns * this.frameWidth,
				drawY - this.frameIndices[frame] / this.columns * this.frameHeight, 20);
	}

	public final void renderFrameClipped(Graphics graphics, int drawX, int drawY, int frame) {
		// A negative frame draws nothing here; otherwise the caller's clip is saved in the clip
		// fields and put back after drawing.
		if (frame >= 0) {
			this.clipX = graphics.getClipX();
			this.clipY = graphics.getClipY();
			this.clipWidth = graphics.getClipWidth();
			this.clipHeight = graphics.getClipHeight();
			UiHelper.setClipRect(graphics, drawX, drawY, this.frameWidth, this.frameHeight, false);
			graphics.drawImage(this.image, drawX - this.frameIndices[frame] % this.columns * this.frameWidth,
					drawY - this.frameIndices[frame] / this.columns * this.frameHeight, 20);
			graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
	}
}
