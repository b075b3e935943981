/*
 * Tests the daily activities web screen, whose addToCalendar links start a calendar edit for a
 * timed or an all-day event. A malformed link shows an error toast instead, and a detail link
 * opens WebContainer with an Activitat category pointing at the activity's URL. Links are taken
 * from the served page by prefix through the base class's link helper, then passed to tap.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;

import lib.API;
import objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DailyActsTest extends WebScreenTestBase {

    @Test
    public void addToCalendarTimedAllDayOrBadDateAndDetailOpensActivity() throws Exception {
        loggedIn(UID, "ca");
        DailyActs da = Robolectric.buildActivity(DailyActs.class, new Intent(context, DailyActs.class).putExtra("pageTitle", "Activitats del dia")
                .putExtra("Category", new Category(9, "Activitats del dia", "daily_acts", 0, 9, "", "m", 1))).setup().get();
        WebView wv = web(da, R.id.webView1);
        assertEquals(API.API_URL + "/html/activity/daily", shadowOf(wv).getLastLoadedUrl());
        String html = page(wv);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        tap(wv, link(html, "view:addToCalendar:Taller"));
        Intent timed = nextStarted(da);
        assertEquals(Intent.ACTION_EDIT, timed.getAction());
        // Extras use the plain keys title, beginTime, endTime and allDay with the calendar event
        // item type; times are epoch milliseconds in the default time zone.
        assertEquals("vnd.android.cursor.item/event", timed.getType());
        assertEquals("Taller d'atenció farmacèutica", timed.getStringExtra("title"));
        assertEquals(f.parse("2026-12-18 10:00").getTime(), timed.getLongExtra("beginTime", 0));
        assertEquals(f.parse("2026-12-18 12:30").getTime(), timed.getLongExtra("endTime", 0));
        assertFalse(timed.getBooleanExtra("allDay", true));

        tap(wv, link(html, "view:addToCalendar:Xerrada"));
        Intent allDay = nextStarted(da);
        assertEquals("Xerrada +65 anys", allDay.getStringExtra("title"));
        // Without times the event is all day, and its end time is midnight at the start of that
        // day.
        assertTrue(allDay.getBooleanExtra("allDay", false));
        assertEquals(f.parse("2026-12-18 00:00").getTime(), allDay.getLongExtra("endTime", 0));

        // This hand-written link, with ** inside its times, is expected to be rejected: no intent
        // is checked, only the error toast.
        tap(wv, "view:addToCalendar:Curs:18/12/2026:10**00-11**00:Aula");
        assertEquals("No s'ha pogut afegir al calendari", ShadowToast.getTextOfLatestToast());

        tap(wv, link(html, "view:detail:"));
        Intent detail = nextStarted(da);
        assertEquals(WebContainer.class.getName(), cls(detail));
        assertEquals("Activitat", category(detail).name);
        // The detail category's url is built on API_URL, with the activity id, 4, as the last path
        // segment.
        assertEquals(API.API_URL + "/html/activity/detail/4", category(detail).url);
    }
}
