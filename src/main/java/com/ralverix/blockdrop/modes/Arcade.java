/*
 * Arcade mode: each reset reloads the saved speed and restores three lives, zero score and a
 * multiplier of one, with maxQuestions and numberOfPossibleAnswers both three.
 */
package com.ralverix.blockdrop.modes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.ralverix.blockdrop.screens.GameScreen;

public class Arcade extends Mode {
    public Arcade() {
        resetGame();
    }

    @Override
    public void resetGame() {
        // Speed comes from the saved "speed" preference and falls back to 1 when none is stored.
        Preferences prefs = Gdx.app.getPreferences("block_drop");

        speed = prefs.getFloat("speed", 1f);
        lives = 3;
        score = 0;
        scoreMultiplier = 1;
        maxQuestions = 3;
        numberOfPossibleAnswers = 3;

        // Right to left negates the stored speed, so the sign carries the direction; e.g. 1.5
        // becomes -1.5.
        if(GameScreen.movementDirection == GameScreen.RIGHT_TO_LEFT) {
            setSpeed(-getSpeed());
        }
    }

    /**
     * Nothing changes after a selection, so arcade speed and counts stay as reset.
     */
    @Override
    public void updateGameVariablesAfterSelection() {
    }

    @Override
    public int getGameMode() {
        return GAME_MODE_ARCADE;
    }
}
