/*
 * Tests Arcade on its own, with Gdx.app, its preferences and Resources mocked, so no game loop or
 * asset files are needed. The checks cover the medal texture on each side of the score boundaries,
 * when the best score is written, and that lives stop at zero.
 */
package com.ralverix.blockdrop.modes;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.ralverix.blockdrop.BlockDropGame;
import com.ralverix.blockdrop.helpers.Resources;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ModeTest {
    private Preferences prefs;
    private Arcade arcade;

    @Before
    public void setUp() {
        prefs = mock(Preferences.class);
        // These are stubbed before new Arcade(), so anything it reads while being built is already
        // in place.
        when(prefs.getFloat("speed", 1f)).thenReturn(1f);
        Gdx.app = mock(Application.class);
        when(Gdx.app.getPreferences("block_drop")).thenReturn(prefs);
        BlockDropGame.res = mock(Resources.class);
        arcade = new Arcade();
    }

    @Test
    public void theMedalChangesAfterTenAndAfterTwenty() {
        // Each score is paired with the medal expected for it: 10 still gives bronze, 11 silver,
        // 20 still silver and 21 gold.
        int[] scores = {10, 11, 20, 21};
        String[] medals = {"medal_bronze", "medal_silver", "medal_silver", "medal_gold"};
        for (int i = 0; i < scores.length; i++) {
            Texture medal = mock(Texture.class);
            // Each name gets a fresh mock texture, so assertSame proves the drawable uses exactly
            // the texture fetched under that name.
            when(BlockDropGame.res.getTexture(medals[i])).thenReturn(medal);
            arcade.setScore(scores[i]);
            assertSame(medals[i], medal, ((SpriteDrawable) arcade.getRewardDrawable()).getSprite().getTexture());
        }
    }

    @Test
    public void onlyAStrictlyHigherScoreReplacesTheBest() {
        // The stored best under key 1 is 5. Scores of 4 and an equal 5 must leave it alone, while
        // one correct answer from 5 must write 6 and flush.
        when(prefs.getInteger("1", 0)).thenReturn(5);
        arcade.setScore(4);
        arcade.setHighScore();
        arcade.setScore(5);
        arcade.setHighScore();
        verify(prefs, never()).putInteger(anyString(), anyInt());
        arcade.correctAnswerSelected();
        verify(prefs).putInteger("1", 6);
        verify(prefs).flush();
    }

    @Test
    public void livesNeverDropBelowZero() {
        // Two wrong answers from one life would reach -1 if nothing stopped at zero.
        arcade.setLives(1);
        arcade.incorrectAnswerSelected();
        arcade.incorrectAnswerSelected();
        assertEquals(0, arcade.getLives());
    }
}
