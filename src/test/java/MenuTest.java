/*
 * Walks the game's menus with real key presses after GameDriver.mainMenu: main-menu cursor
 * movement, Continue, the New game page and stage pickers with their locks and confirm screen, the
 * sound and vibration settings, and the scrolling help and about texts. Each test sets cursors or
 * saveData by reflection, presses keys, then reads screenMode and other game fields. TextSpy lets
 * a draw routine be called without a screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class MenuTest {
    private static int screen() {
        return GameDriver.num("GameState", "screenMode");
    }

    private static int[] saveData() {
        return (int[]) GameDriver.get("GameState", "saveData");
    }

    @Test
    public void mainMenuCursorSkipsItemTwoWrapsAndSelectOpensTheItem() {
        GameDriver.mainMenu();
        GameDriver.set("GameState", "mainCursor", 0);
        // UP steps the cursor forward and wraps from 6 to 0, passing over item 2; DOWN retraces
        // the same order backwards.
        for (int expected : new int[] {1, 3, 4, 5, 6, 0}) {
            GameDriver.press(GameDriver.UP);
            assertEquals(expected, GameDriver.num("GameState", "mainCursor"));
        }
        for (int expected : new int[] {6, 5, 4, 3, 1, 0}) {
            GameDriver.press(GameDriver.DOWN);
            assertEquals(expected, GameDriver.num("GameState", "mainCursor"));
        }
        // RIGHT and then the 5 key must land on screen 2, the page picker that GameDriver.newGame
        // reaches from row 1.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIVE);
        assertEquals(2, screen());
    }

    @Test
    public void continuePlaysTheSavedStageWithThreeLivesAndHintsSeen() {
        GameDriver.mainMenu();
        // Stage 6 lies on level 1 (6 / 4); one life and an open hint are planted first so the
        // asserts show that Continue resets both.
        saveData()[0] = 6;
        GameDriver.set("GameState", "life", 1);
        GameDriver.set("GameState", "warningShown", true);
        GameDriver.set("GameState", "mainCursor", 0);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("stage 6", () -> GameDriver.num("GameState", "level") == 1
                && GameDriver.num("GameState", "currentState") == 5, 20000);
        assertEquals(6, GameDriver.num("GameState", "levelIndex"));
        assertEquals(3, GameDriver.num("GameState", "life"));
        assertFalse("a hint left open before no longer freezes play", GameDriver.flag("GameState", "warningShown"));
        assertNull("the main menu's sprite is released", ((Object[]) GameDriver.get("GameView", "animations"))[46]);
        for (boolean seen : (boolean[]) GameDriver.get("GameState", "unlocked")) {
            assertTrue(seen);
        }
    }

    /** Captures the strings drawn on it. */
    static class TextSpy extends Graphics {
        /**
         * Kept in call order; the New game test reads index 1 as the stage target.
         */
        final List<String> drawn = new ArrayList<String>();

        @Override
        public void drawString(String text, int x, int y, int anchor) {
            drawn.add(text);
        }

        @Override
        public void setColor(int rgb) {
        }

        @Override
        public void setClip(int x, int y, int width, int height) {
        }
    }

    @Test
    public void newGameRefusesLockedPagesAndStagesConfirmsAnEarlierStageThenPlaysIt() {
        GameDriver.mainMenu();
        // With 5 saved, page 2 (stages 8 to 11) and stage 7 are locked, while stage 4, before the
        // save, opens through the confirm screen.
        saveData()[0] = 5;
        GameDriver.set("GameState", "mainCursor", 1);
        GameDriver.set("GameState", "pageCursor", 0);
        GameDriver.set("GameState", "slotCursor", 0);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, screen());
        // Two LEFT presses must take page 0 to page 2; one RIGHT then reaches page 1, which is
        // allowed.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameDriver.num("GameState", "pageCursor"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals("page 2 is past the save", 2, screen());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, screen());

        // Three RIGHT presses reach slot 3, stage 7 (1 * 4 + 3), where canAdvance is false; three
        // LEFT presses return to stage 4.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(GameDriver.flag("GameState", "canAdvance"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals("stage 7 is past the save", 3, screen());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertTrue(GameDriver.flag("GameState", "canAdvance"));
        TextSpy spy = new TextSpy();
        // Called straight on the canvas; its second string is stage 4's target, 50.
        GameDriver.call(GameDriver.canvas(), "drawTargetInfo", spy);
        assertEquals("stage 4's target", "50", spy.drawn.get(1));

        // Stage 4 comes before the save, so SELECT opens confirm screen 12; BACK cancels, two
        // SELECTs confirm, and the save then drops to 4.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(12, screen());
        GameDriver.press(GameDriver.BACK);
        assertEquals(3, screen());
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("stage 4", () -> GameDriver.num("GameState", "level") == 1
                && GameDriver.num("GameState", "currentState") == 5, 20000);
        assertEquals(4, GameDriver.num("GameState", "levelIndex"));
        assertEquals(4, saveData()[0]);
    }

    @Test
    public void settingsToggleSoundAndVibrationSelectKeepsBackDiscards() {
        GameDriver.mainMenu();
        GameDriver.set("GameState", "mainCursor", 3);
        // Row 0 is sound: LEFT changes GameView.soundEnabled at once, but BACK restores it and
        // leaves soundOn as it was.
        GameDriver.set("GameState", "toggleIndex", 0);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(4, screen());
        boolean sound = GameDriver.flag("GameState", "soundOn");
        GameDriver.press(GameDriver.LEFT);
        assertEquals(!sound, GameDriver.flag("GameView", "soundEnabled"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, screen());
        assertEquals(sound, GameDriver.flag("GameView", "soundEnabled"));
        assertEquals(sound, GameDriver.flag("GameState", "soundOn"));

        // Turns both toggles on, then off, pressing RIGHT only where the current value differs;
        // SELECT keeps them in soundOn and savedVibration.
        for (boolean on : new boolean[] {true, false}) {
            GameDriver.press(GameDriver.SELECT);
            GameDriver.set("GameState", "toggleIndex", 0);
            if (GameDriver.flag("GameView", "soundEnabled") != on) {
                GameDriver.press(GameDriver.RIGHT);
            }
            GameDriver.press(GameDriver.UP);
            assertEquals(1, GameDriver.num("GameState", "toggleIndex"));
            if (GameDriver.flag("GameView", "vibrationEnabled") != on) {
                GameDriver.press(GameDriver.RIGHT);
            }
            GameDriver.press(GameDriver.SELECT);
            assertEquals(1, screen());
            assertEquals(on, GameDriver.flag("GameState", "soundOn"));
            assertEquals(on, GameDriver.flag("GameState", "savedVibration"));
            // The SoundPlayer state must reach 400 within three seconds exactly when sound was
            // turned on.
            GameDriver.waitFor("the music to follow the setting",
                    () -> ((Integer) GameDriver.call("SoundPlayer", "getCurrentState") == 400) == on, 3000);
        }
    }

    @Test
    public void helpTextScrollsAndBackReturns() {
        GameDriver.mainMenu();
        GameDriver.set("GameState", "mainCursor", 4);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(5, screen());
        // Help keeps its position on the canvas and about keeps its position in a static GameView
        // field; both must move within three frames without a key.
        int before = GameDriver.num(GameDriver.canvas(), "scrollPos");
        GameDriver.frames(3);
        assertNotEquals(before, GameDriver.num(GameDriver.canvas(), "scrollPos"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, screen());
    }

    @Test
    public void aboutTextScrollsAndBackReturns() {
        GameDriver.mainMenu();
        GameDriver.set("GameState", "mainCursor", 5);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(6, screen());
        int before = GameDriver.num("GameView", "creditsPos");
        GameDriver.frames(3);
        assertNotEquals(before, GameDriver.num("GameView", "creditsPos"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, screen());
    }
}
