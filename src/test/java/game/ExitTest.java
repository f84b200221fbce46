package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        MainMenuTest.openRow(6);
        assertTrue(Phone.ended(5000));
    }
}
