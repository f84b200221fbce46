package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        BattleCanvas c = MainMenuTest.openRow(6);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == c.displayHelper && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(c.displayHelper, MIDletBridge.getCurrentMIDlet());
    }
}
