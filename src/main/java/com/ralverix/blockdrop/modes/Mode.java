/*
 * Holds the per-game state that every mode shares: speed, lives, score, multiplier, and question
 * and answer counts. It also holds the rules for answering. Subclasses give the mode id, the reset
 * logic and a hook run after a selection. The answer methods change score or lives, then call that
 * hook. High scores persist in the block_drop preferences, one entry per mode id.
 */
package com.ralverix.blockdrop.modes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.ralverix.blockdrop.BlockDropGame;

public abstract class Mode {
    public final static int GAME_MODE_ARCADE = 1;
    public final static int GAME_MODE_EASY = 2;
    public final static int GAME_MODE_MEDIUM = 3;
    public final static int GAME_MODE_HARD = 4;
    public final static int GAME_MODE_INSANE = 5;

    /**
     * These are starting values only; subclasses replace them in resetGame, e.g. Arcade sets both
     * counts to three.
     */
    protected float speed = 1f;
    protected int lives = 3;
    protected int score = 0;
    protected int scoreMultiplier = 1;
    protected int maxQuestions = 4;
    protected int numberOfPossibleAnswers = 4;

    public void setHighScore() {
        int gameMode = getGameMode();

        Preferences prefs = Gdx.app.getPreferences("block_drop");

        // Writes only on a strict improvement. The key is the mode id as text, e.g. "1" for
        // arcade, and flush makes the write persist.
        if(score > getHighScore()) {
            prefs.putInteger("" + gameMode, score);
            prefs.flush();
        }
    }

    public int getHighScore() {
        int gameMode = getGameMode();

        Preferences prefs = Gdx.app.getPreferences("block_drop");

        return prefs.getInteger("" + gameMode, 0);
    }

    public Drawable getRewardDrawable() {
        String medalName;

        // Medal by current score: up to 10 is bronze, 11 to 20 is silver, and above 20 is gold;
        // e.g. 15 gives silver.
        if(getScore() <= 10) {
            medalName = "medal_bronze";
        } else if(getScore() <= 20) {
            medalName = "medal_silver";
        } else {
            medalName = "medal_gold";
        }

        return new SpriteDrawable(new Sprite(BlockDropGame.res.getTexture(medalName)));
    }

    public void correctAnswerSelected() {
        // Adds the multiplier, e.g. 5 with multiplier 2 becomes 7, and checks the high score at
        // once rather than waiting for the game to end.
        score = score + scoreMultiplier;
        setHighScore();
        updateGameVariablesAfterSelection();
    }

    public void incorrectAnswerSelected() {
        // At zero lives this does nothing, not even the hook, so lives never drop below zero here.
        if(lives > 0) {
            lives--;
            updateGameVariablesAfterSelection();
        }
    }

    public abstract int getGameMode();

    public abstract void updateGameVariablesAfterSelection();

    public abstract void resetGame();

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScoreMultiplier() {
        return scoreMultiplier;
    }

    public void setScoreMultiplier(int scoreMultiplier) {
        this.scoreMultiplier = scoreMultiplier;
    }

    public int getMaxQuestions() {
        return maxQuestions;
    }

    public void setMaxQuestions(int maxQuestions) {
        this.maxQuestions = maxQuestions;
    }

    public int getNumberOfPossibleAnswers() {
        return numberOfPossibleAnswers;
    }

    public void setNumberOfPossibleAnswers(int numberOfPossibleAnswers) {
        this.numberOfPossibleAnswers = numberOfPossibleAnswers;
    }

    public int getLives() {
        return lives;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }
}
