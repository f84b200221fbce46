package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PurchaseCancelTest {

    @Test
    public void cancelOnTheFailureScreenEndsTheMidlet() throws Exception {
        BattleCanvas c = PurchaseTest.purchaseScreen();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(786688, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == c.displayHelper && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(c.displayHelper, MIDletBridge.getCurrentMIDlet());
    }
}
