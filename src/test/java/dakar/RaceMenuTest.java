/*
 * Opens the race menu, goes back, then starts one racer. It checks that the stage intro waits for
 * any key and that the race begins with 90000 on a stopped clock.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6 and 7: the race menu (one racer, two racers, back) and the stage intro. */
public class RaceMenuTest {
    @Test
    public void raceMenuGoesBackOrIntroducesTheStageWhichAnyKeyStarts() throws Exception {
        startToMenu();
        // The cursor starts on race, item 2.
        tap(SOFT_LEFT);
        assertEquals(2, number("menuType"));
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals("back", 0, number("menuType"));
        assertEquals(2, number("menuIndex"));
        // The first key opens the race menu again, and the second chooses one racer.
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        waitForState(3, 5000);
        assertEquals(1, number("playerCount"));
        assertEquals(0, number("levelIndex"));
        assertEquals(0, number("currentRacer"));
        // A second with no key must leave the intro showing.
        Thread.sleep(1000);
        assertEquals("the intro waits for a key", 3, state());
        tap(UP);
        waitForState(4, 5000);
        assertEquals(90000, element("timeLeft", 0));
        assertEquals(0, number("clockRunning"));
    }
}
