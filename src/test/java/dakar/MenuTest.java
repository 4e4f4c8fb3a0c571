/*
 * Walks the main menu with the arrows and keys 4 and 6. It opens help, records and settings with
 * either soft key and checks that moves wrap at both ends. It then exits and checks that the
 * MIDlet ends and its frame counter stops.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2 and 13: the main menu's five items, chosen by a soft key, and exit. */
public class MenuTest {
    @Test
    public void arrowsWalkTheFiveItemsSoftKeysChooseAndExitEndsTheGame() throws Exception {
        startToMenu();
        assertEquals(2, number("menuIndex"));
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals("help", 2, number("subState"));
        tap(SOFT_RIGHT);
        // Left and key 4 reach records, item 0, and the right soft key chooses it.
        tap(LEFT);
        tap(KEY_4);
        tap(SOFT_RIGHT);
        assertEquals("records", 0, number("subState"));
        tap(SOFT_RIGHT);
        tap(RIGHT);
        tap(SOFT_LEFT);
        assertEquals("settings", 1, number("menuType"));
        // Left from the first settings item wraps to back.
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals("back in the main menu", 0, number("menuType"));
        tap(RIGHT);
        // Key 6 moves right, like the right arrow, ending on exit, item 4.
        tap(KEY_6);
        assertEquals(4, number("menuIndex"));
        tap(RIGHT);
        assertEquals("right wraps to the first item", 0, number("menuIndex"));
        tap(LEFT);
        assertEquals("left wraps to the last item", 4, number("menuIndex"));
        tap(SOFT_RIGHT);
        // Exit clears MainClass.instance, which the game loads in its own class loader.
        waitFor("the MIDlet to end", 5000, () -> get(gameClass("MainClass"), "instance") == null);
        int frame = number("frameCount");
        // After half a second with no new frame counted, the loop has stopped.
        Thread.sleep(500);
        assertEquals("the game loop stopped", frame, number("frameCount"));
    }
}
