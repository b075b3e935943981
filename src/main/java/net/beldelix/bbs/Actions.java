/*
 * Shows a server "action" page in a WebView by POSTing the query to Utils.ACTION_URL with a signed
 * query string. For the "detailFact" action it instead downloads the file to private storage,
 * hands it to a viewer app and finishes. onCreate reads query, action and secureConn from the
 * Intent, optionally obtains secureId, then calls loadPage. The WebViewClient handles tel:,
 * mailto: and view: links itself, with view: links relaunching this activity with a new action and
 * query. It loads ACTION_URL pages in place and sends any other URL to Navigator. For the
 * "activities" action, the search icon opens ColActivities, and onActivityResult reloads the page
 * with the returned query.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import lib.Utils;

import org.apache.http.util.EncodingUtils;

public class Actions extends Activity {

    /**
     * Never assigned here, so it stays false; when true, loadPage and the download and viewer
     * error paths print diagnostics to standard output.
     */
    private static boolean DEBUG_MODE;

    /**
     * Static cache of the "Profile" preferences, shared by every instance; supplies "uid" and
     * "lang" for the request parameters.
     */
    private static SharedPreferences profile;
	private WebView mWebView;
	
	// Variables
	private String query = "";
	/**
	 * Chooses the header title, the analytics screen name and, unless loadPage gets an explicit
	 * action, the "a" request parameter.
	 */
	private String action = "";
	private ProgressBar loader = null;
	/**
	 * Becomes true at the first onPageFinished; while it is true showLoader does nothing, so later
	 * resource loads do not bring the spinner back. onActivityResult resets it before a reload.
	 */
	private boolean loaded = false;
    /**
     * Null until Utils.openSecureReq runs; loadPage turns it into "" or "dummy" before it is mixed
     * into the signature.
     */
    private String secureId = null;
    private boolean secureConn = false;
    private String device_id = null;
    /**
     * Set by a download-type loadPage, then read and cleared by showPdf, so each downloaded file
     * is shown once.
     */
    private String currentDownloadedNameFile = null;
    /**
     * Both error codes lead loadErrorPage to the same local asset.
     */
    private static final int TIMEOUT_ERROR = 1;
    private static final int NO_INTERNET_ERROR = 0;

    /**
     * Passed to loadPage: a web load posts into the WebView, while a download load fetches the
     * file with DownloadFile.
     */
    private static int TYPE_LOAD_WEB = 0;
    private static int TYPE_LOAD_DOWNLOAD = 1;
	
	/**
	 * Hidden until a page finishes; it is shown only for the "activities" action and hidden again
	 * while a search reload runs.
	 */
	ImageView search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actions);

        if (profile == null) {
            profile = getSharedPreferences("Profile", MODE_PRIVATE);
        }

        // Check if user is logged
        if (!Utils.checkUserInfo(profile)) {
            Intent i = new Intent(getBaseContext(), Login.class);
            startActivity(i);
            finish();
            return;
        }

        // Computed before any load because loadPage hashes it into "did", and detailFact links
        // forward it raw.
        device_id = Utils.generateDeviceId(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {			
			// Without extras, query and action keep their "" defaults and secureConn stays false.
			query = extras.getString("query");
			action = extras.getString("action");
            secureConn = extras.getBoolean("secureConn");
		}

        // Allow network connection from main activity
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (secureConn) {
            // Must run before loadPage, because secureId is part of the SHA1 signature.
            secureId = Utils.openSecureReq(device_id, profile.getString("uid", null));
        }

		setTexts();

		mWebView = (WebView) findViewById(R.id.webView1);
		loader = (ProgressBar) findViewById(R.id.loaderActions);

        // A detailFact instance never shows the WebView: the download finishes before showPdf
        // reads currentDownloadedNameFile, then the activity closes.
        if (action.equals("detailFact")) {
            loadPage(query, TYPE_LOAD_DOWNLOAD, action);
            showPdf();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, "Facturació - Detall", null);
            finish();
            return;
        } else {
            if (action.equals("facturing")) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.setCurrentScreen(this, "Facturació", null);
            }
        }

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); 
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.clearCache(false);
		
		mWebView.getSettings().setLightTouchEnabled(false);
		
		loadPage(query, TYPE_LOAD_WEB, null);

		mWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			    if(url.startsWith("tel:")){
			        call(url);
			        return true;
			    }
			    else if(url.startsWith("mailto:")){
                    String[] mailTo = url.split(":");
                    if (mailTo.length > 1) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo[1] });
                        intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.activity)+" COFB");
                        startActivity(Intent.createChooser(intent, getText(R.string.activity)));
                    }
			        return true;
			    } else if(url.startsWith("view:")){
					// Links take the form view:action:value. For example, "view:detailDisp:123"
					// gives ["view", "detailDisp", "123"] and opens a new Actions with query
					// "code=123". Any parts beyond the third are ignored.
					String[] views = url.split(":");
					if (views.length > 2) {

                        String actionTmp = views[1];
                        boolean go = false;

                        Intent intent = new Intent(view.getContext(), Actions.class);
                        if (actionTmp.equals("detailDisp")) {
                            intent.putExtra("query", "code="+views[2]);
                            go = true;
                        } else if (actionTmp.equals("resultsDispAgrup")) {
                            intent.putExtra("query", "agrup="+views[2]);
                            go = true;
                        } else if (actionTmp.equals("activityDetail")) {
                            intent.putExtra("query", "act="+views[2]);
                            go = true;
                        } else if (actionTmp.equals("detailFact")) {
                            // A detailFact link forces secureConn on the new instance, so it
                            // requests a secure id and takes the download path in onCreate.
                            intent.putExtra("query", "path="+views[2]+"&rawdid="+device_id);
                            intent.putExtra("pageTitle", "");
                            intent.putExtra("secureConn", true);
                            go = true;
                        }

                        // For an unrecognised action, go stays false and nothing starts, but the
                        // link is still consumed.
                        intent.putExtra("action", actionTmp);
                        if (go) startActivity(intent);
                    }
			        return true;
			    } else if (url.startsWith(Utils.ACTION_URL)) {
                    return false;
                } else {
                    Intent intent = new Intent(view.getContext(), Navigator.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }
		    }
			
			@Override
			public void onLoadResource(WebView view, String url) {
				// Fires for every resource; after the first finished page, showLoader ignores it
				// because of the loaded flag.
				showLoader();
			}
			@Override
		    public void onPageFinished(WebView view, String url) {
				hideLoader();
		        
				if (action.equals("activities")) {
					search.setVisibility(View.VISIBLE);
				}
		    }
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the content with the local error page chosen by
				// language.
				loadErrorPage(TIMEOUT_ERROR);
			}
		});		
	}

    /**
     * Must run after action is read from the extras. detailDisp is matched exactly and the other
     * names with endsWith. For "activities", the right-hand item launches ColActivities with
     * request code 1, which onActivityResult matches. The title then comes from the "pageTitle"
     * extra, or falls back to "results".
     */
    private void setTexts() {
        search = (ImageView) findViewById(R.id.rightIc);
        TextView textInfo = (TextView) findViewById(R.id.textHeader);

        if (action.equals("detailDisp")){
            textInfo.setText(R.string.medicine);
        } else if (action.endsWith("resultsDispAgrup")) {
            textInfo.setText(R.string.homeAgrupation);
        } else if (action.endsWith("activityDetail")) {
            textInfo.setText(R.string.activity);
        } else {
            if (action.endsWith("activities")) {
                LinearLayout actSearchLayout = (LinearLayout) findViewById(R.id.rightItem);
                actSearchLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ColActivities.class);
                        startActivityForResult(intent, 1);
                    }
                });
            }

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String pageTitle = extras.getString("pageTitle");
                if (pageTitle != null) {
                    textInfo.setText(pageTitle);
                } else {
                    textInfo.setText(R.string.results);
                }
            } else {
                textInfo.setText(R.string.results);
            }

        }
    }

    /**
     * params is both the POST body and part of the signature, so the posted string must be exactly
     * the one hashed. Example: with secureConn false, secureId becomes "" and the token is
     * SHA1(params + user + "" + SHARED_KEY + ts). With secureConn true and openSecureReq returning
     * null, "-1" or "", it becomes "dummy".
     */
    private void loadPage(String params, int type, String actionNb) {

        if (existsConnection()) {

            if (!secureConn) {
                secureId = "";
            } else if (secureConn) {
                if (secureId == null || secureId.equals("-1") || secureId.equals("")) {
                    secureId = "dummy";
                }
            }

            if (DEBUG_MODE) {
                System.out.println("Actions secure_id: " + secureId);
            }

            mWebView.clearView();

            String argss = "?a=";
            String url = "";

            String ts = Utils.timeStamp();
            // With no stored uid, "dummy" is used both in the signature and in the hashed uid.
            String user = profile.getString("uid", "dummy");

            if (action == null) {
                action = "none";
            }

            // An explicit actionNb, such as "detailFact" from onCreate, overrides the field for
            // the "a" parameter.
            argss += actionNb != null ? actionNb : action;

            String token = Utils.SHA1(params+user+secureId+Utils.SHARED_KEY+ts);
            String uid = Utils.MD5(user+Utils.SHARED_KEY);

            argss += "&ts="+ts;
            argss += "&uid="+uid;

            try {
                // The token is URL-encoded so it cannot break the query string; if the encoding is
                // refused, it is appended as it is.
                argss += "&sg=" + URLEncoder.encode(token, "utf-8");
            } catch (UnsupportedEncodingException e) {
                argss += "&sg=" + token;
            }

            argss += "&lang="+profile.getString("lang","ca");

            // The device is identified by an MD5 of the device id joined with the user, not by the
            // raw id.
            argss += "&did=" + Utils.MD5(device_id + user);

            url = Utils.ACTION_URL + argss;

            if (DEBUG_MODE) {
                System.out.println("Actions url: " + url + ", query: " + params);
            }

            if (type == TYPE_LOAD_DOWNLOAD) {
                // We get the file using post method
                currentDownloadedNameFile = DownloadFile(url, params);
            } else {
                mWebView.postUrl(url, EncodingUtils.getBytes(params, "BASE64"));
            }
        } else {
            // With no usable network nothing is requested; the local error page is shown instead.
            loadErrorPage(NO_INTERNET_ERROR);
        }
    }

    /**
     * Returns true only when there is an active network and it reports both connected and
     * available.
     */
    private boolean existsConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) 
        	return false;

        if (!activeNetwork.isConnected())
        	return false;

        if (!activeNetwork.isAvailable())
        	return false;
        
        return true;
    }

    private void loadErrorPage(int type) {
        String errorFile = "no_internet.html";
        // Only "es" (case-insensitive) keeps no_internet.html; any other language, including the
        // default "ca", uses no_internet_ca.html.
        if (!profile.getString("lang", "ca").equalsIgnoreCase("es")) {
            errorFile = "no_internet_ca.html";
        }

        String url = null;
        switch(type) {
            case NO_INTERNET_ERROR:
                url = "file:///android_asset/"+errorFile;
                break;
            case TIMEOUT_ERROR:
                url = "file:///android_asset/"+errorFile;
                break;
        }

        mWebView.loadUrl(url);
    }

    private void showLoader() {
    	if (!loaded)
    		loader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
    	// The flag is set before hiding, so later onLoadResource calls leave the spinner hidden;
    	// any exception from the view is ignored.
    	this.loaded = true;
    	try {
    		loader.setVisibility(View.GONE);
    	} catch (Exception e) {
    		
    	}
    }
    
    private void call (String url) {
        // ACTION_CALL dials straight away rather than opening the dialer, which requires the
        // CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 matches the ColActivities launch in setTexts. The returned "query"
    	// replaces the posted params, and loaded is reset so the spinner shows during the reload.
    	if (requestCode == 1) {
    		if(resultCode == RESULT_OK){      
    			String strEditText = data.getStringExtra("query");
    			if ((strEditText != null) && action.equals("activities")) {
    				search.setVisibility(View.INVISIBLE);
    				loaded = false;
    				showLoader();
    				loadPage(strEditText, TYPE_LOAD_WEB, null);
    			}
    		}
    	}
    }

    /**
     * POSTs fileURLFilters as a form body to fileURL and streams the response into app-private
     * storage. The name comes from the filters: one containing ".pdf" gives "tmp.pdf", ".xls"
     * gives "tmp.xls", and anything else "tmp_file". Each download therefore overwrites the
     * previous file of that type.
     */
    public String DownloadFile(String fileURL, String fileURLFilters) {
        try {
            String filename = "tmp_file";

            if (fileURLFilters.toLowerCase(Locale.getDefault()).contains(".pdf")) {
                filename = "tmp.pdf";
            } else if (fileURLFilters.toLowerCase(Locale.getDefault()).contains(".xls")) {
                filename = "tmp.xls";
            }

            FileOutputStream f = openFileOutput(filename, MODE_PRIVATE);

            //Get Data
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            c.setDoOutput(true);
            c.setUseCaches(false);
            // The length is taken from the same getBytes() call that is written below, so the
            // header and the body agree.
            c.setRequestProperty("Content-Length",
                    ""
                            + Integer.toString(fileURLFilters.getBytes().length));

            // Send request
            DataOutputStream wr = new DataOutputStream(c.getOutputStream());
            wr.write(fileURLFilters.getBytes());
            wr.flush();
            wr.close();

            c.connect();

            InputStream in = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            f.close();
            in.close();
            c.disconnect();
            return filename;
        } catch (Exception e) {
            if (DEBUG_MODE) {
                System.out.println("ERROR: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Opens the last downloaded file in an external viewer through a FileProvider content URI with
     * read permission granted. The field is cleared on success and on failure.
     */
    public void showPdf() {

        if (currentDownloadedNameFile == null) {
            Toast.makeText(this, R.string.pdfError, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            File file = getFileStreamPath(currentDownloadedNameFile);

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // setDataAndType below replaces this type, using the file name's extension.
            intent.setType("application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The authority must match the provider declared for the app. If the file lies outside
            // its configured paths, getUriForFile throws, and the catch below shows the error
            // toast.
            final Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".lib.GenericFileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (currentDownloadedNameFile.contains(".pdf")) {
                intent.setDataAndType(uri, "application/pdf");
            } else if (currentDownloadedNameFile.contains(".xls")) {
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            } else {
                // For example, a download named "tmp_file" is offered as text/plain.
                intent.setDataAndType(uri, "text/plain");
            }

            startActivityForResult(intent, 0);

            currentDownloadedNameFile = null;

        } catch (Exception e) {
            if (DEBUG_MODE) {
                System.out.println("ERROR: " + e.getMessage());
            }
            Toast.makeText(this, R.string.pdfError, Toast.LENGTH_LONG).show();
            currentDownloadedNameFile = null;
        }
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the "CustomData" preferences whenever any Actions instance is destroyed,
		// including one that finishes right after a download.
		SharedPreferences.Editor editor = getSharedPreferences("CustomData", MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
