/*
 * Platform hooks the game calls to show full-screen ads and name tracked screens.
 */
package com.ralverix.blockdrop.helpers;

public interface ActionResolver {

    public void loadFullScreenAd();

    public void setTrackerScreenName(String trackerScreenName);

}
