/*
 * Tests drive the main menu to the purchase screen, state 720896, either through a new game's
 * intro or through continue, and check what the left soft key does there when paid and when
 * unpaid. Connection.paid is the switch shared by every test; the @After hook clears it so each
 * test starts unpaid. Tests that change flags2 restore it and call saveOptions, because flags2 is
 * also stored in the options record that later tests read. PurchaseCancelTest reuses the
 * purchaseScreen helper.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** New game, continue and the purchase check in front of every stage. */
public class PurchaseTest {

    @After
    public void unpaid() {
        // Clears the emulated SMS payment answer so a paid state set by one test does not carry
        // into the next.
        Connection.paid = false;
    }

    @Test
    public void newGameIntroThenPurchaseScreen() throws Exception {
        BattleCanvas c = MainMenuTest.openRow(0);
        assertEquals(196608, c.screenState);
        assertEquals(0, c.eventIndex);
        Phone.press(Phone.FIRE);                        // fast
        Phone.press(Phone.SOFT_RIGHT);                  // stop: the intro ends
        // The intro hands over to the purchase screen asynchronously, so the test waits up to
        // three seconds for state 720896 instead of asserting at once.
        Phone.await(720896, 3000);
        assertEquals(1, c.stageId);
        assertEquals(2, c.itemCount);
        Phone.press(Phone.SOFT_RIGHT);                  // Cancel: main menu on 继续游戏
        assertEquals(131328, c.screenState);
        assertEquals(1, c.inputCount);
    }

    @Test
    public void unpaidTextShowsFailureAndRetry() throws Exception {
        BattleCanvas c = purchaseScreen();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(786688, c.screenState);
        // flags2 bit 0 stays clear, so an unpaid answer unlocks nothing.
        assertEquals(0, c.flags2 & 1);
        Phone.press(Phone.SOFT_LEFT);                   // 重试
        assertEquals(720896, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(131328, c.screenState);
    }

    @Test
    public void paidTextUnlocksTwoStagesAndLoads() throws Exception {
        BattleCanvas c = purchaseScreen();
        int before = c.flags2;
        // Set before the key press, so the purchase request sent by the left soft key gets a paid
        // answer.
        Connection.paid = true;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, c.stageId);
        // Paying sets bits 0 and 1 and keeps the bits already set: with flags2 at 0 before, it
        // becomes 3.
        assertEquals(before | 3, c.flags2);
        assertEquals(393224, c.screenState);
        // The new value is also in the options record, as the fourth int that readFlags2 reads
        // back.
        assertEquals(before | 3, readFlags2());
        c.flags2 = before;                              // lock again for the other tests
        // Saving the restored flags2 and returning to the main menu leaves the stored options and
        // the screen as the other tests expect.
        c.saveOptions();
        c.showSubMenu(131328);
    }

    @Test
    public void continueRestoresTheSaveAndPassesTheSameCheck() throws Exception {
        // The save is built by hand as a flat run of big-endian ints in the order the loader reads
        // them: 2, the stage 3, 1, then unit 4 followed by its four stats 10, 2, 30 and 40.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(3);                                // stage 3
        out.writeInt(1);
        out.writeInt(4);                                // unit 4: four stats
        out.writeInt(10);
        out.writeInt(2);
        out.writeInt(30);
        out.writeInt(40);
        // ygxyz0 is the store that continue reads; it is deleted again below so the second half
        // runs with no save.
        RecordStore rs = RecordStore.openRecordStore("ygxyz0", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        BattleCanvas c = MainMenuTest.openRow(1);
        assertEquals(3, c.stageId);
        // The third stat of unit 4, 30, sits in the cache under an Integer key.
        assertEquals(30, ((int[]) c.cache.get(new Integer(4)))[2]);
        assertEquals(720896, c.screenState);
        RecordStore.deleteRecordStore("ygxyz0");
        // Cancel goes back to the main menu so continue can be opened a second time.
        Phone.press(Phone.SOFT_RIGHT);
        c = MainMenuTest.openRow(1);                    // no save: stage 1
        assertEquals(1, c.stageId);
        assertEquals(720896, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void checkFlagTestsBitNMinusOneAndANegativeStageSetsTwo() throws Exception {
        BattleCanvas c = Phone.mainMenu();
        int saved = c.flags2;
        c.flags2 = 1 << 4;
        c.stageId = 5;
        // checkFlag tests bit stageId - 1 of flags2: with only bit 4 set, stage 5 passes and stage
        // 4, which needs bit 3, fails.
        assertTrue(c.checkFlag());
        c.stageId = 4;
        assertFalse(c.checkFlag());
        // A negative stage is turned positive, -3 becoming 3, and bits 2 and 3 (values 4 and 8)
        // are set, yet this call still returns false.
        c.stageId = -3;
        assertFalse(c.checkFlag());
        assertEquals(3, c.stageId);
        assertEquals((1 << 4) | 4 | 8, c.flags2);
        // Once bit 2 has been set, the same check for stage 3 now passes.
        assertTrue(c.checkFlag());
        c.flags2 = saved;
        c.saveOptions();
    }

    @Test
    public void defeatTimerReturnsToTheMainMenu() throws Exception {
        BattleCanvas c = Phone.mainMenu();
        c.startTimer(0x60005);                          // the timer onResult cancels
        // The timer's result brings the main menu back, and stateDelayTimer is null again after it
        // has fired.
        Phone.await(131328, 4000);
        assertNull(c.stateDelayTimer);
    }

    /**
     * Opens main-menu row 1, continue, and waits up to three seconds for the purchase screen.
     */
    static BattleCanvas purchaseScreen() throws Exception {
        BattleCanvas c = MainMenuTest.openRow(1);
        Phone.await(720896, 3000);
        return c;
    }

    /**
     * Reads the options record through MainMenuTest.options; the first three ints are skipped
     * because flags2 is the fourth.
     */
    static int readFlags2() throws Exception {
        java.io.DataInputStream in = MainMenuTest.options();
        in.readInt();
        in.readInt();
        in.readInt();
        return in.readInt();
    }
}
