package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the intro with its jingle, then the stepwise loading screen, then the main menu. */
public class StartTest {
    @Test
    public void introPlaysItsJingleThenLoadsStepByStepIntoTheMenu() throws Exception {
        start("memory");
        assertEquals(7, state());
        Object jingle = get("musicIntro");
        waitFor("the jingle", 5000, () -> ((Number)call(jingle, "getState", new Class<?>[0])).intValue() == 0);
        // The intro waits for the jingle to end.
        assertEquals(7, state());
        waitForState(2, 10000);
        assertEquals(1, ((Number)call(jingle, "getState", new Class<?>[0])).intValue());
        int step = number("loadStep");
        assertTrue(step >= 4);
        waitFor("a load step", 2000, () -> number("loadStep") < step);
        waitForState(1, 10000);
        assertEquals(0, number("loadStep"));
        assertNotNull(get("tileSprites"));
        assertNotNull(get("barSprites"));
        assertEquals(GameText.defaultSelection[0], number("menuIndex"));
    }
}
