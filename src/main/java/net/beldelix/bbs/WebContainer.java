/*
 * Shows one page of the app inside a WV web view, described by a Category passed as an Intent
 * extra, and turns commands sent back from that page into new screens or new loads. onCreate sets
 * up the window and the toolbar, then attaches a WVClient whose command, startLoading and
 * finishLoading callbacks drive navigation and the progress bar. When the secureConn extra is set,
 * the first load waits for a GetSecureIdTask to return a secure id, which is sent as a request
 * header. If a username is stored for fingerprint login, a fingerprint read follows, and its
 * callback reloads the page with the password header. One CancellationSignal is shared by these
 * reads and is cancelled in onDestroy.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import lib.API;
import lib.FingerPrintAuthHelper;
import lib.FingerPrintDialog;
import lib.GetSecureIdTask;
import lib.Request;
import lib.User;
import lib.Utils;
import lib.WV;
import lib.WVClient;

import objects.Category;

public class WebContainer extends Activity {
    FingerPrintAuthHelper fingerPrintAuthHelper;
    /**
     * Created once in onCreate and never replaced; every fingerprint password read uses it, so
     * cancelling it stops all of them.
     */
    private CancellationSignal cancellationSignal;
    private WV mWebView;
    Category category;
    FingerPrintDialog dialog;
    API api;
    User user;
    private ProgressBar progrDialog = null;
    private int page = 1;
    private boolean landscapeMode = false;
    private boolean hideNavBar = false;
    private boolean secureConn = false;
    /**
     * True only when FingerPrintAuthHelper.init succeeded; it gates the savedUsername check.
     */
    boolean useFingerPrint = false;
    /**
     * Sent to the page as a "1" or "0" header and decides whether a fingerprint read starts after
     * the secure load.
     */
    boolean savedUsername = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The Category is required: without it the activity finishes and returns before any layout
        // is set.
        Parcelable p = intent.getParcelableExtra("Category");
        category = (Category) p;

        if (category != null) {
            page = category.contentId;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, category.name, null);
        }
        else {
            finish();
            return;
        }

        // requestWindowFeature must be called before setContentView, so the full-screen setup for
        // card pages has to run here, ahead of the layout.
        if (category.contentId == Settings.CARD_REMOTE_PAGE) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Any exception from the helper is swallowed, and the flags keep the values set before it:
        // if init succeeds but getUsename throws, useFingerPrint is true and savedUsername stays
        // false.
        try {
            fingerPrintAuthHelper = new FingerPrintAuthHelper(this);
            if (fingerPrintAuthHelper.init()) {
                useFingerPrint = true;
            }
            if (useFingerPrint) {
                savedUsername = fingerPrintAuthHelper.getUsename() != null;
            }
        } catch (Exception e) {
        }
        cancellationSignal = new CancellationSignal();
        setContentView(R.layout.web_container);
        LinearLayout l = (LinearLayout) findViewById(R.id.headerText);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView textHeader = (TextView) findViewById(R.id.textHeader);
        textHeader.setText(category.name);

        // When extras are present, page is replaced by the PageId extra, which is 0 if that key is
        // missing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            page = extras.getInt("PageId");
            landscapeMode = extras.getBoolean("landscapeMode", false);
            hideNavBar = extras.getBoolean("hideNavBar", false);
            secureConn = extras.getBoolean("secureConn");
        }

        // Card pages always lose the header row and the toolbar, whatever hideNavBar says; the
        // toolbar is null-checked because the layout may not contain it.
        if (hideNavBar || category.contentId == Settings.CARD_REMOTE_PAGE) {
            l.setVisibility(View.GONE);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }
        else {
            l.setVisibility(View.VISIBLE);
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }

        user = new User(this);
        api = new API(this);
        mWebView = (WV) findViewById(R.id.webView1);
        progrDialog = (ProgressBar) findViewById(R.id.loaderActions);

        // Only categories whose image is "actscols" get the right-hand button, and tapping it runs
        // the page's own toggleMenu JavaScript function.
        if (category.image != null && category.image.equals("actscols")) {
            ImageView rightIc = (ImageView) findViewById(R.id.rightIc);
            rightIc.setVisibility(View.VISIBLE);
            LinearLayout rightItem = (LinearLayout) findViewById(R.id.rightItem);
            rightItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mWebView.loadUrl("javascript:toggleMenu()");
                }
            });
        }

        // The location bar is shown only on activity detail pages.
        boolean showLocationBar = (category.contentId == Settings.ACTIVITY_DETAIL_PAGE) ? true : false;

        mWebView.setWebViewClient(new WVClient(null, false, showLocationBar) {

            @Override
            public void command(String cmd, String[] params) {
                // Commands that need an id read it from params[1] and are ignored when params has
                // fewer than two entries; unknown commands do nothing. For example, "detail" with
                // params[1] = "42" logs q_id 42 and opens a new WebContainer on
                // activitiesDetailURL("42").
                if (cmd.equals("detail") && params.length > 1) {
                    Bundle params2 = new Bundle();
                    params2.putString("q_id", params[1]);
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Activitat_Detall", params2);

                    Intent newTVIntent = new Intent();
                    newTVIntent.setClass(WebContainer.this, WebContainer.class);
                    // The title is localized in the user's language, and the new screen's
                    // contentId decides how it sets itself up in its own onCreate.
                    newTVIntent.putExtra("Category",
                            new Category(1, Utils.getStringByLocale(WebContainer.this, R.string.activity,user.getLang()), null, Settings.ACTIVITY_DETAIL_PAGE, 0,null,null, 0, api.activitiesDetailURL(params[1])));
                    startActivity(newTVIntent);

                } else if (cmd.equals("registerActivity") && params.length > 1) {
                    Bundle params2 = new Bundle();
                    params2.putString("q_id", params[1]);
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Activitat_Inscripcio", params2);

                    Intent newTVIntent = new Intent();
                    newTVIntent.setClass(WebContainer.this, WebContainer.class);
                    newTVIntent.putExtra("Category",
                            new Category(1, Utils.getStringByLocale(WebContainer.this, R.string.registration,user.getLang()), null, Settings.ACTIVITY_REGISTRATION_PAGE, 0,null,null, 0, api.activitiesRegistrationURL(params[1])));
                    startActivity(newTVIntent);

                } else if (cmd.equals("showLoader")) {
                    progrDialog.setVisibility(View.VISIBLE);
                } else if (cmd.equals("hideLoader")) {
                    hideLoader();
                } else if (cmd.equals("billingSuccess")) {
                    // After a successful payment, the billing detail for path "/" is loaded in
                    // this same view rather than in a new screen.
                    String url = api.billingtDetailURL("/");
                    mWebView.loadUrl(url, Request.getHeaders(WebContainer.this));
                } else if (cmd.equals("billingDetail") && params.length > 1) {
                    String url = api.billingtDetailURL(params[1]);
                    mWebView.loadUrl(url, Request.getHeaders(WebContainer.this));

                } else if (cmd.equals("billingDoc") && params.length > 1) {
                    // The document path is passed unchanged to BillingDocument, which does the
                    // download and display.
                    Intent newTVIntent = new Intent();
                    newTVIntent.setClass(WebContainer.this, BillingDocument.class);
                    newTVIntent.putExtra("path", params[1]);
                    startActivity(newTVIntent);

                } else if (cmd.equals("detailDisp") && params.length > 1) {
                    Intent newTVIntent = new Intent();
                    newTVIntent.setClass(WebContainer.this, WebContainer.class);

                    Bundle params2=new Bundle();
                    params2.putString("q_codi", params[1]);
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Guia_Dispensacio_Detall", params2);

                    newTVIntent.putExtra("Category",
                            new Category(1, Utils.getStringByLocale(WebContainer.this, R.string.product,user.getLang()),null, Settings.DGUIDE_REMOTE_PAGE, 0,null,null, 0, api.dguideDetailURL(params[1])));
                    startActivity(newTVIntent);
                } else if (cmd.equals("detailDispAg") && params.length > 1) {
                    Intent newTVIntent = new Intent();
                    newTVIntent.setClass(WebContainer.this, WebContainer.class);

                    Bundle params2=new Bundle();
                    params2.putString("q_codi", params[1]);
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Guia_Dispensacio_Agrupacio", params2);

                    // The grouping code becomes a query fragment, so code "7" gives
                    // dguideListURL("ag=7").
                    newTVIntent.putExtra("Category",
                            new Category(1, Utils.getStringByLocale(WebContainer.this, R.string.homeAgrupation,user.getLang()),null, Settings.DGUIDE_REMOTE_PAGE, 0,null,null, 0, api.dguideListURL("ag="+params[1])));
                    startActivity(newTVIntent);
                }  else if (cmd.equals("hideKeyboard")) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the web view's window token, so the keyboard opened by a field in the
                    // page is closed.
                    imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
                }
            }

            @Override
            public void startLoading() {
                // startLoading and finishLoading, reported by the client, show and hide the same
                // progress bar that the page's showLoader and hideLoader commands control.
                progrDialog.setVisibility(View.VISIBLE);
            }

            @Override
            public void finishLoading() {
                hideLoader();
            }
        });

        // Without a connection no request is made; the view shows its error page.
        if (WVClient.existsConnection(this)) {
            if (secureConn) {
                // GetSecureIdTask runs asynchronously, so the page is loaded only in finished,
                // with the default headers plus the secure id and the saved-user flag.
                new GetSecureIdTask(this) {
                    @Override
                    public void finished(String secureId) {
                        Map<String, String> headers = Request.getHeaders(WebContainer.this);
                        headers.put("x-cofb-secureid", secureId);
                        headers.put("x-cofb-saveduser", savedUsername ? "1":"0");
                        mWebView.loadUrl(category.url, headers);
                        // The fingerprint read is started only after the first secure load, so the
                        // password arrives later and triggers a second load through
                        // getAuthListener.
                        if (savedUsername)
                            fingerPrintAuthHelper.getPassword(cancellationSignal, getAuthListener(true));
                    }
                }.execute();
            }
            else {
                mWebView.loadUrl(category.url, Request.getHeaders(this));
            }
        } else {
            mWebView.loadError();
        }
        // Landscape is requested after loading starts; only the landscapeMode extra turns it on.
        if (landscapeMode) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Builds the fingerprint callback. With isGetPass true, a success fetches a new secure id and
     * reloads category.url with the username flag and the password header. Failures and help
     * messages are shown only as long toasts.
     */
    private FingerPrintAuthHelper.Callback getAuthListener(boolean isGetPass) {
        FingerPrintAuthHelper.Callback callback = new FingerPrintAuthHelper.Callback() {
            @Override
            public void onSuccess(String username, String password) {
                if (isGetPass) {
                    new GetSecureIdTask(WebContainer.this) {
                        @Override
                        public void finished(String secureId) {
                            Map<String, String> headers = Request.getHeaders(WebContainer.this);
                            headers.put("x-cofb-secureid", secureId);
                            headers.put("x-cofb-saveduser", savedUsername ? "1":"0");
                            headers.put("x-cofb-savedpass", password);
                            mWebView.loadUrl(category.url, headers);
                            // Starts another password read on the shared signal, then cancels that
                            // signal if it is still active; because the signal is never recreated,
                            // it then stays cancelled for the rest of this activity.
                            fingerPrintAuthHelper.getPassword(cancellationSignal, getAuthListener(true));
                            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                                cancellationSignal.cancel();
                            }
                        }
                    }.execute();
                }
            }

            @Override
            public void onFailure(String failureReason) {
                Toast.makeText(WebContainer.this, failureReason, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onHelp(int helpId, String helpString) {
                Toast.makeText(WebContainer.this, helpString, Toast.LENGTH_LONG).show();
            }
        };
        return callback;
    }

    /**
     * Swallows any exception from the progress bar so that onPause and the load callbacks can call
     * this at any time.
     */
    private void hideLoader() {
        try {
            progrDialog.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the loader when leaving the screen so that it does not stay visible if no
        // finishLoading arrives.
        hideLoader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any fingerprint read still pending, so its callback cannot reload a destroyed
        // activity.
        if (cancellationSignal != null) cancellationSignal.cancel();
    }
}
