/*
 * Boots the real MIDlet headless and walks the logos, the title and each main-menu row's screen by
 * key presses, checking the row index and screenState after each step. Since the canvas is shared
 * across tests, openRow resets the row to 0 before pressing DOWN, and the settings test reads the
 * RMS options record directly to confirm what was saved.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The start and the main menu's own screens, on the real MIDlet booted headless. */
public class MainMenuTest {

    @Test
    public void startShowsLogosThenPulsingTitle() throws Exception {
        BattleCanvas c = Phone.boot();
        // A canvas already at the main menu, left by an earlier test, cannot show the logos again,
        // so the check is skipped.
        if (c.screenState != 131328) {
            Phone.await(9633792, 8000);
            Phone.await(65536, 5000);
            assertNotNull(c.titleLogo);
            int levelBefore = c.fadeLevel;
            Phone.screen();
            assertTrue("the prompt's grey level changes each frame", c.fadeLevel != levelBefore);
        }
    }

    @Test
    public void anyKeyOpensMenuWhoseRowsWrap() throws Exception {
        BattleCanvas c = Phone.mainMenu();
        // The menu has seven rows and wraps: UP from row 0 reaches 6 and DOWN returns to 0.
        assertEquals(7, c.itemCount);
        assertEquals("退出游戏", c.menuItems[6]);
        c.inputCount = 0;
        Phone.press(Phone.UP);
        assertEquals(6, c.inputCount);
        Phone.press(Phone.DOWN);
        assertEquals(0, c.inputCount);
    }

    @Test
    public void settingsFireSavesAndCancelRestores() throws Exception {
        BattleCanvas c = openRow(2);
        assertEquals(524544, c.screenState);
        int options = c.optionBits, volume = c.musicVolume;
        // RIGHT on the first setting flips bit 2 of optionBits; on the second row LEFT lowers the
        // volume by 5.
        Phone.press(Phone.RIGHT);                       // music on/off
        assertEquals(options ^ 2, c.optionBits);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);                        // volume -5
        assertEquals(volume - 5, c.musicVolume);
        Phone.press(Phone.SOFT_RIGHT);                  // Cancel: back to the values on entry
        assertEquals(131328, c.screenState);
        // Cancel returns to the menu with the settings row still selected and the values from
        // entry.
        assertEquals(2, c.inputCount);
        assertEquals(options, c.optionBits);
        assertEquals(volume, c.musicVolume);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_LEFT);                   // Fire keeps them in RMS
        assertEquals(131328, c.screenState);
        // The options record holds, in order, options, volume, effects and flags2 as ints, then
        // lastTime as a long.
        DataInputStream in = options();
        assertEquals(options, in.readInt());
        assertEquals(volume - 5, in.readInt());
        assertEquals(c.effects, in.readInt());
        assertEquals(c.flags2, in.readInt());
        assertEquals(c.lastTime, in.readLong());
        c.musicVolume = 0;
        // Zeroing the volume first shows loadOptions truly read the record back.
        assertTrue(c.loadOptions());
        assertEquals(volume - 5, c.musicVolume);
    }

    @Test
    public void helpPagesAndBack() throws Exception {
        BattleCanvas c = openRow(3);
        // Help opens a six-row list; row 3 opens paged text whose page checks move with DOWN and
        // UP.
        assertEquals(132353, c.screenState);
        assertEquals(6, c.itemCount);
        Phone.press(Phone.DOWN, 3);                     // 角色使用
        Phone.press(Phone.FIRE);
        assertEquals(589825, c.screenState);
        TextScroller text = c.dialog;
        assertTrue(text.hasPageAfter());
        Phone.press(Phone.DOWN);
        assertTrue(text.hasPageBefore());
        Phone.press(Phone.UP);
        assertFalse(text.hasPageBefore());
        Phone.press(Phone.FIRE);
        assertTrue(text.fastScroll);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(132353, c.screenState);
        // Leaving the text keeps the list's row, and 返回上级 on row 0 returns to the main menu at row
        // 3.
        assertEquals(4, c.inputCount);
        c.inputCount = 0;
        Phone.press(Phone.FIRE);                        // 返回上级
        assertEquals(131328, c.screenState);
        assertEquals(3, c.inputCount);
    }

    @Test
    public void creditsScrollThenMenuReturns() throws Exception {
        BattleCanvas c = openRow(4);
        assertEquals(196608, c.screenState);
        Phone.press(Phone.FIRE);                        // fast scroll
        // Even fast-scrolled, credits can run long, so the wait allows 20 s.
        Phone.await(131328, 20000);
        assertEquals(4, c.inputCount);
    }

    @Test
    public void aboutAndCancel() throws Exception {
        BattleCanvas c = openRow(5);
        assertEquals(16711680, c.screenState);
        assertNotNull(c.dialog);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(131328, c.screenState);
    }

    @Test
    public void pauseStopsMusicAndResumeRestartsIt() throws Exception {
        BattleCanvas c = Phone.mainMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess(c.gameMidlet);
        // pauseApp goes through MicroEmulator's MIDletAccess, as the host would; music stops and
        // no track is left pending.
        host.pauseApp();                                // as the phone does around a call
        assertTrue(c.paused);
        assertNull(c.soundPlayer.currentPlayer);
        assertFalse(c.trackPending);
        int row = c.inputCount;
        Phone.press(Phone.DOWN);                        // keys are ignored while paused
        assertEquals(row, c.inputCount);
        host.startApp();
        // startApp's resume is queued on the display, so the checks wait 300 ms for it.
        Thread.sleep(300);                              // what the host queued on its display has run
        assertFalse(c.paused);
        assertNotNull("the music restarts", c.soundPlayer.currentPlayer);
        Phone.press(Phone.DOWN);
        assertEquals((row + 1) % c.itemCount, c.inputCount);
    }

    static BattleCanvas openRow(int row) throws Exception {
        BattleCanvas c = Phone.mainMenu();
        // Row 0 first, so the number of DOWN presses equals the row opened.
        c.inputCount = 0;
        Phone.press(Phone.DOWN, row);
        Phone.press(Phone.FIRE);
        return c;
    }

    static DataInputStream options() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ygxyz.Options", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }
}
