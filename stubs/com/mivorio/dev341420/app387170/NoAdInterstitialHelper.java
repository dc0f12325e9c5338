/*
 * Stand-in for the ad network's interstitial helper (no ad network in this build): it never has an
 * ad, so show() runs its action through InterstitialHelperBase's own rules for a failed show.
 */
package com.mivorio.dev341420.app387170;

import android.app.Activity;

final class NoAdInterstitialHelper extends InterstitialHelperBase {
    private final int timing;

    NoAdInterstitialHelper(int timing) {
        this.timing = timing;
    }

    @Override
    protected boolean isLoaded(Activity activity) {
        return false;
    }

    @Override
    protected boolean hasPendingAd() {
        return false;
    }

    @Override
    protected int getAdState() {
        return timing;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
