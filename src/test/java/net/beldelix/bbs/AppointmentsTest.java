/*
 * Tests the appointment booking web screen and the list of booked appointments, both WebViews
 * loading API pages. post imitates a form submission: it passes the last loaded URL, the extra
 * headers the screen sent and the form body to fetch. It then taps the link for the command found
 * in the reply, so the screen's handling of that command is what gets tested. The test books slot
 * 1, opens the list by page link and by the toolbar's right item, adds the booking to the calendar
 * and cancels it.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Map;

import lib.API;
import objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppointmentsTest extends WebScreenTestBase {

    /** The page's form is sent: the stand-in answers with a page that sends the command. */
    private static void post(WebView wv, String form, String cmd) throws Exception {
        Map<String, String> headers = shadowOf(wv).getLastAdditionalHttpHeaders();
        tap(wv, link(fetch(shadowOf(wv).getLastLoadedUrl(), headers, form), cmd));
    }

    @Test
    public void bookListAddToCalendarAndCancel() throws Exception {
        loggedIn(UID, "ca");
        Appointments ap = Robolectric.buildActivity(Appointments.class, new Intent(context, Appointments.class).putExtra("pageTitle", "Cita prèvia")
                .putExtra("Category", new Category(10, "Cita prèvia", "appointments", 0, 10, "", "m", 1))).setup().get();
        WebView wv = web(ap, R.id.webView1);
        assertEquals(API.API_URL + "/html/appointments/index", shadowOf(wv).getLastLoadedUrl());
        assertTrue(page(wv).contains("value=\"1\""));
        post(wv, "slot=1", "view:appointmentCreated");
        assertEquals("S'ha reservat la cita", ShadowToast.getTextOfLatestToast());
        tap(wv, "view:myAppointments");
        assertEquals(AppointmentsList.class.getName(), cls(nextStarted(ap)));
        ap.findViewById(R.id.rightItem).performClick();
        Intent mine = nextStarted(ap);
        assertEquals(AppointmentsList.class.getName(), cls(mine));

        AppointmentsList al = Robolectric.buildActivity(AppointmentsList.class, mine).setup().get();
        WebView lv = web(al, R.id.webView1);
        assertEquals(API.API_URL + "/html/appointments/my_list", shadowOf(lv).getLastLoadedUrl());
        // The calendar intent carries begin and end as epoch milliseconds, so the expected values
        // are parsed in the JVM's default time zone, giving a half-hour slot.
        tap(lv, link(page(lv), "view:addToCalendar:"));
        Intent cal = nextStarted(al);
        assertEquals(Intent.ACTION_EDIT, cal.getAction());
        assertEquals("Assessoria jurídica", cal.getStringExtra(CalendarContract.Events.TITLE));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(f.parse("2026-12-21 09:00").getTime(), cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(f.parse("2026-12-21 09:30").getTime(), cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertFalse(cal.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        post(lv, "cancel=1", "view:appointmentDeleted");
        assertEquals("S'ha anul·lat la cita", ShadowToast.getTextOfLatestToast());
        // A fresh Appointments screen built from the first one's intent offers slot 1 again, freed
        // by the cancellation.
        assertTrue(page(web(Robolectric.buildActivity(Appointments.class, ap.getIntent()).setup().get(), R.id.webView1)).contains("value=\"1\""));
    }
}
