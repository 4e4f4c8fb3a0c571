/*
 * Starts the game with file storage under a new temporary home and checks that both settings begin
 * at 1. It then switches vibration off and toggles sound three times through the menu keys, and
 * leaves the game. A second start in the same home must bring up a new MIDlet instance that reads
 * both settings back as 0.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Job 5: vibration and sound switch on and off, leaving saves, and both survive a restart. */
public class SettingsTest {
    @Test
    public void switchedSettingsAreSavedOnLeavingAndBackAfterARestart() throws Exception {
        // The home directory is new for this run, so the first start sees both settings at 1.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        start("file");
        waitForState(1, 30000);
        Object midlet = get(gameClass("MainClass"), "instance");
        assertEquals(1, ((Number)get(midlet, "vibration")).intValue());
        assertEquals(1, ((Number)get(midlet, "sound")).intValue());
        tap(RIGHT);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertEquals("vibration off", 0, ((Number)get(midlet, "vibration")).intValue());
        // Switching the item does not move the menu selection away from it.
        assertEquals("the switched item stays chosen", 0, number("menuIndex"));
        tap(RIGHT);
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        assertEquals("sound off, then on, then off", 0, ((Number)get(midlet, "sound")).intValue());
        tap(RIGHT);
        tap(SOFT_LEFT);
        assertEquals(0, number("menuType"));
        tap(RIGHT);
        tap(RIGHT);
        tap(SOFT_LEFT);
        // The game has left once MainClass.instance is cleared. Only then does the second start
        // follow, so it has to read the settings back from storage.
        waitFor("the MIDlet to end", 5000, () -> get(gameClass("MainClass"), "instance") == null);

        start("file");
        waitForState(1, 30000);
        Object restarted = get(gameClass("MainClass"), "instance");
        // A new instance proves the values come from what was saved, not from the old object.
        assertNotSame(midlet, restarted);
        assertEquals(0, ((Number)get(restarted, "vibration")).intValue());
        assertEquals(0, ((Number)get(restarted, "sound")).intValue());
    }
}
