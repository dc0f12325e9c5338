/*
 * Base for interstitial ad helpers that run a caller's action around an ad, at a point each
 * subclass picks through getAdState: before showing, after showing, on dismissal, or on dismissal
 * or failure. Each run clears the stored action, so the show, onAdDismissed and onAdFailed paths
 * cannot run it twice, and InterstitialManager.update follows each run. Static fields are shared
 * by all helpers: a single broadcast receiver watches playback state and, when awaitingItem is
 * set, stores the paused item in pendingItem.
 */
package com.mivorio.dev341420.app387170;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Action given to show. It is nulled after running, and a later show call replaces one that
     * has not yet run.
     */
    private Runnable pendingAction;
    /**
     * Null means nothing is registered. Because the field is static, one receiver serves every
     * helper.
     */
    private static AudioServiceReceiver stateReceiver;
    static boolean shown;
    /**
     * While true, the next Paused broadcast copies its current item into pendingItem and clears
     * this flag.
     */
    static boolean awaitingItem;
    static AudioItem pendingItem;
    static Context appContext;

    boolean enabled = true;

    /**
     * Registers only while stateReceiver is null, so repeated calls add no second receiver until
     * unregisterStateReceiver runs.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app387170.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Android throws IllegalArgumentException if this context never registered the
                // receiver. The field is cleared in either case, so a later register starts fresh.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected abstract boolean isLoaded(Activity activity);

    /**
     * Example: with BEFORE_SHOW the action runs before showAd, and a false result then only
     * triggers another update because the action is already null. With ON_DISMISS, a successful
     * showAd leaves the action for onAdDismissed.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getAdState() == InterstitialActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialManager.update();
        }

        boolean result = showAd(activity);

        // When showAd returns false, the action runs now under every timing.
        if (!result || getAdState() == InterstitialActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialManager.update();
        }

        return result;
    }
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean hasPendingAd();
    protected abstract int getAdState();
    protected abstract boolean showAd(Activity activity);

    protected void onShowAttempt(Activity activity) { }

    protected final void onAdDismissed() {
        // Both dismissal timings run the action here, and update is called whatever the timing.
        if (getAdState() == InterstitialActionTiming.ON_DISMISS || getAdState() == InterstitialActionTiming.ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }

        InterstitialManager.update();
    }

    protected final void onAdFailed() {
        // Under ON_DISMISS a failed ad keeps the action stored until a dismissal or the next show
        // call.
        if (getAdState() == InterstitialActionTiming.ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }

        InterstitialManager.update();
    }

    // Remembers the item that was playing when audio playback was paused.
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev341420.app387170.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateStr = intent.getStringExtra("com.mivorio.dev341420.app387170.extra.STATE");

                // valueOf throws if the extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set is recorded.
                        // Later ones leave pendingItem unchanged.
                        if (awaitingItem) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.dev341420.app387170.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
