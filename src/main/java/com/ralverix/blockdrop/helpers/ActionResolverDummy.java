/*
 * Implements ActionResolver by only logging each call through the libGDX application log; no ad is
 * shown and no screen name is sent anywhere.
 */
package com.ralverix.blockdrop.helpers;

import com.badlogic.gdx.Gdx;

public class ActionResolverDummy implements ActionResolver {

    public ActionResolverDummy() {
    }

    @Override
    public void setTrackerScreenName(String trackerScreenName) {
        Gdx.app.log("Tracker","ActionResolverDummy setTrackerScreenName="+trackerScreenName);
    }

    @Override
    public void loadFullScreenAd() {
        Gdx.app.log("Full Screen Ad Load","ActionResolverDummy loadFullScreenAd");
    }

}
