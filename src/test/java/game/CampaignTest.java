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
        for (int i = 0; i < c.unitLists[2].size(); i++) {
            ((Actor) c.unitLists[2].elementAt(i)).speed = 0;
        }
        endUnitsTurn(c, "悠悠");                        // the fallen blink and leave
        StageTest.waitFor(c, 393225, 5000);
        assertEquals(50, c.centerL);                    // the closing dialogue at 悠悠
        long end = System.currentTimeMillis() + 20000;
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
        assertEquals(3, in.readInt());
        assertEquals(2, in.readInt());                  // 悠悠's and 海风's stats kept
        assertNotNull(c.cache.get(new Integer(2)));
        Phone.press(Phone.SOFT_LEFT);                   // paid
        assertEquals(393224, c.screenState);
    }

    @Test
    public void defeatWhenTheNamedUnitFalls() throws Exception {
        BattleCanvas c = Phone.stage(2);
        Phone.toPlayerPhase(60000);
        c.findUnitByName("悠悠", 0, -1).speed = 0;
        endUnitsTurn(c, "海风");
        StageTest.waitFor(c, 393221, 5000);             // 失败
        StageTest.waitFor(c, 131328, 5000);             // the main menu
    }

    @Test
    public void theEndingAndTheCreditsFollowStage15() throws Exception {
        BattleCanvas c = Phone.stage(15);
        Phone.toPlayerPhase(60000);
        for (int i = 0; i < c.unitLists[2].size(); i++) {
            ((Actor) c.unitLists[2].elementAt(i)).speed = 0;
        }
        endUnitsTurn(c, "悠悠");
        StageTest.waitFor(c, 393222, 10000);            // 胜利
        StageTest.waitFor(c, 196608, 5000);
        assertEquals(1, c.eventIndex);                  // the ending
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(2, c.eventIndex);                  // the credits
        Phone.press(Phone.SOFT_RIGHT);
        StageTest.waitFor(c, 131328, 3000);
    }

    /** 待命 on the named own unit, as the keys do it. */
    static void endUnitsTurn(BattleCanvas c, String name) {
        StageTest.onUnit(c, name);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        BattleTest.command(c, "待命");
    }

    static DataInputStream save() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ygxyz0", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
