package game;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Game canvas whose key handling is a state machine keyed on screenState. Most state values are
 * grouped so that the bits in 0xff00 can be masked off; for example 524544 and 524800 both reduce
 * to 524288.
 */
public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable
{
    public static final int SEED = 657923;
    int cursorCol;
    int centerX;
    int centerY;
    int[] anchorPos;
    int gridOffsetX;
    String timerText;
    int turnLimit;
    int[][] shapeMask;
    int hitFlag;
    public boolean musicPending;
    public int volume;
    int savedSetting;
    int savedOptions;
    int savedVolume;
    int[][] positions;
    int cursorX;
    int cursorY;
    boolean paused;
    int caseCode;
    String[] commandNames;
    int tickCount;
    String failMessage;
    String successMessage;
    int damageCount;
    String pendingText;
    int pathStep;
    boolean fastForward;
    LayerList currentScreen;
    int charIndex;
    public int setting;
    Actor selectedUnit;
    int selectedIndex;
    Vector units;
    int cursorRow;
    boolean shown;
    int effectTimer;
    Font font;
    int screenState;
    int nextState;
    int[] actionLog;
    int frameTimer;
    int elapsed;
    int messageY;
    int cursorX2;
    LayerList previousScreen;
    int nextStage;
    int fireKeyCode;
    int altKeyA;
    int activeEffect;
    public Board board;
    int attackValue;
    int barY2;
    Image titleImage;
    int animationTicks;
    int[][] directions;
    int baseOffset;
    int offsetTop;
    int altKeyB;
    public Vector[] unitLists;
    Hashtable cache;
    int screenHeight;
    int screenWidth;
    int inputCount;
    Actor hero;
    int animFrame;
    boolean actionPending;
    boolean dirty;
    boolean disposed;
    SoundPlayer soundPlayer;
    public int options;
    int stageId;
    boolean busy;
    int mode;
    int jumpIndex;
    TextScroller dialog;
    int margin;
    int marginRight;
    int aboutTop;
    int animCounter;
    DrawableList cursorMenu;
    int keyState;
    int[][] rangeGrid;
    YG displayHelper;

    /**
     * Dispatches one key according to screenState. The method is synchronized, so a key is handled
     * as a whole against the other synchronized members. Any exception raised while handling a key
     * is swallowed, and that key is simply dropped.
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
            if (kc == altKeyA)
            {
                kc = fireKeyCode;
            }
            else if (kc == altKeyB)
            {
                kc = offsetTop;
            }
            switch (screenState)
            {
                // Any key at all, including one with no game action, leaves the title screen for
                // the main menu.
                case 65536:
                {
                    soundPlayer.play(0, 1, 0);
                    showSubMenu(131328);
                    titleImage = null;
                    return;
                }
                case 131328:
                {
                    // The fire key code is tested before getGameAction, because a soft-key code is
                    // not mapped to FIRE by getGameAction. An invalid key code makes getGameAction
                    // throw, and the outer catch ignores it.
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
                            // The value of inputCount is the highlighted row of the menu when Fire
                            // is pressed.
                            switch (inputCount)
                            {
                                case (0):
                                {
                                    showEventLabel(0, 2);
                                    return;
                                }
                                case (1):
                                {
                                    // When loadRecords(0) fails, the game starts fresh at stage 1
                                    // with an empty cache.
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
                                    // The value 524544 marks the settings screen as opened from
                                    // the main menu, so Cancel or Fire returns here.
                                    this.resetState(524544);
                                    return;
                                }
                                case (3):
                                {
                                    // The help submenu opens with its cursor on row 1, because row
                                    // 0 there is the way back.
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
                                    // The about text is shown in a scroller, and state 16711680
                                    // sends later keys to the dialog handler. Cancel there returns
                                    // to the main menu.
                                    String text = "内容提供：\n";
                                    text = text + "    示例游戏工作室 \n" +
                                           "示例平台代理发行 \n\n" +
                                           "客服电话： \n" +
                                           "    4000000000\n" +
                                           "联系人： \n" +
                                           "    王小明\n" +
                                           "邮件地址： \n" +
                                           "    support@publisher.example  ";

                                    // The scroller height leaves room for caseCode plus two lines
                                    // of the font below the text.
                                    dialog = new TextScroller(font, margin, aboutTop, screenWidth -
                                                              (margin + marginRight), screenHeight - caseCode - font.getHeight() * 2);
                                    dialog.listener = this;
                                    dialog.setShadow(true, 0xC08060);
                                    dialog.start(text, 250, messageY, 0xFFFFFF, 3);
                                    screenState = 16711680;
                                    return;
                                }
                                case (6):
                                {
                                    // Sound is released before notifyDestroyed, since under MIDP
                                    // the MIDlet must free its resources before calling it. The
                                    // displayHelper field must be the MIDlet for this cast to
                                    // work; otherwise the outer catch drops the key.
                                    soundPlayer.releaseAll();
                                    ((MIDlet) displayHelper).notifyDestroyed();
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
                    if (kc == offsetTop)
                    {
                        board.cursorVisible = true;
                        screenState = nextStage;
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
                            switch (inputCount)
                            {
                                case (1):
                                {
                                    // The end-turn entry clears flag bit 4 and resumes the
                                    // animation of every unit in unitLists[0]. A failure on one
                                    // unit is ignored, so the remaining units are still reset.
                                    for (Enumeration e = unitLists[0].elements(); e.hasMoreElements(); )
                                    {
                                        Actor unit = (Actor) e.nextElement();
                                        try
                                        {
                                            unit.setFlag((byte) 4, false);
                                            unit.animation.resume();
                                        }
                                        catch (Exception ex)
                                        {
                                        }
                                    }
                                    screenState = 393216;
                                    setPhase(16);
                                    return;
                                }
                                case (2):
                                {
                                    showMessage(pendingText);
                                    return;
                                }
                                case (3):
                                {
                                    // The value 524800 marks the settings screen as opened from
                                    // the in-game menu.
                                    disposed = false;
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
                                    disposed = false;
                                    showSubMenu(131328);
                                    return;
                                }
                                case (6):
                                {
                                    soundPlayer.releaseAll();
                                    ((MIDlet) displayHelper).notifyDestroyed();
                                    return;
                                }
                                default:
                                {
                                    // Any row without its own action closes the menu the same way
                                    // Cancel does.
                                    board.cursorVisible = true;
                                    screenState = nextStage;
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
                    if (kc == offsetTop)
                    {
                        // Cancel goes through onCommand as a label, so it follows the same path as
                        // the menu entries.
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
                            // The value of inputCount must index commandNames. An index out of
                            // range throws, and the outer catch drops the key.
                            onCommand(commandNames[inputCount]);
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
                                // Area effects apply only while hero.hitPoints is strictly between
                                // 20 and 30. For any other value, Fire on row 0 does nothing.
                                if (hero.hitPoints > 20 && hero.hitPoints < 30)
                                {
                                    // When activeEffect is 1, the units vector already built is
                                    // kept. When it is 0, opposed units are gathered. Any other
                                    // value gathers units of the hero's kind.
                                    if (activeEffect != 1)
                                    {
                                        // gather the units covered by the area shape around the centre
                                        units = new Vector();
                                        int length = shapeMask.length;
                                        // The mask is square and centred on centerX, centerY. For
                                        // example, a length of 5 covers the columns from centerX -
                                        // 2 to centerX + 2.
                                        int startX = centerX - length / 2;
                                        int startY = centerY - length / 2;
                                        for (int row = 0; row < length; row++)
                                        {
                                            for (int col = 0; col < length; col++)
                                            {
                                                if (shapeMask[row][col] > 0)
                                                {
                                                    Actor unit = getUnitAt(startX + col, startY + row);
                                                    if (activeEffect == 0)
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
                            // Any row other than 0 puts the hero back at cursorX, cursorY and
                            // returns to the move state.
                            clearAttackRange();
                            board.cursorVisible = true;
                            screenState = 327936;
                            hero.relocate(cursorX, 0, cursorY, 0, 3);
                            updateView();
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
                    if (kc == offsetTop)
                    {
                        // Going back out of help lands on the Help row of the menu that opened it:
                        // row 3 in the main menu and row 4 in the in-game menu.
                        if (screenState == 132353)
                        {
                            showSubMenu(131328);
                            inputCount = 3;
                        }
                        else
                        {
                            disposed = true;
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
                            disposed = false;
                            String text = "";
                            switch (inputCount)
                            {
                                case (0):
                                {
                                    if (screenState == 132353)
                                    {
                                        showSubMenu(131328);
                                        inputCount = 3;
                                        return;
                                    }
                                    disposed = true;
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
                                // A row beyond 5 opens the dialog with empty text.
                                default:
                                {
                                    break;
                                }
                            }
                            // The current screen is stored here, and closing the help text puts it
                            // back.
                            previousScreen = currentScreen;
                            dialog = new TextScroller(font, margin, margin, screenWidth - (margin + marginRight), screenHeight - caseCode - font.getHeight() * 2);
                            dialog.listener = this;
                            dialog.setShadow(true, 0xC08060);
                            dialog.start(text, 250, messageY, 0xFFFFFF, 3);
                            // The help-text state records which submenu opened it, so that Cancel
                            // can return there. The value 589825 pairs with 132353, and 589826
                            // pairs with 132354.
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
                        if (kc == offsetTop)
                        {
                            soundPlayer.play(0, 1, 0);
                            ((TextScroller) ((DrawableList) currentScreen.elementAt(0)).lastElement()).stopped = true;
                            return;
                        }
                        int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                        switch (a)
                        {
                            case FIRE:
                            {
                                soundPlayer.play(0, 1, 0);
                                TextScroller tmp = (TextScroller) ((DrawableList) currentScreen.elementAt(0)).lastElement();
                                // Fire switches fast scrolling on and off. Cancel sets stopped
                                // instead.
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
                    if (kc == offsetTop)
                    {
                        soundPlayer.play(0, 1, 0);
                        clearMoveRange();
                        screenState = nextStage;
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // Fire on the hero's own tile opens the action menu without moving.
                            if (board.cursorX == hero.col && board.cursorY == hero.row)
                            {
                                clearMoveRange();
                                showMenu();
                                return;
                            }
                            // A null path leaves the state unchanged, so the key has no effect.
                            directions = tracePath(board.cursorX, board.cursorY);
                            if (directions != null)
                            {
                                pathStep = 0;
                                updateDirectionSprites();
                            }
                            return;
                        }
                        default:
                        {
                            handleKey(kc);
                            return;
                        }
                    }
                }
                case 328448:
                {
                    int cx = board.cursorX;
                    int cy = board.cursorY;
                    if (kc == offsetTop)
                    {
                        soundPlayer.play(0, 1, 0);
                        clearAttackRange();
                        // Cancel during targeting puts the hero back at cursorX, cursorY, the
                        // position held from before the move.
                        hero.relocate(cursorX, 0, cursorY, 0, 3);
                        screenState = nextStage;
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            soundPlayer.play(0, 1, 0);
                            // A target is picked unless frameIndex is 4, or frameIndex is 6 while
                            // activeEffect is 3 or 4. Those cases go to the effect handling below.
                            if (hero.frameIndex != 4 && (hero.frameIndex != 6 || activeEffect != 3 && activeEffect != 4))
                            {
                                selectedUnit = findUnitAt(hero, board.cursorX, board.cursorY);
                                if (selectedUnit != null)
                                {
                                    // When hitPoints equals 2, the chosen target comes first,
                                    // followed by the opposed neighbours clockwise. For example, a
                                    // target at offset (0, 1) has index 2, so the order is that
                                    // target, then indices 3 to 7, then 0 and 1.
                                    if(hero.hitPoints == 2)
                                    {
                                        // sweep the eight neighbours, starting after the chosen target
                                        int m[][] = {{1, 0}, {1, 1}, {0, 1}, { -1, 1}, { -1, 0}, { -1, -1}, {0, -1}, {1, -1}};
                                        int off_x = board.cursorX - hero.col;
                                        int off_y = board.cursorY - hero.row;
                                        units = new Vector();
                                        units.addElement(selectedUnit);
                                            int ttt=0;
                                            for(ttt=0; ttt<8; ttt++){
                                            // If the target is not an adjacent tile, ttt ends at
                                            // 8. The first loop then runs no times, and the second
                                            // loop covers all eight neighbours.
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
                                    }else if(hero.hitPoints > 10 && hero.hitPoints < 20)
                                    {
                                        // pierce along the line towards the target
                                        int mx = hero.col;
                                        int my = hero.row;
                                        int xStart = selectedUnit.col - mx;
                                        int yStart = selectedUnit.row - my;
                                        // Each axis steps by the sign of its offset, so a target
                                        // that is not straight or diagonal is followed only
                                        // roughly.
                                        int plusX =  xStart == 0?0:(xStart > 0 ? 1 : -1);
                                        int plusY = yStart == 0?0:(yStart > 0 ? 1 : -1);
                                        // The line is hitPoints - 10 tiles long. For example, 13
                                        // gives 3 tiles. Every Actor on those tiles is added
                                        // whatever its side.
                                        int plus = hero.hitPoints - 10;
                                        for(int t=0; t<plus; t++){
                                            mx += plusX;
                                            my += plusY;
                                             Actor item = getUnitAt(mx, my);
                                             if (item != null){
                                                 // A new vector is created only when units is null;
                                                 // otherwise the units already in it are kept and
                                                 // added to.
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
                            if (activeEffect == 1)
                            {
                                int ofsX = cx - centerX;
                                int ofsY = cy - centerY;
                                try
                                {
                                    // The cursor's offset from the centre indexes the mask. An
                                    // offset outside the mask throws, which sends the player back
                                    // to the menu.
                                    int half = shapeMask.length / 2;
                                    if (shapeMask[half + ofsY][half + ofsX] > 0)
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
                                                    // The first Actor of the hero's kind on the tile
                                                    // becomes the only unit affected.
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
                            showConfirm();
                            return;
                        }
                        default:
                        {
                            handleKey(kc);
                            return;
                        }
                    }
                }
                case 393227:
                {
                    try
                    {
                        if (kc == offsetTop)
                        {
                            soundPlayer.play(0, 1, 0);
                            ((TextScroller) cursorMenu.lastElement()).stopped = true;
                            return;
                        }
                        int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                        switch (a)
                        {
                            case FIRE:
                            {
                                soundPlayer.play(0, 1, 0);
                                // The same toggle as the message states, but the scroller is the
                                // last element of cursorMenu.
                                TextScroller tmp = (TextScroller) cursorMenu.lastElement();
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
                        if (kc == offsetTop)
                        {
                            soundPlayer.play(0, 1, 0);
                            if (screenState == 16711680)
                            {
                                dialog = null;
                                showSubMenu(131328);
                                return;
                            }
                            // When returning to the in-game help submenu, disposed is set again,
                            // as it is when that submenu is left.
                            if (screenState == 589826)
                                disposed = true;
                            currentScreen = previousScreen;
                            screenState = screenState == 589825 ? 132353 : 132354;
                            previousScreen = null;
                            return;
                        }
                        int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                        switch (a)
                        {
                            case UP:
                            {
                                // Up and Down turn pages only while another page exists in that
                                // direction. If no dialog is open, the catch below ignores the
                                // key.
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
                    if (kc > 48 && kc < 58 && cursorX2 < turnLimit)
                    {
                        if (kc == timerText.charAt(cursorX2))
                        {
                            soundPlayer.play(0, 1, 0);
                            cursorX2++;
                            // With a turnLimit of 4 and a timerText of "3719", the keys 3, 7, 1
                            // and 9 must be pressed in that order. The timerText string must have
                            // at least turnLimit characters.
                            if (cursorX2 == turnLimit)
                            {
                                hitFlag = 1;
                                screenState = 655618;
                                setSlot(1, "pos.attack.1", - 1, hero.frameIndex, anchorPos);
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
                            // The actionPending flag lets only the first Fire count, until it is
                            // cleared outside this method.
                            if (!actionPending)
                            {
                                actionPending = true;
                                int point;
                                if (screenState == 655876)
                                {
                                    // State 655876 always scores 150. The other two states score
                                    // by closeness instead.
                                    point = 150;
                                    busy = true;
                                }
                                else
                                {
                                    int dist = Math.abs(positions[1][0] - gridOffsetX);
                                    // The score is 100 minus the distance between positions[1][0]
                                    // and gridOffsetX, floored at 0. For example, a distance of 30
                                    // scores 70, and a distance of 120 scores 0.
                                    point = 100 - (dist > 100 ? 100 : dist);
                                    busy = false;
                                }
                                // The nextState field records which of the three states fired.
                                nextState = screenState;
                                screenState = 655878;
                                animFrame = 0;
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
                            if (!actionPending && damageCount > 0)
                            {
                                screenState = 656130;
                                animFrame = 0;
                                actionPending = true;
                                // Presses fill actionLog from index 0 upward. For example, with
                                // pendingSteps at 3, damageCount counts down 3, 2, 1 and fills
                                // slots 0, 1 and 2.
                                actionLog[hero.pendingSteps - damageCount] = attackValue;
                                damageCount--;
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
                            screenState = 656386;
                            animFrame = 0;
                            animationTicks = 22;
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
                    if (kc == offsetTop)
                    {
                        // Cancel goes back to the main menu with the cursor on row 1.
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
                                screenState = 721152;
                                setFullScreenMode(false);
                                // The state changes before the send, which blocks, so screenState
                                // no longer reads 720896 while the message is being sent. Full
                                // screen mode is turned off for the send and turned back on
                                // afterwards on both outcomes.
                                MessageConnection mc = (MessageConnection) Connector.open("sms://12345678");
                                TextMessage msg = (TextMessage) mc.newMessage("text");
                                msg.setPayloadText("SMS_CODE_PLACEHOLDER");
                                mc.send(msg);
                                mc.close();
                                setFullScreenMode(true);
                                // Only a completed send negates stageId and moves on.
                                stageId = -stageId;
                                checkFlag();
                                this.advanceState(0);
                                return;
                            }

                            catch (Exception e)
                            {
                                setFullScreenMode(true);
                                currentScreen.removeAllElements();
                                DrawableList cm1 = new DrawableList(0, 0);
                                TextScroller dialog = new TextScroller(font, margin, margin, screenWidth - (margin + marginRight), screenHeight - caseCode - font.getHeight() * 2);
                                cm1.addElement(dialog);
                                currentScreen.addElement(cm1);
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
                    if (kc == offsetTop)
                    {
                        // Cancel on the failure screen quits the application.
                        soundPlayer.releaseAll();
                        ((MIDlet) displayHelper).notifyDestroyed();
                        return;
                    }
                    int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                    switch (a)
                    {
                        case FIRE:
                        {
                            // Fire rebuilds the screen with successMessage and goes back to 720896
                            // with the cursor on row 0.
                            currentScreen.removeAllElements();
                            DrawableList cm1 = new DrawableList(0, 0);
                            TextScroller dialog1 = new TextScroller(font, margin, margin, screenWidth - (margin + marginRight), screenHeight - caseCode - font.getHeight() * 2);
                            cm1.addElement(dialog1);
                            currentScreen.addElement(cm1);
                            dialog1.setShadow(true, 0xC08060);
                            dialog1.start(successMessage, 250, messageY, 0xFFFFFF, 3);
                            inputCount = 0;
                            barY2 = 2;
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
                        // The value 0xff00 is masked off, so 393216 plus any bits in 0xff00 lands
                        // here. Bit 4 lies outside the mask, which is why 393220 has its own case.
                        case 393216:
                        {
                            int cx = board.cursorX;
                            int cy = board.cursorY;
                            if (fastForward && kc == '2')
                            {
                                soundPlayer.play(0, 1, 0);
                                startTimer(393222);
                                return;
                            }
                            if (fastForward && kc == '0')
                            {
                                soundPlayer.play(0, 1, 0);
                                // Key '0' lowers stageId by 2 and then makes the same
                                // startTimer(393222) call as key '2'. Both keys work only while
                                // fastForward is set.
                                stageId -= 2;
                                startTimer(393222);
                                return;
                            }
                            // Key '3' moves the selection through selectNode, the same call that
                            // Fire makes on a tile without a selectable unit.
                            if (kc == '3')
                            {
                                selectNode(0, hero);
                                return;
                            }
                            if (kc == offsetTop)
                            {
                                board.cursorVisible = false;
                                // The full state, 0xff00 bits included, is stored in nextStage.
                                // Leaving the in-game menu through Cancel or its default entry
                                // restores exactly this state.
                                nextStage = screenState;
                                showSubMenu(131584);
                                return;
                            }
                            if (kc == '1')
                            {
                                soundPlayer.play(0, 1, 0);
                                // Key '1' sets bit 4, which moves 393216 to 393220. That state
                                // clears the bit again to come back.
                                screenState |= 4;
                                disposed = false;
                                return;
                            }
                            int a = kc == fireKeyCode ? FIRE : getGameAction(kc);
                            switch (a)
                            {
                                case FIRE:
                                {
                                    soundPlayer.play(0, 1, 0);
                                    // The variable gen stays 1 when the tile holds no Actor. In
                                    // that case Fire passes on to selectNode instead of opening a
                                    // move range.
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
                                                // Only the first Actor in the tile's list is
                                                // examined, and hero is reassigned to it even when
                                                // it cannot act. A unit of kind 0 with flag bit 4
                                                // clear gets a move range; any other unit consumes
                                                // the key.
                                                hero = (Actor) o;
                                                if (hero.getKind() == 0 && (hero.flags & 4) != 4)
                                                {
                                                    screenState = 327936;
                                                    computeMoveRange(hero);
                                                    gen = 0;
                                                    break;
                                                }
                                                // Here the first Actor cannot be selected, so the
                                                // key is consumed without calling selectNode.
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
                                    handleKey(kc);
                                    return;
                                }
                            }
                        }
                        case 393220:
                        {
                            // While bit 4 is set, only '1', Cancel or Fire leave the state. Every
                            // other key goes on to handleKey.
                            if (kc != '1' && kc != offsetTop && kc != fireKeyCode)
                            {
                                handleKey(kc);
                                return;
                            }
                            soundPlayer.play(0, 1, 0);
                            // Clearing bit 4 drops back to the 393216 case with the 0xff00 bits
                            // kept. The disposed flag is set here and cleared on entry.
                            screenState &= ~4;
                            disposed = true;
                            return;
                        }
                        // Two values reach this case: 524544 (524288 + 256, opened from the main
                        // menu) and 524800 (524288 + 512, opened from the in-game menu). The
                        // unmasked screenState is checked below to decide which menu to go back
                        // to.
                        case 524288:
                        {
                            if (kc == offsetTop)
                            {
                                // Cancel throws away the changes by restoring the values saved on
                                // entry. The music is then started or stopped so that it matches
                                // the restored bit 2 of options.
                                volume = savedVolume;
                                setting = savedSetting;
                                options = savedOptions;
                                soundPlayer.play(0, 1, 0);
                                applyVolume();
                                if ((options & 2) != 0 && soundPlayer.player == null)
                                {
                                    soundPlayer.play(0, 1, 1);
                                }
                                if ((options & 2) == 0 && soundPlayer.player != null)
                                {
                                    soundPlayer.stop();
                                }
                                // Puts the cursor back on the Settings row of the menu that opened
                                // this screen. That row is 2 in the main menu and 3 in the in-game
                                // menu.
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
                                case LEFT:
                                case RIGHT:
                                {
                                    soundPlayer.play(1, 1, 0);
                                    switch (inputCount)
                                    {
                                        case (0):
                                        {
                                            // toggle sound
                                            if ((options & 2) == 0)
                                            {
                                                // Turning sound on only raises musicPending, and
                                                // nothing is played from here. Turning it off stops
                                                // playback at once.
                                                options |= 2;
                                                musicPending = true;
                                                return;
                                            }
                                            options &= ~2;
                                            soundPlayer.stop();
                                            return;
                                        }
                                        case (1):
                                        {
                                            // Volume moves in steps of 5. The bound is checked
                                            // before each step, so the value stays within 0..100
                                            // only while it is a multiple of 5. For example, 100 +
                                            // 5 is refused, but 98 would become 103.
                                            if (a == LEFT)
                                            {
                                                if (volume > 0)
                                                {
                                                    volume -= 5;
                                                }
                                            }
                                            else if (volume < 100)
                                            {
                                                volume += 5;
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
                                    // Fire keeps the new values by calling saveSettings, then
                                    // returns to the same menu row that Cancel would.
                                    saveSettings();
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

}
