/*
 * Tests the Actions screen with Robolectric. Each screen is started with action and query extras,
 * its WebView's posts are captured by a shadow and replayed against the test backend, and its
 * WebViewClient is driven by hand to follow links, finish pages and report errors. The cases are
 * the signed activity list and its filter round trip; tel, mailto and view: links; a billing
 * document that is downloaded and opened; and the error page shown offline or on a failed load.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import lib.Utils;

/** Nothing in the app starts Actions but its own view: links, so it starts from the extras its code reads. */
@Config(shadows = ActionsTest.PostingWebView.class)
public class ActionsTest extends AppTestBase {

    /** The host's WebView loads nothing; this keeps what the screen posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These hold the last url and body given to postUrl. Each post overwrites them, so after a
         * filter reload they hold the new request.
         */
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    /**
     * Logs in first so the screen finds a stored session, and puts secureConn only when asked.
     */
    private Actions open(String action, String query, boolean secure) {
        loggedIn(UID, "ca");
        Intent i = new Intent(context, Actions.class).putExtra("action", action).putExtra("query", query);
        if (secure) i.putExtra("secureConn", true);
        return Robolectric.buildActivity(Actions.class, i).setup().get();
    }

    private WebView web(Activity a) {
        return a.findViewById(R.id.webView1);
    }

    private PostingWebView posted(Activity a) {
        return Shadow.extract(web(a));
    }

    /** Posts what the screen posted to the stand-in, as the page would load. */
    private String replay(PostingWebView wv) throws Exception {
        // setDoOutput turns the call into a POST of the captured body to the captured url. The
        // test fails unless the answer is 200.
        HttpURLConnection c = (HttpURLConnection) new URL(wv.url).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(wv.body); }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private boolean link(Activity a, String url) {
        // The result tells whether the client handled the link itself instead of letting the
        // WebView load it.
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    @Test
    public void activitiesArePostedSignedAndTheFilterReloadsThem() throws Exception {
        Actions a = open("activities", "ti=taller&ar=&di=&df=&ty=3", false);
        PostingWebView wv = posted(a);
        // The post url carries the action name and a timestamp in its query.
        assertTrue(wv.url, wv.url.startsWith(Utils.ACTION_URL + "?a=activities&ts="));
        assertTrue(replay(wv).contains("view:activityDetail:1"));
        List<String[]> actions = backend.actions();
        // The backend must have seen the action and query exactly as they were passed in the
        // extras.
        assertArrayEquals(new String[] {"activities", "ti=taller&ar=&di=&df=&ty=3"}, actions.get(actions.size() - 1));

        // Finishing the page is what makes the filter icon visible.
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), wv.url);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rightIc).getVisibility());
        a.findViewById(R.id.rightItem).performClick();
        Intent filter = nextStarted(a);
        assertEquals(ColActivities.class.getName(), filter.getComponent().getClassName());
        ColActivities f = Robolectric.buildActivity(ColActivities.class, filter).setup().get();
        f.applyFilter(null);
        // Hands the filter screen's result back as if it had returned. The screen then reposts
        // with ti emptied and ty=3 kept.
        shadowOf(a).receiveResult(filter, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        assertEquals("ti=&ar=&di=&df=&ty=3", new String(wv.body, StandardCharsets.UTF_8));
        // The reposted query yields a different list.
        assertTrue(replay(wv).contains("view:activityDetail:2"));
    }

    @Test
    public void linksCallMailAndOpenActions() throws Exception {
        Actions a = open("activityDetail", "act=1", false);
        assertTrue(link(a, "tel:930000100"));
        Intent call = nextStarted(a);
        // A tel: link starts a direct call, not the dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:930000100", call.getDataString());
        // A phone refuses ACTION_CALL to an app that doesn't ask for this permission
        assertTrue(List.of(a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(android.Manifest.permission.CALL_PHONE));
        assertTrue(link(a, "mailto:formacio@example.net"));
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"formacio@example.net"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(link(a, "view:detailDisp:600001"));
        Intent next = nextStarted(a);
        // The view: link opens another Actions with detailDisp as its action and the code as its
        // query.
        assertEquals("detailDisp", next.getStringExtra("action"));
        assertEquals("code=600001", next.getStringExtra("query"));
    }

    @Test
    public void detailFactDownloadsAndOpensTheFile() throws Exception {
        Actions list = open("facturing", "", true);
        assertTrue(replay(posted(list)).contains("view:detailFact:2026/fact_2026_11.pdf"));
        link(list, "view:detailFact:2026/fact_2026_11.pdf");
        // The detail screen is built from the intent the list started, and it immediately opens
        // the file it downloaded.
        Actions fact = Robolectric.buildActivity(Actions.class, nextStarted(list)).setup().get();
        Intent view = nextStarted(fact);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is shared through the file provider under the fixed name "tmp.pdf", so each
        // such download overwrites the previous one.
        assertEquals(BillingDocumentTest.PROVIDER + "tmp.pdf", view.getDataString());
        // The saved file must be byte-for-byte equal to the file the backend stores.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/billing/1001/2026/fact_2026_11.pdf")),
                Files.readAllBytes(new File(fact.getFilesDir(), "tmp.pdf").toPath()));
        // The detail screen closes itself after handing the file to the viewer.
        assertTrue(fact.isFinishing());
    }

    @Test
    public void offlineAndFailedLoadsShowTheErrorPage() throws Exception {
        setOnline(false);
        Actions a = open("activities", "ti=", false);
        // Offline, the screen loads the bundled Catalan error page instead of posting.
        assertEquals("file:///android_asset/no_internet_ca.html", shadowOf(web(a)).getLastLoadedUrl());
        setOnline(true);
        Actions b = open("activities", "ti=", false);
        WebViewClient client = shadowOf(web(b)).getWebViewClient();
        // A load error on the posted url switches to the same error page.
        client.onReceivedError(web(b), -8, "timeout", posted(b).url);
        assertEquals("file:///android_asset/no_internet_ca.html", shadowOf(web(b)).getLastLoadedUrl());
    }
}
