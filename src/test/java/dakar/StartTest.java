package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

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
        // One asset group a tick, the bar growing a fifth a step.
        Set<Integer> steps = new HashSet<>();
        while(state() == 2) {
            steps.add(number("loadStep"));
            Thread.sleep(10);
        }
        assertTrue("steps seen: " + steps, steps.size() >= 4);
        assertEquals(1, state());
        assertEquals(0, number("loadStep"));
        assertNotNull(get("tileSprites"));
        assertNotNull(get("barSprites"));
        assertEquals(GameText.defaultSelection[0], number("menuIndex"));
    }
}
