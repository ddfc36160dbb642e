package com.ralverix.blockdrop;

import com.badlogic.gdx.Game;
import com.ralverix.blockdrop.helpers.ActionResolver;
import com.ralverix.blockdrop.helpers.Resources;
import com.ralverix.blockdrop.screens.GameScreen;

/**
 * The game. It holds the ad and tracker hooks and the shared resources, and opens the GameScreen.
 */
public class BlockDropGame extends Game {
    public static ActionResolver actionResolver;
    public static Resources res;

    public BlockDropGame(ActionResolver actionResolver) {
        BlockDropGame.actionResolver = actionResolver;
    }

    @Override
    public void create() {
        res = new Resources();
        // GameScreen reads Gdx.files while it is built, so it can only be made once the application runs.
        setScreen(new GameScreen());
    }
}
