/*
 * Pushes messages into FirebaseReceiverService as the messaging library would deliver them, then
 * checks three effects: the row stored in the local database, the system notification, and the
 * counts on screens already open. The collapse key becomes the stored id, so a repeated key
 * replaces a row instead of adding one. The second test also checks that no notification is posted
 * while the notices page is on top, and that nothing is stored once the profile preferences are
 * cleared.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import lib.DataSQL;
import objects.Alert;

public class FirebaseReceiverServiceTest extends AppTestBase {

    private void push(String key, String title, String message) {
        // A fresh service is built and created for each push, and the looper is then idled so work
        // the service posts to the main thread runs before the asserts.
        Robolectric.buildService(FirebaseReceiverService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@gcm.googleapis.com").setCollapseKey(key)
                        .addData("title", title).addData("message", message).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageIsStoredNotifiedAndShownOnHomeAndOpenList() throws Exception {
        loggedIn(UID, "ca");
        DataSQL db = new DataSQL(context, null, 1);
        // Category 1 gets the notices data, so Home's first row is the notices row whose badge is
        // read below.
        db.updateCategory(1, "Avisos", "Avisos", "avisos", 0, 0, 1, "Avisos del Col·legi", "", "m");
        // This notice is stored with read flag 1, so after the push the list counts two notices,
        // one of them read.
        db.addNotification(3, "Guàrdies de Nadal", "Calendari", "2026-12-10 12:30:00", 1, "all");
        setOnline(false); // a push needs no backend; online, Home's downloaded picture fails in setImageURI here
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        AlertsList list = Robolectric.buildActivity(AlertsList.class).setup().get();
        ListView homeRows = home.findViewById(R.id.listOptions);

        push("42", "Tancament", "L'oficina tanca el divendres.");
        Alert stored = db.getNotifications()[0];
        // The pushed message comes first in the array, with the collapse key as its id and read
        // flag 0.
        assertEquals("42", stored.id);
        assertEquals("Tancament", stored.title);
        assertEquals(0, stored.readed);
        Notification n = notifications().get(0);
        assertEquals("cofb", n.getChannelId());
        assertEquals("L'oficina tanca el divendres.", n.extras.getString(Notification.EXTRA_TEXT));
        // A freshly inflated row from Home's adapter shows the badge count as it is now; the count
        // is 1 because there is one unread notice.
        TextView badge = homeRows.getAdapter().getView(0, null, homeRows).findViewById(R.id.badgetl);
        assertEquals("1", badge.getText().toString());
        assertEquals("2 avisos (1 llegit)", ((TextView) list.findViewById(R.id.infoText1)).getText().toString());
    }

    @Test
    public void sameKeyReplacesAndNoNotificationOverNoticesPageNorWithoutSession() throws Exception {
        loggedIn(UID, "ca");
        DataSQL db = new DataSQL(context, null, 1);
        push("43", "Avís", "Primer");
        push("43", "Avís corregit", "Segon");
        assertEquals(1, db.getNotifications().length);
        assertEquals("Avís corregit", db.getNotifications()[0].title);
        assertEquals(1, notifications().size());
        assertEquals("Segon", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // The faked task list makes the notices HTML page look like the top activity, so the push
        // is stored (two rows) but no second notification is posted.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(context, AlertListHTML.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        push("44", "Avís", "Text");
        assertEquals(2, db.getNotifications().length);
        assertEquals(1, notifications().size());

        // Clearing the profile ends the session, after which a push is not stored at all, so the
        // count stays at 2.
        profile().edit().clear().commit();
        push("45", "Avís", "Text");
        assertEquals(2, db.getNotifications().length);
    }
}
