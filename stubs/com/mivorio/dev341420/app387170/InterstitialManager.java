/*
 * Stand-in for the ad network's interstitial manager (no ad network in this build): it keeps
 * no bookkeeping.
 */
package com.mivorio.dev341420.app387170;

final class InterstitialManager {
    private InterstitialManager() {
    }

    static void update() {
    }
}
