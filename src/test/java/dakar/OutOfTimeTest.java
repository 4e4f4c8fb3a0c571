/*
 * Holds the brake through a one-racer stage until the clock runs out. It checks that the speed
 * stays low, that the racer is marked out with no time left, and that the worst time is booked on
 * all four stages. The game must then return to the menu.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a racer braking all the way runs out of time, is out, and the menu follows. */
public class OutOfTimeTest {
    @Test
    public void brakingAllTheWayRunsOutOfTimeAndEndsInTheMenu() throws Exception {
        startToMenu();
        startRace(1);
        // The brake key stays down until the end of the test.
        press(KEY_5);
        waitFor("the clock to start", 20000, () -> number("clockRunning") == 1);
        waitFor("some braking", 20000, () -> playerNumber("speed") > 0 && number("frameCount") > 60);
        // The 100 allows some slack above a braked speed of 5120.
        assertTrue("the brake holds the speed down", playerNumber("speed") <= 5120 + 100);
        waitFor("time to run out", 90000, () -> element("racerOut", 0) == 1);
        assertEquals(0, element("timeLeft", 0));
        assertFalse("the finish was not reached", (Boolean)get(player(), "ended"));
        for(int stage = 0; stage < 4; stage++)
            assertEquals("out books the most time on every stage", 200000, element("playerScores", 0, stage));
        // Share of a 10240-unit track covered; for example, y = 5120 gives 50.
        int progress = (10240 - (playerNumber("posY") >> 16)) * 100 / 10240;
        assertTrue("the popup's progress " + progress, progress > 0 && progress < 100);
        assertEquals(4, state());
        waitForState(1, 10000);
        // Released only after the menu is back, so the brake holds all the way.
        release(KEY_5);
    }
}
