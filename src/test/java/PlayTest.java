/*
 * Plays stages of the running game and checks what happens in play: steering, thrown and parked
 * knives, hits and lives, hints that hold back throws, the five pickup events, passing a stage and
 * the last stage, game over, and the pause menu. Each test enters a stage through GameDriver.play
 * or newGame, then forces the situation it needs by writing GameState, GameView and actor fields.
 * shield keeps slow timing from ending a test early.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    private static int state(String name) {
        return GameDriver.num("GameState", name);
    }

    private static Object player() {
        return GameDriver.actor(8);
    }

    /** Knives that reach the player no longer cost lives, so a slow test cannot end in game over. */
    private static void shield() {
        // A cooldown of a million outlasts any test; tests that need a hit set it back to 0 first.
        GameDriver.set(player(), "cooldown", 1000000);
    }

    /**
     * True when some knife moves at speed 5 toward actor 47: one right of the magnet with negative
     * vx, or one left of or level with it with positive vx.
     */
    private static boolean knifeDrawnToMagnet() {
        Object magnet = GameDriver.actor(47);
        Object[] actors = (Object[]) GameDriver.get("GameView", "actors");
        for (int i = GameDriver.num("GameView", "actorCount") - 1; i >= 0; i--) {
            int vx = GameDriver.num(actors[i], "vx");
            if (GameDriver.num(actors[i], "type") == 9 && Math.abs(vx) == 5
                    && GameDriver.num(actors[i], "x") > GameDriver.num(magnet, "x") == vx < 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playerSteersKnivesAreThrownAndParkedAndAHitCostsALife() {
        GameDriver.play(0);
        GameDriver.set("GameState", "life", 5);
        int x = GameDriver.num(player(), "x");
        // Holding a direction for four frames (400 ms) must move the player at least 30 pixels
        // each way.
        GameDriver.hold(GameDriver.LEFT, 4);
        assertTrue(GameDriver.num(player(), "x") <= x - 30);
        x = GameDriver.num(player(), "x");
        GameDriver.hold(GameDriver.RIGHT, 4);
        assertTrue(GameDriver.num(player(), "x") >= x + 30);

        GameDriver.waitFor("a thrown knife", () -> GameDriver.thrownKnife() != null, 5000);
        Object knife = GameDriver.thrownKnife();
        // getParam(0) drops to 0 once the knife parks, and drawScore, the dodge count RulesTest
        // checks, must then be above 0.
        GameDriver.waitFor("the knife to fall past the bottom and park",
                () -> (Integer) GameDriver.call(knife, "getParam", 0) == 0, 10000);
        assertTrue(state("drawScore") > 0);

        GameDriver.set("GameState", "life", 5);
        // Cooldown 0 lifts the shield so the knife placed on the player hits: one life and one
        // more hitCount, a flash, and health bar actor 25 at sequence life - 1.
        GameDriver.set(player(), "cooldown", 0);
        int hits = state("hitCount");
        GameDriver.knifeOnPlayer();
        GameDriver.waitFor("a hit", () -> state("life") < 5, 3000);
        assertTrue("the red flash", state("flashFrames") > 0);
        assertEquals(hits + 1, state("hitCount"));
        GameDriver.waitFor("the health bar to show the lives",
                () -> GameDriver.num(GameDriver.actor(25), "sequence") == state("life") - 1, 2000);
    }

    @Test
    public void hintsFreezeThrowsUntilOkAndShowOnce() {
        // newGame, unlike play, leaves hints unseen, so the controls hint opens and thrownCount
        // must hold still for 8 frames.
        GameDriver.newGame(0);
        shield();
        GameDriver.waitFor("the controls hint", () -> GameDriver.flag("GameState", "warningShown"), 3000);
        int thrown = state("thrownCount");
        GameDriver.frames(8);
        assertEquals(thrown, state("thrownCount"));
        GameDriver.press(GameDriver.FIVE);
        assertTrue(((boolean[]) GameDriver.get("GameState", "unlocked"))[0]);
        assertFalse(GameDriver.flag("GameState", "warningShown"));
        GameDriver.waitFor("throws again", () -> state("thrownCount") > thrown, 3000);

        // 61 spawns since the last event make one due; its hint is marked at eventSlot[0] + 1,
        // since index 0 belongs to the controls hint above.
        GameDriver.set(GameDriver.gameState(), "spawnsSinceEvent", 61);
        GameDriver.waitFor("an event hint", () -> GameDriver.flag("GameState", "warningShown"), 3000);
        int hint = ((int[]) GameDriver.get("GameState", "eventSlot"))[0] + 1;
        GameDriver.press(GameDriver.SELECT);
        assertTrue(((boolean[]) GameDriver.get("GameState", "unlocked"))[hint]);
        GameDriver.frames(8);
        assertFalse("shown once", GameDriver.flag("GameState", "warningShown"));
    }

    @Test
    public void eachEventAfterSixtyOneThrowsTakesEffectWhenTouchedAndEnds() {
        GameDriver.play(0);
        shield();
        // randomMotion is static game state, so finally restores it even when an assertion fails.
        GameDriver.set("GameState", "randomMotion", false);
        try {
            // Indexed by event kind 0 to 4: the flag the pickup must set, if any, and the
            // pushSpeed it must cause.
            String[] flags = {null, "armourOn", null, null, "magnetOn"};
            int[] speeds = {0, 0, 10, -5, 0};
            for (int kind = 0; kind < 5; kind++) {
                int[] event = (int[]) GameDriver.get("GameState", "eventSlot");
                // eventSlot[3] reads 1 while a pickup is out; from 59, two more throws reach 61
                // and release one, whose kind is then overwritten and under which the player is
                // moved at eventSlot[1].
                event[3] = 0;
                GameDriver.set(GameDriver.gameState(), "spawnsSinceEvent", 59);
                GameDriver.waitFor("an event after two more throws", () -> event[3] == 1, 5000);
                event[0] = kind;
                GameDriver.set("GameState", "life", 3);
                GameDriver.set(player(), "x", event[1]);
                GameDriver.waitFor("the pickup to land on the player", () -> event[3] == 0, 8000);
                if (kind == 0) {
                    // The potion's 3 lives on top of 3 are capped at 5.
                    assertEquals("potion: 3 + 3 lives, at most 5", 5, state("life"));
                    continue;
                }
                assertEquals(speeds[kind], state("pushSpeed"));
                if (flags[kind] != null) {
                    assertTrue(GameDriver.flag("GameState", flags[kind]));
                }
                if (kind == 4) {
                    GameDriver.waitFor("knives drawn to the magnet", PlayTest::knifeDrawnToMagnet, 3000);
                }
                String flag = flags[kind];
                // Each effect must wear off within 12 s, with pushSpeed back to 0 and any flag
                // cleared.
                GameDriver.waitFor("the event to end", () -> state("pushSpeed") == 0
                        && (flag == null || !GameDriver.flag("GameState", flag)), 12000);
            }
        } finally {
            GameDriver.set("GameState", "randomMotion", true);
        }
    }

    @Test
    public void reachingTheTargetShowsThePassMessageAndOkStartsTheNextLevel() {
        GameDriver.play(3);
        shield();
        // With 199 throws already counted, the pass is expected within the 15 s wait.
        GameDriver.set("GameState", "thrownCount", 199);
        GameDriver.waitFor("the pass message", () -> GameDriver.flag("GameState", "gameOver"), 15000);
        assertTrue(GameDriver.flag("GameState", "advanceLevel"));
        // Three idle frames confirm the next stage waits for OK; drawScore under 5 afterwards
        // shows the count restarted.
        GameDriver.frames(3);
        assertEquals("waits for OK", 3, state("levelIndex"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("stage 4 in level 1", () -> state("levelIndex") == 4 && state("level") == 1
                && state("currentState") == 5, 20000);
        assertTrue("the count starts again", state("drawScore") < 5);
    }

    @Test
    public void clearingTheLastStageShowsAllClearThenTheMainMenu() {
        GameDriver.play(11);
        shield();
        // Stage 11 is the last: OK leads to the menu scene, where all-clear screen 10 shows again
        // until SELECT reaches screen 1.
        GameDriver.set("GameState", "thrownCount", 299);
        GameDriver.waitFor("the pass message", () -> GameDriver.flag("GameState", "gameOver"), 15000);
        assertEquals(10, state("screenMode"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the menu scene", () -> state("level") == 3 && state("currentState") == 5, 20000);
        GameDriver.frames(5);
        assertEquals("all clear", 10, state("screenMode"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, state("screenMode"));
    }

    @Test
    public void noLivesLeftOpensGameOverWhereRetryReplaysTheStageOrMenuReturns() {
        GameDriver.mainMenu();
        for (Object actor : (Object[]) GameDriver.get("GameView", "actors")) {
            // as after twenty deaths earlier in the session: a new scene must start the count again
            GameDriver.set(actor, "idleTicks", 20);
        }
        GameDriver.play(2);
        // Retry (1) comes first so the second round still starts in stage 2; menu (0) then ends on
        // screen 1.
        for (int choice : new int[] {1, 0}) {
            GameDriver.set("GameState", "life", 1);
            GameDriver.set(player(), "cooldown", 0);
            GameDriver.knifeOnPlayer();
            GameDriver.waitFor("game over", () -> state("level") == 3 && state("screenMode") == 8
                    && state("currentState") == 5, 20000);
            int before = state("toggleIndex");
            GameDriver.press(GameDriver.RIGHT);
            assertEquals("right moves to the other choice", 1 - before, state("toggleIndex"));
            // RIGHT moves away from the wanted choice only when it was already selected, and LEFT
            // moves back: with before 1 and choice 1, RIGHT gives 0, then LEFT gives 1.
            if (before == choice) {
                GameDriver.press(GameDriver.LEFT);
            }
            GameDriver.frames(2);
            // Actor 52 with param 8 is the game-over cursor; its sequence must show the choice.
            Object cursor = GameDriver.actor(52);
            assertEquals("the game-over cursor", 8, GameDriver.call(cursor, "getParam", 0));
            assertEquals("the cursor shows the choice", choice, GameDriver.num(cursor, "sequence"));
            GameDriver.press(GameDriver.SELECT);
            if (choice == 1) {
                GameDriver.waitFor("stage 2 again", () -> state("level") == 0 && state("currentState") == 5
                        && GameDriver.actor(8) != null, 20000);
                assertEquals(2, state("levelIndex"));
                assertEquals(3, state("life"));
            }
        }
        assertEquals(1, state("screenMode"));
    }

    @Test
    public void backOrHidingOpensThePauseMenuWhichSavesAndLeadsOn() {
        GameDriver.play(5);
        shield();
        GameDriver.press(GameDriver.BACK);
        assertTrue(GameDriver.flag("GameView", "paused"));
        assertEquals(11, state("screenMode"));
        ((int[]) GameDriver.get("GameState", "saveData"))[0] = 0;
        // Opening the pause menu saved stage 5: with saveData[0] zeroed, readRecord must load 5
        // back.
        GameDriver.call("GameState", "readRecord", 12);
        assertEquals("saved on opening", 5, ((int[]) GameDriver.get("GameState", "saveData"))[0]);
        int x = GameDriver.num(player(), "x");
        // While paused, LEFT moves menuCursor to 4 and the player does not move.
        GameDriver.hold(GameDriver.LEFT, 3);
        assertEquals(x, GameDriver.num(player(), "x"));
        assertEquals("left walks the menu instead", 4, GameDriver.num("GameView", "menuCursor"));

        GameDriver.set("GameView", "menuCursor", 0);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.num("GameView", "menuCursor"));
        // Row 1 restarts stage 5, with life back at 3 from 2.
        GameDriver.set("GameState", "life", 2);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the stage restarted", () -> state("currentState") == 5 && GameDriver.actor(8) != null, 20000);
        assertFalse(GameDriver.flag("GameView", "paused"));
        assertEquals(3, state("life"));
        assertEquals(5, state("levelIndex"));

        // hideNotify pauses as BACK does; after showNotify, row 0 resumes play.
        GameDriver.call(GameDriver.canvas(), "hideNotify");
        assertTrue(GameDriver.flag("GameView", "paused"));
        assertEquals(11, state("screenMode"));
        GameDriver.call(GameDriver.canvas(), "showNotify");
        GameDriver.set("GameView", "menuCursor", 0);
        GameDriver.press(GameDriver.SELECT);
        assertFalse("resumed", GameDriver.flag("GameView", "paused"));

        // Rows 2 and 3 open screens 5 and 4, the help and settings screens of MenuTest, and BACK
        // returns to pause screen 11; row 4 then leaves for the main menu.
        int[] screens = {5, 4};
        for (int row = 2; row <= 3; row++) {
            GameDriver.press(GameDriver.BACK);
            GameDriver.set("GameView", "menuCursor", row);
            GameDriver.press(GameDriver.SELECT);
            assertEquals(screens[row - 2], state("screenMode"));
            GameDriver.press(GameDriver.BACK);
            assertEquals(11, state("screenMode"));
            GameDriver.set("GameView", "menuCursor", 0);
            GameDriver.press(GameDriver.SELECT);
        }
        GameDriver.press(GameDriver.BACK);
        GameDriver.set("GameView", "menuCursor", 4);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the main menu", () -> state("level") == 3 && state("screenMode") == 1
                && state("currentState") == 5, 20000);
    }
}
