/*
 * Checks Navigator, the in-app document viewer. A document link tapped in a news detail page
 * becomes a public URL carrying the member's uid, loaded through an online document viewer. Its
 * menu can open that URL in a browser, reload it, or share a downloaded copy through the app's
 * file provider. A second test passes billing document URLs directly, checks that uid and session
 * follow the existing query, and checks that the SSL error answer is cancel.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigatorTest extends WebScreenTestBase {

    @Test
    public void documentLinkIsSignedPreloadedAndReloadedOpenedOrShared() throws Exception {
        loggedIn(UID, "ca");
        WebInfo news = Robolectric.buildActivity(WebInfo.class, new Intent(context, WebInfo.class).putExtra("isDetail", true)
                .putExtra("Category", new Category(1, "Notícia", null, 2, 0, null, null, 0))).setup().get();
        WebView nv = web(news, R.id.pull_refresh_webview);
        // Taps the page's link to a /document/show/ URL, and that tap starts Navigator.
        tap(nv, link(page(nv), lib.API.API_URL + "/document/show/"));
        Navigator nav = Robolectric.buildActivity(Navigator.class, nextStarted(news)).setup().get();
        WebView wb = web(nav, R.id.wvnav);
        waitUntil(() -> shadowOf(wb).getLastLoadedUrl() != null);
        String viewer = shadowOf(wb).getLastLoadedUrl();
        // The document URL is encoded as one query value, so its own "?" and "&" do not split the
        // viewer's query.
        assertTrue(viewer, viewer.startsWith("https://drive.google.com/viewerng/viewer?embedded=true&url="
                + Uri.encode(lib.API.API_URL + "/public/document/show/convocatoria?uid=1001&")));

        // Menu items 2, 1 and 3 are open in browser, reload and share, as the asserts show.
        shadowOf(nav).clickMenuItem(2);
        Intent browser = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(viewer, browser.getDataString());
        shadowOf(nav).clickMenuItem(1);
        // Reload runs through a javascript: URL, so the page reloads inside the WebView.
        assertEquals("javascript:window.location.reload( true )", shadowOf(wb).getLastLoadedUrl());

        shadowOf(nav).clickMenuItem(3);
        Intent share = nextStarted(nav).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("S'adjunta el document", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getPackageName() + ".lib.GenericFileProvider", file.getAuthority());
        // The shared copy sits in the external cache under the Uri's last path segment, and its
        // first five bytes must be the PDF signature.
        byte[] pdf = Files.readAllBytes(new File(nav.getExternalCacheDir(), file.getLastPathSegment()).toPath());
        assertTrue(new String(pdf, 0, 5).equals("%PDF-"));
    }

    @Test
    public void billingDocumentIsSignedAfterItsQueryAndNonViewerTypesLoadDirectly() throws Exception {
        loggedIn(UID, "ca");
        String doc = lib.API.API_URL + "/html/billing/document?path=2025/resum_2025.txt";
        // Both forms must yield a URL starting with the unescaped doc, so the escaped slash is
        // decoded before the parameters are added.
        for (String given : new String[] {doc, doc.replace("2025/", "2025%2F")}) { // also with its slash escaped
            Navigator nav = Robolectric.buildActivity(Navigator.class, new Intent(context, Navigator.class).putExtra("url", given)).setup().get();
            WebView wb = web(nav, R.id.wvnav);
            waitUntil(() -> shadowOf(wb).getLastLoadedUrl() != null);
            String url = shadowOf(wb).getLastLoadedUrl();
            // The parameters are joined with "&" because the path already carries a query.
            assertTrue(url, url.startsWith(doc + "&uid=1001&session="));
            // The signed URL must actually serve the file, whose text starts with "Resum".
            assertTrue(fetch(url, java.util.Map.of(), null).startsWith("Resum"));
            assertEquals("cancel", sslErrorAnsweredYes(wb));
        }
    }
}
