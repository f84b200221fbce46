/*
 * Unit tests that call the stage rules directly on a BattleCanvas: move ranges and the paths
 * traced through them, AI routes by mode, attack range shapes, unit turns and phases, victory and
 * defeat, saves and map loading, and the Actor wait and Animation timers. Most tests start from
 * plainStage, which is stage 1 in the player's phase with every tile cleared to type 0, so terrain
 * costs come only from the tiles a test places. Code that builds or reads the move range runs
 * inside synchronized (c), holding the canvas lock while it changes that state. The @After hook
 * clears Connection.paid after each test.
 */
package game;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The rules a stage rests on: move range, paths, AI routes, range shapes, phases, saves. */
public class StageRulesTest {

    @After
    public void unpaid() {
        Connection.paid = false;
    }

    /** Stage 1 in the player's phase, with plain ground around 悠悠 at 2,8 (move 3). */
    static BattleCanvas plainStage() throws Exception {
        BattleCanvas c = Phone.stage(1);
        Phone.toPlayerPhase(60000);
        // Every tile is set to 0 so that only the tiles a test places change move costs.
        for (int y = 0; y < c.board.rows; y++) {
            for (int x = 0; x < c.board.cols; x++) {
                c.board.setTile(x, y, 0);
            }
        }
        return c;
    }

    static int reach(BattleCanvas c, int col, int row) {
        // moveBudgetMap is a square centred on the cursor cell, and r is half its side; for a side
        // of 7, r is 3, so the cursor's own cell maps to [3][3] and a cell two columns right maps
        // to [3][5].
        int r = c.moveBudgetMap.length / 2;
        return c.moveBudgetMap[row - c.cursorY + r][col - c.cursorX + r];
    }

    @Test
    public void moveRangeCostsTerrainPassesAlliesAndStopsAtEnemies() throws Exception {
        BattleCanvas c = plainStage();
        Actor yy = c.findUnitByName("悠悠", 0, -1);
        // 海风 stands at 2,7, just above 悠悠, and the first enemy at 2,9, just below.
        c.findUnitByName("海风", 0, -1).relocate(2, 0, 7, 0, 3);
        ((Actor) c.unitLists[2].elementAt(0)).relocate(2, 0, 9, 0, 3);
        c.board.setTile(3, 8, 1);                       // grass: two steps' cost
        c.board.setTile(1, 8, 2);                       // trees: closed to walkers
        synchronized (c) {
            // The budget map is still read after removeMoveRange, which only takes the range off
            // the screen.
            c.computeMoveRange(yy);
            c.removeMoveRange();
        }
        // Values are the move left in hundredths: 300 at the start with move 3; 100 after a grass
        // step costing 200; -200 on the ally's cell, negative because it can be passed but not
        // stopped on; 1 for a cell reached with nothing left, so that 0 can mean not reached.
        assertEquals(300, reach(c, 2, 8));
        assertEquals(100, reach(c, 3, 8));
        assertEquals(-200, reach(c, 2, 7));             // the ally's cell: passed, not a stop
        assertEquals(100, reach(c, 2, 6));
        assertEquals(0, reach(c, 2, 9));                // the enemy blocks
        assertEquals(0, reach(c, 1, 8));
        assertEquals(1, reach(c, 2, 5));                // the last step leaves nothing
    }

    @Test
    public void tracePathFollowsTheRangeBackToTheUnit() throws Exception {
        BattleCanvas c = plainStage();
        Actor yy = c.findUnitByName("悠悠", 0, -1);
        // 海风 and 村长 are moved away to the top-left corner so they do not block any path.
        c.findUnitByName("海风", 0, -1).relocate(0, 0, 0, 0, 3);
        c.findUnitByName("村长", 1, -1).relocate(0, 0, 1, 0, 3);
        synchronized (c) {
            c.computeMoveRange(yy);
            c.removeMoveRange();
        }
        int[][] path = c.tracePath(4, 7);
        // Each path entry is one step as dx and dy; adding all of them to the start 2,8 must land
        // on 4,7, which is three steps away.
        assertEquals(3, path.length);
        int x = 2, y = 8;
        for (int i = 0; i < path.length; i++) {
            x += path[i][0];
            y += path[i][1];
        }
        assertEquals(4, x);
        assertEquals(7, y);
        assertNull(c.tracePath(2, 8));                  // its own cell: no steps
        assertNull(c.tracePath(6, 8));                  // out of range
    }

    @Test
    public void findRouteByAiMode() throws Exception {
        BattleCanvas c = plainStage();
        Actor foe = (Actor) c.unitLists[2].elementAt(0);
        foe.relocate(10, 0, 5, 0, 3);
        // The first element of each aiSettings array is the AI mode tested below.
        int[][] modes = { { 2 }, { 1, 4, 4 }, { 4, 6, 5 }, { 0 } };
        int[][] routes = new int[4][];
        synchronized (c) {
            for (int i = 0; i < modes.length; i++) {
                // The range is rebuilt for every mode, because findRoute reads the range that
                // computeMoveRange has just built.
                foe.aiSettings = modes[i];
                c.computeMoveRange(foe);
                routes[i] = c.findRoute(foe);
                c.removeMoveRange();
            }
        }
        assertNull(routes[0]);                          // 2: stands
        assertNull(routes[1]);                          // 1: guards its box
        assertArrayEquals(new int[] { 7, 5 }, routes[2]);   // 4: three steps towards 6,5
        Actor yy = c.findUnitByName("悠悠", 0, -1);     // 0: towards the nearest foe of its own
        int before = Math.abs(10 - yy.col) + Math.abs(5 - yy.row);
        // Mode 0 ends three cells closer to 悠悠 by Manhattan distance, the full move of 3.
        assertEquals(before - 3, Math.abs(routes[3][0] - yy.col) + Math.abs(routes[3][1] - yy.row));
    }

    @Test
    public void rangeShapes() throws Exception {
        BattleCanvas c = plainStage();
        // Masks are centred on the cell: shape 0 marks the four neighbours and shape 2 all eight;
        // shapes 12 and 22 reach two cells out.
        assertArrayEquals(new int[][] { { 0, 1, 0 }, { 1, 0, 1 }, { 0, 1, 0 } }, c.buildShapeMask(8, 6, 0));
        assertArrayEquals(new int[][] { { 1, 1, 1 }, { 1, 0, 1 }, { 1, 1, 1 } }, c.buildShapeMask(8, 6, 2));
        assertArrayEquals(new int[][] { { 1, 0, 1, 0, 1 }, { 0, 1, 1, 1, 0 }, { 1, 1, 0, 1, 1 },
            { 0, 1, 1, 1, 0 }, { 1, 0, 1, 0, 1 } }, c.buildShapeMask(8, 6, 12));
        assertArrayEquals(new int[][] { { 0, 0, 1, 0, 0 }, { 0, 1, 1, 1, 0 }, { 1, 1, 1, 1, 1 },
            { 0, 1, 1, 1, 0 }, { 0, 0, 1, 0, 0 } }, c.buildShapeMask(8, 6, 22));
        // At the corner 0,0 the cells off the board are left out, so only the cells to the right
        // and below remain.
        assertArrayEquals(new int[][] { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 0 } }, c.buildShapeMask(0, 0, 0));
        assertEquals(14, c.rangeShapeAtLevel(10, 8));      // the ranges grow with the level
        assertEquals(26, c.rangeShapeAtLevel(20, 40));
        assertEquals(13, c.rangeShapeAtLevel(13, 8));
    }

    @Test
    public void nextUnitWrapsAndAPhaseWithNoneLeftPassesOn() throws Exception {
        BattleCanvas c = plainStage();
        Actor a = (Actor) c.unitLists[0].elementAt(0);
        Actor b = (Actor) c.unitLists[0].elementAt(1);
        // findNextNode returns the next unit of list 0 after the given one and wraps from the last
        // to the first.
        assertSame(b, c.findNextNode(0, a));
        assertSame(a, c.findNextNode(0, b));            // wraps
        b.setFlag((byte) 4, true);
        assertSame(a, c.findNextNode(0, a));            // moved units are skipped
        synchronized (c) {
            a.setFlag((byte) 4, true);
            // With every unit of the group flagged, selectNode clears bit 4 on all of them and
            // passes the turn to another side.
            c.selectNode(0, a);
            assertEquals(0, a.flags & 4);               // the group is reset
            assertEquals(0, b.flags & 4);
            assertTrue((c.returnState & 0xff) != 0);      // another side's phase
        }
        // Waits for the player's phase to come round again before the test ends.
        Phone.toPlayerPhase(60000);
    }

    @Test
    public void processTurnDecidesVictoryAndDefeat() throws Exception {
        BattleCanvas c = plainStage();
        synchronized (c) {
            // With no enemies left, processTurn reports victory, 393222.
            c.unitLists[2].removeAllElements();
            c.processTurn(true);
            assertEquals(393222, c.screenState);        // stage 1 has no closing dialogue
            // Each outcome starts stateDelayTimer; cancelling it keeps the state from moving on
            // while the next case runs, and the final null leaves no timer behind.
            c.stateDelayTimer.cancel();
            c.unitLists[1].removeAllElements();         // 村长 lost
            c.processTurn(true);
            assertEquals(393221, c.screenState);
            c.stateDelayTimer.cancel();
            c.stateDelayTimer = null;
        }
    }

    @Test
    public void saveLoadAndMapFiles() throws Exception {
        BattleCanvas c = plainStage();
        synchronized (c) {
            // A fresh cache holds only the stats that saveUnitStats stores for unit 2: 5, 7, 11
            // and 13.
            c.cache = new Hashtable();
            c.saveUnitStats(2, 5, 7, 11, 13);
            c.stageId = 7;
            // Slot 0 is saved with stage 7 and then loaded with the stage and the cache cleared,
            // so both values must come from the record.
            assertTrue(c.saveGame(0));
            c.stageId = 1;
            c.cache = null;
            assertTrue(c.loadRecords(0));
            assertEquals(7, c.stageId);
            assertArrayEquals(new int[] { 5, 7, 11, 13 }, (int[]) c.cache.get(new Integer(2)));
            // Stage 12 and emptied unit lists are set up before loadMap reads map12; the stage is
            // put back to 1 at the end.
            c.stageId = 12;
            c.resetUnitLists();
            c.loadMap("map12");
            assertEquals(32, c.board.cols);
            assertEquals(34, c.board.rows);
            assertNotNull(c.findUnitByName("罗刹", 2, -1));
            // The level 5 is the first of the stats cached above for unit 2.
            assertEquals(5, ((Actor) c.unitLists[0].elementAt(1)).unitLevel);   // its cached level
            c.stageId = 1;
        }
    }

    @Test
    public void aWaitBlinksItsTicksAndARestartedAnimationStopsWhole() throws Exception {
        final int[] code = { -1 };
        Actor unit = new Actor(null, null);             // no animation yet
        unit.listener = new Listener() {
            public void onResult(int resultCode, Object result) {
                code[0] = resultCode;
            }
        };
        long start = System.currentTimeMillis();
        unit.startWait(100, 3);
        // Polls every 10 ms for up to five seconds until the listener has reported.
        while (code[0] < 0 && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(10);
        }
        assertEquals(3, code[0]);
        // The bound of 550 leaves timer slack below the 600 ms that six ticks take.
        assertTrue(System.currentTimeMillis() - start >= 550);      // six ticks of 100 ms

        Animation anim = new Animation(1000, 20);
        anim.start(20, 0);                              // started again, as to change its mode
        anim.stop();
        // After stop, the frame index read now must be the same 200 ms later, so the restarted
        // animation is no longer advancing.
        int frame = anim.getFrameIndex();
        Thread.sleep(200);
        assertEquals(frame, anim.getFrameIndex());
    }
}
