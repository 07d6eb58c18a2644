/*
 * Checks that V3MobileClient.openStore reports as an int whether it could start a store page. With
 * Robolectric's activity check on and nothing able to handle the web store address, it returns -1
 * and starts nothing. Once an activity is registered for a VIEW intent on that address, it returns
 * 0 and the started intent carries that address as its data.
 */
package com.telsarix.v3mobileplus.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
public class V3MobileClientTest {

    private static final String WEB_STORE = "https://play.google.com/store/apps/details?id=com.telsarix.v3mobileplus";

    @Test
    public void openStoreFallsBackToWebStoreThenFails() {
        Application app = RuntimeEnvironment.getApplication();
        // checkActivities(true) makes startActivity fail for intents that no registered activity
        // resolves, and that failure is what leads to the -1 answer.
        shadowOf(app).checkActivities(true);
        V3MobileClient client = V3MobileClient.getInstance(app);

        assertEquals(-1, client.openStore());
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // The resolve entry is keyed to a VIEW intent with exactly this data, so the client's
        // fallback intent must match it for the second call to succeed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE)), browser);

        assertEquals(0, client.openStore());
        assertEquals(WEB_STORE, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
