/*
 * Plays each class's battle mode on real stages through keyPressed, from picking the unit on the
 * map to the map showing again, and checks the hit, heal or buff it left. Every test follows one
 * order: Phone.stage, toPlayerPhase, put the cursor on a unit, open its role menu, pick a command,
 * give the mode's input, then wait in backOnTheMap. The static helpers at the end carry that order
 * and are also used by the rule and campaign tests; since timers move the canvas on their own
 * thread, waits poll screenState.
 */
package game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The battle screen in each class's mode, played with the keys, from the map and back. */
public class BattleTest {

    @After
    public void unpaid() {
        Connection.paid = false;
    }

    @Test
    public void swordsmanTypesTheDigitsForADoubleHit() throws Exception {
        // 悠悠 on stage 1 gets the digit mode: attacking opens 655617 with a nine-character
        // digitText to type back.
        BattleCanvas c = Phone.stage(1);
        Phone.toPlayerPhase(60000);
        Actor hero = StageTest.onUnit(c, "悠悠");
        Actor foe = foeNextTo(c, 0, hero, 1, 0);
        int hp = foe.health;
        attack(c, hero, Phone.RIGHT);
        assertEquals(655617, c.screenState);
        assertEquals(9, c.digitText.length());
        Phone.screen();
        for (int i = 0; i < 9; i++) {
            // Each digit char widens to its own code, which equals MIDP's KEY_NUM codes ('1' is
            // 49, Canvas.KEY_NUM1).
            Phone.press(c.digitText.charAt(i));
        }
        assertEquals(1, c.strongHitEarned);
        backOnTheMap(c);
        assertTrue(c.strongHit);                             // the strong hit
        assertTrue(foe.health < hp);
        assertEquals(4, hero.flags & 4);                // its turn is over
    }

    @Test
    public void knightStopsTheGaugeForEachStep() throws Exception {
        // 海风 gets the gauge mode, which starts with one stop owed per pending step of the hero.
        BattleCanvas c = Phone.stage(1);
        Phone.toPlayerPhase(60000);
        Actor hero = StageTest.onUnit(c, "海风");
        Actor foe = foeNextTo(c, 0, hero, 1, 0);
        int hp = foe.health;
        attack(c, hero, Phone.RIGHT);
        assertEquals(656129, c.screenState);
        assertEquals(hero.pendingSteps, c.gaugeHitCount);
        for (int i = 0; i < 3; i++) {
            // Each press waits until the sweep has passed half the gauge, so every stop is scored
            // high.
            while (c.screenState != 656129 || c.sweepHeight < c.gaugeHeight / 2) {
                Thread.sleep(10);
            }
            Phone.press(Phone.FIRE);
        }
        Phone.screen();
        backOnTheMap(c);
        assertTrue(foe.health < hp);
    }

    @Test
    public void computerUnitsStrikeWithoutAGame() throws Exception {
        // 村长 is looked up in list 1, not among the own units of list 0; both 悠悠 and it get an
        // enemy beside them.
        BattleCanvas c = Phone.stage(1);
        Phone.toPlayerPhase(60000);
        Actor elder = c.findUnitByName("村长", 1, -1);
        Actor hero = c.findUnitByName("悠悠", 0, -1);
        Actor first = foeNextTo(c, 0, hero, -1, 0);     // the enemies' first strikes 悠悠
        // These AI settings make the first enemy strike 悠悠, so the enemy phase is sure to show its
        // battle state.
        first.aiSettings = new int[] { 2 };
        Actor foe = foeNextTo(c, 1, elder, 1, 0);       // 村长 strikes this one
        int foeHp = foe.health;
        int ownHp = ownHp(c);
        StageTest.inGameMenu(c, 1);                     // 回合结束
        long end = System.currentTimeMillis() + 30000;
        boolean ally = false;
        boolean enemy = false;
        // The two battle states can be brief, so they are sampled every 5 ms for up to 30 s until
        // both have been seen.
        while (!(ally && enemy) && System.currentTimeMillis() < end) {
            ally |= c.screenState == 657665;
            enemy |= c.screenState == 657921;
            Thread.sleep(5);
        }
        assertTrue(ally);
        assertTrue(enemy);
        Phone.toPlayerPhase(60000);
        assertTrue(foe.health < foeHp);
        assertTrue(ownHp(c) < ownHp);                   // 悠悠 or 海风, beside it, was hit
    }

    @Test
    public void archerFiresAsTheTargetsSlidePastTheRing() throws Exception {
        // 悦儿 on stage 9 gets the ring mode; the foe is placed two cells to the right, so one
        // target is in range.
        BattleCanvas c = Phone.stage(9);
        Phone.toPlayerPhase(60000);
        Actor hero = StageTest.onUnit(c, "悦儿");
        Actor foe = foeNextTo(c, 1, hero, 2, 0);
        int hp = foe.health;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        command(c, "攻击");
        Phone.press(Phone.FIRE);                        // the area: a confirm menu
        assertEquals(131841, c.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(655873, c.screenState);
        assertEquals(1, c.units.size());
        StageTest.waitFor(c, 655875, 5000);             // the ring has grown; the foe slides in
        // Fire is held until the target's x comes within 10 of targetX, and the state is rechecked
        // in case the pass ends first.
        while (c.screenState == 655875 && c.positions[1][0] > c.targetX + 10) {
            Thread.sleep(5);
        }
        Phone.press(Phone.FIRE);
        assertEquals(655878, c.screenState);
        Phone.screen();
        backOnTheMap(c);
        assertTrue(foe.health < hp);
    }

    @Test
    public void archerHealsAnAlly() throws Exception {
        // At 1 health the ally is sure to gain from the heal; the cursor moves by the column gap,
        // then the row gap.
        BattleCanvas c = Phone.stage(9);
        Phone.toPlayerPhase(60000);
        Actor hero = StageTest.onUnit(c, "悦儿");
        Actor ally = c.findUnitByName("悠悠", 0, -1);
        ally.health = 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        command(c, "治疗");
        assertEquals(1, c.chosenCommand);
        Phone.press(ally.col < hero.col ? Phone.LEFT : Phone.RIGHT, Math.abs(ally.col - hero.col));
        Phone.press(ally.row < hero.row ? Phone.UP : Phone.DOWN, Math.abs(ally.row - hero.row));
        Phone.press(Phone.FIRE);
        assertEquals(131841, c.screenState);
        assertSame(ally, c.units.elementAt(0));
        Phone.press(Phone.FIRE);
        backOnTheMap(c);
        assertTrue(ally.health > 1);
        assertTrue(hero.rageGauge < hero.maxHitPoints);      // the heal spent its budget
    }

    @Test
    public void beastSpinsTheReelsAndTurnsIntoTheMatchedClass() throws Exception {
        // 大齿 gets the reel mode, which shows 变身 first before the unit has moved.
        BattleCanvas c = Phone.stage(9);
        Phone.toPlayerPhase(60000);
        Actor hero = roleMenu(c, "大齿");
        assertEquals("变身", c.menuItems[0]);            // before moving
        command(c, "变身");
        assertEquals(656385, c.screenState);
        for (int i = 0; i < 3; i++) {
            StageTest.waitFor(c, 656385, 3000);
            Thread.sleep(300);
            Phone.press(Phone.FIRE);
        }
        Phone.screen();
        // The faces are forced equal under the canvas's monitor, as Phone's own writes are, so the
        // match result is known.
        synchronized (c) {
            c.reelFaces[0] = c.reelFaces[1] = c.reelFaces[2] = 2;   // three equal faces
        }
        backOnTheMap(c);
        assertEquals(2, hero.frameIndex);
        assertEquals(2, hero.flags & 2);
        // The boost is the sum of the three reel stops, and the matched class brings the default
        // commands.
        assertEquals(c.reelStops[0] + c.reelStops[1] + c.reelStops[2], hero.boostPercentage);
        assertSame(c.defaultCommands, hero.labels);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        command(c, "待命");                             // endTurn reverts it
        assertEquals(3, hero.frameIndex);
        assertEquals(0, hero.flags & 2);
    }

    @Test
    public void kingJoinsTheTwoHalvesOfACall() throws Exception {
        // 国王's call picks rows in two stops; units holds the allies the call reaches.
        BattleCanvas c = Phone.stage(9);
        Phone.toPlayerPhase(60000);
        Actor hero = roleMenu(c, "国王");
        command(c, "号召");
        Phone.press(Phone.FIRE);
        assertEquals(131841, c.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(656641, c.screenState);
        assertTrue(c.units.size() > 1);
        Actor ally = (Actor) c.units.elementAt(0);
        Phone.press(Phone.FIRE);
        StageTest.waitFor(c, 656641, 3000);
        Phone.press(Phone.FIRE);
        StageTest.waitFor(c, 656645, 3000);
        Phone.screen();
        // The buff is (6 − first row) × bonus of the second row; rows 2 and 1 with a bonus of 5
        // would give 20.
        int buff = (6 - c.callRows[0]) * c.callBonuses[c.callRows[1]];
        backOnTheMap(c);
        assertEquals(1, ally.flags & 1);
        assertEquals(buff, ally.buffPercentage);
    }

    /**
     * Sums health over list 0, the own side, so a drop shows some own unit was hit.
     */
    static int ownHp(BattleCanvas c) {
        int sum = 0;
        for (int i = 0; i < c.unitLists[0].size(); i++) {
            sum += ((Actor) c.unitLists[0].elementAt(i)).health;
        }
        return sum;
    }

    /** Moves an enemy onto the cell next to the unit and returns it. */
    static Actor foeNextTo(BattleCanvas c, int index, Actor unit, int dx, int dy) {
        // Takes the enemy at that index of list 2 and moves it beside the unit without checking
        // that the cell is free.
        Actor foe = (Actor) c.unitLists[2].elementAt(index);
        foe.relocate(unit.col + dx, 0, unit.row + dy, 0, 3);
        return foe;
    }

    /** Fire on the unit, Fire on its own cell, 攻击, the cursor onto the foe, Fire. */
    static void attack(BattleCanvas c, Actor hero, int direction) {
        // Assumes the cursor is already on the hero, as StageTest.onUnit leaves it.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        command(c, "攻击");
        Phone.press(direction);
        Phone.press(Phone.FIRE);
    }

    /** Puts the cursor on the named own unit and opens its role menu (Fire, Fire on its cell). */
    static Actor roleMenu(BattleCanvas c, String name) {
        Actor unit = StageTest.onUnit(c, name);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        return unit;
    }

    /** Picks a row of the role menu by its label. */
    static void command(BattleCanvas c, String label) {
        // The menu wraps, so DOWN presses are counted modulo its size: with 5 rows, going from row
        // 3 to row 1 takes (1 − 3 + 5) % 5 = 3 presses.
        int row = java.util.Arrays.asList(c.menuItems).indexOf(label);
        Phone.press(Phone.DOWN, (row - c.inputCount + c.itemCount) % c.itemCount);
        Phone.press(Phone.FIRE);
    }

    /** Waits for the battle to end and the map to show again. */
    static void backOnTheMap(BattleCanvas c) throws Exception {
        // The state's top byte reads 0x0A while the battle screen runs; the poll gives up after 20
        // s and the asserts then report it.
        long end = System.currentTimeMillis() + 20000;
        while ((c.screenState & 0xff0000) == 0xa0000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(c.frameTimer);
        assertTrue((c.screenState & 0xff0000) != 0xa0000);
    }
}
