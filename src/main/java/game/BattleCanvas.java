/*
 * Runs a turn-based tactics game on one MIDP canvas. A background thread repaints every frameDelay
 * ms. Key presses and onResult callbacks from timers, scrollers and unit animations move
 * screenState between the title, menus, map, dialogue, loading and battle screens, and paint draws
 * whichever screen that value selects. On the map, computeMoveRange floods a budget grid around
 * the chosen unit, tracePath and findRoute turn that grid into step lists, and stepAlongPath walks
 * the unit one cell per callback. Attacks open a battle screen through setupStage, whose repeating
 * task lets updateBattle advance one tickMs step at a time, while paintBattle draws the clips
 * loaded by loadPoseTable and resolveAttack applies damage, rage and experience. Stage scripts
 * advance through scriptStep inside onResult, and unit stats, options and unlocked-stage bits are
 * kept in record stores by saveGame and saveOptions.
 */
package game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;


// 主画布类，持有游戏的绘制与状态字段
/**
 * Game canvas whose key handling is a state machine keyed on screenState. Most state values are
 * grouped so that the bits in 0xff00 can be masked off; for example 524544 and 524800 both reduce
 * to 524288.
 *
 * Battle screen driven by screenState. onResult moves between states and steps each stage's
 * scripted sequence through scriptStep.
 */
public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable 
{
    /**
     * The same value, 0xFF0000, also serves as the about-text state. handleKeyPress sets it for
     * main-menu row 5, and paint draws it with the scrolling dialogue code through its 0xFF0000
     * mask.
     */
    public static final int COLOR_RED = 16711680;
    public int[][] aiSettingsTable;
    /**
     * 786432 and 786688 are the wait and retry screens around the unlock message. In 786432, run
     * counts animCounter up to endingDelay and then switches to 786688, where Cancel quits and
     * Fire returns to the prompt.
     */
    public static final int EVENT_BASE_A = 786432;
    public static final int EVENT_BASE_B = 786688;
    public static final int EVENT_BASE_C = 786944;
    /**
     * 720896 is the unlock prompt that advanceState shows for a stage whose flags2 bit is clear.
     * Fire moves to 721152 while sending, and paint leaves that state as a plain black screen.
     */
    public static final int EVENT_BASE_D = 720896;
    public static final int EVENT_BASE_E = 721152;
    /**
     * paint sends every screenState whose 0xFF0000 bits equal this value to paintBattle, so all
     * the battle states from 655617 to 657927 are drawn there.
     */
    public static final int EVENT_BASE_F = 655360;
    /**
     * 655873 to 655879 are the archer's battle. 655873 waits, 655874 plays the bow clip, 655875 to
     * 655877 slide each target in, hold it at the centre and slide it out, 655878 pauses after a
     * hit, and 655879 shows the light when the target falls.
     */
    public static final int EVENT_CLICK = 655875;
    public static final int EVENT_DRAG = 655876;
    public static final int EVENT_RELEASE = 655877;
    public static final int EVENT_PRESS = 655874;
    public static final int EVENT_NONE = 655872;
    public static final int EVENT_ENTER = 655873;
    public static final int STATE_SELECT = 655878;
    public static final int EVENT_HOLD = 655879;
    /**
     * 656641 to 656646 are the call screens. 656641 cycles a row, 656642 pauses after a pick,
     * 656645 shows the chosen sentence and applies the buff, and 656646 waits before the turn
     * ends.
     */
    public static final int ACTION_A = 656645;
    public static final int ACTION_B = 656646;
    public static final int ACTION_C = 656642;
    public static final int ACTION_D = 656641;
    /**
     * 657921 to 657927 run an enemy computer unit's attack, with the attacker on the right and its
     * own-side target on the left.
     */
    public static final int SEED = 657923;
    public static final int OPTION_A = 657926;
    public static final int OPTION_B = 657921;
    public static final int OPTION_C = 657927;
    /**
     * 657665 to 657671 run an allied computer unit's attack, with the attacker on the left as in
     * the player's attacks but without any minigame.
     */
    public static final int MENU_A = 657667;
    public static final int MENU_B = 657670;
    public static final int MENU_C = 657665;
    public static final int MENU_D = 657671;
    /**
     * 656385, 656386 and 656390 are the transform reels: spinning, the pause after each stop, and
     * the final wait before the map returns.
     */
    public static final int LAYER_A = 656390;
    public static final int LAYER_B = 656386;
    public static final int LAYER_C = 656385;
    public static final int TILE_A = 655616;
    /**
     * 656129 to 656136 are the gauge battle. 656129 sweeps and takes Fire, 656130 pauses after a
     * press, 656131 plays each hit, 656135 decides the next hit, 656133 and 656132 swap targets,
     * and 656134 waits before the turn ends.
     */
    public static final int SLOT_A = 656128;
    public static final int SLOT_B = 656131;
    public static final int SLOT_C = 656134;
    public static final int SLOT_D = 656132;
    public static final int SLOT_E = 656133;
    public static final int SLOT_F = 656130;
    public static final int SLOT_G = 656129;
    public static final int SLOT_H = 656135;
    public static final int SLOT_I = 656136;
    /**
     * 655617 to 655623 are the digit battle. 655617 runs the timer and takes digit keys, 655618
     * plays the attack clip, 655623 shows the light after a kill, and 655619 waits before the turn
     * ends.
     */
    public static final int KEY_A = 655618;
    public static final int KEY_B = 655619;
    public static final int KEY_C = 655617;
    public static final int KEY_D = 655623;
    int shadowOffset;
    /**
     * 589825 and 589826 show help text opened from the title menu and from the in-game menu. paint
     * draws both through the 589824 case, and Cancel returns to the help submenu that opened them.
     */
    public static final int GROUP_A = 589824;
    public static final int GROUP_B = 589825;
    public static final int GROUP_C = 589826;
    public static final int BIT_16 = 65536;
    /**
     * 9502720, 9568256 and 9633792 (0x910000, 0x920000, 0x930000) are the startup screens in
     * order: white, splash on yellow, then logo on black. Each onResult call moves one step along
     * this chain, and the last step loads the menu images and shows the title.
     */
    public static final int MASK_A = 9568256;
    public static final int MASK_B = 9633792;
    public static final int MASK_C = 9502720;
    int gridTop;
    /**
     * 131328 is the main menu, 131584 the in-game menu, 131840 the role menu, 131841 the yes/no
     * confirm, and 132353 and 132354 the two help submenus. Every one of them keeps its selected
     * row in inputCount.
     */
    public static final int PIXEL_A = 131841;
    public static final int PIXEL_B = 132353;
    public static final int PIXEL_C = 132354;
    public static final int PIXEL_D = 131328;
    public static final int PIXEL_E = 131840;
    public static final int PIXEL_F = 131584;
    /**
     * 524544 is the option screen opened from the title menu and 524800 the one opened from the
     * in-game menu. The full value decides which menu, and which row, Cancel and Fire return to.
     */
    public static final int BANK_A = 524288;
    public static final int BANK_B = 524544;
    public static final int BANK_C = 524800;
	/**
	 * 资源索引
	 */
    int resourceIndex;
    /**
     * 327936 picks a destination, 328192 walks along a path, 328448 picks a target, and 329728
     * waits for the defeat animations. onResult handles 328192 and 329728 through their hex forms,
     * 0x50200 and 0x50800.
     */
    public static final int PAL_A = 328448;
    public static final int PAL_B = 328192;
    public static final int PAL_C = 327936;
    public static final int PAL_D = 329728;
    int logoImageIndex;
    /**
     * 393216 is the map. Bits 8 to 15 can hold the stage id, the low bits hold the moving group,
     * and value 4 switches to the minimap (393220). 393221 and 393222 are defeat and victory,
     * 393223 is a computer unit's attack delay, 393224 loading, 393225 scripted dialogue and
     * 393227 a message box.
     */
    public static final int SPRITE_A = 393216;
    public static final int STATE_INTRO = 393227;
    public static final int SPRITE_B = 393225;
    public static final int SPRITE_C = 393219;
    public static final int SPRITE_D = 393218;
    public static final int SPRITE_E = 393221;
    public static final int SPRITE_F = 393223;
    public static final int SPRITE_G = 393224;
    public static final int SPRITE_H = 393220;
    public static final int SPRITE_I = 393217;
    public static final int SPRITE_J = 393216;
    public static final int SPRITE_K = 393222;
    /**
     * 196608 (0x30000) is the full-screen event text from showEventLabel. When that text ends,
     * onResult acts on eventIndex.
     */
    public static final int HALF_A = 196608;
    /**
     * rangeCenterCol and rangeCenterRow are the cell that attackRange is centred on. focusOnUnit
     * sets them, and drawAttackRange, clearAttackRange, findTargetAt and the area gathering in
     * handleKeyPress read them.
     */
    int rangeCenterCol;
    int rangeCenterRow;
    public int[][] unitStats;
    public int[][] unitGrowth;
    int[] leftFighterPosition;
    String[] levelNames;
    boolean rageHit;
    /**
     * Square grid of side 2*moveRadius+1, built by computeMoveRange around (cursorX, cursorY). 0
     * means unreachable, a positive value is the budget left on arrival, and a negative value
     * marks a reachable cell held by a unit of the same kind.
     */
    int[][] moveBudgetMap;
    int gridOffsetX;
    int targetSlideDistance;
    int tileSize;
    int barWidth;
    int barY;
    String digitText;
    int digitCount;
    /**
     * Mask centred on rangeCenterCol/rangeCenterRow whose positive entries are the cells in range.
     * It is null after clearAttackRange.
     */
    int[][] attackRange;
    /**
     * Set to 1 when the current hit has earned the strong bonus, either from all nine digits typed
     * in time or from a gauge stop high enough. updateBattle turns it into strongHit on the hit
     * frame.
     */
    int strongHitEarned;
    /**
     * Holds one value per reel, 0 to 100, showing how far that reel's spin had ramped when Fire
     * stopped it. Their sum, 0 to 300, becomes the boost percentage.
     */
    int[] reelStops;
    Image playerImage;
    int infoBarHeight;
    int infoBarWidth;
    /**
     * Set when music is switched on in the options. run starts a random track on some later frame
     * and then clears it.
     */
    public boolean trackPending;
    public int trackChance;
    public int musicVolume;
    int savedEffects;
    int backupWidth;
    int backupMode;
    int progressBarHeight;
    boolean loadStarted;
    int gaugeWidth;
    int menuWidth;
    int loadingTextX;
    int loadingTextY;
    int[][] positions;
    int unitsAlive;
    int cursorY;
    boolean battleOver;
    boolean paused;
    int encryptKeyA;
    int encryptKeyB;
    int decryptKeyA;
    int decryptKeyB;
    Image attackMarkerImage;
    int textBottomMargin;
    boolean animToggle;
    int itemHeight;
    String[] menuItems;
    int level;
    int lastSlot;
    int menuX;
    String failMessage;
    int menuRowHeight;
    int buttonY;
    String successMessage;
    int callRowHeight;
    int callListHeight;
    int callListX;
    int timerBarY;
    int callListBottom;
    int[] callBonuses;
    /**
     * Which half of the call sentence is cycling: 0 for the first word list, 1 for the second.
     */
    int phase;
    int[] rightFighterPosition;
    String[][] callPhraseWords;
    int gaugeHitCount;
    byte[] tileTypeFlags;
    int bufferSize;
    Image tileSheet;
    int tileCount;
    Tile[] mapTiles;
    int spriteSetCount;
    int backdropScrollPosition;
    int fadeLevel;
    int[] attackRanges;
    int fadeStep;
    int[] barColors;
    String[] defaultCommands;
    String[] transformCommands;
    String[] magicCommands;
    String[] summonCommands;
    int dialogHeight;
    /**
     * Types 0 and 1 show a fixed text from stageTexts. Type 2 names a unit whose fall loses the
     * stage, which processTurn checks.
     */
    int objectiveType;
    String objectiveText;
    int dialogWidth;
    String[][] stageTexts;
    int stageCount;
    int animDelay;
    int pathStep;
    int fallingUnits;
    boolean debugKeysEnabled;
    Image targetPortrait;
    int[] unitPositions;
    /**
     * midX, lowerBound, defaultLeft, panelWidth and arrowBoxHeight are static but not final, so a
     * write through any instance changes the value for every instance and for every other class
     * that reads it.
     */
    public static int midX = 88;
    public static int lowerBound = 110;
    int[] floatTextParams;
    String[] dialogLines;
    int currentStage;
    SpriteList screenLayers;
    int lastChar;
    /**
     * Red trail width per bar, as a percent of the bar, drawn just after the filled part.
     * resolveAttack adds to it and updateBattle removes about a third per tick.
     */
    int[] gaugeTrails;
    public int effects;
    int animDuration;
    Actor selectedUnit;
    int selectedIndex;
    /**
     * Targets of the current battle in hit order. setupStage wraps selectedUnit into a new vector
     * when this is null, and endTurn clears it.
     */
    Vector units;
    boolean criticalFlag;
    int bottomMargin;
    int fightAreaHeight;
    int offsetX;
    int offsetY;
    int panelHeight;
    int menuTop;
    int textX;
    int cardTextY;
    String pendingMessage;
    Image panelCorners;
    int hpStep;
    int mapHeightPx;
    int attackPower;
    int statBarWidth;
    Hashtable poseClips;
    String[] slotClipNames;
    Object[][] slotClips;
    int cooldownMax;
    int floatTextStartY;
    int healTextX;
    int attackerTextX;
    int defenderTextX;
    Timer frameTimer;
    int headerHeight;
    int hpGaugeWidth;
    int bottomCardNameX;
    int bottomCardNameY;
    /**
     * Stage-script flags. resolveAttack, the scripts and advanceState set them, and endTurn,
     * processTurn and updateBattle consume them to start dialogue.
     */
    boolean storyEventPending;
    boolean unitHitEventPending;
    Image arrowImage;
    boolean arrowBobbing;
    /** 是否需要更新状态 */
    boolean stateUpdatePending;
    /**
     * Action code that updateState reads on the next paint after scrollToTile: 0 means none, 1 a
     * computer attack, 2 a computer move.
     */
    int cursor;
    Font font;
    public static int defaultLeft = 8;
    String resourcePath;
	/**
	 * 屏幕状态
	 */
    int screenState;
    /**
     * During loading this holds the next advanceState step and also the progress-bar percent. In
     * the archer battle it holds the slide state to resume after a hit pause.
     */
    int nextState;
    public int[][] terrainSpeedsByClass;
    boolean targetRingShown;
    int healBudget;
    int attackIndex;
    /**
     * Heights at which each Fire stopped the gauge sweep, in press order. After the sweep, only
     * the entries above missZoneHeight are kept.
     */
    int[] gaugeStopHeights;
    int counterI;
    int counterF;
    int counterE;
    ResourceFetcher activeDialog;
    int delayFrames;
    Image shadowImage;
    Image[] slotImages;
    int[][] sheetFrameRects;
    int[] slotSheetColumns;
    int[] slotSheetRows;
    int[][] cellMap;
    int statusCount;
    int infoPanelSlideStep;
    int focusSlot;
    int focusSlotMax;
    int dialogScrollPeriod;
    int turnCount;
    Actor targetUnit;
    int digitsEntered;
    /**
     * For each slot, which sheetFrameRects row gives its frame size: 0 for own-side sheets, 1 for
     * enemy sheets.
     */
    int[] slotSides;
    boolean musicOn;
    boolean optionsBlinkToggle;
    boolean blinkOn;
    boolean handlingKey;
    int damageStep;
    SpriteList previousScreen;
    /**
     * Map state to return to after menus, messages and battles, including the stage and group bits
     * that setPhase put there.
     */
    int returnState;
    int fireKeyCode;
    int altFireKeyCode;
    Image pauseImage;
    int chosenCommand;
    Image splashImage;
    int mapViewLeft;
    ImageSprite heroSprite;
    int frameCount;
    ImageSprite rangeMarker;
    int sweepHeight;
    int reelFaceCount;
    int mapScale;
    int duration;
    int turnIndex;
    int difficulty;
    int buttonWidth;
    int legendGap;
    int[] legendColors;
    int boardAreaHeight;
    int boardOffsetY;
    int legendY;
    String[] legendLabels;
    int missZoneHeight;
    int spawnRowIndex;
    int[][][] frames;
    int effectCount;
    int progress;
    int baseSpeed;
    Thread gameThread;
    int shiftCount;
    int inverseShiftCount;
    int itemCount;
    int visibleRowCount;
    /**
     * visibleColumnCount gets 11 when the object is built, before any constructor body runs, while the
     * other int fields start at 0.
     */
    int visibleColumnCount = 11;
    int[][] cellOffsets;
    String[] optionLabels;
    int volumeSliderHeight;
    int volumeSliderWidth;
    int optionSpacing;
    int labelX;
    int openX;
    int closeX;
    int optionTop;
    public int firstEnemyType;
    Image iconSheet;
    Image titleLogo;
    boolean animating;
    /**
     * Face index shown by each reel, 0 to reelFaceCount - 1. Three equal faces turn the hero into
     * that unit type.
     */
    int[] reelFaces;
    int counter;
    int scrollTicks;
    int reelScrollStep;
    int[][] directions;
    int[] cursorOffsetsY;
    int baseStat;
    int tickMs;
    Random random;
    Image moveMarkerImage;
    int strongZonePercent;
    /**
     * Raw bytes of each resource chunk. Image.createImage cuts single images out of it using the
     * offsets in frameCoords.
     */
    byte[][] imageData;
    int[][][] tileStates;
    int mapCount;
    Image faceSheet;
    int gridLeft;
    int altCancelKeyCode;
    String[] unitNames;
    public Vector[] unitLists;
    Hashtable cache;
    int[] faceOffsetsY;
    Image logoImage;
    /** 屏幕高度 */
    int screenHeight;
    /** 屏幕宽度 */
    int screenWidth;
    int inputCount;
    long lastTime;
    String registerUrl;
    Actor hero;
    int pauseElapsedMs;
    int delayMax;
    /**
     * Blocks a second Fire within the same window. The gauge also uses it to skip one countdown on
     * the first wrap after a press.
     */
    boolean firePressUsed;
    boolean loading;
    /** 是否显示信息面板 */
    boolean infoPanelShown;
    int[] unitCounts;
    int paddingA;
    int paddingB;
    int frameDelay;
    MidiPlayer soundPlayer;
    boolean running;
    public int flags;
    int gridWidth;
    int stageId;
    int[][] gridTiles;
    int chapterNameY;
    /**
     * Bit n-1 set means stage n is unlocked. It is stored with the options, not with the save
     * slot.
     */
    public int flags2;
    int lineCount;
    boolean strongHit;
    int baseY;
    int gaugeHeight;
    int gaugeLimit;
    TimerTask frameTask;
    int barThickness;
    int frameCounter;
    int timerBarWidth;
    TextScroller dialog;
    int eventIndex;
    int margin;
    int marginRight;
    int dialogWidth2;
    String[] eventTexts;
    int animCounter;
    Timer stateDelayTimer;
    int titleLogoY;
    int titlePromptY;
    String[][] chapterTitles;
    ClipPanel mapView;
    int eventCount;
    int firstVisibleColumn;
    DrawableList messageLayer;
    boolean hitFlashShown;
    int firstVisibleRow;
    int[][] gaugePositions;
    int resultBoxWidth;
    YG gameMidlet;
    public static int panelWidth = 160;
    public static int arrowBoxHeight = 60;
    int cursorX;
    int stateCode;
    int menuPosX;
    int menuPosY;
    byte[] dataBytes;
    /**
     * Step counter of the stage script, raised by one on each 0x60009 callback before the stage
     * switch runs.
     */
    int scriptStep;
    String floatText;
    boolean active;
    int currentIndex;
    int offset;
    /**
     * For each slot and each clip layer, the current frame index. frameLimits holds the frame
     * count at which that counter wraps.
     */
    int[][] slotFrameCounters;
    int infoPanelSlide;
    int infoPanelHeight;
    Actor focusedUnit;
    public MapView board;
    int[][] frameLimits;
    int baseValue;
    boolean pending;
    int modeId;
    int[][] grid;
	int tickCount;
	int modeIndex;
	int[] callRows;
	int cardNameX;
	int statBarHeight;
	int elapsed;
	int index;
	int stage;
	int score;
	int reelOffset;
  int[][][] frameCoords;
  int lastHitOnCurrentTarget;
  int targetRadius;
  int targetX;
	int arrowImageIndex;
	int splashImageIndex;
	String[] labels;
	int simpleInputNumber;
	int[] valueTable;
	int longInputCode;
	int longInputNumber;
	int stepCount;
	int frameIndex;
	int keyState;
    /**
     * Loading steps of advanceState. Each value is also the percent that the loading bar shows
     * while that step is pending.
     */
    private static final int CASE_START = 0;
    private static final int STATE_INIT1 = 20;
    private static final int STATE_INIT2 = 30;
    private static final int STATE_GFX = 60;
    private static final int STATE_END0 = 70;
    private static final int STATE_END = 100;
    int cellWidth;
    boolean suspended;
    int counterG;
    int counterH;
    Image unitSheet;
    int messageY;
    Image backgroundImage;
    int[][] levelTable;
    int mode;
    int savedOptionSpeed;
    int savedOptionFlags;
    int savedOptionMode;
    int charIndex;
    boolean shown;
    int baseOffset;
    int cancelKeyCode;
    boolean dirty;
    /**
     * Bit value 2 switches music on. The default of 3 also sets bit value 1.
     */
    public int optionBits;
    int jumpIndex;
    int aboutTop;
    int[][] rangeGrid;
	String[] textLines;
	int campaignProgress;
	int delayCount;
	int selection;
	int[] actionKeys;
	int focusIndex;
	int chunkCount;
	int phaseCounter;
	int menuIndex;

	boolean onleftTop;

	int countDown;

	ResourceFetcher overlay;

	int[][][] spawnTable;

	int unitCount;
    int progressBarWidth;
    int boxWidth;
    int copyrightY;
    int displayY;
    int dotsCounter;
    int itemGap;
    boolean drawing;
    int battleStep;
    int[] minimapSideColors;
    int chapterNumberY;
    int resultBoxHeight;
    public static final int STATE_ID = 657923;
    int stepValue;
    byte[] dataBuffer;
    int[] gaugeLevels;
    int[] gaugeColors;
    String[] commandsAfterMoving;
    int auxValue;
    int[] auxValues;
    int frame;
    int endingDelay;
    int dialogTextColor;
    boolean imagesLoaded;
    int menuItemHeight;
    int cursorIndex;
    Thread thread;
    int[] targetPos;
    boolean ready;
    int radiusStep;
    int step;
    Timer clockTimer;


    /**
     * Both steps can be undone. applyCipher's two branches invert each other and each
     * reverseBlocks call is its own inverse, which is why decrypt runs the same three calls in the
     * opposite order. The array is changed in place.
     */
    public void encrypt(byte[] abyte0)
    {
        applyCipher(abyte0, abyte0.length, false);
        reverseBlocks(abyte0, abyte0.length, paddingB);
        reverseBlocks(abyte0, abyte0.length, paddingA);
    }


    public void decrypt(byte[] abyte0)
    {
        reverseBlocks(abyte0, abyte0.length, paddingA);
        reverseBlocks(abyte0, abyte0.length, paddingB);
        applyCipher(abyte0, abyte0.length, true);
    }


    /**
     * Rotates each of the first i bytes and inverts all of its bits. With shiftCount 3, as init
     * sets it, encryption rotates left by 3 and decryption right by 3, so byte 0x01 becomes 0xF7
     * and 0xF7 returns to 0x01.
     */
    public void applyCipher(byte[] abyte0, int i, boolean flag)
    {
        if(flag)
        {
            for(int j = 0; j < i; j++)
            {
                // The signed byte is first widened to 0..255, so that >>> does not pull in sign
                // bits.
                int raw = (int)abyte0[j] < 0 ? 256 + (int)abyte0[j] : (int)abyte0[j];
                int i1 = raw ^ decryptKeyA;
                // The low shiftCount bits are inverted and moved to the top, and the high bits are
                // inverted and moved down. Bits pushed past bit 7 are dropped by the byte cast.
                abyte0[j] = (byte)((raw ^ decryptKeyB) << inverseShiftCount | i1 >>> shiftCount);
            }

        } else
        {
            for(int i1 = 0; i1 < i; i1++)
            {
                int raw = (int)abyte0[i1] < 0 ? 256 + (int)abyte0[i1] : (int)abyte0[i1];
                int j1 = raw ^ encryptKeyA;
                // Mirror of the decrypt line: the low inverseShiftCount bits, inverted, move up by
                // shiftCount, and the top shiftCount bits, inverted, move to the bottom.
                abyte0[i1] = (byte)((raw ^ encryptKeyB) << shiftCount | j1 >>> inverseShiftCount);
            }

        }
    }


    // Swaps blocks of size j from both ends towards the middle.
    public void reverseBlocks(byte[] abyte0, int i, int j)
    {
        // k is the number of whole blocks, and bytes after the last whole block stay where they
        // are. Example: 10 bytes with block size 3 swap bytes 0-2 with 6-8 and leave 3-5 and 9
        // alone. A block size of 0 throws ArithmeticException.
        int k = i / j;
        int i1 = (k - 1) * j;
        byte abyte1[] = new byte[j];
        for(int j1 = 0; j1 < i1; j1 += j)
        {
            System.arraycopy(abyte0, j1, abyte1, 0, j);
            System.arraycopy(abyte0, i1, abyte0, j1, j);
            System.arraycopy(abyte1, 0, abyte0, i1, j);
            i1 -= j;
        }

    }


    /**
     * Adds i to the counter in experience and levels up at most once per call. Any points above the
     * threshold are dropped because the counter restarts at 0.
     */
    void addExperience(Actor actor, int i)
    {
        actor.experience += i;
        if(actor.experience >= actor.maxHitPoints)
        {
            actor.experience = 0;
            actor.unitLevel++;
            // Hit points follow a triangular rule: the per-level value times (1+level)*level/2, so
            // 14 per level at level 3 gives 14*4*3/2 = 84. The per-level value comes from
            // baseType, but the growth below uses frameIndex, which differs while a unit is
            // transformed.
            actor.maxHitPoints = unitStats[actor.baseType][1] * (1 + actor.unitLevel) * actor.unitLevel / 2;
            // Each gain is the growth-table step plus a random 0 to 2, since Math.abs of a
            // remainder by 3 can only be 0, 1 or 2.
            actor.attackPower += unitGrowth[unitStats[actor.frameIndex][0]][0] + Math.abs(random.nextInt() % 3);
            actor.defensePower += unitGrowth[unitStats[actor.frameIndex][0]][1] + Math.abs(random.nextInt() % 3);
            // health is set to the new threshold on level-up.
            actor.health = actor.maxHitPoints;
            // The level-up text appears at the attacker's side of the battle screen and then rises
            // with the other float text.
            floatTextParams[0] = attackerTextX;
            floatTextParams[1] = floatTextStartY;
            floatText = "\u7B49\u7EA7\u4E0A\u5347!";
            soundPlayer.play(4, 1, 0);
        }
    }


    /**
     * The same rangeMarker object goes into every covered cell, so each cell holds a reference,
     * not a copy. clearAttackRange must remove it from exactly these cells before the centre or
     * the mask changes.
     */
    public void drawAttackRange()
    {
        // The marker is one shared object, so changing its image here also changes the cells that
        // already hold it.
        rangeMarker.image = moveMarkerImage;
        // The mask is square and centred on (rangeCenterCol, rangeCenterRow). For a size of 5 the offsets run
        // -2..2. An odd size keeps it symmetric.
        int i = attackRange.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(attackRange[k][l] > 0)
                {
                    board.addItem(rangeMarker, rangeCenterCol + l + j, rangeCenterRow + k + j);
                }
            }

        }

    }


    /**
     * Unlike the attack mask, this one is centred on cursorX and cursorY, the start cell saved by
     * computeMoveRange. Non-zero entries, including the negative cells held by same-kind units,
     * all get a marker.
     */
    void drawMoveRange()
    {
        rangeMarker.image = attackMarkerImage;
        int i = moveBudgetMap.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(moveBudgetMap[k][l] != 0)
                {
                    board.addItem(rangeMarker, cursorX + l + j, cursorY + k + j);
                }
            }

        }

    }


    /**
     * Applies one hit of actor on actor1, scaled by i percent: 100 for a normal hit, 200 for a
     * strong digit hit, or a gauge or archer score. It then updates rage, experience, the story
     * flags, the float text and the red trail on the target's bar.
     */
    void resolveAttack(Actor actor, Actor actor1, int i)
    {
        switch(stageId)
        {
        case 4: // '\004'
            // In stage 4, a hit on frame 12 while storyEventPending is set swaps that flag for
            // unitHitEventPending, which endTurn then uses to start the reinforcement script.
            if(storyEventPending && actor1.frameIndex == 12)
            {
                storyEventPending = false;
                unitHitEventPending = true;
            }
            break;

        case 9: // '\t'
            // Stage 9 does the same for frame 14, and endTurn answers it with dialogue 72.
            if(storyEventPending && actor1.frameIndex == 14)
            {
                storyEventPending = false;
                unitHitEventPending = true;
            }
            break;
        }
        // The float text is rebuilt on each hit. It starts with the strong-hit label, and the rage
        // and critical labels below are appended to it.
        floatText = strongHit ? "\u5FC5\u6740!" : "";
        // Clearing hitFlashShown lets the next paintBattle frame flash the fight area in the
        // colour of this hit.
        hitFlashShown = false;
        // Example: a base damage of 210 at i = 150 gives 315, and the doublings below then apply
        // to that value.
        int j = computeDamage(actor, actor1) * i / 100;
        // When the gauge in rageGauge is full, damage doubles and the gauge empties. frameIndex 4
        // never triggers this.
        if(actor.rageGauge >= actor.maxHitPoints && actor.frameIndex != 4)
        {
            rageHit = true;
            actor.rageGauge = 0;
            j *= 2;
            floatText += "\u6124\u6012!";
        } else
        {
            rageHit = false;
        }
        // Math.abs of the signed remainder is 1 for both remainder 1 and remainder -1, which
        // together come up about once in n rolls, where n is the fourth entry of the attacker's
        // growth row.
        if(Math.abs(random.nextInt() % unitGrowth[unitStats[actor.frameIndex][0]][3]) == 1)
        {
            criticalFlag = true;
            j *= 2;
            floatText += "\u8981\u5BB3!";
        } else
        {
            criticalFlag = false;
        }
        // Attackers below frame 8 have their text placed at defenderTextX, the right side where
        // their target stands; other attackers use attackerTextX.
        if(actor.frameIndex < 8)
        {
            floatTextParams[0] = defenderTextX;
            floatTextParams[1] = floatTextStartY;
        } else
        {
            floatTextParams[0] = attackerTextX;
            floatTextParams[1] = floatTextStartY;
        }
        // Selects gaugeTrails[1] only when an attacker at or above firstEnemyType hits a defender below it;
        // every other pairing uses gaugeTrails[0].
        int k = actor1.frameIndex < firstEnemyType && actor.frameIndex >= firstEnemyType ? 1 : 0;
        // l is the bar's pool, the hit points capped at 9999, so a larger total spans several
        // pools. i1 and j1 are the full pools and the remainder before the hit.
        int l = actor1.maxHitPoints <= 9999 ? actor1.maxHitPoints : 9999;
        int i1 = actor1.health / l;
        int j1 = actor1.health % l;
        // A killing blow is clamped to the remaining pool. Below firstEnemyType it also earns a kill
        // bonus of a quarter of the target's maxHitPoints, on top of the normal j/2.
        if(j >= actor1.health)
        {
            // A killing blow on one of these frames marks a story event for the stage script.
            // Stage 15 also requires the unit to be at level 30.
            switch(stageId)
            {
            case 3: // '\003'
                if(actor1.frameIndex == 13)
                {
                    storyEventPending = true;
                }
                break;

            case 10: // '\n'
                if(actor1.frameIndex == 11)
                {
                    storyEventPending = true;
                }
                break;

            case 14: // '\016'
                if(actor1.frameIndex == 18)
                {
                    storyEventPending = true;
                }
                break;

            case 15: // '\017'
                if(actor1.frameIndex == 19 && actor1.unitLevel == 30)
                {
                    storyEventPending = true;
                }
                break;
            }
            j = actor1.health;
            if(actor.frameIndex < firstEnemyType)
            {
                addExperience(actor, actor1.maxHitPoints / 4);
            }
        }
        actor1.health -= j;
        if(actor.frameIndex < firstEnemyType)
        {
            // Own-side attackers gain rage equal to the damage dealt, capped at their hit points,
            // and half of that damage as experience.
            actor.rageGauge += j;
            // frameIndex 4 skips the cap, so its gauge can exceed maxHitPoints.
            if(actor.rageGauge > actor.maxHitPoints && actor.frameIndex != 4)
            {
                actor.rageGauge = actor.maxHitPoints;
            }
            addExperience(actor, j / 2);
        }
        // Own-side defenders other than frame 4 also gain rage from the damage they take, with the
        // same cap.
        if(actor1.frameIndex < firstEnemyType && actor1.frameIndex != 4)
        {
            actor1.rageGauge += j;
            if(actor1.rageGauge > actor1.maxHitPoints)
            {
                actor1.rageGauge = actor1.maxHitPoints;
            }
        }
        // Example with a pool of 100: at full health 100, i1 = 1 and j1 = 0. After 30 damage, 70
        // is left, so k1 = 0 and the trail becomes 100 - 70 = 30. Within the same pool, the trail
        // instead grows by the percent just removed.
        int k1 = actor1.health / l;
        int l1 = actor1.health % l;
        if(i1 > k1)
        {
            gaugeTrails[k] = 100 - (l1 * 100) / l;
        } else
        {
            gaugeTrails[k] += ((j1 - l1) * 100) / l;
        }
    }


    /**
     * Shapes 10 and 20 become a cross or diamond whose radius grows with level: the result is the
     * shape plus 2 plus 4*min(level,15)/15. Level 1 gives 22, level 8 gives 24 and level 15 gives
     * 26. The result is never 10 or 20 itself, which buildShapeMask could not build; other shapes
     * pass through unchanged.
     */
    int rangeShapeAtLevel(int i, int j)
    {
        int k = j <= 15 ? j : 15;
        switch(i)
        {
        case 10: // '\n'
        case 20: // '\024'
            return i + 2 + (4 * k) / 15;

        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        default:
            return i;
        }
    }


    /**
     * Moves the menu row down with a click sound, wrapping from itemCount - 1 back to 0.
     */
    public void moveCursorDown()
    {
        soundPlayer.play(1, 1, 0);
        inputCount++;
        if(inputCount < itemCount)
        {
            return;
        } else
        {
            inputCount = 0;
            return;
        }
    }


    /**
     * Sets the menu's position, width, row height and labels for drawMenuItems. A null label array
     * leaves itemCount as it was.
     */
    void setMenu(int i, int j, int k, int l, String as[])
    {
        menuPosX = i;
        menuPosY = j;
        menuWidth = k;
        itemHeight = l;
        menuItems = as;
        if(as != null)
        {
            itemCount = as.length;
        }
    }


    /**
     * Moves the menu row up with a click sound, wrapping from row 0 to itemCount - 1.
     */
    public void moveCursorUp()
    {
        soundPlayer.play(1, 1, 0);
        if(inputCount > 0)
        {
            inputCount--;
            return;
        } else
        {
            inputCount = itemCount - 1;
            return;
        }
    }


    /**
     * Starts clip s from poseClips in battle slot i (0 to 2) at the given position, or empties the
     * slot when the name is null. j is a fixed sheet column, or -1 to take each frame's column
     * from the clip, and k is the sheet row. Frame counters restart at 0 because fresh arrays are
     * made.
     */
    void setSlot(int i, String s, int j, int k, int al[])
    {
        slotClipNames[i] = s;
        if(s == null)
        {
            slotClips[i] = null;
            frameLimits[i] = null;
            slotFrameCounters[i] = null;
            return;
        }
        slotSheetRows[i] = k;
        slotSheetColumns[i] = j;
        // The position is copied, so later moves of positions[i], such as the target slides, do
        // not change the caller's array.
        positions[i] = al != null ? (new int[] {
            al[0], al[1]
        }) : null;
        // On a cache miss, frameLimits and slotFrameCounters for the slot keep their previous contents.
        slotClips[i] = (Object[])poseClips.get(s);
        if(slotClips[i] != null)
        {
            int l = slotClips[i].length;
            frameLimits[i] = new int[l];
            slotFrameCounters[i] = new int[l];
            for(int i1 = 0; i1 < l; i1++)
            {
                // Each clip layer is an Object[] of {columns, offsets} as built by loadPoseTable,
                // and its frame count sets where the layer's counter wraps.
                int ai[] = (int[])((Object[])slotClips[i][i1])[0];
                if(ai != null)
                {
                    frameLimits[i][i1] = ai.length;
                }
            }

        } else
        {
            return;
        }
    }

    /**
     * Moves the board cursor and points focusedUnit at the first Actor in that cell; board.items
     * is indexed [row][col]. Resetting infoPanelSlide to infoPanelHeight makes drawInfoPanel slide
     * the panel in again.
     */
    void focusTile(int i, int j)
    {
        board.cursorX = i;
        board.cursorY = j;
        Vector vector = board.items[j][i];
        if(vector != null)
        {
            for(int k = 0; k < vector.size(); k++)
            {
                Object obj = vector.elementAt(k);
                if(obj instanceof Actor)
                {
                    focusedUnit = (Actor)obj;
                    infoPanelSlide = infoPanelHeight;
                    return;
                }
            }

        }
        // An empty cell clears focusedUnit, and drawInfoPanel then draws no panel.
        focusedUnit = null;
    }


    /**
     * Centres the view on cell (i, j) within the board, focuses that cell, and queues action k for
     * updateState, which the next paint runs. Example: with 20 columns, a width of 11 and i = 18,
     * 18 - 5 = 13 is clamped to 20 - 11 = 9.
     */
    void scrollToTile(int i, int j, int k)
    {
        firstVisibleColumn = i - visibleColumnCount / 2;
        firstVisibleRow = j - visibleRowCount / 2;
        if(firstVisibleColumn < 0)
        {
            firstVisibleColumn = 0;
        } else
        if(firstVisibleColumn > board.cols - visibleColumnCount)
        {
            firstVisibleColumn = board.cols - visibleColumnCount;
        }
        if(firstVisibleRow < 0)
        {
            firstVisibleRow = 0;
        } else
        if(firstVisibleRow > board.rows - visibleRowCount)
        {
            firstVisibleRow = board.rows - visibleRowCount;
        }
        focusTile(i, j);
        cursor = k;
        stateUpdatePending = true;
    }


    /**
     * Sets the current player's volume to musicVolume, which moves from 0 to 100 in steps of 5.
     * Without a player nothing happens, and any failure, such as a missing VolumeControl, is
     * ignored.
     */
    void applyVolume()
    {
        try
        {
            if(soundPlayer.currentPlayer != null)
            {
                VolumeControl volumecontrol = (VolumeControl)soundPlayer.currentPlayer.getControl("VolumeControl");
                volumecontrol.setLevel(musicVolume);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Markers are removed at rangeCenterCol/rangeCenterRow, so this must run before focusOnUnit moves the
     * centre. The mask is nulled afterwards, so a second call before a new mask throws
     * NullPointerException.
     */
    public void clearAttackRange()
    {
        int i = attackRange.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(attackRange[k][l] != 0)
                {
                    board.removeItem(rangeMarker, rangeCenterCol + l + j, rangeCenterRow + k + j);
                }
            }

        }

        attackRange = null;
    }


    /**
     * Runs in two passes around the defeat animations. With flag false, each dead unit has its
     * stats cached if it is own-side, starts its fall through setDefeated and is counted in
     * fallingUnits; onResult 0x50800 calls processTurn(true) after the last fall. With flag true,
     * dead units leave their lists, and then the win, loss and stage-script checks run.
     */
    void processTurn(boolean flag)
    {
        fallingUnits = 0;
        if(unitLists != null)
        {
            for(int i = 0; i < 4; i++)
            {
                int size = unitLists[i].size();
                for(int j = 0; j < size; j++)
                {
                    Actor actor = (Actor)unitLists[i].elementAt(j);
                    if(actor.health <= 0)
                    {
                        if(flag)
                        {
                            // The names are compared by reference. This matches only when setObjective
                            // was given the same String object that unitNames holds.
                            if(objectiveType == 2 && unitNames[actor.frameIndex] == stageTexts[2][1])
                            {
                                startTimer(393221);
                                return;
                            }
                            actor.stopAnimation();
                            unitLists[i].removeElementAt(j);
                            // The index and size step back after a removal, so the element that
                            // slid into slot j is not skipped.
                            j--;
                            size--;
                        } else
                        {
                            if(actor.getKind() == 0 && actor.recordKey != 5)
                            {
                                saveUnitStats(actor.recordKey, actor.unitLevel, actor.experience, actor.attackPower, actor.defensePower);
                            }
                            fallingUnits++;
                            setDefeated(actor);
                        }
                    }
                }

            }

        }
        // The checks also run straight away when nobody died in the first pass.
        if(flag || fallingUnits == 0)
        {
            switch(stageId)
            {
            case 1: // '\001'
                // In stage 1, an empty group 1 list loses the stage, just as an empty own list
                // does.
                if(unitLists[1].size() < 1)
                {
                    startTimer(393221);
                    return;
                }
                if(storyEventPending)
                {
                    storyEventPending = false;
                    moveTo(3, 2, 8, true);
                    return;
                }
                break;

            case 11: // '\013'
                if(storyEventPending)
                {
                    storyEventPending = false;
                    moveTo(79, 3, 36, false);
                    return;
                }
                break;

            case 12: // '\f'
                if(storyEventPending)
                {
                    storyEventPending = false;
                    moveTo(105, 29, 19, false);
                    return;
                }
                break;
            }
            // 393221 is the defeat state, handled as 0x60005 in onResult, which returns to the
            // main menu. 393222 is victory, handled as 0x60006, which saves and loads the next
            // stage.
            if(unitLists[0].size() < 1)
            {
                startTimer(393221);
            } else
            if(unitLists[2].size() < 1)
            {
                // With no units left in group 2 the stage is won. These stages first play a
                // closing script: scriptStep is set to 50, so the next 0x60009 callback enters
                // step 51.
                switch(stageId)
                {
                case 2: // '\002'
                    scriptStep = 50;
                    moveToNamed(10, "\u60a0\u60a0", true);
                    break;

                case 3: // '\003'
                    scriptStep = 50;
                    moveToNamed(28, "\u60a6\u513f", true);
                    break;

                case 4: // '\004'
                    scriptStep = 50;
                    moveToNamed(48, "\u5229\u5203", true);
                    break;

                case 5: // '\005'
                    scriptStep = 50;
                    moveToNamed(58, "\u6d77\u98ce", true);
                    break;

                case 7: // '\007'
                    scriptStep = 50;
                    moveToNamed(66, "\u6d77\u98ce", true);
                    break;

                case 11: // '\013'
                    scriptStep = 50;
                    moveToNamed(80, "\u56fd\u738b", true);
                    break;

                case 12: // '\f'
                    scriptStep = 50;
                    moveToNamed(106, "\u56fd\u738b", true);
                    break;

                case 13: // '\r'
                    scriptStep = 50;
                    moveToNamed(113, "\u5927\u9f7f", true);
                    break;

                case 14: // '\016'
                    scriptStep = 50;
                    moveToNamed(120, "\u5229\u5203", true);
                    break;

                default:
                    startTimer(393222);
                    break;
                }
            } else
            {
                // Otherwise play continues. The map state saved in returnState comes back and the
                // next unmoved unit of the hero's group is selected.
                screenState = returnState;
                // A hero with health at or below 0 is passed as null.
                selectNode(hero.getKind(), hero.health <= 0 ? null : hero);
            }
        }
    }

    public void removeMoveRange()
    {
        int i = moveBudgetMap.length;
        int j = -i / 2;
        for(int k = 0; k < i; k++)
        {
            for(int l = 0; l < i; l++)
            {
                if(moveBudgetMap[k][l] != 0)
                {
                    board.removeItem(rangeMarker, cursorX + l + j, cursorY + k + j);
                }
            }

        }

    }


    // Returns {left, top, right, bottom} of the overlap of two rectangles, or null if they do not overlap.
    static int[] intersectRect(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        int ai1[];
        // The arguments are x, y, width and height of each rectangle, and the returned right and
        // bottom are inclusive. Example: (0,0,10,10) and (5,5,10,10) give {5, 5, 9, 9}.
        if(i1 > i + k - 1)
        {
            return null;
        }
        if(i1 + k1 - 1 < i)
        {
            return null;
        }
        if(j1 > j + l - 1)
        {
            return null;
        }
        if(j1 + l1 - 1 < j)
        {
            return null;
        }
        int k2 = i + k;
        int l2 = j + l;
        int i2 = i1 + k1;
        int j2 = j1 + l1;
        int l3 = i1 >= i ? i1 : i;
        int j3 = i2 <= k2 ? i2 : k2;
        int k3 = j1 >= j ? j1 : j;
        int l4 = j2 <= l2 ? j2 : l2;
        int ai[] = {
            l3, k3, j3 - 1, l4 - 1
        };
        ai1 = ai;
        return ai1;
    }


    /**
     * Always returns 9 digits. Random digits map 0 to 1, so 1 comes up twice as often as the
     * others. unitLevel must be at least 1, or the substring index runs past the end.
     */
    String buildPattern(Actor actor)
    {
        if(actor.unitLevel == 1)
        {
            return "111222333";
        }
        if(actor.unitLevel < 5)
        {
            String s = "";
            int i = actor.unitLevel - 1;
            for(int k1 = 0; k1 < i; k1++)
            {
                int k2 = Math.abs(random.nextInt() % 10);
                if(k2 == 0)
                {
                    k2 = 1;
                }
                // unitLevel 2..4 replaces the last unitLevel-1 triples with random ones. Example: unitLevel 3
                // gives "111" followed by two random triples.
                s += k2 + "" + k2 + "" + k2;
            }

            if(i < 3)
            {
                s = "111222333".substring(0, 9 - i * 3) + s;
            }
            return s;
        }
        if(actor.unitLevel == 5)
        {
            return "112233445";
        }
        if(actor.unitLevel < 11)
        {
            String s1 = "";
            int j = actor.unitLevel - 5;
            for(int l1 = 0; l1 < j; l1++)
            {
                int l2 = Math.abs(random.nextInt() % 10);
                if(l2 == 0)
                {
                    l2 = 1;
                }
                // Levels 6 to 10 prepend random digits: the first pass adds one and each later
                // pass a pair, giving 2j - 1 digits, and the fixed prefix fills the rest. Example:
                // level 7 gives "112233" followed by three random digits.
                s1 = l2 + (l1 != 0 ? Integer.toString(l2) : "") + s1;
            }

            if(j < 5)
            {
                s1 = "112233445".substring(0, 10 - j * 2) + s1;
            }
            return s1;
        }
        if(actor.unitLevel == 11)
        {
            return "123456789";
        }
        String s2 = "";
        int k = actor.unitLevel - 11;
        // Beyond unitLevel 20 the string is fully random.
        if(k > 9)
        {
            k = 9;
        }
        // Levels 12 to 19 keep the first 9 - k digits of "123456789" and append k random ones, so
        // level 14 gives "123456" followed by three random digits.
        for(int i2 = 0; i2 < k; i2++)
        {
            int i3 = Math.abs(random.nextInt() % 10);
            if(i3 == 0)
            {
                i3 = 1;
            }
            s2 += i3;
        }

        if(k < 9)
        {
            s2 = "123456789".substring(0, 9 - k) + s2;
        }
        return s2;
    }


    /**
     * Shows the unit's attack range. The centre is stored first so that clearAttackRange and
     * findTargetAt read the same cell the mask was built for.
     */
    public void focusOnUnit(Actor actor)
    {
        rangeCenterCol = actor.col;
        rangeCenterRow = actor.row;
        attackRange = buildShapeMask(actor.col, actor.row, actor.rangeShape);
        drawAttackRange();
    }


    /**
     * Sets the objective text shown at stage start and from the in-game menu. Type 0 or 1 picks a
     * fixed text, and type 2 names a unit whose defeat loses the stage (see processTurn).
     */
    void setObjective(int i, String as[])
    {
        objectiveType = i;
        switch(objectiveType)
        {
        case 0: // '\0'
        case 1: // '\001'
            objectiveText = stageTexts[objectiveType][0];
            break;

        case 2: // '\002'
            // Stores as[0] itself, so as must be non-null with at least one element. Other indices
            // leave objectiveText unchanged.
            stageTexts[2][1] = as[0];
            objectiveText = stageTexts[2][0] + stageTexts[2][1] + stageTexts[2][2];
            break;
        }
    }


    // Best-first flood fill of the tiles the actor can reach; cells holding allies are stored negative.
    public void computeMoveRange(Actor actor)
    {
        cursorX = actor.col;
        cursorY = actor.row;
        // moveRadius is the radius, and the actor sits at [moveRadius][moveRadius]. The budget starts at
        // moveRadius*100, so moveRadius must be at least 1, or the start entry is never picked and ai
        // stays null.
        moveBudgetMap = new int[actor.moveRadius * 2 + 1][actor.moveRadius * 2 + 1];
        moveBudgetMap[actor.moveRadius][actor.moveRadius] = actor.moveRadius * 100;
        Vector vector = new Vector();
        vector.addElement(new int[] {
            actor.moveRadius * 100, 0, 0
        });
        while(vector.size() > 0)
        {
            // Each round expands the open entry with the most budget left, so every cell is
            // written with the largest budget any route leaves there. Ties keep the earliest
            // entry.
            int i = 0;
            int ai[] = null;
            for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
            {
                int ai2[] = (int[])enumeration.nextElement();
                if(ai2[0] > i)
                {
                    i = ai2[0];
                    ai = ai2;
                }
            }

            vector.removeElement(ai);
            // i1 and l1 are offsets from the start cell. The checks below stop at the board edge
            // and at the edge of the mask.
            int i1 = ai[1];
            int l1 = ai[2];
            for(int i2 = 0; i2 < 4; i2++)
            {
                int j2 = 0;
                int i3 = 0;
                switch(i2)
                {
                default:
                    break;

                case 0: // '\0'
                    if(i1 + cursorX <= 0 || i1 + actor.moveRadius == 0)
                    {
                        continue;
                    }
                    j2 = -1;
                    break;

                case 1: // '\001'
                    if(i1 + cursorX >= board.cols - 1 || i1 == actor.moveRadius)
                    {
                        continue;
                    }
                    j2 = 1;
                    break;

                case 2: // '\002'
                    if(l1 + cursorY <= 0 || l1 + actor.moveRadius == 0)
                    {
                        continue;
                    }
                    i3 = -1;
                    break;

                case 3: // '\003'
                    if(l1 + cursorY >= board.rows - 1 || l1 == actor.moveRadius)
                    {
                        continue;
                    }
                    i3 = 1;
                    break;
                }
                int j3 = actor.moveRadius + i1 + j2;
                int k3 = actor.moveRadius + l1 + i3;
                // Only cells still at 0 are visited, so each cell is settled once, and the start
                // cell, already holding its budget, is never revisited.
                if(moveBudgetMap[k3][j3] == 0)
                {
                    int l3 = cursorX + i1 + j2;
                    int i4 = cursorY + l1 + i3;
                    Vector vector1 = board.items[i4][l3];
                    byte byte0 = 0;
                    if(vector1 != null)
                    {
                        // The first Actor in the cell decides: a unit of the same kind can be
                        // passed through, and any other unit blocks the cell.
                        for(int j4 = 0; j4 < vector1.size(); j4++)
                        {
                            Object obj = vector1.elementAt(j4);
                            if(obj instanceof Actor)
                            {
                                if(actor.sameKind((Actor)obj))
                                {
                                    byte0 = 1;
                                    break;
                                }
                                byte0 = -1;
                                break;
                            }
                        }

                    }
                    if(byte0 == -1)
                    {
                        continue;
                    }
                    int k4 = board.tileFlags[i4][l3] & 0xf;
                    // A terrainSpeeds value of 0 marks the terrain as impassable. The step cost is
                    // 10000/terrainSpeeds. Example: 100 costs 100, so a budget of 300 covers three
                    // such steps.
                    if(actor.terrainSpeeds[k4] > 0)
                    {
                        int l4 = i - 10000 / actor.terrainSpeeds[k4];
                        if(l4 < 0)
                        {
                            continue;
                        }
                        // A step that uses up the budget exactly is stored as 1, so the cell still
                        // counts as reached but no further step fits. Example for walkers: from
                        // 300, plain (cost 100) leaves 200, then grass (10000/50 = 200) leaves 0,
                        // which is stored as 1.
                        if(l4 == 0)
                        {
                            l4 = 1;
                        }
                        // Same-kind cells are stored negative. tracePath and findRoute step across
                        // them, but findTarget, findRoute's stopping test and tracePath's start
                        // all need a positive cell.
                        moveBudgetMap[k3][j3] = byte0 != 1 ? l4 : -l4;
                        vector.addElement(new int[] {
                            l4, i1 + j2, l1 + i3
                        });
                    }
                }
            }

        }
        drawMoveRange();
    }


    /**
     * Ends the run loop after its current sleep and stops all unit animations.
     */
    public void stopLoop()
    {
        try
        {
            // running is cleared even if stopping the animations then throws.
            running = false;
            stopUnitAnimations();
        }
        catch(Exception exception) { }
    }


    /**
     * Any exception, such as unitLists not yet being built, ends the loop silently.
     */
    public void stopUnitAnimations()
    {
        try
        {
            for(int i = 0; i < 4; i++)
            {
                for(Enumeration enumeration = unitLists[i].elements(); enumeration.hasMoreElements();)
                {
                    Actor actor = (Actor)enumeration.nextElement();
                    actor.stopAnimation();
                }

            }

        }
        catch(Exception exception) { }
    }

	/**
	 * Draws the battle screen: the header card and the optional lower card, the flash-coloured
	 * fight area, the stat bars of the hero and the current target, the overlay of the current
	 * minigame, every battle slot clip, and the float text.
	 */
	void paintBattle(Graphics g) {
		try {

			boolean isPaintingCard = true;
			// States whose bits above 0xFF equal 656384 (the reels) or 656640 (the call) hide the
			// lower card.
			int nestedState = screenState & 0xFFFFFF00;
			if (nestedState == 656384 || nestedState == 656640)
			{
				isPaintingCard = false;
			}
			this.paintPanel(g, isPaintingCard);


			// Fill colour priority is rageHit, then criticalFlag, then strongHit. Once one of them sets
			// hitFlashShown, every later paint fills black. If none applies, hitFlashShown stays false and
			// is checked again next paint.
			if (!hitFlashShown)
			{

				if (rageHit)
				{
					g.setColor(0xff0000);
					hitFlashShown = true;

				} else if (this.criticalFlag) {
					g.setColor(0xffff00);
					hitFlashShown = true;
				} else if (strongHit) {
					g.setColor(0xffffff);
					hitFlashShown = true;

				} else {
					g.setColor(0);
				}

			} else {
				g.setColor(0x000000);
			}

			g.fillRect(0, headerHeight, screenWidth, fightAreaHeight);

			// An own-side hero gets the top card with health, rage and experience bars. An enemy
			// hero shows only its name and health at the bottom.
			if (hero != null)
			{

				// Below firstEnemyType the three-bar card is drawn. Otherwise only gauge 0 is drawn, and
				// only when the card is shown. The first bar's maximum is capped at 9999.
				if (hero.frameIndex < this.firstEnemyType) {
					g.setColor(0x3d1375);
					g.fillRect(gaugePositions[1][0], gaugePositions[1][1], statBarWidth, statBarHeight);
					g.fillRect(gaugePositions[2][0], gaugePositions[2][1], statBarWidth, statBarHeight);
					g.fillRect(gaugePositions[3][0], gaugePositions[3][1], statBarWidth, statBarHeight);

					drawBar(g, 1, hero.health, hero.maxHitPoints > 9999 ? 9999 : hero.maxHitPoints, statBarWidth - 2, statBarHeight - 2,
							true);
					drawBar(g, 2, hero.rageGauge, hero.maxHitPoints, statBarWidth - 2, statBarHeight - 2, false);
					drawBar(g, 3, hero.experience, hero.maxHitPoints, statBarWidth - 2, statBarHeight - 2, false);
					g.setColor(0xffffff);
					g.drawString(unitNames[hero.frameIndex], cardNameX, cardTextY, Graphics.LEFT | Graphics.TOP);
					g.drawString("级." + hero.unitLevel, screenWidth - 10, cardTextY, Graphics.RIGHT | Graphics.TOP);
				} else if (isPaintingCard) {
					g.setColor(0xffffff);
					g.drawString(unitNames[hero.frameIndex], bottomCardNameX, bottomCardNameY, Graphics.LEFT | Graphics.TOP);
					g.drawString("命", gaugePositions[0][0] + statBarWidth + 1,
							gaugePositions[0][1] + (statBarHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

					g.setColor(0x3d1375);

					g.fillRect(gaugePositions[0][0], gaugePositions[0][1], hpGaugeWidth, statBarHeight);

					drawBar(g, 0, hero.health, hero.maxHitPoints > 9999 ? 9999 : hero.maxHitPoints, hpGaugeWidth - 2,
							statBarHeight - 2, true);

				}
			}

			// The second card shows the current target from units while one is selected, and
			// otherwise selectedUnit.
			Actor select = null;
			if ((units != null) && (selectedIndex < units.size())) {
				select = (Actor) units.elementAt(selectedIndex);
			} else {
				select = this.selectedUnit;
			}

			if (select != null)
			{

				// The target takes the top card only when it is own-side and the hero is not, so
				// the two never share the same card.
				if (select.frameIndex < this.firstEnemyType && (hero == null || hero.frameIndex >= this.firstEnemyType)) {
					g.setColor(0x3d1375);
					g.fillRect(gaugePositions[1][0], gaugePositions[1][1], statBarWidth, statBarHeight);
					g.fillRect(gaugePositions[2][0], gaugePositions[2][1], statBarWidth, statBarHeight);
					g.fillRect(gaugePositions[3][0], gaugePositions[3][1], statBarWidth, statBarHeight);

					drawBar(g, 1, select.health, select.maxHitPoints > 9999 ? 9999 : select.maxHitPoints, statBarWidth - 2,
							statBarHeight - 2, true);
					drawBar(g, 2, select.rageGauge, select.maxHitPoints, statBarWidth - 2, statBarHeight - 2, false);
					drawBar(g, 3, select.experience, select.maxHitPoints, statBarWidth - 2, statBarHeight - 2, false);
					g.setColor(0xffffff);
					g.drawString(unitNames[select.frameIndex], cardNameX, cardTextY, Graphics.LEFT | Graphics.TOP);
					g.drawString("级." + select.unitLevel, screenWidth - 10, cardTextY, Graphics.RIGHT | Graphics.TOP);
				} else if (isPaintingCard) {
					g.setColor(0xffffff);
					g.drawString(unitNames[select.frameIndex], bottomCardNameX, bottomCardNameY, Graphics.LEFT | Graphics.TOP);
					g.drawString("命", gaugePositions[0][0] + statBarWidth + 1,
							gaugePositions[0][1] + (statBarHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

					g.setColor(0x3d1375);
					g.fillRect(gaugePositions[0][0], gaugePositions[0][1], hpGaugeWidth, statBarHeight);

					drawBar(g, 0, select.health, select.maxHitPoints > 9999 ? 9999 : select.maxHitPoints, hpGaugeWidth - 2,
							statBarHeight - 2, true);

				}

			}

			// Battle content is drawn shifted by offsetX and offsetY, and the translation is
			// undone after the float text.
			g.translate(offsetX, offsetY);

			// only the states that leave through a plain "break" get the target overlay
			drawState: {
			switch (screenState) {
			case 655617:
			{
				g.setColor(0xff);
				g.fillRect((screenWidth - timerBarWidth) / 2, timerBarY, timerBarWidth, barThickness);

				g.setColor(0xff6000);

				// Progress is clamped to the bar width; for example animCounter 30, duration 60
				// and timerBarWidth 90 give 45. A zero duration throws and ends this frame.
				int actualWidth = animCounter * timerBarWidth / duration;
				g.fillRect((screenWidth - timerBarWidth) / 2, timerBarY, actualWidth > timerBarWidth ? timerBarWidth : actualWidth, barThickness);

				g.setColor(0xffffff);
				// The bar is split into nine cells. The cursor sits on cell digitsEntered, and
				// characters from there to the ninth are drawn, so digitText needs at least nine
				// characters.
				int IX = (screenWidth - timerBarWidth) / 2 + timerBarWidth * digitsEntered / 9 + 4;
				drawSprite(g, iconSheet, IX, timerBarY - 16, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
				animToggle = !animToggle;

				for (int i = digitsEntered; i < 9; i++)
				{
					g.drawString(digitText.substring(i, i + 1), (screenWidth - timerBarWidth) / 2 + 4 + timerBarWidth * i / 9,
							timerBarY + (barThickness - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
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

				// Each target gets an equal segment of the bar, with a dot in its middle that is
				// red when opposed to the hero and green otherwise. units must not be empty here.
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
				// The orange fill tracks the slide: positions[1][0] falling from screenWidth adds
				// progress within the current target's segment. Example: 2 targets, barWidth 120
				// and the first target 60 px in give 60*120/472 = 15.
				int selectX = (screenWidth - positions[1][0] + selectedIndex * 236) * barWidth / (236 * units.size());
				g.fillRect((screenWidth - barWidth) / 2, barY, selectX > barWidth ? barWidth : selectX, 16);

				if (!this.firePressUsed) {
					drawSprite(g, iconSheet, screenWidth / 2, barY - 22, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
					animToggle = !animToggle;
				}

			}
				break;

			case 656129:
			case 656130:
			{

				// The two arrow sprites mark sweepHeight on the gauge.
				drawSprite(g, iconSheet, screenWidth / 2 - 14, baseY - sweepHeight - 6, 0x40, 0x16, 6, 11);
				drawSprite(g, iconSheet, screenWidth / 2 + 8, baseY - sweepHeight - 6, 0x46, 0x16, 6, 11);

				g.setColor(0xffff00);


				// The yellow column behind the gauge shows elapsed time, animCounter out of
				// duration, scaled to gaugeHeight.
				int fillMP = (animCounter) * gaugeHeight / duration;
				g.fillRect(screenWidth / 2 - 9, baseY - fillMP, 18, fillMP);

				g.setColor(0x8858c8);
				g.fillRect(screenWidth / 2 - 8, baseY - gaugeHeight, gaugeWidth, gaugeHeight);

				g.setColor(0xff0000);

				// For example gaugeHeight 52 and strongZonePercent 50 give 25 px of red from the top. The
				// orange segment below it covers the remaining share minus missZoneHeight, and a
				// negative height draws nothing.
				int fillHP = (gaugeHeight - 2) * strongZonePercent / 100;
				g.fillRect(screenWidth / 2 - 7, baseY - gaugeHeight + 1, 14, fillHP);

				g.setColor(0xf26b0a);

				int instantDamageHP = (gaugeHeight - 2) * (100 - strongZonePercent - missZoneHeight) / 100;
				g.fillRect(screenWidth / 2 - 7, baseY - gaugeHeight + 1 + fillHP, 14, instantDamageHP);
				g.setColor(0xffffff);
				g.drawString(Integer.toString(gaugeHitCount), screenWidth / 2 - 3, baseY - font.getHeight() - 2,
						Graphics.LEFT | Graphics.TOP);

				// One tick per remaining step; gaugeStopHeights must hold hero.pendingSteps - gaugeHitCount
				// entries.
				for (int i = 0; i < hero.pendingSteps - gaugeHitCount; i++) {
					g.drawLine(screenWidth / 2 - 7, baseY - gaugeStopHeights[i], screenWidth / 2 + 7, baseY - gaugeStopHeights[i]);
				}

				if (!this.firePressUsed && (gaugeHitCount > 0)) {
					drawSprite(g, iconSheet, screenWidth / 2, baseY - gaugeHeight - 22, animToggle ? 0x55 : 0x40, 0,
							0x15, 0x16);
					animToggle = !animToggle;
				}

			}
				break drawState;

			case 656385:
			case 656386:
			{
				g.translate(-24, 0);
				g.setColor(0x8858c8);
				g.drawRect(65, 45, 91, 55);

				g.fillRect(65, 103, 92, 20);

				for (int i = 0; i < counter; i++) {
					// Each settled row shows the previous, current and next 44-px frames. The
					// neighbours wrap between 0 and reelFaceCount - 1.
					drawSprite(g, faceSheet, 67, 47 + i * 17, 44 * ((reelFaces[i] == 0 ? reelFaceCount : reelFaces[i]) - 1) + 22, i * 17, 22, 17);
					drawSprite(g, faceSheet, 89, 47 + i * 17, 44 * reelFaces[i], i * 17, 44, 17);
					drawSprite(g, faceSheet, 133, 47 + i * 17, 44 * ((reelFaces[i] == reelFaceCount - 1) ? 0 : reelFaces[i] + 1), i * 17, 22, 17);
				}

				// Row counter is still scrolling, offset by reelOffset, so reelFaces needs
				// counter + 1 entries.
				if (reelOffset > 0) {
					drawSprite(g, faceSheet, 67, 47 + counter * 17,
							44 * ((reelFaces[counter] == 0 ? reelFaceCount : reelFaces[counter]) - 1) + 44 - reelOffset, counter * 17, reelOffset, 18);
				}
				drawSprite(g, faceSheet, 67 + reelOffset, 47 + counter * 17, 44 * reelFaces[counter], counter * 17, 44, 18);
				drawSprite(g, faceSheet, 111 + reelOffset, 47 + counter * 17, 44 * ((reelFaces[counter] == reelFaceCount - 1) ? 0 : reelFaces[counter] + 1), counter * 17, 44 - reelOffset, 18);

				g.setColor(0xffff00);
				// The three stops add up to 0 to 300. The yellow bar fills its 90 px at 300, and
				// the label shows the sum as the percent the boost will use.
				int len = reelStops[0] + reelStops[1] + reelStops[2];

				g.fillRect(66, 104, len * 90 / 300, 18);
				g.setColor(0xffffff);
				g.drawString("攻击力" + len + "%", 66, 103, Graphics.LEFT | Graphics.TOP);

				if (counter < 3) {
					drawSprite(g, iconSheet, 150, 45 + 17 * counter, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
					animToggle = !animToggle;
				}

				g.translate(24, 0);

			}
				break drawState;

			case 656641:
			case 656642:
			{


				g.setColor(0xfe6702);
				g.fillRect(callListX, callListBottom - callListHeight, menuWidth, callListHeight);

				g.setColor(0xf9da8e);
				g.fillRect(callListX + 3, callListBottom - callListHeight + 1, menuWidth - 6, callListHeight - 3);

				g.setColor(0xfe6702);
				// Highlights row callRows[phase] behind the six entries of callPhraseWords[phase].
				g.fillRect(callListX + 3, callListBottom - callListHeight + 1 + callRows[this.phase] * callRowHeight, menuWidth - 6, callRowHeight);

				g.setColor(0x592c65);

				for (int i = 0; i < 6; i++) {
					String t = this.callPhraseWords[this.phase][i];

					g.drawString(t, callListX + 3 + (menuWidth - 6 - font.stringWidth(t)) / 2,
							callListBottom - callListHeight + 2 + i * callRowHeight, Graphics.LEFT | Graphics.TOP);

				}


				drawSprite(g, iconSheet, callListX + menuWidth, callListBottom - callListHeight, animToggle ? 0x55 : 0x40, 0, 0x15, 0x16);
				animToggle = !animToggle;

			}
				break drawState;

			case 656645:
			{
				g.setColor(0xffffff);
				g.fillRect(11, 46, 155, 24);
				g.setColor(0xfe6702);
				g.drawRect(10, 45, 156, 25);
				// The sentence is built from the rows where each word list stopped, as picked in
				// states 656641 and 656642.
				g.drawString("我们" + callPhraseWords[0][callRows[0]] + callPhraseWords[1][callRows[1]] + "!", 14, 48,
						Graphics.LEFT | Graphics.TOP);
			}
				break drawState;

			default:
				break drawState;

			}

			if (targetRingShown) {
				this.drawTargetCursor(g);
			}
			}

			// Every slot layer whose current frame has an offset is drawn at the slot position
			// plus that offset; a frame with a null offset is skipped.
			if (slotClips != null) {
				int p1 = slotClips.length;
				for (int p = 0; p < p1; p++) {
					if (slotClips[p] != null) {
						int p2 = slotClips[p].length;
						for (int q = 0; q < p2; q++) {
							Object[] d1 = (Object[]) slotClips[p][q];
							if (d1 != null) {
								int[] tsh = (int[]) d1[0];
								int[][] fkt = (int[][]) d1[1];

								if ((tsh != null) && (fkt[slotFrameCounters[p][q]] != null)) {
									int xoffset, yoffset;
									xoffset = yoffset = 0;

									// While targets slide in the archer battle, the light in slot
									// 2 is moved 30 px left and 20 px down.
									switch (screenState) {
									case 655875:
									case 655876:
									case 655877:
									case 655878: {
										if (p == 2) {
											xoffset = -30;
											yoffset = 20;
										}
									}

									}

									int fx = positions[p][0] + xoffset + fkt[slotFrameCounters[p][q]][0];
									int fy = positions[p][1] + yoffset + fkt[slotFrameCounters[p][q]][1];
									int offset = 0;

									// Images wider than 60 px are strips. For example a rect base
									// of 10, width 30 and column 2 give a source x of 70.
									// slotSheetColumns of -1 takes the column from the slot's own
									// table.
									if (slotImages[p].getWidth() > 60) {
										offset = sheetFrameRects[slotSides[p]][2]
												* (slotSheetColumns[p] == -1 ? tsh[slotFrameCounters[p][q]] : slotSheetColumns[p]) 
												+ sheetFrameRects[slotSides[p]][0];
									}

									// The size of the source rectangle comes from the row of
									// sheetFrameRects for the slot's side.
									drawSprite(g, slotImages[p], fx, fy, offset, 0, sheetFrameRects[slotSides[p]][2],
											sheetFrameRects[slotSides[p]][3]);

								}

							}
						}

					}
				}
			}

			// updateBattle lifts floatTextParams[1] by one pixel per tick, so the text rises and
			// stops being drawn once it reaches the header.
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

  // Advances the battle animation state machine by one tick.
  void updateBattle()
  {
    // Trails shrink by a third each tick, and by at least 1: 30 goes to 20 and then 14, and 2 goes
    // to 1 and then 0. Only the first four trails decay here.
    for (int i = 0; i < 4; ++i) {
      if (this.gaugeTrails[i] <= 0)
        continue;
      this.gaugeTrails[i] -= ((this.gaugeTrails[i] > 3) ? this.gaugeTrails[i] : 3) / 3;
    }

    if (this.floatTextParams[1] > 0) {
      --this.floatTextParams[1];
    }
    switch (this.screenState)
    {
    // Reel spin: reelOffset scrolls the current reel's faces 44 px at a time. When it wraps, the
    // reel moves to the next face, returning to 0 after the last.
    case 656385:
      this.animCounter += this.tickMs;

      this.reelOffset -= this.reelScrollStep;
      if (this.reelOffset < 0) {
        this.reelOffset = 44;

        ++this.reelFaces[this.counter];
        if (this.reelFaces[this.counter] == this.reelFaceCount) {
          this.reelFaces[this.counter] = 0;
        }
      }

      // Once duration has passed, the reel spins at top speed and its stop value is fixed at 100.
      if (this.animCounter >= this.duration) {
        this.reelScrollStep = 20;
        this.reelStops[this.counter] = 100;
      } else {
        // Both ramp linearly up to the cap. Example: at 500 of 1000 ms, reelScrollStep is 10 and
        // reelStops is 50. A larger reelScrollStep drains reelOffset faster, so the frames spin
        // faster.
        this.reelScrollStep = (20 * this.animCounter / this.duration);
        this.reelStops[this.counter] = (100 * this.animCounter / this.duration);
      }
      break;
    case 656386:
      // 656386 is the pause after a reel stops. After delayMax, the next reel starts slowly from a
      // half-face offset, and after the third reel the result is judged.
      this.pauseElapsedMs += this.tickMs;
      if (this.pauseElapsedMs >= this.delayMax) {
        if (this.counter < 2) {
          this.screenState = 656385;
          this.reelOffset = 22;
          this.reelScrollStep = 2;
          this.counter += 1;
          this.animCounter = 0;
        }
        else
        {
          // Only three equal frames grant the bonus. boostPercentage is the sum of three 0..100 stops, so
          // 0..300.
          if ((this.reelFaces[0] == this.reelFaces[1]) && 
            (this.reelFaces[0] == this.reelFaces[2])) {
            this.hero.setFlag(Actor.FLAG_BOOSTED, true);
            this.hero.boostPercentage = (this.reelStops[0] + this.reelStops[1] + this.reelStops[2]);
            // The hero takes the matched face's unit type as frameIndex, and its range from that
            // type, until endTurn turns a baseType-3 hero back to frame 3.
            this.hero.frameIndex = this.reelFaces[0];

            this.hero.rangeShape = 
              rangeShapeAtLevel(this.unitStats[this.reelFaces[0]][3], this.hero.unitLevel);

            // Gives 2 to 8 steps. Example: unitLevel 10 gives 2 + 10 / 3 = 5. This later divides the
            // gauge duration.
            this.hero.pendingSteps = 
              (2 + ((this.hero.unitLevel > 18) ? 18 : this.hero.unitLevel) / 3);
          }
          // Whether or not the faces matched, the hero now has the plain commands and the reels
          // wind down through 656390.
          this.hero.labels = this.defaultCommands;

          this.screenState = 656390;
        }
      }
      break;
    case 656390:
      // After animDuration the battle is torn down and the map returns, with the hero still free
      // to act this turn.
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        this.board.cursorVisible = true;
        this.screenState = this.returnState;
      }
      break;
    case 655617:
      // When the digit timer runs out, the attack goes ahead without the strong bonus.
      this.animCounter += this.tickMs;

      if (this.animCounter >= this.duration) {
        this.screenState = 655618;
        this.strongHitEarned = 0;

        setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.leftFighterPosition);
      }

      break;
    case 655618:
      // The attack clip drives the exchange: its frame 6 lands the hit and frame 12 ends it. Each
      // frame value is seen by this switch on one tick only, since the counters advance at the end
      // of this method.
      switch (this.slotFrameCounters[1][0])
      {
      case 6:
        this.soundPlayer.play(2, 1, 0);
        // The target's sheet cell is (frameIndex - 8) % 4 across and (frameIndex - 8) / 4 down, so
        // frame 13 gives column 1, row 1.
        setSlot(0, "pos.beAttacked.1", (this.selectedUnit.frameIndex - 8) % 4, (this.selectedUnit.frameIndex - 8) / 4, this.rightFighterPosition);
        if (this.strongHitEarned == 1)
          this.strongHit = true;
        else {
          this.strongHit = false;
        }

        resolveAttack(this.hero, this.selectedUnit, this.strongHit ? 200 : 100);

        break;
      case 12:
        this.animCounter = 0;

        setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.leftFighterPosition);
        // A surviving target returns to standing and the turn ends after 655619. A fallen target
        // is replaced by the light clip for 1000 ms in 655623.
        if (this.selectedUnit.health > 0) {
          this.screenState = 655619;
          setSlot(0, "pos.stand.2", (this.selectedUnit.frameIndex - 8) % 4, (this.selectedUnit.frameIndex - 8) / 4, this.rightFighterPosition); break;
        }
        this.screenState = 655623;
        this.duration = 1000;
        setSlot(0, null, -1, -1, null);

        this.soundPlayer.play(3, 1, 0);
        setSlot(2, "light.0", -1, 0, this.rightFighterPosition);
        break;
      }

      break;
    case 655623:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        setSlot(2, null, -1, 0, null);

        this.screenState = 655619;
        this.animCounter = 0;
      }
      break;
    case 655619:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }

      break;
    case 655873:
      // The archer waits duration, 500 ms from setupStage, before drawing. With no targets the
      // turn ends at once.
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration)
      {
        if (this.units.size() == 0) {
          dispose();
          endTurn();
        } else {
          this.screenState = 655874;
          setSlot(0, "pos.attack.2", -1, this.hero.frameIndex, this.leftFighterPosition);
        }
      }
      break;
    case 655874:
      // slotFrameCounters[0] stays null until setSlot finds the clip, so the state simply waits.
      if (this.slotFrameCounters[0] == null) break;
      switch (this.slotFrameCounters[0][0])
      {
      case 12:
        setSlot(0, null, -1, 0, null);
        // Frame 4 with a non-zero command heals. Its rage is split evenly over the targets as
        // healBudget, and the targets slide in without the target ring.
        if ((this.hero.frameIndex == 4) && (this.chosenCommand != 0)) {
          this.healBudget = (this.hero.rageGauge / this.units.size());

          this.screenState = 655875;
          // Clamped between 500 and 1000 ms. Example: level 6 gives 1000 - 200 = 800.
          this.duration = (1000 - ((this.hero.unitLevel > 15) ? 15 : this.hero.unitLevel) * 500 / 15);
          this.animCounter = 0;

          this.selectedIndex = 0;
          this.firePressUsed = true;

          int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;
          // On failure targetPortrait keeps the image from the previous load.
          try {
            this.targetPortrait = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
          } catch (Exception e) {
          }
          this.slotImages[1] = this.targetPortrait;
          this.slotSides[1] = 0;

          setSlot(1, "pos.stand.1", -1, i, new int[] { this.screenWidth, this.rightFighterPosition[1] });
        } else {
          // Otherwise the ring appears. drawTargetCursor grows it from radius 10 and, once it
          // reaches 30, starts the first slide.
          this.targetRingShown = true;
          this.targetRadius = 10;
        }

      }

      break;
    case 655875:
      // The target slides in from the right edge to targetX. Example: duration 800 and animCounter
      // 400 with a 60 px slide give 176 - 30 = 146.
      this.animCounter += this.tickMs;
      if (this.animCounter < this.duration)
        this.positions[1][0] = (this.screenWidth - this.animCounter * this.targetSlideDistance / this.duration);
      else {
        this.positions[1][0] = this.targetX;
        this.animCounter = 0;
        this.screenState = 655876;
        // Both branches give a 10 ms hold at the centre, shorter than one 80 ms tick, so the hold
        // lasts a single tick.
        if (this.firePressUsed)
          this.duration = 10;
        else
          this.duration = 10;
      }
      break;
    case 655876:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration)
      {
        if ((this.hero.frameIndex == 4) && (this.chosenCommand != 0))
        {
          Actor temp = (Actor)this.units.elementAt(this.selectedIndex);

          int i = 4 + this.hero.unitLevel;
          // Heal units of size 4 + unitLevel, never raising health past maxHitPoints and never spending
          // more than healBudget. Example: unitLevel 6, maxHitPoints 100, health 37 give j = 6 and a heal
          // of 60, reaching 97.
          int j = (temp.maxHitPoints - temp.health) / i;
          if (j > this.healBudget) j = this.healBudget;

          temp.health += j * i;

          this.hero.rageGauge -= j;
          this.soundPlayer.play(4, 1, 0);
          this.floatText = (new StringBuffer().append("生命恢复").append(j * i).append("点").append("!").toString());
          this.floatTextParams[0] = this.healTextX;
          this.floatTextParams[1] = this.floatTextStartY;
          // Experience is an eighth of healBudget for each target healed.
          addExperience(this.hero, this.healBudget / 8);
        }

        this.screenState = 655877;
        // Clamps unitLevel at 15, so 500 to 1000 ms.
        this.duration = (1000 - ((this.hero.unitLevel > 15) ? 15 : this.hero.unitLevel) * 500 / 15);
        this.animCounter = 0;
      }
      break;
    case 655877:
      // The target slides on past targetX by another targetSlideDistance, after which the next
      // target comes in or the battle ends.
      this.animCounter += this.tickMs;
      if (this.animCounter < this.duration) {
        this.positions[1][0] = (this.targetX - this.animCounter * this.targetSlideDistance / this.duration);
      }
      else if (this.selectedIndex < this.units.size() - 1) {
        this.selectedIndex += 1;
        // When healing, Fire stays blocked for the next target too, since healing needs no press.
        if ((this.hero.frameIndex == 4) && (this.chosenCommand != 0))
          this.firePressUsed = true;
        else
          this.firePressUsed = false;

        int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;

        // Units below firstEnemyType use the stand.1 sheet drawn in order 0. The rest use stand.2, with
        // column and row taken from i - firstEnemyType, drawn in order 1.
        if (i < this.firstEnemyType) {
          if (this.hero.frameIndex >= this.firstEnemyType)
            this.gaugeTrails[1] = 0;
          else {
            this.gaugeTrails[0] = 0;
          }
          try {
            this.targetPortrait = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
          }
          catch (Exception ignored) {
          }
          this.slotImages[1] = this.targetPortrait;
          this.slotSides[1] = 0;

          setSlot(1, "pos.stand.1", -1, i, new int[] { 176, this.rightFighterPosition[1] });
        } else {
          this.gaugeTrails[0] = 0;

          try
          {
            this.targetPortrait = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
          }
          catch (Exception ignored) {
          }
          this.slotImages[1] = this.targetPortrait;
          this.slotSides[1] = 1;

          setSlot(1, "pos.stand.2", (i - this.firstEnemyType) % 4, (i - this.firstEnemyType) / 4, new int[] { this.screenWidth, this.rightFighterPosition[1] });
        }

        this.screenState = 655875;
        this.positions[1][0] = this.screenWidth;
        this.duration = (1000 - ((this.hero.unitLevel > 15) ? 15 : this.hero.unitLevel) * 500 / 15);
        this.animCounter = 0;
      } else {
        dispose();
        endTurn();
      }
      break;
    case 655878:
      // After the hit pause, a living target resumes the slide state saved in nextState, and a
      // fallen one gets the light clip.
      this.pauseElapsedMs += this.tickMs;
      if (this.pauseElapsedMs >= this.delayMax) {
        if (((Actor)this.units.elementAt(this.selectedIndex)).health > 0) {
          this.screenState = this.nextState;
          setSlot(2, null, -1, 0, null);
        }
        else {
          this.screenState = 655879;
          this.pauseElapsedMs = 0;
          setSlot(1, null, -1, -1, null);

          this.soundPlayer.play(3, 1, 0);
          setSlot(2, "light.0", -1, 0, this.positions[1]);
        }
      }
      break;
    case 655879:
      this.pauseElapsedMs += this.tickMs;
      // After the light, the next target slides in, with the level clamped at 20 for the slide
      // time, or the battle ends.
      if (this.pauseElapsedMs >= this.delayMax) {
        setSlot(2, null, -1, 0, null);

        if (this.selectedIndex < this.units.size() - 1) {
          this.selectedIndex += 1;

          this.firePressUsed = false;

          int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;

          if (i < this.firstEnemyType) {
            if (this.hero.frameIndex >= this.firstEnemyType)
              this.gaugeTrails[1] = 0;
            else {
              this.gaugeTrails[0] = 0;
            }
            try {
              this.targetPortrait = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
            }
            catch (Exception ignored) {
            }
            this.slotImages[1] = this.targetPortrait;
            this.slotSides[1] = 0;

            setSlot(1, "pos.stand.1", -1, i, new int[] { 176, this.rightFighterPosition[1] });
          } else {
            this.gaugeTrails[0] = 0;

            try
            {
              this.targetPortrait = Image.createImage(this.imageData[this.resourceIndex], this.frameCoords[this.resourceIndex][(11 + i)][0], this.frameCoords[this.resourceIndex][(11 + i)][1]);
            }
            catch (Exception ignored) {
            }
            this.slotImages[1] = this.targetPortrait;
            this.slotSides[1] = 1;

            setSlot(1, "pos.stand.2", (i - this.firstEnemyType) % 4, (i - this.firstEnemyType) / 4, new int[] { this.screenWidth, this.rightFighterPosition[1] });
          }

          this.screenState = 655875;
          this.positions[1][0] = this.screenWidth;
          // This path clamps unitLevel at 20 rather than 15, still 500 to 1000 ms.
          this.duration = (1000 - ((this.hero.unitLevel > 20) ? 20 : this.hero.unitLevel) * 500 / 20);
          this.animCounter = 0;
        } else {
          dispose();
          endTurn();
        }
      }

      break;
    case 656129:
    {
      this.animCounter += this.tickMs;

      // i is the sweep period: duration split evenly over the steps. With 3 steps and duration
      // 3600, i is 1200, so at 600 ms the sweep stands at 50 on a 100 px gauge. pendingSteps must
      // be positive.
      int i = this.duration / this.hero.pendingSteps;

      int j = this.sweepHeight;
      this.sweepHeight = (this.animCounter % i * this.gaugeHeight / i);

      // A wrap-around of the gauge consumes one pending hit.
      if (this.sweepHeight < j) {
        // Each wrap of the gauge uses up one step; the first wrap after firePressUsed is set does
        // not.
        if (!(this.firePressUsed))
          --this.gaugeHitCount;

        this.firePressUsed = false;
      }

      // When the whole duration is used up, gaugeHitCount still holds the presses left, and the
      // line below turns that into presses made.
      if (this.animCounter >= this.duration) {
        this.screenState = 656131;
        // Converts the countdown into the number of gaugeStopHeights entries to judge. gaugeStopHeights must
        // hold at least that many.
        this.gaugeHitCount = (this.hero.pendingSteps - this.gaugeHitCount);
        int[] kept = new int[this.gaugeHitCount];
        int keptCount = 0;
        int total = this.gaugeHitCount;
        for (int n = 0; n < total; ++n) {
          // Entries at or below missZoneHeight are dropped; the rest are packed to the front of kept
          // in their original order.
          if (this.gaugeStopHeights[n] <= this.missZoneHeight) {
            --this.gaugeHitCount;
          } else {
            kept[keptCount] = this.gaugeStopHeights[n];
            ++keptCount;
          }
        }
        if (this.gaugeHitCount < 1) {
          dispose();
          endTurn();
        } else {
          this.gaugeStopHeights = kept;

          this.attackIndex = 0;

          // An entry above gaugeHeight - 2 - strongZonePercent counts as a strong hit.
          if (this.gaugeStopHeights[0] > this.gaugeHeight - 2 - this.strongZonePercent)
            this.strongHitEarned = 1;
          else {
            this.strongHitEarned = 0;
          }
          // Hits with an index above lastHitOnCurrentTarget each move on to the next target. Example: 5 hits and
          // 3 units give lastHitOnCurrentTarget 2, so hits 0 to 2 strike the first unit and hits 3 and 4 each
          // strike a new one.
          this.lastHitOnCurrentTarget = (this.gaugeHitCount - this.units.size());

          setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.leftFighterPosition);
        }
      }break;
    }
    case 656130:
      // The press pause lasts delayMax and then the sweep resumes. animCounter does not advance
      // during the pause, so the pauses lengthen the total time.
      this.pauseElapsedMs += this.tickMs;
      if (this.pauseElapsedMs >= this.delayMax) {
        this.screenState = 656129;
      }
      break;
    case 656131:
      switch (this.slotFrameCounters[1][0])
      {
      case 6:
        Actor e = (Actor)this.units.elementAt(this.selectedIndex);
        this.soundPlayer.play(2, 1, 0);
        setSlot(0, "pos.beAttacked.1", (e.frameIndex - this.firstEnemyType) % 4, (e.frameIndex - this.firstEnemyType) / 4, this.rightFighterPosition);

        // Each later hit is 10 points weaker: hit 0 starts at 100 and hit 1 at 90. A strong hit
        // multiplies its value by 1.5.
        int n = 100 - this.attackIndex * 10;

        if (this.strongHitEarned == 1) {
          this.strongHit = true;
          n = n * 150 / 100;
        } else {
          this.strongHit = false;
          // A weak hit scales by 20 plus its share of the gauge above missZoneHeight. Example:
          // gaugeHeight 100, strongZonePercent 8, missZoneHeight 30 and an entry of 60 give 20 + 30 * 100 /
          // 60 = 70%. Kept entries all exceed missZoneHeight, so the added share is positive.
          n = n * (20 + (this.gaugeStopHeights[this.attackIndex] - this.missZoneHeight) * this.gaugeHeight / (this.gaugeHeight - 2 - this.strongZonePercent - this.missZoneHeight)) / 100;
        }

        // A negative scale is raised to 0 before the hit is applied.
        resolveAttack(this.hero, e, (n < 0) ? 0 : n);

        break;
      case 12:
        // After the clip, a surviving target moves straight on (duration 0). A fallen one shows
        // the light for 1000 ms before 656135 decides what follows.
        this.screenState = 656135;

        Actor temp = (Actor)this.units.elementAt(this.selectedIndex);

        this.animCounter = 0;
        if (temp.health > 0) {
          this.duration = 0;

          setSlot(0, "pos.stand.2", (temp.frameIndex - this.firstEnemyType) % 4, (temp.frameIndex - this.firstEnemyType) / 4, this.rightFighterPosition);
        } else {
          this.duration = 1000;
          setSlot(0, null, -1, -1, null);

          setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.leftFighterPosition);
          this.soundPlayer.play(3, 1, 0);
          setSlot(2, "light.0", -1, 0, this.rightFighterPosition);
        }
        break;
      }break;
    case 656133:
      // 656133 pushes the current target off the right edge 10 px per tick. Past x 186, the next
      // unit is placed there and 656132 brings it back in.
      this.positions[0][0] += 10;
      if (this.positions[0][0] > 186) {
        this.screenState = 656132;

        this.selectedIndex += 1;

        int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;
        this.gaugeTrails[0] = 0;

        setSlot(0, "pos.stand.2", (i - this.firstEnemyType) % 4, (i - this.firstEnemyType) / 4, this.positions[0]);
      }
      break;
    case 656132:
      this.positions[0][0] -= 10;
      // Clamps to rightFighterPosition[0] so the 10 px steps never overshoot.
      if (this.positions[0][0] <= this.rightFighterPosition[0]) {
        this.positions[0][0] = this.rightFighterPosition[0];
        this.screenState = 656131;
        setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.leftFighterPosition);
      }

      break;
    case 656135:
      this.animCounter += this.tickMs;
      // Decides after each hit. When all hits are used, the attack ends. A living target takes the
      // next hit, or is swapped out once past lastHitOnCurrentTarget. A fallen target is replaced
      // by the next unit, or the attack ends when none is left.
      if (this.animCounter >= this.duration) {
        this.attackIndex += 1;

        if (this.slotClipNames[2] != null) {
          setSlot(2, null, -1, 0, null);
        }
        if (this.attackIndex >= this.gaugeHitCount) {
          this.screenState = 656134;
          this.animCounter = 0;

          if (((Actor)this.units.elementAt(this.selectedIndex)).health > 0) {
            setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.leftFighterPosition);
          }
        } else if (((Actor)this.units.elementAt(this.selectedIndex)).health > 0)
        {
          if (this.gaugeStopHeights[this.attackIndex] > this.gaugeHeight - 2 - this.strongZonePercent)
            this.strongHitEarned = 1;
          else {
            this.strongHitEarned = 0;
          }
          if (this.attackIndex > this.lastHitOnCurrentTarget) {
            setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.leftFighterPosition);
            this.screenState = 656133;
          }
          else {
            this.screenState = 656131;
          }
        } else {
          this.selectedIndex += 1;

          if (this.selectedIndex == this.units.size()) {
            this.screenState = 656134;
            this.animCounter = 0;
          } else {
            this.screenState = 656132;

            // A target that falls early moves the switch point on by one, so the unused hit still
            // goes to the new target.
            this.lastHitOnCurrentTarget += 1;
            this.positions[0][0] = 186;

            int i = ((Actor)this.units.elementAt(this.selectedIndex)).frameIndex;
            this.gaugeTrails[0] = 0;

            setSlot(0, "pos.stand.2", (i - this.firstEnemyType) % 4, (i - this.firstEnemyType) / 4, this.positions[0]);
          }
        }
      }

      break;
    case 656134:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }
      break;
    case 656641:
      this.animCounter += 1;
      // Ticks are counted, not milliseconds. In phase 1 the wait also grows by callRows[0] - 5.
      if (this.animCounter > this.callRows[this.phase] + ((this.phase == 1) ? this.callRows[0] - 5 : 0)) {
        this.animCounter = 0;
        // Rows count down from 5 to 0 and wrap back to 5, and the wait shortens as the row falls:
        // in phase 0, row 5 waits 6 ticks and row 0 waits 1.
        this.callRows[this.phase] -= 1;
        if (this.callRows[this.phase] < 0)
          this.callRows[this.phase] = 5;
      }
      break;
    case 656642:
      this.animCounter += this.tickMs;

      // After delayMax, the first pick starts the second list at row 5, and the second pick shows
      // the sentence.
      if (this.animCounter > this.delayMax) {
        if (this.phase < 1) {
          this.screenState = 656641;
          this.animCounter = 0;

          ++this.phase;
          this.callRows[this.phase] = 5;
        } else {
          this.screenState = 656645;
          this.animCounter = 0;
        }
      }

      break;
    case 656645:
      this.animCounter += this.tickMs;

      if (this.animCounter > this.delayMax) {
        // callRows[0] stays within 0..5, so the factor is 1 to 6, and callBonuses needs indexes
        // 0..5. Example: timer 3 and offset 5 give 15%.
        int i = (6 - this.callRows[0]) * this.callBonuses[this.callRows[1]];

        int size = this.units.size();
        for (int j1 = 0; j1 < size; ++j1) {
          Actor temp = (Actor)this.units.elementAt(j1);
          // Every target is flagged with the buff, whether the value is a gain or a loss, and
          // computeDamage adds it to attack when the unit strikes and to defense when it is
          // struck.
          temp.setFlag(Actor.FLAG_BUFFED, true);
          temp.buffPercentage = i;

          int levelDiff = temp.unitLevel - this.hero.unitLevel;

          // Experience comes only from a positive buff on units with a higher unitLevel value:
          // maxHitPoints * i / 400.
          if ((i > 0) && (temp.unitLevel > this.hero.unitLevel)) {
            addExperience(this.hero, temp.maxHitPoints * i / 400);
          }
        }
        this.floatText = (new StringBuffer().append("范围内我方功防").append((i > 0) ? "+" : "").append(i).append("%").append("!").toString());
        this.floatTextParams[0] = 10;
        this.floatTextParams[1] = this.floatTextStartY;

        this.screenState = 656646;
        this.animCounter = 0;
      }break;
    case 656646:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }
      break;
    case 657665:
      // An allied computer unit waits animDuration and then attacks, without any minigame.
      this.animCounter += this.tickMs;

      if (this.animCounter >= this.animDuration) {
        this.screenState = 657667;
        this.strongHitEarned = 0;

        setSlot(1, "pos.attack.1", -1, this.hero.frameIndex, this.leftFighterPosition);
      }

      break;
    case 657667:
      switch (this.slotFrameCounters[1][0])
      {
      case 6:
        this.soundPlayer.play(2, 1, 0);
        setSlot(0, "pos.beAttacked.1", (this.selectedUnit.frameIndex - this.firstEnemyType) % 4, (this.selectedUnit.frameIndex - this.firstEnemyType) / 4, this.rightFighterPosition);

        // Computer attacks always hit at 100% and are never strong.
        this.strongHit = false;

        resolveAttack(this.hero, this.selectedUnit, 100);

        break;
      case 12:
        this.animCounter = 0;

        setSlot(1, "pos.stand.1", -1, this.hero.frameIndex, this.leftFighterPosition);
        if (this.selectedUnit.health > 0) {
          this.screenState = 657670;
          setSlot(0, "pos.stand.2", (this.selectedUnit.frameIndex - 8) % 4, (this.selectedUnit.frameIndex - 8) / 4, this.rightFighterPosition); break;
        }
        this.screenState = 657671;
        this.duration = 1000;
        setSlot(0, null, -1, -1, null);

        this.soundPlayer.play(3, 1, 0);
        setSlot(2, "light.0", -1, 0, this.rightFighterPosition);
        break;
      }

      break;
    case 657671:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        setSlot(2, null, -1, 0, null);

        this.screenState = 657670;
        this.animCounter = 0;
      }
      break;
    case 657670:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();
        endTurn();
      }
      break;
    case 657921:
      // Enemy attacks are drawn mirrored. The enemy stands at rightFighterPosition with its own
      // sheet column and row, and its own-side target stands at leftFighterPosition.
      this.animCounter += this.tickMs;

      if (this.animCounter >= this.animDuration) {
        this.screenState = 657923;
        this.strongHitEarned = 0;

        setSlot(1, "pos.attack.3", (this.hero.frameIndex - 8) % 4, (this.hero.frameIndex - 8) / 4, this.rightFighterPosition);
      }

      break;
    case 657923:
      switch (this.slotFrameCounters[1][0])
      {
      case 4:
        this.soundPlayer.play(2, 1, 0);
        setSlot(0, "pos.beAttacked.2", -1, this.selectedUnit.frameIndex, this.leftFighterPosition);

        this.strongHit = false;

        resolveAttack(this.hero, this.selectedUnit, 100);

        break;
      case 8:
        if (this.slotClipNames[2] == null) break;
        setSlot(2, null, -1, 0, null);

        break;
      case 9:
        this.animCounter = 0;

        setSlot(1, "pos.stand.2", (this.hero.frameIndex - this.firstEnemyType) % 4, (this.hero.frameIndex - this.firstEnemyType) / 4, this.rightFighterPosition);
        if (this.selectedUnit.health > 0) {
          this.screenState = 657926;
          setSlot(0, "pos.stand.1", -1, this.selectedUnit.frameIndex, this.leftFighterPosition); break;
        }
        this.screenState = 657927;
        this.duration = 1000;
        setSlot(0, null, -1, -1, null);

        this.soundPlayer.play(3, 1, 0);
        setSlot(2, "light.0", -1, 0, this.leftFighterPosition);
        break;
      }

      break;
    case 657927:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.duration) {
        setSlot(2, null, -1, 0, null);

        this.screenState = 657926;
        this.animCounter = 0;
      }
      break;
    case 657926:
      this.animCounter += this.tickMs;
      if (this.animCounter >= this.animDuration) {
        dispose();

        // In stage 1, after an attack on frame 7, dialogue 2 is shown at the attacked unit instead
        // of ending the turn, and a pending hit event becomes a story event that processTurn
        // answers with dialogue 3.
        switch (this.stageId) {
        case 1:
          if (this.selectedUnit.frameIndex == 7) {
            if (this.unitHitEventPending) {
              this.unitHitEventPending = false;
              this.storyEventPending = true;
            }
            moveTo(2, this.selectedUnit.col, this.selectedUnit.row, true);
            return;
          } else {
            endTurn();
          }
          break;
        default:
          endTurn();
        }
      }

    }

    // Each tick, every slot layer moves on one frame and wraps at its frame count. The switches
    // above read the value before this step, so each frame value is seen on exactly one tick.
    if (this.slotFrameCounters == null) return;

    int imgIndex = this.slotFrameCounters.length;
    for (int frameIndex = 0; frameIndex < imgIndex; ++frameIndex) {
      if (this.slotFrameCounters[frameIndex] == null) continue;
      int animIndex = this.slotFrameCounters[frameIndex].length;
      for (int slot = 0; slot < animIndex; ++slot) {
        ++this.slotFrameCounters[frameIndex][slot];
        if (this.slotFrameCounters[frameIndex][slot] < this.frameLimits[frameIndex][slot])
          continue;
        this.slotFrameCounters[frameIndex][slot] = 0;
      }
    }
  }

	/**
	 * Runs from paint after scrollToTile has queued an action. Action 1 shows a computer unit's
	 * range for one second (393223) before onResult 0x60007 starts the battle. Action 2 moves the
	 * unit.
	 */
	void updateState() {
		stateUpdatePending = false;
		switch (cursor) {
			case 1:
				screenState = 393223;
				focusOnUnit(hero);
				stateDelayTimer = new Timer();
				// The scheduled task runs once, a second later, and the onResult case for 0x60007
				// cancels this timer.
				stateDelayTimer.schedule(new BattleStartTask(this), 1000L);
				break;
			case 2:
				{
					// computeMoveRange runs first because findTarget, findRoute and tracePath read
					// moveBudgetMap and moveOrigin.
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
							stepAlongPath();
							// Once a path exists, this returns early, skipping removeMoveRange and
							// endTurn.
							return;
						}
					}
					removeMoveRange();
					// With no path, a found target is attacked from where the unit stands, and
					// otherwise the turn ends.
					if (selectedUnit != null) scrollToTile(selectedUnit.col, selectedUnit.row, 1);
					else endTurn();
					break;
				}
			default:
				break;
		}
	}

	public int getAnchor() {
		return 5;
	}

	/**
	 * Builds a square mask of the given shape centred on (col, row).
	 * Cells that fall outside the board are cleared.
	 */
	public int[][] buildShapeMask(int col, int row, int shape) {
		int[][] pattern = null;
		switch (shape) {
			case 0:
				// Shape 0 is the four orthogonal neighbours and shape 2 the ring of eight. Neither
				// includes the centre.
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
					// The centre is cleared, so a unit never targets its own cell. Shape 13 gives
					// a 7x7 mask with 24 marked cells.
					pattern[shape][shape] = 0;
					break;
				}
				// 21..29: diamond of the given radius
				if (shape > 20 && shape < 30) {
					shape -= 20;
					int size = 2 * shape + 1;
					pattern = new int[size][size];
					// The diamond marks every cell within Manhattan distance shape of the centre,
					// centre included. Radius 1 gives the centre and its four neighbours.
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
		// Any other shape leaves pattern null, and reading its length throws.
		int length = pattern.length;
		int radius = length / 2;
		// Columns left of the board are cleared: with radius 2 at col 0, mask columns 0 and 1 map
		// to board columns -2 and -1.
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
		// Columns past the right edge start at index cols - col + radius. With 20 columns, col 19
		// and radius 2 that is index 3, board column 20.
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

	/**
	 * Ranks targets by damage as a share of the target's hit points, in thousandths: 210 damage
	 * against 840 hit points gives 250. Hit points of 0 throw.
	 */
	int computeScore(Actor attacker, Actor target) {
		return computeDamage(attacker, target) * 1000 / target.maxHitPoints;
	}

	/**
	 * Returns the first opposed Actor at (col, row) when that cell is inside the current attack
	 * mask, and null otherwise. Offsets outside the mask throw inside the try and also give null.
	 */
	public Actor findTargetAt(Actor attacker, int col, int row) {
		int dx = col - rangeCenterCol;
		int dy = row - rangeCenterRow;
		try {
			int radius = attackRange.length / 2;
			if (attackRange[radius + dy][radius + dx] > 0) {
				Vector tiles = board.items[row][col];
				if (tiles != null) {
					int size = tiles.size();
					for (int n = 0; n < size; n++) {
						Object item = tiles.elementAt(n);
						if (item instanceof Actor) {
							Actor target = (Actor) item;
							if (attacker.isOpposed(target)) {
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
		// Bit 1 of flags adds buffPercentage, and bit 2 scales by boostPercentage. Attack 50 with
		// a 20 buff becomes 60. Against defense 40 at attacker level 5, the result is 60 +
		// 60*60*5/120 = 210. Defense must not be zero.
		int attack = attacker.attackPower * (100 + ((attacker.flags & Actor.FLAG_BUFFED) == Actor.FLAG_BUFFED ? attacker.buffPercentage : 0)) / 100;
		if ((attacker.flags & Actor.FLAG_BOOSTED) == Actor.FLAG_BOOSTED) {
			attack = attack * attacker.boostPercentage / 100;
		}
		// Only the buff raises defense; the boost applies to attack alone.
		int defense = defender.defensePower * (100 + ((defender.flags & Actor.FLAG_BUFFED) == Actor.FLAG_BUFFED ? defender.buffPercentage : 0)) / 100;
		int levelGap = 20 + attacker.unitLevel - defender.unitLevel;
		return attack + attack * attack * attacker.unitLevel / (defense * 3);
	}

	/**
	 * Index of name in labels, or -1 when absent. labels must already be set.
	 */
	int indexOfLabel(String name) {
		int length = labels.length;
		for (int n = 0; n < length; n++) {
			if (name.equals(labels[n])) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * Follows the distance map uphill from (col, row) back to the origin
	 * and returns the steps from the origin to that cell.
	 */
	public int[][] tracePath(int col, int row) {
		// moveBudgetMap is centred on moveOrigin, with values rising towards the origin. The start
		// must hold a positive value, but steps may pass over negative (occupied) cells through
		// Math.abs. Returns null for the origin itself, an unreachable cell, or an offset outside
		// the map.
		int dx = col - cursorX;
		int dy = row - cursorY;
		try {
			int radius = moveBudgetMap.length / 2;
			int best = moveBudgetMap[radius + dy][radius + dx];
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
								// of moveBudgetMap. The dy checks do the same for rows.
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
						int value = Math.abs(moveBudgetMap[radius + dy + offY][radius + dx + offX]);
						// The strict comparison moves only to a higher neighbour. When no
						// neighbour is higher, the walk has reached the origin and stops.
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
							// Steps were collected from the goal backwards with their signs
							// flipped, so reversing the list gives the moves from the origin.
							// Example: a goal two cells to the right gives {{1,0},{1,0}}.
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

	public int getFocusOffsetX() {
		return 0;
	}

	public int getFocusOffsetY() {
		return 0;
	}

	/**
	 * Picks a goal cell for a computer-controlled unit and returns the
	 * farthest cell along the route to it that lies within the unit's move range.
	 */
	public int[] findRoute(Actor unit) {
		try {
			// Units whose aiSettings[0] is 1 or 2 get no route and fall through to null.
			if (unit.aiSettings[0] != 2 && unit.aiSettings[0] != 1) {
				int startCol = unit.col;
				int startRow = unit.row;
				int cols = board.cols;
				int[][] costMap = new int[board.rows][cols];
				// The start gets 100000, so the flood reaches the whole board rather than the
				// small budget of computeMoveRange. Cells are marked positive, or negative where a
				// unit of the same kind stands.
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
										if (unit.sameKind((Actor) item)) {
											occupancy = 1;
											break;
										}
										occupancy = -1;
										break;
									}
								}
							}
							if (occupancy != -1) {
								int terrain = board.tileFlags[nextRow][nextCol] & 0xf;
								if (unit.terrainSpeeds[terrain] > 0) {
									int value = bestValue - 10000 / unit.terrainSpeeds[terrain];
									if (value >= 0) {
										if (value == 0) {
											value = 1;
										}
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
				// aiSettings rows come from aiSettingsTable through addUnit's direction argument.
				// Mode 4 keeps a target cell in entries 1 and 2.
				switch (unit.aiSettings[0]) {
					case 4:
						{
							int targetCol = unit.aiSettings[1];
							int targetRow = unit.aiSettings[2];
							// Mode 4 heads for the cell in aiSettings[1], aiSettings[2] if it was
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
					// The faction is getKind() >> 4. Groups 0 and 1 treat groups 2 and 3 as
					// enemies, and groups 2 and 3 treat 0 and 1 as enemies.
					int faction = unit.getKind() >> 4;
					// Look for a reachable cell next to an opposing unit
					int[] groups = {0, 1};
					if (faction < 2) {
						groups = new int[]{2, 3};
					}
					for (int g = 0; g < groups.length; g++) {
						Enumeration units = unitLists[groups[g]].elements();
						while (units.hasMoreElements()) {
							Actor other = (Actor) units.nextElement();
							int otherCol = other.col;
							int otherRow = other.row;
							int distCol = Math.abs(otherCol - startCol);
							int distRow = Math.abs(otherRow - startRow);
							if (unit.aiSettings[0] == 1 && (distCol > unit.aiSettings[1] || distRow > unit.aiSettings[2])) {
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
							Enumeration units = unitLists[allyGroups[g]].elements();
							while (units.hasMoreElements()) {
								Actor other = (Actor) units.nextElement();
								if (other == unit) {
									continue;
								}
								int otherCol = other.col;
								int otherRow = other.row;
								if (unit.aiSettings[0] == 1) {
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
				// The walk back follows rising values toward the start, as tracePath does, but on
				// this full-board map.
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
							if (Math.abs(sumX) > unit.moveRadius || Math.abs(sumY) > unit.moveRadius) {
								break;
							}
							int reach = moveBudgetMap[unit.moveRadius + sumY][unit.moveRadius + sumX];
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

	/**
	 * Returns the first Actor in the cell, or null. Coordinates off the board throw inside the try
	 * and also give null.
	 */
	public Actor getUnitAt(int col, int row) {
		try {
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

	/**
	 * Finds the first unit in unitLists[group] whose base-type name equals name; a level of -1
	 * accepts any level. The group here is the list index 0 to 3, not the shifted flag value.
	 */
	public Actor findUnitByName(String name, int group, int level) {
		Enumeration units = unitLists[group].elements();
		Actor unit;
		do {
			if (!units.hasMoreElements()) {
				return null;
			}
			unit = (Actor) units.nextElement();
		} while (!unitNames[unit.baseType].equals(name) || level != -1 && unit.unitLevel != level);
		return unit;
	}

	/**
	 * Report the view's top-left cell, which scrollToTile and moveCursor keep up to date.
	 */
	public int getFocusCol() {
		return firstVisibleColumn;
	}

	public int getFocusRow() {
		return firstVisibleRow;
	}

	/**
	 * While paused, key presses are ignored and the run loop stops repainting. showNotify clears
	 * the flag.
	 */
	public void hideNotify() {
		paused = true;
		
		soundPlayer.stopPlayer();
	}

	/**
	 * Derives the rotation masks from the bit count: with 3, decryptKeyB is 7, encryptKeyA is
	 * 0xE0, encryptKeyB is 31 and decryptKeyA is 0xF8. key1 and key2 are the block sizes used by
	 * reverseBlocks and must be positive.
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

	/**
	 * Loads the image chunk and the three startup images, sets the cipher parameters, shows the
	 * white screen (9502720) and schedules a task 2 seconds later; the startup chain continues in
	 * onResult at 0x910000. It then starts the sound player and loads the options.
	 */
	void init() {
		try {
			loadChunk(resourceIndex, false);

			splashImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][splashImageIndex][0], frameCoords[resourceIndex][splashImageIndex][1]);
			logoImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][logoImageIndex][0], frameCoords[resourceIndex][logoImageIndex][1]);
			arrowImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][arrowImageIndex][0], frameCoords[resourceIndex][arrowImageIndex][1]);
		} catch (Exception e) {
			// Images stay unset if the resource cannot be read
		}
		// The cipher parameters come from the constructor's counterF, counterE and counterI: block
		// sizes 5 and 3 and a 3-bit rotation.
		setShiftParams(counterF, counterE, counterI);
		screenState = 9502720;
		
		stateDelayTimer = new Timer();
		stateDelayTimer.schedule(new BlankScreenTask(this), 2000L);
		
		soundPlayer = new MidiPlayer(this);
		soundPlayer.init();
		// loadOptions returns false when no options store exists, so the constructor's defaults
		// are written the first time.
		if (!loadOptions()) saveOptions();
		applyVolume();
		Runtime runtime = Runtime.getRuntime();
		System.out.println("init:" + runtime.freeMemory());
	}

    /**
     * One step of the stage-loading chain. Each step ends with setState(next), and the next paint
     * of the loading screen calls onResult, which calls back here with that value. The step number
     * is also the progress percent.
     */
    void advanceState(int state) {
        try {
            System.gc();
            switch (state) {
                case CASE_START:
                    {
                        // Without the flag, the success message scrolls instead and the load chain
                        // is not started. The width is the screen minus both margins, for example
                        // 176 - (4 + 4) = 168. The height leaves textBottomMargin plus two font lines.
                        if (!checkFlag()) {
                            screenLayers.removeAllElements();

                            DrawableList l = new DrawableList(0, 0);
                            TextScroller scroller = new TextScroller(font,
                                    margin, margin, screenWidth - (margin + marginRight),
                                    screenHeight - textBottomMargin - font.getHeight() * 2);
                            l.addElement(scroller);
                            screenLayers.addElement(l);
                            scroller.setShadow(true, 0xc08060);
                            scroller.start(successMessage, 250, messageY, 0xffffff, 3);
                            inputCount = 0;
                            itemCount = 2;
                            screenState = 720896;
                            break;
                        }
                        screenLayers.removeAllElements();

                        // The old layer list is kept in previousScreen. The stage is built into it
                        // while a fresh list shows the loading screen, and STATE_END swaps it
                        // back.
                        previousScreen = screenLayers;
                        screenLayers = new SpriteList(screenWidth, screenHeight);
                        screenState = 393224;

                        DrawableList l = new DrawableList(0, 0);
                        screenLayers.addElement(l);
                        setState(10);
                        break;
                    }
                case 10:
                    if (attackMarkerImage == null) {
                        // frameCoords[resourceIndex][k] holds the offset and length of image k
                        // inside imageData[resourceIndex]. Images already decoded are kept, so
                        // repeating a state reuses them.
                        attackMarkerImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][7][0], frameCoords[resourceIndex][7][1]);
                    }
                    if (moveMarkerImage == null) {
                        moveMarkerImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][3][0], frameCoords[resourceIndex][3][1]);
                    }
                    setState(20);
                    break;
                case STATE_INIT1:
                    if (tileSheet == null) {
                        tileSheet = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][2][0], frameCoords[resourceIndex][2][1]);
                    }
                    if (mapTiles == null) {
                        mapTiles = new Tile[tileCount];
                        for (int i = 0; i < tileCount; i++) {
                            // Tiles are 16x16 cells, four per row: i = 5 sits at (16, 16).
                            // tileTypeFlags needs at least tileCount entries.
                            mapTiles[i] = new Tile(tileSheet, tileTypeFlags[i], i % 4 * 16, i / 4 * 16);
                        }
                    }
                    setState(30);
                    break;
                case STATE_INIT2:
                    Runtime.getRuntime();
                    if (faceSheet == null) {
                        faceSheet = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][9][0], frameCoords[resourceIndex][9][1]);
                    }
                    if (unitSheet == null) {
                        unitSheet = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][8][0], frameCoords[resourceIndex][8][1]);
                    }
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][10][0], frameCoords[resourceIndex][10][1]);
                    }
                    loadPoseTable();
                    setState(60);
                    break;
                case STATE_GFX:
                    // The four unit lists are emptied before loadMap adds the stage's units.
                    resetUnitLists();
                    setState(70);
                    break;
                case STATE_END0:
                    {
                        DrawableList l = new DrawableList(0, 0);
                        loadMap("map" + stageId);
                        board.viewport = this;

                        // The viewport covers visibleColumnCount by visibleRowCount cells. With the default
                        // width of 11 and 16-pixel cells it is 176 pixels wide.
                        mapView = new ClipPanel(
                                mapViewLeft,
                                frameCount,
                                visibleColumnCount * cellWidth,
                                visibleRowCount * bufferSize);
                        mapView.child = board;
                        l.addElement(mapView);
                        previousScreen.addElement(l);
                        setState(100);
                        break;
                    }
                case STATE_END:
                    screenLayers = previousScreen;
                    previousScreen = null;
                    loading = true;
                    infoPanelShown = true;
                    // scriptStep starts at 0, so when the opening dialogue ends the script enters
                    // step 1.
                    scriptStep = 0;

                    switch (stageId) {
                        case 1:
                            setObjective(1, null);
                            unitHitEventPending = true;
                            storyEventPending = false;
                            break;
                        case 5:
                            setObjective(2, new String[]{"国王"});
                            break;
                        case 2:
                            setObjective(2, new String[]{"悠悠"});
                            break;
                        case 3:
                            setObjective(2, new String[]{"悦儿"});
                            storyEventPending = false;
                            break;
                        case 9:
                        case 4:
                            setObjective(0, null);
                            storyEventPending = true;
                            unitHitEventPending = false;
                            break;
                        case 15:
                        case 14:
                        case 10:
                            setObjective(0, null);
                            storyEventPending = false;
                            break;
                        default:
                            setObjective(0, null);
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
            Actor unit = new Actor(unitSheet, iconSheet);
            unit.frameIndex = type;
            unit.baseType = type;
            int unitType = unit.frameIndex;
            unit.recordKey = unitType;
            int extra = 0;
            // An own-side unit other than type 5 takes its saved level, experience, attack and
            // defense from cache when its type was recorded. Otherwise both stats are level times
            // (growth + 1), so level 5 with growth 2 gives 15.
            if (side == 0 && unitType != 5) {
                // 己方单位优先取缓存的属性
                int[] stats = (int[]) cache.get(new Integer(unitType));
                if (stats != null) {
                    level = stats[0];
                    unit.experience = stats[1];
                    unit.attackPower = stats[2];
                    unit.defensePower = stats[3];
                } else {
                    unit.attackPower = level * (unitGrowth[unitStats[unit.frameIndex][0]][0] + 1);
                    unit.defensePower = level * (unitGrowth[unitStats[unit.frameIndex][0]][1] + 1);
                }
            } else {
                unit.attackPower = level * (unitGrowth[unitStats[unit.frameIndex][0]][0] + 1);
                unit.defensePower = level * (unitGrowth[unitStats[unit.frameIndex][0]][1] + 1);
            }
            // unitLevel holds the final level, whether cached or passed in.
            unit.unitLevel = level;
            unit.maxHitPoints = unitStats[unit.frameIndex][1] * (1 + level) * level / 2;
            // Move range grows with level up to 20: base 3 at level 10 gives 3 * 30 / 20 = 4, and
            // at level 20 or above it is 6.
            unit.moveRadius = unitGrowth[unitStats[unit.frameIndex][0]][2] * (20 + (level > 20 ? 20 : level)) / 20;
            unit.rangeShape = rangeShapeAtLevel(unitStats[unit.frameIndex][3], unit.unitLevel);
            unit.terrainSpeeds = terrainSpeedsByClass[unitStats[unit.frameIndex][2]];
            // Type 4 starts with rageGauge equal to maxHitPoints; every other type starts at 0.
            if (type == 4) {
                unit.rageGauge = unit.maxHitPoints;
            } else {
                unit.rageGauge = 0;
            }
            unit.setFrame(Actor.ANIM_WALK_DOWN, 2);
            // Integer percentage of maxHitPoints: 50 of 100 gives 50, and 33 of 10 truncates to 3.
            unit.health = hpPercent * unit.maxHitPoints / 100;
            // A direction of -1 leaves aiSettings unchanged.
            if (direction != -1) {
                unit.aiSettings = aiSettingsTable[direction];
            }
            // The side is stored as a flag of side * 16. Code elsewhere shifts getKind() right by
            // 4 to get back the unitLists index.
            int flag = 0;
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
                    unit.labels = defaultCommands;
                    // The unitLevel is capped at 18, so steps run from 2 to 8. Level 7 gives 2 + 7/3 =
                    // 4.
                    unit.pendingSteps = 2 + (unit.unitLevel > 18 ? 18 : unit.unitLevel) / 3;
                    break;
                case 3:
                    unit.labels = transformCommands;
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
                    unit.labels = defaultCommands;
                    break;
            }
            unit.map = board;
            // The unit is placed on the board cell last, after its stats are final.
            unit.setCell(x, 0, y, 0, 3);
        } catch (Exception e) {
        }
    }

    /**
     * handlingKey drops a key that arrives while the previous one is still being handled.
     */
    public void keyPressed(int keyCode) {
        if (handlingKey) {
            return;
        }
        handlingKey = true;
        handleKeyPress(keyCode);
        handlingKey = false;
    }

    /**
     * Dispatches one key according to screenState. Every case returns, and any exception is caught
     * at the end, so a key that reaches a bad state is dropped.
     */
    public synchronized void handleKeyPress(int kc)
    {
        try
        {
            if (paused)
            {
                return;
            }
            // the alternate soft keys act as fire and cancel
            if (kc == altFireKeyCode)
            {
                kc = fireKeyCode;
            }
            else if (kc == altCancelKeyCode)
            {
                kc = cancelKeyCode;
            }
            switch (screenState)
            {
                case 65536:
                {
                    soundPlayer.play(0, 1, 0);
                    showSubMenu(131328);
                    titleLogo = null;
                    return;
                }
                case 131328:
                {
                    // The fire key is checked by its code first, since it may not map to the FIRE
                    // game action.
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case UP:
                        {
                            moveCursorUp();
                            return;
                        }
                        case DOWN:
                        {
                            moveCursorDown();
                            return;
                        }
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // Main menu rows: 0 is a new game through the intro text, 1 continues
                            // from slot 0 or starts a fresh stage 1, 2 opens the options, 3 help,
                            // 4 the credits text, 5 the about text and 6 exits.
                            switch (inputCount)
                            {
                                case (0):
                                {
                                    showEventLabel(0, 2);
                                    return;
                                }
                                case (1):
                                {
                                    if (!this.loadRecords(0))
                                    {
                                        this.stageId = 1;
                                        this.cache = new Hashtable();
                                    }

                                    this.advanceState(0);
                                    return;
                                }
                                case (2):
                                {
                                    // resetState saves the current options so that Cancel can
                                    // restore them.
                                    this.resetState(524544);
                                    return;
                                }
                                case (3):
                                {
                                    showSubMenu(132353);
                                    inputCount = 1;
                                    return;
                                }
                                case (4):
                                {
                                    this.showEventLabel(2, 4);
                                    return;
                                }
                                case (5):
                                {
                                    String text = "内容提供：\n";
                                    text = text + "    示例游戏工作室 \n" +
                                           "示例平台代理发行 \n\n" +
                                           "客服电话： \n" +
                                           "    4000000000\n" +
                                           "联系人： \n" +
                                           "    王小明\n" +
                                           "邮件地址： \n" +
                                           "    support@publisher.example  ";

                                    // The scroller height leaves room for textBottomMargin plus two lines
                                    // of the font below the text.
                                    dialog = new TextScroller(font, margin, aboutTop, screenWidth -
                                                              (margin + marginRight), screenHeight - textBottomMargin - font.getHeight() * 2);
                                    dialog.listener = this;
                                    dialog.setShadow(true, 0xC08060);
                                    dialog.start(text, 250, messageY, 0xFFFFFF, 3);
                                    screenState = 16711680;
                                    return;
                                }
                                case (6):
                                {
                                    // Sound is released before notifyDestroyed, since under MIDP
                                    // the MIDlet must free its resources before calling it.
                                    soundPlayer.releaseAll();
                                    gameMidlet.notifyDestroyed();
                                    return;
                                }
                                default:
                                {
                                    return;
                                }
                            }
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 131584:
                {
                    if (kc == cancelKeyCode)
                    {
                        board.cursorVisible = true;
                        infoPanelShown = true;
                        screenState = returnState;
                        soundPlayer.play(0, 1, 0);
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case UP:
                        {
                            moveCursorUp();
                            return;
                        }
                        case DOWN:
                        {
                            moveCursorDown();
                            return;
                        }
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // In-game menu rows: 0 returns to the map (the default branch), 1 ends
                            // the player phase, 2 shows the objective, 3 opens the options, 4
                            // help, 5 the main menu and 6 exits.
                            switch (inputCount)
                            {
                                case (1):
                                {
                                    for (Enumeration e = unitLists[0].elements(); e.hasMoreElements(); )
                                    {
                                        Actor unit = (Actor) e.nextElement();
                                        try
                                        {
                                            unit.setFlag(Actor.FLAG_DONE, false);
                                            unit.animation.resume();
                                        }
                                        catch (Exception ex)
                                        {
                                        }
                                    }
                                    // Ending the phase clears every own unit's done flag and then
                                    // hands play to group 1 through setPhase.
                                    screenState = 393216;
                                    setPhase(16);
                                    return;
                                }
                                case (2):
                                {
                                    showMessage(objectiveText);
                                    return;
                                }
                                case (3):
                                {
                                    infoPanelShown = false;
                                    this.resetState(524800);
                                    return;
                                }
                                case (4):
                                {
                                    showSubMenu(132354);
                                    inputCount = 1;
                                    return;
                                }
                                case (5):
                                {
                                    infoPanelShown = false;
                                    showSubMenu(131328);
                                    return;
                                }
                                case (6):
                                {
                                    soundPlayer.releaseAll();
                                    gameMidlet.notifyDestroyed();
                                    return;
                                }
                                default:
                                {
                                    board.cursorVisible = true;
                                    infoPanelShown = true;
                                    screenState = returnState;
                                    return;
                                }
                            }
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 131840:
                {
                    if (kc == cancelKeyCode)
                    {
                        onCommand("取消");
                        soundPlayer.play(0, 1, 0);
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case UP:
                        {
                            moveCursorUp();
                            return;
                        }
                        case DOWN:
                        {
                            moveCursorDown();
                            return;
                        }
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // The value of inputCount must index menuItems. An index out of
                            // range throws, and the outer catch drops the key.
                            onCommand(menuItems[inputCount]);
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 131841:
                {
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case UP:
                        {
                            moveCursorUp();
                            return;
                        }
                        case DOWN:
                        {
                            moveCursorDown();
                            return;
                        }
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            if (inputCount == 0)
                            {
                                // Area effects apply only while hero.rangeShape is strictly between
                                // 20 and 30. For any other value, Fire on row 0 does nothing.
                                if (hero.rangeShape > 20 && hero.rangeShape < 30)
                                {
                                    // When chosenCommand is 1, the units vector already built is
                                    // kept. When it is 0, opposed units are gathered. Any other
                                    // value gathers units of the hero's kind.
                                    if (chosenCommand != 1)
                                    {
                                        // gather the units covered by the area shape around the centre
                                        units = new Vector();
                                        int length = attackRange.length;
                                        // The mask is square and centred on rangeCenterCol, rangeCenterRow. For
                                        // example, a length of 5 covers the columns from rangeCenterCol -
                                        // 2 to rangeCenterCol + 2.
                                        int startX = rangeCenterCol - length / 2;
                                        int startY = rangeCenterRow - length / 2;
                                        for (int row = 0; row < length; row++)
                                        {
                                            for (int col = 0; col < length; col++)
                                            {
                                                if (attackRange[row][col] > 0)
                                                {
                                                    Actor unit = getUnitAt(startX + col, startY + row);
                                                    if (chosenCommand == 0)
                                                    {
                                                        if (unit != null && unit.isOpposed(hero))
                                                        {
                                                            units.addElement(unit);
                                                        }
                                                    }
                                                    else if (unit != null && unit.getKind() == hero.getKind())
                                                    {
                                                        units.addElement(unit);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    clearAttackRange();
                                    setupStage();
                                }
                                return;
                            }
                            // Row 1 (cancel) puts the hero back on its start cell and reopens
                            // destination picking.
                            clearAttackRange();
                            board.cursorVisible = true;
                            screenState = 327936;
                            hero.relocate(cursorX, 0, cursorY, 0, 3);
                            drawMoveRange();
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 132353:
                case 132354:
                {
                    if (kc == cancelKeyCode)
                    {
                        if (screenState == 132353)
                        {
                            showSubMenu(131328);
                            inputCount = 3;
                        }
                        else
                        {
                            infoPanelShown = true;
                            showSubMenu(131584);
                            inputCount = 4;
                        }
                        soundPlayer.play(0, 1, 0);
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case UP:
                        {
                            moveCursorUp();
                            return;
                        }
                        case DOWN:
                        {
                            moveCursorDown();
                            return;
                        }
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            infoPanelShown = false;
                            String text = "";
                            switch (inputCount)
                            {
                                case (0):
                                {
                                    // Row 0 returns to the menu that opened help, with its cursor
                                    // on the help row.
                                    if (screenState == 132353)
                                    {
                                        showSubMenu(131328);
                                        inputCount = 3;
                                        return;
                                    }
                                    infoPanelShown = true;
                                    showSubMenu(131584);
                                    inputCount = 4;
                                    return;
                                }
                                case (1):
                                {
                                    text = "    本游戏讲述了一个发生在人类、魔族、外星人之间的魔幻故事。";
                                    break;
                                }
                                case (2):
                                {
                                    text = "    游戏为十五个关，完成每关胜利条件即进入下一关，失败则游戏结束返回主菜单。\n" +
                                           "    游戏中主要分敌我两方，轮流行动。每关由玩家先控制我方行动,所有角色行动完毕后轮到电脑控制敌方行动，以此类推，循环一次算一个回合。每个角色每回合只能行动一次。";
                                    break;
                                }
                                case (3):
                                {
                                    text = "确认键：\n" +
                                           "    屏幕左下方按键,或按下导航杆,或数字5键。\n\n" +
                                           "返回键或取消键：\n" +
                                           "    屏幕右下方按键。\n\n" +
                                           "方向键：\n" +
                                           "    导航杆或数字键2、8、4、6,分别控制上、下、左、右四个方向的操作。\n\n" +
                                           "缩略图切换键：\n" +
                                           "    在我方行动时按数字“1”键可开关游戏关卡的画面缩略图。\n\n" +
                                           "人物切换键：\n" +
                                           "    我军行动时，按数字“3”键或在关卡画面上任意无角色的地方按“确认”键可切换至我方下一个未行动角色。\n\n" +
                                           "主菜单：\n" +
                                           "    在游戏标题画面按下任意键即进入主菜单。\n\n" +
                                           "关卡菜单：\n" +
                                           "    我军行动时按下手机屏幕“取消”键可弹出此菜单。\n\n" +
                                           "角色菜单：\n" +
                                           "    我方行动时，将光标移至我方未行动角色上，按“确认”键即弹出控制该角色的功能菜单。";
                                    break;
                                }
                                case (4):
                                {
                                    text = "移动：\n" +
                                           "    在我军本轮未行动的角色上按“确认”键，即显示该人物在地图上的可移动范围。光标移至此范围内任意点按下“确认”键，人物便移动到该点。\n" +
                                           "    人物移动到位后自动弹出该角色功能菜单，选择相应功能，按“确认”键，便执行相应动作。\n\n" +
                                           "攻击：\n" +
                                           "    在移动后弹出的角色功能菜单中，选择“攻击”，地图上即显示可攻击范围。在此范围内，用光标选择敌人，按“确认”键，便开始攻击。有些角色有特殊能力，操作方法与此类似。\n" +
                                           "    完成一个角色的行动后，光标将自动切换至下一可行动角色，我方所有角色行动完毕后,轮换为电脑控制敌方行动。以此反复轮流行动。\n\n" +
                                           "剑士攻击:\n" +
                                           "    战斗画面上方有一排数字，应该在黄条涨满之前赶紧顺序按对应这排数字的数字键,按对一个消掉一个,时间耗完之前全部按对攻击力将加倍。\n\n" +
                                           "侠士攻击:\n" +
                                           "    战斗画面立着一个三色段的条,旁边有个三角标不停上下往返移动,条上有个表示可连续攻击次数的数值,在时间条涨到顶之前,按“确认”键尽量使连续攻击次数完全用光,三角标停顿的地方越高,攻击效果越强。\n\n" +
                                           "弓箭攻击:\n" +
                                           "    战斗画面中央有个瞄准圈,当敌方(或我方)角色从屏幕右边往左边移动时,按“确认”键就可攻击(或治疗),离中心越近攻击效果越强。\n\n" +
                                           "魔兽变身:\n" +
                                           "    战斗画面中有三个分为三段的头像不停移动,按“确认”键将中间的头像拼成想要变成的角色脸谱,魔兽就可以用所变角色的攻击模式,并且有额外攻击奖励。一个回合只有在移动前有一次变身机会。\n\n" +
                                           "国王号召:\n" +
                                           "    战斗画面中有分成两段的不完整语句,按“确认”键组合这两段成为一句完整的号召命令,将会有意想不到的效果。";
                                    break;
                                }
                                case (5):
                                {
                                    text = "地形缩略图：\n" +
                                           "    缩略图上的黄色框代表目前屏幕在地图上的位置，闪烁的块表示目前光标的位置。可以用方向键来移动光标。\n\n" +
                                           "地形：\n" +
                                           "    只有有飞行能力的角色能通过河流、房屋、树木。\n\n" +
                                           "兵种：\n" +
                                           "    游戏中有多个兵种，攻击范围、攻击力、防御力各不相同，某些还有“特殊能力”。\n\n" +
                                           "人物等级：\n" +
                                           "    斩杀敌人，将得到经验值，经验值将促使人物能力提升。\n\n" +
                                           "胜利、失败条件：\n" +
                                           "    本游戏每关胜利条件都是消灭所有敌方。大部分关的失败条件为我方角色全部死亡，但偶尔会有例外。";
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                            // The current layers are kept in previousScreen and restored when the
                            // text is closed.
                            previousScreen = screenLayers;
                            dialog = new TextScroller(font, margin, margin, screenWidth - (margin + marginRight), screenHeight - textBottomMargin - font.getHeight() * 2);
                            dialog.listener = this;
                            dialog.setShadow(true, 0xC08060);
                            dialog.start(text, 250, messageY, 0xFFFFFF, 3);
                            screenState = screenState == 132353 ? 589825 : 589826;
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 196608:
                case 393225:
                {
                    try
                    {
                        // Cancel stops the scroller, which ends the text, and Fire toggles fast
                        // scrolling.
                        if (kc == cancelKeyCode)
                        {
                            soundPlayer.play(0, 1, 0);
                            ((TextScroller) ((DrawableList) screenLayers.elementAt(0)).lastElement()).stopped = true;
                            return;
                        }
                        int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                        switch (a)
                        {
                            case FIRE:
                            {
                                soundPlayer.play(0, 1, 0);
                                TextScroller tmp = (TextScroller) ((DrawableList) screenLayers.elementAt(0)).lastElement();
                                if (tmp.fastScroll)
                                {
                                    tmp.fastScroll = false;
                                    return;
                                }
                                tmp.fastScroll = true;
                                return;
                            }
                            default:
                            {
                                return;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }
                case 327936:
                {
                    int cx = board.cursorX;
                    int cy = board.cursorY;
                    if (kc == cancelKeyCode)
                    {
                        soundPlayer.play(0, 1, 0);
                        removeMoveRange();
                        screenState = returnState;
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // Fire on the hero's own cell means staying put and opens the role
                            // menu at once.
                            if (board.cursorX == hero.col && board.cursorY == hero.row)
                            {
                                removeMoveRange();
                                showMenu();
                                return;
                            }
                            // Any other cell moves the hero only if tracePath finds a path to it;
                            // otherwise the key does nothing.
                            directions = tracePath(board.cursorX, board.cursorY);
                            if (directions != null)
                            {
                                pathStep = 0;
                                stepAlongPath();
                            }
                            return;
                        }
                        default:
                        {
                            moveCursor(kc);
                            return;
                        }
                    }
                }
                case 328448:
                {
                    int cx = board.cursorX;
                    int cy = board.cursorY;
                    if (kc == cancelKeyCode)
                    {
                        soundPlayer.play(0, 1, 0);
                        // Cancel drops the range and puts the hero back on its start cell, undoing
                        // the move.
                        clearAttackRange();
                        hero.relocate(cursorX, 0, cursorY, 0, 3);
                        screenState = returnState;
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // A target is picked unless frameIndex is 4, or frameIndex is 6 while
                            // chosenCommand is 3 or 4. Those cases go to the effect handling below.
                            if (hero.frameIndex != 4 && (hero.frameIndex != 6 || chosenCommand != 3 && chosenCommand != 4))
                            {
                                selectedUnit = findTargetAt(hero, board.cursorX, board.cursorY);
                                if (selectedUnit != null)
                                {
                                    // When rangeShape equals 2, the chosen target comes first,
                                    // followed by the opposed neighbours clockwise. For example, a
                                    // target at offset (0, 1) has index 2, so the order is that
                                    // target, then indices 3 to 7, then 0 and 1.
                                    if(hero.rangeShape == 2)
                                    {
                                        // sweep the eight neighbours, starting after the chosen target
                                        int m[][] = {{1, 0}, {1, 1}, {0, 1}, { -1, 1}, { -1, 0}, { -1, -1}, {0, -1}, {1, -1}};
                                        int off_x = board.cursorX - hero.col;
                                        int off_y = board.cursorY - hero.row;
                                        units = new Vector();
                                        units.addElement(selectedUnit);
                                            int ttt=0;
                                            // If the cursor is not one of the eight neighbours,
                                            // ttt ends at 8 and the sweep below covers all eight
                                            // neighbours from index 0.
                                            for(ttt=0; ttt<8; ttt++){
                                            if(off_x == m[ttt][0] && off_y == m[ttt][1])
                                                break;
                                            }
                                            for(int t=ttt+1; t<8; t++){
                                            Actor item = getUnitAt(hero.col + m[t][0], hero.row + m[t][1]);
                                             if (item != null && item.isOpposed(hero)){
                                                    units.addElement(item);
                                             }
                                            }
                                            for(int t=0; t<ttt; t++){
                                            Actor item = getUnitAt(hero.col + m[t][0], hero.row + m[t][1]);
                                             if (item != null && item.isOpposed(hero)){
                                                    units.addElement(item);
                                             }
                                            }
                                    }else if(hero.rangeShape > 10 && hero.rangeShape < 20)
                                    {
                                        // pierce along the line towards the target
                                        int mx = hero.col;
                                        int my = hero.row;
                                        int xStart = selectedUnit.col - mx;
                                        int yStart = selectedUnit.row - my;
                                        // Each axis steps by its sign, so the line runs straight
                                        // or diagonally away from the hero. A target that is
                                        // neither straight nor diagonal still gives a 45-degree or
                                        // straight step.
                                        int plusX =  xStart == 0?0:(xStart > 0 ? 1 : -1);
                                        int plusY = yStart == 0?0:(yStart > 0 ? 1 : -1);
                                        // The line is rangeShape - 10 tiles long. For example, 13
                                        // gives 3 tiles. Every Actor on those tiles is added
                                        // whatever its side.
                                        int plus = hero.rangeShape - 10;
                                        for(int t=0; t<plus; t++){
                                            mx += plusX;
                                            my += plusY;
                                             Actor item = getUnitAt(mx, my);
                                             if (item != null){
                                                 if(units == null)
                                                    units = new Vector();
                                                 units.addElement(item);
                                             }
                                        }
                                     }
                                     clearAttackRange();
                                     setupStage();
                                     return;
                                }
                                clearAttackRange();
                                showMenu();
                                return;
                            }
                            // chosenCommand 1 (heal) needs an own-kind unit inside the mask under
                            // the cursor, and goes to the confirm menu with that single unit.
                            if (chosenCommand == 1)
                            {
                                int ofsX = cx - rangeCenterCol;
                                int ofsY = cy - rangeCenterRow;
                                try
                                {
                                    int half = attackRange.length / 2;
                                    if (attackRange[half + ofsY][half + ofsX] > 0)
                                    {
                                        Vector v = board.items[cy][cx];
                                        if (v != null)
                                        {
                                            int n = v.size();
                                            for (int i = 0; i < n; i++)
                                            {
                                                Object o = v.elementAt(i);
                                                if (o instanceof Actor)
                                                {
                                                    Actor r = (Actor) o;
                                                    if (hero.getKind() == r.getKind())
                                                    {
                                                        units = new Vector();
                                                        units.addElement(r);
                                                        showConfirm();
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                                clearAttackRange();
                                showMenu();
                                return;
                            }
                            // The remaining area commands go straight to confirm, where the units
                            // are gathered.
                            showConfirm();
                            return;
                        }
                        default:
                        {
                            moveCursor(kc);
                            return;
                        }
                    }
                }
                case 393227:
                {
                    try
                    {
                        if (kc == cancelKeyCode)
                        {
                            soundPlayer.play(0, 1, 0);
                            ((TextScroller) messageLayer.lastElement()).stopped = true;
                            return;
                        }
                        int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                        switch (a)
                        {
                            case FIRE:
                            {
                                soundPlayer.play(0, 1, 0);
                                // The same toggle as the message states, but the scroller is the
                                // last element of messageLayer.
                                TextScroller tmp = (TextScroller) messageLayer.lastElement();
                                if (tmp.fastScroll)
                                {
                                    tmp.fastScroll = false;
                                    return;
                                }
                                tmp.fastScroll = true;
                                return;
                            }
                            default:
                            {
                                return;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }
                case 589825:
                case 589826:
                case 16711680:
                {
                    try
                    {
                        if (kc == cancelKeyCode)
                        {
                            soundPlayer.play(0, 1, 0);
                            if (screenState == 16711680)
                            {
                                dialog = null;
                                showSubMenu(131328);
                                return;
                            }
                            // When returning to the in-game help submenu, infoPanelShown is set again,
                            // as it is when that submenu is left.
                            if (screenState == 589826)
                                infoPanelShown = true;
                            screenLayers = previousScreen;
                            screenState = screenState == 589825 ? 132353 : 132354;
                            previousScreen = null;
                            return;
                        }
                        int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                        switch (a)
                        {
                            case UP:
                            {
                                if (dialog.hasPageBefore())
                                    dialog.previousPage();
                                return;
                            }
                            case DOWN:
                            {
                                if (dialog.hasPageAfter())
                                    dialog.nextPage();
                                return;
                            }
                            case FIRE:
                            {
                                dialog.fastScroll = !dialog.fastScroll;
                                return;
                            }
                            default:
                            {
                                return;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }
                case 655617:
                {
                    // digit keys must follow the shown sequence
                    if (kc > 48 && kc < 58 && digitsEntered < digitCount)
                    {
                        // The key code is compared with the character itself, so keys 1 to 9 match
                        // their digits. 0 never matches, and buildPattern never produces it.
                        if (kc == digitText.charAt(digitsEntered))
                        {
                            soundPlayer.play(0, 1, 0);
                            digitsEntered++;
                            // With a digitCount of 4 and a digitText of "3719", the keys 3, 7, 1
                            // and 9 must be pressed in that order. The digitText string must have
                            // at least digitCount characters.
                            if (digitsEntered == digitCount)
                            {
                                strongHitEarned = 1;
                                screenState = 655618;
                                setSlot(1, "pos.attack.1", - 1, hero.frameIndex, leftFighterPosition);
                                return;
                            }
                        }
                    }
                    return;
                }
                case 655875:
                case 655876:
                case 655877:
                {
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // The firePressUsed flag lets only the first Fire count, until it is
                            // cleared outside this method.
                            if (!firePressUsed)
                            {
                                firePressUsed = true;
                                int point;
                                // Fire during the centre hold (655876) scores 150 and counts as a
                                // strong hit.
                                if (screenState == 655876)
                                {
                                    point = 150;
                                    strongHit = true;
                                }
                                else
                                {
                                    int dist = Math.abs(positions[1][0] - targetX);
                                    // The score is 100 minus the distance between positions[1][0]
                                    // and targetX, floored at 0. For example, a distance of 30
                                    // scores 70, and a distance of 120 scores 0.
                                    point = 100 - (dist > 100 ? 100 : dist);
                                    strongHit = false;
                                }
                                // The slide state is saved so that 655878 can resume it after the
                                // pause.
                                nextState = screenState;
                                screenState = 655878;
                                pauseElapsedMs = 0;
                                resolveAttack(hero, (Actor) units.elementAt(selectedIndex), point);
                            }
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 656129:
                {
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            if (!firePressUsed && gaugeHitCount > 0)
                            {
                                screenState = 656130;
                                pauseElapsedMs = 0;
                                firePressUsed = true;
                                // Presses fill gaugeStopHeights from index 0 upward. For example, with
                                // pendingSteps at 3, gaugeHitCount counts down 3, 2, 1 and fills
                                // slots 0, 1 and 2.
                                gaugeStopHeights[hero.pendingSteps - gaugeHitCount] = sweepHeight;
                                gaugeHitCount--;
                            }
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 656385:
                {
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // Stopping sets the reel to a half-face offset of 22, and the result
                            // is judged in 656386.
                            screenState = 656386;
                            pauseElapsedMs = 0;
                            reelOffset = 22;
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 656641:
                {
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            screenState = 656642;
                            animCounter = 0;
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 720896:
                {
                    if (kc == cancelKeyCode)
                    {
                        showSubMenu(131328);
                        inputCount = 1;
                        soundPlayer.play(0, 1, 0);
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case UP:
                        {
                            moveCursorUp();
                            return;
                        }
                        case DOWN:
                        {
                            moveCursorDown();
                            return;
                        }
                        case FIRE:
                        {
                            try
                            {
                                // Full-screen mode is left before sending and restored on both
                                // outcomes.
                                screenState = 721152;
                                setFullScreenMode(false);
                                MessageConnection mc = (MessageConnection) Connector.open("sms://12345678");
                                TextMessage msg = (TextMessage) mc.newMessage("text");
                                msg.setPayloadText("SMS_CODE_PLACEHOLDER");
                                mc.send(msg);
                                mc.close();
                                setFullScreenMode(true);
                                // A negated stageId makes checkFlag mark this stage and the next
                                // one as unlocked and save the options, and then the stage loads.
                                stageId = -stageId;
                                checkFlag();
                                this.advanceState(0);
                                return;
                            }

                            catch (Exception e)
                            {
                                // Any failure while sending shows failMessage with retry and
                                // cancel (786688).
                                setFullScreenMode(true);
                                screenLayers.removeAllElements();
                                DrawableList cm1 = new DrawableList(0, 0);
                                TextScroller dialog = new TextScroller(font, margin, margin, screenWidth - (margin + marginRight), screenHeight - textBottomMargin - font.getHeight() * 2);
                                cm1.addElement(dialog);
                                screenLayers.addElement(cm1);
                                dialog.setShadow(true, 0xC08060);
                                dialog.start(failMessage, 250, messageY, 0xFFFFFF, 3);
                                screenState = 786688;
                                return;
                            }
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                case 786688:
                {
                    // Cancel here quits the game after releasing sound.
                    if (kc == cancelKeyCode)
                    {
                        soundPlayer.releaseAll();
                        gameMidlet.notifyDestroyed();
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            screenLayers.removeAllElements();
                            DrawableList cm1 = new DrawableList(0, 0);
                            TextScroller dialog1 = new TextScroller(font, margin, margin, screenWidth - (margin + marginRight), screenHeight - textBottomMargin - font.getHeight() * 2);
                            cm1.addElement(dialog1);
                            screenLayers.addElement(cm1);
                            dialog1.setShadow(true, 0xC08060);
                            dialog1.start(successMessage, 250, messageY, 0xFFFFFF, 3);
                            inputCount = 0;
                            itemCount = 2;
                            screenState = 720896;
                            return;
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
                default:
                {
                    // these states carry extra sub-state bits in 0xff00
                    switch (screenState & ~0xff00)
                    {
                        case 393216:
                        {
                            int cx = board.cursorX;
                            int cy = board.cursorY;
                            // The debug key '2' wins the stage at once.
                            if (debugKeysEnabled && kc == '2')
                            {
                                soundPlayer.play(0, 1, 0);
                                startTimer(393222);
                                return;
                            }
                            if (debugKeysEnabled && kc == '0')
                            {
                                soundPlayer.play(0, 1, 0);
                                // Key '0' lowers stageId by 2 and then makes the same
                                // startTimer(393222) call as key '2'. Both keys work only while
                                // debugKeysEnabled is set.
                                stageId -= 2;
                                startTimer(393222);
                                return;
                            }
                            // Key '3' jumps to the next unmoved own unit.
                            if (kc == '3')
                            {
                                selectNode(0, hero);
                                return;
                            }
                            if (kc == cancelKeyCode)
                            {
                                board.cursorVisible = false;
                                // The full state, 0xff00 bits included, is stored in returnState.
                                // Leaving the in-game menu through Cancel or its default entry
                                // restores exactly this state.
                                returnState = screenState;
                                showSubMenu(131584);
                                return;
                            }
                            if (kc == '1')
                            {
                                soundPlayer.play(0, 1, 0);
                                // Adding value 4 switches the map to the minimap (393220) and
                                // hides the info panel.
                                screenState |= 4;
                                infoPanelShown = false;
                                return;
                            }
                            int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                            switch (a)
                            {
                                case FIRE:
                                {
                                    soundPlayer.play(0, 1, 0);
                                    // gen stays 1 unless an own, unmoved unit was found, and in
                                    // that case Fire on an empty cell selects the next unit.
                                    int gen = 1;
                                    Vector v = board.items[board.cursorY][board.cursorX];
                                    if (v != null)
                                    {
                                        int n = v.size();
                                        for (int i = 0; i < n; i++)
                                        {
                                            Object o = v.elementAt(i);
                                            if (o instanceof Actor)
                                            {
                                                hero = (Actor) o;
                                                if (hero.getKind() == 0 && (hero.flags & Actor.FLAG_DONE) != Actor.FLAG_DONE)
                                                {
                                                    screenState = 327936;
                                                    computeMoveRange(hero);
                                                    gen = 0;
                                                    break;
                                                }
                                                // Fire on any other unit, or on an own unit already
                                                // done, does nothing.
                                                return;
                                            }
                                        }
                                    }
                                    if (gen != 0)
                                    {
                                        selectNode(0, hero);
                                    }
                                    return;
                                }
                                default:
                                {
                                    moveCursor(kc);
                                    return;
                                }
                            }
                        }
                        case 393220:
                        {
                            // While bit 4 is set, only '1', Cancel or Fire leave the state. Every
                            // other key goes on to moveCursor.
                            if (kc != '1' && kc != cancelKeyCode && kc != fireKeyCode)
                            {
                                moveCursor(kc);
                                return;
                            }
                            soundPlayer.play(0, 1, 0);
                            // Clearing bit 4 drops back to the 393216 case with the 0xff00 bits
                            // kept. The infoPanelShown flag is set here and cleared on entry.
                            screenState &= ~4;
                            infoPanelShown = true;
                            return;
                        }
                        case 524288:
                        {
                            if (kc == cancelKeyCode)
                            {
                                // Cancel throws away the changes by restoring the values saved on
                                // entry. The music is then started or stopped so that it matches
                                // the restored bit 2 of optionBits.
                                musicVolume = savedOptionMode;
                                effects = savedOptionSpeed;
                                optionBits = savedOptionFlags;
                                soundPlayer.play(0, 1, 0);
                                applyVolume();
                                if ((optionBits & 2) != 0 && soundPlayer.currentPlayer == null)
                                {
                                    soundPlayer.play(0, 1, 1);
                                }
                                if ((optionBits & 2) == 0 && soundPlayer.currentPlayer != null)
                                {
                                    soundPlayer.stopPlayer();
                                }
                                inputCount = screenState == 524544 ? 2 : 3;
                                showSubMenu(screenState == 524544 ? 131328 : 131584);
                                return;
                            }
                            int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                            switch (a)
                            {
                                case UP:
                                {
                                    moveCursorUp();
                                    return;
                                }
                                case Canvas.LEFT:
                                case Canvas.RIGHT:
                                {
                                    // Left and right change the option in the current row: row 0
                                    // toggles music and row 1 changes the volume.
                                    soundPlayer.play(1, 1, 0);
                                    switch (inputCount)
                                    {
                                        case (0):
                                        {
                                            // toggle sound
                                            if ((optionBits & 2) == 0)
                                            {
                                                // Turning sound on only raises trackPending, and
                                                // nothing is played from here. Turning it off stops
                                                // playback at once.
                                                optionBits |= 2;
                                                trackPending = true;
                                                return;
                                            }
                                            optionBits &= ~2;
                                            soundPlayer.stopPlayer();
                                            return;
                                        }
                                        case (1):
                                        {
                                            if (a == Canvas.LEFT)
                                            {
                                                // The volume moves by 5 within 0 to 100.
                                                if (musicVolume > 0)
                                                {
                                                    musicVolume -= 5;
                                                }
                                            }
                                            else if (musicVolume < 100)
                                            {
                                                musicVolume += 5;
                                            }
                                            applyVolume();
                                            return;
                                        }
                                        default:
                                        {
                                            return;
                                        }
                                    }
                                }
                                case DOWN:
                                {
                                    moveCursorDown();
                                    return;
                                }
                                case FIRE:
                                {
                                    // Fire keeps the new values by calling saveOptions, then
                                    // returns to the same menu row that Cancel would.
                                    saveOptions();
                                    inputCount = screenState == 524544 ? 2 : 3;
                                    showSubMenu(screenState == 524544 ? 131328 : 131584);
                                    return;
                                }
                                default:
                                {
                                    return;
                                }
                            }
                        }
                        default:
                        {
                            return;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            return;
        }
    }

	/**
	 * Reads resourcePath/<name>.map: width and height bytes, one signed byte per tile row by row,
	 * then an optional unit count with five bytes per unit (type, x, y, level, AI row). Failures
	 * are swallowed, so a missing file leaves the new board without a size.
	 */
	void loadMap(String levelName) {
		try {
			board = new MapView();
			board.tiles = mapTiles;
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath + "/" + levelName + ".map"));
			board.setCellSize(cellWidth, bufferSize);
			int w = in.readUnsignedByte();
			int h = in.readUnsignedByte();
			board.setSize(w, h);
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
					// The AI byte is signed, so -1 keeps the unit's default aiSettings.
					byte faction = in.readByte();
					int group;
					if (type <= 7) {
						// Types 0 to 7 join the player in group 0, except type 7, and type 5 in
						// stage 5, which join group 1. Higher types are enemies in group 2.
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

	/**
	 * Reads the options record written by saveOptions: three ints, the unlock bits and a long, in
	 * that order. A missing store or a short record returns false, and fields read before the
	 * failure keep their new values.
	 */
	boolean loadOptions() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ygxyz.Options", false);
			byte[] record = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bin = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bin);
			optionBits = in.readInt();
			musicVolume = in.readInt();
			effects = in.readInt();
			flags2 = in.readInt();
			lastTime = in.readLong();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads save slot saveSlot: progress, stage, a count, and per unit a key with four ints into
	 * cache. cache is emptied first, so a failed load leaves it empty, and false makes the caller
	 * start at stage 1.
	 */
	boolean loadRecords(int saveSlot) {
		cache = new Hashtable();
		try {
			RecordStore rs = RecordStore.openRecordStore((new StringBuffer()).append("ygxyz").append(saveSlot).toString(), false);
			byte[] record = rs.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bin);
			campaignProgress = in.readInt();
			stageId = in.readInt();
			int numRecords = in.readInt();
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

	/**
	 * Loads resource chunk resourcePath/<chunk>: an int length, 4 skipped bytes, a short image
	 * count, an int offset and short length per image, then the image bytes. The offsets index
	 * into imageData[chunk], which is how Image.createImage cuts out each image.
	 */
	void loadChunk(int chunk, boolean force) {
		try {
			if (imageData == null) {
				imageData = new byte[chunkCount][];
				frameCoords = new int[chunkCount][][];
			}
			InputStream is = getClass().getResourceAsStream((new StringBuffer()).append(resourcePath).append("/").append(chunk).toString());
			DataInputStream in = new DataInputStream(is);
			int size = in.readInt() - 4;
			in.skip(4L);
			short numFrames = in.readShort();
			frameCoords[chunk] = new int[numFrames][2];
			for (int i = 0; i < numFrames; i++) {
				frameCoords[chunk][i][0] = in.readInt();
				frameCoords[chunk][i][1] = in.readShort();
			}
			imageData[chunk] = new byte[size];
			in.readFully(imageData[chunk]);
			is.close();
		} catch (Exception ex) {
		}
	}

	// moves the cursor, scrolling the view when it reaches an edge
	void moveCursor(int code) {
		soundPlayer.play(1, 1, 0);
		switch (getGameAction(code)) {
			case Canvas.UP:
				// At the top row of the view, the view scrolls instead and the cursor keeps its
				// board cell.
				if (board.cursorY > firstVisibleRow) {
					focusTile(board.cursorX, board.cursorY - 1);
				} else {
					if (firstVisibleRow > 0) {
						firstVisibleRow--;
					}
				}
				break;
			case Canvas.LEFT:
				if (board.cursorX > firstVisibleColumn) {
					focusTile(board.cursorX - 1, board.cursorY);
				} else {
					if (firstVisibleColumn > 0) {
						firstVisibleColumn--;
					}
				}
				break;
			case Canvas.RIGHT:
				// The cursor moves freely inside a window visibleColumnCount cells wide; at its edge the
				// window scrolls instead. With 20 columns and a width of 11, firstVisibleColumn stops at 9.
				if (board.cursorX < firstVisibleColumn + visibleColumnCount - 1) {
					focusTile(board.cursorX + 1, board.cursorY);
				} else {
					if (firstVisibleColumn < board.cols - visibleColumnCount) {
						firstVisibleColumn++;
					}
				}
				break;
			case Canvas.DOWN:
				if (board.cursorY < firstVisibleRow + visibleRowCount - 1) {
					focusTile(board.cursorX, board.cursorY + 1);
				} else {
					if (firstVisibleRow < board.rows - visibleRowCount) {
						firstVisibleRow++;
					}
				}
				break;
		}
	}

	/**
	 * Starts the move for directions[pathStep]. On the first step it enters the walking state
	 * 328192 and makes this canvas the hero's listener, so step callbacks arrive in onResult,
	 * whose 0x50200 case advances pathStep.
	 */
	void stepAlongPath() {
		soundPlayer.play(1, 1, 0);
		if (pathStep == 0) {
			screenState = 328192;
			hero.listener = this;
			hero.setAnimator(new Animation(2, 100 + 300 * progress / 10));
		}
		if (directions[pathStep][0] == 1) {
			// A step moves baseSpeed tenths of a cell per call: 5 * 16 / 10 = 8 px.
			hero.startMove(Actor.MOVE_RIGHT, baseSpeed * cellWidth / 10);
		} else {
			if (directions[pathStep][0] == -1) {
				hero.startMove(Actor.MOVE_LEFT, baseSpeed * cellWidth / 10);
			}
		}
		if (directions[pathStep][1] == 1) {
			hero.startMove(Actor.MOVE_DOWN, baseSpeed * bufferSize / 10);
		} else {
			if (directions[pathStep][1] == -1) {
				hero.startMove(Actor.MOVE_UP, baseSpeed * bufferSize / 10);
			}
		}
	}

	// returns the first unit after currentUnit without flag 4, wrapping to the first such unit
	public Actor findNextNode(int group, Actor currentUnit) {
		boolean found = false;
		Actor firstUnmovedUnit = null;
		// group is the flag value 0, 16, 32 or 48, shifted down to the list index. A null
		// currentUnit returns the first unmoved unit.
		for (Enumeration e = unitLists[group >> 4].elements(); e.hasMoreElements();) {
			Actor a = (Actor) e.nextElement();
			if ((a.flags & Actor.FLAG_DONE) != Actor.FLAG_DONE) {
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

	/**
	 * Group 0 gives the player the cursor (action 0). Other groups queue action 2, so updateState
	 * moves the computer unit. The objective message is shown once, on the first own selection
	 * after loading.
	 */
	void selectNode(int group, Actor current) {
		hero = findNextNode(group, current);
		if (hero != null) {
			board.cursorVisible = true;
			int col = hero.col;
			int row = hero.row;
			if (group == 0) {
				scrollToTile(col, row, 0);
				if (loading) {
					showMessage(objectiveText);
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
					a.setFlag(Actor.FLAG_DONE, false);
					a.animation.resume();
				} catch (Exception ex) {
				}
			}
			// After group 3, play returns to group 0.
			int newGroup = group2 == 3 ? 0 : group2 + 1;
			setPhase(newGroup << 4);
		}
	}

	/**
	 * 根据当前屏幕状态处理回调结果
	 */
	public synchronized void onResult(int value, Object data) {
		switch (screenState) {
		case 0x30000:
			// The event text that just ended decides what follows: the intro starts stage 1, the
			// ending text rolls the credits, and the credits return to the main menu.
			switch (eventIndex) {
			case 0:
				stageId = 1;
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
			// One walking step has finished. After the last step, an own unit opens its role menu,
			// and a computer unit attacks its target or ends its turn.
			pathStep++;
			if (pathStep >= directions.length) {
				hero.listener = null;
				removeMoveRange();
				hero.setAnimator(new Animation(2, 500 + 1500 * progress / 10));
				if (hero.getKind() == 0) {
					showMenu();
				} else if (selectedUnit != null) {
					scrollToTile(selectedUnit.col, selectedUnit.row, 1);
				} else {
					endTurn();
				}
			} else {
				stepAlongPath();
			}
			break;
		case 0x50800:
			// One falling unit has finished. When the count reaches 0, processTurn removes the
			// dead and checks the stage.
			fallingUnits--;
			board.removeItem(data, ((Actor) data).col, ((Actor) data).row);
			if (fallingUnits <= 0) {
				processTurn(true);
			}
			break;
		// 0x60005 (defeat) returns to the main menu.
		case 0x60005:
			stateDelayTimer.cancel();
			stateDelayTimer = null;
			showSubMenu(0X20100);
			break;
		// 0x60006 (victory) records every own unit except recordKey 5, then saves slot 0 and loads
		// the next stage, or plays the ending after the last stage.
		case 0x60006:
			stateDelayTimer.cancel();
			stateDelayTimer = null;
			Enumeration enumeration = unitLists[0].elements();

			while (enumeration.hasMoreElements()) {
				Actor unit = (Actor) enumeration.nextElement();
				// Units whose recordKey is 5 are not written back through saveUnitStats.
				if (unit.recordKey != 5) {
					saveUnitStats(unit.recordKey, unit.unitLevel, unit.experience,
							unit.attackPower, unit.defensePower);
				}
			}

			++stageId;
			if (stageId <= stageCount) {
				saveGame(0);
				advanceState(0);
			} else {
				showEventLabel(1, 2);
			}
			break;
		// 0x60007 starts a computer unit's battle once its range has been shown.
		case 0x60007:
			stateDelayTimer.cancel();
			stateDelayTimer = null;
			clearAttackRange();
			setupStage();
			break;
		// 0x60008 is the loading screen, where paint passes the pending loading step as value.
		case 0x60008:
			advanceState(value);
			break;
		case 0x60009:// 推进剧情脚本
			// The step counter is incremented before the switch, so case labels are the step being
			// entered. Steps from 21 and 51 form separate sequences that start only when scriptStep
			// sits just below them.
			scriptStep++;
			switch (stageId) {
			case 1:
				switch (scriptStep) {
				case 1:
					moveTo(1, 10, 5, false);
					break;
				case 2:
					removeLastTwo();
					// Scripts hand back to the map with the stage id in bits 8 to 15 and start a
					// phase: 32 gives group 2 and 0 the player.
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
				switch (scriptStep) {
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
				switch (scriptStep) {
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
				switch (scriptStep) {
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
					if (spawnRowIndex < spawnTable[0].length) {
						addUnit(0, spawnTable[0][spawnRowIndex][0],
								spawnTable[0][spawnRowIndex][2],
								spawnTable[0][spawnRowIndex][3], 2,
								spawnTable[0][spawnRowIndex][1], 100, -1, board);
						// Setting scriptStep to 20 makes the next callback land on step 21 again, so
						// one spawn table row is placed per callback until spawnRowIndex reaches
						// the end of spawnTable[0]. This loop does not reset spawnRowIndex, so it
						// resumes from its current value.
						scriptStep = 20;
						moveTo(41, spawnTable[0][spawnRowIndex][2],
								spawnTable[0][spawnRowIndex][3], false);
						spawnRowIndex++;
					} else {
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
				switch (scriptStep) {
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
				switch (scriptStep) {
				case 1:
					removeLastTwo();
					screenState = 0x60000 | stageId << 8;
					setPhase(0);
					break;
				}
				break;
			case 7:
				switch (scriptStep) {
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
				switch (scriptStep) {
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
				switch (scriptStep) {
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
				switch (scriptStep) {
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
				switch (scriptStep) {
				case 1:
					moveTo(78, 10, 0, false);
					break;
				case 2: {
					// The flag is set and the named unit is stopped by zeroing its health. A
					// missing unit is skipped.
					storyEventPending = true;
					Actor unit = findUnitByName("山鬼", 2, -1);
					if (unit != null) {
						unit.health = 0;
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
				switch (scriptStep) {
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
					storyEventPending = true;
					Actor unit = findUnitByName("山鬼", 2, -1);
					if (unit != null) {
						unit.health = 0;
					}
					Actor other = findUnitByName("罗刹", 2, -1);
					if (other != null) {
						other.health = 0;
					}
					moveTo(101, 29, 19, false);
					// spawnRowIndex is reset here, so step 21 places spawnTable[1] from its first
					// row.
					spawnRowIndex = 0;
					break;
				}
				case 21:
					if (spawnRowIndex < spawnTable[1].length) {
						addUnit(0, spawnTable[1][spawnRowIndex][0],
								spawnTable[1][spawnRowIndex][2],
								spawnTable[1][spawnRowIndex][3], 2,
								spawnTable[1][spawnRowIndex][1], 100, 5, board);
						scriptStep = 20;
						moveTo(102, spawnTable[1][spawnRowIndex][2],
								spawnTable[1][spawnRowIndex][3], false);
						spawnRowIndex++;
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
				switch (scriptStep) {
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
				switch (scriptStep) {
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
				switch (scriptStep) {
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
			// returnState.
			messageLayer = null;
			infoPanelShown = true;
			board.cursorVisible = true;
			screenState = returnState;
			break;
		case 0xB0000:
		case 0xC0000:// 判断继续游戏还是Load
			overlay = null;
			if (data == null) {
				screenLayers.removeAllElements();
				DrawableList list = new DrawableList(0, 0);
				// The width leaves both side margins. The height leaves textBottomMargin and two lines of
				// the font.
				TextScroller scroller = new TextScroller(font, margin, margin,
						screenWidth - (margin + marginRight), screenHeight
								- textBottomMargin - font.getHeight() * 2);
				list.addElement(scroller);
				screenLayers.addElement(list);
				scroller.setShadow(true, 12615776);
				scroller.start(failMessage, 250, messageY, 16777215, 3);
				screenState = 0xC0100;
			} else {
				// The reply is text whose first line is a number, which is stored as lastTime. The
				// stage is then unlocked in the same way as after a sent message.
				String text = new String((byte[]) data);
				lastTime = Long.parseLong(text.substring(0,
						text.indexOf('\n')));
				stageId = -stageId;
				checkFlag();
				advanceState(0);
			}
			break;
		case 0x910000:
			screenState = 0x920000;
			// Each step of the startup chain schedules the next one on stateDelayTimer.
			stateDelayTimer.schedule(new SplashScreenTask(this), 2000L);
			break;
		case 0x920000:
			screenState = 0x930000;
			stateDelayTimer.cancel();
			stateDelayTimer = new Timer();
			stateDelayTimer.schedule(new LogoScreenTask(this), 1000L);
			break;
		case 0x930000:// 换图
			splashImage = null;
			logoImage = null;
			stateDelayTimer.cancel();
			stateDelayTimer = null;
			try {
				// Images 0, 1 and 6 of the chunk: the icon sheet used by the backdrop and the
				// pointers, the title logo, and the panel corners.
				iconSheet = Image.createImage(imageData[resourceIndex],
						frameCoords[resourceIndex][0][0],
						frameCoords[resourceIndex][0][1]);
				titleLogo = Image.createImage(imageData[resourceIndex],
						frameCoords[resourceIndex][1][0],
						frameCoords[resourceIndex][1][1]);
				panelCorners = Image.createImage(imageData[resourceIndex],
						frameCoords[resourceIndex][6][0],
						frameCoords[resourceIndex][6][1]);
			} catch (Exception ex) {
			}

			soundPlayer.play(2, 1, 1);
			screenState = 0x10000;
			break;
		}
	}

    /** 绘制方法 */
    public synchronized void paint(Graphics g) {
        drawing = true;
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
            g.setClip(0, 0, screenWidth + 1, screenHeight + 1);
            g.setFont(font);
            // 根据界面状态调用不同的绘制方法
            switch (screenState) {
                case 65536:   // 初始界面
                    // 背景动画
                    drawBackdrop(g);
                    g.drawImage(titleLogo, (screenWidth - 109) / 2, titleLogoY, Graphics.LEFT | Graphics.TOP);
                    // 闪烁文字
                    String msg = "请按任意键开始";
                    // The prompt fades between black and white. The grey level moves by fadeStep,
                    // 15, each frame and turns around at 0 and 255.
                    g.setColor(fadeLevel * 256 * 256 + fadeLevel * 256 + fadeLevel);
                    fadeLevel += fadeStep;
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        fadeStep = - fadeStep;
                    } else if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        fadeStep = - fadeStep;
                    }
                    g.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, titlePromptY, Graphics.LEFT | Graphics.TOP);
                    // 版权信息
                    g.setColor(0xffffff);
                    String cp = "星河工作室 © 2003-2008";
                    g.drawString(cp, (screenWidth - font.stringWidth(cp)) / 2, copyrightY, Graphics.LEFT | Graphics.TOP);
                    break;
                case 131328:
                case 132353:
                    drawBackdrop(g);
                    drawMenuItems(g);
                    break;
                case 196608:
                    drawBackdrop(g);
                    screenLayers.paint(g);
                    break;
                case 393224:   // 载入界面
                    drawBackdrop(g);
                    g.setColor(0xfda43a);
                    int i = font.stringWidth(chapterTitles[(flags2 & 1 << (stageId - 1)) == 0 ? -1 : stageId][0]);
                    g.drawString(chapterTitles[(flags2 & 1 << (stageId - 1)) == 0 ? -1 : stageId][0], (screenWidth - i) / 2, chapterNumberY, Graphics.LEFT | Graphics.TOP);
                    i = font.stringWidth(chapterTitles[(flags2 & 1 << (stageId - 1)) == 0 ? -1 : stageId][1]);
                    g.drawString(chapterTitles[(flags2 & 1 << (stageId - 1)) == 0 ? -1 : stageId][1], (screenWidth - i) / 2, chapterNameY, Graphics.LEFT | Graphics.TOP);
                    g.drawString("请稍候......", loadingTextX, loadingTextY, Graphics.LEFT | Graphics.TOP);
                    g.drawRect(loadingTextX, loadingTextY + font.getHeight() + 4, progressBarWidth, progressBarHeight);
                    // nextState is also the percent: at step 60 the fill is 60 * 100 / 100 = 60 px
                    // of the 102 px bar.
                    int p = nextState * (progressBarWidth - 2) / 100;
                    if (p > 0) { // 填充进度条
                        g.setColor(255);
                        g.fillRect(loadingTextX + 1, loadingTextY + font.getHeight() + 5, p, progressBarHeight - 1);
                    }
                    // loadStarted lets the pending step run exactly once, and setState clears it
                    // for the next step.
                    if (!loadStarted) {
                        loadStarted = true;
                        onResult(nextState, null);
                    }
                    break;
                case 524544:   // 设置界面
                case 524800:
                    drawBackdrop(g);
                    for (i = 0; i < 2; i++) { // 选项列表
                        g.setColor(inputCount == i ? 0x00ff00 : 0xffffff);
                        g.drawString(optionLabels[i], labelX, i * optionSpacing + optionTop, Graphics.LEFT | Graphics.TOP);
                    }
                    // 单选按钮
                    g.setColor(inputCount == 0 ? 0x00ff00 : 0xffffff);
                    // The filled dot sits on "开" when bit 2 of optionBits is set, otherwise on
                    // "关".
                    g.fillArc((optionBits & 2) != 0 ? openX : closeX, optionTop + (font.getHeight() - 9) / 2, 9, 9, 0, 360);
                    g.drawArc(openX, optionTop + (font.getHeight() - 9) / 2, 9, 9, 0, 360);
                    g.drawString("开", openX + 14, optionTop, Graphics.LEFT | Graphics.TOP);
                    g.drawArc(closeX, optionTop + (font.getHeight() - 9) / 2, 9, 9, 0, 360);
                    g.drawString("关", closeX + 14, optionTop, Graphics.LEFT | Graphics.TOP);
                    // The filled part of the slider is musicVolume percent of volumeSliderWidth.
                    p = musicVolume * volumeSliderWidth / 100;
                    if (p > 0) {
                        g.setColor(255);
                        g.fillRect(openX, optionTop + optionSpacing + (font.getHeight() - volumeSliderHeight) / 2, p, volumeSliderHeight);
                    }
                    g.setColor(0xfda43a);
                    g.drawRect(openX, optionTop + optionSpacing + (font.getHeight() - volumeSliderHeight) / 2, volumeSliderWidth, volumeSliderHeight);
                    g.drawString("确定", 10, screenHeight - font.getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                    g.drawString("取消", screenWidth - font.stringWidth("取消") - 10, screenHeight - font.getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                    if (optionsBlinkToggle) {
                        optionsBlinkToggle = false;
                    } else {
                        optionsBlinkToggle = true;
                    }
                    break;
                case 720896:
                    // 调整绘制区域，分左右两半绘制确认与取消选项。
                    drawPanel(g, 0, 0, screenWidth, screenHeight - bottomMargin, 1);
                    drawPanel(g, 0, screenHeight - 30, screenWidth / 2, 30, 1);
                    drawPanel(g, screenWidth / 2, screenHeight - 30, screenWidth / 2, 30, 1);
                    g.setColor(0xffffff);
                    String confirm = "确 定";
                    i = font.stringWidth(confirm);
                    g.drawString(confirm, screenWidth / 4 - i / 2, screenHeight - bottomMargin / 2 - font.getHeight() / 2,
                            Graphics.LEFT | Graphics.TOP);
                    confirm = "取 消";
                    i = font.stringWidth(confirm);
                    g.drawString(confirm, screenWidth * 3 / 4 - i / 2, screenHeight - bottomMargin / 2 - font.getHeight() / 2,
                            Graphics.LEFT | Graphics.TOP);
                    screenLayers.paint(g);
                    break;
                case 721152:
                    break;
                case 786432:
                    drawBackdrop(g);
                    g.setColor(0xffffff);
                    String labelText = "连接中,请稍候";
                    for (i = 0; i < dotsCounter; i++)  // 动态的省略号
                        labelText += ".";
                    g.drawString(labelText, 30, screenHeight / 2, Graphics.LEFT | Graphics.TOP);
                    dotsCounter++;
                    if (dotsCounter > 10)
                        dotsCounter = 0;
                    break;
                case 786688:
                    // 重试与取消选项
                    drawPanel(g, 0, 0, screenWidth, screenHeight - 30, 1);
                    drawPanel(g, 0, screenHeight - 30, screenWidth / 2, 30, 1);
                    drawPanel(g, screenWidth / 2, screenHeight - 30, screenWidth / 2, 30, 1);
                    g.setColor(0xffffff);
                    String retry = "重 试";
                    i = font.stringWidth(retry);
                    int buttonY = screenHeight - bottomMargin / 2 - font.getHeight() / 2;
                    g.drawString(retry, screenWidth / 4 - i / 2, buttonY, Graphics.LEFT | Graphics.TOP);
                    g.drawString("取 消", screenWidth * 3 / 4 - i / 2, buttonY, Graphics.LEFT | Graphics.TOP);
                    screenLayers.paint(g);
                    break;
                case 9502720:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 9633792:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
                            (screenHeight - logoImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case 9568256:
                    g.setColor(0xffcb05);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
                            (screenHeight - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    switch (screenState & 0xFF0000) {
                        case 393216:
                            switch (screenState & 0xFF00FF) {
                                case 393220:
                                    // 绘制地图
                                    int c = boardAreaHeight / (board.cols > board.rows ? board.cols : board.rows);
                                    int w = board.cols * c;
                                    int h = board.rows * c;
                                    int x = (screenWidth - w) / 2;
                                    int y = (boardAreaHeight - h) / 2 + boardOffsetY, y2 = y, x2;
                                    for (i = 0; i < board.rows; i++, y2 += c) {
                                        x2 = x;
                                        for (int j = 0; j < board.cols; j++, x2 += c) {
                                            // Terrain type 0 keeps the default colour, and types 1
                                            // to 3 have their own, matching the legend's first
                                            // four colours.
                                            int tile = board.tileFlags[i][j] & 15, color = 0xA03000;
                                            switch (tile) {
                                                case 1:
                                                    color = 0xA0C000;
                                                    break;
                                                case 2:
                                                    color = 0x008000;
                                                    break;
                                                case 3:
                                                    color = 0xFFA000;
                                                    break;
                                            }
                                            g.setColor(color);
                                            g.fillRect(x2, y2, c - 1, c - 1);
                                        }
                                    }
                                    // 画边框
                                    g.setColor(0xA04000);
                                    g.drawRect(x - 3, y - 3, w + 4, h + 4);
                                    g.drawRect(x - 1, y - 1, w, h);
                                    g.setColor(0xffffff);
                                    g.drawRect(x - 2, y - 2, w + 2, h + 2);
                                    // 画单位
                                    for (i = 0; i < 4; i++) {
                                        Enumeration e = unitLists[i].elements();
                                        while (e.hasMoreElements()) {
                                            Actor actor = (Actor) e.nextElement();
                                            // Unit colour is chosen by the type flags shifted
                                            // right by 4, so minimapSideColors needs an entry for every
                                            // value that shift can give.
                                            g.setColor(minimapSideColors[actor.getKind() >> 4]);
                                            g.fillArc(x + actor.col * c, y + actor.row * c, c - 1, c - 1, 0, 360);
                                        }
                                    }

                                    // 高亮框
                                    g.setColor(0xffff00);
                                    // The yellow frame marks the visible window: visibleColumnCount by
                                    // visibleRowCount cells, starting at firstVisibleRow and firstVisibleColumn.
                                    g.drawRect(x + firstVisibleColumn * c - 1, y + firstVisibleRow * c - 1, visibleColumnCount * c, visibleRowCount * c);

                                    // 光标闪烁
                                    if (blinkOn) {
                                        blinkOn = false;
                                        g.setColor(0xffffff);
                                        g.fillRect(x + board.cursorX * c, y + board.cursorY * c, c - 1, c - 1);
                                    } else {
                                        blinkOn = true;
                                    }

                                    // 图标解释
                                    g.setColor(0xffffff);
                                    c--;
                                    h = font.getHeight();
                                    y = legendY + (h - c) / 2 + legendGap;    // 第一行y坐标
                                    // The legend has four columns spread over the screen width
                                    // minus 16 px, 40 px apart at width 176.
                                    int space = (screenWidth - 16) / 4;
                                    x = 8;
                                    for (i = 0; i < 4; i++) {
                                        g.setColor(legendColors[i]);
                                        g.fillRect(x, y, c, c);
                                        g.drawString(legendLabels[i], x + 5, legendY + legendGap, Graphics.LEFT | Graphics.TOP);
                                        g.setColor(legendColors[4 + i]);
                                        g.fillArc(x, y + h + legendGap, c, c, 0, 360);
                                        g.drawString(legendLabels[4 + i], x + 5, legendY + h + legendGap * 2, Graphics.LEFT | Graphics.TOP);
                                        x += space;
                                    }
                                    break;
                                default:
                                    screenLayers.paint(g);
                                    drawInfoPanel(g);
                                    break;
                            }
                            break;
                        case 589824:  // 过场对话
                        case 16711680:
                            drawPanel(g, 0, 0, screenWidth, screenHeight, 1);
                            dialog.paint(g);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // 翻页箭头
                            i = (screenWidth - 13) / 2;
                            p = screenHeight - 25;
                            if (dialog.hasPageBefore()) {
                                drawSprite(g, arrowImage, i, p - (arrowBobbing ? 1 : 0), 0, 0, 13, 9);
                            }
                            if (dialog.hasPageAfter()) {
                                drawSprite(g, arrowImage, i, p + 10 + (arrowBobbing ? 1 : 0), 0, 9, 13, 9);
                            }
                            arrowBobbing = !arrowBobbing;
                            break;
                        case 655360:
                            paintBattle(g);
                            break;
                        default:
                            screenLayers.paint(g);
                            // 类型和基本属性
                            drawInfoPanel(g);
                            break;
                    }
                    break;
            }
            switch (screenState) {    // 叠加在界面上的部分
                case 131584:
                case 131840:
                case 131841:
                case 132354:
                    drawMenuItems(g);
                    break;
                case 393221:
                case 393222:
                    drawPanel(g, (screenWidth - resultBoxWidth) / 2, (screenHeight - resultBoxHeight) / 2, resultBoxWidth, resultBoxHeight, 1);
                    g.setColor(0xffffff);
                    String resultText = screenState == 393221 ? "失    败" : "胜    利";
                    int resultX = (screenWidth - font.stringWidth(resultText)) / 2;
                    g.drawString(resultText, resultX, (screenHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case 393227:
                    drawPanel(g, (screenWidth - boxWidth) / 2, (screenHeight - dialogHeight) / 2, boxWidth, dialogHeight, 1);
                    messageLayer.paint(g);
                    break;
                default:
                    break;
            }
            // A queued action runs after the frame is drawn, so the scrolled view is painted
            // before updateState acts on it.
            if (stateUpdatePending) {
                updateState();
            }
        } catch (Exception e) {
        }
        drawing = false;
    }

    /** 绘制背景 */
    void drawBackdrop(Graphics g) {
        int p = backdropScrollPosition;
        for (int p2 = p / 5 % 64 - 64; p2 < screenWidth; p2 += 64)
            drawSprite(g, iconSheet, p2, 0, 0, 0, 64, 7);
        for (int p2 = p / 10 % 64 - 64; p2 < screenWidth; p2 += 64)
            drawSprite(g, iconSheet, p2, 10, 0, 7, 64, 15);
        for (int p2 = p / 15 % 31 - 31; p2 < screenWidth; p2 += 31)
            drawSprite(g, iconSheet, p2, 28, 0, 22, 31, 11);
        for (int p2 = p / 20 % 31 - 31; p2 < screenWidth; p2 += 31)
            drawSprite(g, iconSheet, p2, 40, 0, 33, 31, 5);
        for (int p2 = p / 20 % 109 - 109; p2 < screenWidth; p2 += 109)
            drawSprite(g, iconSheet, p2, screenHeight - 48, 0, 38, 109, 25);
        backdropScrollPosition += 10;
    }

    /**
     * 画一个对话框。
     */
    synchronized void drawPanel(Graphics g, int x, int y, int w, int h, int alpha) {
        int x2 = x + w;
        int y2 = y + h;
        int y3;
        // Style 0 is a flat light fill, used for the selected menu row. Style 1 fills purple with
        // a darker line on every second row. Other values draw only the frame.
        switch (alpha) {
            case 0:
                // 绘制对话框背景
                g.setColor(0xc1b4ff);
                g.fillRect(x, y, w, h);
                break;
            case 1:
                // 带横纹的背景
                g.setColor(0x8858c8);
                g.fillRect(x, y, w, h);
                g.setColor(0x703eb2);
                for (y3 = y; y3 < y2; y3 = y3 + 2)
                    g.drawLine(x, y3, x2 - 1, y3);
                break;
            default:
                break;    
        }
        // 画边框
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(0x606060);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        // 画边角
        drawSprite(g, panelCorners, x, y, 0, 0, 8, 8);
        drawSprite(g, panelCorners, x2 - 8, y, 8, 0, 8, 8);
        drawSprite(g, panelCorners, x, y2 - 8, 0, 8, 8, 8);
        drawSprite(g, panelCorners, x2 - 8, y2 - 8, 8, 8, 8, 8);
    }


    /**
     * 借助裁剪区只绘制原图中的一块区域。
     * @param dstX 目标x坐标
     * @param dstY 目标y坐标
     * @param srcX 原图x坐标
     * @param srcY 原图y坐标
     * @param w    区域宽度
     * @param h    区域高度
     */
    public static void drawSprite(Graphics g, Image image, int dstX, int dstY, int srcX, int srcY, int w, int h) {
        try {
            // 备份
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // 与当前裁剪区求交
            int koe[] = intersectRect(cx, cy, cw, ch, dstX, dstY, w + 1, h + 1);
            if (koe == null) {
                return;
            }
            g.setClip(koe[0], koe[1], koe[2] - koe[0], koe[3] - koe[1]);
            // The whole image is drawn offset by the source position, and the clip cuts out the
            // wanted part.
            g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
            // 还原裁剪区
            g.setClip(cx, cy, cw, ch);
        } catch (Exception e) {
        }
    }

    /** 绘制状态面板（信息面板）*/
    synchronized void drawInfoPanel(Graphics g) {
        if (infoPanelShown && screenState != 393225) {
            if (focusedUnit != null) {
                int p1 = 0, p2 = 8;
                int panelY;
                int fromTop;
                // When the cursor is in the lower half of the view, the panel slides down from the
                // top; otherwise it rises from the bottom.
                if (board.cursorY - firstVisibleRow > visibleRowCount / 2) {
                    panelY = frameCount - infoPanelSlide;
                    fromTop = 1;
                } else {
                    panelY = screenHeight - infoPanelHeight - frameCount + infoPanelSlide;
                    fromTop = 0;
                }

                g.translate(mapViewLeft, panelY);
                // The clip shows infoPanelHeight minus infoPanelSlide pixels, so the panel grows into
                // view as infoPanelSlide falls.
                g.setClip(0, fromTop != 0 ? infoPanelSlide : 0, screenWidth - mapViewLeft * 2, infoPanelHeight - infoPanelSlide);
                drawPanel(g, 1, 0, screenWidth - mapViewLeft * 2 - 2, infoPanelHeight, 1);
                g.setColor(0);
                // 画单位标识
                if (focusedUnit.frameIndex < firstEnemyType) {
                    g.fillRect(10, 5, 44, 16);
                    drawSprite(g, faceSheet, 10, 5, focusedUnit.frameIndex * 44, faceOffsetsY[focusedUnit.frameIndex], 44, 16);
                    g.setColor(0xffffff);
                    g.drawString(unitNames[focusedUnit.baseType], 10, 21, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setColor(0xffffff);
                    g.drawString(unitNames[focusedUnit.baseType], 10, (infoPanelHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                // 显示等级
                g.drawString("等级 " + focusedUnit.unitLevel, 60, 5, Graphics.LEFT | Graphics.TOP);
                g.drawString("命 ", 60, 21, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x3d1375);
                g.fillRect(gaugePositions[4][0], gaugePositions[4][1], infoBarWidth + 2, infoBarHeight + 2);
                drawBar(g, 4, focusedUnit.health, focusedUnit.maxHitPoints > 9999 ? 9999 : focusedUnit.maxHitPoints, infoBarWidth, infoBarHeight, false);
                g.translate(-mapViewLeft, -panelY);
                // 面板滑入
                if (infoPanelSlide > 0) {
                    // Slide-in: infoPanelSlide drops by infoPanelSlideStep each frame and stops at 0.
                    infoPanelSlide -= infoPanelSlideStep;
                    if (infoPanelSlide < 0) {
                        infoPanelSlide = 0;
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** 绘制面板 */
    synchronized void drawMenuItems(Graphics g) {
        // 绘制选项面板
        int x = menuPosX;
        int y = menuPosY;
        int w = menuWidth;
        // Rows are spaced itemHeight + itemGap apart and drawn itemHeight - itemGap tall, which is
        // 26 and 22 px with the defaults. The selected row uses the flat style.
        int h = itemHeight + itemGap;
        for (int i = 0; i < itemCount; i++, y += h) {
            drawPanel(g, x, y, w, itemHeight - itemGap, inputCount == i ? 0 : 1);
            int textX = x + (w - font.stringWidth(menuItems[i])) / 2;
            int textY = y + (itemHeight - font.getHeight()) / 2;
            g.setColor(0xffffff);
            g.drawString(menuItems[i], textX, textY, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Pulsing target ring; once it settles, the next unit's portrait is decoded.
    void drawTargetCursor(Graphics graphics) {
      graphics.setColor(65280);
      graphics.drawArc(targetPos[0] - targetRadius, targetPos[1] - targetRadius, targetRadius * 2, targetRadius * 2, 0, 360);
      graphics.drawArc(targetPos[0] - targetRadius + 2, targetPos[1] - targetRadius + 2, targetRadius * 2 - 4, targetRadius * 2 - 4, 0, 360);
      graphics.drawLine(targetPos[0] - 3, targetPos[1], targetPos[0] + 3, targetPos[1]);
      graphics.drawLine(targetPos[0], targetPos[1] - 3, targetPos[0], targetPos[1] + 3);
      graphics.drawLine(targetPos[0] - 3 + targetRadius, targetPos[1], targetPos[0] + 3 + targetRadius, targetPos[1]);
      graphics.drawLine(targetPos[0] - 3 - targetRadius, targetPos[1], targetPos[0] + 3 - targetRadius, targetPos[1]);
      graphics.drawLine(targetPos[0], targetPos[1] - 3 + targetRadius, targetPos[0], targetPos[1] + 3 + targetRadius);
      graphics.drawLine(targetPos[0], targetPos[1] - 3 - targetRadius, targetPos[0], targetPos[1] + 3 - targetRadius);
      if (!firePressUsed && screenState == 655876) {
        graphics.setColor(16711680);
        graphics.drawArc(targetPos[0] - 15, targetPos[1] - 15, 30, 30, 0, 360);
        graphics.drawArc(targetPos[0] - 13, targetPos[1] - 13, 26, 26, 0, 360);
      }
      // Once grown, the radius toggles between 30 and 32 every frame, which makes the ring pulse.
      if (targetRadius >= 32) {
        targetRadius = 30;
      } else if (targetRadius == 30) {
        targetRadius = 32;
      } else if (targetRadius < 32) {
        // Growing from 10 by radiusStep (2), the ring takes ten frames to reach 30, which starts
        // the first slide.
        targetRadius += radiusStep;
        if (targetRadius >= 30) {
          screenState = 655875;
          // Health is capped at 15, so the delay runs from 1000 at health 0 down to 500 at health 15
          // or more. For example, health 6 gives 1000 - 6*500/15 = 800.
          duration = 1000 - (hero.health > 15 ? 15 : hero.health) * 500 / 15;
          animCounter = 0;
          selectedIndex = 0;
          firePressUsed = false;
          // selectedIndex was just reset, so this reads the first entry of units, which must be
          // non-empty here.
          int unitFrame = ((Actor) units.elementAt(selectedIndex)).frameIndex;
          if (unitFrame < firstEnemyType) {
            try {
              // Row 11 + frame of the offset table holds the offset and length of that portrait
              // inside the sprite bytes. If decoding fails, the previous targetPortrait is kept and
              // stored anyway.
              targetPortrait = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][11 + unitFrame][0],
                frameCoords[resourceIndex][11 + unitFrame][1]);
            } catch (Exception e) {}
            slotImages[1] = targetPortrait;
            slotSides[1] = 0;
            setSlot(1, "pos.stand.1", -1, unitFrame, new int[] { screenWidth, rightFighterPosition[1] });
          } else {
            try {
              targetPortrait = Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][11 + unitFrame][0],
                frameCoords[resourceIndex][11 + unitFrame][1]);
            } catch (Exception e) {}
            slotImages[1] = targetPortrait;
            slotSides[1] = 1;
            setSlot(1, "pos.stand.2", (unitFrame - 8) % 4, (unitFrame - 8) / 4, new int[] { 176, rightFighterPosition[1] });
          }
        }
      }
    }

    /**
     * Draws gauge index. level counts the full units in value and picks the colour, and the fill
     * shows the remainder. Example: unit 100 and value 250 give level 2 and a half-width fill,
     * drawn over a full bar in the level-1 colour. Above level 8, the level is held at 8 and the
     * bar is filled completely.
     */
    void drawBar(Graphics graphics, int index, int value, int unit, int width, int height, boolean showBonus) {
      int level = value / unit + (index > 0 ? gaugeLevels[index - 1] : 0);
      int filled = value % unit * width / unit;
      if (level > 8) {
        level = 8;
        filled = width;
      }
      if (level > (index > 0 ? gaugeLevels[index - 1] : 0)) {
        graphics.setColor(gaugeColors[level - 1]);
        graphics.fillRect(gaugePositions[index][0] + 1, gaugePositions[index][1] + 1, width, height);
      }
      graphics.setColor(gaugeColors[level]);
      graphics.fillRect(gaugePositions[index][0] + 1, gaugePositions[index][1] + 1, filled, height);
      // The red trail starts where the fill ends and is gaugeTrails[index] percent of the width.
      if (showBonus && gaugeTrails[index] > 0) {
        graphics.setColor(16711680);
        graphics.fillRect(gaugePositions[index][0] + filled + 1, gaugePositions[index][1] + 1, gaugeTrails[index] * width / 100, height);
      }
    }

    /**
     * Opens the yes/no menu (131841), centred on screen with row 0 selected.
     */
    void showConfirm() {
      board.cursorVisible = false;
      inputCount = 0;
      screenState = 131841;
      setMenu((screenWidth - menuWidth) / 2,
        (screenHeight - menuItemHeight * 2) / 2, menuWidth, menuItemHeight,
        new String[] { "确定", "取消" });
    }

    /**
     * Opens the role menu for the hero, centred for its number of labels, with row 0 selected.
     */
    void showMenu() {
      board.cursorVisible = false;
      inputCount = 0;
      screenState = 131840;
      String[] labels = hero.labels;
      // A frame-3 unit that has left its start cell gets commandsAfterMoving instead of its own labels.
      if (hero.frameIndex == 3) {
        int movedCols = hero.col - cursorX;
        int movedRows = hero.row - cursorY;
        if (movedCols != 0 || movedRows != 0) {
          labels = commandsAfterMoving;
        }
      }
      setMenu((screenWidth - menuWidth) / 2,
        (screenHeight - menuItemHeight * labels.length) / 2, menuWidth, menuItemHeight, labels);
    }

    /**
     * Caches level, experience, attack and defense under the unit's key. saveGame writes the
     * cache, and addUnit reads it back for own units.
     */
    public void saveUnitStats(int key, int first, int second, int third, int fourth) {
      cache.put(new Integer(key), new int[] { first, second, third, fourth });
    }

    /**
     * Stops the unit and removes it from the list that matches its side.
     */
    public void removeUnit(Actor actor) {
      actor.stopAnimation();
      int group = actor.getKind() >> 4;
      unitLists[group].removeElement(actor);
    }

    /**
     * Stops every animation in the old lists before replacing them with four empty lists, one per
     * side.
     */
    void resetUnitLists() {
      if (unitLists != null) {
        for (int list = 0; list < 4; list++) {
          Enumeration members = unitLists[list].elements();
          while (members.hasMoreElements()) {
            ((Actor) members.nextElement()).stopAnimation();
          }
        }
      }
      unitLists = new Vector[] { new Vector(), new Vector(), new Vector(), new Vector() };
    }

    /**
     * Frame loop: while running, it repaints unless paused or a paint is still in progress, may
     * start a pending music track, drives the 786432 wait, and collects garbage below 300000 free
     * bytes, then sleeps frameDelay (80 ms). Exceptions are printed and the loop goes on.
     */
    public void run() {
      while (running) {
        try {
          if (!paused) {
            if (!drawing) {
              repaint();
            }
            // Only a remainder of zero matters, so the sign of nextInt is irrelevant and the
            // chance is about 1 in trackChance per frame. A trackChance of zero throws, and the
            // catch below keeps the loop alive. Bit 2 of optionBits gates all sound.
            if (trackPending && random.nextInt() % trackChance == 0 && (optionBits & 2) != 0) {
              soundPlayer.play(Math.abs(random.nextInt() % 3), 1, 1);
              trackPending = false;
            }
            if (screenState == 786432) {
              animCounter++;
              // After endingDelay frames, about 40 frames, the wait gives way to failMessage with
              // retry (786688).
              if (animCounter > endingDelay) {
                if (overlay != null) {}
                screenLayers.removeAllElements();
                Vector container = new DrawableList(0, 0);
                TextScroller scroller = new TextScroller(font, margin, margin,
                  screenWidth - (margin + marginRight), screenHeight - bottomMargin - font.getHeight() * 3 / 2);
                container.addElement(scroller);
                screenLayers.addElement(container);
                scroller.setShadow(true, 12615776);
                scroller.start(failMessage, 250, messageY, 16777215, 3);
                screenState = 786688;
              }
            }
            Runtime runtime = Runtime.getRuntime();
            if (runtime.freeMemory() < 300000L) {
              runtime.gc();
            }
          }
          Thread current = this.thread;
          Thread.sleep(frameDelay);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Writes the options as one record in a freshly created store. The old store is deleted first,
     * so the data always sits in record 1, the id loadOptions reads. The fields are written in the
     * order loadOptions reads them.
     */
    void saveOptions() {
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(optionBits);
        output.writeInt(musicVolume);
        output.writeInt(effects);
        output.writeInt(flags2);
        output.writeLong(lastTime);
        try {
          RecordStore.deleteRecordStore("ygxyz.Options");
        } catch (Exception e) {
          e.printStackTrace();
        }
        RecordStore store = null;
        try {
          store = RecordStore.openRecordStore("ygxyz.Options", true);
          byte[] data = stream.toByteArray();
          store.addRecord(data, 0, data.length);
          store.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
          // A store opened before the failure is closed, so the next save can delete it.
          try { if (store != null) store.closeRecordStore(); } catch (Exception ignored) {}
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Writes progress, stage and all records into the store of the given slot.
    public boolean saveGame(int slot) {
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(campaignProgress);
        output.writeInt(stageId);
        // The layout matches loadRecords: a count, then a key and four ints per cached unit.
        output.writeInt(cache.size());
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
          Integer key = (Integer) keys.nextElement();
          output.writeInt(key.intValue());
          int[] values = (int[]) cache.get(key);
          output.writeInt(values[0]);
          output.writeInt(values[1]);
          output.writeInt(values[2]);
          output.writeInt(values[3]);
        }
        try {
          RecordStore.deleteRecordStore(new StringBuffer().append("ygxyz").append(slot).toString());
        } catch (Exception e) {}
        RecordStore store = null;
        try {
          store = RecordStore.openRecordStore(new StringBuffer().append("ygxyz").append(slot).toString(),
            true);
          byte[] data = stream.toByteArray();
          store.addRecord(data, 0, data.length);
          store.closeRecordStore();
          return true;
        } catch (Exception e) {
          // A store opened before the failure is closed, so the next save can delete it.
          try { if (store != null) store.closeRecordStore(); } catch (Exception ignored) {}
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Chooses a computer unit's target and the cell to attack from. Mode 4 never attacks, mode 2
     * attacks only from where it stands, and any other mode may first move anywhere in
     * moveBudgetMap. Returns {target, {col, row}} for the best score, or null.
     */
    Object[] findTarget(Actor attacker) {
      if (attacker.aiSettings[0] == 4) return null;
      int[] group_enemy = { 0, 1 };
      int group = (attacker.getKind() >> 4);
      // Groups 0 and 1 fight groups 2 and 3, and groups 2 and 3 fight groups 0 and 1.
      if (group < 2) group_enemy = new int[] { 2, 3 };
      int attackerCol = attacker.col, attackerRow = attacker.row, distance;
      int target_score = 0;
      int stat_score = 0;
      Object[] target_entry = null;
      Vector targets = new Vector();
      for (int loop=0; loop<group_enemy.length; loop++) {
        Enumeration e_enemy = unitLists[group_enemy[loop]].elements();
        while (e_enemy.hasMoreElements()) {
          Actor other = (Actor)e_enemy.nextElement();
          int unitCol = other.col, unitRow = other.row;
          // A rangeShape value below 2 gets one extra step of reach. For example, 1 becomes 2 and 0
          // becomes 1.
          int extra = (attacker.rangeShape < 2) ? attacker.rangeShape + 1 : attacker.rangeShape;
          distance = Math.abs(unitCol - attackerCol) + Math.abs(unitRow - attackerRow);
          int[][] targetAttack;
          int targetDimension, offset, other_col, other_row, targetCol, targetRow;
          switch (attacker.aiSettings[0]) {
          default:
            // Manhattan prefilter with reach moveRadius + extra. The mask is centred on the enemy, and
            // its first cell that moveBudgetMap (centred on the attacker) marks as reachable becomes
            // the target position.
            if (distance > attacker.moveRadius + extra) continue;
            targetAttack = buildShapeMask(
              unitCol, unitRow, attacker.rangeShape);
            targetDimension = targetAttack.length;
            offset = -targetDimension / 2;
            int penetration = moveBudgetMap.length;
            int distanceOffset = penetration / 2;
            inner:
            for (int loop_row = 0; loop_row < targetDimension; loop_row++) {
              for (int loop_col = 0; loop_col < targetDimension; loop_col++) {
                if (targetAttack[loop_row][loop_col] <= 0) continue;
                targetCol = unitCol + offset + loop_col;
                targetRow = unitRow + offset + loop_row;
                other_col = targetCol - attackerCol + distanceOffset;
                other_row = targetRow - attackerRow + distanceOffset;
                if (other_col >= 0 && other_row >= 0 && other_col < penetration && other_row < penetration &&
                  moveBudgetMap[other_row][other_col] > 0) {
                  targets.addElement(new Object[] { other, new int[] { targetCol, targetRow } });
                  break inner;
                }
              }
            }
            break;
          case 2:
            if (distance > extra) continue;
            targetAttack = buildShapeMask(
              attackerCol, attackerRow, attacker.rangeShape);
            targetDimension = targetAttack.length;
            offset = targetDimension / 2;
            other_col = unitCol - attackerCol + offset;
            other_row = unitRow - attackerRow + offset;
            if (other_col >= 0 && other_row >= 0 && other_col < targetDimension && other_row < targetDimension &&
              targetAttack[other_row][other_col] > 0) {
              targets.addElement(new Object[] { other, new int[] { attackerCol, attackerRow } });
            }
            break;
          }
        }
      }
      // Pick the candidate with the highest estimated attack value.
      Enumeration entries = targets.elements();
      while (entries.hasMoreElements()) {
        Object[] entry = (Object[]) entries.nextElement();
        Actor target = (Actor) entry[0];
        int[] position = (int[]) entry[1];
        stat_score = computeScore(attacker, target);
        // The first candidate with the highest score wins ties. A score of 0 never wins, so a
        // target the unit cannot hurt measurably is not picked.
        if (stat_score > target_score) {
          target_score = stat_score;
          target_entry = entry;
        }
      }
      return target_entry;
    }

    /**
     * Enters an options screen: it saves the current values so Cancel can restore them, selects
     * row 0 of the two rows, and sets the state.
     */
    void resetState(int nextState) {
      try {
        savedOptionFlags = optionBits; savedOptionSpeed = effects; savedOptionMode = musicVolume;
        inputCount = 0;
        imagesLoaded = true;
        itemCount = 2;
        screenState = nextState;
      } catch (Exception e) {
      }
    }

    void setState(int nextScreen) {
      // Clearing loadStarted marks nextState as pending.
      loadStarted = false;
      nextState = nextScreen;
    }

    /**
     * Opens a message box (393227) over the map with this canvas as listener. When the text ends,
     * onResult 0x6000B closes it.
     */
    void showMessage(String message) {
      try {
        screenState = 393228 - 1;
        loading = false;
        board.cursorVisible = false;
        messageLayer = new DrawableList(0, 0);
        TextScroller scroller = new TextScroller(font,
          (screenWidth - boxWidth) / 2 + margin, (screenHeight - dialogHeight) / 2 + margin,
          boxWidth - margin - marginRight, dialogHeight - 40);
        scroller.listener = this;
        messageLayer.addElement(scroller);
        scroller.setShadow(true, 12615776);
        scroller.start(message, 100, messageY, 16777215, 1);
      } catch (Exception e) {}
    }

    /**
     * Sets the state and loads the labels of that menu; any other state leaves the menu as it was.
     */
    void showSubMenu(int state) {
      screenState = state;
      switch (screenState) {
      case 131328:
        setMenu((screenWidth - menuWidth) / 2,
          (screenHeight - menuItemHeight * 7) / 2, menuWidth, menuItemHeight,
          new String[] { "开始新游戏", "继续游戏", "游戏设置", "游戏帮助",
            "制作人员", "关于", "退出游戏" });
        break;
      case 131584:
        setMenu((screenWidth - menuWidth) / 2,
          (screenHeight - menuItemHeight * 7) / 2, menuWidth, menuItemHeight,
          new String[] { "返回游戏", "回合结束", "胜利条件", "游戏设置",
            "游戏帮助", "回主菜单", "退出游戏" });
        break;
      case 132353: case 132354:
        setMenu((screenWidth - menuWidth) / 2,
          (screenHeight - menuItemHeight * 6) / 2, menuWidth, menuItemHeight,
          new String[] { "返回上级", "游戏描述", "游戏规则", "操作方法",
            "角色使用", "其他说明" });
        break;
      }
    }

    /**
     * Resumes after hideNotify: key presses and repaints come back, and sound 2 starts again with
     * the same call the title screen uses.
     */
    public void showNotify() {
      if (paused) {
        paused = false;
        soundPlayer.play(2, 1, 1);
      }
    }

    /**
     * Shows eventTexts[index] full screen (196608), and onResult then acts on eventIndex. origin
     * is passed on to the scroller's start.
     */
    void showEventLabel(int index, int origin) {
      eventIndex = index;
      screenLayers.removeAllElements();
      Vector container = new DrawableList(0, 0);
      TextScroller label = new TextScroller(font,
        margin, aboutTop, screenWidth - margin - marginRight, screenHeight - 2 * font.getHeight());
      label.listener = this;
      container.addElement(label);
      label.setShadow(true, 12615776);
      label.start(eventTexts[eventIndex], 100, messageY, 16777215, origin);
      screenLayers.addElement(container);
      screenState = 196608;
    }

    /**
     * Shows state nextState and schedules a task two seconds later. The onResult cases 0x60005,
     * 0x60006 and 0x60007 cancel this timer.
     */
    void startTimer(int nextState) {
      try {
        screenState = (nextState);
        loading = false;
        stateDelayTimer = new Timer();
        stateDelayTimer.schedule(new StateDelayTask(this), 2000L);
      } catch (Exception e) {}
    }

    /**
     * Points dialogue dialogCode at the named own unit, or at cell (0, 0) when that unit is gone.
     */
    void moveToNamed(int dialogCode, String name, boolean clear) {
      Actor moveIndicator = findUnitByName(name, 0, -1);
      if (moveIndicator == null) {
        moveTo(dialogCode, 0, 0, clear);
      } else {
        moveTo(dialogCode, moveIndicator.col, moveIndicator.row, clear);
      }
    }

    /**
     * Shows dialogue line dialogCode with an arrow at the cell. With clear, an arrow and a new
     * scroller are added to the first layer list; without it, the last two elements are reused, so
     * a clear call must come first. removeLastTwo later drops them.
     */
    void moveTo(int dialogCode, int cursor_col, int cursor_row, boolean clear) {
      Vector holder = (DrawableList)screenLayers.elementAt(0);
      scrollToTile(cursor_col, cursor_row, 0);
      // Pixel centre of the tile relative to the scrolled view. With cellWidth 16, col 5,
      // firstVisibleColumn 2 and mapViewLeft 0 this gives 3*16 + 8 = 56.
      int target_x = (cursor_col - firstVisibleColumn) * cellWidth + cellWidth / 2 + mapViewLeft;
      int target_y = (cursor_row - firstVisibleRow) * bufferSize + bufferSize / 2 + frameCount;
      screenState = 393225;
      TextScroller newScroller;
      if (clear) {
        holder.addElement(new ArrowIndicator(target_x, target_y));
        newScroller = new TextScroller(font,
          10, (target_y >= lowerBound) ? (target_y - arrowBoxHeight - 22) :
          (target_y + 28), panelWidth - margin - marginRight,
          arrowBoxHeight - 16);
        newScroller.listener = this;
        holder.addElement(newScroller);
        newScroller.setShadow(true, 12615776);
      } else {
        newScroller = (TextScroller)holder.lastElement();
        ((ArrowIndicator)holder.elementAt(holder.size() - 2)).setTarget(target_x, target_y);
        // The box sits above the cell when its y is at least lowerBound (110), and below it
        // otherwise.
        newScroller.posY = (target_y >= lowerBound) ? (target_y - arrowBoxHeight - 22) :
          (target_y + 28);
      }
      newScroller.start(dialogLines[dialogCode],
        dialogScrollPeriod, messageY, dialogTextColor, 1);
    }

    /**
     * Removes the arrow and scroller that moveTo added.
     */
    void removeLastTwo() {
      Vector holder = (DrawableList)screenLayers.elementAt(0);
      holder.removeElementAt(holder.size() - 1);
      holder.removeElementAt(holder.size() - 1);
    }

    /**
     * Gives the turn to the group with flag value enemyIndex (0, 16, 32 or 48); the player's phase
     * first clears every own buff. The group index goes into the low byte of screenState, the
     * result becomes returnState, and the group's first unmoved unit is selected.
     */
    void setPhase(int enemyIndex) {
      if (enemyIndex == 0x0) {
        Enumeration e_player = unitLists[0].elements();
        while (e_player.hasMoreElements()) {
          Actor other = (Actor)e_player.nextElement();
          other.setFlag(Actor.FLAG_BUFFED, false);
        }
      }
      screenState &= ~0xff;
      screenState |= (enemyIndex >> 4);
      returnState = screenState;
      selectNode(enemyIndex, (Actor)null);
    }

    /**
     * Starts a unit's fall with this canvas as listener and enters 329728, where each fall reports
     * back through onResult 0x50800.
     */
    void setDefeated(Actor deadUnit) {
      deadUnit.listener = this;
      deadUnit.startWait(200, 3);
      soundPlayer.play(5, 1, 0);
      screenState = 329728;
    }

    /**
     * Finishes the hero's action: greys it out, clears the battle targets, plays a pending stage
     * event if one applies, and otherwise calls processTurn(false) to check deaths and select the
     * next unit.
     */
    void endTurn() {
      // A hero with baseType 3 reverts to frame 3, battle commands and that frame's stat column 3.
      if (hero.baseType == 3) {
        hero.frameIndex = 3;
        hero.setFlag(Actor.FLAG_BOOSTED, false);
        hero.labels = transformCommands;
        hero.rangeShape = unitStats[hero.frameIndex][3];
      }
      board.cursorVisible = false;
      hero.animation.pause();
      hero.setFlag(Actor.FLAG_DONE, true);
      selectedUnit = null;
      units = null;
      switch (stageId) {
      case 3:
        if (storyEventPending) {
          storyEventPending = false;
          // scriptStep 20 makes the end of this dialogue enter step 21 of the stage script.
          scriptStep = 20;
          dialogLines[142] = unitNames[hero.frameIndex] + ":去地狱吧," +
            "那里最适合你们不过了!受死!";
          moveTo(142, hero.col, hero.row, true);
          return;
        }
        break;
      case 4:
        if (unitHitEventPending) {
          unitHitEventPending = false;
          scriptStep = 20;
          spawnRowIndex = 0;
          Actor target = findUnitByName("夜叉", 2, -1);
          if (target == null) {
            moveTo(40, 0, 0, true);
          } else {
            moveTo(40, target.col, target.row, true);
          }
          return;
        }
        break;
      case 9:
        if (unitHitEventPending) {
          unitHitEventPending = false;
          scriptStep = 20;
          moveToNamed(72, "大齿", true);
          return;
        }
        break;
      case 10:
        if (storyEventPending) {
          storyEventPending = false;
          scriptStep = 20;
          Actor target = findUnitByName("山鬼", 2, -1);
          if (target == null) {
            moveTo(75, 0, 0, true);
          } else {
            moveTo(75, target.col, target.row, true);
          }
          return;
        }
        break;
      case 14:
        if (storyEventPending) {
          storyEventPending = false;
          scriptStep = 20;
          moveToNamed(118, "国王", true);
          return;
        }
        break;
      case 15:
        if (storyEventPending) {
          storyEventPending = false;
          scriptStep = 20;
          Actor target = findUnitByName("SS0", 2, 30);
          if (target == null) {
            moveTo(130, 0, 0, true);
          } else {
            moveTo(130, target.col, target.row, true);
          }
          return;
        }
        break;
      }
      processTurn(false);
    }

    // A negative stage id marks a newly cleared stage: record it and save.
    boolean checkFlag() {
      if (stageId < 0) {
        // Stage -n sets bits n-1 and n. Stage -3 adds 4 + 8 = 12. The id is then made positive and
        // optionBits are saved.
        flags2 |= (1 << (-stageId - 1)) + (1 << (-stageId));
        stageId = -stageId;
        saveOptions();
        return false;
      }
      // A positive id returns whether its stage bit is set: bit n - 1 for stage n.
      if ((flags2 & (1 << (stageId - 1))) != 0) return true;
      return false;
    }
    /**
     * Sets up the fixed 176 by 220 layout, the game tables and the defaults, runs init, and starts
     * the frame thread last, once every field it reads is set.
     */
    public BattleCanvas(YG midlet) {
        gameMidlet = midlet;
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 220;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        // Keys: the left soft key confirms and the right one cancels; 5 also confirms.
        fireKeyCode = -6;
        cancelKeyCode = -7;
        altFireKeyCode = Canvas.KEY_NUM5;
        altCancelKeyCode = -8;
        // Layout of the 176 x 220 screen.
        margin = 4;
        marginRight = 4;
        bottomMargin = 30;
        textBottomMargin = 30;
        aboutTop = font.getHeight();
        messageY = 1;
        titleLogoY = 50;
        titlePromptY = 150;
        copyrightY = screenHeight - font.getHeight() - 4;
        menuWidth = 100;
        menuItemHeight = 24;
        itemGap = 2;
        optionLabels = new String[] { "音乐", "音量" };
        labelX = 20;
        optionTop = 80;
        optionSpacing = 30;
        openX = 70;
        closeX = 120;
        volumeSliderWidth = 80;
        volumeSliderHeight = 8;
        fadeStep = 15;
        frameDelay = 80;
        trackChance = 50;
        endingDelay = 40;
        // Options before any are saved: music on (bit 2) and effects on (bit 1), both levels at 100, no
        // stage unlocked.
        optionBits = 3;
        musicVolume = 100;
        effects = 100;
        // Resources: the image chunk resourcePath/0 and the music resourcePath/6, /7 and /8.
        resourcePath = "/res";
        resourceIndex = 0;
        chunkCount = 1;
        splashImageIndex = 4;
        logoImageIndex = 5;
        arrowImageIndex = 35;
        counterF = 5;
        counterE = 3;
        counterI = 3;
        cellWidth = 16;
        bufferSize = 16;
        firstEnemyType = 8;
        eventTexts = new String[] {
            "很久以前，大陆上的王国过着平静的日子。\n直到有一天，魔物从北方的山中涌出，村庄一个接一个地陷落。\n少女悠悠和她的同伴们踏上了旅途……",
            "魔物的首领倒下了，大陆终于恢复了平静。\n悠悠和同伴们回到了王国，人们为他们举行了盛大的庆典。\n全剧终",
            "制作人员\n\n策划\n程序\n美术\n音乐\n测试\n\n感谢您的游玩" };
        floatText = "";
        successMessage = "本关需要开通后才能继续。\n按“确定”发送一条短信开通本关及下一关，按“取消”返回主菜单。";
        failMessage = "短信发送失败，本关尚未开通。\n按“重试”再次发送，按“取消”退出游戏。";
        // The loading screen: the chapter title (chapterTitles[stageId]), 请稍候 and the bar.
        chapterNumberY = 60;
        chapterNameY = 80;
        loadingTextX = 37;
        loadingTextY = 120;
        progressBarWidth = 102;
        progressBarHeight = 8;
        chapterTitles = new String[][] { { "", "" },
            { "第一章", "启程" }, { "第二章", "森林小径" }, { "第三章", "大齿来袭" }, { "第四章", "夜叉" },
            { "第五章", "河畔之战" }, { "第六章", "古城" }, { "第七章", "山谷" }, { "第八章", "迷雾" },
            { "第九章", "魅影" }, { "第十章", "山鬼" }, { "第十一章", "雪原" }, { "第十二章", "罗刹" },
            { "第十三章", "深渊" }, { "第十四章", "魔城" }, { "第十五章", "决战" } };
        // The map screen: an 11 x 13 cell view under a 6 px top edge, the info panel sliding in by
        // infoPanelSlideStep px a frame, and the minimap (key 1) with its legend.
        visibleRowCount = 13;
        mapViewLeft = 0;
        frameCount = 6;
        infoPanelHeight = 40;
        infoPanelSlideStep = 8;
        infoBarWidth = 80;
        infoBarHeight = 6;
        baseSpeed = 5;
        boxWidth = 160;
        dialogHeight = 120;
        resultBoxWidth = 100;
        resultBoxHeight = 40;
        dialogScrollPeriod = 100;
        dialogTextColor = 0xffffff;
        boardAreaHeight = 150;
        boardOffsetY = 10;
        legendY = 168;
        legendGap = 2;
        minimapSideColors = new int[] { 0x3060ff, 0x00e000, 0xff2020, 0xffffff };
        legendColors = new int[] { 0xA03000, 0xA0C000, 0x008000, 0xFFA000, 0x3060ff, 0x00e000, 0xff2020, 0xffffff };
        legendLabels = new String[] { "平地", "草地", "树木", "障碍", "我军", "友军", "敌军", "其他" };
        faceOffsetsY = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        gaugeTrails = new int[5];
        gaugeLevels = new int[] { 0, 0, 0, 0 };
        gaugeColors = new int[] { 0x00d000, 0xe0e000, 0xff8000, 0xff0000, 0xff00ff, 0x8000ff, 0x0080ff, 0x00ffff, 0xffffff };
        rangeMarker = new ImageSprite(null, 0, 0);
        // Tiles: terrain = flags & 15: 0 plain, 1 grass, 2 trees, 3 houses and the river (tile 10).
        tileCount = 32;
        tileTypeFlags = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileTypeFlags[i] = (byte) (i == 10 ? 3 : i % 4);
        }
        // Terrain costs per class (10000 / value a step, 0 blocks): walkers, flyers, beasts.
        terrainSpeedsByClass = new int[][] { { 100, 50, 0, 0 }, { 100, 100, 100, 100 }, { 100, 100, 0, 0 } };
        // Growth rows: attack and defence a level, move, 1 in n for a critical hit.
        unitGrowth = new int[][] { { 2, 1, 3, 10 }, { 2, 1, 4, 10 }, { 1, 1, 3, 12 }, { 3, 2, 3, 10 },
            { 1, 2, 3, 12 }, { 1, 1, 3, 14 }, { 1, 1, 5, 14 }, { 3, 2, 3, 8 } };
        // Types 0 to 7 fight for the player (5 and 7 as allies), 8 and up are enemies. Per type:
        // growth row, hit points a level, terrain class, range shape.
        unitNames = new String[] { "悠悠", "利刃", "海风", "大齿", "悦儿", "卫兵", "国王", "村长", "小妖", "狼妖", "蝙蝠", "骷髅",
            "夜叉", "妖兵", "魅", "大齿", "山鬼", "罗刹", "GD1", "SS0", "弓妖", "飞龙", "石像", "魔将" };
        unitStats = new int[][] { { 0, 14, 0, 0 }, { 0, 13, 0, 0 }, { 1, 12, 0, 2 }, { 3, 16, 2, 0 }, { 2, 10, 0, 20 }, { 0, 12, 0, 0 },
            { 4, 12, 0, 20 }, { 5, 10, 0, 0 }, { 5, 10, 0, 0 }, { 5, 11, 0, 0 }, { 6, 9, 1, 0 }, { 5, 12, 0, 0 },
            { 7, 14, 0, 2 }, { 5, 12, 0, 0 }, { 7, 13, 1, 20 }, { 3, 16, 2, 0 }, { 7, 15, 0, 2 }, { 7, 15, 0, 10 },
            { 7, 14, 0, 2 }, { 7, 18, 1, 20 }, { 5, 10, 0, 20 }, { 6, 12, 1, 0 }, { 5, 14, 2, 0 }, { 7, 15, 0, 2 } };
        // AI rows: 0 seek, 1 guard a box, 2 stand, 4 march to a cell.
        aiSettingsTable = new int[][] { { 0 }, { 1, 4, 4 }, { 2 }, { 4, 8, 6 }, { 4, 15, 15 }, { 0 } };
        defaultCommands = new String[] { "攻击", "待命" };
        transformCommands = new String[] { "变身", "攻击", "待命" };
        commandsAfterMoving = new String[] { "攻击", "待命" };
        magicCommands = new String[] { "攻击", "治疗", "待命" };
        summonCommands = new String[] { "攻击", "号召", "待命" };
        stageCount = 15;
        stageTexts = new String[][] { { "胜利条件：消灭所有敌人。\n失败条件：我方全部阵亡。" },
            { "胜利条件：消灭所有敌人。\n失败条件：我方全部阵亡或村长阵亡。" },
            { "胜利条件：消灭所有敌人。\n失败条件：我方全部阵亡或", "", "阵亡。" } };
        // Per stage: the opening dialogue and the cell it points at.
        levelTable = new int[][] { { 0, 0, 0 }, { 0, 2, 8 }, { 7, 1, 22 }, { 15, 17, 9 }, { 34, 2, 14 }, { 52, 3, 1 },
            { 61, 2, 8 }, { 62, 4, 17 }, { 67, 4, 27 }, { 69, 5, 14 }, { 74, 3, 14 },
            { 77, 3, 34 }, { 81, 3, 31 }, { 109, 8, 44 }, { 114, 41, 30 }, { 123, 9, 47 } };
        // Reinforcements of stages 4 and 12: type, level, col, row.
        spawnTable = new int[][][] { { { 13, 4, 19, 6 }, { 13, 4, 21, 7 }, { 9, 5, 20, 10 } },
            { { 13, 12, 27, 20 }, { 20, 12, 30, 20 }, { 21, 12, 29, 21 }, { 11, 12, 26, 18 } } };
        dialogLines = new String[] {
            "悠悠：北山的妖怪又下山了，村子有危险！",
            "小妖：嘿嘿，这个村子归我们了，统统抓走！",
            "村长：救命啊！妖怪打进村子了，谁来帮帮我！",
            "悠悠：村长别怕，我来了！",
            "村长：悠悠？你一个姑娘家，能行吗？",
            "悠悠：我练了十年剑，就是为了今天。",
            "村长：好！快把这些妖怪赶出村子！",
            "悠悠：海风，穿过这片森林，就能去王城报信了。",
            "海风：林子里静得古怪，大家小心。",
            "林间传来狼嚎，狼妖挡住了去路！",
            "悠悠：总算把狼妖打退了。",
            "海风：妖怪越来越多，北山一定出了大事。",
            "悠悠：那我们更要赶快去告诉国王。",
            "海风：前路凶险，你真的不怕吗？",
            "悠悠：怕也要走。我们继续前进吧！",
            "森林深处，地面忽然震动起来。",
            "悠悠：什么声音？好像有大家伙过来了。",
            "大齿：哼，小小人类，也敢闯我的地盘！",
            "悠悠：我们只是路过，不想跟你打。",
            "大齿：路过？把命留下再走！",
            "悠悠：看来只能动手了。",
            "利刃：悠悠，我来帮你！这家伙交给我们。",
            "悦儿：我在后面放箭，受伤了就来找我。",
            "悠悠：好，大家一起上！",
            "海风：先收拾它身边的妖兵！",
            "悦儿：打倒一个妖兵了！",
            "海风：大齿的手下一个个倒下了。",
            "大齿：你们敢伤我的兄弟！我饶不了你们！",
            "悦儿：赢了……大齿逃走了吗？",
            "悠悠：它逃走了。不过，它好像并不坏。",
            "海风：它只是在守着自己的地盘罢了。",
            "利刃：下次再见，可就没这么好运了。",
            "悦儿：大家先歇一歇，我帮你们包扎伤口。",
            "海风：休息好了就出发，王城还远着呢。",
            "山路尽头，一股浓重的妖气扑面而来。",
            "悠悠：前面有个很强的家伙。",
            "海风：是夜叉！北山的妖将之一。",
            "利刃：来得正好，我的剑早就等不及了。",
            "悦儿：大家别冲太快，互相照应！",
            "夜叉：区区几个人类，也想挡我的路？",
            "夜叉：可恶……小的们，都给我出来！",
            "一只妖怪援兵出现了！",
            "大齿：喂，人类！我来帮你们一把！",
            "利刃：大齿？你不是我们的敌人吗？",
            "大齿：夜叉抢了我的山林，我早就想揍它了！",
            "夜叉：大齿，你竟敢背叛妖族！",
            "海风：好，那就一起打倒夜叉！",
            "大齿：从今天起，我大齿跟你们一起战斗！",
            "利刃：夜叉倒下了！",
            "大齿：哈哈，痛快！以后我就是你们的伙伴了。",
            "利刃：有你这个大块头在，我们放心多了。",
            "海风：走吧，去河边，国王的队伍就在那里。",
            "河畔，国王的队伍被妖怪围住了。",
            "国王：卫兵听令，守住阵地，援手马上就到！",
            "卫兵：陛下请退后，我们誓死保护您！",
            "河对岸，大批妖怪正在渡河。",
            "妖兵：抓住人类的国王，大王重重有赏！",
            "骷髅：咔咔……一个都别放过……",
            "海风：陛下，您没事吧？",
            "海风：我们是来报信的，北山的妖怪全都出来了。",
            "国王：多谢各位相救。我愿与你们同行，讨伐妖魔！",
            "众人来到古城，城中到处是游荡的骷髅。",
            "穿过古城，前方是一条幽深的山谷。",
            "悠悠：这山谷好安静，静得让人发慌。",
            "海风：两边都是峭壁，小心埋伏。",
            "蝙蝠：吱吱！有人闯进来了，咬他们！",
            "海风：总算冲出来了，大家都还好吧？",
            "山谷外弥漫着浓雾，连路都看不清。",
            "悦儿：雾好大……大家别走散了！",
            "雾中隐约传来女子的笑声。",
            "悠悠：这笑声……是谁在那里？",
            "利刃：别上当，那是妖怪的幻术！",
            "大齿：这个身影……是魅！她最会迷惑人心！",
            "魅：被认出来了呢，那就让你们永远留在雾里吧。",
            "走出迷雾，山鬼带着骷髅大军拦住了去路。",
            "山鬼：哼，骷髅真不中用，看来得我亲自出手。",
            "利刃：山鬼，你的对手是我们！",
            "众人踏上茫茫雪原，寒风刺骨。",
            "山鬼：你们比我想的还强……今天先撤，后会有期！",
            "悠悠：山鬼逃走了，它一定是去找帮手了。",
            "国王：雪原已过，魔城不远了，大家再加把劲。",
            "雪原尽头，山鬼带着罗刹出现了。",
            "山鬼：罗刹大人，就是这些人类坏了我们的好事。",
            "罗刹：就凭他们？山鬼，你也太没用了。",
            "悠悠：那个罗刹……妖气比夜叉还重。",
            "山鬼：他们人虽少，却很难对付，您千万小心。",
            "罗刹：住口！我罗刹从未输过。",
            "国王：大家稳住阵形，看看它们想干什么。",
            "山鬼：大人，要不要先派小妖去试探？",
            "罗刹：不必。我要亲眼看看他们有多少本事。",
            "山鬼：可是魔王大人吩咐过，不能大意……",
            "罗刹：少拿魔王压我！你退到一边去。",
            "罗刹：人类听着！我就是罗刹，北山的大将！",
            "山鬼：大人，您一个人出去太危险了！",
            "国王：它要亲自上阵了，大家准备迎战！",
            "山鬼：唉，我只好在后面看着了。",
            "罗刹：山鬼，你就看我怎么收拾他们！",
            "山鬼：是，大人……",
            "罗刹：人类，现在跪下求饶还来得及。",
            "山鬼：这下可真要打起来了……",
            "罗刹：不肯跪？好，那就受死吧！",
            "罗刹：北山的儿郎们，都给我过来！",
            "一队妖怪援兵赶到了！",
            "罗刹：好，全军都到齐了！",
            "罗刹：全军听令，给我杀！一个不留！",
            "罗刹：现在，真正的战斗才开始！",
            "国王：罗刹终于倒下了，北山大将也不过如此。",
            "大齿：山鬼又溜了，那家伙跑得可真快。",
            "国王：前面就是深渊，过了深渊便是魔城。",
            "深渊之中，黑气翻滚，不见天日。",
            "悠悠：这里好黑，脚下一定要踩稳。",
            "海风：深渊里的妖怪都很凶，别掉以轻心。",
            "悦儿：我的药不多了，大家尽量别受伤。",
            "大齿：哈！深渊也拦不住我们！魔城就在眼前了。",
            "魔城高耸在黑云之下，城门紧闭。",
            "守门妖魔GD1站在城门前，一动不动。",
            "利刃：那就是GD1？看起来很不好惹。",
            "国王：打倒GD1，就能打开城门！",
            "国王：GD1倒下了！快，冲进城门！",
            "GD1：吼……城门还有GD1把守，你们休想通过！",
            "利刃：守门的家伙全都解决了！",
            "国王：城门已开，魔王就在里面。",
            "大齿：SS0，我们来了！",
            "魔城大殿，魔王SS0端坐在王座之上。",
            "SS0：人类，你们竟然走到了这里。",
            "悠悠：SS0！快停手，让妖怪回到北山去！",
            "SS0：可笑。这片大地，本该属于我们。",
            "国王：为了我的子民，今天必须打倒你！",
            "海风：大家一起上，这是最后一战了！",
            "悦儿：我会守在大家身后，谁都不许倒下！",
            "SS0：怎么可能……我竟然会输给人类……",
            "国王：SS0，你的野心到此为止了。",
            "SS0：哼……你以为打倒我，一切就结束了吗？",
            "国王：只要人们团结一心，就不怕任何妖魔。",
            "SS0：北山的妖气……不会就此消失……",
            "悠悠：那我们就一直守护下去，绝不退缩！",
            "SS0：好一个……倔强的人类……",
            "国王：安息吧，北山从此归于平静。",
            "SS0：也罢……这一次，是我输了……",
            "国王：魔王已灭，大家，我们回家吧。",
            "SS0：人类……好好珍惜……这份和平吧……",
            "国王：感谢各位英雄，和平终于回到了大地！",
            "" };
        // The battle screen: cards above and below a 140 px fight, own units left, enemies right.
        tickMs = 80;
        animDuration = 600;
        delayMax = 300;
        headerHeight = 40;
        fightAreaHeight = 140;
        cardNameX = 8;
        cardTextY = 3;
        bottomCardNameX = 8;
        bottomCardNameY = 184;
        statBarWidth = 120;
        statBarHeight = 6;
        hpGaugeWidth = 120;
        gaugePositions = new int[][] { { 8, 204 }, { 48, 18 }, { 48, 25 }, { 48, 32 }, { 76, 23 } };
        leftFighterPosition = new int[] { 20, 90 };
        rightFighterPosition = new int[] { 108, 90 };
        sheetFrameRects = new int[][] { { 0, 0, 48, 48 }, { 0, 0, 48, 48 } };
        slotImages = new Image[3];
        slotSides = new int[3];
        slotClipNames = new String[3];
        slotClips = new Object[3][];
        slotFrameCounters = new int[3][];
        frameLimits = new int[3][];
        slotSheetRows = new int[3];
        slotSheetColumns = new int[3];
        positions = new int[3][];
        floatTextParams = new int[2];
        floatTextStartY = 60;
        attackerTextX = 20;
        defenderTextX = 100;
        healTextX = 60;
        // 剑士: nine digits on a bar; 侠士: the gauge; 弓箭: the ring and the bar of targets.
        timerBarWidth = 144;
        timerBarY = 64;
        barThickness = 16;
        baseY = 170;
        gaugeHeight = 100;
        gaugeWidth = 16;
        strongZonePercent = 20;
        missZoneHeight = 20;
        barWidth = 120;
        barY = 50;
        targetSlideDistance = 60;
        // targetX is 176 - 60 = 116, where targets stop at the centre, and targetPos puts the ring
        // 24 px inside that point.
        targetX = screenWidth - targetSlideDistance;
        targetPos = new int[] { targetX + 24, rightFighterPosition[1] + 24 };
        radiusStep = 2;
        // 魔兽变身: eight faces a reel; 国王号召: two halves of a call and the buff they give.
        reelFaceCount = 8;
        callListX = (screenWidth - menuWidth) / 2;
        callRowHeight = 16;
        // Six call rows of 16 px plus 4 px of border make 100 px.
        callListHeight = 6 * callRowHeight + 4;
        callListBottom = 170;
        callPhraseWords = new String[][] { { "一起", "勇敢地", "齐心", "马上", "慢慢", "悄悄地" },
            { "冲锋", "战斗", "前进", "休息", "撤退", "逃跑" } };
        callBonuses = new int[] { 5, 4, 3, 0, -2, -3 };
        screenLayers = new SpriteList(screenWidth, screenHeight);
        init();
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // The role menu (hero.labels) and its Cancel. 攻击, 治疗 and 号召 show the range and wait for a
    // target (328448) with chosenCommand 0 (foes), 1 (one ally) or 3 (allies in the area); 变身
    // starts the reels at once; 待命 ends the unit's turn.
    void onCommand(String label) {
        board.cursorVisible = true;
        if (label.equals("待命")) {
            endTurn();
        } else if (label.equals("变身")) {
            chosenCommand = 2;
            setupStage();
        } else if (label.equals("取消")) {
            screenState = 327936;
            hero.relocate(cursorX, 0, cursorY, 0, 3);
            drawMoveRange();
        } else {
            chosenCommand = label.equals("治疗") ? 1 : label.equals("号召") ? 3 : 0;
            units = null;
            screenState = 328448;
            focusOnUnit(hero);
        }
    }

    // Starts the battle screen for hero against selectedUnit or units. The computer's units strike
    // without a game (657665 for allies, 657921 for enemies); the player's pick their class's mode:
    // the reels (变身), the call (号召), the archer's ring, the swordsman's gauge, else the digits.
    void setupStage() {
        if (units == null && selectedUnit != null) {
            units = new Vector();
            units.addElement(selectedUnit);
        }
        board.cursorVisible = false;
        animCounter = 0;
        pauseElapsedMs = 0;
        selectedIndex = 0;
        attackIndex = 0;
        firePressUsed = false;
        targetRingShown = false;
        hitFlashShown = false;
        rageHit = criticalFlag = strongHit = false;
        floatText = "";
        for (int i = 0; i < 3; i++) {
            gaugeTrails[i] = 0;                            // dispose cleared the slots
        }
        // Slot 2 takes image 10, the light strip shown for fallen units.
        slotImages[2] = battleImage(10);
        if (hero.getKind() != 0) {
            // getKind 16 is group 1, the allies; any other non-zero kind is an enemy.
            screenState = hero.getKind() == 16 ? 657665 : 657921;
            standSlot(1, hero);
            standSlot(0, selectedUnit);
        } else if (chosenCommand == 2) {
            screenState = 656385;
            counter = 0;
            reelFaces = new int[3];
            reelStops = new int[3];
            reelOffset = 44;
            reelScrollStep = 0;
            duration = 2000;
            standSlot(1, hero);
        } else if (hero.frameIndex == 6 && chosenCommand == 3) {
            screenState = 656641;
            phase = 0;
            callRows = new int[] { 5, 5 };
            standSlot(1, hero);
        } else if (hero.frameIndex == 4) {
            // The archer draws its bow in slot 0 (655874); the targets slide through slot 1.
            screenState = 655873;
            duration = 500;
            standSlot(0, hero);
        } else {
            standSlot(1, hero);
            standSlot(0, selectedUnit);
            if (hero.frameIndex == 2) {
                screenState = 656129;
                gaugeHitCount = hero.pendingSteps;
                gaugeStopHeights = new int[hero.pendingSteps];
                sweepHeight = 0;
                // Each step gets 1200 ms, so 3 steps give 3600 ms.
                duration = hero.pendingSteps * 1200;
            } else {
                screenState = 655617;
                digitText = buildPattern(hero);
                digitCount = 9;
                digitsEntered = 0;
                duration = 6000;
            }
        }
        frameTimer = new Timer();
        frameTask = new BattleUpdateTask(this);
        // The battle task repeats every tickMs (80 ms) until dispose cancels it.
        frameTimer.schedule(frameTask, tickMs, tickMs);
    }

    // Shows the unit standing in a slot, with its sheet: own types on the left (pos.stand.1 at
    // leftFighterPosition), the others on the right (pos.stand.2 at rightFighterPosition).
    void standSlot(int slot, Actor unit) {
        slotImages[slot] = battleImage(11 + unit.frameIndex);
        slotSides[slot] = unit.frameIndex < firstEnemyType ? 0 : 1;
        if (unit.frameIndex < firstEnemyType) {
            setSlot(slot, "pos.stand.1", -1, unit.frameIndex, leftFighterPosition);
        } else {
            setSlot(slot, "pos.stand.2", (unit.frameIndex - firstEnemyType) % 4, (unit.frameIndex - firstEnemyType) / 4, rightFighterPosition);
        }
    }

    // A unit's battle sheet or the light strip from the image chunk.
    Image battleImage(int index) {
        return Image.createImage(imageData[resourceIndex], frameCoords[resourceIndex][index][0], frameCoords[resourceIndex][index][1]);
    }

    // Ends the battle screen: stops updateBattle and clears its clips, images, ring and float text.
    void dispose() {
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        for (int i = 0; i < 3; i++) {
            setSlot(i, null, -1, -1, null);
            slotImages[i] = null;
        }
        targetPortrait = null;
        targetRingShown = false;
        floatText = "";
        floatTextParams[1] = 0;
    }

    // The battle backdrop: the own unit's card above the fight and the enemy's card below it.
    void paintPanel(Graphics g, boolean isPaintingCard) {
        drawPanel(g, 0, 0, screenWidth, headerHeight, 1);
        if (isPaintingCard) {
            drawPanel(g, 0, headerHeight + fightAreaHeight, screenWidth, screenHeight - headerHeight - fightAreaHeight, 1);
        }
    }

    // Fills poseClips with the battle clips in resourcePath/pose: a short count, then per clip its
    // name, a byte count of layers, and per layer a byte count of frames, each a byte column and
    // two short offsets. A negative column leaves that frame's offset null, so it is not drawn.
    void loadPoseTable() {
        poseClips = new Hashtable();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath + "/pose"));
            for (int n = in.readShort(); n > 0; n--) {
                String name = in.readUTF();
                Object[] layers = new Object[in.readByte()];
                for (int l = 0; l < layers.length; l++) {
                    int[] columns = new int[in.readByte()];
                    int[][] offsets = new int[columns.length][];
                    for (int f = 0; f < columns.length; f++) {
                        columns[f] = in.readByte();
                        int x = in.readShort();
                        int y = in.readShort();
                        if (columns[f] >= 0) {
                            offsets[f] = new int[] { x, y };
                        }
                    }
                    layers[l] = new Object[] { columns, offsets };
                }
                poseClips.put(name, layers);
            }
            in.close();
        } catch (Exception ex) {
        }
    }

}
