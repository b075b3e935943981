/*
 * Checks the launch screen. A fresh profile is set to "ca" and moves to Login after a 2 second
 * wait, while a stored session registers the device, syncs categories, replays queued requests and
 * opens Home. Requests the backend refuses or cannot reach are kept in the pend_req table, and
 * getPendingReqs returns them in insert order and removes them. Device ids come from Utils and
 * AlertListHTMLTest helpers, and the backend's registration key hashes the device id together with
 * UID.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;
import lib.DataSQL;
import lib.Utils;
import objects.PendingReq;

public class SplashTest extends AppTestBase {

    @Test
    public void freshProfileGetsCatalanAndOpensLogin() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("ca", profile().getString("lang", null));
        // Splash moves on only after a delay, so the main looper is advanced 2000 ms before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = nextStarted(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sessionRegistersDeviceSyncsReplaysQueueAndOpensHome() throws Exception {
        loggedIn(UID, "es");
        // did, the backend's key for this device, is the MD5 of the device id followed by UID.
        String dev = Utils.generateDeviceId(context), did = Utils.MD5(dev + UID);
        assertEquals(0, pending());
        // With the backend stopped, the read of notice 3 cannot be sent and is queued; the finally
        // block restarts the backend even if the wait fails.
        backend.stop();
        try {
            Utils.readMessage(dev, UID, "3", context); // notice 3 read while the stand-in is down
            waitUntil(() -> pending() == 1);
        } finally {
            backend = Backend.startDefault();
        }
        assertFalse(backend.devices().containsKey(did));
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("es", profile().getString("lang", null));
        // Registration, the replayed read of notice 3 and the category sync (10 rows for "ca", 2)
        // all happen after setup returns, so all three are polled together.
        waitUntil(() -> backend.devices().containsKey(did) && backend.taken(did).contains(3)
                && new DataSQL(context, null, 1).getCategories("ca", 2).size() == 10);
        assertEquals("", backend.devices().get(did)); // no push token under the host
        assertEquals(0, pending());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = nextStarted(splash);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // The read defaults to true, so false here proves that Splash set killActivity explicitly.
        assertFalse(next.getBooleanExtra("killActivity", true));
    }

    @Test
    public void refusedRequestsQueueInOrderAndReadingDrainsThem() throws Exception {
        String dev = Utils.generateDeviceId(context);
        assertEquals(0, pending());
        Utils.readMessage(dev, UID, "2", context); // accepted: not queued
        // Notice 99 does not exist, so the backend refuses it and the request is queued with
        // action read and value 99.
        Utils.readMessage(dev, UID, "99", context); // no such notice: refused, queued
        waitUntil(() -> pending() == 1);
        DataSQL db = new DataSQL(context, null, 1);
        // Of the three rows now queued, the assertions show that the one with a null action is not
        // returned, and that a null value comes back as an empty string.
        db.addPendingReq(null, "x");
        db.addPendingReq("del", null);
        PendingReq[] q = db.getPendingReqs();
        assertEquals(2, q.length);
        assertEquals("read 99", q[0].action + " " + q[0].value);
        assertEquals("del ", q[1].action + " " + q[1].value);
        // Reading the queue drains it, so a second read returns nothing.
        assertEquals(0, db.getPendingReqs().length);
    }

    @Test
    public void replayGoesOnPastAnUnregisterWithoutPushTokenAndARelaunchKeepsOneSync() throws Exception {
        String did = AlertListHTMLTest.device(context, "02:00:00:00:09:01");
        loggedIn(UID, "ca");
        profile().edit().putString("signature", "expired").commit(); // logged out, the member still known
        DataSQL db = new DataSQL(context, null, 1);
        // The queued unregister carries an empty push token, and the replay must get past it to
        // the read of notice 3.
        db.addPendingReq("del", "");
        db.addPendingReq("read", "3");
        // The old timeout and the call counts are saved so the static can be restored and the
        // later counts compared against these.
        int pause = Utils.TIMEOUT_REQUESTS_MS, syncs = backend.calls("categories"), checks = backend.calls("check");
        // TIMEOUT_REQUESTS_MS is a static shared by every test, so it is lowered for both launches
        // and restored in finally.
        Utils.TIMEOUT_REQUESTS_MS = 200;
        try {
            Robolectric.buildActivity(Splash.class).setup();
            waitUntil(() -> backend.taken(did).contains(3));
            Robolectric.buildActivity(Splash.class).setup(); // the app launched again
            // Two launches make two check calls; the 500 ms sleep gives a second categories call
            // time to appear, and only one may have happened.
            waitUntil(() -> backend.calls("check") == checks + 2);
            Thread.sleep(500);
            assertEquals(syncs + 1, backend.calls("categories"));
        } finally {
            Utils.TIMEOUT_REQUESTS_MS = pause;
        }
    }

    @Test
    public void phonesHidingTheirMacRegisterUnderTheirOwnIds() {
        android.content.ContentResolver cr = context.getContentResolver();
        // The same MAC string under two different ANDROID_ID values must give two different device
        // ids.
        android.provider.Settings.Secure.putString(cr, android.provider.Settings.Secure.ANDROID_ID, "8af1c2d3e4f50617");
        String one = AlertListHTMLTest.device(context, "02:00:00:00:00:00");
        android.provider.Settings.Secure.putString(cr, android.provider.Settings.Secure.ANDROID_ID, "5b6c7d8e9fa0b1c2");
        assertNotEquals(one, AlertListHTMLTest.device(context, "02:00:00:00:00:00"));
    }

    /**
     * Counts pend_req rows directly in SQL, because reading them through getPendingReqs would
     * empty the queue.
     */
    private int pending() {
        DataSQL db = new DataSQL(context, null, 1);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT count(*) FROM pend_req", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
