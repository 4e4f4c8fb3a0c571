/*
 * Starts a two-racer race and checks that racer 2 drives the same stage variant after racer 1.
 * Holding KEY_5 runs racer 2 out of time, and the stage ranking then puts racer 1 first and racer
 * 2 last. On stage 1, racer 2 stays marked out and gets 200000 as a stage time.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: racer 1 then racer 2 drive each stage on the same variant; a racer out stays out. */
public class TwoRacersTest {
    @Test
    public void racersTakeTurnsOnOneVariantAndARacerOutOfTimeStaysOut() throws Exception {
        startToMenu();
        startRace(2);
        assertEquals(2, number("playerCount"));
        assertEquals(0, number("currentRacer"));
        // The variant is kept so racer 2's turn can be compared with it.
        int variant = number("stageVariant");
        waitForState(3, 120000);
        assertEquals("racer 2's turn", 1, number("currentRacer"));
        assertTrue(element("playerScores", 0, 0) < 200000);
        tap(KEY_5);
        waitForState(4, 5000);
        assertEquals("the same variant", variant, number("stageVariant"));
        // Holding the key, rather than tapping it, keeps racer 2 going until racerOut[1] turns to
        // 1.
        press(KEY_5);
        waitFor("racer 2 out of time", 120000, () -> element("racerOut", 1) == 1);
        release(KEY_5);
        waitForState(9, 10000);
        // Owners sit three places after the times: index 3 is first place and index 5 is last.
        assertEquals("racer 1 ranked first", 0, element("rankScores", 3));
        assertEquals("racer 2 last", 1, element("rankScores", 5));
        tap(KEY_5);
        tap(KEY_5);
        assertEquals(3, state());
        // The next stage starts again with racer 1.
        assertEquals(1, number("levelIndex"));
        assertEquals(0, number("currentRacer"));
        tap(KEY_5);
        waitForState(9, 120000);
        assertEquals("racer 2 stays out", 1, element("racerOut", 1));
        // A racer who is out gets 200000 as the stage time, above the limit racer 1's stage-0 time
        // was checked against.
        assertEquals(200000, element("playerScores", 1, 1));
    }
}
