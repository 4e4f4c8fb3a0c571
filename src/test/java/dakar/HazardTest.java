package dakar;

import static dakar.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: steering into the hazard tumbles the rider, who is then back at the last checkpoint. */
public class HazardTest {
    @Test
    public void steeringIntoTheHazardTumblesAndRespawnsAtTheCheckpoint() throws Exception {
        startToMenu();
        startRace(1);
        // Stage 1 sets a checkpoint at (424, 224) of row 34 and has rocks to the left of the line.
        waitFor("the checkpoint row", 60000, () -> playerNumber("posY") >> 16 < 8950);
        assertEquals(8928, playerNumber("savedY"));
        int checkpointX = playerNumber("savedX");
        assertEquals(424, checkpointX % 512);
        press(KEY_4);
        waitFor("a tumble", 10000, () -> (Boolean)get(player(), "moving") && playerNumber("moveMode") == 1);
        release(KEY_4);
        waitFor("the respawn", 10000, () -> !(Boolean)get(player(), "moving"));
        assertEquals(checkpointX, playerNumber("posX") >> 16);
        int y = playerNumber("posY") >> 16;
        assertTrue("back at the checkpoint, not at " + y, y <= 8928 && y > 8928 - 16);
        assertEquals("heading up", 20, playerNumber("heading"));
        assertFalse((Boolean)get(player(), "ended"));
        waitForState(9, 60000);
    }
}
