/*
 * Calls the game's own classes by reflection while it sits in the menu. The tests check how sprite
 * frames decode, how an item is cleared from a layout cell, a heading choice that wraps past zero,
 * and how applyResult ranks times and totals. The game is started once for the whole class, so
 * tests that change shared fields such as levelIndex set them back.
 */
package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on, run on the game's own classes while it waits in the menu. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    /**
     * Builds a SpriteSheet straight from the given bytes through its public constructor. Each
     * frame is read into a two-entry short array, one byte per frame here.
     */
    private static Object sheet(byte[] data, int format, int count) throws Exception {
        return gameClass("SpriteSheet").getConstructor(InputStream.class, String.class, short.class, short.class, byte[].class, int.class, byte.class, int[].class)
            .newInstance(new ByteArrayInputStream(data), null, (short)count, (short)0, new byte[count], format, (byte)10, new int[] {2, 1});
    }

    @Test
    public void framesDecodeHighNibbleFirstAndOverlaysSeeThroughColourZero() throws Exception {
        short[] out = new short[2];
        Object overlay = sheet(new byte[] {0x10, 0x01}, GameText.overlayFormat, 2);
        // Frame 0 is the byte 0x10. Its high nibble gives the first pixel colour 1, which is not
        // zero, and its low nibble gives colour 0, which an overlay leaves as 0.
        call(overlay, "copyFrame", new Class<?>[] {short[].class, byte.class}, out, (byte)0);
        assertNotEquals(0, out[0]);
        assertEquals("colour 0 is see-through", 0, out[1]);
        // The same array is reused. Frame 1 (0x01) must overwrite both entries, so out[0] turns to
        // 0.
        call(overlay, "copyFrame", new Class<?>[] {short[].class, byte.class}, out, (byte)1);
        assertEquals(0, out[0]);
        assertNotEquals(0, out[1]);
        call(sheet(new byte[] {0x10}, GameText.spriteFormat, 1), "copyFrame", new Class<?>[] {short[].class, byte.class}, out, (byte)0);
        assertEquals("opaque sheets draw colour 0", out[0], out[1]);
    }

    /**
     * Asks for two frames from a one-byte stream. Because the constructor is called by reflection,
     * its failure arrives wrapped, and the cause is checked instead.
     */
    @Test
    public void aStreamThatEndsEndsTheSheet() throws Exception {
        try {
            sheet(new byte[] {0x10}, GameText.spriteFormat, 2);
            fail("a frame past the end was read");
        }
        catch(InvocationTargetException e) {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
    }

    /**
     * A layout cell keeps two items, one per nibble, and an emptied nibble becomes 0xf. With cell
     * 0x12, slot value 0x8001 leaves 0xf2, and 0xc002 leaves 0x1f.
     */
    @Test
    public void aCollectedItemEmptiesItsOwnNibbleOfTheCell() throws Exception {
        short[][] slots = (short[][])get(gameClass("Racer"), "hitSlots");
        byte[] cells = (byte[])get("itemLayout");
        Class<?>[] slotIndex = {int.class};
        cells[0] = 0x12;
        slots[0] = new short[] {(short)0x8001, 0, 0};
        call(player(), "clearSlot", slotIndex, 0);
        assertEquals("the high item is gone, the low one stays", (byte)0xf2, cells[0]);
        cells[0] = 0x12;
        slots[0] = new short[] {(short)0xc002, 0, 0};
        call(player(), "clearSlot", slotIndex, 0);
        assertEquals("the low item is gone, the high one stays", (byte)0x1f, cells[0]);
    }

    @Test
    public void aTurnToHeading31UsesTheArcThatWrapsRoundZero() throws Exception {
        Object rider = player();
        set(rider, "facing", (byte)0);
        // Turn tile 12 points heading 31 for a rider facing 0.
        set(rider, "cellType", (byte)12);
        set(rider, "arcIndex", (byte)5);
        // From facing 0 with arcIndex 5, the choice must land on heading 31, one step the other
        // way round zero, and reset arcIndex to 0.
        call(rider, "chooseHeading", new Class<?>[0]);
        assertEquals(31, playerNumber("facing"));
        assertEquals(0, playerNumber("arcIndex"));
    }

    @Test
    public void resultsRankByTimeWithPlayersAheadOfTheReferenceOnATie() throws Exception {
        set("playerCount", (byte)2);
        int[][] scores = (int[][])get("playerScores");
        scores[0][0] = GameText.referenceTimes[0];
        scores[1][0] = GameText.referenceTimes[0] - 1000;
        // applyResult runs on the displayable now shown. With stage times ref and ref-1000, racer
        // 1 comes first, and racer 0 ties the reference but is placed ahead of it (owner 2).
        call(display().getCurrent(), "applyResult", new Class<?>[] {byte.class}, (byte)0);
        int[] rank = (int[])get("rankScores");
        assertArrayEquals(new int[] {scores[1][0], scores[0][0], GameText.referenceTimes[0], 1, 0, 2}, rank);
        int[] totals = (int[])get("totalTimes");
        totals[0] = 1;
        totals[1] = 999999;
        set("levelIndex", (byte)1);
        // The call with 5 ranks totalTimes. At levelIndex 1 the reference total is the sum of
        // stages 0 and 1, so it falls between 1 and 999999.
        call(display().getCurrent(), "applyResult", new Class<?>[] {byte.class}, (byte)5);
        assertArrayEquals("the reference total runs to the current stage", new int[] {1, GameText.referenceTimes[0] + GameText.referenceTimes[1], 999999, 0, 2, 1}, rank);
        set("levelIndex", (byte)0);
    }
}
