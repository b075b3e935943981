/*
 * Drives the PDF viewer as two callers start it: directly, with the extras Settings' card button
 * sends, and through a UserCourses detail page whose link handler starts it. Each check waits for
 * the page counter to fill, then reads the orientation, the header visibility, and the share or
 * view intent the viewer hands on. A document that is not a PDF goes to another app, and a missing
 * document shows the pdfError alert.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PdfViewerTest extends AppTestBase {
    /**
     * Kept only for its chosen helper, which is called with a viewer and an action such as
     * ACTION_SEND.
     */
    private final BillingDocumentTest docs = new BillingDocumentTest();

    /** The PdfViewer a UserCourses detail page of registration 9 (finished) opens for the link. */
    private PdfViewer fromCourses(String link) throws Exception {
        UserCourses courses = Robolectric.buildActivity(UserCourses.class,
                new Intent(context, UserCourses.class).putExtra("cmd", "finished/detail/9")).setup().get();
        WebView wv = courses.findViewById(R.id.webView1);
        // Passing the link to the WebViewClient has the same effect as the page following it;
        // UserCourses answers by starting the viewer, whose intent nextStarted returns.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
        return BillingDocumentTest.laidOut(PdfViewer.class, nextStarted(courses));
    }

    private String pageShown(PdfViewer a) throws Exception {
        TextView page = a.findViewById(R.id.pageNumber);
        // The page label fills in only once the document is rendered, so the read waits until it
        // holds any text.
        waitUntil(() -> page.length() > 0);
        return page.getText().toString();
    }

    @Test
    public void cardFromSettingsAndCertificateFromCoursesAreShown() throws Exception {
        loggedIn(UID, "ca");
        // As Settings' card button starts it (Settings itself can't show its pictures on this host)
        Intent j = new Intent(context, PdfViewer.class).putExtra("type", "user_card").putExtra("title", R.string.card)
                .putExtra("landscapeMode", true).putExtra("hideNavBar", true);
        PdfViewer card = BillingDocumentTest.laidOut(PdfViewer.class, j);
        assertEquals("Pàgina 1 / 1", pageShown(card));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, card.getRequestedOrientation());
        // hideNavBar removes the header text entirely (GONE), while the right icon only turns
        // INVISIBLE and keeps its place.
        assertEquals(View.GONE, card.findViewById(R.id.headerText).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.rightIc).getVisibility());

        PdfViewer cert = fromCourses("view:certificate:9");
        assertEquals(cert.getString(R.string.certificate), ((TextView) cert.findViewById(R.id.textHeader)).getText().toString());
        assertEquals("Pàgina 1 / 1", pageShown(cert));
        // The right header item shares the certificate, and the stream it shares is
        // certificate.pdf under the test provider.
        cert.findViewById(R.id.rightItem).performClick();
        Intent send = docs.chosen(cert, Intent.ACTION_SEND);
        assertEquals(Uri.parse(BillingDocumentTest.PROVIDER + "certificate.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void activityDocumentsOpenByTypeAndMissingOnesShowTheError() throws Exception {
        loggedIn(UID, "ca");
        assertEquals("Pàgina 1 / 1", pageShown(fromCourses("view:document:9:programa")));

        // The material document is served as plain text, not PDF, so the viewer passes it on with
        // ACTION_VIEW and a text/plain type and then finishes itself.
        PdfViewer material = fromCourses("view:document:9:material");
        Intent view = docs.chosen(material, Intent.ACTION_VIEW);
        assertEquals(Uri.parse(BillingDocumentTest.PROVIDER + "doc9material.txt"), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue(material.isFinishing());

        // Registration 9 has no convocatoria document, so the viewer shows the pdfError message in
        // an alert that appears only after a while.
        PdfViewer none = fromCourses("view:document:9:convocatoria");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(none.getString(R.string.pdfError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
