/*
 * Loads textures and sounds by name on first request and keeps them in two maps. Each asset file
 * is opened once, and later calls reuse the cached object.
 */
package com.ralverix.blockdrop.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Textures and sounds by name. Each one is loaded the first time it is asked for and reused after.
 */
public class Resources {
    private final ObjectMap<String, Texture> textures = new ObjectMap<String, Texture>();
    private final ObjectMap<String, Sound> sounds = new ObjectMap<String, Sound>();

    public Texture getTexture(String name) {
        Texture texture = textures.get(name);
        if (texture == null) {
            // The name becomes the internal path images/<name>.png.
            texture = new Texture(Gdx.files.internal("images/" + name + ".png"));
            textures.put(name, texture);
        }
        return texture;
    }

    public void playSfx(String name) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            // Only the first request loads the wav file; each later call plays the cached Sound
            // again.
            sound = Gdx.audio.newSound(Gdx.files.internal("sounds/" + name + ".wav"));
            sounds.put(name, sound);
        }
        sound.play();
    }
}
