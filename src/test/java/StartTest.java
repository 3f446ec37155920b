/*
 * Launches the game, then checks the timed logo phase, both answers to the sound prompt, and the
 * landing on screen mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLoadingThenSoundPromptThenMainMenu() {
        long started = System.currentTimeMillis();
        GameDriver.start("memory");
        // Elapsed time must reach 8000 ms, which is four logos at 2000 ms each.
        assertTrue("four logos of 2 s each", System.currentTimeMillis() - started >= 8000);
        assertEquals(3, GameDriver.num("GameState", "level"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, GameDriver.num("GameState", "screenMode"));
        assertTrue(GameDriver.flag("GameState", "soundOn"));
        // Waits, within a 3000 limit, for SoundPlayer to report state 400 once sound is chosen on.
        GameDriver.waitFor("the music", () -> (Integer) GameDriver.call("SoundPlayer", "getCurrentState") == 400, 3000);

        // Screen mode 13 is set directly, so BACK here must give mode 1 with sound off.
        GameDriver.set("GameState", "screenMode", 13);
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.num("GameState", "screenMode"));
        assertFalse(GameDriver.flag("GameState", "soundOn"));
    }
}
