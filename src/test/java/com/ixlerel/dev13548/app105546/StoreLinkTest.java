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

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void installAppFor(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void opensTheMarketLinkFirst() {
        new Googleplay_1578681903_2405009141().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ixlerel.dev13548.app105546", started.getDataString());
    }

    @Test
    public void fallsBackToTheWebLinkWhenNoAppTakesTheMarketLink() {
        shadowOf(app).checkActivities(true);
        installAppFor("http://play.google.com/store/apps/details?id=com.ixlerel.dev13548.app105546");
        new Googleplay_1578681903_2405009141().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev13548.app105546", started.getDataString());
    }
}
