/*
 * Plays GameScreen through whole games on the headless backend. A touch starts each game, and
 * lives and score change as answers are touched or sets pass the left edge. The tests then reach
 * the game over window with its Again?, Exit, shape and speed buttons, and check the full-screen
 * ad asked for on the third game. Frames run by calling game.render on the loop thread, so a test
 * can step to an exact moment. Saved speed, shape and best score are read back through Gdx.app's
 * preferences, and restart shows what a new program run picks up.
 */
package com.ralverix.blockdrop.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Array;
import com.ralverix.blockdrop.HeadlessGameTest;
import com.ralverix.blockdrop.entities.Block;
import com.ralverix.blockdrop.entities.BlockSet;
import com.ralverix.blockdrop.modes.Mode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class GameScreenTest extends HeadlessGameTest {

    private Array<BlockSet> questions() throws Exception {
        return field("questions");
    }

    private Mode mode() throws Exception {
        return field("gameMode");
    }

    private Preferences prefs() {
        return Gdx.app.getPreferences("block_drop");
    }

    private TextButton.TextButtonStyle red() throws Exception {
        return ((Skin) field("skin")).get("red", TextButton.TextButtonStyle.class);
    }

    /**
     * Returns the first non-question block whose correct flag matches, so passing false gives
     * whichever wrong answer comes first.
     */
    private static Block answer(BlockSet set, boolean correct) {
        for (Fixture fixture : set.getBody().getFixtureList()) {
            Block block = (Block) fixture.getUserData();
            if (!block.isQuestion() && block.isCorrectAnswer() == correct) return block;
        }
        throw new AssertionError("no such answer");
    }

    /**
     * The start touch, then frames until the first set is well on screen.
     */
    private BlockSet startGame() throws Exception {
        // Any touchUp starts the game. Frames then run until the first set's body is at x of 1 m
        // or less, inside the 1.35 m half-width, so its blocks can be touched.
        return onGame(() -> {
            screen().touchUp(400, 300, 0, 0);
            do {
                game.render();
            } while (questions().first().getBody().getPosition().x > 1f);
            return questions().first();
        });
    }

    /**
     * Nothing is touched here, so the lives are lost without any answers. The whole game runs
     * inside one posted task, so the 10 s onGame limit bounds it.
     */
    private void playToGameOver() throws Exception {
        onGame(() -> {
            do {
                game.render();
            } while (mode().getLives() > 0);
        });
    }

    @Test
    public void startsOnTheStartScreen() throws Exception {
        // The tracker gets GameScreen's full class name as soon as the screen opens.
        verify(actionResolver).setTrackerScreenName("com.ralverix.blockdrop.screens.GameScreen");
        assertEquals("Touch to Start", ((Label) field("startGameLabel")).getText().toString());
        assertTrue(((Table) field("middleTable")).isVisible());
        assertFalse(((Table) field("topTable")).isVisible());
    }

    @Test
    public void theFirstTouchStartsAGameWhoseSetsMoveAtTheSavedSpeed() throws Exception {
        // The speed is saved before the first touch. At 1.5 m/s and 1/60 s a frame, a set must
        // move 0.025 m left per render.
        onGame(() -> prefs().putFloat("speed", 1.5f).flush());
        BlockSet first = startGame();
        assertFalse(((Table) field("middleTable")).isVisible());
        assertTrue(((Table) field("topTable")).isVisible());
        float moved = onGame(() -> {
            float x = first.getBody().getPosition().x;
            game.render();
            return first.getBody().getPosition().x - x;
        });
        assertEquals(-1.5f / 60f, moved, 1e-4f);
    }

    @Test
    public void touchingTheReplicaScoresOnceAndSavesTheBest() throws Exception {
        BlockSet set = startGame();
        onGame(() -> {
            // A second touch on the same replica must not score again, so the score ends at 1, not
            // 2.
            touch(answer(set, true));
            touch(answer(set, true));
        });
        // The set goes some time after the touch, so the test polls while the loop keeps rendering
        // instead of running a fixed number of frames.
        waitUntil(() -> !questions().contains(set, true));
        assertEquals(1, mode().getScore());
        assertEquals(3, mode().getLives());
        // The best score is stored under key 1, the same key the mode test checks.
        assertEquals(1, prefs().getInteger("1"));
    }

    @Test
    public void touchingAnotherAnswerCostsALife() throws Exception {
        BlockSet set = startGame();
        onGame(() -> touch(answer(set, false)));
        waitUntil(() -> !questions().contains(set, true));
        assertEquals(2, mode().getLives());
        assertEquals(0, mode().getScore());
    }

    @Test
    public void theQuestionBlockIgnoresTouches() throws Exception {
        BlockSet set = startGame();
        onGame(() -> touch(set.getQuestionBlock()));
        // Waits twice the disappear delay in real time, long enough for a touched set to have
        // gone, yet this set must still be there.
        Thread.sleep(2 * (long) (GameScreen.SECONDS_TILL_BLOCK_DISAPPEARS * 1000));
        assertTrue(onGame(() -> questions().contains(set, true)));
        assertFalse(set.getQuestionBlock().hasBeenTouched());
        assertEquals(3, mode().getLives());
    }

    @Test
    public void aSetPassingTheLeftEdgeCostsALife() throws Exception {
        BlockSet set = startGame();
        onGame(() -> {
            while (questions().contains(set, true)) game.render();
        });
        assertEquals(2, mode().getLives());
    }

    @Test
    public void aSetAnsweredJustBeforeTheEdgeCostsOneLifeAndGoesOnce() throws Exception {
        BlockSet set = startGame();
        onGame(() -> {
            while (set.getBody().getPosition().x > -1.3f) game.render();
            touch(answer(set, false));
            while (questions().contains(set, true)) game.render();
        });
        Thread.sleep(2 * (long) (GameScreen.SECONDS_TILL_BLOCK_DISAPPEARS * 1000));
        assertEquals(2, (int) onGame(() -> mode().getLives()));
        // Nothing may stay queued for removal once the set has left by the edge.
        assertTrue(onGame(() -> ((Array<?>) field("questionsToRemove")).isEmpty()));
    }

    @Test
    public void theLastLifeShowsTheGameOverWindowAndEveryThirdAsksForAnAd() throws Exception {
        // A touchUp at (0, 0) starts the first game, and each later game starts from Again?.
        onGame(() -> screen().touchUp(0, 0, 0, 0));
        for (int played = 1; played <= 3; played++) {
            if (played > 1) onGame(() -> click("Again?"));
            playToGameOver();
            // verify counts calls over all games so far, so expecting 0 after games one and two
            // and 1 after game three means only the third game over asks for an ad.
            verify(actionResolver, times(played == 3 ? 1 : 0)).loadFullScreenAd();
        }
        assertTrue(((Window) field("gameOverWindow")).isVisible());
        assertFalse(((Table) field("topTable")).isVisible());
        assertTrue(((TextButton) field("newButton")).isVisible());
        // After game over the sets stay in the list, but touching a replica must not mark it, and
        // a render must not move them.
        Block hidden = onGame(() -> answer(questions().first(), true));
        onGame(() -> touch(hidden));
        assertFalse(hidden.hasBeenTouched());
        float moved = onGame(() -> {
            float x = questions().first().getBody().getPosition().x;
            game.render();
            return questions().first().getBody().getPosition().x - x;
        });
        assertEquals(0f, moved, 0f);
    }

    @Test
    public void againStartsAFreshGame() throws Exception {
        BlockSet set = startGame();
        onGame(() -> touch(answer(set, true)));
        waitUntil(() -> mode().getScore() == 1);
        playToGameOver();
        // A copy is taken because the screen's own array changes once Again? is clicked.
        Array<BlockSet> old = onGame(() -> new Array<BlockSet>(questions()));
        onGame(() -> {
            click("Again?");
            game.render();
        });
        assertEquals(3, mode().getLives());
        assertEquals(0, mode().getScore());
        assertFalse(((Window) field("gameOverWindow")).isVisible());
        // None of the old sets may remain in the new game.
        for (BlockSet oldSet : old) assertFalse(onGame(() -> questions().contains(oldSet, true)));
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        onGame(() -> screen().touchUp(0, 0, 0, 0));
        playToGameOver();
        onGame(() -> click("Exit"));
        // Exit must end the program, so the loop thread has to stop within five seconds.
        loopThread().join(5000);
        assertFalse(loopThread().isAlive());
    }

    @Test
    public void aChosenShapeIsSavedMarkedAndUsedAfterARestart() throws Exception {
        onGame(() -> screen().touchUp(0, 0, 0, 0));
        playToGameOver();
        // click returns the button, so its style can be compared with the skin's red style, which
        // marks the chosen option.
        assertSame(red(), onGame(() -> click("Circle")).getStyle());
        assertEquals("circle", prefs().getString("shape"));
        onGame(() -> {
            click("Again?");
            game.render();
        });
        // peek gives the newest set, built after Again? with the circle shape.
        for (Fixture fixture : onGame(() -> questions().peek().getBody().getFixtureList())) {
            assertTrue(fixture.getShape() instanceof CircleShape);
        }
        // restart sets Block.blockType back to RECTANGLE, so finding CIRCLE afterwards proves the
        // new screen loaded the saved shape.
        restart();
        assertSame(red(), button("Circle").getStyle());
        assertEquals(Block.BlockType.CIRCLE, Block.blockType);
    }

    @Test
    public void aChosenSpeedIsSavedMarkedAndUsedByTheNextGame() throws Exception {
        onGame(() -> screen().touchUp(0, 0, 0, 0));
        playToGameOver();
        assertSame(red(), onGame(() -> click("Insane")).getStyle());
        // Insane is saved as 2 m/s, and the newest set of the next game must then move at -2 m/s,
        // to the left.
        assertEquals(2f, prefs().getFloat("speed"), 0f);
        onGame(() -> {
            click("Again?");
            game.render();
        });
        assertEquals(-2f, onGame(() -> questions().peek().getBody().getLinearVelocity().x), 0f);
        // Unlike startFresh, restart keeps the preferences file, so the marked Insane button must
        // come from the saved speed.
        restart();
        assertSame(red(), button("Insane").getStyle());
    }
}
