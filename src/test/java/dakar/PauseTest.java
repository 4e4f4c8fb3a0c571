/*
 * Pauses a running race with the left soft key and checks that frames and position freeze while
 * the cursor moves. It continues with the right soft key. It then hides the canvas behind a Form
 * to pause it, and chooses quit to reach the menu.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 10: a soft key or hiding the canvas opens the pause box; up/down pick; a soft key confirms. */
public class PauseTest {
    @Test
    public void pauseBoxFreezesTheRaceContinuesOrQuits() throws Exception {
        startToMenu();
        startRace(1);
        waitFor("the race to run", 10000, () -> number("frameCount") > 30);
        tap(SOFT_LEFT);
        // -1 marks the pause box as open.
        assertEquals(-1, number("paused"));
        assertEquals(0, number("pauseCursor"));
        int frame = number("frameCount");
        int y = playerNumber("posY");
        tap(DOWN);
        assertEquals(1, number("pauseCursor"));
        tap(UP);
        assertEquals(0, number("pauseCursor"));
        // Neither the frame counter nor the rider has moved while paused.
        assertEquals("frozen", frame, number("frameCount"));
        assertEquals("frozen", y, playerNumber("posY"));
        tap(SOFT_RIGHT);
        assertEquals("continue", 0, number("paused"));
        waitFor("the race to go on", 2000, () -> number("frameCount") > frame);
        assertEquals(4, state());

        Displayable canvas = display().getCurrent();
        // Showing another screen hides the canvas, which pauses the race.
        display().setCurrent(new Form("other"));
        waitFor("the canvas to be hidden", 2000, () -> number("paused") == -1);
        display().setCurrent(canvas);
        // Down puts the cursor on quit, and the left soft key confirms it.
        tap(DOWN);
        tap(SOFT_LEFT);
        waitForState(1, 3000);
        assertEquals(0, number("paused"));
    }
}
