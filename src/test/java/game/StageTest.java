/*
 * End-to-end tests that play stage 1 by simulated key presses on the Phone harness and read
 * BattleCanvas fields after each step: loading after a paid purchase, the opening dialogue and
 * scripted steps, cursor and info panel, moving and the role menu, the in-game menu rows and the
 * computer phases. The helpers playerPhase, onUnit, inGameMenu and waitFor put the game in a known
 * place first. Where screenState carries bits a test ignores, bits 8 to 15 are masked out before
 * comparing. The last two tests paint a TextScroller, and a MapView inside a ClipPanel, onto
 * offscreen images and check lines and pixels.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** A stage on the map, played with the keys: loading, scripts, cursor, moving and the menus. */
public class StageTest {

    @After
    public void unpaid() {
        Connection.paid = false;
    }

    @Test
    public void loadingShowsTheChapterThenTheMapWithItsUnits() throws Exception {
        BattleCanvas c = Phone.mainMenu();
        Connection.paid = true;
        c.stageId = 1;
        // flags2 of 0 leaves bit 0 clear, so checkFlag fails for stage 1 and the purchase screen
        // is shown.
        c.flags2 = 0;
        c.cache = new java.util.Hashtable();
        c.advanceState(0);
        Phone.press(Phone.SOFT_LEFT);                   // the purchase screen, paid
        assertEquals(393224, c.screenState);
        Phone.screen();                                 // 第一章 启程, the bar; the first paint loads
        long end = System.currentTimeMillis() + 10000;
        // Loading runs after the first paint, so the test polls up to ten seconds for the state to
        // leave 393224.
        while (c.screenState == 393224 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(100, c.nextState);
        assertEquals(16, c.board.cols);
        assertEquals(2, c.unitLists[0].size());         // 悠悠 and 海风
        assertEquals(1, c.unitLists[1].size());         // 村长, whose loss loses the stage
        assertEquals(4, c.unitLists[2].size());
        // baseType indexes unitNames, so the unit found by name must map back to the same name.
        assertEquals("悠悠", c.unitNames[c.findUnitByName("悠悠", 0, -1).baseType]);
    }

    @Test
    public void openingDialogueThenTheScriptedSteps() throws Exception {
        BattleCanvas c = Phone.stage(1);
        assertEquals(393225, c.screenState);            // dialogue 0, the arrow on 悠悠
        // Layer 0 holds the dialogue's text scroller as its last element and the arrow indicator
        // as its second.
        TextScroller text = (TextScroller) ((java.util.Vector) c.screenLayers.elementAt(0)).lastElement();
        assertTrue(((java.util.Vector) c.screenLayers.elementAt(0)).elementAt(1) instanceof ArrowIndicator);
        Phone.press(Phone.FIRE);
        assertTrue(text.fastScroll);
        Phone.press(Phone.SOFT_RIGHT);                  // stop: step 1, dialogue 1 at 10,5
        // The half-second sleep lets the script step run before its state is read.
        Thread.sleep(500);
        assertEquals(1, c.scriptStep);
        assertEquals(393225, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);                  // step 2: the enemies move first
        Thread.sleep(500);
        assertEquals(2, c.scriptStep);
        assertEquals(0x60102, c.returnState);
        Phone.toPlayerPhase(30000);
        // The selected unit is of kind 0, the player's side, once the player's phase is back.
        assertEquals(0, c.hero.getKind());
    }

    @Test
    public void arrowsMoveTheCursorAndTheInfoPanelSlidesIn() throws Exception {
        BattleCanvas c = playerPhase();
        Actor yy = c.findUnitByName("悠悠", 0, -1);
        // scrollToTile moves the cursor onto 悠悠, which makes it the focused unit.
        c.scrollToTile(yy.col, yy.row, 0);
        assertSame(yy, c.focusedUnit);
        // infoPanelSlide starts at the full panel height, hidden, and each paint lowers it by
        // infoPanelSlideStep.
        assertEquals(c.infoPanelHeight, c.infoPanelSlide);   // the panel starts hidden and slides in
        Phone.screen();
        assertEquals(c.infoPanelHeight - c.infoPanelSlideStep, c.infoPanelSlide);
        Phone.press(Phone.RIGHT);
        assertEquals(yy.col + 1, c.board.cursorX);
        // Twenty more presses run past the edge: the cursor stops at the last column and the view
        // scrolls until the last visibleColumnCount columns show.
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(c.board.cols - 1, c.board.cursorX);
        assertEquals(c.board.cols - c.visibleColumnCount, c.firstVisibleColumn);    // the view scrolled
    }

    @Test
    public void key3SelectsTheNextUnmovedUnitAndKey1TheMinimap() throws Exception {
        BattleCanvas c = playerPhase();
        Actor first = c.hero;
        // Key 3 picks another unmoved unit and the cursor follows it.
        Phone.press('3');
        assertNotSame(first, c.hero);
        assertEquals(c.hero.col, c.board.cursorX);
        Phone.press('1');
        assertEquals(0x60004, c.screenState & ~0xff00);
        // A paint between the two presses of key 1, which opens the minimap and then leaves it.
        Phone.screen();
        Phone.press('1');
        assertEquals(0x60000, c.screenState & ~0xff00);
    }

    @Test
    public void moveWalksThePathAndOpensTheRoleMenu() throws Exception {
        BattleCanvas c = playerPhase();
        Actor yy = onUnit(c, "悠悠");
        int col = yy.col;
        // Fire on an own unit shows its move range, state 327936.
        Phone.press(Phone.FIRE);
        assertEquals(327936, c.screenState);            // the move range
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0x60000, c.screenState & ~0xff00);             // Cancel
        Phone.press(Phone.FIRE);
        // Up and then Fire walks one cell up; state 328192 lasts until the walk ends on the role
        // menu, 131840.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(328192, c.screenState);            // walking
        waitFor(c, 131840, 5000);
        // The move was vertical, so the column is unchanged.
        assertEquals(col, yy.col);
        assertEquals("攻击", c.menuItems[0]);
        assertEquals("待命", c.menuItems[1]);
        Phone.press(Phone.SOFT_RIGHT);                  // 取消: back to the start, range shown
        assertEquals(327936, c.screenState);
        assertEquals(c.cursorY, yy.row);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);                          // back on its own cell
        Phone.press(Phone.FIRE);
        assertEquals(131840, c.screenState);            // no walk
    }

    @Test
    public void waitEndsTheUnitsTurnAndAttackShowsItsRange() throws Exception {
        BattleCanvas c = playerPhase();
        Actor yy = onUnit(c, "悠悠");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);                        // on its own cell: the role menu
        Phone.press(Phone.FIRE);                        // 攻击
        assertEquals(328448, c.screenState);
        // The attack range is a square mask three cells wide.
        assertEquals(3, c.attackRange.length);
        Phone.press(Phone.FIRE);                        // no foe on the cell: the menu again
        assertEquals(131840, c.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                        // 待命
        // 待命 sets bit 4, the moved flag, pauses the unit's animation and hands the turn to another
        // unit; key 3 then skips it as already moved.
        assertEquals(4, yy.flags & 4);
        assertTrue(yy.animation.paused);
        assertNotSame(yy, c.hero);                      // the next unit's turn
        Phone.press('3');
        assertNotSame(yy, c.hero);
    }

    @Test
    public void inGameMenuRows() throws Exception {
        BattleCanvas c = playerPhase();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(131584, c.screenState);
        assertEquals("胜利条件", c.menuItems[2]);
        inGameMenu(c, 0);                               // 返回游戏
        assertEquals(0x60000, c.screenState & ~0xff00);
        inGameMenu(c, 2);                               // 胜利条件
        assertEquals(393227, c.screenState);
        assertTrue(c.objectiveText.indexOf("村长") > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals(0x60000, c.screenState & ~0xff00);
        inGameMenu(c, 4);                               // 游戏帮助, and back to its row
        // Help opens as 132354, and Cancel returns to the menu on row 4, kept in inputCount.
        assertEquals(132354, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(131584, c.screenState);
        assertEquals(4, c.inputCount);
        inGameMenu(c, 3);                               // 游戏设置, then back to the map
        assertEquals(524800, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(131584, c.screenState);
        // A second Cancel closes the menu and brings the info panel back.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(c.infoPanelShown);                         // the info panel shows again
        inGameMenu(c, 1);                               // 回合结束: the other sides, then ours
        // Ending the turn leaves the menu while the other sides play their phases.
        assertTrue(c.screenState != 131584);
        Phone.toPlayerPhase(60000);
        assertEquals(0, c.hero.getKind());
        inGameMenu(c, 5);                               // 回主菜单
        assertEquals(131328, c.screenState);
    }

    /** Opens the in-game menu with Cancel and picks a row; the menu keeps the row last used. */
    static void inGameMenu(BattleCanvas c, int row) {
        // Opens the menu only when it is not already showing, 131584.
        if (c.screenState != 131584) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        // Down wraps over the seven rows, so the presses needed are (row - inputCount + 7) % 7:
        // going from row 4 to row 1 takes (1 - 4 + 7) % 7 = 4 presses.
        Phone.press(Phone.DOWN, (row - c.inputCount + 7) % 7);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void computerPhasesMoveTheirUnitsAndPassOn() throws Exception {
        BattleCanvas c = playerPhase();
        Actor enemy = (Actor) c.unitLists[2].elementAt(0);
        int col = enemy.col;
        inGameMenu(c, 1);                               // 回合结束
        Phone.toPlayerPhase(60000);
        // The first enemy ends its phase further left than where it started.
        assertTrue(enemy.col < col);                    // it walked towards 悠悠's side
        assertEquals(0, c.hero.getKind());             // the player's phase again
    }

    static BattleCanvas playerPhase() throws Exception {
        BattleCanvas c = Phone.stage(1);
        Phone.toPlayerPhase(60000);
        return c;
    }

    /** Puts the cursor on the named own unit, as the arrows would. */
    static Actor onUnit(BattleCanvas c, String name) {
        Actor a = c.findUnitByName(name, 0, -1);
        c.scrollToTile(a.col, a.row, 0);
        return a;
    }

    static void waitFor(BattleCanvas c, int state, long ms) throws Exception {
        // Polls every 20 ms until the state is reached or time runs out; the assert then reports
        // the last state.
        long end = System.currentTimeMillis() + ms;
        while (c.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, c.screenState);
    }

    @Test
    public void aDialoguePageRevealsAnEmptyLine() throws Exception {
        BattleCanvas c = Phone.boot();
        TextScroller text = new TextScroller(c.font, 0, 0, 160, 100);
        text.start("a\n\nb", 100000, 1, 0xffffff, TextScroller.MODE_PAGE);
        // Cancelling the scroller's timer stops automatic advancing, so only the advance calls
        // below move the text.
        text.timer.cancel();
        text.advance();                                 // "a" shown, the empty line comes next
        assertEquals(1, text.visibleEnd);
        // The paint between the two advances is needed for the empty line to be revealed, taking
        // visibleEnd from 1 to 2.
        text.paint(Image.createImage(176, 220).getGraphics());
        text.advance();
        assertEquals(2, text.visibleEnd);
    }

    @Test
    public void theCursorRingAndThePanelsChildKeepTheirPlaces() throws Exception {
        Phone.boot();
        MapView map = new MapView();
        // A 10 by 10 map of 16-pixel cells with one tile and empty item cells, just enough for
        // MapView to paint the cursor.
        map.cellWidth = map.cellHeight = 16;
        map.cols = map.rows = 10;
        map.tiles = new Tile[1];
        map.tileIndex = new int[10][10];
        map.items = new java.util.Vector[10][10];
        map.viewport = new Anchored() {                 // scrolled to column 2, anchored top left
            public int getAnchor() { return 0; }
            public int getFocusOffsetX() { return 0; }
            public int getFocusOffsetY() { return 0; }
            public int getFocusCol() { return 2; }
            public int getFocusRow() { return 0; }
        };
        map.extraLeft = 1;                              // the item scan starts at column 1
        map.cursorVisible = true;
        map.cursorX = 4;
        map.cursorY = 1;
        ClipPanel panel = new ClipPanel(10, 20, 160, 160);
        panel.child = map;
        Image img = Image.createImage(176, 220);
        // Paints the panel and scans every pixel for the red cursor ring, keeping the leftmost red
        // column.
        panel.paint(img.getGraphics());
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        int left = 176;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xff0000 && i % 176 < left) {
                left = i % 176;
            }
        }
        // With the view at column 2, column 4 lies two cells in: 10 + 2 * 16 = 42, and the ring
        // starts 2 pixels left of the cell, at 40.
        assertEquals(10 + 2 * 16 - 2, left);            // column 4 is the view's third

        panel.child = new Drawable() {
            public void paint(Graphics g) {
                g.setColor(0xff0000);
                g.fillRect(0, 0, 30, 30);
            }
        };
        img = Image.createImage(176, 220);
        Graphics g = img.getGraphics();
        g.setClip(20, 30, 100, 100);                    // a repaint of part of the panel
        // The child fills 0,0 to 30,30 in its own coordinates, which the panel shifts to its
        // corner 10,20, covering 10..39 by 20..49; so 39,49 is red and 45,55 keeps the image's
        // white.
        panel.paint(g);
        assertEquals(0xff0000, pixel(img, 39, 49));      // the child's 0,0 is the panel's corner
        assertEquals(0xffffff, pixel(img, 45, 55));
    }

    static int pixel(Image img, int x, int y) {
        // Reads one pixel and drops its alpha byte so it can be compared with plain RGB values.
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
