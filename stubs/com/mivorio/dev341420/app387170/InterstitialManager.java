/*
 * Stand-in for the ad network's interstitial manager (no ad network in this build): it only counts
 * the finished interstitial steps.
 */
package com.mivorio.dev341420.app387170;

final class InterstitialManager {
    static int updates;

    private InterstitialManager() {
    }

    static void update() {
        updates++;
    }
}
