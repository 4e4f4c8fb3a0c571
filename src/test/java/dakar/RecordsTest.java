/*
 * Uses a file record store under a fresh home directory so the records survive a restart. It
 * changes the records in memory, resets page 0 and exits. After starting again, it checks that the
 * stage records were reset while the total kept its changed value. Resetting page 1 then restores
 * the total.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Job 3: four stage records and the total on two pages; reset resets the page shown and saves. */
public class RecordsTest {
    private static int[] bestTimes() throws Exception {
        // Returns the game's own array, so writes to it change the game's records.
        return (int[])get(gameClass("MainClass"), "bestTimes");
    }

    @Test
    public void resetPutsBackThePageShownAndSavesIt() throws Exception {
        // A fresh home gives an empty file store, so the first start holds the defaults.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        start("file");
        waitForState(1, 30000);
        Class<?> before = gameClass("MainClass");
        int[] times = bestTimes();
        int total = times[4];
        // The total starts at 163700, the sum of the reference times.
        assertEquals(GameText.referenceTimes[0] + GameText.referenceTimes[1] + GameText.referenceTimes[2] + GameText.referenceTimes[3], total);
        // Two steps left from race reach records.
        tap(LEFT);
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals(0, number("subState"));
        for(int i = 0; i < 5; i++)
            times[i] = 1000 + i;
        tap(UP);
        assertEquals("page 0 is the first", 0, number("optionIndex"));
        // Resetting page 0 restores only the stage records and saves all five.
        tap(SOFT_LEFT);
        for(int i = 0; i < 4; i++)
            assertEquals(GameText.referenceTimes[i], times[i]);
        assertEquals("the total is on page 1", 1004, times[4]);
        tap(DOWN);
        tap(DOWN);
        assertEquals("page 1 is the last", 1, number("optionIndex"));
        tap(SOFT_RIGHT);
        assertEquals("back in the main menu", 1, number("subState"));
        // Right twice then the left soft key chooses exit.
        tap(RIGHT);
        tap(RIGHT);
        tap(SOFT_LEFT);
        waitFor("the MIDlet to end", 5000, () -> get(before, "instance") == null);

        start("file");
        waitForState(1, 30000);
        // The restart uses a new class loader, so the values come from the store.
        assertNotSame(before, gameClass("MainClass"));
        assertEquals(GameText.referenceTimes[0], bestTimes()[0]);
        // The changed total was saved along with page 0's reset.
        assertEquals("the saved total", 1004, bestTimes()[4]);
        tap(LEFT);
        tap(LEFT);
        tap(SOFT_LEFT);
        // Down reaches page 1, whose reset restores the total.
        tap(DOWN);
        tap(SOFT_LEFT);
        assertEquals(total, bestTimes()[4]);
    }
}
