/*
 * Small helpers that read resource ids and colours from a context's theme or from a theme derived
 * from it. Each colour read falls back to a fixed or caller-given colour when the theme doesn't
 * set the attribute.
 */
package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when it is unset. */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to its end; resourceId stays 0
        // when the attribute resolves to a literal value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style applied on top. */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force set to true lets the style override values the copied theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.TRANSPARENT);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling returns the array to the framework's pool, so it must happen only after
            // the colour has been read.
            values.recycle();
        }
    }
}
