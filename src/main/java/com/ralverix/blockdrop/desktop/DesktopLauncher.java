package com.ralverix.blockdrop.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.ralverix.blockdrop.BlockDropGame;
import com.ralverix.blockdrop.helpers.ActionResolverDummy;

/**
 * Starts the game in a desktop window. ActionResolverDummy stands in for the ad and tracker services.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Block Drop");
        // The 2.7 x 4.4 proportions of GameScreen's view, at three times 270 pixels wide.
        config.setWindowedMode(810, 1320);
        // GameScreen steps the physics by 1/60 s each frame, so 60 frames a second keeps speeds in m/s.
        config.setForegroundFPS(60);
        new Lwjgl3Application(new BlockDropGame(new ActionResolverDummy()), config);
    }
}
