/*
 * Calls the game's own routines inside the running MIDlet with chosen inputs: big-endian number
 * readers, the packed resource layout, sprite entry bounds, the dodge count and the throw interval
 * per stage. Each test first reaches the main menu so the game and its menu data are loaded.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside the running MIDlet. */
public class RulesTest {
    private static int readerInt(String reader, byte[] data) {
        return ((Number) GameDriver.call("GameView", reader, data, 0)).intValue();
    }

    @Test
    public void bigEndianReadersTakeEveryByteUnsignedButTheTopOne() {
        GameDriver.mainMenu();
        // 0xFF 0xFE must read as 65534, not a negative short, while in readInt a top byte of 0x80
        // still gives a negative int.
        assertEquals(0xFFFE, readerInt("readShort", new byte[] {(byte) 0xFF, (byte) 0xFE}));
        assertEquals(0x80FF00FF, readerInt("readInt", new byte[] {(byte) 0x80, (byte) 0xFF, 0, (byte) 0xFF}));
        byte[] eight = {(byte) 0x80, 0, 0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0x81, (byte) 0x82};
        // The low 0x80 byte must not sign-extend into the upper half.
        assertEquals(0x8000000080FF8182L, GameDriver.call("GameView", "bytesToLong", eight, 0));
    }

    @Test
    public void packedResourceEntriesStartWhereThePreviousOneEnds() {
        GameDriver.mainMenu();
        Object view = GameDriver.canvas();
        // Entry 3 of scn.bin starts with 13 objects and entry 0 with 22; map.bin entry 1 has one
        // byte before its sheet number, 1.
        InputStream menu = (InputStream) GameDriver.call(view, "openResource", "/scn.bin", 3);
        assertEquals("menu scene objects", 13, GameDriver.call("GameView", "readInt16", menu));
        InputStream play = (InputStream) GameDriver.call(view, "openResource", "/scn.bin", 0);
        assertEquals("play scene objects", 22, GameDriver.call("GameView", "readInt16", play));
        InputStream map = (InputStream) GameDriver.call(view, "openResource", "/map.bin", 1);
        GameDriver.call("GameView", "skipBytes", map, 1);
        assertEquals("menu tile sheet", 1, GameDriver.call("GameView", "readInt16", map));
    }

    @Test
    public void spriteEntryIsMinusOneOutsideItsSequencesAndSteps() {
        GameDriver.mainMenu();
        Object slots = ((Object[]) GameDriver.get("GameView", "animations"))[33];
        assertEquals(4, GameDriver.call(slots, "getEntry", 9, 0));
        for (int[] outside : new int[][] {{10, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            assertEquals(-1, GameDriver.call(slots, "getEntry", outside[0], outside[1]));
        }
    }

    @Test
    public void dodgeCountIsThrowsLessHitsAndNeverFalls() {
        GameDriver.mainMenu();
        Object state = GameDriver.gameState();
        GameDriver.set("GameState", "thrownCount", 0);
        GameDriver.set("GameState", "hitCount", 0);
        GameDriver.set("GameState", "drawScore", 0);
        // 10 thrown less 3 hits gives 7; raising hits to 5 must not lower it, and with nothing
        // thrown the count is 0.
        GameDriver.set("GameState", "hitCount", 3);
        GameDriver.set("GameState", "thrownCount", 10);
        GameDriver.call(state, "updateScoreDisplay");
        assertEquals(7, GameDriver.num("GameState", "drawScore"));
        GameDriver.set("GameState", "hitCount", 5);
        GameDriver.call(state, "updateScoreDisplay");
        assertEquals(7, GameDriver.num("GameState", "drawScore"));
        GameDriver.set("GameState", "thrownCount", 0);
        GameDriver.set("GameState", "drawScore", 0);
        GameDriver.call(state, "updateScoreDisplay");
        assertEquals(0, GameDriver.num("GameState", "drawScore"));
    }

    @Test
    public void throwIntervalFollowsTheStage() {
        GameDriver.mainMenu();
        Object state = GameDriver.gameState();
        // Rows are stage, milliseconds since the last spawn, and whether a throw is due: after 450
        // ms stage 3 throws but stage 0 does not, after 350 ms stage 6 but not stage 4.
        int[][] stageWaitThrows = {{0, 450, 0}, {3, 450, 1}, {4, 350, 0}, {6, 350, 1}};
        for (int[] c : stageWaitThrows) {
            GameDriver.set("GameState", "levelIndex", c[0]);
            GameDriver.set(state, "lastSpawnTime", System.currentTimeMillis() - c[1]);
            assertEquals("stage " + c[0], c[2] == 1, GameDriver.call(state, "shouldSpawn"));
        }
    }
}
