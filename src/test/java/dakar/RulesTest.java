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

    private static Object sheet(byte[] data, int format, int count) throws Exception {
        return gameClass("SpriteSheet").getConstructor(InputStream.class, String.class, short.class, short.class, byte[].class, int.class, byte.class, int[].class)
            .newInstance(new ByteArrayInputStream(data), null, (short)count, (short)0, new byte[count], format, (byte)10, new int[] {2, 1});
    }

    @Test
    public void framesDecodeHighNibbleFirstAndOverlaysSeeThroughColourZero() throws Exception {
        short[] out = new short[2];
        Object overlay = sheet(new byte[] {0x10, 0x01}, GameText.overlayFormat, 2);
        call(overlay, "copyFrame", new Class<?>[] {short[].class, byte.class}, out, (byte)0);
        assertNotEquals(0, out[0]);
        assertEquals("colour 0 is see-through", 0, out[1]);
        call(overlay, "copyFrame", new Class<?>[] {short[].class, byte.class}, out, (byte)1);
        assertEquals(0, out[0]);
        assertNotEquals(0, out[1]);
        call(sheet(new byte[] {0x10}, GameText.spriteFormat, 1), "copyFrame", new Class<?>[] {short[].class, byte.class}, out, (byte)0);
        assertEquals("opaque sheets draw colour 0", out[0], out[1]);
    }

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

    @Test
    public void resultsRankByTimeWithPlayersAheadOfTheReferenceOnATie() throws Exception {
        set("playerCount", (byte)2);
        int[][] scores = (int[][])get("playerScores");
        scores[0][0] = GameText.referenceTimes[0];
        scores[1][0] = GameText.referenceTimes[0] - 1000;
        call(display().getCurrent(), "applyResult", new Class<?>[] {byte.class}, (byte)0);
        int[] rank = (int[])get("rankScores");
        assertArrayEquals(new int[] {scores[1][0], scores[0][0], GameText.referenceTimes[0], 1, 0, 2}, rank);
        int[] totals = (int[])get("stageScores");
        totals[0] = 1;
        totals[1] = 999999;
        set("levelIndex", (byte)1);
        call(display().getCurrent(), "applyResult", new Class<?>[] {byte.class}, (byte)5);
        assertArrayEquals("the reference total runs to the current stage", new int[] {1, GameText.referenceTimes[0] + GameText.referenceTimes[1], 999999, 0, 2, 1}, rank);
        set("levelIndex", (byte)0);
    }
}
