package game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable {
	public static final int STATE_SELECT = 655878;
	public static final int SEED = 657923;
	public static final int STATE_INTRO = 393227;
	int tickCount;
	boolean loaded;
	int barWidth;
	int barY;
	String timerText;
	int[] attackStats;
	int[][] positions;
	boolean active;
	int modeIndex;
	boolean animToggle;
	int hpBarMax;
	int introY;
	int menuWidth;
	int hudX;
	int hudBottom;
	int phase;
	int[] phaseTimers;
	String[][] adjectives;
	int damageCount;
	int[] floatTextParams;
	Actor selectedUnit;
	int selectedIndex;
	Vector units;
	boolean criticalFlag;
	int canvasHeight;
	int offsetX;
	int offsetY;
	int iconSize;
	int iconSpacing;
	String floatText;
	int cardTop;
	int cardWidth;
	Object[][] effectSlots;
	int headerHeight;
	int gaugeWidth2;
	int keyDelay;
	int keyRepeat;
	boolean paused;
	int elapsed;
	Font font;
	int screenState;
	boolean flip;
	int[] actionLog;
	int index;
	int stage;
	Image[] frameImages;
	int[][] effectRects;
	int[] layerHeights;
	int[][] animFrames;
	int cursorX2;
	int[] drawOrder;
	int baseSpeed;
	int bonusFrameCount;
	int duration;
	int cursorRange;
	int score;
	int turnCount;
	public int maxLevel;
	Image backdropImage;
	int[] heroFrames;
	int counter;
	int animationTicks;
	int hpPercent;
	Image spriteSheet2;
	String[] unitNames;
	int screenWidth;
	Actor hero;
	boolean actionPending;
	boolean busy;
	int baseY;
	int gaugeHeight;
	int gaugeWidth;
	int barThickness;
	int barY2;
	int hudY;
	int animCounter;
	boolean colorSet;
	int[][] bufferMap;

	void paintBattle(Graphics g) {
		try {

			boolean isPaintingCard = true;
			// Masking off the low byte groups states by family; the 656385/656386 and
			// 656641–656645 cases below fall in the two excluded families and so skip the
			// single-gauge card.
			int nestedState = screenState & 0xFFFFFF00;
			if (nestedState == 656384 || nestedState == 656640)
			{
				isPaintingCard = false;
			}
			this.paintPanel(g, isPaintingCard);


			// Fill colour priority is loaded, then criticalFlag, then busy. Once one of them sets
			// colorSet, every later paint fills black. If none applies, colorSet stays false and
			// is checked again next paint.
			if (!colorSet)
			{

				if (loaded)
				{
					g.setColor(0xff0000);
					colorSet = true;

				} else if (this.criticalFlag) {
					g.setColor(0xffff00);
					colorSet = true;
				} else if (busy) {
					g.setColor(0xffffff);
					colorSet = true;

				} else {
					g.setColor(0);
				}

			} else {
				g.setColor(0x000000);
			}

			g.fillRect(0, headerHeight, screenWidth, canvasHeight);

			if (hero != null)
			{

				// Below maxLevel the three-bar card is drawn. Otherwise only gauge 0 is drawn, and
				// only when the card is shown. The first bar's maximum is capped at 9999.
				if (hero.frameIndex < this.maxLevel) {
					g.setColor(0x3d1375);
					g.fillRect(bufferMap[1][0], bufferMap[1][1], cardWidth, cardTop);
					g.fillRect(bufferMap[2][0], bufferMap[2][1], cardWidth, cardTop);
					g.fillRect(bufferMap[3][0], bufferMap[3][1], cardWidth, cardTop);

					drawBar(g, 1, hero.speed, hero.baseFrame > 9999 ? 9999 : hero.baseFrame, cardWidth - 2, cardTop - 2,
							true);
					drawBar(g, 2, hero.lastHit, hero.baseFrame, cardWidth - 2, cardTop - 2, false);
					drawBar(g, 3, hero.team, hero.baseFrame, cardWidth - 2, cardTop - 2, false);
					g.setColor(0xffffff);
					g.drawString(unitNames[hero.frameIndex], iconSize, iconSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("级." + hero.owner, screenWidth - 10, iconSpacing, Graphics.RIGHT | Graphics.TOP);
				} else if (isPaintingCard) {
					g.setColor(0xffffff);
					g.drawString(unitNames[hero.frameIndex], keyDelay, keyRepeat, Graphics.LEFT | Graphics.TOP);
					g.drawString("命", bufferMap[0][0] + cardWidth + 1,
							bufferMap[0][1] + (cardTop - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

					g.setColor(0x3d1375);

					g.fillRect(bufferMap[0][0], bufferMap[0][1], gaugeWidth2, cardTop);

					drawBar(g, 0, hero.speed, hero.baseFrame > 9999 ? 9999 : hero.baseFrame, gaugeWidth2 - 2,
							cardTop - 2, true);

				}
			}

			// Uses the listed unit at selectedIndex when it is in range, and falls back to
			// selectedUnit otherwise.
			Actor select = null;
			if ((units != null) && (selectedIndex < units.size())) {
				select = (Actor) units.elementAt(selectedIndex);
			} else {
				select = this.selectedUnit;
			}

			if (select != null)
			{

				// Slots 1–3 are drawn for the selection only when the hero has not already filled
				// them this frame.
				if (select.frameIndex < this.maxLevel && hero.frameIndex >= this.maxLevel) {
					g.setColor(0x3d1375);
					g.fillRect(bufferMap[1][0], bufferMap[1][1], cardWidth, cardTop);
					g.fillRect(bufferMap[2][0], bufferMap[2][1], cardWidth, cardTop);
					g.fillRect(bufferMap[3][0], bufferMap[3][1], cardWidth, cardTop);

					drawBar(g, 1, select.speed, select.baseFrame > 9999 ? 9999 : select.baseFrame, cardWidth - 2,
							cardTop - 2, true);
					drawBar(g, 2, select.lastHit, select.baseFrame, cardWidth - 2, cardTop - 2, false);
					drawBar(g, 3, select.team, select.baseFrame, cardWidth - 2, cardTop - 2, false);
					g.setColor(0xffffff);
					g.drawString(unitNames[select.frameIndex], iconSize, iconSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("级." + select.owner, screenWidth - 10, iconSpacing, Graphics.RIGHT | Graphics.TOP);
				} else if (isPaintingCard) {
					g.drawString(unitNames[select.frameIndex], keyDelay, keyRepeat, Graphics.LEFT | Graphics.TOP);
					g.drawString("命", bufferMap[0][0] + cardWidth + 1,
							bufferMap[0][1] + (cardTop - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

					g.setColor(0x3d1375);
					g.fillRect(bufferMap[0][0], bufferMap[0][1], gaugeWidth2, cardTop);

					drawBar(g, 0, select.speed, select.baseFrame > 9999 ? 9999 : select.baseFrame, gaugeWidth2 - 2,
							cardTop - 2, true);

				}

			}

			// Everything up to the matching translate near the end is drawn in offset coordinates,
			// including effects and float text.
			g.translate(offsetX, offsetY);

			// only the states that leave through a plain "break" get the target overlay
			drawState: {
			switch (screenState) {
			case 655617:
			{
				g.setColor(0xff);
				g.fillRect((screenWidth - barY2) / 2, hudY, barY2, barThickness);

				g.setColor(0xff6000);

				// Progress is clamped to the bar width; for example animCounter 30, duration 60
				// and barY2 90 give 45. A zero duration throws and ends this frame.
				int actualWidth = animCounter * barY2 / duration;
				g.fillRect((screenWidth - barY2) / 2, hudY, actualWidth > barY2 ? barY2 : actualWidth, barThickness);

				g.setColor(0xffffff);
				// The bar is split into nine cells. The cursor sits on cell cursorX2, and
				// characters from there to the ninth are drawn, so timerText needs at least nine
				// characters.
				int IX = (screenWidth - barY2) / 2 + barY2 * cursorX2 / 9 + 4;
				drawSprite(g, backdropImage, IX, hudY - 16, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
				// Flipping each paint alternates the sprite source between 0x55 and 0x40, which
				// makes the cursor blink.
				animToggle = !animToggle;

				for (int i = cursorX2; i < 9; i++)
				{
					g.drawString(timerText.substring(i, i + 1), (screenWidth - barY2) / 2 + 4 + barY2 * i / 9,
							hudY + (barThickness - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				}

			}
				break drawState;

			case 655874:
				break;

			case 655875:
			case 655876:
			case 655877:
			case 655878:
			case 655879:
			{

				g.setColor(0xff);
				g.fillRect((screenWidth - barWidth) / 2, barY, barWidth, 16);

				// One marker per unit, red if opposed to the hero. An empty list divides by zero
				// here.
				int w = barWidth / units.size();

				for (int i = 0; i < units.size(); i++) {
					Actor a = (Actor) units.elementAt(i);

					if (hero.isOpposed(a)) {
						g.setColor(0xFF0000);
					} else {
						g.setColor(0x00FF00);
					}
					g.fillArc(w * (i) + w / 2 + (screenWidth - barWidth) / 2, barY + 5, 6, 6, 0, 360);


				}

				g.setColor(0xff6000);
				// For example screenWidth 240, positions[1][0] 240, selectedIndex 1, four units
				// and barWidth 160 give 236*160/944 = 40.
				int selectX = (screenWidth - positions[1][0] + selectedIndex * 236) * barWidth / (236 * units.size());
				g.fillRect((screenWidth - barWidth) / 2, barY, selectX > barWidth ? barWidth : selectX, 16);

				if (!this.actionPending) {
					drawSprite(g, backdropImage, screenWidth / 2, barY - 22, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
					animToggle = !animToggle;
				}

			}
				break;

			case 656129:
			case 656130:
			{

				drawSprite(g, backdropImage, screenWidth / 2 - 14, baseY - baseSpeed - 6, 0x40, 0x16, 6, 11);
				drawSprite(g, backdropImage, screenWidth / 2 + 8, baseY - baseSpeed - 6, 0x46, 0x16, 6, 11);

				g.setColor(0xffff00);


				// The charge fill grows upward from baseY. The gauge body is then painted over it,
				// leaving the 18-wide fill visible only at its edges.
				int fillMP = (animCounter) * gaugeHeight / duration;
				g.fillRect(screenWidth / 2 - 9, baseY - fillMP, 18, fillMP);

				g.setColor(0x8858c8);
				g.fillRect(screenWidth / 2 - 8, baseY - gaugeHeight, gaugeWidth, gaugeHeight);

				g.setColor(0xff0000);

				// For example gaugeHeight 52 and hpPercent 50 give 25 px of red from the top. The
				// orange segment below it covers the remaining share minus cursorRange, and a
				// negative height draws nothing.
				int fillHP = (gaugeHeight - 2) * hpPercent / 100;
				g.fillRect(screenWidth / 2 - 7, baseY - gaugeHeight + 1, 14, fillHP);

				g.setColor(0xf26b0a);

				int instantDamageHP = (gaugeHeight - 2) * (100 - hpPercent - cursorRange) / 100;
				g.fillRect(screenWidth / 2 - 7, baseY - gaugeHeight + 1 + fillHP, 14, instantDamageHP);
				g.setColor(0xffffff);
				g.drawString(Integer.toString(damageCount), screenWidth / 2 - 3, baseY - font.getHeight() - 2,
						Graphics.LEFT | Graphics.TOP);

				// One tick per remaining step; actionLog must hold hero.pendingSteps - damageCount
				// entries.
				for (int i = 0; i < hero.pendingSteps - damageCount; i++) {
					g.drawLine(screenWidth / 2 - 7, baseY - actionLog[i], screenWidth / 2 + 7, baseY - actionLog[i]);
				}

				if (!this.actionPending && (damageCount > 0)) {
					drawSprite(g, backdropImage, screenWidth / 2, baseY - gaugeHeight - 22, animToggle ? 0x55 : 0x40, 0,
							0x15, 0x16);
					animToggle = !animToggle;
				}

			}
				break drawState;

			case 656385:
			case 656386:
			{
				// The fixed layout is shifted 24 px left, and the shift is undone before the case
				// ends.
				g.translate(-24, 0);
				g.setColor(0x8858c8);
				g.drawRect(65, 45, 91, 55);

				g.fillRect(65, 103, 92, 20);

				for (int i = 0; i < counter; i++) {
					// Each settled row shows the previous, current and next 44-px frames. The
					// neighbours wrap between 0 and bonusFrameCount - 1.
					drawSprite(g, spriteSheet2, 67, 47 + i * 17, 44 * ((heroFrames[i] == 0 ? bonusFrameCount : heroFrames[i]) - 1) + 22, i * 17, 22, 17);
					drawSprite(g, spriteSheet2, 89, 47 + i * 17, 44 * heroFrames[i], i * 17, 44, 17);
					drawSprite(g, spriteSheet2, 133, 47 + i * 17, 44 * ((heroFrames[i] == bonusFrameCount - 1) ? 0 : heroFrames[i] + 1), i * 17, 22, 17);
				}

				// Row counter is still scrolling, offset by animationTicks, so heroFrames needs
				// counter + 1 entries.
				if (animationTicks > 0) {
					drawSprite(g, spriteSheet2, 67, 47 + counter * 17,
							44 * ((heroFrames[counter] == 0 ? bonusFrameCount : heroFrames[counter]) - 1) + 44 - animationTicks, counter * 17, animationTicks, 18);
				}
				drawSprite(g, spriteSheet2, 67 + animationTicks, 47 + counter * 17, 44 * heroFrames[counter], counter * 17, 44, 18);
				drawSprite(g, spriteSheet2, 111 + animationTicks, 47 + counter * 17, 44 * ((heroFrames[counter] == bonusFrameCount - 1) ? 0 : heroFrames[counter] + 1), counter * 17, 44 - animationTicks, 18);

				g.setColor(0xffff00);
				int len = attackStats[0] + attackStats[1] + attackStats[2];

				// A full 300 maps to 90 px; for example 150 gives 45 px.
				g.fillRect(66, 104, len * 90 / 300, 18);
				g.setColor(0xffffff);
				g.drawString("攻击力" + len + "%", 66, 103, Graphics.LEFT | Graphics.TOP);

				if (counter < 3) {
					drawSprite(g, backdropImage, 150, 45 + 17 * counter, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
					animToggle = !animToggle;
				}

				g.translate(24, 0);

			}
				break drawState;

			case 656641:
			case 656642:
			{


				g.setColor(0xfe6702);
				g.fillRect(hudX, hudBottom - introY, menuWidth, introY);

				g.setColor(0xf9da8e);
				g.fillRect(hudX + 3, hudBottom - introY + 1, menuWidth - 6, introY - 3);

				g.setColor(0xfe6702);
				// Highlights row phaseTimers[phase] behind the six entries of adjectives[phase].
				g.fillRect(hudX + 3, hudBottom - introY + 1 + phaseTimers[this.phase] * hpBarMax, menuWidth - 6, hpBarMax);

				g.setColor(0x592c65);

				for (int i = 0; i < 6; i++) {
					String t = this.adjectives[this.phase][i];

					g.drawString(t, hudX + 3 + (menuWidth - 6 - font.stringWidth(t)) / 2,
							hudBottom - introY + 2 + i * hpBarMax, Graphics.LEFT | Graphics.TOP);

				}


				drawSprite(g, backdropImage, hudX + menuWidth, hudBottom - introY, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
				animToggle = !animToggle;

			}
				break drawState;

			case 656645:
			{
				g.setColor(0xffffff);
				g.fillRect(11, 46, 155, 24);
				g.setColor(0xfe6702);
				g.drawRect(10, 45, 156, 25);
				g.drawString("我们" + adjectives[0][phaseTimers[0]] + adjectives[1][phaseTimers[1]] + "!", 14, 48,
						Graphics.LEFT | Graphics.TOP);
			}
				break drawState;

			default:
				break drawState;

			}

			if (flip) {
				this.drawTarget(g);
			}
			}

			if (effectSlots != null) {
				int p1 = effectSlots.length;
				for (int p = 0; p < p1; p++) {
					if (effectSlots[p] != null) {
						int p2 = effectSlots[p].length;
						for (int q = 0; q < p2; q++) {
							Object[] d1 = (Object[]) effectSlots[p][q];
							if (d1 != null) {
								int[] tsh = (int[]) d1[0];
								int[][] fkt = (int[][]) d1[1];

								// Each slot holds [0] per-frame column indices and [1] per-frame
								// x/y offsets. A null offset for the current frame skips drawing.
								if ((tsh != null) && (fkt[animFrames[p][q]] != null)) {
									int xoffset, yoffset;
									xoffset = yoffset = 0;

									switch (screenState) {
									case 655875:
									case 655876:
									case 655877:
									case 655878: {
										// Only slot 2 is shifted, and only in 655875–655878.
										if (p == 2) {
											xoffset = -30;
											yoffset = 20;
										}
									}

									}

									int fx = positions[p][0] + xoffset + fkt[animFrames[p][q]][0];
									int fy = positions[p][1] + yoffset + fkt[animFrames[p][q]][1];
									int offset = 0;

									// Images wider than 60 px are strips. For example a rect base
									// of 10, width 30 and column 2 give a source x of 70.
									// layerHeights of -1 takes the column from the slot's own
									// table.
									if (frameImages[p].getWidth() > 60) {
										offset = effectRects[drawOrder[p]][2]
												* (layerHeights[p] == -1 ? tsh[animFrames[p][q]] : layerHeights[p]) 
												+ effectRects[drawOrder[p]][0];
									}

									drawSprite(g, frameImages[p], fx, fy, offset, 0, effectRects[drawOrder[p]][2],
											effectRects[drawOrder[p]][3]);

								}

							}
						}

					}
				}
			}

			// floatText must not be null. It is shown only below the header.
			if (!floatText.equals(""))
			{
				if (floatTextParams[1] > headerHeight) {
					g.setColor(0xffffff);
					g.drawString(floatText, floatTextParams[0], floatTextParams[1], Graphics.LEFT | Graphics.TOP);
				}
			}

			g.translate(-offsetX, -offsetY);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
