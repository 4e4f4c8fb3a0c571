/*
 * Opens help from the main menu and turns its pages. It checks that up stops at page 0 and down at
 * page 8, and that pages 2 to 8 each load an item picture. It also checks that the left soft key
 * is ignored and the right one returns to the main menu.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: nine help pages, item pictures on pages 2 to 8, and back. */
public class HelpTest {
    @Test
    public void upAndDownTurnNinePagesShowingTheItemsAndBackLeaves() throws Exception {
        startToMenu();
        // One step left from the race item reaches help.
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals(2, number("subState"));
        // Up on page 0 stays on page 0.
        tap(UP);
        assertEquals(0, number("optionIndex"));
        Object items = get("itemSprites");
        for(int page = 1; page < 9; page++) {
            tap(DOWN);
            assertEquals(page, number("optionIndex"));
            if(page >= 2)
                assertEquals("item picture of page " + page, page + 2, ((Number)get(items, "loadedFrame")).intValue());
        }
        tap(DOWN);
        assertEquals("page 8 is the last", 8, number("optionIndex"));
        tap(UP);
        assertEquals(7, number("optionIndex"));
        tap(SOFT_LEFT);
        assertEquals("the left key does nothing", 2, number("subState"));
        tap(SOFT_RIGHT);
        assertEquals(1, number("subState"));
        assertEquals(0, number("menuType"));
    }
}
