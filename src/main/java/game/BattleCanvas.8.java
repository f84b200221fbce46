package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable {
	public static final int SEED = 657923;
	String[] textLines;
	public int maxLevel2;
	int tickCount;
	int bufferSize;
	Tile[] spriteSets;
	int cellWidth;
	String pendingText;
	int pathStep;
	int currentStage;
	public int effects;
	int delayCount;
	boolean active;
	int selection;
	String resourcePath;
	int screenState;
	int[] actionKeys;
	int selectedIndex;
	int focusIndex;
	int stepCount;
	public MapView board;
	int progress;
	int baseSpeed;
	int cursorHeight;
	int cursorWidth = 11;
	int[][] directions;
	byte[][] imageData;
	int[][][] frameCoords;
	int chunkCount;
	public Vector[] unitLists;
	Hashtable cache;
	long lastTime;
	Actor hero;
	boolean loading;
	int phaseCounter;
	MidiPlayer soundPlayer;
	public int flags;
	int stageId;
	public int flags2;
	int menuIndex;
	int cursorCol;
	int cursorRow;

	void loadMap(String levelName) {
		try {
			board = new MapView();
			board.tiles = spriteSets;
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath + "/" + levelName + ".map"));
			board.setCellSize(cellWidth, bufferSize);
			int w = in.readUnsignedByte();
			int h = in.readUnsignedByte();
			board.setSize(w, h);
			// Tiles are stored row by row, one signed byte per cell.
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					board.setTile(x, y, in.readByte());
				}
			}
			// the unit list after the tiles is optional
			try {
				int count = in.readUnsignedByte();
				for (int i = 0; i < count; i++) {
					int type = in.readUnsignedByte();
					int x = in.readUnsignedByte();
					int y = in.readUnsignedByte();
					int level = in.readUnsignedByte();
					byte faction = in.readByte();
					int group;
					if (type <= 7) {
						// Type 7 always goes to group 1, and type 5 only on stage 5; other types
						// up to 7 go to group 0, and types above 7 go to group 2.
						group = (type != 7 && (type != 5 || stageId != 5)) ? 0 : 1;
					} else {
						group = 2;
					}
					addUnit(0, type, x, y, group, level, 100, faction, board);
				}
			} catch (Exception ex2) {
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	boolean loadOptions() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ygxyz.Options", false);
			byte[] record = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bin = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bin);
			flags = in.readInt();
			maxLevel2 = in.readInt();
			effects = in.readInt();
			flags2 = in.readInt();
			lastTime = in.readLong();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	boolean loadRecords(int saveSlot) {
		// The table is replaced before reading, so a failed load leaves only the entries read
		// before the error.
		cache = new Hashtable();
		try {
			RecordStore rs = RecordStore.openRecordStore((new StringBuffer()).append("ygxyz").append(saveSlot).toString(), false);
			byte[] record = rs.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bin);
			currentStage = in.readInt();
			stageId = in.readInt();
			int numRecords = in.readInt();
			// Each entry is five ints: a key and four values.
			for (int i = 0; i < numRecords; i++) {
				int key = in.readInt();
				int value1 = in.readInt();
				int value2 = in.readInt();
				int value3 = in.readInt();
				int value4 = in.readInt();
				cache.put(new Integer(key), new int[] {value1, value2, value3, value4});
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	void loadChunk(int chunk, boolean force) {
		try {
			if (imageData == null) {
				// Both arrays are sized once by chunkCount, so chunk must stay below it.
				imageData = new byte[chunkCount][];
				frameCoords = new int[chunkCount][][];
			}
			InputStream is = getClass().getResourceAsStream((new StringBuffer()).append(resourcePath).append("/").append(chunk).toString());
			DataInputStream in = new DataInputStream(is);
			// The stored length counts 4 more bytes than the image data that follows the frame
			// table, so 4 is taken off; the next 4 header bytes are skipped.
			int size = in.readInt() - 4;
			in.skip(4L);
			short numFrames = in.readShort();
			frameCoords[chunk] = new int[numFrames][2];
			for (int i = 0; i < numFrames; i++) {
				frameCoords[chunk][i][0] = in.readInt();
				frameCoords[chunk][i][1] = in.readShort();
			}
			imageData[chunk] = new byte[size];
			in.read(imageData[chunk]);
			is.close();
		} catch (Exception ex) {
		}
	}

	// moves the cursor, scrolling the view when it reaches an edge
	void handleKey(int code) {
		soundPlayer.play(1, 1, 0);
		switch (getGameAction(code)) {
			case Canvas.UP:
				if (board.cursorY > cursorRow) {
					focusTile(board.cursorX, board.cursorY - 1);
				} else {
					if (cursorRow > 0) {
						cursorRow--;
					}
				}
				break;
			case Canvas.LEFT:
				if (board.cursorX > cursorCol) {
					focusTile(board.cursorX - 1, board.cursorY);
				} else {
					if (cursorCol > 0) {
						cursorCol--;
					}
				}
				break;
			case Canvas.RIGHT:
				// The cursor moves freely inside a window cursorWidth cells wide; at its edge the
				// window scrolls instead. With 20 columns and a width of 11, cursorCol stops at 9.
				if (board.cursorX < cursorCol + cursorWidth - 1) {
					focusTile(board.cursorX + 1, board.cursorY);
				} else {
					if (cursorCol < board.cols - cursorWidth) {
						cursorCol++;
					}
				}
				break;
			case Canvas.DOWN:
				if (board.cursorY < cursorRow + cursorHeight - 1) {
					focusTile(board.cursorX, board.cursorY + 1);
				} else {
					if (cursorRow < board.rows - cursorHeight) {
						cursorRow++;
					}
				}
				break;
		}
	}

	void updateDirectionSprites() {
		soundPlayer.play(1, 1, 0);
		if (pathStep == 0) {
			screenState = 328192;
			hero.listener = this;
			// The duration grows with progress. Progress 5 gives 100 + 150 = 250.
			hero.setAnimator(new Animation(2, 100 + 300 * progress / 10));
		}
		// Direction 0 is +x, 2 is -x, 3 is +y and 1 is -y; a diagonal step starts a move on both
		// axes.
		if (directions[pathStep][0] == 1) {
			// Speed scales with cell size. With baseSpeed 5 and 16-pixel cells this gives 8.
			hero.startMove(0, baseSpeed * cellWidth / 10);
		} else {
			if (directions[pathStep][0] == -1) {
				hero.startMove(2, baseSpeed * cellWidth / 10);
			}
		}
		if (directions[pathStep][1] == 1) {
			hero.startMove(3, baseSpeed * bufferSize / 10);
		} else {
			if (directions[pathStep][1] == -1) {
				hero.startMove(1, baseSpeed * bufferSize / 10);
			}
		}
	}

	// returns the first unit after currentUnit without flag 4, wrapping to the first such unit
	public Actor findNextNode(int group, Actor currentUnit) {
		boolean found = false;
		Actor firstUnmovedUnit = null;
		// The phase value keeps its group index above the low four bits, so it is shifted down
		// before indexing unitLists.
		for (Enumeration e = unitLists[group >> 4].elements(); e.hasMoreElements();) {
			Actor a = (Actor) e.nextElement();
			if ((a.flags & 4) != 4) {
				if (found) {
					return a;
				}
				if (firstUnmovedUnit == null) {
					firstUnmovedUnit = a;
				}
			}
			if (a.equals(currentUnit)) {
				found = true;
			}
		}
		return firstUnmovedUnit;
	}

	void selectNode(int group, Actor current) {
		hero = findNextNode(group, current);
		if (hero != null) {
			board.cursorVisible = true;
			int col = hero.col;
			int row = hero.row;
			if (group == 0) {
				scrollToTile(col, row, 0);
				if (loading) {
					showMessage(pendingText);
					loading = false;
				}
			} else {
				scrollToTile(col, row, 2);
			}
		} else {
			// no unit left to move: reset the group and pass to the next one
			int group2 = group >> 4;
			for (Enumeration e = unitLists[group2].elements(); e.hasMoreElements();) {
				Actor a = (Actor) e.nextElement();
				try {
					a.setFlag((byte) 4, false);
					a.animation.resume();
				} catch (Exception ex) {
				}
			}
			// Four groups cycle 0, 1, 2, 3, 0; the phase carries the group in the bits above the
			// low four, so group 3 becomes phase 0.
			int newGroup = group2 == 3 ? 0 : group2 + 1;
			setPhase(newGroup << 4);
		}
	}

}
