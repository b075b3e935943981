/*
 * Drives the HTML alert list screen against the test backend, where notices are drawn into a
 * WebView and the page's view: links mark them read, record the last tapped notice or trigger
 * deletes. Both tests read what was drawn from the shadow's last loadDataWithBaseURL call and the
 * counter text beneath it. They pump the main looper through AppTestBase helpers until background
 * syncs land. The second test stops the backend to check that a read is queued locally, then
 * clears the session to check the redirect to Login.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import backend.Backend;
import lib.DataSQL;
import lib.Utils;
import objects.PendingReq;

public class AlertListHTMLTest extends AppTestBase {

    /** This device's id at the stand-in, as Utils.readMessage builds it; a MAC of its own keeps the stand-in's read marks apart. */
    static String device(Context context, String mac) {
        // The id is the MD5 of the generated device id followed by UID, so a distinct MAC per test
        // gives a distinct key for backend.taken.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return Utils.MD5(Utils.generateDeviceId(context) + UID);
    }

    static String page(WebView wv) {
        // Returns an empty string before any page is loaded, so waitUntil's contains checks can
        // poll from the start without a null.
        return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void syncedNoticesAreReadDeletedAndRefreshed() throws Exception {
        loggedIn(UID, "ca");
        String did = device(context, "02:00:00:00:07:01");
        Intent home = new Intent(context, AlertListHTML.class).putExtra("pageTitle", "Avisos");
        AlertListHTML a = Robolectric.buildActivity(AlertListHTML.class, home).setup().get();
        WebView wv = a.findViewById(R.id.alertsWV);
        TextView info = a.findViewById(R.id.infoText1);
        // The list fills from a background sync, so the test waits for the first row; the backend
        // supplies notices 1 to 3 but never 4.
        waitUntil(() -> page(wv).contains("<li data-id"));
        String html = page(wv);
        assertTrue(html, html.contains("<li data-id=\"1\" data-unread=\"1\"") && html.contains("Assemblea general"));
        assertTrue(html.contains("data-id=\"2\"") && html.contains("data-id=\"3\"") && !html.contains("data-id=\"4\""));
        assertEquals("3 avisos (0 llegits)", info.getText().toString());

        // Calls the WebViewClient as a tapped page link would. The counter changes at once, for
        // example three notices with one read give '3 avisos (1 llegit)', singular for one, while
        // the read report reaches the backend asynchronously.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "view:readMessage:3");
        assertEquals("3 avisos (1 llegit)", info.getText().toString());
        waitUntil(() -> backend.taken(did).contains(3));

        // lastTap makes notice 2 the target of menu item 1, which deletes that one notice; item 2
        // then deletes the rest, and with none left the counter drops its read part.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "view:lastTap:2");
        shadowOf(a).clickMenuItem(1);
        assertFalse(page(wv).contains("data-id=\"2\""));
        assertTrue(page(wv).contains("<li data-id=\"3\" data-unread=\"0\""));
        assertEquals("2 avisos (1 llegit)", info.getText().toString());

        shadowOf(a).clickMenuItem(2);
        assertEquals("0 avisos", info.getText().toString());

        // A notice written straight into the database only shows after the UpdateView broadcast is
        // delivered on an idled main looper.
        new DataSQL(context, null, 1).addNotification(7, "Avís nou", "Text", null, 0, null);
        context.sendBroadcast(new Intent("net.beldelix.bbs.UpdateView"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(wv).contains("<li data-id=\"7\" data-unread=\"1\""));
        assertEquals("1 avís (0 llegits)", info.getText().toString());
    }

    @Test
    public void readWithServerDownIsQueuedAndNoSessionGoesToLogin() throws Exception {
        loggedIn(UID, "ca");
        DataSQL db = new DataSQL(context, null, 1);
        db.addNotification(3, "Guàrdies de Nadal", "Calendari", null, 0, "all");
        // Notice 2 is added already read, as its data-unread="0" row shows, so the count starts at
        // one read of two.
        db.addNotification(2, "Nova versió", "Text", null, 2, "a");
        AlertListHTML a = Robolectric.buildActivity(AlertListHTML.class).setup().get();
        WebView wv = a.findViewById(R.id.alertsWV);
        TextView info = a.findViewById(R.id.infoText1);
        assertTrue(page(wv).contains("<li data-id=\"2\" data-unread=\"0\""));
        assertEquals("2 avisos (1 llegit)", info.getText().toString());
        // With the backend down, reading notice 3 still updates the counter locally ('tots
        // llegits' once every notice is read), and the failed report lands in pend_req as action
        // read with the notice id as value.
        backend.stop();
        try {
            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "view:readMessage:3");
            assertEquals("2 avisos (tots llegits)", info.getText().toString());
            waitUntil(() -> DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "pend_req") > 0);
            PendingReq[] queued = db.getPendingReqs();
            assertEquals("read", queued[0].action);
            assertEquals("3", queued[0].value);
        } finally {
            // Restarts the backend even when an assertion above fails.
            Backend.startDefault();
        }

        // Clearing the Profile preferences removes the stored session, so the screen starts Login
        // and finishes itself.
        profile().edit().clear().commit();
        AlertListHTML b = Robolectric.buildActivity(AlertListHTML.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(b).getComponent().getClassName());
        assertTrue(b.isFinishing());
    }
}
