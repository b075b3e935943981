/*
 * Drives WebContainer through its link handler. A secure billing page loads with a secure id
 * header, and billing commands either reload the page or start BillingDocument. view: commands
 * open new WebContainer screens by category, loader commands toggle the loader view, and outside
 * links go to Navigator. A second test routes tel:, mailto: and host links to system intents and
 * others to Navigator, then checks the no-internet page after a failed load and the answer to a
 * bad certificate. A third checks that hideNavBar hides the header and the toolbar.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import lib.API;
import objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebContainerTest extends WebScreenTestBase {

    @Test
    public void billingPageIsSecureAndEveryCommandActs() throws Exception {
        loggedIn(UID, "ca");
        // The Category's last argument is the page URL the screen loads.
        Category billing = new Category(4, "Facturació", "factures", 0, 4, "Les teves factures", "f", 1, API.API_URL + "/html/billing/index");
        WebContainer wc = Robolectric.buildActivity(WebContainer.class, new Intent(context, WebContainer.class).putExtra("pageTitle", "Facturació")
                .putExtra("Category", billing).putExtra("secureConn", true).putExtra("action", "factures")).setup().get();
        WebView wv = web(wc, R.id.webView1);
        // The load may come after setup, so the test waits for a URL before reading the headers
        // sent with it.
        waitUntil(() -> shadowOf(wv).getLastLoadedUrl() != null);
        String secureId = shadowOf(wv).getLastAdditionalHttpHeaders().get("x-cofb-secureid");
        // With secureConn the screen sends an x-cofb-secureid header, and the backend must have
        // issued that id.
        assertTrue(backend.secureIds().contains(secureId));
        assertTrue(page(wv).contains("view:billingSuccess"));

        // billingSuccess leads to a page listing year folders as billingDetail links.
        tap(wv, "view:billingSuccess");
        assertTrue(page(wv).contains("view:billingDetail:2026"));
        tap(wv, "view:billingDetail:2026");
        assertEquals(API.API_URL + "/html/billing/detail?path=2026", shadowOf(wv).getLastLoadedUrl());
        assertTrue(page(wv).contains("view:billingDoc:2026/fact_2026_11.pdf"));
        tap(wv, "view:billingDoc:2026/fact_2026_11.pdf");
        Intent doc = nextStarted(wc);
        assertEquals(BillingDocument.class.getName(), cls(doc));
        assertEquals("2026/fact_2026_11.pdf", doc.getStringExtra("path"));

        // Each row gives a command, the category name and the URL path the started WebContainer
        // must carry.
        String[][] opens = { { "detail:1", "Activitat", "/html/activity/detail/1" },
                { "registerActivity:1", "Inscripció", "/html/activity/registration/1" },
                { "detailDisp:600001", "Producte", "/html/dispensation_guide/detail/600001" },
                { "detailDispAg:AG01", "Agrupació homogènia", "/html/dispensation_guide/list?ag=AG01" } };
        for (String[] o : opens) {
            tap(wv, "view:" + o[0]);
            Intent next = nextStarted(wc);
            assertEquals(WebContainer.class.getName(), cls(next));
            assertEquals(o[1], category(next).name);
            assertEquals(API.API_URL + o[2], category(next).url);
        }
        View loader = wc.findViewById(R.id.loaderActions);
        // showLoader and hideLoader switch the loader view between VISIBLE and GONE; hideKeyboard
        // is only checked not to throw.
        tap(wv, "view:showLoader");
        assertEquals(View.VISIBLE, loader.getVisibility());
        tap(wv, "view:hideLoader");
        assertEquals(View.GONE, loader.getVisibility());
        tap(wv, "view:hideKeyboard");
        // An http link to another host opens in Navigator, not inside the container.
        tap(wv, "http://elsewhere.example/page");
        assertEquals(Navigator.class.getName(), cls(nextStarted(wc)));
        tap(wv, "https://site.example.net/page"); // a host whose name only begins with a trusted one
        assertEquals(Navigator.class.getName(), cls(nextStarted(wc)));
    }

    @Test
    public void activityDetailLinksRouteBySchemeAndFailedLoadShowsNoInternet() throws Exception {
        loggedIn(UID, "ca");
        WebContainer wc = Robolectric.buildActivity(WebContainer.class, new Intent(context, WebContainer.class).putExtra("Category",
                new Category(1, "Activitat", null, Settings.ACTIVITY_DETAIL_PAGE, 0, null, null, 0, API.API_URL + "/html/activity/detail/1"))).setup().get();
        WebView wv = web(wc, R.id.webView1);
        String html = page(wv);
        String[][] routes = { { link(html, "tel:"), Intent.ACTION_DIAL }, { link(html, "mailto:"), Intent.ACTION_VIEW },
                { API.HOST_URL + "/web/activitat", Intent.ACTION_VIEW } };
        for (String[] r : routes) {
            tap(wv, r[0]);
            Intent next = nextStarted(wc);
            assertEquals(r[1], next.getAction());
            assertEquals(r[0], next.getDataString());
        }
        // An API document URL is not shown in the container; Navigator receives it as the url
        // extra.
        tap(wv, API.API_URL + "/document/show/programa");
        Intent nav = nextStarted(wc);
        assertEquals(Navigator.class.getName(), cls(nav));
        assertEquals(API.API_URL + "/document/show/programa", nav.getStringExtra("url"));
        tap(wv, "http://elsewhere.example/page");
        assertEquals("http://elsewhere.example/page", nextStarted(wc).getStringExtra("url"));
        // Each tap started exactly one screen, so nothing is left queued after the last one.
        assertEquals(null, shadowOf(wc).getNextStartedActivity());

        // A load error on the page itself replaces it with the no-internet asset in the profile's
        // language, ca.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_FAILED", API.API_URL + "/html/activity/detail/1");
        assertEquals("file:///android_asset/no_internet_ca.html", shadowOf(wv).getLastLoadedUrl());
        // Even when the member taps yes on the certificate dialog, the screen cancels the load.
        assertEquals("cancel", sslErrorAnsweredYes(wv));
    }

    @Test
    public void hideNavBarHidesHeaderAndToolbar() throws Exception {
        loggedIn(UID, "ca");
        WebContainer wc = Robolectric.buildActivity(WebContainer.class, new Intent(context, WebContainer.class).putExtra("hideNavBar", true)
                .putExtra("Category", new Category(1, "Contacte", null, 0, 0, null, null, 0, new API(context).contactURL()))).setup().get();
        assertEquals(View.GONE, wc.findViewById(R.id.headerText).getVisibility());
        assertEquals(View.GONE, wc.findViewById(R.id.toolbar).getVisibility());
    }
}
