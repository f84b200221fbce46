package game;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable {
	public static final int SEED = 657923;
	int frameDown;
	int colSpan;
	int resourceIndex;
	int frameLeft;
	int attackOriginCol;
	int attackOriginRow;
	String[] labels;
	int[][] distanceMap;
	int[][] attackRange;
	int moveOriginCol;
	int moveOriginRow;
	boolean paused;
	int encryptKeyA;
	int encryptKeyB;
	int decryptKeyA;
	int decryptKeyB;
	int frameCounter;
	int pathStep;
	Actor selectedUnit;
	int counter;
	int marginRight;
	Image arrowImage;
	boolean active;
	boolean needsRedraw;
	int cursor;
	int screenState;
	int simpleInputNumber;
	int[] valueTable;
	int counterI;
	int counterF;
	int counterE;
	Image splashImage;
	public Board board;
	int shiftCount;
	int inverseShiftCount;
	int longInputCode;
	int longInputNumber;
	int[][] directions;
	int stepCount;
	byte[][] imageData;
	int[][][] frameCoords;
	String[] unitNames;
	public Vector[] unitGroups;
	Image loseImage;
	Actor hero;
	int paddingA;
	int paddingB;
	MidiPlayer soundPlayer;
	int frameIndex;
	int frameDelay;
	Timer gameTimer;
	int keyState;
	int cursorCol;
	int cursorRow;

	void updateState() {
		needsRedraw = false;
		switch (cursor) {
			case 1:
				screenState = 393223;
				focusOnUnit(hero);
				gameTimer = new Timer();
				gameTimer.schedule(new PhaseTimerTask(this), 1000L);
				break;
			case 2:
				{
					// computeMoveRange runs first because findTarget, findRoute and tracePath read
					// distanceMap and moveOrigin.
					computeMoveRange(hero);
					Object[] tempUnit = findTarget(hero);
					int[] dest;
					if (tempUnit != null) {
						selectedUnit = (Actor) tempUnit[0];
						dest = (int[]) tempUnit[1];
					} else {
						selectedUnit = null;
						dest = findRoute(hero);
					}
					if (dest != null) {
						scrollToTile(dest[0], dest[1], 0);
						if ((directions = tracePath(dest[0], dest[1])) != null) {
							pathStep = 0;
							updateDirectionSprites();
							// Once a path exists, this returns early, skipping renderMoveRange and
							// endTurn.
							return;
						}
					}
					renderMoveRange();
					// With no path, the turn ends unless a target was chosen.
					if (selectedUnit != null) scrollToTile(selectedUnit.col, selectedUnit.row, 1);
					else endTurn();
					break;
				}
			default:
				break;
		}
	}

	public int getTopY() {
		return 5;
	}

	/**
	 * Builds a square mask of the given shape centred on (col, row).
	 * Cells that fall outside the board are cleared.
	 */
	public int[][] buildRangePattern(int col, int row, int shape) {
		int[][] pattern = null;
		switch (shape) {
			case 0:
				pattern = new int[][]{{0, 1, 0}, {1, 0, 1}, {0, 1, 0}};
				break;
			case 2:
				pattern = new int[][]{{1, 1, 1}, {1, 0, 1}, {1, 1, 1}};
				break;
			default:
				// 11..19: cross with diagonals of the given radius
				if (shape > 10 && shape < 20) {
					shape -= 10;
					int size = 2 * shape + 1;
					pattern = new int[size][size];
					for (int k = 0; k < size; k++) {
						pattern[shape][k] = 1;
						pattern[k][shape] = 1;
						pattern[k][k] = 1;
						pattern[k][size - 1 - k] = 1;
					}
					// The centre is cleared so the unit's own cell is not part of the range.
					pattern[shape][shape] = 0;
					break;
				}
				// 21..29: diamond of the given radius
				if (shape > 20 && shape < 30) {
					shape -= 20;
					int size = 2 * shape + 1;
					pattern = new int[size][size];
					// Row y spans x from shape - y to shape + y and is mirrored to row size - 1 -
					// y. For shape 22 (radius 2, size 5), row 0 holds only x = 2, and row 2 holds
					// x = 0..4.
					for (int y = 0; y <= shape; y++) {
						for (int x = shape; x >= shape - y; x--) {
							pattern[y][x] = 1;
							pattern[size - 1 - y][x] = 1;
						}
						for (int x = shape + 1; x <= shape + y; x++) {
							pattern[y][x] = 1;
							pattern[size - 1 - y][x] = 1;
						}
					}
				}
				break;
		}
		int length = pattern.length;
		int radius = length / 2;
		// Columns below radius - col lie left of board column 0. For col = 1 and radius 2, only
		// pattern column 0 is cleared.
		if (col < radius) {
			for (int x = 0; x < radius - col; x++) {
				for (int y = 0; y < length; y++) {
					if (pattern[y][x] > 0) {
						pattern[y][x] = 0;
					}
				}
			}
		}
		if (row < radius) {
			for (int y = 0; y < radius - row; y++) {
				for (int x = 0; x < length; x++) {
					if (pattern[y][x] > 0) {
						pattern[y][x] = 0;
					}
				}
			}
		}
		// Pattern columns from cols - col + radius onward lie past the last board column. For cols
		// = 10, col = 9 and radius 2, pattern columns 3 and 4 are cleared.
		if (col + radius >= board.cols) {
			for (int x = board.cols - col + radius; x < length; x++) {
				for (int y = 0; y < length; y++) {
					if (pattern[y][x] > 0) {
						pattern[y][x] = 0;
					}
				}
			}
		}
		if (row + radius >= board.rows) {
			for (int y = board.rows - row + radius; y < length; y++) {
				for (int x = 0; x < length; x++) {
					if (pattern[y][x] > 0) {
						pattern[y][x] = 0;
					}
				}
			}
			return pattern;
		}
		return pattern;
	}

	int computeScore(Actor attacker, Actor target) {
		// Damage as per mille of the target's maximum hit points. 30 damage against 120 maxHp
		// gives 250. maxHp must not be zero.
		return computeDamage(attacker, target) * 1000 / target.maxHp;
	}

	public Actor findTargetAt(Actor attacker, int col, int row) {
		int dx = col - attackOriginCol;
		int dy = row - attackOriginRow;
		try {
			// attackRange is centred on attackOrigin. Offsets outside the mask throw and end up
			// returning null. Only the first Actor in the tile that the attacker can target is
			// returned.
			int radius = attackRange.length / 2;
			if (attackRange[radius + dy][radius + dx] > 0) {
				Vector tiles = board.items[row][col];
				if (tiles != null) {
					int size = tiles.size();
					for (int n = 0; n < size; n++) {
						Object item = tiles.elementAt(n);
						if (item instanceof Actor) {
							Actor target = (Actor) item;
							if (attacker.canTarget(target)) {
								return target;
							}
						}
					}
					return null;
				}
			}
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	int computeDamage(Actor attacker, Actor defender) {
		// Bit 1 of statusFlags adds buffPercent, and bit 2 scales by boostPercent. Attack 50 with
		// a 20 buff becomes 60. Against defense 40 at attacker level 5, the result is 60 +
		// 60*60*5/120 = 210. Defense must not be zero.
		int attack = attacker.attack * (100 + ((attacker.statusFlags & 1) == 1 ? attacker.buffPercent : 0)) / 100;
		if ((attacker.statusFlags & 2) == 2) {
			attack = attack * attacker.boostPercent / 100;
		}
		int defense = defender.defense * (100 + ((defender.statusFlags & 1) == 1 ? defender.buffPercent : 0)) / 100;
		int levelGap = 20 + attacker.level - defender.level;
		return attack + attack * attack * attacker.level / (defense * 3);
	}

	int indexOfLabel(String name) {
		int length = labels.length;
		for (int n = 0; n < length; n++) {
			if (name.equals(labels[n])) {
				return n;
			}
		}
		// Returns -1 when no label matches. A null name throws.
		return -1;
	}

	/**
	 * Follows the distance map uphill from (col, row) back to the origin
	 * and returns the steps from the origin to that cell.
	 */
	public int[][] tracePath(int col, int row) {
		// distanceMap is centred on moveOrigin, with values rising towards the origin. The start
		// must hold a positive value, but steps may pass over negative (occupied) cells through
		// Math.abs. Returns null for the origin itself, an unreachable cell, or an offset outside
		// the map.
		int dx = col - moveOriginCol;
		int dy = row - moveOriginRow;
		try {
			int radius = distanceMap.length / 2;
			int best = distanceMap[radius + dy][radius + dx];
			if (best > 0) {
				Vector steps = new Vector();
				while (true) {
					int stepX = 0;
					int stepY = 0;
					for (int dir = 0; dir < 4; dir++) {
						int offX = 0;
						int offY = 0;
						switch (dir) {
							case 0:
								// dx + radius == 0 and dx == radius mark the left and right edges
								// of distanceMap. The dy checks do the same for rows.
								if (dx + radius == 0) {
									continue;
								}
								offX = -1;
								break;
							case 1:
								if (dx == radius) {
									continue;
								}
								offX = 1;
								break;
							case 2:
								if (dy + radius == 0) {
									continue;
								}
								offY = -1;
								break;
							case 3:
								if (dy == radius) {
									continue;
								}
								offY = 1;
								break;
							default:
								break;
						}
						int value = Math.abs(distanceMap[radius + dy + offY][radius + dx + offX]);
						if (value > best) {
							best = value;
							stepX = offX;
							stepY = offY;
						}
					}
					if (stepX == 0 && stepY == 0) {
						int size = steps.size();
						if (size == 0) {
							return null;
						}
						int[][] path = new int[size][];
						for (int n = 0; n < size; n++) {
							// Steps were gathered walking back to the origin, so they are reversed
							// here. path[0] is the first move away from the origin.
							path[n] = (int[]) steps.elementAt(size - n - 1);
						}
						return path;
					}
					dx += stepX;
					dy += stepY;
					steps.addElement(new int[]{-stepX, -stepY});
				}
			}
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	public int getTopX() {
		return 0;
	}

	public int getFontHeight() {
		return 0;
	}

	/**
	 * Picks a goal cell for a computer-controlled unit and returns the
	 * farthest cell along the route to it that lies within the unit's move range.
	 */
	public int[] findRoute(Actor unit) {
		try {
			// Units whose aiParams[0] is 1 or 2 get no route and fall through to null.
			if (unit.aiParams[0] != 2 && unit.aiParams[0] != 1) {
				int startCol = unit.col;
				int startRow = unit.row;
				int cols = board.cols;
				int[][] costMap = new int[board.rows][cols];
				costMap[startRow][startCol] = 100000;
				Vector open = new Vector();
				open.addElement(new int[]{100000, startCol, startRow});
				// Flood the board, always expanding the cell with the highest remaining value
				while (open.size() > 0) {
					int bestValue = 0;
					Enumeration entries = open.elements();
					int[] bestEntry = null;
					while (entries.hasMoreElements()) {
						int[] entry = (int[]) entries.nextElement();
						if (entry[0] > bestValue) {
							bestValue = entry[0];
							bestEntry = entry;
						}
					}
					open.removeElement(bestEntry);
					int curCol = bestEntry[1];
					int curRow = bestEntry[2];
					for (int dir = 0; dir < 4; dir++) {
						int offX = 0;
						int offY = 0;
						switch (dir) {
							case 0:
								if (curCol <= 0) {
									continue;
								}
								offX = -1;
								break;
							case 1:
								if (curCol >= board.cols - 1) {
									continue;
								}
								offX = 1;
								break;
							case 2:
								if (curRow <= 0) {
									continue;
								}
								offY = -1;
								break;
							case 3:
								if (curRow >= board.rows - 1) {
									continue;
								}
								offY = 1;
								break;
							default:
								break;
						}
						int nextCol = curCol + offX;
						int nextRow = curRow + offY;
						if (costMap[nextRow][nextCol] == 0) {
							Vector tiles = board.items[nextRow][nextCol];
							// 1: passable but occupied, -1: blocked
							int occupancy = 0;
							if (tiles != null) {
								int size = tiles.size();
								for (int n = 0; n < size; n++) {
									Object item = tiles.elementAt(n);
									if (item instanceof Actor) {
										if (unit.canPassThrough((Actor) item)) {
											occupancy = 1;
											break;
										}
										occupancy = -1;
										break;
									}
								}
							}
							if (occupancy != -1) {
								int terrain = board.terrain[nextRow][nextCol] & 0xf;
								if (unit.terrainMobility[terrain] > 0) {
									// Entering a cell costs 10000 / mobility for that cell's
									// terrain, so mobility 100 costs 100 per cell. Because the
									// cost depends only on the entered cell and the highest value
									// is always expanded first, the first value written for a cell
									// is already its best.
									int value = bestValue - 10000 / unit.terrainMobility[terrain];
									if (value >= 0) {
										// A value of 0 is raised to 1 so that a reached cell never
										// looks like an unvisited 0.
										if (value == 0) {
											value = 1;
										}
										// Passable but occupied cells are stored negative. Readers
										// compare with Math.abs for distance but can tell them
										// apart from free cells.
										costMap[nextRow][nextCol] = occupancy == 1 ? -value : value;
										open.addElement(new int[]{value, nextCol, nextRow});
									}
								}
							}
						}
					}
				}
				int goalValue = 0;
				int goalCol = 0;
				int goalRow = 0;
				switch (unit.aiParams[0]) {
					case 4:
						{
							int targetCol = unit.aiParams[1];
							int targetRow = unit.aiParams[2];
							// Mode 4 heads for the cell in aiParams[1], aiParams[2] if it was
							// reached, otherwise for its best reached neighbour.
							if (Math.abs(costMap[targetRow][targetCol]) > goalValue) {
								goalValue = Math.abs(costMap[targetRow][targetCol]);
								goalCol = targetCol;
								goalRow = targetRow;
								break;
							}
							for (int dir = 0; dir < 4; dir++) {
								int offX = 0;
								int offY = 0;
								switch (dir) {
									case 0:
										if (targetCol <= 0) {
											continue;
										}
										offX = -1;
										break;
									case 1:
										if (targetCol >= board.cols - 1) {
											continue;
										}
										offX = 1;
										break;
									case 2:
										if (targetRow <= 0) {
											continue;
										}
										offY = -1;
										break;
									case 3:
										if (targetRow >= board.rows - 1) {
											continue;
										}
										offY = 1;
										break;
									default:
										break;
								}
								int nextCol = targetCol + offX;
								int nextRow = targetRow + offY;
								if (Math.abs(costMap[nextRow][nextCol]) > goalValue) {
									goalValue = Math.abs(costMap[nextRow][nextCol]);
									goalCol = nextCol;
									goalRow = nextRow;
								}
							}
							break;
						}
					default:
						break;
				}
				if (goalValue == 0) {
					// Factions 0 and 1 use groups 2 and 3 as opponents; every other faction uses
					// groups 0 and 1.
					int faction = unit.getFaction() >> 4;
					// Look for a reachable cell next to an opposing unit
					int[] groups = {0, 1};
					if (faction < 2) {
						groups = new int[]{2, 3};
					}
					for (int g = 0; g < groups.length; g++) {
						Enumeration units = unitGroups[groups[g]].elements();
						while (units.hasMoreElements()) {
							Actor other = (Actor) units.nextElement();
							int otherCol = other.col;
							int otherRow = other.row;
							int distCol = Math.abs(otherCol - startCol);
							int distRow = Math.abs(otherRow - startRow);
							if (unit.aiParams[0] == 1 && (distCol > unit.aiParams[1] || distRow > unit.aiParams[2])) {
								continue;
							}
							for (int dir = 0; dir < 4; dir++) {
								int offX = 0;
								int offY = 0;
								switch (dir) {
									case 0:
										if (otherCol <= 0) {
											continue;
										}
										offX = -1;
										break;
									case 1:
										if (otherCol >= board.cols - 1) {
											continue;
										}
										offX = 1;
										break;
									case 2:
										if (otherRow <= 0) {
											continue;
										}
										offY = -1;
										break;
									case 3:
										if (otherRow >= board.rows - 1) {
											continue;
										}
										offY = 1;
										break;
									default:
										break;
								}
								int nextCol = otherCol + offX;
								int nextRow = otherRow + offY;
								if (Math.abs(costMap[nextRow][nextCol]) > goalValue) {
									goalValue = Math.abs(costMap[nextRow][nextCol]);
									goalCol = nextCol;
									goalRow = nextRow;
								}
							}
						}
					}
					if (goalValue == 0) {
						// Otherwise move next to a unit of the own side
						int[] allyGroups = {0, 1};
						if (faction > 1) {
							allyGroups = new int[]{2, 3};
						}
						for (int g = 0; g < allyGroups.length; g++) {
							Enumeration units = unitGroups[allyGroups[g]].elements();
							while (units.hasMoreElements()) {
								Actor other = (Actor) units.nextElement();
								if (other == unit) {
									continue;
								}
								int otherCol = other.col;
								int otherRow = other.row;
								if (unit.aiParams[0] == 1) {
									continue;
								}
								for (int dir = 0; dir < 4; dir++) {
									int offX = 0;
									int offY = 0;
									switch (dir) {
										case 0:
											if (otherCol <= 0) {
												continue;
											}
											offX = -1;
											break;
										case 1:
											if (otherCol >= board.cols - 1) {
												continue;
											}
											offX = 1;
											break;
										case 2:
											if (otherRow <= 0) {
												continue;
											}
											offY = -1;
											break;
										case 3:
											if (otherRow >= board.rows - 1) {
												continue;
											}
											offY = 1;
											break;
										default:
											break;
									}
									int nextCol = otherCol + offX;
									int nextRow = otherRow + offY;
									if (Math.abs(costMap[nextRow][nextCol]) > goalValue) {
										goalValue = Math.abs(costMap[nextRow][nextCol]);
										goalCol = nextCol;
										goalRow = nextRow;
									}
								}
							}
						}
					}
				}
				if (goalValue == 0) {
					return null;
				}
				// Climbs from the goal towards the start, which holds the highest value (100000).
				// Each stored step is reversed, so the last element is the first move out of the
				// start.
				int best = costMap[goalRow][goalCol];
				Vector steps = new Vector();
				// Walk back from the goal towards the start
				while (true) {
					int stepX = 0;
					int stepY = 0;
					for (int dir = 0; dir < 4; dir++) {
						int offX = 0;
						int offY = 0;
						switch (dir) {
							case 0:
								if (goalCol <= 0) {
									continue;
								}
								offX = -1;
								break;
							case 1:
								if (goalCol >= board.cols - 1) {
									continue;
								}
								offX = 1;
								break;
							case 2:
								if (goalRow <= 0) {
									continue;
								}
								offY = -1;
								break;
							case 3:
								if (goalRow >= board.rows - 1) {
									continue;
								}
								offY = 1;
								break;
							default:
								break;
						}
						int value = Math.abs(costMap[goalRow + offY][goalCol + offX]);
						if (value > best) {
							best = value;
							stepX = offX;
							stepY = offY;
						}
					}
					if (stepX == 0 && stepY == 0) {
						int size = steps.size();
						if (size == 0) {
							return null;
						}
						int sumX = 0;
						int sumY = 0;
						int reachX = 0;
						int reachY = 0;
						// Keep the last cell on the route that is free within the move range
						for (int n = size - 1; n >= 0; n--) {
							int[] step = (int[]) steps.elementAt(n);
							sumX += step[0];
							sumY += step[1];
							if (Math.abs(sumX) > unit.moveRange || Math.abs(sumY) > unit.moveRange) {
								break;
							}
							int reach = distanceMap[unit.moveRange + sumY][unit.moveRange + sumX];
							if (reach > 0) {
								reachX = sumX;
								reachY = sumY;
							} else if (reach == 0) {
								break;
							}
						}
						return new int[]{startCol + reachX, startRow + reachY};
					}
					goalCol += stepX;
					goalRow += stepY;
					steps.addElement(new int[]{-stepX, -stepY});
				}
			}
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Actor unitAt(int col, int row) {
		try {
			// Cells off the board throw and yield null. Only the first Actor in the tile is
			// returned.
			Vector tiles = board.items[row][col];
			if (tiles != null) {
				int size = tiles.size();
				for (int n = 0; n < size; n++) {
					Object item = tiles.elementAt(n);
					if (item instanceof Actor) {
						return (Actor) item;
					}
				}
				return null;
			}
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	public Actor findUnitByName(String name, int group, int level) {
		Enumeration units = unitGroups[group].elements();
		Actor unit;
		do {
			if (!units.hasMoreElements()) {
				return null;
			}
			unit = (Actor) units.nextElement();
		} while (!unitNames[unit.nameIndex].equals(name) || level != -1 && unit.level != level);
		return unit;
	}

	public int getLeft() {
		return cursorCol;
	}

	public int getRight() {
		return cursorRow;
	}

	public void hideNotify() {
		paused = true;
		
		// Music stops and the game pauses whenever the canvas is hidden.
		soundPlayer.stopPlayer();
	}

	/**
	 * Builds complementary bit masks within one byte from the count. For sensetiveBits = 3:
	 * decryptKeyB = 0x07, encryptKeyA = 0x07 << 5 = 0xE0, encryptKeyB = 0x1F, decryptKeyA = 0x1F
	 * << 3 = 0xF8. The count must stay within 0..8, or inverseShiftCount goes negative or above 8.
	 */
	void setShiftParams(int key1, int key2, int sensetiveBits) {
		paddingA = key1;
		paddingB = key2;
		shiftCount = sensetiveBits;
		inverseShiftCount = 8 - sensetiveBits;
		decryptKeyB = 0;
		for (int i = 0; i < shiftCount; i++) {
			decryptKeyB = decryptKeyB << 1 | 1;
		}
		encryptKeyA = decryptKeyB << inverseShiftCount;
		encryptKeyB = 0;
		for (int i = 0; i < inverseShiftCount; i++) {
			encryptKeyB = encryptKeyB << 1 | 1;
		}
		decryptKeyA = encryptKeyB << shiftCount;
	}

	void init() {
		try {
			loadChunk(resourceIndex, false);

			splashImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][colSpan][0], frameCoords[resourceIndex][colSpan][1]);
			loseImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][frameLeft][0], frameCoords[resourceIndex][frameLeft][1]);
			arrowImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][frameDown][0], frameCoords[resourceIndex][frameDown][1]);
		} catch (Exception e) {
			// Images stay unset if the resource cannot be read
		}
		// The mask counts come from counterF, counterE and counterI, so these must be set before
		// init runs.
		setShiftParams(counterF, counterE, counterI);
		screenState = 9502720;
		
		gameTimer = new Timer();
		gameTimer.schedule(new ScreenTask1(this), 2000L);
		
		soundPlayer = new MidiPlayer(this);
		soundPlayer.init();
		if (!loadOptions()) saveOptions();
		applyVolume();
		Runtime runtime = Runtime.getRuntime();
		System.out.println("init:" + runtime.freeMemory());
	}
}
