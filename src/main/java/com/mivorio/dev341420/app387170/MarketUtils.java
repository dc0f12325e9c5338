package com.mivorio.dev341420.app387170;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

/**
 * Store links for Market126589: which store installed the app, and opening a link in it.
 */
final class MarketUtils {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /** Installer package of another store -> its app page URI, %s being the product id. */
    private static final Map<String, String> MAPPED_MARKETS = new HashMap<>();

    static {
        MAPPED_MARKETS.put("com.sec.android.app.samsungapps", "samsungapps://ProductDetail/%s");
        MAPPED_MARKETS.put("com.huawei.appmarket", "appmarket://details?id=%s");
    }

    private MarketUtils() {
    }

    @SuppressWarnings("deprecation")
    private static String installer(Context context) {
        // Null when no store recorded the install, so both checks below then come out false.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    static boolean isAmazonAppstore(Context context) {
        return AMAZON_INSTALLER.equals(installer(context));
    }

    static boolean hasMappedMarket(Context context) {
        return MAPPED_MARKETS.containsKey(installer(context));
    }

    /**
     * The id of a "details?id=..." sublink, "" for any other sublink or one without an id.
     */
    static String getAmazonProductId(String sublink) {
        if (!sublink.startsWith("details?")) return "";
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return (id == null) ? "" : id;
    }

    /**
     * The installing store's URI for the sublink's product, "" when the store is not mapped or the
     * sublink has no product id.
     */
    static String getMarketUri(Context context, String sublink) {
        // Unmapped installers, including a null one, give a null format.
        String format = MAPPED_MARKETS.get(installer(context));
        String id = getAmazonProductId(sublink);
        return (format == null || id.length() == 0) ? "" : String.format(format, id);
    }

    /**
     * Views the URI; when no activity answers it, views the fallback URI instead.
     */
    static void openUri(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // If the fallback has no handler either, that exception reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        }
    }
}
