/*
 * Checks the store link's fallback to the web address. Under Robolectric, only a VIEW intent for
 * the web link is given an activity to resolve to. runIntent is then called on the application,
 * and the first activity it started must carry that link as its data.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store link's fallback; its market link is run from the navigation in LauncherTest. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private static final String WEB_LINK = "http://play.google.com/store/apps/details?id=com.ixlerel.dev13548.app105546";

    @Test
    public void fallsBackToTheWebLinkWhenNoAppTakesTheMarketLink() {
        final Application app = RuntimeEnvironment.getApplication();
        // With this on, Robolectric throws ActivityNotFoundException when a started intent
        // resolves to no activity, so the market link has nowhere to go.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "store.app";
        browser.activityInfo.name = "store.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_LINK)), browser);

        new Googleplay_1578681903_2405009141().runIntent(app);

        assertEquals(WEB_LINK, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
