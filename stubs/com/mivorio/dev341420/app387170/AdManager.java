/*
 * Stand-in for the banner ad network, which is not part of this build: it shows no ads, so the
 * screens' ad container stays empty and hidden.
 */
package com.mivorio.dev341420.app387170;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void setupAds(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void resetSession() {
    }
}
