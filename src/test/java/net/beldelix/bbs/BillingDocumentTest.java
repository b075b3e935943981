/*
 * Tests the screen that downloads a billing document by path, then shows a PDF page by page with a
 * share action or hands other types to an external viewer. laidOut runs only create, waits for the
 * loader view to be gone, then runs start, resume and visible, so the download ends before the
 * first layout. Files are saved in the app's files folder under the path with its slash removed
 * and offered through the GenericFileProvider content URI. Missing paths and files that are not
 * real PDFs both end in the pdfError dialog.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingDocumentTest extends AppTestBase {
    /**
     * Content URI prefix of the app's file provider; the saved file name follows it.
     */
    static final String PROVIDER = "content://net.beldelix.bbs.lib.GenericFileProvider/files/";

    /** As WebContainer's billingDoc command starts it. */
    private BillingDocument open(String path) throws InterruptedException {
        loggedIn(UID, "ca");
        Intent i = new Intent();
        i.setClass(context, BillingDocument.class);
        i.putExtra("path", path);
        return laidOut(BillingDocument.class, i);
    }

    /** Started as the app starts it, with the download ending before the viewer's first layout. */
    static <T extends Activity> T laidOut(Class<T> screen, Intent i) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(screen, i).create();
        View loader = c.get().findViewById(R.id.loaderActions);
        waitUntil(() -> loader.getVisibility() == View.GONE);
        return c.start().resume().visible().get();
    }

    /** The intent a chooser the screen started offers. */
    Intent chosen(Activity a, String action) throws InterruptedException {
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser wraps the intent it offers in EXTRA_INTENT, which is where the action is
        // checked.
        Intent in = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, in.getAction());
        return in;
    }

    @Test
    public void billingPdfPagesThroughAndSharesTheFile() throws Exception {
        BillingDocument a = open("2026/fact_2026_11.pdf");
        TextView page = a.findViewById(R.id.pageNumber);
        View next = a.findViewById(R.id.nextButton), prev = a.findViewById(R.id.prevButton);
        // The page label is set only once the renderer has opened the file, so the test waits for
        // any text.
        waitUntil(() -> page.length() > 0);
        // With three pages, the screen starts on page 1 with prev disabled; two nexts reach page 3
        // and disable next, and one prev gives page 2 with both enabled.
        assertEquals("Pàgina 1 / 3", page.getText().toString());
        assertFalse(prev.isEnabled());
        next.performClick();
        next.performClick();
        assertEquals("Pàgina 3 / 3", page.getText().toString());
        assertFalse(next.isEnabled());
        prev.performClick();
        assertEquals("Pàgina 2 / 3", page.getText().toString());
        assertTrue(prev.isEnabled() && next.isEnabled());

        assertEquals(View.VISIBLE, a.findViewById(R.id.rightIc).getVisibility());
        a.findViewById(R.id.rightItem).performClick();
        Intent send = chosen(a, Intent.ACTION_SEND);
        assertEquals("application/pdf", send.getType());
        // Path 2026/fact_2026_11.pdf becomes the file name 2026fact_2026_11.pdf, with the
        // separator dropped rather than kept as a folder.
        assertEquals(Uri.parse(PROVIDER + "2026fact_2026_11.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared file must be byte-identical to the backend's copy kept under the uid's
        // billing folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/billing/1001/2026/fact_2026_11.pdf")),
                Files.readAllBytes(new File(a.getFilesDir(), "2026fact_2026_11.pdf").toPath()));
    }

    @Test
    public void otherTypesGoToAViewerAndMissingPathsToTheErrorDialog() throws Exception {
        BillingDocument a = open("2025/resum_2025.txt");
        // A .txt path skips the page viewer: the screen starts an ACTION_VIEW chooser typed
        // text/plain, grants read permission on the content URI and finishes.
        Intent view = chosen(a, Intent.ACTION_VIEW);
        assertEquals(Uri.parse(PROVIDER + "2025resum_2025.txt"), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(a.isFinishing());

        BillingDocument b = open("2026/nope.pdf");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(b.getString(R.string.pdfError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The error dialog leaves the screen open.
        assertFalse(b.isFinishing());

        // Kept so the wait below can tell a new dialog from the one still recorded for the missing
        // file.
        android.app.AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        BillingDocument c = open("2025/fact_2025_12.pdf"); // named .pdf, but no PDF: the renderer can't open it
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != missing);
        assertEquals(c.getString(R.string.pdfError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
