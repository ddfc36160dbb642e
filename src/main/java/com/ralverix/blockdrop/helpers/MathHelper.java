package com.ralverix.blockdrop.helpers;

import com.badlogic.gdx.math.MathUtils;

public class MathHelper {

    /**
     * A random whole number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return MathUtils.random(min, max);
    }
}
