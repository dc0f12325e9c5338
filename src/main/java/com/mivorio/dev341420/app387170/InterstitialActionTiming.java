package com.mivorio.dev341420.app387170;

/**
 * When InterstitialHelperBase runs its pending action: before the ad shows, after it shows, when
 * it is dismissed, or when it is dismissed or fails.
 */
final class InterstitialActionTiming {
    /**
     * Plain int codes, not an enum, so they can be passed and stored as ints.
     */
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_DISMISS = 2;
    static final int ON_DISMISS_OR_FAIL = 3;

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private InterstitialActionTiming() {
    }
}
