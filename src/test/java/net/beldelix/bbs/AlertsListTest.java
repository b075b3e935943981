/*
 * Exercises the native list form of the alerts screen, which a pull-to-refresh syncs from the test
 * backend. Tapping a row marks it read and opens AlertDetail, whose link leads into Navigator and
 * whose menu deletes the notice. The swipe listener is read by reflection from
 * SwipeRefreshLayout's private mListener field and called directly, in place of a real gesture. A
 * second test checks that without a stored session the screen goes to Login before any sync
 * starts.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lib.DataSQL;

public class AlertsListTest extends AppTestBase {

    @Test
    public void pullSyncsTapReadsAndOpensDetailWhoseLinkAndDeleteWork() throws Exception {
        loggedIn(UID, "ca");
        String did = AlertListHTMLTest.device(context, "02:00:00:00:08:01");
        new DataSQL(context, null, 1).addNotification(3, "Guàrdies de Nadal", "Calendari", "2026-12-10 12:30:00", 0, "all");
        ActivityController<AlertsList> c = Robolectric.buildActivity(AlertsList.class).setup();
        AlertsList a = c.get();
        ListView list = a.findViewById(R.id.listOption);
        TextView info = a.findViewById(R.id.infoText1);
        // The adapter holds one row beyond the notices, hence the minus one: a single local notice
        // gives a count of two.
        assertEquals(1, list.getAdapter().getCount() - 1);

        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // After the pull there are three notices plus the extra row, making 4.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("3 avisos (0 llegits)", info.getText().toString());

        // Idling lets the ListView lay out its children so that getChildAt returns real rows.
        shadowOf(Looper.getMainLooper()).idle();
        int pos = 2; // newest first: 3, 2, 1
        TextView label = list.getChildAt(pos).findViewById(R.id.label);
        assertEquals("Assemblea general", label.getText().toString());
        // Clicking notice 1 counts it read at once and reports it to the backend in the
        // background, for this device's key.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        assertEquals("3 avisos (1 llegit)", info.getText().toString());
        waitUntil(() -> backend.taken(did).contains(1));

        Intent detail = nextStarted(a);
        assertEquals(AlertDetail.class.getName(), detail.getComponent().getClassName());
        AlertDetail d = Robolectric.buildActivity(AlertDetail.class, detail).setup().get();
        assertEquals("Assemblea general", ((TextView) d.findViewById(R.id.titleAlert)).getText().toString());
        WebView web = d.findViewById(R.id.infoWeb);
        // The detail body carries the link as an absolute URL on the backend's base address.
        // shouldOverrideUrlLoading returning true means the WebView does not load it and Navigator
        // receives it as the url extra.
        String link = backend.baseUrl() + "/mobileapi/v1/document/show/convocatoria", shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.startsWith("L'assemblea general") && shown.contains("href=\"" + link + "\""));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent nav = nextStarted(d);
        assertEquals(Navigator.class.getName(), nav.getComponent().getClassName());
        assertEquals(link, nav.getStringExtra("url"));

        // Menu item 1 deletes the notice and finishes the detail; pausing and resuming the list
        // reloads it with two notices, neither read.
        shadowOf(d).clickMenuItem(1);
        assertTrue(d.isFinishing());
        c.pause().resume();
        assertEquals(2, list.getAdapter().getCount() - 1);
        assertEquals("2 avisos (0 llegits)", info.getText().toString());

        // deleted here only: the next pull brings it back, read as the stand-in has it
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("3 avisos (1 llegit)", info.getText().toString());
    }

    @Test
    public void loggedOutGoesToLoginAndSyncsNothing() throws Exception {
        // Only create() is run, since the redirect to Login happens there; no progress dialog
        // shows that no sync began.
        AlertsList a = Robolectric.buildActivity(AlertsList.class).create().get();
        assertEquals(Login.class.getName(), nextStarted(a).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog()); // no sync's progress dialog
    }
}
