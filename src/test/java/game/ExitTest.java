/*
 * Picks the main menu's sixth row and checks that the MIDlet ends within 5 s with every music
 * player released.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        BattleCanvas c = MainMenuTest.openRow(6);
        assertTrue(Phone.ended(5000));
        assertNull("the music is released", c.soundPlayer.currentPlayer);
        for (int i = 0; i < 3; i++) {
            assertNull(c.soundPlayer.players[1][i]);
        }
    }
}
