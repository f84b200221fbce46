/*
 * Checks that the right soft key on the unpaid purchase failure screen ends the MIDlet within five
 * seconds.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseCancelTest {

    @Test
    public void cancelOnTheFailureScreenEndsTheMidlet() throws Exception {
        BattleCanvas c = PurchaseTest.purchaseScreen();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(786688, c.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.ended(5000));
    }
}
