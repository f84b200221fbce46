package game;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas implements Anchored, Listener, Runnable {

    public static final int SEED = 657923;

    int maxUnits;
    int cursorSpeed;
    public int maxLevel2;
    int progressBarHeight;
    boolean loadStarted;
    int loadPercent;
    int progressBarWidth;
    int cellSizeX;
    int cellSizeY;
    int itemHeight;
    String[] menuItems;
    int menuWidth;
    int menuX;
    int menuPosY;
    int levelProgress;
    int fadeLevel;
    int fadeStep;
    int dialogHeight;
    int dialogWidth;
    int copyrightY;
    DrawableList currentScreen;
    int bottomMargin;
    Image bigImage;
    Image arrowImage;
    boolean paused2;
    /** 是否需要更新状态 */
    boolean needsRedraw;
    int frameCounter;
    Font font;
    int screenState;
    int counter;
    int displayY;
    int healRate;
    int effectCounter;
    int effectTimer;
    Actor focusedUnit;
    boolean effectsOn;
    boolean blinkOn;
    int counterI;
    Image splashImage;
    public MapView board;
    int infoX;
    int frameCount;
    int itemGap;
    int legendGap;
    int[] legendColors;
    int boardAreaHeight;
    int boardOffsetY;
    int legendY;
    String[] legendLabels;
    int itemCount;
    int cursorHeight;
    int cursorWidth = 11;
    String[] optionLabels;
    int optionRow;
    int optionX;
    int optionSpacing;
    int labelX;
    int openX;
    int closeX;
    int buttonWidth2;
    public int maxLevel;
    Image backdropImage;
    Image background;
    boolean drawing;
    int battleStep;
    Image spriteSheet2;
    String[] unitNames;
    public Vector[] unitLists;
    int[] heroLevels;
    Image loseImage;
    /** 屏幕高度 */
    int screenHeight;
    /** 屏幕宽度 */
    int screenWidth;
    int inputCount;
    /** 是否显示信息面板 */
    boolean infoPanelVisible;
    int[] colorTable;
    public int optionFlags;
    int stageId;
    int line2Y;
    public int flags;
    int line1Y;
    int focusSlot;
    TextScroller dialog;
    int iconCount;
    int iconRowY;
    String[][] chapterTitles;
    MessageBox messageBox;
    int dialogHeight2;
    int counter2;
    int cursorCol;
    int[][] bufferMap;
    int cursorRow;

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
                    g.drawImage(background, (screenWidth - 109) / 2, iconCount, Graphics.LEFT | Graphics.TOP);
                    // 闪烁文字
                    String msg = "请按任意键开始";
                    // Repeats fadeLevel in the red, green and blue bytes, so the prompt pulses in
                    // grey between black and white.
                    g.setColor(fadeLevel * 256 * 256 + fadeLevel * 256 + fadeLevel);
                    fadeLevel += fadeStep;
                    // The level is clamped to 0..255 and the step reverses at each end, so the
                    // text fades in and out every few frames.
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        fadeStep = - fadeStep;
                    } else if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        fadeStep = - fadeStep;
                    }
                    g.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, iconRowY, Graphics.LEFT | Graphics.TOP);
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
                    currentScreen.paint(g);
                    break;
                case 393224:   // 载入界面
                    drawBackdrop(g);
                    g.setColor(0xfda43a);
                    int i = font.stringWidth(chapterTitles[(flags & 1 << (stageId - 1)) == 0 ? -1 : stageId][0]);
                    g.drawString(chapterTitles[(flags & 1 << (stageId - 1)) == 0 ? -1 : stageId][0], (screenWidth - i) / 2, line1Y, Graphics.LEFT | Graphics.TOP);
                    i = font.stringWidth(chapterTitles[(flags & 1 << (stageId - 1)) == 0 ? -1 : stageId][1]);
                    g.drawString(chapterTitles[(flags & 1 << (stageId - 1)) == 0 ? -1 : stageId][1], (screenWidth - i) / 2, line2Y, Graphics.LEFT | Graphics.TOP);
                    g.drawString("请稍候......", cellSizeX, cellSizeY, Graphics.LEFT | Graphics.TOP);
                    g.drawRect(cellSizeX, cellSizeY + font.getHeight() + 4, progressBarWidth, progressBarHeight);
                    // Fill width scales the percent to the bar's inside width. For example, a
                    // width of 102 at 50 percent gives 50 px, drawn 1 px inside the border.
                    int p = loadPercent * (progressBarWidth - 2) / 100;
                    if (p > 0) { // 填充进度条
                        g.setColor(255);
                        g.fillRect(cellSizeX + 1, cellSizeY + font.getHeight() + 5, p, progressBarHeight - 1);
                    }
                    if (!loadStarted) {
                        loadStarted = true;
                        // The first paint of the loading screen starts the load through onResult,
                        // and loadStarted makes sure this happens only once per showing.
                        onResult(loadPercent, null);
                    }
                    break;
                case 524544:   // 设置界面
                case 524800:
                    drawBackdrop(g);
                    for (i = 0; i < 2; i++) { // 选项列表
                        g.setColor(inputCount == i ? 0x00ff00 : 0xffffff);
                        g.drawString(optionLabels[i], labelX, i * optionSpacing + buttonWidth2, Graphics.LEFT | Graphics.TOP);
                    }
                    // 单选按钮
                    g.setColor(inputCount == 0 ? 0x00ff00 : 0xffffff);
                    // The filled dot sits on "开" when bit 2 of optionFlags is set, otherwise on
                    // "关".
                    g.fillArc((optionFlags & 2) != 0 ? openX : closeX, buttonWidth2 + (font.getHeight() - 9) / 2, 9, 9, 0, 360);
                    g.drawArc(openX, buttonWidth2 + (font.getHeight() - 9) / 2, 9, 9, 0, 360);
                    g.drawString("开", openX + 14, buttonWidth2, Graphics.LEFT | Graphics.TOP);
                    g.drawArc(closeX, buttonWidth2 + (font.getHeight() - 9) / 2, 9, 9, 0, 360);
                    g.drawString("关", closeX + 14, buttonWidth2, Graphics.LEFT | Graphics.TOP);
                    // The filled part of the slider is maxLevel2 percent of optionX.
                    p = maxLevel2 * optionX / 100;
                    if (p > 0) {
                        g.setColor(255);
                        g.fillRect(openX, buttonWidth2 + optionSpacing + (font.getHeight() - optionRow) / 2, p, optionRow);
                    }
                    g.setColor(0xfda43a);
                    g.drawRect(openX, buttonWidth2 + optionSpacing + (font.getHeight() - optionRow) / 2, optionX, optionRow);
                    g.drawString("确定", 10, screenHeight - font.getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                    g.drawString("取消", screenWidth - font.stringWidth("取消") - 10, screenHeight - font.getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                    // Flips every frame this screen is drawn.
                    if (effectsOn) {
                        effectsOn = false;
                    } else {
                        effectsOn = true;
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
                    currentScreen.paint(g);
                    break;
                case 721152:
                    break;
                case 786432:
                    drawBackdrop(g);
                    g.setColor(0xffffff);
                    String labelText = "连接中,请稍候";
                    // Adds 0 to 10 dots, one more per frame, then starts again, an 11 frame cycle.
                    for (i = 0; i < counterI; i++)  // 动态的省略号
                        labelText += ".";
                    g.drawString(labelText, 30, screenHeight / 2, Graphics.LEFT | Graphics.TOP);
                    counterI++;
                    if (counterI > 10)
                        counterI = 0;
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
                    currentScreen.paint(g);
                    break;
                case 9502720:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 9633792:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(loseImage, (screenWidth - loseImage.getWidth()) / 2,
                            (screenHeight - loseImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case 9568256:
                    g.setColor(0xffcb05);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
                            (screenHeight - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    // States not listed above are grouped by their high byte, then by high and low
                    // byte with the middle byte masked out. For example 393220 (0x060004) masks to
                    // 393216 (0x060000) here and stays 393220 below.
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
                                            // Only the low 4 bits of the tile flags pick the
                                            // colour; values other than 1 to 3 keep the default.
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
                                            // right by 4, so colorTable needs an entry for every
                                            // value that shift can give.
                                            g.setColor(colorTable[actor.getTypeFlags() >> 4]);
                                            g.fillArc(x + actor.col * c, y + actor.row * c, c - 1, c - 1, 0, 360);
                                        }
                                    }

                                    // 高亮框
                                    g.setColor(0xffff00);
                                    // The yellow frame marks the visible window: cursorWidth by
                                    // cursorHeight cells, starting at cursorRow and cursorCol.
                                    g.drawRect(x + cursorCol * c - 1, y + cursorRow * c - 1, cursorWidth * c, cursorHeight * c);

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
                                    // The legend swatch shrinks by one pixel to match the filled
                                    // map cells.
                                    c--;
                                    h = font.getHeight();
                                    y = legendY + (h - c) / 2 + legendGap;    // 第一行y坐标
                                    // Four legend columns share the width inside an 8 px margin.
                                    // For example, 176 px wide gives 40 px per column.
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
                                    currentScreen.paint(g);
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
                                drawSprite(g, arrowImage, i, p - (paused2 ? 1 : 0), 0, 0, 13, 9);
                            }
                            if (dialog.hasPageAfter()) {
                                drawSprite(g, arrowImage, i, p + 10 + (paused2 ? 1 : 0), 0, 9, 13, 9);
                            }
                            // Flipping each frame moves the page arrows 1 px back and forth.
                            paused2 = !paused2;
                            break;
                        case 655360:
                            paintBattle(g);
                            break;
                        default:
                            currentScreen.paint(g);
                            // 类型和基本属性
                            drawInfoPanel(g);
                            break;
                    }
                    break;
            }
            // Overlays are drawn after the base screen, so menus and result boxes appear on top of
            // it.
            switch (screenState) {    // 叠加在界面上的部分
                case 131584:
                case 131840:
                case 131841:
                case 132354:
                    drawMenuItems(g);
                    break;
                case 393221:
                case 393222:
                    drawPanel(g, (screenWidth - counter2) / 2, (screenHeight - dialogHeight2) / 2, counter2, dialogHeight2, 1);
                    g.setColor(0xffffff);
                    // 393221 shows defeat; the other overlay state, 393222, shows victory.
                    String resultText = screenState == 393221 ? "失    败" : "胜    利";
                    int resultX = (screenWidth - font.stringWidth(resultText)) / 2;
                    g.drawString(resultText, resultX, (screenHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case 393227:
                    drawPanel(g, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight, 1);
                    messageBox.paint(g);
                    break;
                default:
                    break;
            }
            // State updates run only after a full frame has been drawn.
            if (needsRedraw) {
                updateState();
            }
        } catch (Exception e) {
        }
        // Because exceptions above are swallowed, the flag is always cleared even after a failed
        // frame.
        drawing = false;
    }

    /** 绘制背景 */
    void drawBackdrop(Graphics g) {
        int p = levelProgress;
        // Starting one tile width left of the screen keeps the left edge covered at every scroll
        // offset.
        for (int p2 = p / 5 % 64 - 64; p2 < screenWidth; p2 += 64)
            drawSprite(g, backdropImage, p2, 0, 0, 0, 64, 7);
        for (int p2 = p / 10 % 64 - 64; p2 < screenWidth; p2 += 64)
            drawSprite(g, backdropImage, p2, 10, 0, 7, 64, 15);
        for (int p2 = p / 15 % 31 - 31; p2 < screenWidth; p2 += 31)
            drawSprite(g, backdropImage, p2, 28, 0, 22, 31, 11);
        for (int p2 = p / 20 % 31 - 31; p2 < screenWidth; p2 += 31)
            drawSprite(g, backdropImage, p2, 40, 0, 33, 31, 5);
        for (int p2 = p / 20 % 109 - 109; p2 < screenWidth; p2 += 109)
            drawSprite(g, backdropImage, p2, screenHeight - 48, 0, 38, 109, 25);
        // Adding 10 per call moves the first layer 2 px per frame and the slowest layers about 0.5
        // px.
        levelProgress += 10;
    }

    /**
     * 画一个对话框。
     */
    synchronized void drawPanel(Graphics g, int x, int y, int w, int h, int alpha) {
        int x2 = x + w;
        int y2 = y + h;
        int y3;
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
        drawSprite(g, bigImage, x, y, 0, 0, 8, 8);
        drawSprite(g, bigImage, x2 - 8, y, 8, 0, 8, 8);
        drawSprite(g, bigImage, x, y2 - 8, 0, 8, 8, 8);
        drawSprite(g, bigImage, x2 - 8, y2 - 8, 8, 8, 8, 8);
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
            // With no overlap with the current clip, nothing is drawn and the clip is left
            // unchanged.
            if (koe == null) {
                return;
            }
            // The intersection is read as two corners, x1,y1,x2,y2, so width and height are
            // differences of those corners.
            g.setClip(koe[0], koe[1], koe[2] - koe[0], koe[3] - koe[1]);
            g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
            // 还原裁剪区
            g.setClip(cx, cy, cw, ch);
        } catch (Exception e) {
        }
    }

    /** 绘制状态面板（信息面板）*/
    synchronized void drawInfoPanel(Graphics g) {
        if (infoPanelVisible && screenState != 393225) {
            if (focusedUnit != null) {
                int p1 = 0, p2 = 8;
                int panelY;
                int fromTop;
                // When the cursor is in the lower half of the visible rows, the panel goes at the
                // top; otherwise it goes at the bottom, so it does not cover the cursor.
                if (board.cursorY - cursorRow > cursorHeight / 2) {
                    panelY = frameCount - effectCounter;
                    fromTop = 1;
                } else {
                    panelY = screenHeight - effectTimer - frameCount + effectCounter;
                    fromTop = 0;
                }

                g.translate(infoX, panelY);
                // The clip shows effectTimer minus effectCounter pixels, so the panel grows into
                // view as effectCounter falls.
                g.setClip(0, fromTop != 0 ? effectCounter : 0, screenWidth - infoX * 2, effectTimer - effectCounter);
                drawPanel(g, 1, 0, screenWidth - infoX * 2 - 2, effectTimer, 1);
                g.setColor(0);
                // 画单位标识
                if (focusedUnit.frameIndex < maxLevel) {
                    g.fillRect(10, 5, 44, 16);
                    drawSprite(g, spriteSheet2, 10, 5, focusedUnit.frameIndex * 44, heroLevels[focusedUnit.frameIndex], 44, 16);
                    g.setColor(0xffffff);
                    g.drawString(unitNames[focusedUnit.cooldown], 10, 21, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setColor(0xffffff);
                    g.drawString(unitNames[focusedUnit.cooldown], 10, (effectTimer - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                // 显示等级
                g.drawString("等级 " + focusedUnit.owner, 60, 5, Graphics.LEFT | Graphics.TOP);
                g.drawString("命 ", 60, 21, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x3d1375);
                g.fillRect(bufferMap[4][0], bufferMap[4][1], cursorSpeed + 2, maxUnits + 2);
                // The value shown is capped at 9999 before it is passed to the bar.
                drawBar(g, 4, focusedUnit.speed, focusedUnit.baseFrame > 9999 ? 9999 : focusedUnit.baseFrame, cursorSpeed, maxUnits, false);
                // Undoes the translate above so that later drawing uses screen coordinates again.
                g.translate(-infoX, -panelY);
                // 面板滑入
                if (effectCounter > 0) {
                    // Slide-in: effectCounter drops by healRate each frame and stops at 0.
                    effectCounter -= healRate;
                    if (effectCounter < 0) {
                        effectCounter = 0;
                    }
                }
            }
            // The full-screen clip is restored even when no unit is focused.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** 绘制面板 */
    synchronized void drawMenuItems(Graphics g) {
        // 绘制选项面板
        int x = menuX;
        int y = menuPosY;
        int w = menuWidth;
        // Rows are itemHeight+itemGap apart, but each panel is only itemHeight-itemGap tall, which
        // leaves the gap between buttons.
        int h = itemHeight + itemGap;
        for (int i = 0; i < itemCount; i++, y += h) {
            // The selected item uses the plain style, the others the striped style.
            drawPanel(g, x, y, w, itemHeight - itemGap, inputCount == i ? 0 : 1);
            int textX = x + (w - font.stringWidth(menuItems[i])) / 2;
            int textY = y + (itemHeight - font.getHeight()) / 2;
            g.setColor(0xffffff);
            g.drawString(menuItems[i], textX, textY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
