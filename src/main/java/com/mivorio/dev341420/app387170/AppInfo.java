package com.mivorio.dev341420.app387170;

import android.content.Context;

final class AppInfo {

    private AppInfo() {
    }

    /** Resource id of the app's label. */
    static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId names, or the app's label when resId is not a resource. */
    static String getTitle(Context context, int resId) {
        // A resId of 0 or below falls back to the application label loaded through the package
        // manager.
        return (resId > 0) ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
