/*
 * Static helpers for a 240x320 canvas UI. They measure, wrap and draw text that mixes system-font
 * characters with sprite-font digits and backslash escape codes, and they draw framed panels,
 * progress bars and stripe-based screen transitions. They also parse delimited tables with quoted
 * cells and tokenize and evaluate integer expressions with comparison and logic operators, plus
 * bit, rectangle, random and item-filter utilities. Shared static state includes the sprite font
 * picked by selectPrimaryFont or selectSecondaryFont, the palette used by color escapes, and
 * scratch buffers reused on every call, so calls must not overlap.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper {

	public static final boolean isDisabled() {
		return false;
	}

	/**
	 * Scratch list of row-delimiter positions for parseTable; cellPositions below holds the
	 * column-delimiter positions of the row being split, and both are cleared after a successful
	 * parse.
	 */
	private static IntArrayList splitPositions = new IntArrayList(10);
	private static IntArrayList cellPositions = new IntArrayList(10);
	public static Random random = new Random();
	public static AnimatedSprite smallFont;
	public static AnimatedSprite largeFont;
	public static AnimatedSprite currentFont;
	public static AnimatedSprite cornerSprite;
	public static TiledImage panelTiles;
	public static WaveEffect waveEffect;
	public static int[] paletteColors;
	/**
	 * Amounts added to the strongest color channel after each of the six horizontal bands in
	 * drawSegment.
	 */
	private static byte[] bandShifts = { 0, -10, -15, -15, -14, -9 };
	/**
	 * Clip rectangle saved before each band in drawSegment and restored after it.
	 */
	private static final int[] savedClip = new int[4];
	/**
	 * Colors of the four nested one-pixel rectangles drawFrame draws, outermost first.
	 */
	private static int[] frameColors = { 0, 7826024, 0, 2761507 };
	/**
	 * Three-element scratch RGB used while drawing banded text.
	 */
	private static int[] rgbComponents;
	/**
	 * Scratch buffer for drawProgressBar's number text; it is emptied after each use.
	 */
	public static StringBuffer numberBuffer;

	/**
	 * Digit widths in measuring and drawing follow currentFont, so switching fonts changes
	 * measureTextWidth results and drawRichText output.
	 */
	public static void selectPrimaryFont() {
		currentFont = smallFont;
	}

	public static void selectSecondaryFont() {
		currentFont = largeFont;
	}

	/**
	 * Builds a new array one longer than the input with value at the end, e.g. {1,2} and 3 give
	 * {1,2,3}; a null input is treated as empty and gives {value}.
	 */
	public static int[] appendInt(int[] arr, int value) {
		if (arr != null) {
			int[] res = new int[arr.length + 1];
			System.arraycopy(arr, 0, res, 0, arr.length);
			res[res.length - 1] = value;
			return res;
		}
		return new int[] { value };
	}

	/**
	 * Width of one sample wide character in the system font, a reference size for callers laying
	 * out full-width text.
	 */
	public static int getWideCharWidth() {
		return MainCanvas.font.stringWidth("新");
	}

	public static int measureTextWidth(String str) {
		return measureRange(str, 0, str.length());
	}

	// Digits are drawn with the sprite font, everything else with the system font; escapes take no room.
	private static int measureRange(String str, int start, int end) {
		int count = 0;
		int width = 0;
		// A backslash skips itself and the character after it, so "a1\\2" measures charWidth('a')
		// plus one sprite frame width.
		for (int i = start; i < end; i++) {
			char ch;
			if ((ch = str.charAt(i)) == '\\')
				i++;
			else if (ch >= '0' && ch <= '9')
				count++;
			else
				width += MainCanvas.font.charWidth(ch);
		}
		return width + count * currentFont.frameWidth;
	}

	/**
	 * Counts characters that are not part of a backslash escape, e.g. "ab\\1c" gives 3.
	 */
	public static int countVisibleChars(String str) {
		int count = 0;
		for (int pos = 0; pos < str.length(); pos++) {
			if (str.charAt(pos) == '\\')
				pos++;
			else
				count++;
		}
		return count;
	}

	/**
	 * Bits are numbered from the most significant bit of each byte: pos 0 is mask 0x80 of buf[0],
	 * pos 9 is mask 0x40 of buf[1].
	 */
	public static boolean getBit(byte[] buf, int pos) {
		short ip = (short) (pos / 8);
		byte bmask = (byte) ((byte) (1 << (short) (7 - (short) (pos % 8))) & buf[ip]);
		return bmask != (byte) 0x0;
	}

	/**
	 * Uses the same most-significant-first numbering as getBit; val 1 sets the bit and any other
	 * value clears it.
	 */
	public static void setBit(byte[] buf, int pos, int val) {
		short ip = (short) (pos / 8);
		byte tmp = (byte) (1 << (short) (7 - (short) (pos % 8)));
		if (val == 1)
			buf[ip] |= tmp;
		else
			buf[ip] &= ~tmp;
	}

	/**
	 * Splits the string into rows on rowDelim, then each row into cells on colDelim; when a
	 * delimiter is a space, quoted stretches are not split. Any exception while parsing yields
	 * null instead of a table.
	 */
	public static String[][] parseTable(String str, char rowDelim, char colDelim) {
		try {
			// The position list holds start-1, every delimiter and the end, so it bounds one more
			// segment than there are delimiters; subtracting one drops the text after the last row
			// delimiter. For "a,b\nc,d\n" the positions are -1,3,7,8, giving 2 rows "a,b" and
			// "c,d".
			int rowCount = splitIndices(str, rowDelim, 0, str.length(), splitPositions) - 1;
			String[][] table = new String[rowCount][];
			for (int row = 0; row < rowCount; row++) {
				int colCount = splitIndices(str, colDelim, splitPositions.elements[row] + 1,
						splitPositions.elements[row + 1], cellPositions);
				table[row] = new String[colCount];
				for (int col = 0; col < colCount; col++) {
					int cellStart = cellPositions.elements[col] + 1;
					// One double quote is stripped from each end of a cell if present, so "\"x
					// y\"" becomes x y.
					if (str.charAt(cellStart) == '"')
						cellStart++;
					int cellEnd = cellPositions.elements[col + 1];
					if (str.charAt(cellEnd - 1) == '"')
						cellEnd--;
					table[row][col] = str.substring(cellStart, cellEnd);
				}
			}
			splitPositions.clear();
			cellPositions.clear();
			return table;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gives a value from 0 to max-1; a max of zero throws ArithmeticException.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * Draws four rectangles, each inset one pixel inside the last, then restores the outer
	 * rectangle and puts corner sprite frames 0 to 3 at top-left, top-right, bottom-left and
	 * bottom-right.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		for (int n = 0; n < 4; n++) {
			g.setColor(frameColors[n]);
			g.drawRect(x, y, w - 1, h - 1);
			x++;
			y++;
			w -= 2;
			h -= 2;
		}
		// Undoes the four loop steps (one pixel per step on x and y, two on w and h) so the
		// corners align with the outer edge; for w 100 the loop leaves 92 and this gives 100 back.
		x -= 4;
		y -= 4;
		w += 8;
		h += 8;
		int xOff = w - cornerSprite.frameWidth;
		int yOff = h - cornerSprite.frameHeight;
		cornerSprite.renderFrame(g, x, y, 0);
		cornerSprite.renderFrame(g, x + xOff, y, 1);
		cornerSprite.renderFrame(g, x, y + yOff, 2);
		cornerSprite.renderFrame(g, x + xOff, y + yOff, 3);
	}

	/**
	 * Saves the caller's clip and clips to the panel. Style 2 tiles frame 0 over the whole panel
	 * and frames it; style 9 fills black, frames it and tiles frame 1 only inside the corner
	 * margins; every other style fills black and frames it. Each branch restores the saved clip.
	 */
	public static void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		switch (style) {
		case 2:
			// Rows and columns are the clip size divided by the cell size, rounded up: a clip 50
			// high with cells 16 high needs (50+15)/16 = 4 rows.
			panelTiles.setGrid((g.getClipHeight() + panelTiles.cellHeight - 1) / panelTiles.cellHeight,
					(g.getClipWidth() + panelTiles.cellWidth - 1) / panelTiles.cellWidth);
			panelTiles.draw(g, x, y, 0);
			drawFrame(g, x, y, w, h);
			g.setClip(clipX, clipY, clipW, clipH);
			break;
		case 9:
			g.setColor(0);
			g.setClip(x, y, w, h);
			g.fillRect(x, y, w, h);
			drawFrame(g, x, y, w, h);
			// Insets the clip by the corner sprite size on every side so the inner tiles stay
			// inside the frame corners.
			g.setClip(x + cornerSprite.frameWidth, y + cornerSprite.frameHeight, w - (cornerSprite.frameWidth << 1),
					h - (cornerSprite.frameHeight << 1));
			panelTiles.setGrid((g.getClipHeight() + panelTiles.cellHeight - 1) / panelTiles.cellHeight,
					(g.getClipWidth() + panelTiles.cellWidth - 1) / panelTiles.cellWidth);
			panelTiles.draw(g, x + cornerSprite.frameWidth, y + cornerSprite.frameHeight, 1);
			g.setClip(clipX, clipY, clipW, clipH);
			break;
		default:
			g.setColor(0);
			g.setClip(x, y, w, h);
			g.fillRect(x, y, w, h);
			drawFrame(g, x, y, w, h);
			g.setClip(clipX, clipY, clipW, clipH);
			break;
		}
	}

	// Records delimiter positions (quoted parts are skipped when splitting on spaces); returns the segment count.
	private static int splitIndices(String str, char delim, int start, int end, IntArrayList result) {
		boolean outsideQuotes = true;
		result.clear();
		// The start-1 sentinel and the end added after the loop make consecutive entries bound
		// each segment: "a b" split on a space gives -1,1,3 and returns 2.
		result.add(start - 1);
		for (int pos = start; pos < end; pos++) {
			char ch = str.charAt(pos);
			// Quotes toggle the state only when splitting on spaces and only when not preceded by
			// a backslash.
			if (delim == ' ' && ch == '"' && str.charAt(pos - 1) != '\\')
				outsideQuotes = !outsideQuotes;
			if (outsideQuotes && ch == delim)
				result.add(pos);
		}
		result.add(end);
		return result.size - 1;
	}

	/**
	 * Delimiter characters end the current token and always emit it, even when empty ("1  2" with
	 * a space gives "1", "", "2"). Each operator character becomes its own token, and runs of
	 * other characters become operands: "a+12" gives "a", "+", "12". The letters A, B and C are
	 * operators, so operands containing them get split.
	 */
	public static void tokenize(String str, String delimiters, Vector output) {
		String operators = "+-*/><=!%&|[]()ABC";
		int tokenStart = 0;
		int tokenEnd = 0;
		boolean inToken = false;
		for (int pos = 0; pos < str.length(); pos++) {
			char ch = str.charAt(pos);
			if (delimiters.indexOf(ch) != -1) {
				output.addElement(str.substring(tokenStart, tokenEnd));
				tokenStart = ++tokenEnd;
				inToken = false;
			} else if (operators.indexOf(ch) != -1) {
				if (tokenEnd > tokenStart)
					output.addElement(str.substring(tokenStart, tokenEnd));
				tokenStart = tokenEnd;
				inToken = true;
				tokenEnd++;
			} else if (inToken) {
				output.addElement(str.substring(tokenStart, tokenEnd));
				tokenStart = tokenEnd;
				tokenEnd++;
				inToken = false;
			} else
				tokenEnd++;
		}
		output.addElement(str.substring(tokenStart, tokenEnd));
	}

	/**
	 * Scanning from the end finds the last "(", whose group up to the next ")" contains no further
	 * parentheses. It evaluates that group, replaces "(" with the result and removes the group and
	 * its ")", then rescans. [(,2,+,3,),*,4] becomes [5,*,4] and then 20. The token vector is
	 * consumed, and the result is truncated to int.
	 */
	public static int evaluateExpression(Vector tokens) {
		Vector sub = new Vector();
		int openPos = 0;
		int skip = 0;
		for (int pos = tokens.size() - 1; pos >= 0;) {
			String token;
			if ((token = (String) tokens.elementAt(pos)).equals("(")) {
				openPos = pos;
				skip = 0;
				for (int pend = pos + 1; pend < tokens.size(); pend++) {
					if ((token = (String) tokens.elementAt(pend)).equals(")"))
						break;
					sub.addElement(token);
					skip++;
				}
				long number = evaluateOperators(sub);
				sub.removeAllElements();
				for (int n = 0; n < skip + 1; n++)
					tokens.removeElementAt(openPos + 1);
				tokens.setElementAt(Long.toString(number), openPos);
				pos = tokens.size() - 1;
				continue;
			}
			pos--;
		}
		return (int) evaluateOperators(tokens);
	}

	// Operator letters: A is >=, B is <=, C is !=.
	private static long evaluateOperators(Vector tokens) {
		// Passes run in precedence order: unary - and !, then * / %, then + -, then > < A B, then
		// = C, then & |. Each binary pass replaces left-operator-right with its result and
		// restarts from the first token, so operators of equal precedence combine left to right.
		long result = 0;
		String token;
		int index = 0;
		if (tokens.size() > 1)
			for (int pos = 0; pos < tokens.size(); pos++) {
				// A "-" or "!" after a plain integer token (leading minus allowed) is left for a
				// later pass; otherwise it takes the next token as its operand: [4,*,-,2] becomes
				// [4,*,-2] and [!,0] becomes [1].
				if ((token = (String) tokens.elementAt(pos)).equals("-") || token.equals("!")) {
					if (pos != 0) {
						String prev = (String) tokens.elementAt(pos - 1);
						boolean isNumber = true;
						int skip = (prev.charAt(0) != '-') ? 0 : 1;
						for (int l = skip; l < prev.length(); l++) {
							char ch;
							if ((ch = prev.charAt(l)) < '0' || ch > '9') {
								isNumber = false;
								break;
							}
						}
						if (isNumber) {
							continue;
						}
					}
					index = pos;
					char op = token.charAt(0);
					long number = Long.parseLong((String) tokens.elementAt(pos + 1));
					switch (op) {
					case '-':
						result = -number;
						break;
					case '!':
						result = (number != 0) ? 0 : 1;
						break;
					default:
						break;
					}
					// The operator is removed and its operand overwritten in place; pos is not
					// reset, so scanning resumes after the new value.
					tokens.removeElementAt(index);
					tokens.setElementAt(Long.toString(result), index);
				}
			}
		// [2,+,3,*,4] becomes [2,+,12] in this pass; division and remainder by zero throw
		// ArithmeticException, and long division truncates toward zero.
		if (tokens.size() > 1)
			for (int pos = 0; pos < tokens.size(); pos++) {
				if ((token = (String) tokens.elementAt(pos)).equals("*") || token.equals("/")
						|| token.equals("%")) {
					index = pos;
					char ch = token.charAt(0);
					long left = Long.parseLong((String) tokens.elementAt(index - 1));
					long right = Long.parseLong((String) tokens.elementAt(index + 1));
					switch (ch) {
					case '*':
						result = left * right;
						break;
					case '/':
						result = left / right;
						break;
					case '%':
						result = left % right;
						break;
					default:
						break;
					}
					tokens.removeElementAt(index);
					tokens.removeElementAt(index);
					tokens.setElementAt(Long.toString(result), index - 1);
					// Setting -1 makes the loop increment restart the scan at the first token
					// after each reduction.
					pos = -1;
				}
			}
		if (tokens.size() > 1)
			for (int pos = 0; pos < tokens.size(); pos++) {
				if ((token = (String) tokens.elementAt(pos)).equals("+") || token.equals("-")) {
					index = pos;
					char ch = token.charAt(0);
					long left = Long.parseLong((String) tokens.elementAt(index - 1));
					long right = Long.parseLong((String) tokens.elementAt(index + 1));
					switch (ch) {
					case '+':
						result = left + right;
						break;
					case '-':
						result = left - right;
						break;
					default:
						break;
					}
					tokens.removeElementAt(index);
					tokens.removeElementAt(index);
					tokens.setElementAt(Long.toString(result), index - 1);
					pos = -1;
				}
			}
		if (tokens.size() > 1)
			for (int pos = 0; pos < tokens.size(); pos++) {
				if ((token = (String) tokens.elementAt(pos)).equals(">") || token.equals("<")
						|| token.equals("A") || token.equals("B")) {
					index = pos;
					char ch = token.charAt(0);
					long left = Long.parseLong((String) tokens.elementAt(index - 1));
					long right = Long.parseLong((String) tokens.elementAt(index + 1));
					switch (ch) {
					case '>':
						result = (left > right) ? 1 : 0;
						break;
					case '<':
						result = (left < right) ? 1 : 0;
						break;
					case 'A':
						result = (left >= right) ? 1 : 0;
						break;
					case 'B':
						result = (left <= right) ? 1 : 0;
						break;
					default:
						break;
					}
					tokens.removeElementAt(index);
					tokens.removeElementAt(index);
					tokens.setElementAt(Long.toString(result), index - 1);
					pos = -1;
				}
			}
		if (tokens.size() > 1)
			for (int pos = 0; pos < tokens.size(); pos++) {
				if ((token = (String) tokens.elementAt(pos)).equals("=") || token.equals("C")) {
					index = pos;
					char ch = token.charAt(0);
					long left = Long.parseLong((String) tokens.elementAt(index - 1));
					long right = Long.parseLong((String) tokens.elementAt(index + 1));
					switch (ch) {
					case '=':
						result = (left == right) ? 1 : 0;
						break;
					case 'C':
						result = (left != right) ? 1 : 0;
						break;
					default:
						break;
					}
					tokens.removeElementAt(index);
					tokens.removeElementAt(index);
					tokens.setElementAt(Long.toString(result), index - 1);
					pos = -1;
				}
			}
		// & and | share one pass, so 1|0&0 reduces left to right: [1,|,0,&,0] gives [1,&,0] and
		// then 0.
		if (tokens.size() > 1)
			for (int pos = 0; pos < tokens.size(); pos++) {
				if ((token = (String) tokens.elementAt(pos)).equals("&") || token.equals("|")) {
					index = pos;
					char ch = token.charAt(0);
					long left = Long.parseLong((String) tokens.elementAt(index - 1));
					long right = Long.parseLong((String) tokens.elementAt(index + 1));
					switch (ch) {
					case '&':
						result = ((left != 0) && (right != 0)) ? 1 : 0;
						break;
					case '|':
						result = ((left == 0) && (right == 0)) ? 0 : 1;
						break;
					default:
						break;
					}
					tokens.removeElementAt(index);
					tokens.removeElementAt(index);
					tokens.setElementAt(Long.toString(result), index - 1);
					pos = -1;
				}
			}
		// Returns 0 when the tokens did not reduce to a single value, including an empty vector.
		if (tokens.size() == 1)
			token = (String) tokens.elementAt(0);
		else
			return 0L;
		return Long.parseLong(token);
	}

	/**
	 * Breaks the text into lines at "\\n" escapes, at real newlines, and where adding a character
	 * would make the measured width exceed maxWidth. With maxWidth 20 and 8-pixel characters,
	 * "abcd" gives "ab" and "cd". Other escapes stay in the output lines but are not measured.
	 */
	public static void wrapText(String str, Vector output, int maxWidth) {
		String segment = new String();
		int segmentStart = 0;
		for (int pos = 0; pos < str.length();) {
			char ch;
			if ((ch = str.charAt(pos)) == '\\') {
				if (str.charAt(pos + 1) == 'n') {
					output.addElement(str.substring(segmentStart, pos));
					segmentStart = pos + 2;
					segment = "";
				}
				pos += 2;
				continue;
			}
			if (ch == '\n') {
				output.addElement(str.substring(segmentStart, pos));
				segmentStart = pos + 1;
				segment = "";
				pos++;
				continue;
			}
			// The segment holds only the visible characters since the last break and is measured
			// with measureTextWidth, so digits count at the sprite frame width.
			segment = new StringBuffer().append(segment).append(ch).toString();
			if (measureTextWidth(segment) > maxWidth) {
				// The overflowing character is not consumed; pos stays put so it starts the next
				// line.
				output.addElement(str.substring(segmentStart, pos));
				segmentStart = pos;
				segment = "";
			} else
				pos++;
		}
		// Text after the last break becomes the final line; an empty remainder adds nothing.
		if (segmentStart < str.length())
			output.addElement(str.substring(segmentStart, str.length()));
	}

	/**
	 * Digits use frames 0 to 9, '-' frame 11 and any other character frame 10, each advancing by
	 * the frame width.
	 */
	public static void drawNumberString(Graphics g, AnimatedSprite font, String str, int x, int y) {
		int cx = x;
		for (int pos = 0; pos < str.length(); pos++) {
			int frame = 0;
			char ch;
			if ((ch = str.charAt(pos)) >= '0' && ch <= '9')
				frame = ch - 48;
			else if (ch == '-')
				frame = 11;
			else
				frame = 10;
			font.renderFrame(g, cx, y, frame);
			cx += font.frameWidth;
		}
	}

	/**
	 * Runs of ordinary characters are collected and drawn with the system font through
	 * drawSegment; digits, and '?' when the font has more than 11 frames, come from currentFont.
	 * Escapes "\\0" to "\\9" and "\\c" select palette colors and turn the band effect off, and
	 * "\\b" turns it on. maxLen caps the visible characters drawn, and a negative value never
	 * reaches zero, so the whole string is drawn. The returned effect flag lets the caller carry
	 * it into the next line.
	 */
	public static boolean drawRichText(Graphics g, String str, int x, int y, int maxLen, boolean applyEffect) {
		short cx = (short) x;
		int segStart = 0;
		int segEnd = 0;
		// Centers sprite digits in an 18-pixel line: a frame 12 high gives (18-12)>>1 = 3.
		int fixY = (18 - currentFont.frameHeight) >> 1;
		boolean escaped = false;
		for (int pos = 0; pos < str.length(); pos++) {
			char ch = str.charAt(pos);
			if (!escaped && (ch >= '0' && ch <= '9' || ch == '?' && 11 < currentFont.frameIndices.length)) {
				if (segStart != segEnd)
					cx += drawSegment(g, str, cx, y, applyEffect, segStart, segEnd);
				if (ch != '?')
					currentFont.renderFrameClipped(g, cx, y + fixY, ch - 48);
				else
					currentFont.renderFrameClipped(g, cx, y + fixY, 11);
				cx += currentFont.frameWidth;
				segEnd++;
				segStart = segEnd;
				maxLen--;
			} else if (ch != '\\' && !escaped) {
				segEnd++;
				maxLen--;
			} else {
				// The backslash turns escaped on and flushes pending text; the next character
				// turns it off and is read as a code. Both are skipped from the segment by moving
				// segStart past them.
				if ((escaped = !escaped) == false) {
					if (ch >= '0' && ch <= '9') {
						g.setColor(paletteColors[ch - 48]);
						applyEffect = false;
					} else if (ch == 'c') {
						g.setColor(paletteColors[10]);
						applyEffect = false;
					} else if (ch == 'b') {
						applyEffect = true;
					}
				} else if (segStart != segEnd)
					cx += drawSegment(g, str, cx, y, applyEffect, segStart, segEnd);
				segEnd++;
				segStart = segEnd;
			}
			if (maxLen == 0)
				break;
		}
		if (segStart != segEnd)
			drawSegment(g, str, cx, y, applyEffect, segStart, segEnd);
		return applyEffect;
	}

	// With bold set, the text is drawn in horizontal bands, each band shifting the strongest color channel.
	private static int drawSegment(Graphics g, String str, int x, int y, boolean bold, int start, int end) {
		int width = measureRange(str, start, end);
		if (bold) {
			// The strongest channel is picked with red first on ties and recolored band by band.
			int baseColor = g.getColor();
			rgbComponents[0] = g.getRedComponent();
			rgbComponents[1] = g.getGreenComponent();
			rgbComponents[2] = g.getBlueComponent();
			int maxChannel = 0;
			for (int n = 1; n < 3; n++)
				if (rgbComponents[n] > rgbComponents[maxChannel])
					maxChannel = n;
			int dy = y;
			savedClip[0] = g.getClipX();
			savedClip[1] = g.getClipY();
			savedClip[2] = g.getClipWidth();
			savedClip[3] = g.getClipHeight();
			for (int n = 0; n < bandShifts.length; n++) {
				int offset;
				// The first and last bands are (18-4)>>1 = 7 pixels and the middle four are 1
				// pixel, totalling 18. The shifts added after each band give colors c, c, c-10,
				// c-25, c-40, c-54 on that channel.
				if (n == 0)
					offset = 18 - (bandShifts.length - 2) >> 1;
				else if (n == bandShifts.length - 1)
					offset = 18 - (18 - (bandShifts.length - 2) >> 1) - (bandShifts.length - 2);
				else
					offset = 1;
				// With force false each band is also limited to the caller's clip.
				setClipRect(g, x, dy, width, offset, false);
				dy += offset;
				g.setColor(rgbComponents[0], rgbComponents[1], rgbComponents[2]);
				drawChars(g, str, start, end, x, y);
				rgbComponents[maxChannel] += bandShifts[n];
				g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
			}
			g.setColor(baseColor);
		} else
			drawChars(g, str, start, end, x, y);
		return width;
	}

	/**
	 * Draws black stripes over the 240x320 screen and moves each stripe's size in state by 2 per
	 * call. Only stripes with index below step change, so raising step each frame staggers them.
	 * Opening grows each size from 0 until it passes 16 (nine calls to 18); closing shrinks it to
	 * 0 or below. Returns true when every stripe has finished, and also for an unknown mode, which
	 * draws nothing.
	 */
	public static boolean drawTransition(Graphics g, boolean opening, int step, int[] state, int mode) {
		boolean finished = true;
		g.setColor(0);
		// Resets the clip to the full screen, discarding the caller's clip.
		g.setClip(0, 0, 240, 320);
		switch (mode) {
		case 0:
			if (opening) {
				// Mode 0: stripe n sits 16n pixels above and below the middle line, growing away
				// from it; modes 1 and 3 are the vertical forms, and mode 2 grows from the top and
				// bottom edges.
				for (int n = 0; n < 11; n++) {
					g.fillRect(0, 160 - (n << 4) - state[n], 240, state[n]);
					g.fillRect(0, 160 + (n << 4), 240, state[n]);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 11; n++) {
					g.fillRect(0, (n << 4) + 16 - state[n], 240, state[n]);
					g.fillRect(0, 320 - (n + 1 << 4), 240, state[n]);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 1:
			if (opening) {
				for (int n = 0; n < 8; n++) {
					g.fillRect(120 - (n << 4) - state[n], 0, state[n], 320);
					g.fillRect(120 + (n << 4), 0, state[n], 320);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 8; n++) {
					g.fillRect((n << 4) + 16 - state[n], 0, state[n], 320);
					g.fillRect(240 - (n + 1 << 4), 0, state[n], 320);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 2:
			if (opening) {
				for (int n = 0; n < 11; n++) {
					g.fillRect(0, n << 4, 240, state[n]);
					g.fillRect(0, 320 - (n << 4) - state[n], 240, state[n]);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 11; n++) {
					g.fillRect(0, 160 - (n + 1 << 4), 240, state[n]);
					g.fillRect(0, 160 + (n << 4) + 16 - state[n], 240, state[n]);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 3:
			if (opening) {
				for (int n = 0; n < 8; n++) {
					g.fillRect(n << 4, 0, state[n], 320);
					g.fillRect(240 - (n << 4) - state[n], 0, state[n], 320);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 8; n++) {
					g.fillRect(120 - (n + 1 << 4), 0, state[n], 320);
					g.fillRect(120 + (n << 4) + 16 - state[n], 0, state[n], 320);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		// Mode 4 ignores step and changes every column each call; all horizontal lines use
		// state[1] as their height.
		case 4:
			if (opening) {
				for (int n = 0; n < 21; n++)
					g.fillRect(0, n << 4, 240, state[1]);
				for (int n = 0; n < 15; n++) {
					g.fillRect(n << 4, 0, state[n], 320);
					state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 21; n++)
					g.fillRect(0, n << 4, 240, state[1]);
				for (int n = 0; n < 15; n++) {
					g.fillRect(n << 4, 0, state[n], 320);
					state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 5:
			if (opening) {
				for (int n = 0; n < 15; n++) {
					for (int l = 0; l < 21; l++)
						g.fillRect(n << 4, l << 4, state[n], state[n]);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 15; n++) {
					for (int l = 0; l < 21; l++)
						g.fillRect(n << 4, l << 4, state[n], state[n]);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 6:
			if (opening) {
				for (int n = 0; n < 15; n++) {
					g.fillRect(n << 4, 0, state[n], 320);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 15; n++) {
					g.fillRect(15 - n - 1 << 4, 0, state[n], 320);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 7:
			if (opening) {
				for (int n = 0; n < 15; n++)
					g.fillRect(n << 4, 0, state[n], 320);
				for (int n = 0; n < 21; n++) {
					g.fillRect(0, n << 4, 240, state[n]);
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 15; n++)
					g.fillRect(n << 4, 0, state[n], 320);
				for (int n = 0; n < 21; n++) {
					g.fillRect(0, n << 4, 240, state[n]);
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		case 8:
			// Mode 8 adds vertical columns that follow the horizontal stripes three indices
			// behind.
			if (opening) {
				for (int n = 0; n < 11; n++) {
					g.fillRect(0, n << 4, 240, state[n]);
					g.fillRect(0, 320 - (n << 4) - state[n], 240, state[n]);
					if (n >= 3) {
						g.fillRect(n - 3 << 4, 0, state[n], 320);
						g.fillRect(240 - (n - 3 << 4) - state[n], 0, state[n], 320);
					}
					if (n < step && state[n] <= 16)
						state[n] += 2;
					if (state[n] <= 16)
						finished = false;
				}
			} else {
				for (int n = 0; n < 11; n++) {
					g.fillRect(0, 160 - (n + 1 << 4), 240, state[n]);
					g.fillRect(0, 160 + (n << 4) + 16 - state[n], 240, state[n]);
					if (n >= 3) {
						g.fillRect(120 - (n - 3 + 1 << 4), 0, state[n - 3], 320);
						g.fillRect(120 + (n - 3 << 4) + 16 - state[n - 3], 0, state[n - 3], 320);
					}
					if (n < step && state[n] > 0)
						state[n] -= 2;
					if (state[n] > 0)
						finished = false;
				}
			}
			break;
		}
		if (finished)
			return true;
		return false;
	}

	/**
	 * Edges are compared inclusively, so rectangles that only touch count as overlapping: x1 0, w1
	 * 10 and x2 10 gives true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if ((y2 + h2 < y1) || (y2 > y1 + h1) || (x2 + w2 < x1) || (x2 > x1 + w1))
			return false;
		return true;
	}

	/**
	 * Clamps to the larger left and top and the smaller right and bottom: (0,0,10,10) and
	 * (5,5,10,10) give 5 by 5, area 25; touching or separate rectangles give 0.
	 */
	public static int intersectionArea(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int x = (x1 < x2) ? x2 : x1;
		int y = (y1 < y2) ? y2 : y1;
		int w = x1 + w1;
		int h = y1 + h1;
		int xx = x2 + w2;
		int hh = y2 + h2;
		w = (w > xx) ? xx : w;
		h = (h > hh) ? hh : h;
		w -= x;
		h -= y;
		if (w > 0 && h > 0)
			return w * h;
		return 0;
	}

	/**
	 * Intersects the requested rectangle with the screen when force is set, otherwise with the
	 * current clip, then applies it.
	 */
	public static void setClipRect(Graphics g, int x, int y, int w, int h, boolean force) {
		int cx = x + w;
		int cy = y + h;
		if (force) {
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			if (cx > 240)
				cx = 240;
			if (cy > 320)
				cy = 320;
		} else {
			if (x < g.getClipX())
				x = g.getClipX();
			if (y < g.getClipY())
				y = g.getClipY();
			if (cx > g.getClipX() + g.getClipWidth())
				cx = g.getClipX() + g.getClipWidth();
			if (cy > g.getClipY() + g.getClipHeight())
				cy = g.getClipY() + g.getClipHeight();
		}
		g.setClip(x, y, cx - x, cy - y);
	}

	/**
	 * Resets the clip, draws the image with its top-right corner at (x,y), then passes the full
	 * image to ActionData.drawRegion with the values 2 and 36 at (x+width, y+height).
	 */
	public static void drawImageWithShadow(Graphics g, Image img, int x, int y, int width, int height) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(img, x, y, 24);
		ActionData.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 2, x + width, y + height, 36);
	}

	/**
	 * Returns null for an empty vector or no item whose params[0] equals type; otherwise it picks
	 * from the matches after a pairwise reordering.
	 */
	public static Item findFirstByType(Vector v, byte type) {
		if (v.size() > 0) {
			Vector matches = new Vector();
			for (int n = 0; n < v.size(); n++) {
				Item item = (Item) v.elementAt(n);
				if (item.params[0] == type)
					matches.addElement(item);
			}
			if (matches.size() > 0) {
				if (matches.size() > 1)
					for (int n = 0; n < matches.size() - 1; n++)
						for (int l = n + 1; l < matches.size(); l++) {
							Item first = (Item) matches.elementAt(n);
							Item second = (Item) matches.elementAt(l);
							int len;
							if ((len = first.params.length) > second.params.length)
								len = second.params.length;
							// For each pair, the later item moves ahead at the first of indices 6,
							// 8, … where the earlier item's value is smaller. A larger value at an
							// earlier index does not stop the scan, and if none is smaller the
							// pair stays.
							for (int j = 5; j < len; j += 2)
								if (first.params[j + 1] < second.params[j + 1]) {
									matches.setElementAt(second, n);
									matches.setElementAt(first, l);
									break;
								}
						}
				return (Item) (matches.elementAt(0));
			}
		}
		return null;
	}

	/**
	 * Clears dst, then appends each src item whose params[0] matches any listed type; the break
	 * adds each item once, and src order is kept.
	 */
	public static void filterByType(Vector src, Vector dst, short[] types) {
		dst.removeAllElements();
		for (int i = 0; i < src.size(); i++) {
			Item item = (Item) src.elementAt(i);
			for (int n = 0; n < types.length; n++) {
				if (item.params[0] == types[n]) {
					dst.addElement(item);
					break;
				}
			}
		}
	}

	/**
	 * Draws one character at a time with top-left anchoring, advancing by its system-font width to
	 * match measureRange.
	 */
	private static void drawChars(Graphics g, String str, int start, int end, int x, int y) {
		for (int n = start; n < end; n++) {
			char ch = str.charAt(n);
			g.drawChar(ch, x, y, 20);
			x += MainCanvas.font.charWidth(ch);
		}
	}

	/**
	 * Draws the tile frame, the number text right-aligned to x+maxWidth, then the background and
	 * the fill clipped to the value/total share. Returns the height used from the original y.
	 */
	public static int drawProgressBar(Graphics g, AnimatedSprite tile, int x, int y, int index, long value,
			long total, int maxWidth, Image fill, Image background, byte format) {
		int startY = y;
		g.setClip(0, 0, 240, 320);
		tile.renderFrameClipped(g, x, y, index);
		// Moves y so the bottom of the large-font digits lines up with the bottom of the tile.
		y += tile.frameHeight - UiHelper.largeFont.frameHeight;
		// Format 0 shows "value/total", 1 the remainder total-value, 2 the value alone; any other
		// format draws no digits.
		switch (format) {
		case 0:
			numberBuffer.append(value).append("/").append(total);
			break;
		case 1:
			numberBuffer.append(total - value);
			break;
		case 2:
			numberBuffer.append(value);
			break;
		}
		String str = numberBuffer.toString();
		numberBuffer.delete(0, numberBuffer.length());
		UiHelper.drawNumberString(g, UiHelper.largeFont, str, x + maxWidth - str.length() * UiHelper.largeFont.frameWidth,
				y);
		y += UiHelper.largeFont.frameHeight + 1;
		g.setClip(x, y, maxWidth, background.getHeight());
		g.drawImage(background, x, y, 20);
		if (total > 0) {
			// Fill width is value*maxWidth/total: value 30, total 120, maxWidth 80 gives 20
			// pixels; a zero total skips the fill.
			g.setClip(x, y, (short) (value * maxWidth / total), fill.getHeight());
			g.drawImage(fill, x, y, 20);
		}
		return y + background.getHeight() - startY;
	}

	/**
	 * Builds month (Calendar.MONTH is zero-based, hence +1), a fixed character, the unpadded day,
	 * a space, then a 24-hour time with zero-padded hour and minute.
	 */
	public static String formatTimestamp(long ms) {
		Date date = new Date(ms);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String str = new StringBuffer()
				.append(String.valueOf(c.get(Calendar.MONTH) + 1))
				.append("\u6708")
				.append(String.valueOf(c.get(Calendar.DAY_OF_MONTH)))
				.append(" ").toString();
		// HOUR runs 0 to 11, so adding 12 after noon gives 24-hour time: 3 PM gives 15, and 9:05
		// AM prints as 09:05.
		String hour = String.valueOf(c.get(Calendar.HOUR) + ((c.get(Calendar.AM_PM) == Calendar.AM) ? 0 : 12));
		String minute = String.valueOf(c.get(Calendar.MINUTE));
		str = new StringBuffer().append(str).append((hour.length() == 1) ? "0" : "")
				.append(hour).append(":").toString();
		str = new StringBuffer().append(str).append((minute.length() == 1) ? "0" : "").append(minute)
				.toString();
		return str;
	}

	/**
	 * All edges count as inside: (10,0) lies in (0,0,10,10).
	 */
	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		if (px >= x && py >= y && px <= x + w && py <= y + h)
			return true;
		return false;
	}

	static {
		// Every palette entry starts white, so color escapes draw white until a caller replaces
		// entries; the fonts, tiles and corner sprite must be loaded here before any drawing
		// helper runs.
		smallFont = new AnimatedSprite("/system/0", 1, 11);
		largeFont = new AnimatedSprite("/system/12", 1, 12);
		currentFont = smallFont;
		panelTiles = new TiledImage("/system/3");
		panelTiles.addFrame("/system/1");
		cornerSprite = new AnimatedSprite("/system/8", 1, 4);
		waveEffect = new WaveEffect();
		paletteColors = new int[12];
		for (int n = 0; n < 12; n++)
			paletteColors[n] = 0xFFFFFF;
		rgbComponents = new int[3];
		numberBuffer = new StringBuffer();
	}

}
