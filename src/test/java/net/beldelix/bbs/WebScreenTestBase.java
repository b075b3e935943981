package net.beldelix.bbs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import objects.Category;

import org.robolectric.shadows.ShadowDialog;


/** Screens showing backend pages: a WebView loads nothing here, so the test fetches what it was given and acts as the page. */
abstract class WebScreenTestBase extends AppTestBase {

    static WebView web(Activity a, int id) { return a.findViewById(id); }

    /** The page the WebView was told to load, as the stand-in answers it for the headers it was given. */
    static String page(WebView w) throws IOException {
        return fetch(shadowOf(w).getLastLoadedUrl(), shadowOf(w).getLastAdditionalHttpHeaders(), null);
    }

    static String fetch(String url, Map<String, String> headers, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(c::setRequestProperty);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        assertEquals(url, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** The page follows a link (view:COMMAND:ARGS or any other). */
    static void tap(WebView w, String url) { shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url); }

    /** The first link of the page starting with prefix. */
    static String link(String html, String prefix) {
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(html);
        assertTrue(prefix, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** A page of w with a bad certificate, the member answering yes: how the screen answered the error. */
    static String sslErrorAnsweredYes(WebView w) {
        String[] answer = {"none"};
        shadowOf(w).getWebViewClient().onReceivedSslError(w, new SslErrorHandler() {
            @Override public void proceed() { answer[0] = "proceed"; }
            @Override public void cancel() { answer[0] = "cancel"; }
        }, null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    static Category category(Intent i) { return i.getParcelableExtra("Category"); }

    static String cls(Intent i) { return i.getComponent().getClassName(); }
}
