/*
 * Walks the registrations screen from its selector page through the active, finished, one-year and
 * detail pages. Each step taps the page's own view: link, builds the started intent as a new
 * screen, checks the Spanish title and the activity URL it loaded, and fetches that page for the
 * next link. On the detail page, the certificate and document links start PdfViewer with id,
 * title, type and name extras.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import lib.API;
import objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserCoursesTest extends WebScreenTestBase {

    /**
     * The current screen, replaced on each open, so that send taps the page of the latest one.
     */
    private UserCourses uc;

    /** Opens the screen, checks its title and page, and returns that page. */
    private String open(Intent i, String title, String path) throws Exception {
        uc = Robolectric.buildActivity(UserCourses.class, i).setup().get();
        assertEquals(title, ((TextView) uc.findViewById(R.id.textHeader)).getText().toString());
        // path is appended to /html/activity, so "" stands for the selector page itself.
        assertEquals(API.API_URL + "/html/activity" + path, shadowOf(web(uc, R.id.webView1)).getLastLoadedUrl());
        return page(web(uc, R.id.webView1));
    }

    /** The page sends the first command with that prefix; returns what the screen started. */
    private Intent send(String html, String prefix) throws Exception {
        tap(web(uc, R.id.webView1), link(html, prefix));
        return nextStarted(uc);
    }

    @Test
    public void selectorsOpenTranslatedPagesAndDocumentsOpenPdfViewer() throws Exception {
        loggedIn(UID, "es");
        String html = open(new Intent(context, UserCourses.class).putExtra("pageTitle", "Inscripciones")
                .putExtra("Category", new Category(8, "Inscripciones", "registration", 0, 8, "", "m", 1)), "Inscripciones", "");
        open(send(html, "view:active"), "Actividades en curso", "/active");
        html = open(send(html, "view:finished"), "Actividades finalizadas", "/finished");
        // "view:finished:" picks the page's first year link, which here is 2025.
        html = open(send(html, "view:finished:"), "Actividades finalizadas", "/finished?year=2025");
        html = open(send(html, "view:detail:"), "Detalle de la actividad", "/finished/detail/9");

        Intent cert = send(html, "view:certificate:");
        assertEquals(PdfViewer.class.getName(), cls(cert));
        assertEquals("9", cert.getStringExtra("id"));
        assertEquals(R.string.certificate, cert.getIntExtra("title", 0));
        Intent doc = send(html, "view:document:");
        assertEquals(PdfViewer.class.getName(), cls(doc));
        assertEquals("act_doc", doc.getStringExtra("type"));
        assertEquals("programa", doc.getStringExtra("name"));
        // The material link, followed in PdfViewerTest, is only checked to be on the page.
        assertTrue(html.contains("view:document:9:material"));
    }
}
