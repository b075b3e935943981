/*
 * Shows a web address passed in the "url" extra inside a WebView, with menu options to reload,
 * open in a browser and share. onCreate normalises the address, sets up the WebView and starts
 * PreloadURL. PreloadURL follows redirects and fetches the content type in the background, then
 * loads either the address itself or, for document types, the Google Drive viewer wrapped around
 * it. rawURL holds the unwrapped address used for sharing; LongOperation downloads it into a
 * temporary file in the external cache and offers it to a send chooser through a FileProvider URI.
 * The progress dialog is shown by each task and dismissed when a page finishes loading or the
 * share is ready.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lib.API;
import lib.MimeTypeUtils;
import lib.User;
import lib.Utils;

public class Navigator extends Activity {

    TextView textHeader = null;
    WebView wb = null;
    ProgressDialog progress;
    /**
     * The direct content address, without the viewer wrapper. It is set in onCreate and in
     * PreloadURL and decoded again before each share.
     */
    private String rawURL = "";
    /**
     * Default used when the intent has no extras; with extras it is replaced by the "url" value.
     */
    private String url = "https://portal.example";
    /**
     * MIME types that PreloadURL sends through the document viewer instead of loading directly.
     */
    ArrayList<String> GoogleMimeTypes;
    /**
     * Loaded from the "_SSLNotice" preference and set true at the first certificate error.
     */
    boolean sslAsked = false;
    API api;
    /**
     * Static, so the preferences are opened once per process and reused by later instances.
     */
    private static SharedPreferences profile;
    User user;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigator);
        if (profile == null) {
            profile = getSharedPreferences("Profile", MODE_PRIVATE);
        }
        this.api = new API(this);
        this.user = new User(this);

        this.setTexts();
        Bundle params = getIntent().getExtras();
        this.sslAsked = profile.getBoolean("_SSLNotice",false);
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.loading));
        progress.setIndeterminate(true);
        ImageView rb = (ImageView) this.findViewById(R.id.rightIc);
        rb.setImageResource(android.R.drawable.ic_menu_share);
        rb.setVisibility(View.VISIBLE);
        rb.setClickable(true);
        rb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        this.GoogleMimeTypes = new ArrayList<String>();
        GoogleMimeTypes.add("text/html");
        GoogleMimeTypes.add("text/plain");
        GoogleMimeTypes.add("application/rtf");
        GoogleMimeTypes.add("application/vnd.oasis.opendocument.text");
        GoogleMimeTypes.add("application/pdf");
        GoogleMimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        GoogleMimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        GoogleMimeTypes.add("application/x-vnd.oasis.opendocument.spreadsheet");
        GoogleMimeTypes.add("text/csv");
        GoogleMimeTypes.add("image/jpeg");
        GoogleMimeTypes.add("image/png");
        GoogleMimeTypes.add("image/svg+xml");
        GoogleMimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        GoogleMimeTypes.add("application/vnd.google-apps.script+json");
        if (params != null) {
            this.url = params.getString("url");
        }

        // Only addresses containing "%" are decoded and then re-encoded with ":/?&=#" left
        // literal, so the address keeps its structure; "a%20b" becomes "a b" and then "a%20b"
        // again.
        if (this.url.contains("%")) {
            try {
                this.url = URLDecoder.decode(this.url, "UTF-8");
                this.url = Uri.encode(this.url, ":/?&=#");
            } catch (UnsupportedEncodingException e) {

            }

        }
        this.url = this.api.secureIfNeeded(this.url);
        // rawURL starts equal to the adjusted address and is changed only by PreloadURL and by
        // sharing.
        this.rawURL = this.url;
        //Enable cookies
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        wb = (WebView) findViewById(R.id.wvnav);
        WebSettings webSetting = wb.getSettings();

        webSetting.setJavaScriptEnabled(true);

        // Any download is handed to an external ACTION_VIEW app, and this screen closes.
        wb.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                finish();
            }
        });

        wb.setWebViewClient(new WebViewClient() {
            // Links open inside this WebView instead of an external browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return false; // then it is not handled by default action
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String web_title = view.getTitle();
                if (web_title != null && web_title.contains("show")) {
                    web_title = (String) getText(R.string.document);
                }
                // The header always gets the localised document label, whatever the page title is;
                // each finished page also dismisses the progress dialog.
                textHeader.setText(Utils.getStringByLocale(Navigator.this,R.string.webDoc,Navigator.this.user.getLang()));
                progress.dismiss();
            }

            // Both buttons cancel the handler, so a page with a certificate error is not loaded.
            // The preference is written only the first time, and the dialog is shown on every
            // error.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Navigator.this);
                builder.setTitle(R.string.sslErrorTitle);
                builder.setMessage(R.string.sslErrorMessage);
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        handler.cancel();

                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                if(!sslAsked) {
                    sslAsked = true;
                    profile.edit().putBoolean("_SSLNotice",true).commit();
                    builder.show();
                }else{
                    builder.show();
                }
            }
        });

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Navegador Web", null /* class override */);

        String id = "id-Contingut-Web";
        String name = "Enllaç";

        Bundle bParams = new Bundle();
        bParams.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bParams.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bParams.putString("content", url);
        mFirebaseAnalytics.logEvent("Contingut_Web", bParams);

        // Started last because its onPostExecute uses wb and GoogleMimeTypes, which must already
        // be set.
        new PreloadURL().execute();

    }

    /**
     * On screens larger than LARGE, the configuration briefly reports LARGE while the menu opens
     * and is restored right after, so only this call sees the smaller size.
     */
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    private void setTexts() {
        this.textHeader = (TextView) this.findViewById(R.id.textHeader);
        this.textHeader.setText(R.string.loading);
    }

    // Reload, open in browser and share options
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.add(1, 1, 1, getString(R.string.update));
        item.setIcon(android.R.drawable.ic_popup_sync);
        item = menu.add(2, 2, 1, getString(R.string.open_chrome));
        item.setIcon(android.R.drawable.ic_menu_set_as);
        item = menu.add(3, 3, 1, getString(R.string.email_share));
        item.setIcon(android.R.drawable.ic_menu_send);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case 1:
                // Reloads through JavaScript in the page, which depends on JavaScript being
                // enabled in onCreate.
                wb.loadUrl("javascript:window.location.reload( true )");
                return true;
            case 2:
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the address the WebView is showing, which for documents is the viewer
                // address, not rawURL.
                i.setData(Uri.parse(wb.getUrl()));
                startActivity(i);
                return true;
            case 3:
                try {

                    // Decodes rawURL in place, which undoes the full encoding PreloadURL applies
                    // to document addresses; each later share decodes it once more.
                    this.rawURL = URLDecoder.decode(this.rawURL, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
                // The task reads the rawURL field itself rather than its parameter, so the field
                // must already hold the decoded value.
                new LongOperation(getApplicationContext()).execute(this.rawURL);  //LAUNCH SHARE !!!
                return true;
        }
        return false;
    }

    /**
     * Creates "shareFile" plus the extension in the external cache dir (Java uses ".tmp" when the
     * extension is null) and streams a GET into it in 1024-byte chunks. It sends the MIME as
     * Content-Type and connects with a 30 s timeout; any exception returns null.
     */
    public File DownloadFile(String fileURL, String conentTypeStr, String extension) {
        File os_file = null;

        try {
            os_file = File.createTempFile("shareFile", extension, getExternalCacheDir());
            FileOutputStream f = new FileOutputStream(os_file);
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-Type", conentTypeStr);
            c.setUseCaches(false);
            c.setConnectTimeout(30000);

            c.connect();
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            f.close();
            c.disconnect();

        } catch (java.io.IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return os_file;
    }

    private class LongOperation extends AsyncTask<String, Void, File> {

        LongOperation(Context context) {
        }

        @Override
        protected void onPreExecute() {
            Navigator.this.progress.show();
        }

        @Override
        protected File doInBackground(String... params) {
            File res = null;
            try {
                URL url = new URL(Navigator.this.rawURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                int code = conn.getResponseCode();
                String mime = conn.getContentType();
                conn.disconnect();

                if (code == HttpURLConnection.HTTP_OK) {
                    String ext = MimeTypeUtils.getExtensionFromMime(mime);
                    res = DownloadFile(Navigator.this.rawURL, mime, ext);
                }

            } catch (Exception e) {
            }

            return res;
        }

        @Override
        protected void onPostExecute(File fs) {
            // Addresses on the app's own servers get a "file attached" text, and others get the
            // address itself. With no file, the no-attachable-file text is used, plus the address
            // for outside links.
            Navigator.this.progress.dismiss();

            String mes;
            if ((rawURL.contains(Utils.SERVER_URL) || rawURL.contains(API.HOST_URL))) {
                mes = getString(R.string.file_attached);
            } else {
                mes = rawURL;
            }

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/html");

            if (fs != null) {
                // The authority is the package name plus ".lib.GenericFileProvider"; FileProvider
                // needs a provider declared with that authority. The read grant lets the receiving
                // app open the cached file.
                Uri path = FileProvider.getUriForFile(Navigator.this, getApplicationContext().getPackageName() + ".lib.GenericFileProvider", fs);
                share.putExtra(Intent.EXTRA_STREAM,path);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                mes = getString(R.string.noAttachableFile);
                if (!(rawURL.contains(Utils.SERVER_URL) || rawURL.contains(API.HOST_URL)))
                    mes += ": " + rawURL;
            }
            share.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.mail_subject_share));
            share.putExtra(Intent.EXTRA_TEXT, mes);
            startActivity(Intent.createChooser(share, "Compartir..."));
        }
    }

    /**
     * Returns {MIME type, extension, body}, or null on any exception. The body comes from the
     * error stream when the status is outside 200–399, and its lines are joined with "\n".
     */
    private String[] getContentType(String site) {
        HttpURLConnection conn = null;
        String[] res;
        try {
            conn = (HttpURLConnection) new URL(site).openConnection();
            conn.setConnectTimeout(30000);
            conn.connect();
            res = new String[3];
            res[0] = conn.getContentType();
            res[1] = MimeTypeUtils.getExtensionFromMime(res[0]);
            StringBuilder response = new StringBuilder();
            BufferedReader reader = null;
            int resp = conn.getResponseCode();
            InputStream isc;
            if (resp >= 200 && resp < 400) {
                isc = conn.getInputStream();
            } else {
                isc = conn.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(isc));

            String line;
            while ((line = reader.readLine()) != null) response.append(line).append("\n");
            conn.disconnect();
            res[2] = response.toString();
            return res;
        } catch (Exception e) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    public static String getFinalURL(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        con.connect();
        con.getInputStream();

        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || con.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
            String redirectUrl = con.getHeaderField("Location");
            con.disconnect();
            return getFinalURL(new URL(new URL(url), redirectUrl).toString());
        }
        con.disconnect();
        return url;
    }

    private class PreloadURL extends AsyncTask<Void, Void, String> {
        /**
         * Filled in doInBackground and read in onPostExecute; they stay null when the lookup
         * fails.
         */
        String mime = null;
        String ext = null;
        String cont = null;

        @Override
        protected void onPreExecute() {
            progress.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = Navigator.this.url;
                // The redirect target is used only for the type lookup; the loaded address is
                // still Navigator.this.url.
                url = getFinalURL(url);
                String[] typ = Navigator.this.getContentType(url);
                if (typ != null ) {
                    mime = typ[0];
                    ext = typ[1];
                    cont = typ[2];
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fs) {
            final Set<String>   googleViewFileTypes;
            googleViewFileTypes = new HashSet<String>(Navigator.this.GoogleMimeTypes);
            if (Navigator.this.url.endsWith("html") || Navigator.this.url.endsWith("htm")) {
                rawURL = url;
            } else if ( googleViewFileTypes.contains(mime) || url.endsWith(".pdf")) {
                // Documents are shown through the Google Drive viewer
                try {
                    Navigator.this.url = URLDecoder.decode(Navigator.this.url, "UTF-8");
                    Navigator.this.url = URLEncoder.encode(Navigator.this.url, "UTF-8");

                } catch (UnsupportedEncodingException e) {

                }
                // rawURL takes the encoded form, which the share option decodes before use.
                rawURL = url;
                url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
            } else {
                rawURL = url;
            }
            // Navigator.this.url is the address loaded here: the viewer address for documents, and
            // the direct address otherwise.
            wb.loadUrl(url);

        }
    }
}
