package game;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Battle screen driven by screenState. onResult moves between states and steps each stage's
 * scripted sequence through centerL.
 */
public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable {

	public static final int SEED = 657923;

	/**
	 * 资源索引
	 */
	int resourceIndex;

	int topOffset;

	int level;

	String failMessage;

	int directionIndex;

	int remainingUnits;

	/**
	 * 剧情脚本步骤
	 */
	int centerL;

	LayerList currentScreen;

	int cursor;

	Actor selectedUnit;

	Image bigImage;

	boolean bonusTriggered;

	boolean onleftTop;

	int frameCounter;

	Font font;

	/**
	 * 屏幕状态
	 */
	int screenState;

	int[] actionLog;

	int countDown;

	DialogBox activeDialog;

	int messageY;

	int previousState;

	Image splashImage;

	public GameBoard board;

	int stageCount;

	int offsetX;

	int chapterIndex;

	int[][][] spawnTable;

	int progress;

	Image backdropImage;

	Image background;

	int[][] directions;

	byte[][] imageData;

	int[][][] frameCoords;

	public Vector[] unitLists;

	Hashtable cache;

	Image loseImage;

	int screenHeight;

	int screenWidth;

	long lastTime;

	Actor hero;

	boolean paused;

	boolean ready;

	MidiPlayer soundPlayer;

	int stageId;

	int offsetY;

	int unitCount;

	int eventIndex;

	int margin;

	int marginRight;

	Timer gameTimer;

	DrawableList overlayList;

	int nextStage;

	/**
	 * 根据当前屏幕状态处理回调结果
	 */
	public synchronized void onResult(int value, Object data) {
		switch (screenState) {
		case 0x30000:
			switch (eventIndex) {
			case 0:
				stageId = 1;
				// A new game starts at stage 1 with an empty cache.
				cache = new Hashtable();
				advanceState(0);
				break;
			case 1:
				showEventLabel(2, 4);
				break;
			case 2:
				showSubMenu(0X20100);
				break;
			}
			break;
		case 0x50200:
			directionIndex++;
			// All direction sprites have played. The hero's listener is cleared so it sends no
			// further callbacks for this sequence.
			if (directionIndex >= directions.length) {
				hero.listener = null;
				renderMoveRange();
				// The delay grows with progress through integer math. For example, progress 0
				// gives 500, progress 3 gives 500 + 4500/10 = 950, and progress 10 gives 2000.
				hero.setAnimator(new Animation(2, 500 + 1500 * progress / 10));
				if (hero.getKind() == 0) {
					showMenu();
				} else if (selectedUnit != null) {
					scrollToTile(selectedUnit.col, selectedUnit.row, 1);
				} else {
					endTurn();
				}
			} else {
				updateDirectionSprites();
			}
			break;
		case 0x50800:
			// Each finished unit decrements the count and leaves the board. The turn is processed
			// once, when the count reaches zero.
			remainingUnits--;
			board.removeItem(data, ((Actor) data).col, ((Actor) data).row);
			if (remainingUnits <= 0) {
				processTurn(true);
			}
			break;
		case 0x60005:
			// These states expect the timer set up by startTimer to be running. It is cancelled
			// and cleared before moving on.
			gameTimer.cancel();
			gameTimer = null;
			showSubMenu(0X20100);
			break;
		case 0x60006:
			gameTimer.cancel();
			gameTimer = null;
			Enumeration enumeration = unitLists[0].elements();

			while (enumeration.hasMoreElements()) {
				Actor unit = (Actor) enumeration.nextElement();
				// Units whose killCount is 5 are not written back through setRect.
				if (unit.killCount != 5) {
					setRect(unit.killCount, unit.owner, unit.team,
							unit.attackPower, unit.range);
				}
			}

			++stageId;
			// Progress is saved only while another stage remains. Passing stageCount shows the
			// closing label instead.
			if (stageId <= stageCount) {
				saveRecord(0);
				advanceState(0);
			} else {
				showEventLabel(1, 2);
			}
			break;
		case 0x60007:
			gameTimer.cancel();
			gameTimer = null;
			clearAttackRange();
			setupStage();
			break;
		case 0x60008:
			advanceState(value);
			break;
		case 0x60009:// 推进剧情脚本
			// The step counter is incremented before the switch, so case labels are the step being
			// entered. Steps from 21 and 51 form separate sequences that start only when centerL
			// sits just below them.
			centerL++;
			switch (stageId) {
			case 1:
				switch (centerL) {
				case 1:
					moveTo(1, 10, 5, false);
					break;
				case 2:
					removeLastTwo();
					// The shift binds tighter than the OR, so stage 3 gives 0x60300. This leaves
					// the script-advance state, so later callbacks no longer step the script.
					screenState = 0x60000 | stageId << 8;
					setPhase(32);
					break;
				case 3:
					removeLastTwo();
					processTurn(false);
					break;
				case 4:
					moveTo(4, 3, 9, false);
					break;
				case 5:
					moveTo(5, 2, 8, false);
					break;
				case 6:
					moveTo(6, 3, 9, false);
					break;
				case 7:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				default:
					removeLastTwo();
					endTurn();
				}
				break;
			case 2:
				switch (centerL) {
				case 1:
					moveTo(8, 1, 22, false);
					break;
				case 2:
					moveTo(9, 5, 14, false);
					break;
				case 3:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 51:
					moveToNamed(11, "海风", false);
					break;
				case 52:
					moveToNamed(12, "悠悠", false);
					break;
				case 53:
					moveToNamed(13, "海风", false);
					break;
				case 54:
					moveToNamed(14, "悠悠", false);
					break;
				case 55:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}

				break;
			case 3:
				switch (centerL) {
				case 1:
					moveTo(16, 17, 9, false);
					break;
				case 2:
					moveTo(17, 25, 10, false);
					break;
				case 3:
					moveTo(18, 17, 9, false);
					break;
				case 4:
					moveTo(19, 25, 10, false);
					break;
				case 5:
					moveTo(20, 17, 9, false);
					break;
				case 6:
					moveTo(21, 16, 14, false);
					break;
				case 7:
					moveTo(22, 7, 15, false);
					break;
				case 8:
					moveTo(23, 17, 9, false);
					break;
				case 9:
					moveTo(24, 15, 4, false);
					break;
				case 10:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 21:
					moveToNamed(25, "悦儿", false);
					break;
				case 22:
					moveToNamed(26, "海风", false);
					break;
				case 23: {
					Actor unit = findUnitByName("大齿", 2, -1);
					// If the named unit is absent, the camera falls back to tile 0,0 so the script
					// can still continue.
					if (unit == null) {
						moveTo(27, 0, 0, false);
					} else {
						moveTo(27, unit.col, unit.row, false);
					}
					break;
				}
				case 24:
					removeLastTwo();
					processTurn(false);
					break;
				case 51:
					moveToNamed(29, "悠悠", false);
					break;
				case 52:
					moveToNamed(30, "海风", false);
					break;
				case 53:
					moveToNamed(31, "利刃", false);
					break;
				case 54:
					moveToNamed(32, "悦儿", false);
					break;
				case 55:
					moveToNamed(33, "海风", false);
					break;
				case 56:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}

				break;
			case 4:
				switch (centerL) {
				case 1:
					moveTo(35, 2, 14, false);
					break;
				case 2:
					moveTo(36, 1, 14, false);
					break;
				case 3:
					moveTo(37, 2, 13, false);
					break;
				case 4:
					moveTo(38, 0, 14, false);
					break;
				case 5:
					moveTo(39, 20, 8, false);
					break;
				case 6:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 21:
					if (chapterIndex < spawnTable[0].length) {
						addUnit(0, spawnTable[0][chapterIndex][0],
								spawnTable[0][chapterIndex][2],
								spawnTable[0][chapterIndex][3], 2,
								spawnTable[0][chapterIndex][1], 100, -1, board);
						// Setting centerL to 20 makes the next callback land on step 21 again, so
						// one spawn table row is placed per callback until chapterIndex reaches
						// the end of spawnTable[0]. This loop does not reset chapterIndex, so it
						// resumes from its current value.
						centerL = 20;
						moveTo(41, spawnTable[0][chapterIndex][2],
								spawnTable[0][chapterIndex][3], false);
						chapterIndex++;
					} else {
						// Once the spawn table is exhausted, one fixed unit is added and the
						// script continues at step 22.
						addUnit(0, 3, 22, 17, 0, 5, 100, -1, board);
						moveTo(42, 21, 17, false);
					}
					break;
				case 22:
					moveToNamed(43, "利刃", false);
					break;
				case 23:
					moveTo(44, 22, 17, false);
					break;
				case 24: {
					Actor unit = findUnitByName("夜叉", 2, -1);
					if (unit == null) {
						moveTo(45, 0, 0, false);
					} else {
						moveTo(45, unit.col, unit.row, false);
					}
					break;
				}
				case 25:
					moveToNamed(46, "海风", false);
					break;
				case 26:
					moveTo(47, 22, 17, false);
					break;
				case 27:
					removeLastTwo();
					processTurn(false);
					break;
				case 51:
					moveToNamed(49, "大齿", false);
					break;
				case 52:
					moveToNamed(50, "利刃", false);
					break;
				case 53:
					moveToNamed(51, "海风", false);
					break;
				case 54:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 5:
				switch (centerL) {
				case 1:
					moveTo(53, 3, 1, false);
					break;
				case 2:
					moveTo(54, 3, 3, false);
					break;
				case 3:
					moveTo(55, 24, 6, false);
					break;
				case 4:
					moveTo(56, 19, 10, false);
					break;
				case 5:
					moveTo(57, 19, 6, false);
					break;
				case 6:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 51:
					moveToNamed(59, "海风", false);
					break;
				case 52:
					moveToNamed(60, "国王", false);
					break;
				case 53:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 6:
				switch (centerL) {
				case 1:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				}
				break;
			case 7:
				switch (centerL) {
				case 1:
					moveTo(63, 4, 17, false);
					break;
				case 2:
					moveTo(64, 3, 16, false);
					break;
				case 3:
					moveTo(65, 19, 8, false);
					break;
				case 4:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 51:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 8:
				switch (centerL) {
				case 1:
					moveTo(68, 4, 27, false);
					break;
				case 2:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				}
				break;
			case 9:
				switch (centerL) {
				case 1:
					moveTo(70, 5, 14, false);
					break;
				case 2:
					moveTo(71, 3, 14, false);
					break;
				case 3:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 21: {
					Actor unit = findUnitByName("魅", 2, -1);
					if (unit == null) {
						moveTo(73, 0, 0, false);
					} else {
						moveTo(73, unit.col, unit.row, false);
					}
					break;
				}
				case 22:
					removeLastTwo();
					processTurn(false);
					break;
				}
				break;
			case 10:
				switch (centerL) {
				case 1:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 21:
					moveToNamed(76, "利刃", false);
					break;
				case 22:
					removeLastTwo();
					processTurn(false);
					break;
				}
				break;
			case 11:
				switch (centerL) {
				case 1:
					moveTo(78, 10, 0, false);
					break;
				case 2: {
					// The flag is set and the named unit is stopped by zeroing its speed. A
					// missing unit is skipped.
					bonusTriggered = true;
					Actor unit = findUnitByName("山鬼", 2, -1);
					if (unit != null) {
						unit.speed = 0;
					}
					processTurn(false);
					break;
				}
				case 3:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 51:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 12:
				switch (centerL) {
				case 1:
					moveTo(82, 28, 17, false);
					break;
				case 2:
					moveTo(83, 29, 17, false);
					break;
				case 3:
					moveTo(84, 3, 31, false);
					break;
				case 4:
					moveTo(85, 28, 17, false);
					break;
				case 5:
					moveTo(86, 29, 17, false);
					break;
				case 6:
					moveTo(87, 3, 31, false);
					break;
				case 7:
					moveTo(88, 28, 17, false);
					break;
				case 8:
					moveTo(89, 29, 17, false);
					break;
				case 9:
					moveTo(90, 28, 17, false);
					break;
				case 10:
					moveTo(91, 29, 17, false);
					break;
				case 11:
					moveTo(92, 29, 19, false);
					break;
				case 12:
					moveTo(93, 28, 17, false);
					break;
				case 13:
					moveTo(94, 3, 31, false);
					break;
				case 14:
					moveTo(95, 28, 17, false);
					break;
				case 15:
					moveTo(96, 29, 17, false);
					break;
				case 16:
					moveTo(97, 28, 17, false);
					break;
				case 17:
					moveTo(98, 29, 17, false);
					break;
				case 18:
					moveTo(99, 28, 17, false);
					break;
				case 19:
					moveTo(100, 29, 17, false);
					break;
				case 20: {
					bonusTriggered = true;
					Actor unit = findUnitByName("山鬼", 2, -1);
					if (unit != null) {
						unit.speed = 0;
					}
					Actor other = findUnitByName("罗刹", 2, -1);
					if (other != null) {
						other.speed = 0;
					}
					moveTo(101, 29, 19, false);
					// Must reset before step 21 so the spawn loop starts at the first row of
					// spawnTable[1].
					chapterIndex = 0;
					break;
				}
				case 21:
					if (chapterIndex < spawnTable[1].length) {
						addUnit(0, spawnTable[1][chapterIndex][0],
								spawnTable[1][chapterIndex][2],
								spawnTable[1][chapterIndex][3], 2,
								spawnTable[1][chapterIndex][1], 100, 5, board);
						// Re-enters step 21 on the next callback, the same way as the stage 4
						// spawn loop. Rows come from spawnTable[1] here.
						centerL = 20;
						moveTo(102, spawnTable[1][chapterIndex][2],
								spawnTable[1][chapterIndex][3], false);
						chapterIndex++;
					} else {
						moveTo(103, 29, 19, false);
					}
					break;
				case 22:
					moveTo(104, 29, 17, false);
					break;
				case 23:
					processTurn(false);
					break;
				case 24:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 51:
					moveToNamed(107, "大齿", false);
					break;
				case 52:
					moveToNamed(108, "国王", false);
					break;
				case 53:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 13:
				switch (centerL) {
				case 1:
					moveTo(110, 8, 44, false);
					break;
				case 2:
					moveTo(111, 7, 46, false);
					break;
				case 3:
					moveTo(112, 7, 44, false);
					break;
				case 4:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 51:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 14:
				switch (centerL) {
				case 1:
					moveTo(115, 5, 4, false);
					break;
				case 2:
					moveTo(116, 41, 30, false);
					break;
				case 3:
					moveTo(117, 36, 32, false);
					break;
				case 4:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 21: {
					Actor unit = findUnitByName("GD1", 2, -1);
					if (unit == null) {
						moveTo(119, 0, 0, false);
					} else {
						moveTo(119, unit.col, unit.row, false);
					}
					break;
				}
				case 22:
					removeLastTwo();
					processTurn(false);
					break;
				case 51:
					moveToNamed(121, "国王", false);
					break;
				case 52:
					moveToNamed(122, "大齿", false);
					break;
				case 53:
					removeLastTwo();
					startTimer(0X60006);
					break;
				}
				break;
			case 15:
				switch (centerL) {
				case 1:
					moveTo(124, 10, 4, false);
					break;
				case 2:
					moveTo(125, 9, 47, false);
					break;
				case 3:
					moveTo(126, 10, 4, false);
					break;
				case 4:
					moveTo(127, 10, 46, false);
					break;
				case 5:
					moveTo(128, 7, 46, false);
					break;
				case 6:
					moveTo(129, 13, 46, false);
					break;
				case 7:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				case 21:
					moveToNamed(131, "国王", false);
					break;
				case 22: {
					Actor unit = findUnitByName("SS0", 2, 30);
					if (unit == null) {
						moveTo(132, 0, 0, false);
					} else {
						moveTo(132, unit.col, unit.row, false);
					}
					break;
				}
				case 23:
					moveToNamed(133, "国王", false);
					break;
				case 24: {
					Actor unit = findUnitByName("SS0", 2, 30);
					if (unit == null) {
						moveTo(134, 0, 0, false);
					} else {
						moveTo(134, unit.col, unit.row, false);
					}
					break;
				}
				case 25:
					moveToNamed(135, "悠悠", false);
					break;
				case 26: {
					Actor unit = findUnitByName("SS0", 2, 30);
					if (unit == null) {
						moveTo(136, 0, 0, false);
					} else {
						moveTo(136, unit.col, unit.row, false);
					}
					break;
				}
				case 27:
					moveToNamed(137, "国王", false);
					break;
				case 28: {
					Actor unit = findUnitByName("SS0", 2, 30);
					if (unit == null) {
						moveTo(138, 0, 0, false);
					} else {
						moveTo(138, unit.col, unit.row, false);
					}
					break;
				}
				case 29:
					moveToNamed(139, "国王", false);
					break;
				case 30: {
					Actor unit = findUnitByName("SS0", 2, 30);
					if (unit == null) {
						moveTo(140, 0, 0, false);
					} else {
						moveTo(140, unit.col, unit.row, false);
					}
					break;
				}
				case 31:
					moveToNamed(141, "国王", false);
					break;
				case 32:
					removeLastTwo();
					processTurn(false);
					break;
				}
			}
			break;
		case 0x6000B:
			// Closing the overlay re-enables the board and returns to the state saved in
			// previousState.
			overlayList = null;
			ready = true;
			board.enabled = true;
			screenState = previousState;
			break;
		case 0xB0000:
		case 0xC0000:// 判断继续游戏还是Load
			activeDialog = null;
			// A null result shows failMessage in a scroller instead of loading. The state then
			// becomes 0xC0100.
			if (data == null) {
				currentScreen.removeAllElements();
				DrawableList list = new DrawableList(0, 0);
				// The width leaves both side margins. The height leaves topOffset and two lines of
				// the font.
				TextScroller scroller = new TextScroller(font, margin, margin,
						screenWidth - (margin + marginRight), screenHeight
								- topOffset - font.getHeight() * 2);
				list.addElement(scroller);
				currentScreen.addElement(list);
				scroller.setShadow(true, 12615776);
				scroller.start(failMessage, 250, messageY, 16777215, 3);
				screenState = 0xC0100;
			} else {
				// The record must start with a decimal number followed by '\n'. Only that first
				// line is read into lastTime.
				String text = new String((byte[]) data);
				lastTime = Long.parseLong(text.substring(0,
						text.indexOf('\n')));
				// stageId is negated before checkFlag and advanceState run, so both see the
				// negative value.
				stageId = -stageId;
				checkFlag();
				advanceState(0);
			}
			break;
		case 0x910000:
			screenState = 0x920000;
			gameTimer.schedule(new ScreenTask2(this), 2000L);
			break;
		case 0x920000:
			screenState = 0x930000;
			gameTimer.cancel();
			// A cancelled java.util.Timer cannot schedule again, so a new Timer is needed for the
			// next task. The 0x910000 state above reuses its timer because it was not cancelled.
			gameTimer = new Timer();
			gameTimer.schedule(new ScreenTask3(this), 1000L);
			break;
		case 0x930000:// 换图
			// The splash and lose images are released before the three new images are decoded.
			splashImage = null;
			loseImage = null;
			gameTimer.cancel();
			gameTimer = null;
			try {
				// Each frameCoords[resourceIndex][k] holds an offset and a length into
				// imageData[resourceIndex]. Entries 0, 1 and 6 are decoded here.
				backdropImage = Image.createImage(imageData[resourceIndex],
						frameCoords[resourceIndex][0][0],
						frameCoords[resourceIndex][0][1]);
				background = Image.createImage(imageData[resourceIndex],
						frameCoords[resourceIndex][1][0],
						frameCoords[resourceIndex][1][1]);
				bigImage = Image.createImage(imageData[resourceIndex],
						frameCoords[resourceIndex][6][0],
						frameCoords[resourceIndex][6][1]);
			} catch (Exception ex) {
			}

			soundPlayer.play(2, 1, 1);
			screenState = 0x10000;
			break;
		}
	}

}
