/*
 * Shows either a news list or a single news article in a WV web view, chosen by the isDetail
 * extra. The page number comes from the PageId extra and is replaced by the Category's contentId
 * when a Category is passed. loadPage builds the detail URL or the list URL when online; offline,
 * it falls back to a cached copy for lists or to the error page. Swipe-to-refresh and the initial
 * setup both go through loadPage. The "newDetail" command opens another WebInfo in detail mode,
 * DownloadFile saves a POST response to a private file, and showPdf hands the last recorded file
 * to a PDF viewer.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import lib.API;
import lib.Request;
import lib.User;
import lib.Utils;
import lib.WV;
import lib.WVClient;

import objects.Category;

public class WebInfo extends Activity {

    /**
     * Static and only read, it decides whether caught errors are printed to standard output.
     */
    private static boolean DEBUG_MODE;
    private WV mWebView;
    API api;
    User user;
    String cacheFileName = "";
    private ProgressBar progrDialog = null;
    private SwipeRefreshLayout swipeLayout;
    private int page = 1;
    /**
     * Name of the file that showPdf opens next; it is cleared after each attempt, so each download
     * can be shown only once.
     */
    private String currentDownloadedNameFile = null;
    boolean isDetail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_info);

        user = new User(this);
        api = new API(this);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and progress is shown by the loader bar
                // through the client callbacks instead.
                swipeLayout.setRefreshing(false);
                loadPage();
            }
        });


        mWebView = (WV) findViewById(R.id.pull_refresh_webview);
        progrDialog = (ProgressBar) findViewById(R.id.loaderActions);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // page is 0 when PageId is missing, and is replaced by category.contentId below
            // whenever a Category is present.
            page = extras.getInt("PageId");
            isDetail = extras.getBoolean("isDetail");
        }

        Intent intent = getIntent();
        Parcelable p = intent.getParcelableExtra("Category");
        Category category = (Category) p;

        if (category != null) {
            page = category.contentId;
            LinearLayout l = (LinearLayout) findViewById(R.id.headerText);
            TextView textHeader = (TextView) findViewById(R.id.textHeader);
            textHeader.setText(category.name);
            l.setVisibility(View.VISIBLE);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, category.name, null);
        }

        // List pages get a per-page cache name, for example page 3 gives "newsCache3"; detail
        // pages get null, so they have no offline fallback.
        cacheFileName = (isDetail) ? null : "newsCache"+page;
        loadPage();
        mWebView.setWebViewClient(new WVClient(cacheFileName, true) {

            @Override
            public void command(String cmd, String[] params) {
                if (cmd.equals("newDetail") && params.length > 1) {
                    Intent newTVIntent = new Intent();
                    newTVIntent.setClass(WebInfo.this, WebInfo.class);
                    Bundle params2 = new Bundle();
                    params2.putString("q_id", params[1]);
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Article", params2);

                    newTVIntent.putExtra("Category",
                            new Category(1, Utils.getStringByLocale(WebInfo.this, R.string.news_detail, user.getLang()),null, Integer.parseInt(params[1]), 0,null, null,0));
                    newTVIntent.putExtra("isDetail", true);
                    startActivity(newTVIntent);
                }
            }

            @Override
            public void startLoading() {
                progrDialog.setVisibility(View.VISIBLE);
            }

            @Override
            public void finishLoading() {
                hideLoader();
            }
        });
    }

    private void loadPage() {
        if (WVClient.existsConnection(this)) {
            // The page number is passed as a string, so page 5 gives newsListURL("5") for a list
            // or newsDetailURL("5") for a detail.
            String url = (isDetail) ? api.newsDetailURL(""+page) : api.newsListURL(""+page);
            mWebView.loadUrl(url, Request.getHeaders(this));
        } else {
            // The error page is shown only when there is no cache name or when loadCache reports
            // failure.
            if (cacheFileName == null || !mWebView.loadCache(cacheFileName)) {
                mWebView.loadError();
            }
        }
    }

    private void hideLoader() {
        try {
            progrDialog.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    /**
     * Posts params as a form body to url and stores the response in the app's private storage. It
     * returns the local file name, or null if any step throws, including a null params.
     */
    public String DownloadFile(String url,String params) {
        int readed=0;
        byte[] buf=new byte[1024];

        FileOutputStream out=null;
        InputStream in=null;

        try {
            String file="tmp_file";

            // The file name depends only on whether params mentions ".pdf" or ".xls", so each call
            // overwrites the previous file of the same kind.
            if (params.toLowerCase(Locale.getDefault()).contains(".pdf")) {
                file="tmp.pdf";
            } else if (params.toLowerCase(Locale.getDefault()).contains(".xls")) {
                file="tmp.xls";
            }

            out=openFileOutput(file,MODE_PRIVATE);

            URL myFileUrl = new URL(url);

            HttpURLConnection conn= (HttpURLConnection) myFileUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Content-Length and the body both come from params.getBytes(), so they agree in the
            // platform's default charset.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(params.getBytes());
            wr.flush();
            wr.close();

            conn.connect();

            // get stream
            in=conn.getInputStream();
            // Copies the response in 1024-byte chunks until read returns 0 or less; the finally
            // block then closes both streams on every path.
            while((readed=in.read(buf))>0) {
                out.write(buf,0,readed);
            }
            out.close();
            conn.disconnect();
            return file;
        } catch(Exception e) {
            if(DEBUG_MODE) {
                System.out.println("ERROR: "+e.getMessage());
            }
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {}
        }
    }

    public void showPdf() {
        // Does nothing until a download file name has been recorded.
        if (currentDownloadedNameFile == null) {
            return;
        }

        try {
            File file=getFileStreamPath(currentDownloadedNameFile);
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setType("application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri path=Uri.fromFile(file);
            // setDataAndType replaces the type set just above, and the file URI points into the
            // app's private files directory.
            intent.setDataAndType(path,"application/pdf");
            startActivityForResult(intent,0);
            currentDownloadedNameFile = null;
        } catch(Exception e) {
            if(DEBUG_MODE) {
                System.out.println("ERROR: "+e.getMessage());
            }
            // The name is cleared on failure as well, so a failed attempt is not retried
            // automatically.
            currentDownloadedNameFile = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG_MODE) {
            System.out.println("WebInfo: onResume");
        }
        // Hides the loader so that it does not stay visible when the screen is left in the middle
        // of a load.
        hideLoader();
    }
}
