/*
 * Drives one racer through all four stages and checks, after each one, the stage ranking, the
 * stored stage record and the overall time. It then checks the total record, the screen after the
 * last stage and the way back to state 1. bestTimes is the record array itself, read by
 * reflection, so the test can seed stage 1's record and then watch later writes land in it.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: stage and overall results after each of the four stages, records, the closing screen. */
public class ResultsTest {
    @Test
    public void fourStagesEndWithResultsRecordsAndTheClosingScreen() throws Exception {
        startToMenu();
        int[] best = (int[])get(gameClass("MainClass"), "bestTimes");
        // Seeds stage 1 with a record of 1. The test expects that record to survive the run, while
        // the other stages take the driven time.
        best[1] = 1;
        startRace(1);
        int total = 0;
        for(int stage = 0; stage < 4; stage++) {
            // Each pass of the loop is one stage, so levelIndex must match the loop counter before
            // the stage is driven.
            assertEquals(stage, number("levelIndex"));
            waitForState(9, 120000);
            int time = element("playerScores", 0, stage);
            total += time;
            assertTrue("a good drive beats the reference rider", time < GameText.referenceTimes[stage]);
            assertEquals("ranked first", time, element("rankScores", 0));
            assertEquals(GameText.referenceTimes[stage], element("rankScores", 1));
            // rankScores holds the ranked times first and their owners three places on. Index 4 is
            // the owner of second place, and 2 marks the reference rider.
            assertEquals(2, element("rankScores", 4));
            Thread.sleep(300);
            // On stage 1 the seeded 1 stays because the driven time is not lower. On every other
            // stage the driven time becomes the record.
            assertEquals("a new stage record is stored, an old better one kept", stage == 1 ? 1 : time, best[stage]);
            tap(KEY_5);
            assertEquals(10, state());
            assertEquals("overall", total, element("rankScores", 0));
            tap(KEY_5);
            // Stages 0 to 2 go through state 3, and one more KEY_5 starts the next stage. After
            // stage 3 the loop ends in state 8 instead.
            if(stage < 3) {
                assertEquals(3, state());
                tap(KEY_5);
            }
        }
        assertEquals(8, state());
        assertEquals("the total record after the last stage", total, best[4]);
        tap(KEY_5);
        assertEquals(1, state());
    }
}
