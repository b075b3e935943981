/*
 * Checks the news screen. The list for content 10 loads from the API and is saved to newsCache10
 * once the page finishes, and its detail link opens a WebInfo for the news detail. Offline, a
 * cached list is shown with loadDataWithBaseURL, while an uncached list or a detail shows the
 * no-internet asset.
 */
package net.beldelix.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import lib.API;
import objects.Category;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebInfoTest extends WebScreenTestBase {

    private WebView open(Intent i) {
        // Builds a fresh WebInfo for the intent and returns its pull-to-refresh WebView.
        return web(Robolectric.buildActivity(WebInfo.class, i).setup().get(), R.id.pull_refresh_webview);
    }

    private Intent news(int content) {
        return new Intent(context, WebInfo.class).putExtra("pageTitle", "Notícies")
                .putExtra("Category", new Category(2, "Notícies", "news", content, 2, "Actualitat", "n", 1));
    }

    @Test
    public void newsListIsCachedOpensDetailAndOfflineShowsCacheOrNoInternet() throws Exception {
        loggedIn(UID, "ca");
        WebInfo info = Robolectric.buildActivity(WebInfo.class, news(10)).setup().get();
        WebView wv = web(info, R.id.pull_refresh_webview);
        String url = shadowOf(wv).getLastLoadedUrl(), html = page(wv);
        assertEquals(API.API_URL + "/news/list/10", url);
        assertTrue(html.contains("Assemblea general"));

        // The cache is written on onPageFinished, which the test calls itself; the file appears
        // only later, so the test waits for it.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        waitUntil(new File(context.getFilesDir(), "newsCache10")::exists);

        tap(wv, link(html, "view:newDetail:"));
        Intent detail = nextStarted(info);
        assertEquals("Notícia", category(detail).name);
        WebView dv = open(detail);
        assertEquals(API.API_URL + "/news/detail/1", shadowOf(dv).getLastLoadedUrl());
        assertTrue(page(dv).contains("cita prèvia"));

        setOnline(false);
        // Offline, content 10 comes from the cache file saved above, while content 11 was never
        // cached.
        assertTrue(shadowOf(open(news(10))).getLastLoadDataWithBaseURL().data.contains("Assemblea general"));
        assertEquals("file:///android_asset/no_internet_ca.html", shadowOf(open(news(11))).getLastLoadedUrl());
        assertEquals("file:///android_asset/no_internet_ca.html", shadowOf(open(detail)).getLastLoadedUrl());
    }
}
