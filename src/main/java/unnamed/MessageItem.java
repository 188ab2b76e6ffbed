/*
 * Lays out a message either as markup text or, with flag 0x40, as font frames, where flag 0x200
 * mixes text words with '_'-prefixed frame tokens, then scrolls it horizontally or vertically
 * inside a framed panel. init fixes padding and width, then calls layout, which fills lines,
 * contentWidth, offsetX, startY and singlePage and resets the scroll. Each tick, update moves
 * scrollOffset with pauses, and paint draws from the state that layout and update leave. init
 * reads font for frame content and when width is 0, so font must be assigned before init.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageItem extends Sprite {
	public static final byte MODE_SCROLL_HORIZONTAL = 0x01;
	public static final byte MODE_SCROLL_VERTICAL   = 0x02;

	/**
	 * Added to the draw x in horizontal mode or the draw y in vertical mode; it goes negative as
	 * content moves left or up.
	 */
	private short  scrollOffset;
	/**
	 * In horizontal mode this is the total content width; in vertical mode it holds the stacked
	 * height of all lines plus 4-pixel gaps.
	 */
	private short  contentWidth;

	private byte   frameCounter;
	private byte   padding;
	private String markup;
	private Vector lines;

	private short lineHeight;
	private int   flags;

	public boolean drawFrame = true;

	private short[] spriteIds;
	private String[] words;

	public AnimatedSprite font;

	public byte scrollStep;
	public byte pauseFrames;
	public byte frameStyle;
	public byte visibleLines;

	/**
	 * Set to 1 when all content fits without scrolling; together with flag 0x100 it makes update
	 * do nothing.
	 */
	private byte singlePage;
	private int  textColor;
	/**
	 * While 1, the first vertical pause lasts twice pauseFrames; layout sets it and update clears
	 * it after that first pause.
	 */
	private byte firstPause;

	private short offsetX;
	private int   startY;

	public MessageItem() {
		scrollStep  = 3;
		pauseFrames = 17;
		frameCounter = 0;
		frameStyle  = 2;
		visibleLines = 1;
		singlePage = 0;
		textColor = UiHelper.paletteColors[10];
	}

	public final void init(int flags, String content, short width) {
		this.flags = flags;
		this.width  = width;

		if (frameStyle == 9 || frameStyle == 2) {
			// Styles 2 and 9 take their inset from the corner sprite's frame width, so text clears
			// the drawn corners.
			padding = (byte) UiHelper.cornerSprite.frameWidth;
		} else {
			padding = 4;
		}

		// A width of 0 means the width is derived from the content
		if (this.width == 0) {
			// Only the first row of the parsed table is measured.
			String[][] parts = UiHelper.parseTable(content, '\\', ',');
			if ((this.flags & 0x200) != 0) {
				// Mixed content adds four paddings; plain frame content adds two, one per side.
				this.width = (short) (measureWords(parts[0]) + (padding << 2));
			} else {
				this.width = (short) (font.frameWidth * parts[0].length + (padding << 1));
			}
		}

		layout(content);

		scrollOffset = 0;
	}

	private short measureWords(String[] words) {
		short total = 0;
		for (int i = 0; i < words.length; ++i) {
			// Words starting with '_' are sprite frames
			if (words[i].charAt(0) == '_') {
				total += font.frameWidth;
			} else {
				total += UiHelper.measureTextWidth(words[i]);
			}
		}
		return total;
	}

	public final void layout(String text) {
		firstPause = 1;
		if ((flags & 0x40) != 0) {
			String[][] parts = UiHelper.parseTable(text, '\\', ',');
			if ((flags & 0x200) != 0) {
				words = new String[parts[0].length];
				for (int i = 0; i < parts[0].length; ++i) {
					words[i] = parts[0][i];
				}
			} else {
				spriteIds = new short[parts[0].length];
				for (int i = 0; i < parts[0].length; ++i) {
					spriteIds[i] = (short) Integer.parseInt(parts[0][i]);
				}
			}
			height     = (short) (font.frameHeight * visibleLines);
			lineHeight = font.frameHeight;
		} else {
			// The "\\c" prefix goes into the stored markup, so it is included when the text is
			// measured, wrapped and drawn.
			markup = "\\c" + text;
			height    = (short) (18 * visibleLines);
			lineHeight = 18;
		}

		if ((flags & MODE_SCROLL_HORIZONTAL) != 0) {
			if ((flags & 0x40) != 0) {
				if ((flags & 0x200) != 0) {
					contentWidth = measureWords(words);
				} else {
					contentWidth = (short) (spriteIds.length * font.frameWidth);
				}
			} else {
				contentWidth = (short) UiHelper.measureTextWidth(markup);
			}
			// If the content fits between the paddings it never needs to scroll, so it is marked
			// as a single page.
			if (contentWidth <= width - (padding << 1)) {
				singlePage = 1;
			}
		} else {
			lines = new Vector();
			if ((flags & 0x40) != 0) {
				// Example: width 100, padding 4 and frameWidth 12 give 92 / 12 = 7 frames per row;
				// 16 frames give (16 + 6) / 7 = 3 rows, and the last row holds 2 frames and 5
				// cells of -1.
				int perLine = (width - (padding << 1)) / font.frameWidth;
				if (perLine > 0) {
					short lineCount = (short) ((spriteIds.length + perLine - 1) / perLine);
					for (int i = 0; i < lineCount; ++i) {
						short[] row = new short[perLine];
						if (i * perLine >= spriteIds.length) {
							break;
						}
						int j = 0;
						while (j < perLine) {
							if (i * perLine + j < spriteIds.length) {
								row[j] = spriteIds[i * perLine + j];
								++j;
								continue;
							}
							// Pad the last row with empty cells
							for (; j < perLine; ++j) {
								row[j] = (short) -1;
							}
							break;
						}
						lines.addElement(row);
					}
				}
				// Stacked height with a 4-pixel gap between rows: 3 rows of 16 pixels give 48 + 8
				// = 56.
				contentWidth = (short) (lines.size() * font.frameHeight + (lines.size() - 1 << 2));
				// Clamping to the real frame count lets a single short row be centred by its own
				// width rather than a full row's.
				if (perLine > spriteIds.length) {
					perLine = spriteIds.length;
				}
				// Half the unused inner width, so rows are centred: 92 - 12 * 7 = 8 gives an
				// offset of 4.
				offsetX = (short) (width - (padding << 1) - font.frameWidth * perLine >> 1);
			} else {
				UiHelper.wrapText(markup, lines, width - (padding << 1));
				contentWidth = (short) (lines.size() * 18 + (lines.size() - 1 << 2));
				short maxWidth = 0;
				for (int i = 0; i < lines.size(); ++i) {
					short lineWidth = (short) UiHelper.measureTextWidth((String) lines.elementAt(i));
					if (lineWidth > maxWidth) {
						maxWidth = lineWidth;
					}
				}
				// Every text line is drawn from the same x, offset by half of what the widest line
				// leaves free.
				offsetX = (short) (width - (padding << 1) - maxWidth >> 1);
			}
			if (lines.size() <= visibleLines) {
				singlePage = 1;
				// Centres short content vertically: 3 visible lines of 18 pixels holding 1 line
				// give (54 - 18) >> 1 = 18.
				startY = visibleLines * lineHeight - lines.size() * lineHeight >> 1;
			} else {
				singlePage = 0;
				startY  = 0;
			}
		}
		// The extra 8 pixels are the 4-pixel top and bottom insets that paint uses for its inner
		// clip.
		height += 8;
		scrollOffset = 0;
		frameCounter = 0;
	}

	public final void update() {
		if (singlePage == 1 && (flags & 0x100) != 0) {
			return;
		}

		if ((flags & MODE_SCROLL_HORIZONTAL) != 0) {
			// Horizontal mode pauses only once per layout, because frameCounter is never reset
			// here.
			if (frameCounter < pauseFrames) {
				++frameCounter;
				return;
			}
			scrollOffset = (short) (scrollOffset - scrollStep);
			// Once the content's right edge has passed the left edge, it restarts from the right:
			// with contentWidth 150 the wrap happens when the offset drops below -150.
			if (scrollOffset + contentWidth < 0) {
				scrollOffset = width;
			}
		} else {
			if ((flags & MODE_SCROLL_VERTICAL) != 0) {
				byte pauseLimit = pauseFrames;
				if (firstPause == 1) {
					pauseLimit = (byte) (pauseLimit << 1);
				}
				if (frameCounter >= pauseLimit) {
					firstPause = 0;
					scrollOffset = (short) (scrollOffset - scrollStep);
					if (scrollOffset + contentWidth < 0) {
						// After the last line scrolls out, the text restarts just below the
						// visible area and scrolls back in.
						scrollOffset = (short) (visibleLines * lineHeight);
						return;
					}
					// Pause again once a full line has scrolled by
					if (scrollOffset % lineHeight == 0) {
						frameCounter = 0;
						return;
					}
				} else {
					++frameCounter;
					return;
				}
			} else {
				return;
			}
		}
	}

	public final void reset() {
		if (font != null) {
			font.release();
		}
	}

	public final void paint(Graphics g) {
		if (!enabled) {
			return;
		}

		// The first clip covers the whole item, one row taller, so the panel's bottom edge is
		// drawn.
		g.setClip(posX, posY, getWidth(), getHeight() + 1);

		if (drawFrame) {
			UiHelper.drawPanel(g, frameStyle, posX, posY, width, height);
		}

		// The inner clip removes the padding on both sides and 4 pixels at top and bottom, so
		// scrolled content is cut at the panel's inner edge.
		g.setClip(posX + padding, posY + 4, getWidth() - (padding << 1), getHeight() - 8);
		g.setColor(16777215);

		if ((flags & MODE_SCROLL_HORIZONTAL) != 0) {
			if ((flags & 0x40) != 0) {
				int drawX = posX + padding + scrollOffset;
				if ((flags & 0x200) != 0) {
					for (int i = 0; i < words.length; ++i) {
						String word = words[i];
						if (word.charAt(0) == '_') {
							// The digits after '_' are parsed as the frame index; a token without
							// a number after '_' makes parseInt throw.
							font.renderFrameClipped(g, drawX, posY + 4, Integer.parseInt(word.substring(1, word.length())));
							drawX += font.frameWidth;
						} else {
							UiHelper.drawRichText(g, words[i], drawX, posY + 4, -1, false);
							drawX += UiHelper.measureTextWidth(words[i]);
						}
					}
				} else {
					for (int i = 0; i < spriteIds.length; ++i) {
						font.renderFrameClipped(g, drawX + i * font.frameWidth, posY + 4, spriteIds[i]);
					}
				}
			} else {
				UiHelper.drawRichText(g, markup, posX + padding + scrollOffset, posY + 4, -1, false);
			}
		} else {
			if ((flags & MODE_SCROLL_VERTICAL) != 0) {
				int drawY = posY + scrollOffset + 4 + startY;
				if ((flags & 0x40) != 0) {
					for (int i = 0; i < lines.size(); ++i) {
						// Rows whose 18-pixel band lies outside the inner area are skipped, but
						// drawY still advances, so later rows keep their positions.
						if (drawY + 18 > posY + padding && drawY < posY + (getHeight() - 4)) {
							short[] row = (short[]) lines.elementAt(i);
							int col = posX + padding + offsetX;
							for (int j = 0; j < row.length; ++j) {
								font.renderFrameClipped(g, col, drawY, row[j]);
								col += font.frameWidth;
							}
						}
						drawY += lineHeight;
					}
				} else {
					for (int i = 0; i < lines.size(); ++i) {
						if (drawY + 18 > posY + padding && drawY < posY + (getHeight() - 4)) {
							String line = (String) lines.elementAt(i);
							g.setColor(textColor);
							UiHelper.drawRichText(g, line, posX + padding + offsetX, drawY, -1, false);
							// The colour is read back after drawing, so a colour change made by
							// markup in one line carries into the next line.
							textColor = g.getColor();
						}
						drawY += lineHeight;
					}
				}
			}
		}

		// Resets the clip to a fixed 240 x 320 area instead of restoring the previous clip.
		g.setClip(0, 0, 240, 320);
	}
}
