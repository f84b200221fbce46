package game;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
        implements Anchored, Listener, Runnable {
    private static final int CASE_START = 0;
    private static final int STATE_INIT1 = 20;
    private static final int STATE_INIT2 = 30;
    private static final int STATE_GFX = 60;
    private static final int STATE_END0 = 70;
    private static final int STATE_END = 100;

    public int[][] frames2;
    public static final int SEED = 657923;
    int resourceIndex;
    public int[][] unitStats;
    public int[][] unitGrowth;
    boolean paused;
    Image bgImage;
    int caseCode;
    String successMessage;
    byte[] recordBuffer;
    int cellHeight;
    Image spriteSheet;
    int spriteCount;
    Tile[] spriteSets;
    int cellWidth;
    String[] altMenuItems;
    String[] battleCommands;
    String[] magicCommands;
    String[] summonCommands;
    int cameraX;
    SpriteList currentScreen;
    boolean bonusTriggered;
    boolean bonusFlag;
    boolean suspended;
    int counter;
    Font font;
    int screenState;
    public int[][] skinTable;
    int counterG;
    int counterH;
    Image buttonImage;
    int messageY;
    boolean busy2;
    SpriteList previousScreen;
    Image backgroundImage;
    public MapView board;
    int infoX;
    int frameCount;
    int counterF;
    int cursorHeight;
    int cursorWidth = 11;
    Image actorFrameImage;
    int flags;
    int baseStat;
    Image overlayImage;
    byte[][] recordBytes;
    int[][][] frameCoords;
    Image spriteSheet2;
    public Vector[] unitLists;
    Hashtable cache;
    int screenHeight;
    int screenWidth;
    int counterE;
    boolean loading;
    boolean disposed;
    int stageId;
    int[][] levelTable;
    int bufferSize;
    public int flags2;
    int mode;
    int margin;
    int marginRight;
    int keyState;
    ClipPanel mapView;

    /**
     * Each state does one loading step, then calls setState with the next one: 0, 10, 20, 30, 60,
     * 70, 100. Exceptions are caught and discarded, so a throwing step does not reach its
     * setState.
     */
    void advance_state(int state) {
        try {
            System.gc();
            switch (state) {
                case CASE_START:
                    {
                        // Without the flag, the success message scrolls instead and the load chain
                        // is not started. The width is the screen minus both margins, for example
                        // 176 - (4 + 4) = 168. The height leaves caseCode plus two font lines.
                        if (!checkFlag()) {
                            currentScreen.removeAllElements();

                            DrawableList l = new DrawableList(0, 0);
                            TextScroller scroller = new TextScroller(font,
                                    margin, margin, screenWidth - (margin + marginRight),
                                    screenHeight - caseCode - font.getHeight() * 2);
                            l.addElement(scroller);
                            currentScreen.addElement(l);
                            scroller.setShadow(true, 0xc08060);
                            scroller.start(successMessage, 250, messageY, 0xffffff, 3);
                            counterE = 0;
                            counterF = 2;
                            screenState = 720896;
                            break;
                        }
                        currentScreen.removeAllElements();

                        // The old list is kept in previousScreen because the map panel is attached
                        // to it in state 70, and state 100 makes it current again. The new
                        // SpriteList only serves while loading.
                        previousScreen = currentScreen;
                        currentScreen = new SpriteList(screenWidth, screenHeight);
                        screenState = 393224;

                        DrawableList l = new DrawableList(0, 0);
                        currentScreen.addElement(l);
                        setState(10);
                        break;
                    }
                case 10:
                    if (bgImage == null) {
                        // frameCoords[resourceIndex][k] holds the offset and length of image k
                        // inside recordBytes[resourceIndex]. Images already loaded are kept, so
                        // repeating a state reuses them.
                        bgImage = Image.createImage(recordBytes[resourceIndex], frameCoords[resourceIndex][7][0], frameCoords[resourceIndex][7][1]);
                    }
                    if (overlayImage == null) {
                        overlayImage = Image.createImage(recordBytes[resourceIndex], frameCoords[resourceIndex][3][0], frameCoords[resourceIndex][3][1]);
                    }
                    setState(20);
                    break;
                case STATE_INIT1:
                    // The sheet must exist before the tiles, since every Tile is built on it.
                    if (spriteSheet == null) {
                        spriteSheet = Image.createImage(recordBytes[resourceIndex], frameCoords[resourceIndex][2][0], frameCoords[resourceIndex][2][1]);
                    }
                    if (spriteSets == null) {
                        spriteSets = new Tile[spriteCount];
                        for (int i = 0; i < spriteCount; i++) {
                            // Tiles are 16x16 cells, four per row: i = 5 sits at (16, 16).
                            // recordBuffer needs at least spriteCount entries.
                            spriteSets[i] = new Tile(spriteSheet, recordBuffer[i], i % 4 * 16, i / 4 * 16);
                        }
                    }
                    setState(30);
                    break;
                case STATE_INIT2:
                    Runtime.getRuntime();
                    if (spriteSheet2 == null) {
                        spriteSheet2 = Image.createImage(recordBytes[resourceIndex], frameCoords[resourceIndex][9][0], frameCoords[resourceIndex][9][1]);
                    }
                    if (buttonImage == null) {
                        buttonImage = Image.createImage(recordBytes[resourceIndex], frameCoords[resourceIndex][8][0], frameCoords[resourceIndex][8][1]);
                    }
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(recordBytes[resourceIndex], frameCoords[resourceIndex][10][0], frameCoords[resourceIndex][10][1]);
                    }
                    loadPoseTable();
                    setState(60);
                    break;
                case STATE_GFX:
                    clearUnits();
                    setState(70);
                    break;
                case STATE_END0:
                    {
                        DrawableList l = new DrawableList(0, 0);
                        // The map name is "map" plus the stage id, so stage 3 loads "map3".
                        loadMap("map" + stageId);
                        board.viewport = this;

                        // The viewport covers cursorWidth by cursorHeight cells. With the default
                        // width of 11 and 16-pixel cells it is 176 pixels wide.
                        mapView = new ClipPanel(
                                infoX,
                                frameCount,
                                cursorWidth * cellWidth,
                                cursorHeight * cellHeight);
                        mapView.child = board;
                        l.addElement(mapView);
                        previousScreen.addElement(l);
                        setState(100);
                        break;
                    }
                case STATE_END:
                    // previousScreen is cleared so that only the restored list stays referenced.
                    currentScreen = previousScreen;
                    previousScreen = null;
                    loading = true;
                    disposed = true;
                    cameraX = 0;

                    // Per-stage setup. The start row then comes from bit stageId-1 of flags2,
                    // because shift binds looser than minus. For stageId 3 the mask is 4.
                    switch (stageId) {
                        case 1:
                            setStage(1, null);
                            bonusFlag = true;
                            bonusTriggered = false;
                            break;
                        case 5:
                            setStage(2, new String[]{"国王"});
                            break;
                        case 2:
                            setStage(2, new String[]{"悠悠"});
                            break;
                        case 3:
                            setStage(2, new String[]{"悦儿"});
                            bonusTriggered = false;
                            break;
                        case 9:
                        case 4:
                            setStage(0, null);
                            bonusTriggered = true;
                            bonusFlag = false;
                            break;
                        case 15:
                        case 14:
                        case 10:
                            setStage(0, null);
                            bonusTriggered = false;
                            break;
                        default:
                            setStage(0, null);
                            break;
                    }
                    // 按本关标记位选取起始位置，标记未置位时取 -1 行
                    moveTo(
                            levelTable[(flags2 & 1 << stageId - 1) == 0 ? -1 : stageId][0],
                            levelTable[(flags2 & 1 << stageId - 1) == 0 ? -1 : stageId][1],
                            levelTable[(flags2 & 1 << stageId - 1) == 0 ? -1 : stageId][2],
                            true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    // 生成单位并加入对应阵营的列表
    public void addUnit(int index, int type, int x, int y, int side, int level, int hpPercent, int direction, MapView board) {
        try {
            Actor unit = new Actor(buttonImage, actorFrameImage);
            unit.frameIndex = type;
            unit.cooldown = type;
            int unitType = unit.frameIndex;
            unit.killCount = unitType;
            int extra = 0;
            // Own-side units other than type 5 take cached stats keyed by type. A cached level
            // replaces the level argument and drives every value derived below.
            if (side == 0 && unitType != 5) {
                // 己方单位优先取缓存的属性
                int[] stats = (int[]) cache.get(new Integer(unitType));
                if (stats != null) {
                    level = stats[0];
                    unit.team = stats[1];
                    unit.attackPower = stats[2];
                    unit.range = stats[3];
                } else {
                    unit.attackPower = level * (unitGrowth[unitStats[unit.frameIndex][0]][0] + 1);
                    unit.range = level * (unitGrowth[unitStats[unit.frameIndex][0]][1] + 1);
                }
            } else {
                unit.attackPower = level * (unitGrowth[unitStats[unit.frameIndex][0]][0] + 1);
                unit.range = level * (unitGrowth[unitStats[unit.frameIndex][0]][1] + 1);
            }
            // owner holds the final level, whether cached or passed in.
            unit.owner = level;
            // Triangular growth in level: stat 10 at level 4 gives 10*5*4/2 = 100. The product is
            // always even, so the division is exact.
            unit.baseFrame = unitStats[unit.frameIndex][1] * (1 + level) * level / 2;
            // Level is capped at 20, so the factor runs from 20/20 to 40/20. Growth 30 at level 25
            // gives 30*40/20 = 60.
            unit.unitId = unitGrowth[unitStats[unit.frameIndex][0]][2] * (20 + (level > 20 ? 20 : level)) / 20;
            unit.hitPoints = getDisplayType(unitStats[unit.frameIndex][3], unit.owner);
            unit.stepFrames = skinTable[unitStats[unit.frameIndex][2]];
            // Type 4 starts with lastHit equal to baseFrame; every other type starts at 0.
            if (type == 4) {
                unit.lastHit = unit.baseFrame;
            } else {
                unit.lastHit = 0;
            }
            unit.setFrame(259, 2);
            // Integer percentage of baseFrame: 50 of 100 gives 50, and 33 of 10 truncates to 3.
            unit.speed = hpPercent * unit.baseFrame / 100;
            // A direction of -1 leaves frameCycle unchanged.
            if (direction != -1) {
                unit.frameCycle = frames2[direction];
            }
            int flag = 0;
            // Sides 0 to 3 pick the list index and flag side*16. Any other side joins no list and
            // keeps flag 0.
            switch (side) {
                case 0:
                    flag = 0;
                    unitLists[0].addElement(unit);
                    break;
                case 1:
                    flag = 16;
                    unitLists[1].addElement(unit);
                    break;
                case 2:
                    flag = 32;
                    unitLists[2].addElement(unit);
                    break;
                case 3:
                    flag = 48;
                    unitLists[3].addElement(unit);
                    break;
                default:
                    break;
            }
            unit.setFlag((byte) flag, true);
            switch (unit.frameIndex) {
                case 2:
                    unit.labels = altMenuItems;
                    // The owner is capped at 18, so steps run from 2 to 8. Owner 7 gives 2 + 7/3 =
                    // 4.
                    unit.pendingSteps = 2 + (unit.owner > 18 ? 18 : unit.owner) / 3;
                    break;
                case 3:
                    unit.labels = battleCommands;
                    break;
                case 4:
                    unit.labels = magicCommands;
                    break;
                case 6:
                    unit.labels = summonCommands;
                    break;
                case 0:
                case 1:
                case 5:
                case 7:
                default:
                    unit.labels = altMenuItems;
                    break;
            }
            unit.map = board;
            unit.setCell(x, 0, y, 0, 3);
        } catch (Exception e) {
        }
    }

    /**
     * busy2 drops a key that arrives while the previous one is still being handled.
     */
    public void keyPressed(int keyCode) {
        if (busy2) {
            return;
        }
        busy2 = true;
        handle_key_press(keyCode);
        busy2 = false;
    }

}
