/*
 * Checks that the app runs under AnalyticsApplication and that getDefaultTracker returns one
 * tracker instance on every call.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnalyticsApplicationTest extends AppTestBase {

    @Test
    public void appRunsUnderItAndKeepsOneTrackerFromItsConfiguration() {
        // Building Splash just gives access to the running Application.
        AnalyticsApplication app = (AnalyticsApplication) Robolectric.buildActivity(Splash.class).setup().get().getApplication();
        Tracker tracker = app.getDefaultTracker(); // the stand-in throws on a bad configuration
        assertNotNull(tracker);
        assertSame(tracker, app.getDefaultTracker());
    }
}
