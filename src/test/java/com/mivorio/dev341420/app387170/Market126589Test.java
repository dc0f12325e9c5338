/*
 * Checks which store link Market126589.runIntent opens from a Robolectric activity, chosen by the
 * installer package recorded for this app. Each case sets the installer, runs runIntent and reads
 * the VIEW intent it started. The last case swaps in resources so that no link can be built, and a
 * toast is expected instead.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market126589Test {
    /**
     * Both the package whose installer is set and the id each expected link ends with.
     */
    private static final String ID = "com.mivorio.dev341420.app387170";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sets the installer, runs runIntent and returns the data URI of the VIEW intent it started; a
     * null installer gives the default market link, as the first assertion shows.
     */
    private String opened(String installer) {
        activity.getPackageManager().setInstallerPackageName(ID, installer);
        new Market126589().runIntent(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    @Test
    public void playStoreLinkFallsBackToTheWebPageWhenNoStoreAnswers() {
        assertEquals("market://details?id=" + ID, opened(null));
        String web = "http://play.google.com/store/apps/details?id=" + ID;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // From here only intents with a resolve entry can start, so the market link fails and the
        // expected result is the web page that the registered browser answers.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(web, opened(null));
    }

    @Test
    public void amazonAndMappedStoresGetTheirOwnLinks() {
        assertEquals("amzn://apps/" + ID, opened("com.amazon.venezia"));
        assertEquals("samsungapps://ProductDetail/" + ID, opened("com.sec.android.app.samsungapps"));
    }

    @Test
    public void amazonLinkWithoutProductIdShowsAToast() {
        activity.getPackageManager().setInstallerPackageName(ID, "com.amazon.venezia");
        Resources res = activity.getResources();
        // Only the sublink string is replaced, and its value carries no product id, so the Amazon
        // link cannot be formed.
        Resources sublink = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override public String getString(int id) {
                return id == R.string.Market126589_sublink ? "developer?id=Mivorio" : super.getString(id);
            }
        };
        Context app = new ContextWrapper(activity.getApplicationContext()) {
            @Override public Resources getResources() { return sublink; }
        };
        // The test expects runIntent to read the sublink through the application context, so both
        // wrappers are needed for the override to reach it.
        new Market126589().runIntent(new ContextWrapper(activity) {
            @Override public Context getApplicationContext() { return app; }
        });
        // When the link cannot be built, nothing is started and the unable_to_open_market_link
        // text is shown as a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
