/*
 * Ends stages by setting enemy or unit health to 0 and ending a turn through the keys, then
 * follows screenState through victory, defeat, the ending and the credits. Dialogue steps are
 * pushed on with SOFT_RIGHT whenever 393225 shows. The victory test also reads the save record
 * from RMS, and two tests loop over all 15 stages, checking that each stage's named units exist,
 * that its script reaches victory and that the hits or falls its steps wait for set them off.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Victory, defeat and the ending: what happens when the last enemy or the wrong unit falls. */
public class CampaignTest {

    @After
    public void unpaid() {
        Connection.paid = false;
    }

    @Test
    public void victoryClosingDialogueSaveAndTheNextStage() throws Exception {
        BattleCanvas c = Phone.stage(2);
        Phone.toPlayerPhase(60000);
        c.flags2 = 3;                                   // stage 3 is not paid yet
        // Health 0 alone does not remove the enemies; the turn end below is what makes them blink
        // and leave.
        for (int i = 0; i < c.unitLists[2].size(); i++) {
            ((Actor) c.unitLists[2].elementAt(i)).health = 0;
        }
        endUnitsTurn(c, "悠悠");                        // the fallen blink and leave
        StageTest.waitFor(c, 393225, 5000);
        assertEquals(50, c.scriptStep);                    // the closing dialogue at 悠悠
        long end = System.currentTimeMillis() + 20000;
        // Dialogue is skipped page by page until the purchase check for stage 3 shows, at most 20
        // s.
        while (c.screenState != 720896 && System.currentTimeMillis() < end) {
            if (c.screenState == 393225) {
                Phone.press(Phone.SOFT_RIGHT);
            }
            Thread.sleep(50);
        }
        assertEquals(720896, c.screenState);            // stage 3: the purchase check first
        assertEquals(3, c.stageId);
        DataInputStream in = save();
        in.readInt();
        // After a skipped first int the record holds the stage, 3, then 2 for the two units whose
        // stats carry over.
        assertEquals(3, in.readInt());
        assertEquals(2, in.readInt());                  // 悠悠's and 海风's stats kept
        // The cache is keyed by boxed Integer, so a fresh Integer(2) finds the entry by equals.
        assertNotNull(c.cache.get(new Integer(2)));
        Phone.press(Phone.SOFT_LEFT);                   // paid
        assertEquals(393224, c.screenState);
    }

    @Test
    public void defeatWhenTheNamedUnitFalls() throws Exception {
        // Defeat is expected from 悠悠 falling, and the game then returns to the main menu without a
        // key.
        BattleCanvas c = Phone.stage(2);
        Phone.toPlayerPhase(60000);
        c.findUnitByName("悠悠", 0, -1).health = 0;
        endUnitsTurn(c, "海风");
        StageTest.waitFor(c, 393221, 5000);             // 失败
        StageTest.waitFor(c, 131328, 5000);             // the main menu
    }

    @Test
    public void theEndingAndTheCreditsFollowStage15() throws Exception {
        BattleCanvas c = Phone.stage(15);
        Phone.toPlayerPhase(60000);
        for (int i = 0; i < c.unitLists[2].size(); i++) {
            ((Actor) c.unitLists[2].elementAt(i)).health = 0;
        }
        endUnitsTurn(c, "悠悠");
        StageTest.waitFor(c, 393222, 10000);            // 胜利
        StageTest.waitFor(c, 196608, 5000);
        // Stage 15's victory leads to eventIndex 1 and a SOFT_RIGHT to 2.
        assertEquals(1, c.eventIndex);                  // the ending
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(2, c.eventIndex);                  // the credits
        Phone.press(Phone.SOFT_RIGHT);
        StageTest.waitFor(c, 131328, 3000);
    }

    /** The units each stage's script looks up by name: own side, then enemies. */
    static final String[][][] NAMED = { {}, { { "悠悠" }, {} }, { { "悠悠", "海风" }, {} },
        { { "悠悠", "悦儿", "海风", "利刃" }, { "大齿" } }, { { "利刃", "海风" }, { "夜叉" } },
        { { "海风", "国王" }, {} }, { {}, {} }, { { "海风" }, {} }, { {}, {} }, { { "大齿" }, { "魅" } },
        { { "利刃" }, { "山鬼" } }, { { "国王" }, { "山鬼" } }, { { "大齿", "国王" }, { "山鬼", "罗刹" } },
        { { "大齿" }, {} }, { { "国王", "大齿", "利刃" }, { "GD1" } }, { { "国王", "悠悠" }, {} } };

    @Test
    public void everyStagesScriptPlaysFromItsOpeningToItsEnd() throws Exception {
        // Phone.stage restarts the game through the main menu each round, so stages do not leak
        // into one another.
        for (int n = 1; n <= 15; n++) {
            BattleCanvas c = Phone.stage(n);
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < NAMED[n][side].length; i++) {
                    assertNotNull(n + " " + NAMED[n][side][i], c.findUnitByName(NAMED[n][side][i], side * 2, -1));
                }
            }
            // Stage 15 must also hold an enemy named SS0, looked up with 30 where other lookups
            // pass −1.
            assertTrue(n != 15 || c.findUnitByName("SS0", 2, 30) != null);
            Phone.toPlayerPhase(60000);
            for (int i = 0; i < c.unitLists[2].size(); i++) {
                ((Actor) c.unitLists[2].elementAt(i)).health = 0;
            }
            Actor a = (Actor) c.unitLists[0].elementAt(0);
            // The first own unit's name comes from unitNames by its baseType, so each stage can
            // end a turn without knowing its cast.
            endUnitsTurn(c, c.unitNames[a.baseType]);
            long end = System.currentTimeMillis() + 30000;
            while (c.screenState != 393222 && System.currentTimeMillis() < end) {
                if (c.screenState == 393225) {
                    Phone.press(Phone.SOFT_RIGHT);      // the closing dialogue, if any
                }
                Thread.sleep(30);
            }
            assertEquals("stage " + n, 393222, c.screenState);
        }
    }

    @Test
    public void hitsAndKillsThatTheScriptsWaitForPlayTheirSteps() throws Exception {
        // stage, the type whose hit (4, 9) or fall starts the steps, the level it needs, the last step
        int[][] triggers = { { 3, 13, -1, 24 }, { 4, 12, -1, 27 }, { 9, 14, -1, 22 }, { 10, 11, -1, 22 },
            { 14, 18, -1, 22 }, { 15, 19, 30, 32 } };
        for (int t = 0; t < triggers.length; t++) {
            BattleCanvas c = Phone.stage(triggers[t][0]);
            Phone.toPlayerPhase(60000);
            Actor hero = StageTest.onUnit(c, "悠悠");
            Actor foe = null;
            // The last enemy matching the frame and, when given, the level is used; the level
            // filter tells apart same-frame enemies.
            for (int i = 0; i < c.unitLists[2].size(); i++) {
                Actor a = (Actor) c.unitLists[2].elementAt(i);
                if (a.frameIndex == triggers[t][1] && (triggers[t][2] < 0 || a.unitLevel == triggers[t][2])) {
                    foe = a;
                }
            }
            // The foe goes right of 悠悠 at 1 health, so the attack kills it even though no digits
            // are typed.
            foe.relocate(hero.col + 1, 0, hero.row, 0, 3);
            foe.health = 1;                              // this hit fells it
            BattleTest.attack(c, hero, Phone.RIGHT);
            assertEquals(655617, c.screenState);
            int last = 0;
            long end = System.currentTimeMillis() + 60000;
            // Waits up to 60 s for the player's phase or victory, recording the highest script
            // step seen in dialogue.
            while ((c.screenState & ~0xff00) != 0x60000 && c.screenState != 393222 && System.currentTimeMillis() < end) {
                if (c.screenState == 393225) {
                    last = Math.max(last, c.scriptStep);
                    Phone.press(Phone.SOFT_RIGHT);
                }
                Thread.sleep(30);
            }
            // Reaching the step before the last counts, since a final step may pass without
            // showing dialogue.
            assertTrue("stage " + triggers[t][0] + " stopped at " + last, last >= triggers[t][3] - 1);
        }
    }

    /** 待命 on the named own unit, as the keys do it. */
    static void endUnitsTurn(BattleCanvas c, String name) {
        BattleTest.roleMenu(c, name);
        BattleTest.command(c, "待命");
    }

    static DataInputStream save() throws Exception {
        // With false the store is not created, so a missing save makes openRecordStore throw.
        RecordStore rs = RecordStore.openRecordStore("ygxyz0", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
