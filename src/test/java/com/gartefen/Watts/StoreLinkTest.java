/*
 * Robolectric tests of the dashboard's third entry, which opens the app's store page. Each known
 * installer package name selects its own store link. With no installer set and only a browser able
 * to resolve the web address, the plain web page opens. tapStoreEntry sets the installer, builds a
 * fresh dashboard, taps row 2 and returns the ACTION_VIEW intent it started.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private static final String WEB_PAGE = "http://play.google.com/store/apps/details?id=com.gartefen.Watts";

    @Test
    public void storeEntryOpensTheLinkOfTheStoreThatInstalledTheApp() {
        assertEquals("amzn://apps/android?p=com.gartefen.Watts", tapStoreEntry("com.amazon.venezia").getDataString());
        assertEquals("samsungapps://ProductDetail/com.gartefen.Watts", tapStoreEntry("com.sec.android.app.samsungapps").getDataString());
        assertEquals("market://details?id=com.gartefen.Watts", tapStoreEntry("com.android.vending").getDataString());
    }

    @Test
    public void withNoStoreAppTheWebPageOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, so only intents given a resolver can open.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page intent gets a resolver, so the web page is the only link that can open
        // in this test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_PAGE)), browser);

        assertEquals(WEB_PAGE, tapStoreEntry(null).getDataString());
    }

    /** Taps the store entry, with the app installed by that store (null: by nothing known). */
    private static Intent tapStoreEntry(String installer) {
        Application app = RuntimeEnvironment.getApplication();
        // Each call overwrites the installer set before, so the first test checks three stores in
        // turn on one app.
        if (installer != null) app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started;
    }
}
