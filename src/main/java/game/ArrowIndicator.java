/*
 * Draws an outlined box with a pointer aimed at a target point. Targets at or below
 * BattleCanvas.lowerBound get the box above them, others get it below. The pointer leans in from
 * the right or the left depending on whether the target is on the right or the left of
 * BattleCanvas.midX. Each shape is built from three layers: an outer line in 0xfda43a, an inner
 * line in 0x401801 and a fill in the colour held in alpha.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class ArrowIndicator implements Drawable {

	int left;

	/**
	 * bubbleWidth is read from BattleCanvas.panelWidth once, when the object is created.
	 */
	int targetX, targetY, bubbleHeight, bubbleWidth = BattleCanvas.panelWidth;

	int alpha;

	public ArrowIndicator(int x, int y) {
		bubbleHeight = BattleCanvas.arrowBoxHeight;
		this.left = BattleCanvas.defaultLeft;
		// Evaluates to 0xff and is used as the RGB fill colour of the box and the pointer.
		alpha = 0xfe + 1;

		targetX = x;

		targetY = y;

	}

	public void paint(Graphics g) {

		if (targetY >= BattleCanvas.lowerBound) {
			g.setColor(0xfda43a);
			// The box ends 25 px above the target; the inner outline is inset by 1 px and the fill
			// by 2 px, which leaves a two-line border.
			g.drawRect(left, targetY - bubbleHeight - 25, bubbleWidth,
					bubbleHeight);
			g.setColor(0x401801);
			g.drawRect(left + 1, targetY - bubbleHeight - 24,
					bubbleWidth - 2, bubbleHeight - 2);
			g.setColor(alpha);
			g.fillRect(left + 2, targetY - bubbleHeight - 23,
					bubbleWidth - 3, bubbleHeight - 3);

			// On the right half the pointer's base sits 7 to 16 px left of the target and its tip
			// points down-right at the target; the else branch mirrors this across targetX.
			if (targetX >= BattleCanvas.midX) {
				g.setColor(alpha);

				// Three pairs of fill-coloured lines fill the pointer's inside and join it to the
				// box's fill at targetY - 25.
				for (int i = 0; i < 3; i++) {
					g.drawLine(targetX - 14 + i, targetY - 25, targetX - 4,
							targetY - 16);
					g.drawLine(targetX - 10 - i, targetY - 25, targetX - 4,
							targetY - 16);

				}
				// Outer edges of the pointer, meeting at the tip 12 px above the target.
				g.setColor(0xfda43a);
				g.drawLine(targetX - 16, targetY - 24, targetX, targetY - 12);

				g.drawLine(targetX - 7, targetY - 24, targetX, targetY - 12);

				g.setColor(0x401801);
				g.drawLine(targetX - 15, targetY - 25, targetX - 1,
						targetY - 13);
				g.drawLine(targetX - 9, targetY - 25, targetX - 1,
						targetY - 13);

			}

			else {
				g.setColor(alpha);

				for (int i = 0; i < 3; i++) {
					g.drawLine(targetX + 14 - i, targetY - 25, targetX + 4,
							targetY - 16);
					g.drawLine(targetX + 10 + i, targetY - 25, targetX + 4,
							targetY - 16);

				}
				g.setColor(0xfda43a);
				g.drawLine(targetX + 16, targetY - 24, targetX, targetY - 12);

				g.drawLine(targetX + 7, targetY - 24, targetX, targetY - 12);

				g.setColor(0x401801);
				g.drawLine(targetX + 15, targetY - 25, targetX + 1,
						targetY - 13);
				g.drawLine(targetX + 9, targetY - 25, targetX + 1,
						targetY - 13);

			}
		}

		else {

			// Same box mirrored below the target: it starts 24 px under it and the pointer tip is
			// 12 px under it.
			g.setColor(0xfda43a);
			g.drawRect(left, targetY + 24, bubbleWidth, bubbleHeight);
			g.setColor(0x401801);
			g.drawRect(left + 1, targetY + 25, bubbleWidth - 2,
					bubbleHeight - 2);
			g.setColor(alpha);
			g.fillRect(left + 2, targetY + 26, bubbleWidth - 3,
					bubbleHeight - 3);

			if (targetX >= BattleCanvas.midX) {
				g.setColor(alpha);

				for (int i = 0; i < 3; i++) {
					g.drawLine(targetX - 14 + i, targetY + 25, targetX - 4,
							targetY + 16);
					g.drawLine(targetX - 10 - i, targetY + 25, targetX - 4,
							targetY + 16);

				}
				g.setColor(0xfda43a);
				g.drawLine(targetX - 16, targetY + 24, targetX, targetY + 12);

				g.drawLine(targetX - 7, targetY + 24, targetX, targetY + 12);

				g.setColor(0x401801);
				g.drawLine(targetX - 15, targetY + 25, targetX - 1,
						targetY + 13);
				g.drawLine(targetX - 9, targetY + 25, targetX - 1,
						targetY + 13);

			}

			else {
				g.setColor(alpha);

				for (int i = 0; i < 3; i++) {
					g.drawLine(targetX + 14 - i, targetY + 25, targetX + 4,
							targetY + 16);
					g.drawLine(targetX + 10 + i, targetY + 25, targetX + 4,
							targetY + 16);

				}
				g.setColor(0xfda43a);
				g.drawLine(targetX + 16, targetY + 24, targetX, targetY + 12);

				g.drawLine(targetX + 7, targetY + 24, targetX, targetY + 12);

				g.setColor(0x401801);
				g.drawLine(targetX + 15, targetY + 25, targetX + 1,
						targetY + 13);
				g.drawLine(targetX + 9, targetY + 25, targetX + 1,
						targetY + 13);

			}

		}
	}

	/**
	 * Only moves the target; which side the box and the pointer go on is decided again at the next
	 * paint.
	 */
	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

}
