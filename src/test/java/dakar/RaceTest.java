/*
 * Races stage 1 with no key pressed until the rider ends it, checking each frame that the game
 * stays in state 4 and the racer is not out. Flags record each event seen on the way: the sign
 * shown then hidden, a placed item, a cell moved, a time bonus, a power-up, a jump and rough
 * ground. The scroll must stay small across the map wrap, and the clock may only fall or jump by a
 * bonus. Afterwards it checks the HUD digit and the booked time, then waits for the results.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Jobs 7 and 8: the stage intro, then a stage raced with no key from its start to its finish. */
public class RaceTest {
    @Test
    public void aStageRacedWithNoKeyRunsItsScriptToTheFinish() throws Exception {
        startToMenu();
        // Variant 0 starts in the map's first column, so its first move up wraps the map.
        set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        startRace(1);
        assertEquals(0, number("stageVariant"));
        assertEquals(90000, element("timeLeft", 0));
        Thread.sleep(1000);
        assertEquals("the rider waits for the start banner", 0, playerNumber("speed"));
        boolean signShown = false, signHidden = false, itemPlaced = false, cellMoved = false, bonus = false, powerUp = false, jumped = false, rough = false;
        int startCell = playerNumber("cellBaseY");
        int lastTime = 90000;
        while(!(Boolean)get(player(), "ended")) {
            assertEquals("no exception stops the game", 4, state());
            assertEquals(0, element("racerOut", 0));
            signShown |= (Boolean)get("showArrows");
            signHidden |= signShown && !(Boolean)get("showArrows");
            for(short[] slot : (short[][])get(player().getClass(), "hitSlots"))
                itemPlaced |= (slot[0] & 0x8000) != 0;
            cellMoved |= playerNumber("cellBaseY") < startCell;
            powerUp |= playerNumber("boostTimer") + playerNumber("shieldTimer") + playerNumber("bonusTimer") > 0;
            jumped |= (Boolean)get(player(), "jumping");
            rough |= playerNumber("flyTimer") > 0;
            assertTrue("the map wrap keeps the scroll small", Math.abs(number("scrollDeltaX")) < 64);
            int time = element("timeLeft", 0);
            // A rise of more than 2000 is a bonus; any smaller rise would fail.
            assertTrue("the clock only runs down or gains a bonus", time <= lastTime || time - lastTime > 2000);
            bonus |= time > lastTime;
            lastTime = time;
            Thread.sleep(20);
        }
        assertTrue(signShown && signHidden && itemPlaced && cellMoved && bonus && powerUp && jumped && rough);
        // Past 2560 means the rider wrapped off the map's first column.
        assertTrue("wrapped", playerNumber("posX") >> 16 > 2560);
        assertTrue("the clock ran", lastTime < 90000 - 10000);
        // The tens digit is timeLeft / 10000; for example, 72345 shows 7.
        assertTrue("the HUD shows the time", number("prevTensDigit") == element("timeLeft", 0) / 10000);
        int time = element("playerScores", 0, 0);
        // Below 200000, the time booked when a racer is out, so this is a finish time.
        assertTrue(time > 0 && time < 200000);
        waitFor("the rider to stop", 5000, () -> playerNumber("speed") == 0);
        waitForState(9, 10000);
    }
}
