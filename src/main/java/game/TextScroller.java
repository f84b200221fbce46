/*
 * Wraps a string into lines that fit the box width and draws it in one of four modes: a single
 * aligned line, a page revealed one character at a time, a vertical scroll that fades at the
 * edges, or a static flow that starts at firstLine. start() wraps the text, resets the state and,
 * for every mode except MODE_FLOW, schedules a ScrollTask that calls advance(). advance() grows
 * scrollOffset and, once the text is done or stopped is set, cancels the timer and calls the
 * listener. paint() turns firstLine, visibleEnd and scrollOffset into the lines it draws.
 */
package game;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScroller implements Drawable {

	public static final int MODE_NONE = 0;

	public static final int MODE_PAGE = 1;

	public static final int MODE_FLOW = 3;

	public int mode = MODE_NONE;

	public int height;

	public int width;

	int align;

	int textColor;

	/**
	 * In MODE_PAGE, visibleEnd is the line being revealed and scrollOffset the count of its
	 * characters shown; in the scroll modes, scrollOffset is in pixels and paint() reuses
	 * visibleEnd as its loop cursor.
	 */
	int visibleEnd,  scrollOffset;

	Font font;

	boolean fastScroll;

	public int posX;

	public int posY;

	public String text;

	String[] lines;

	Timer timer;

	/**
	 * Replaced in the constructor by box height divided by font height, e.g. 90 / 15 = 6.
	 */
	int linesPerPage = 9;

	public Listener listener;

	int shadowColor;

	/**
	 * Index of the top line drawn in MODE_PAGE and MODE_FLOW.
	 */
	int firstLine;

	boolean shadow = false;

	/**
	 * Set by the MODE_FLOW paint to the number of lines that fit.
	 */
	int drawnCount = 0;

	boolean stopped = false;

	int scrollStep;

	public static final int ALIGN_CENTER = 1;

	public static final int ALIGN_RIGHT = 1 << 1;

	public static final int MODE_SCROLL = 1 << 1;

	public static final int MODE_SCROLL_CENTER = 1 << 2;

	public TextScroller(Font fon, int x, int y, int w, int m) {
		posX = x;
		posY = y;
		width = w;
		height = m;
		font = fon;
		linesPerPage = m / fon.getHeight();
	}

	/**
	 * Breaks at each newline and before the first character whose width, measured from the line
	 * start, reaches width, then scans the remainder again from index 0.
	 */
	void wrapText(String s) {

		Vector v = new Vector();

		for (;;) {
			int start = 0;
			int length = s.length();
			int i = 0;
			for (;;)
				if (i < length) {
					char c = s.charAt(i);
					if (c == '\n') {
						if (i != length - 1) {
							v.addElement(s.substring(start, i));
							s = s.substring(i + 1);
							break;
						}

						else {
							// drop the trailing newline
							s = s.substring(0, i);
							// s is now one character shorter, so i equals its length and the next
							// pass takes the final branch.
							i++;
							continue;
						}
					}
					// The width covers characters up to i, so the line is cut just before
					// the character that would reach the box width.
					int wds = font.substringWidth(s, start, i + 1);

					// With 8-pixel characters and width 100, i = 12 gives 104, so the line keeps
					// characters 0 to 11.
					if (wds >= width) {
						v.addElement(s.substring(start, i));
						s = s.substring(i);
						break;
					}
					i++;
				} else {

					v.addElement(s);

					int size = v.size();
					if (size == 0) {
						lines = null;
						return;
					}
					lines = new String[size];

					for (i = 0; i < size; i++) {
						lines[i] = (String) (v.elementAt(i));
					}

					return;
				}

		}
	}

	/**
	 * Scales each 8-bit channel on its own, so no channel carries into another; e.g. 0xff8000 at
	 * 50 percent gives 0x7f4000.
	 */
	int fadeColor(int c, int percentage) {
		return (((c & 0xff0000) >> 16) * percentage / 100 << 16)
				+ (((c & 0xff00) >> 8) * percentage / 100 << 8)
				+ (c & 0xff) * percentage / 100;
	}

	public boolean hasPageBefore() {

		if (lines == null)
			return false;
		return firstLine >= linesPerPage;
	}

	public boolean hasPageAfter() {
		if (lines == null)
			return false;
		// E.g. 20 lines, 9 per page and firstLine 9 leave 11 lines, so another page follows.
		return lines.length - firstLine > linesPerPage;
	}

	boolean previousPage() {
		if (!hasPageBefore())
			return false;
		firstLine -= linesPerPage;
		return true;

	}

	synchronized void advance() {
		// Fast scroll moves ten steps per tick.
		if (fastScroll)
			scrollOffset += scrollStep * 10;
		else
			scrollOffset += scrollStep;
		switch (mode) {

		case MODE_PAGE:
			// After the last line is complete, the offset starts again from 0, so the page stays
			// for two more ticks before the timer is cancelled; stopped ends it at once.
			if (lines == null || stopped || visibleEnd >= lines.length) {
				if (stopped || scrollOffset >= scrollStep * 2) {
					timer.cancel();
					if (this.listener != null)

						listener.onResult(0, this);

				}

				return;
			}
			// A line is complete once the offset reaches its length; the next line starts, and the
			// view moves down one line when the revealed lines fill the box, e.g. visibleEnd 9
			// with 9 per page moves firstLine to 1.
			if (scrollOffset >= lines[visibleEnd].length()) {
				visibleEnd++;
				scrollOffset = 0;
				if (visibleEnd - firstLine >= height / font.getHeight())
					firstLine++;
			}

			break;
		case MODE_SCROLL:
		case MODE_SCROLL_CENTER:
			// Ends when the last line has passed the top: 10 lines of 15 px in a 90-px box finish
			// at offset 240.
			if (stopped
					|| lines == null
					|| scrollOffset >= lines.length
							* font.getHeight()
							+ height) {
				timer.cancel();
				if (this.listener != null)

					listener.onResult(0, this);

			}

			return;
		}

	}

	boolean nextPage() {
		if (!hasPageAfter())
			return false;
		firstLine += linesPerPage;
		return true;
	}

	public void paint(Graphics g) {

		if (stopped)
			return;
		// Absolute clip that reaches 20 px past the box on the right and at the bottom.
		g.setClip(posX, posY, width + 20, height + 20);

		int x = posX, y = posY;
		int anchorCode = Graphics.TOP | Graphics.LEFT;

		switch (mode) {
		case MODE_NONE:
			if (text == null)
				return;

			switch (align) {
			// Align 0 keeps the left edge and only centres the line vertically.
			case 0:
				y = posY + (height - font.getHeight()) / 2;
				break;
			case ALIGN_CENTER:
				x = posX + (width - font.stringWidth(text)) / 2;
				y = posY + (height - font.getHeight()) / 2;
				break;

			case ALIGN_RIGHT:
				x = posX + width;
				y = posY + (height - font.getHeight()) / 2;
				anchorCode = Graphics.TOP | Graphics.RIGHT;
				break;
			}

			if (shadow) {
				g.setColor(shadowColor);

				g.drawString(text, x + 1, y + 1, anchorCode);
			}

			g.setColor(textColor);

			g.drawString(text, x, y, anchorCode);
			break;

		case MODE_PAGE:
			if (lines == null)
				return;
			int i;
			for (i = firstLine; i < this.visibleEnd; i++) {
				if (shadow) {
					g.setColor(shadowColor);
					g.drawString(lines[i], x + 1, y + 1, anchorCode);
				}
				g.setColor(textColor);
				g.drawString(lines[i], x, y, anchorCode);
				y += font.getHeight();
			}
			if (i < lines.length) {
				// Shows the partly revealed line up to and including character scrollOffset.
				// advance() resets the offset when it reaches the line length.
				// The end stays within the line, for an empty line or an offset not reset yet.
				int end = Math.min(scrollOffset + 1, lines[i].length());
				String s = lines[i].substring(0, end);
				if (shadow) {
					g.setColor(shadowColor);

					g.drawString(s, x + 1, y + 1, anchorCode);
				}
				g.setColor(textColor);

				g.drawString(s, x, y, anchorCode);
			}
			break;

		case MODE_SCROLL:
		case MODE_SCROLL_CENTER:
			if (lines == null)
				return;
			int localcentery;

			if (scrollOffset <= height) {
				localcentery = height - scrollOffset;
				visibleEnd = 0;
			} else {
				visibleEnd = (scrollOffset - height) / font.getHeight();
				localcentery = -(scrollOffset - height) % font.getHeight();
			}

			// Draws until the lines run out or the next one would start below the box.
			while (visibleEnd < lines.length && localcentery < height) {

				if (mode == MODE_SCROLL_CENTER)
					x = posX + (width - font.stringWidth(lines[visibleEnd])) / 2;
				else
					x = posX;
				int deviation, percentage;

				// lines fade out towards the top and bottom edges
				deviation = Math.abs(localcentery - height / 2) * 200 / height;
				if (deviation > 100)
					deviation = 100;
				// Brightness falls with the cube of the distance: deviation 50 gives 100 - 12 = 88
				// percent, and the edges give 0.
				percentage = 100 - deviation * deviation * deviation / 10000;
				if (shadow) {

					g.setColor(fadeColor(this.shadowColor, percentage));
					g.drawString(lines[visibleEnd], x + 1, posY + localcentery
							+ 1, anchorCode);
				}
				g.setColor(fadeColor(textColor, percentage));
				g.drawString(lines[visibleEnd], x, posY + localcentery,
						anchorCode);

				visibleEnd++;
				localcentery += font.getHeight();
			}
			break;
		case MODE_FLOW:
			if (lines == null)
				return;
			// Here localcentery is a line index that starts at firstLine.
			localcentery = firstLine;

			// Stops when a line would start at or below one font height above the bottom; with
			// posY 0, height 90 and font 15, lines start at y 0 to 60, five in all.
			int limit = posY + height - font.getHeight();
			drawnCount = 0;
			while (localcentery < lines.length && y < limit) {

				if (shadow) {
					g.setColor(shadowColor);

					g.drawString(lines[localcentery], x + 1, y + 1, anchorCode);
				}

				g.setColor(this.textColor);
				g.drawString(lines[localcentery], x, y, anchorCode);
				y += font.getHeight();
				localcentery++;
				drawnCount++;
			}
			break;
		}
	}

	/**
	 * Shadows are drawn one pixel right and down, before the text.
	 */
	public void setShadow(boolean s, int c) {
		shadow = s;
		shadowColor = c;
	}

	/**
	 * Rewraps the text and resets all scroll state. Every mode except MODE_FLOW gets a new Timer
	 * that calls advance() every period ms after a first delay of period.
	 */
	public void start(String content, int period, int step, int color, int mode) {

		this.wrapText(content);
		this.scrollStep = step;
		this.textColor = color;
		this.firstLine = 0;
		this.visibleEnd = 0;
		this.drawnCount = 0;
		this.scrollOffset = 0;
		this.fastScroll = false;
		stopped = false;

		this.mode = mode;
		if (mode != MODE_FLOW) {
			// advance() cancels this timer once the text finishes or stopped is set.
			timer = new Timer();
			timer.schedule(new ScrollTask(this), period, period);
		}

	}

}
