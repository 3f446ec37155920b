/*
 * Checks that progress survives a restart with file-backed record storage: the emulator folder
 * under the user's home is wiped, a stage is played, saveData[0] is set to 7 and the game is
 * exited from the menu, then a second start must read 7 back and Continue into stage 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ProgressTest {
    /**
     * Children go first, since a directory must be empty to delete; failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void exitSavesProgressAndContinueAfterARestartPlaysIt() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameDriver.start("file");
        GameDriver.newGame(6);
        GameDriver.mainMenu();
        ((int[]) GameDriver.get("GameState", "saveData"))[0] = 7;
        GameDriver.set("GameState", "mainCursor", 6);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(7, GameDriver.num("GameState", "screenMode"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.num("GameState", "screenMode"));
        GameDriver.press(GameDriver.SELECT);
        // Taken before the MIDlet ends, because canvas() goes through the current MIDlet.
        Object canvas = GameDriver.canvas();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the MIDlet to end", () -> GameDriver.get(canvas, "gameThread") == null, 3000);
        assertTrue(GameDriver.flag(canvas, "exitRequested"));

        GameDriver.start("file");
        assertEquals("read at start", 7, ((int[]) GameDriver.get("GameState", "saveData"))[0]);
        // Answers the sound prompt that start waits for.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.set("GameState", "mainCursor", 0);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("stage 7", () -> GameDriver.num("GameState", "level") == 1
                && GameDriver.num("GameState", "currentState") == 5, 20000);
        assertEquals(7, GameDriver.num("GameState", "levelIndex"));
    }
}
